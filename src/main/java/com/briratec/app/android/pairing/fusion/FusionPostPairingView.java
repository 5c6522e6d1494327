/*
 * Last fusion pairing step, showing its name and image; with no next or back step, its button ends
 * the pairing.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PostPairingView;

public class FusionPostPairingView
extends PostPairingView {

	public FusionPostPairingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.fusion, R.drawable.meet_fusion);
	}

}
