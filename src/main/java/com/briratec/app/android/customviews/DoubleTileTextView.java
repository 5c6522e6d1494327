/*
 * Custom LinearLayout that inflates double_tile_text_layout and adds it as its only child.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.briratec.app.android.R;

public class DoubleTileTextView extends LinearLayout{

	public DoubleTileTextView(Context context) {
		super(context);
		View layout = View.inflate(context, R.layout.double_tile_text_layout, null);
		this.addView(layout);
	}
  

}
