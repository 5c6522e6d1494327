/*
 * Last fusion lite pairing step, with the sh03p name and its image; having no next step, its
 * button ends the pairing.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PostPairingView;

public class FusionLitePostPairingView
extends PostPairingView {

	public FusionLitePostPairingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.sh03p, R.drawable.meet_fusion_lite);
	}

}
