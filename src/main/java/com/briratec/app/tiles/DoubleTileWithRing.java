/*
 * Adds a progress ring to the left of the two-wide tile and fills it by degrees through
 * fillRingProgress. The ring is 275×275 reference units, sits 35 units from the left and is
 * centred vertically. The info text is narrowed to 500 units and moved to 330 units from the left.
 * Both overrides call the parent first and then re-measure or re-lay the info view, so these
 * values replace DoubleTile's. Subclasses read the ring's bounds to place overlays such as an
 * image on top of it.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.RingCounterView;
import com.briratec.app.util.ScaleUtil;

public abstract class DoubleTileWithRing extends DoubleTile {
	private static final String TAG = "DoubleTile";
	
	private ImageView rightIcon;
	private RingCounterView ringProgress;
	private TextView topShadow;	
	
	public DoubleTileWithRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ringProgress = new RingCounterView(context, attrs);
		// Sets the ring colour to white, given as RGB components.
		ringProgress.setColor(255, 255, 255);
		addView(ringProgress);
		
		// The info view is inherited, so its content description is set here after super creates
		// it.
		tileInfoView.setContentDescription(getResources().getString(R.string.activity_tile_text_cont_desc));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measures the info view at 700 units wide; the measure below replaces that
		// with 500.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		

		//measure ring progress
		int ringWidth = ScaleUtil.getScaledDimension(this.getMeasuredWidth(), this.getMockWindowWidth(), 275);
		ringWidth = MeasureSpec.makeMeasureSpec(ringWidth, MeasureSpec.EXACTLY);
		int ringHeight = ScaleUtil.getScaledDimension(this.getMeasuredHeight(), this.getMockWindowHeight(), 275);
		ringHeight = MeasureSpec.makeMeasureSpec(ringHeight, MeasureSpec.EXACTLY);
		ringProgress.measure(ringWidth, ringHeight);
		
		//measure tile info view
		int scaledTextViewWidth = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 500);
		int scaledTextViewWidthSpec = MeasureSpec.makeMeasureSpec(scaledTextViewWidth, MeasureSpec.EXACTLY);
		int childMaxHeight = ScaleUtil.getScaledDimension(this.getMeasuredWidth(), this.getMockWindowWidth(), getMockWindowHeight());
		int childMaxHeightSpec = MeasureSpec.makeMeasureSpec(childMaxHeight, MeasureSpec.AT_MOST);
		tileInfoView.measure(scaledTextViewWidthSpec, childMaxHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The parent lays out the info view at a 140-unit spacer; layoutTileInfo below moves it to
		// 330.
		super.onLayout(changed, l, t, r, b);
		
		int ringLeftMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 35);
		int textLeftMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 330);
		ScaleUtil.getScaledDimension(getMeasuredHeight(), getMockWindowHeight(), 115);
        // The ring is centred vertically, and its bounds are final only after this call, which is
        // why subclasses read getRing* after super.onLayout.
        ringProgress.layout(ringLeftMargin, getMeasuredHeight() / 2 - ringProgress.getMeasuredHeight() / 2, ringLeftMargin + ringProgress.getMeasuredWidth(), getMeasuredHeight() / 2 + ringProgress.getMeasuredHeight() / 2);
        
		layoutTileInfo(textLeftMargin);
	}
	
	/**
	 * Returns the left offset that centres leftView under the ring's column, or 0 for null.
	 * Example: with a scaled margin of 35, a ring 275 wide and a view 75 wide, the offset is 35 +
	 * 137 − 37 = 135.
	 */
	protected int getLeftViewMargin(View leftView) {
		int leftMargin = 0;
		
		if (leftView != null) {
			int startingMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 35);
			leftMargin = startingMargin;
			leftMargin += ringProgress.getMeasuredWidth() / 2 - leftView.getMeasuredWidth() / 2;
		}
		
		return leftMargin;
	}
	
	/**
	 * Passes the degrees through unchanged, with no clamping here.
	 */
	protected void fillRingProgress(int degrees) {
		ringProgress.setDegreesFilled(degrees);
	}
	
	/**
	 * The ring bounds are zero until the first layout; DeviceTile reads them only in onLayout
	 * after super.
	 */
	protected int getRingLeft() {
		return ringProgress.getLeft();
	}
	
	protected int getRingRight() {
		return ringProgress.getRight();
	}
	
	protected int getRingTop() {
		return ringProgress.getTop();
	}
	
	protected int getRingBottom() {
		return ringProgress.getBottom();
	}

}
