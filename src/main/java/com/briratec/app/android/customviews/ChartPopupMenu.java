package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.briratec.app.android.R;

/**
 * The drop-down under the chart screen's calendar button: the chart views the page offers
 * (day, week) and the activity log, with a check mark on the view shown.
 */
public class ChartPopupMenu extends PopupWindow {

    /**
     * A row of the menu; the name is the one the chart page uses for it.
     */
    public enum Option {
        /**
         * Each name must match the chart page's string exactly; the lookup compares
         * case-sensitively.
         */
        DAY("daily", R.id.day, R.id.check_day),
        WEEK("weekly", R.id.week, R.id.check_week),
        LOG("log", R.id.logs, R.id.check_logs);

        private final String name;
        private final int viewId;
        private final int checkId;

        Option(String name, int viewId, int checkId) {
            this.name = name;
            this.viewId = viewId;
            this.checkId = checkId;
        }

        public int getCheckId() {
            return checkId;
        }

        /**
         * The option the chart page names so, or null for a name it doesn't know.
         */
        public static Option getOptionFromString(String name) {
            for (Option option : values()) {
                if (option.name.equals(name)) {
                    return option;
                }
            }
            // Callers get null for a view the page names but the menu doesn't have.
            return null;
        }
    }

    /**
     * Called when its option's row is tapped.
     */
    public interface OptionClickListener {
        void onOptionClicked();
    }

    public ChartPopupMenu(Context context) {
        super(View.inflate(context, R.layout.chart_menu_layout, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Taps outside close the menu; that needs a background.
        setBackgroundDrawable(new ColorDrawable(0));
        // With the background set above, a tap outside the menu closes it.
        setOutsideTouchable(true);
    }

    public void setOnOptionClicked(Option option, final OptionClickListener listener) {
        // One listener per row; setting it again replaces the old one.
        getContentView().findViewById(option.viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check, so a listener must be given.
                listener.onOptionClicked();
            }
        });
    }

    public void setOptionVisibility(Option option, int visibility) {
        // GONE removes the row from the menu; INVISIBLE keeps its space.
        getContentView().findViewById(option.viewId).setVisibility(visibility);
    }

    /**
     * Puts the check mark on the option with this check id only.
     */
    public void setChecked(int checkId) {
        for (Option option : Option.values()) {
            // INVISIBLE rather than GONE keeps every row's check space, so rows stay aligned. A
            // check id no option has hides every mark.
            getContentView().findViewById(option.checkId).setVisibility(option.checkId == checkId ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
