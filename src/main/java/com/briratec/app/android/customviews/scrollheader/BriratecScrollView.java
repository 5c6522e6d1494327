/*
 * A ScrollView subclass whose three constructors pass straight to ScrollView, so it scrolls and
 * lays out exactly as a ScrollView does.
 */
package com.briratec.app.android.customviews.scrollheader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view holding the home screen's tiles.
 */
public class BriratecScrollView extends ScrollView {

    public BriratecScrollView(Context context) {
        super(context);
    }

    public BriratecScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BriratecScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
