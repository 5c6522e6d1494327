/*
 * Lays out the base two-wide tile: a right-side icon with an optional caption under it, an info
 * text view, and a top drop shadow. Every child size and offset is written in a 1001×333 reference
 * frame and passed, with the tile's measured size, to ScaleUtil.getScaledDimension. onMeasure
 * sizes the children from the tile's own measured size, and onLayout then positions them, so
 * measure must run first. Subclasses set the icon and caption and can re-place the info view
 * through layoutTileInfo. The shadow shows after the tile is inserted next to another tile and
 * hides when it is removed.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.DoubleTileTextView;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.ScaleUtil;

public class DoubleTile extends Tile {
	private static final String TAG = "DoubleWideNoRing";
	
	private ImageView rightIcon;
	/**
	 * Kept so that each onLayout can re-centre the caption after the icon moves; null until a
	 * subclass calls setRightIconText.
	 */
	private TypefaceTextView rightIconText;
	protected DoubleTileTextView tileInfoView;
	private String progressString;
	private String goalString;
	private String mainText;
	private TextView topShadow;
	DraggableTileView.TileSaveType currentTileType;
	
	public DoubleTile(Context context, AttributeSet attrs) {
		super(context, attrs, 2);
		rightIcon = new ImageView(getContext());
		rightIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		rightIcon.setAdjustViewBounds(true);
		addView(rightIcon);		
        
		tileInfoView = new DoubleTileTextView(getContext());
		addView(tileInfoView);
		
		topShadow = new TextView(getContext());
		topShadow.setBackgroundResource(R.drawable.tile_shadow);
		addView(topShadow);
	}
	
	/**
	 * Reference width and height for every scaled dimension in this class and its subclasses; the
	 * overriding values must match the numbers used in the scaling calls.
	 */
	protected int getMockWindowWidth() {
		return 1001;
	}
	
	protected int getMockWindowHeight() {
		return 333;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int scaledShadowHeight = ScaleUtil.getScaledDimension(this.getMeasuredHeight(), this.getMockWindowHeight(), 18);
		// The shadow is 18 reference units tall, scaled against the measured height and forced
		// EXACTLY.
		scaledShadowHeight = MeasureSpec.makeMeasureSpec(scaledShadowHeight, MeasureSpec.EXACTLY);
		topShadow.measure(ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), getMockWindowWidth()), scaledShadowHeight);
		
		//measure tile info view
		int scaledTextViewWidth = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 700);
		int scaledTextViewWidthSpec = MeasureSpec.makeMeasureSpec(scaledTextViewWidth, MeasureSpec.EXACTLY);
		// The info view's cap is the reference height scaled along the width axis, passed as
		// AT_MOST so shorter text keeps its natural height.
		int childMaxHeight = ScaleUtil.getScaledDimension(this.getMeasuredWidth(), this.getMockWindowWidth(), getMockWindowHeight());
		int childMaxHeightSpec = MeasureSpec.makeMeasureSpec(childMaxHeight, MeasureSpec.AT_MOST);
		tileInfoView.measure(scaledTextViewWidthSpec, childMaxHeightSpec);
		
		// The icon is 120×120 reference units, with width scaled by width and height by height;
		// FIT_XY stretches the image to whatever box results.
		int rightIconScaledWidth = ScaleUtil.getScaledDimension(this.getMeasuredWidth(), this.getMockWindowWidth(), 120);
		rightIconScaledWidth = MeasureSpec.makeMeasureSpec(rightIconScaledWidth, MeasureSpec.EXACTLY);
		int rightIconScaledHeight = ScaleUtil.getScaledDimension(this.getMeasuredHeight(), this.getMockWindowHeight(), 120);
		rightIconScaledHeight = MeasureSpec.makeMeasureSpec(rightIconScaledHeight, MeasureSpec.EXACTLY);
		rightIcon.measure(rightIconScaledWidth, rightIconScaledHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int tileInfoSpacer = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 140);
		int scaledRightMargin = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 50);
		
		// Right-aligns the icon 50 reference units from the right edge and centres it vertically,
		// using measured sizes because layout has not yet assigned final bounds.
		rightIcon.layout(getMeasuredWidth() - scaledRightMargin - rightIcon.getMeasuredWidth(), getMeasuredHeight() / 2 - rightIcon.getMeasuredHeight() / 2, getMeasuredWidth() - scaledRightMargin, getMeasuredHeight() / 2 + rightIcon.getMeasuredHeight() / 2);
		
		// The caption's position is derived from the icon's bounds, so it must be re-placed after
		// the icon is laid out.
		if (rightIconText != null) {
			setRightIconText(rightIconText);
		}
				
		//lay out drop shadow
		topShadow.layout(0, 0, getMeasuredWidth(), topShadow.getMeasuredHeight());
		
		layoutTileInfo(tileInfoSpacer);
	}
	
	/**
	 * Centres the info view vertically with its left edge at the given spacer. DoubleTileWithRing
	 * calls it again with a larger margin, and the later call wins.
	 */
	protected void layoutTileInfo(int tileInfoSpacer) {
		ScaleUtil.getScaledDimension(getMockWindowWidth(), getMockWindowWidth(), 93);
		tileInfoView.layout(tileInfoSpacer, getMeasuredHeight() / 2 - tileInfoView.getMeasuredHeight() / 2, tileInfoView.getMeasuredWidth() + tileInfoSpacer, getMeasuredHeight() / 2 + tileInfoView.getMeasuredHeight()/2);
	}
	
	public DraggableTileView.TileSaveType getCurrentTileType() {
		return currentTileType;
	}
	
	protected void setRightIcon(int resId) {
		rightIcon.setImageResource(resId);
	}
	
	/**
	 * Measures the caption within 200×200 reference units (AT_MOST), then centres it horizontally
	 * on the icon. Example: icon 120 wide and text 80 gives left = iconLeft + 20; text 160 gives
	 * left = iconLeft − 20. The centring uses the views' current laid-out widths.
	 */
	protected void setRightIconText(TypefaceTextView text) {
		rightIconText = text;
		int scaledWidth = ScaleUtil.getScaledDimension(this.getMeasuredWidth(), this.getMockWindowWidth(), 200);
		int scaledWidthSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.AT_MOST);
		int scaledHeight = ScaleUtil.getScaledDimension(this.getMeasuredHeight(), this.getMockWindowHeight(), 200);
		int scaledHeightSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST);
		text.measure(scaledWidthSpec, scaledHeightSpec);
				
		int left = 0;
		if (text.getWidth() < rightIcon.getWidth()) {
			left = rightIcon.getLeft() + (rightIcon.getWidth() - text.getWidth()) / 2;
		} else {
			left = rightIcon.getLeft() - (text.getWidth() - rightIcon.getWidth()) / 2;
		}

		// The caption straddles the icon's bottom edge, with half its measured height above and
		// half below.
		text.layout(left, rightIcon.getBottom() - text.getMeasuredHeight() / 2, left + text.getMeasuredWidth(), rightIcon.getBottom() + text.getMeasuredHeight() / 2);
	}
	
	protected DoubleTileTextView getTileInfoText() {
		return tileInfoView;
	}

	/**
	 * INVISIBLE rather than GONE keeps the shadow's space, so the layout does not shift.
	 */
	private void hideDropShadow(boolean hideShadow) {
		if(hideShadow) { 
			topShadow.setVisibility(View.INVISIBLE);
		} else {
			topShadow.setVisibility(View.VISIBLE);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.briratec.app.tiles.Tile#insertAfterTile(com.briratec.app.tiles.Tile)
	 */
	@Override
	public void insertAfterTile(Tile firstTile) {
		super.insertAfterTile(firstTile);
		// Inserting beside another tile makes the shadow visible.
		hideDropShadow(false);
	}

	/* (non-Javadoc)
	 * @see com.briratec.app.tiles.Tile#insertBeforeTile(com.briratec.app.tiles.Tile)
	 */
	@Override
	public void insertBeforeTile(Tile secondTile) {
		super.insertBeforeTile(secondTile);
		hideDropShadow(false);
	}
	
	@Override 
	public void removeTile() {
		super.removeTile();
		// A removed tile hides its shadow.
		hideDropShadow(true);
	}
	
}
