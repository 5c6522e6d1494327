// Stand-in for the SlidingMenu library (a slide-out side menu): a FrameLayout holding the menu
// ("behind") and the activity's content ("above"). Showing the menu moves the content to the right,
// leaving behindOffset pixels of it visible; the menu slides in from the left only, without
// animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;

    /** Width of the left edge strip a swipe opens the menu from, in TOUCHMODE_MARGIN. */
    private static final int MARGIN_THRESHOLD_DP = 48;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int marginThreshold;

    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private boolean menuShowing;
    private float downX = -1;

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        above = new FrameLayout(activity);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        marginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_THRESHOLD_DP,
                activity.getResources().getDisplayMetrics());
        setWillNotDraw(false);
        applyState();
    }

    /** The stand-in only slides in from the left, which is the one mode callers use. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /** The secondary shadow belongs to a menu on the right, which the stand-in does not have. */
    public void setSecondaryShadowDrawable(int resId) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelOffset(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        requestLayout();
    }

    /**
     * The menu fades in while it is dragged half open; the stand-in only shows it fully open or
     * fully hidden, so there is no fade to draw.
     */
    public void setFadeDegree(float degree) {
    }

    /**
     * Moves the activity's content view into this menu and puts this menu in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this);
        above.removeAllViews();
        above.addView(content);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        behind.addView(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    public void showContent() {
        menuShowing = false;
        applyState();
    }

    private void applyState() {
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyState();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // With the menu open, a touch on the content that is still showing closes it;
                // with it closed, a swipe may start in the left margin.
                downX = -1;
                // Only margin mode lets a swipe open the menu here; the library's full-screen mode
                // also accepts a swipe starting anywhere.
                if (menuShowing ? ev.getX() >= above.getTranslationX()
                        : touchModeAbove == TOUCHMODE_MARGIN && ev.getX() < marginThreshold) {
                    downX = ev.getX();
                }
                return menuShowing && downX >= 0;
            case MotionEvent.ACTION_MOVE:
                return !menuShowing && downX >= 0 && ev.getX() - downX > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (downX < 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The library's menu follows the finger and settles on release; here passing the
                // touch slop opens it fully at once.
                if (!menuShowing && ev.getX() - downX > touchSlop) {
                    showMenu();
                    downX = -1;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (menuShowing) {
                    showContent();
                }
                downX = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                downX = -1;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            int left = (int) above.getTranslationX();
            shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
