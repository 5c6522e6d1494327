/*
 * Sets up a half-width tile whose only child is an inflated layout stretched to the tile's full
 * measured size. Tapping the tile leads to the feedback screen.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

/**
 * Half-width tile that opens customer support (the feedback screen).
 */
public class CustomerSupportTile extends Tile {

    private final View content;

    public CustomerSupportTile(Context context) {
        // There are no XML attributes here, so null is passed and the size is fixed in code.
        super(context, null, Size.HALF_WIDTH);
        content = View.inflate(context, R.layout.customer_support_tile, null);
        addView(content);
        setContentDescription(getResources().getString(R.string.customer_support));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The inflated content fills the whole tile.
        content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the child at the tile's top left, at the size it was measured to in onMeasure.
        content.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.FEEDBACK;
    }
}
