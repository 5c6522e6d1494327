/*
 * Lays out a two-row chooser: the top half shows the logo_fusion_grid image in the right column
 * with its text logo in the left, and the bottom half does the same for logo_touch_grid. Two plain
 * views with no content, tagged FUSION_TAG and TOUCH_TAG, cover the top and bottom halves so
 * SelectDeviceGridView can attach click listeners by tag. Every constructor calls build to create
 * all six children, onMeasure sizes the four images from half the layout's size, and onLayout
 * places them.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briratec.app.android.R;

public class SelectPairingDeviceLayout extends ViewGroup {

    private View leapClickView;
    private View leapPlusClickView;
    private ImageView leapTextImageView;
    private ImageView leapPlusTextImageView;
    private ImageView leapImageView;
    private ImageView leapPlusImageView;

    public SelectPairingDeviceLayout(Context context) {
        super(context);
        build();
    }

    public SelectPairingDeviceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public SelectPairingDeviceLayout(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    /**
     * The click views are added before the images, so the images draw above them; the leapPlus
     * fields belong to the fusion row and the leap fields to the touch row.
     */
    private void build() {

        leapClickView = new View(getContext());
        leapClickView.setTag(SelectDeviceGridView.TOUCH_TAG);
        addView(leapClickView);

        leapPlusClickView = new View(getContext());
        leapPlusClickView.setTag(SelectDeviceGridView.FUSION_TAG);
        addView(leapPlusClickView);

        leapTextImageView = new ImageView(getContext());
        leapPlusTextImageView = new ImageView(getContext());

        leapImageView = new ImageView(getContext());
        leapPlusImageView = new ImageView(getContext());

        initImageView(leapTextImageView);
        leapTextImageView.setImageResource(R.drawable.logo_leap);
        initImageView(leapPlusTextImageView);
        leapPlusTextImageView.setImageResource(R.drawable.logo_leap_plus_and_active);

        initImageView(leapImageView);
        leapImageView.setImageResource(R.drawable.logo_touch_grid);
        initImageView(leapPlusImageView);
        leapPlusImageView.setImageResource(R.drawable.logo_fusion_grid);
    }

    /**
     * Adds the view as a child first; CENTER_INSIDE scales a drawable down to fit its bounds but
     * never up.
     */
    private void initImageView(ImageView imageView) {
        addView(imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure records this layout's own size, and the halves come from that result: at
        // 1000x800 the text logos get exactly 500x400 and the device images at most 500x400.
        int widthAtMost = MeasureSpec.makeMeasureSpec(getMeasuredWidth() / 2, MeasureSpec.AT_MOST);
        int heightAtMost = MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2, MeasureSpec.AT_MOST);

        int widthExactly = MeasureSpec.makeMeasureSpec(getMeasuredWidth() / 2, MeasureSpec.EXACTLY);
        int heightExactly = MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2, MeasureSpec.EXACTLY);

        // The click views are not measured here; onLayout sets their bounds directly.
        leapTextImageView.measure(widthExactly, heightExactly);
        leapPlusTextImageView.measure(widthExactly, heightExactly);

        leapImageView.measure(widthAtMost, heightAtMost);
        leapPlusImageView.measure(widthAtMost, heightAtMost);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Each text logo is centred vertically on its device image's midpoint: a 400-high text
        // logo beside a 300-high image gives t = 150 - 200 = -50 and b = 350.
        int topHeight = leapPlusImageView.getMeasuredHeight() / 2;
        int textHeight = leapPlusTextImageView.getMeasuredHeight() / 2;

        l = 0;
        t = topHeight - textHeight;

        r = l + getMeasuredWidth() / 2;
        b = t + leapPlusTextImageView.getMeasuredHeight();

        leapPlusTextImageView.layout(l, t, r, b);

        // t resets to 0: the device image starts at the top of the right column, at half the
        // width.
        t = 0;

        l = getMeasuredWidth() / 2;

        r = l + leapPlusImageView.getMeasuredWidth();
        b = t + leapPlusImageView.getMeasuredHeight();

        leapPlusImageView.layout(l, t, r, b);

        // bottom 1/2
        int bottomHeight = leapImageView.getMeasuredHeight() / 2;
        textHeight = leapTextImageView.getMeasuredHeight() / 2;

        l = 0;
        // Same centring, offset by half the height: at height 800 with those sizes, t = 400 + 150
        // - 200 = 350.
        t = getMeasuredHeight() / 2 + bottomHeight - textHeight;

        r = l + getMeasuredWidth() / 2;
        b = t + leapTextImageView.getMeasuredHeight();

        leapTextImageView.layout(l, t, r, b);

        t = getMeasuredHeight() / 2;
        l = getMeasuredWidth() / 2;

        r = l + leapImageView.getMeasuredWidth();
        b = t + leapImageView.getMeasuredHeight();

        leapImageView.layout(l, t, r, b);

        // click views
        leapPlusClickView.layout(0, 0, getMeasuredWidth(),
                getMeasuredHeight() / 2);
        // The fusion click view has just taken the top half; this one takes the bottom half, both
        // at full width, lining up with the fusion row above and the touch row below.
        leapClickView.layout(0, getMeasuredHeight() / 2, getMeasuredWidth(),
                getMeasuredHeight());

    }

}
