package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.ActivityData;
import com.briratec.app.util.WeightsAndMeasuresUtil;

/**
 * Full-width tile of the partner pharmacy's rewards programme. Linked (SYNCED), it shows the points
 * estimated from today's distance; not linked (UNSYNCED, the start), it invites the user to link.
 * A tap opens the partner screen either way.
 */
public class WalgreensTile extends Tile {

    public enum Category {
        SYNCED,
        UNSYNCED
    }

    /**
     * The programme gives 20 points for each mile walked or run.
     */
    static final int POINTS_PER_MILE = 20;

    private final View content;
    private final View pointsLayout;
    private final View linkButton;
    private final TextView pointsText;

    public WalgreensTile(Context context, AttributeSet attrs) {
        super(context, attrs, Size.FULL_WIDTH);
        content = View.inflate(context, R.layout.walgreens_layout, null);
        addView(content);
        pointsLayout = content.findViewById(R.id.value_view);
        linkButton = content.findViewById(R.id.button_walgreens);
        pointsText = (TextView) content.findViewById(R.id.points);
        // Starts at 0 points with the link button showing, until a caller sets the real state.
        setPoints(null);
        changeCatagory(Category.UNSYNCED);
    }

    /**
     * Exactly one of the points and the link button shows; GONE also frees the hidden one's space
     * in the layout.
     */
    public void changeCatagory(Category category) {
        boolean synced = category == Category.SYNCED;
        pointsLayout.setVisibility(synced ? View.VISIBLE : View.GONE);
        linkButton.setVisibility(synced ? View.GONE : View.VISIBLE);
    }

    /**
     * Whole points from today's distance (kilometres), e.g. 3.2 km is 1.99 mi, which gives 39.
     * Without data the tile shows 0.
     */
    public void setPoints(ActivityData activityData) {
        int points = 0;
        if (activityData != null) {
            // The cast truncates, so a fraction of a point is dropped, never rounded up.
            points = (int) (WeightsAndMeasuresUtil.convertToImperialMiles(activityData.getDistance()) * POINTS_PER_MILE);
        }
        pointsText.setText(String.valueOf(points));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content takes exactly the size Tile measured for FULL_WIDTH.
        content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placed at the tile's own origin, since l, t, r and b are relative to the parent.
        content.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.WALGREENS;
    }
}
