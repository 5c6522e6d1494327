package com.briratec.app.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * The title bar above the app's screens: a menu or back button on the left, the logo or the
 * screen's title in the middle and a screen's own button on the right. In each of the three
 * places one view (or none) shows at a time, picked by id.
 */
public class HeaderBar extends RelativeLayout {

    /**
     * Every id in these lists must be in the inflated layout, or showOnly fails on the missing
     * view. A view not listed is never changed by the setters.
     */
    private static final int[] LEFT_VIEWS = { R.id.nav_button, R.id.back_button };
    private static final int[] MIDDLE_VIEWS = { R.id.briratecNavIcon, R.id.briratecFragmentTitle };
    private static final int[] RIGHT_VIEWS = { R.id.refreshButton, R.id.composeButton, R.id.portrait,
            R.id.addFriendButton, R.id.saveButton, R.id.calendarButton };

    public HeaderBar(Context context) {
        super(context);
    }

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view must be in this bar's layout.
     */
    public void setButtonOnClickListener(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    /**
     * Shows the left view with this id and hides the others; -1 hides them all.
     */
    public void setLeftViewById(int viewId) {
        showOnly(LEFT_VIEWS, viewId);
    }

    /**
     * As with the left views, -1 hides every middle view.
     */
    public void setMiddleViewById(int viewId) {
        showOnly(MIDDLE_VIEWS, viewId);
    }

    /**
     * As with the left views, -1 hides every right view.
     */
    public void setRightViewById(int viewId) {
        showOnly(RIGHT_VIEWS, viewId);
    }

    public void setTitle(int resId) {
        ((TextView) findViewById(R.id.briratecFragmentTitle)).setText(resId);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.briratecFragmentTitle)).setText(title);
    }

    private void showOnly(int[] viewIds, int viewId) {
        for (int id : viewIds) {
            // GONE, so hidden views take no room. An id not in the list, such as -1, hides them
            // all.
            findViewById(id).setVisibility(id == viewId ? View.VISIBLE : View.GONE);
        }
    }
}
