/*
 * Last touch pairing step, with its name and large image; having no next step, its button ends the
 * pairing.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PostPairingView;

@SuppressLint("ViewConstructor")
public class TouchPostPairingView
extends PostPairingView {

	public TouchPostPairingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.touch, R.drawable.touch_big);
	}

}
