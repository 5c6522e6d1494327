/*
 * Shows one daily goal as a double-width tile with a progress ring, a trophy icon on the left, a
 * main progress text and a " /goal" sub text. setActivity picks the category, colour, right icon
 * and title; setGoal stores the goal and writes its text; updateProgress pulls the category's
 * value from ActivityData and hands it to setProgress, which fills the ring and rewrites the main
 * text. setGoal, updateProgress and getBundle switch on currentCategory, and a switch on a null
 * enum throws, so setActivity must run first, and setGoal before updateProgress because the ring
 * divides by the goal. Sleep progress is read from shared preferences on a background task.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.ScaleUtil;
import com.briratec.app.util.SharedPreferencesUtil;

public class ActivityProgressTile extends DoubleTileWithRing {
    @SuppressWarnings("unused")
    private static final String TAG = "DoubleWideActivityTile";

    /**
     * Null until setActivity runs; setGoal, updateProgress, setProgress and getBundle all read it.
     */
    Goal.Category currentCategory;

    private ImageView leftIcon;
    /**
     * The goal in the category's own unit, except SLEEP where it is in hours; it stays 0 until
     * setGoal runs.
     */
    private double goal;
    /**
     * Starts at -1 so the first setProgress call with a non-negative value differs from it and
     * writes the main text. For ACTIVITY_MINUTES and SLEEP it holds minutes.
     */
    private double progress = -1;
    private String progressString;
    private String goalString;

    public ActivityProgressTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftIcon = new ImageView(context);
        leftIcon.setImageResource(R.drawable.ic_trophy);
        leftIcon.setContentDescription(getResources().getString(R.string.activity_trophy_icon_cont_desc));
        addView(leftIcon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The icon is scaled from a design size of 77 by 60 in mock-window units to the measured
        // tile size, and the icon is measured at exactly that size.
        final int scaledIconDimenWidth = ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 77f);
        final int scaledIconDimenHeight = ScaleUtil.getScaledDimension(getMeasuredHeight(), getMockWindowHeight(), 60f);

        leftIcon.measure(MeasureSpec.makeMeasureSpec(scaledIconDimenWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledIconDimenHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final int left = getLeftViewMargin(leftIcon);
        // Centres the icon vertically: a 200 px tall tile with a 60 px icon gives top 100 - 30 =
        // 70.
        final int top = getMeasuredHeight()/2 - leftIcon.getMeasuredHeight()/2;

        leftIcon.layout(left,
                top,
                left + leftIcon.getMeasuredWidth(),
                top + leftIcon.getMeasuredHeight());
    }

    /**
     *  Sets the activity type for Goal tile types
     *  including activity, sleep, steps, calories, distance
     */
    public void setActivity(Goal.Category category, User currentUser){
        currentCategory = category;
        TextView tileType = (TextView)getTileInfoText().findViewById(R.id.tile_type_text);
        tileType.setContentDescription(getResources().getString(R.string.tile_type_cont_desc));

        switch(category){
            case STEP:
                setBackgroundColor(getResources().getColor(R.color.steps_start));
                setRightIcon(R.drawable.foot_icon);
                tileType.setText(getResources().getString(R.string.daily_steps));

                break;

            case DISTANCE:
                setBackgroundColor(getResources().getColor(R.color.distance_start));
                setRightIcon(R.drawable.distance_icon);
                // units value 1 means imperial
                if(currentUser != null && currentUser.getProfile() != null && currentUser.getProfile().getUnits() == 1) {
                    tileType.setText(getResources().getString(R.string.TILES_DISTANCE_IMPERIAL_TITLE));

                }
                else{
                    tileType.setText(getResources().getString(R.string.TILES_DISTANCE_METRIC_TITLE));
                }
                break;

            // STAIR keeps the background colour, right icon and title unchanged; the default case
            // only swaps the right icon to the trophy.
            case STAIR:
                break;

            case ACTIVITY_MINUTES:
                setBackgroundColor(getResources().getColor(R.color.minutes_start));
                setRightIcon(R.drawable.minutes_icon);
                tileType.setText(getResources().getString(R.string.minutes));
                break;

            case CALORIE:
                setBackgroundColor(getResources().getColor(R.color.calories_start));
                setRightIcon(R.drawable.calorie_icon);
                tileType.setText(getResources().getString(R.string.calories));
                break;

            case SLEEP:
                setBackgroundColor(getResources().getColor(R.color.sleep_start));
                setRightIcon(R.drawable.sleep_icon);
                tileType.setText(getResources().getString(R.string.sleep));
                break;

            default:
                setRightIcon(R.drawable.ic_trophy);
                break;
        }
    }

    public void setGoal(double activityValue) {
        goal = activityValue;
        TextView subText = (TextView)getTileInfoText().findViewById(R.id.sub_text);
        switch (currentCategory) {
            case ACTIVITY_MINUTES:
                // The value is in minutes: 90 gives 1 hour and 30 minutes for the shared
                // hours-and-minutes format.
                int goalActivityHours = (int)(activityValue/60);
                int goalActivityMinutes = (int)(activityValue%60);
                goalString = String.format(getContext().getResources().getString(R.string.sleep_goal_format),
                        goalActivityHours, goalActivityMinutes);
                subText.setText(String.format(" /%s", goalString));
                break;
            case SLEEP:
                // The sleep goal is in hours and is turned into minutes first: 7.5 gives 450, so 7
                // hours and 30 minutes.
                double goalActivityTotal = ((activityValue*60));
                int goalSleepHours = (int)(goalActivityTotal / 60);
                int goalSleepMinutes = (int)(goalActivityTotal % 60);
                goalString = String.format(getContext().getResources().getString(R.string.sleep_goal_format),
                        goalSleepHours, goalSleepMinutes);
                subText.setText(String.format(" /%s",goalString));
                break;
            default:
                // Other goals are shown as a plain number formatted by NumberFormatterUtil, in the
                // same " /goal" form.
                goalString = String.format(NumberFormatterUtil.formatDoubleWithCommasAndDecimals(activityValue));
                subText.setText(String.format(" /%s",goalString));
                break;
        }
        invalidate();
    }
    public void updateProgress(final ActivityData activityData, final User currentUser) {
        // A category without a case below is passed on as 0.
        double newProgress = 0;
        switch(currentCategory){
            case STEP:
                newProgress = activityData.getStepCount();
                break;

            case DISTANCE:
                newProgress = activityData.getDistance();
                break;

            case STAIR:
                newProgress = activityData.getStairCount();
                break;

            case ACTIVITY_MINUTES:
                // Seconds become fractional minutes: 150 seconds gives 2.5.
                newProgress = activityData.getActivitySeconds()/60.0;
                break;

            case CALORIE:
                newProgress = activityData.getCalories();
                break;

            case SLEEP:
                // SLEEP first redraws with the last shown value so the tile updates at once; the
                // background task then reads the stored sleep minutes and calls setProgress again
                // on the main thread from onPostExecute.
                newProgress = progress;
                // If getContext() returns null no read is started and only the synchronous
                // setProgress below runs.
                if (getContext() != null) {
                    final SharedPreferences sharedPreferences =
                            getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
                    AsyncTask<Void, Void, Integer> prefTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            return SharedPreferencesUtil.getSleepMinutes(sharedPreferences);
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                            super.onPostExecute(integer);
                            setProgress(integer,activityData,currentUser);
                        }
                    };
                    prefTask.execute();
                }
                break;
        }
        // Runs for every category, including SLEEP before its background read returns.
        setProgress(newProgress,activityData,currentUser);
    }

    private void setProgress(double newProgress, ActivityData activityData, User currentUser){
        TextView mainText = (TextView)getTileInfoText().findViewById(R.id.main_text);
        if(currentCategory == Goal.Category.SLEEP){
            // Sleep progress is in minutes and the goal in hours, so the goal is scaled by 60: 225
            // minutes against 7.5 hours gives 360 * 225 / 450 = 180 degrees.
            fillRingProgress((int)( (360 * newProgress / (goal*60.0))));
        }
        else {
            // The ring angle is the share of the goal out of 360: 5000 steps toward 10000 gives
            // 180; values past the goal give more than 360.
            fillRingProgress((int)((360 * newProgress / goal)));
        }

        // The text is rewritten only when the value changed, while the ring above is refilled on
        // every call.
        if(progress != newProgress) {
            progress = newProgress;
            switch (currentCategory) {
                case ACTIVITY_MINUTES:
                case SLEEP:
                    // The cast binds before the division, so 95.5 minutes becomes 95, shown as 1
                    // hour and 35 minutes.
                    int newSleepHours = (int)this.progress/60;
                    int newSleepMinutes = (int)this.progress%60;
                    progressString = String.format(getContext().getResources().getString(R.string.sleep_goal_format),
                            newSleepHours, newSleepMinutes);
                    break;

                default:
                    // Other categories build their text from activityData and the user, not from
                    // newProgress.
                    progressString = NumberFormatterUtil.formatForChallengeCard(getContext(), activityData, currentCategory, currentUser);
                    break;
            }
            // An empty formatted string is replaced by the zero string resource so this path never
            // shows a blank value.
            if(progressString.compareTo("") == 0){
                progressString = getResources().getString(R.string.zero);
            }
            mainText.setText(progressString);
            invalidate();
        }
    }

    public Goal.Category getActivity() {
        return currentCategory;
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHART;
    }

    @Override
    public Bundle getBundle() {
        Bundle chartBundle;
        // STAIR and any category without a case here get a null bundle.
        switch(currentCategory){
            case STEP:
                chartBundle = ChartFragment.getBundleForChart(ChartActivityType.STEP);
                break;

            case DISTANCE:
                chartBundle = ChartFragment.getBundleForChart(ChartActivityType.DISTANCE);
                break;

            case ACTIVITY_MINUTES:
                chartBundle = ChartFragment.getBundleForChart(ChartActivityType.MINUTE);
                break;

            case CALORIE:
                chartBundle = ChartFragment.getBundleForChart(ChartActivityType.CALORIES);
                break;

            case SLEEP:
                chartBundle = ChartFragment.getBundleForChart(ChartActivityType.SLEEP);
                break;

            default:
                chartBundle = null;
                break;
        }
        return chartBundle;
    }
}
