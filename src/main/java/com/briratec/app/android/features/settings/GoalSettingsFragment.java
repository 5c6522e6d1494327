/*
 * Builds the goal settings list for one user and lets each goal be edited through an input dialog.
 * populateList adds one entry per goal; each entry shows the current value and, on click, opens a
 * dialog prefilled with that value. On confirm, the dialog parses the text, setGoals checks it and
 * writes it into the shared User held in me, and pushChangesToServer sends all goals to the
 * background service. Entries must be built after onActivityCreated has set me and both formats,
 * because every entry reads them.
 */
package com.briratec.app.android.features.settings;

import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * User Goal Settings fragment
 */
public class GoalSettingsFragment extends SettingsFragment
{
	/**
	 * Also used as the log tag for errors in setGoals.
	 */
	public static final String FRAGMENT_TAG = "fragment_GOAL_SETTINGS";
	/**
	 * The user taken from the fragment arguments; setGoals edits it in place, and
	 * pushChangesToServer reads every goal from it.
	 */
	private User me;
	/**
	 * Inclusive upper bound checked in setGoals against the value about to be stored, so sleep is
	 * compared in minutes and distance in kilometres.
	 */
	private static final long maxGoalValue = 10000000;  // 10 million

	/**
	 * Locale-aware format used to show values and to parse what the user types.
	 */
	private NumberFormat numberFormat;
	/**
	 * Formats the prefilled dialog text with no grouping and at most six fraction digits, so 12000
	 * steps prefill as 12000 and 1.23456789 km as 1.234568.
	 */
	private DecimalFormat decimalFormat;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments must carry a Serializable User under "user"; every entry dereferences me.
		me = (User)getArguments().getSerializable("user");

		this.numberFormat = NumberFormat.getInstance();

		this.decimalFormat = new DecimalFormat("#.######");

		// Runs last, because the entry builders read me, numberFormat and decimalFormat.
		populateList();
	}

	// create a list with all the different info fields
	private void populateList()
	{
		addView(makeStepGoalEntry());
		addView(makeMinutesGoalEntry());
		addView(makeDistanceGoalEntry());
		addView(makeCaloriesGoalEntry());

		// The sleep entry needs both a stored peripheral id and sleep support for that id.
		if(me.hasPebbleId() && PeripheralUtil.hasSleepCountingAbilities(me.getPebbleId())) {
			addView(makeSleepGoalEntry());
		}

		// The stairs entry depends only on the stair check for the user's peripheral id.
		if(PeripheralUtil.hasStairCountingAbilities(me.getPebbleId())) {
			addView(makeStairGoalEntry());
		}
	}

	// returns a formatted view for the step goal entry
	private RelativeLayout makeStepGoalEntry() 
	{
		final RelativeLayout entry = makeEntryTemplate();
		setEntryTitle(entry, getString(R.string.GOAL_SETTINGS_STEPS));
		// The list shows the locale format with grouping, while the dialog below is prefilled
		// without grouping.
		setEntryValue(entry, this.numberFormat.format(me.getGoalSteps()), getString(R.string.goals_steps_cont_desc));

		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.set_goals);
				String headerString = String.format(GoalSettingsFragment.this.getString(R.string.set_your_goal_message),GoalSettingsFragment.this.getString(R.string.goal_for_steps));
				// send decimal value to dialog
				final EditText stepsGoalBox = dialog.getNewEditTextFieldWithHeader(headerString, decimalFormat.format(me.getGoalSteps()));
				// Only the step and stair fields use the plain number keyboard; the other goals
				// use the phone keypad.
				stepsGoalBox.setInputType(InputType.TYPE_CLASS_NUMBER);
				stepsGoalBox.setContentDescription(getString(R.string.goals_steps_cont_desc));

				dialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// NumberFormat.parse reads the longest valid prefix, and longValue
							// drops any fraction, so "1.9" stores 1 step.
							long stepsValue = GoalSettingsFragment.this.numberFormat.parse(stepsGoalBox.getText().toString()).longValue();
							setGoals(Goal.Category.STEP,stepsValue, entry, GoalSettingsFragment.this.numberFormat.format(stepsValue), R.string.goals_steps_cont_desc);
						} catch (ParseException e) {
							// On a parse failure the goal is left unchanged, but the push and
							// dismiss below still run.
							BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
						}

						// Runs whether or not the value was accepted, so the current goals are
						// re-sent even after an error.
						pushChangesToServer();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// Only the "acer" build flavor shows an icon beside the goal entries.
		if("acer".equals(BuildConfig.FLAVOR)) {
			setEntryIcon(entry, R.drawable.ic_goal_steps);
		}

		return entry;
	}

	private RelativeLayout makeMinutesGoalEntry() 
	{
		final RelativeLayout entry = makeEntryTemplate();
		setEntryTitle(entry, getString(R.string.GOAL_SETTINGS_TIME));
		setEntryValue(entry, this.numberFormat.format(me.getGoalMinutes()), getString(R.string.goals_minutes_cont_desc));

		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.set_goals);
				String headerString = String.format(GoalSettingsFragment.this.getString(R.string.set_your_goal_message),GoalSettingsFragment.this.getString(R.string.goal_for_minutes));
				// send decimal value to dialog
				final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, decimalFormat.format(me.getGoalMinutes()));
				goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
				goalBox.setContentDescription(getString(R.string.goals_minutes_cont_desc));
				dialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// Minutes keep their fraction, so 30.5 is stored as 30.5.
							double minutesValue = GoalSettingsFragment.this.numberFormat.parse(goalBox.getText().toString()).doubleValue();
							setGoals(Goal.Category.ACTIVITY_MINUTES, minutesValue, entry, GoalSettingsFragment.this.numberFormat.format(minutesValue), R.string.goals_minutes_cont_desc);
						} catch (ParseException e) {
							BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
						}

						pushChangesToServer();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		if("acer".equals(BuildConfig.FLAVOR)) {
			setEntryIcon(entry, R.drawable.ic_goal_activity);
		}

		return entry;
	}

	private RelativeLayout makeDistanceGoalEntry() 
	{
		final RelativeLayout entry = makeEntryTemplate();
		setEntryTitle(entry, getString(R.string.GOAL_SETTINGS_DISTANCE));
		// The value shown and prefilled comes from getConvertedGoalDistance, not from the stored
		// goal distance.
		double distance = me.getConvertedGoalDistance();
		setEntryValue(entry, this.numberFormat.format(distance), getString(R.string.goals_distance_cont_desc));

		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.set_goals);
				// A units value of 0 selects kilometres; any other value selects miles.
				int units = me.getProfile().getUnits();
				String milesOrKilometers = getString(units == 0 ? R.string.kilometers_word
						: R.string.miles_word);
				String headerString = String.format(GoalSettingsFragment.this.getString(R.string.set_your_goal_message), milesOrKilometers);

				// Read again on each click so the prefill reflects any goal saved since the entry
				// was built.
				double distance = me.getConvertedGoalDistance();
				// send decimal value to dialog (always)
				final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, decimalFormat.format(distance));
				goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
				goalBox.setContentDescription(getString(R.string.goals_distance_cont_desc));
				dialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// convert entered distance always to KM as that's what we store
							int units = GoalSettingsFragment.this.me.getProfile().getUnits();
							// The entered number is in the user's display unit and is converted
							// below before it is stored.
							double unconvertedDistance = GoalSettingsFragment.this.numberFormat.parse(goalBox.getText().toString()).doubleValue();
							double distance = units == 0 ? unconvertedDistance :
							WeightsAndMeasuresUtil.convertToMetricKm(unconvertedDistance);
							// The stored value is in kilometres, but the entry text shows the
							// number as typed, so 5 miles is stored after conversion while the
							// list still shows 5.
							setGoals(Goal.Category.DISTANCE, distance, entry, GoalSettingsFragment.this.numberFormat.format(unconvertedDistance), R.string.goals_distance_cont_desc);
						} catch (ParseException e) {
							BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
						}

						pushChangesToServer();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		if("acer".equals(BuildConfig.FLAVOR)) {
			setEntryIcon(entry, R.drawable.ic_goal_distance);
		}

		return entry;
	}

	private RelativeLayout makeCaloriesGoalEntry() 
	{
		final RelativeLayout entry = makeEntryTemplate();
		setEntryTitle(entry, getString(R.string.GOAL_SETTINGS_CALORIES));
		setEntryValue(entry, this.numberFormat.format(me.getGoalCalories()), getString(R.string.goals_calories_cont_desc));

		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.set_goals);
				String headerString = String.format(GoalSettingsFragment.this.getString(R.string.set_your_goal_message),GoalSettingsFragment.this.getString(R.string.goal_for_calories));
				// send decimal value to dialog
				final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, decimalFormat.format(me.getGoalCalories()));
				goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
				goalBox.setContentDescription(getString(R.string.goals_calories_cont_desc));
				dialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							double caloriesValue = GoalSettingsFragment.this.numberFormat.parse(goalBox.getText().toString()).doubleValue();
							setGoals(Goal.Category.CALORIE, caloriesValue, entry, GoalSettingsFragment.this.numberFormat.format(caloriesValue), R.string.goals_calories_cont_desc);
						} catch (ParseException e) {
							BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
						}

						pushChangesToServer();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		if("acer".equals(BuildConfig.FLAVOR)) {
			setEntryIcon(entry, R.drawable.ic_goal_calories);
		}

		return entry;
	}

	private RelativeLayout makeSleepGoalEntry() 
	{
		final RelativeLayout entry = makeEntryTemplate();
		setEntryTitle(entry, getString(R.string.GOAL_SETTINGS_SLEEP));
		// Sleep is shown in hours, formatted by getHoursForSleepGoal, rather than in the stored
		// minutes.
		setEntryValue(entry, NumberFormatterUtil.getHoursForSleepGoal(me.getGoalSleep()), getString(R.string.goals_sleep_cont_desc));

		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.set_goals);
				String headerString = String.format(GoalSettingsFragment.this.getString(R.string.set_your_goal_message),GoalSettingsFragment.this.getString(R.string.goal_for_sleep));
				// Prefilled with the same hours text as the list entry, so the parse below reads
				// hours.
				String valueString = NumberFormatterUtil.getHoursForSleepGoal(me.getGoalSleep());

				// send this value to the dialog box
				final EditText goalBox  = dialog.getNewEditTextFieldWithHeader(headerString, valueString);
				goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
				goalBox.setContentDescription(getString(R.string.goals_sleep_cont_desc));
				dialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							// Uses a new default-locale instance, which parses the same way as the
							// numberFormat field.
							double value = NumberFormat.getInstance().parse(goalBox.getText().toString()).doubleValue();
							// Hours become minutes: 7.5 entered gives 450 stored.
							double sleepGoal = value * 60;
							// The entry text is the hours value the user typed, not the stored
							// minutes.
							setGoals(Goal.Category.SLEEP, sleepGoal, entry, GoalSettingsFragment.this.numberFormat.format(value), R.string.goals_sleep_cont_desc);
						}
						catch(ParseException e)
						{
							BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
						}
						
						pushChangesToServer();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		if("acer".equals(BuildConfig.FLAVOR)) {
			setEntryIcon(entry, R.drawable.ic_goal_sleep);
		}

		return entry;
	}

	private RelativeLayout makeStairGoalEntry()
	{
		final RelativeLayout entry = makeEntryTemplate();
		setEntryTitle(entry, getString(R.string.GOAL_SETTINGS_STAIRS));
		setEntryValue(entry, this.numberFormat.format(me.getGoalStairs()), getString(R.string.goals_stairs_cont_desc));

		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.set_goals);
				String headerString = String.format(GoalSettingsFragment.this.getString(R.string.set_your_goal_message),GoalSettingsFragment.this.getString(R.string.goal_for_stairs));
				// send decimal value to dialog
				final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, decimalFormat.format(me.getGoalStairs()));
				goalBox.setInputType(InputType.TYPE_CLASS_NUMBER);
				goalBox.setContentDescription(getString(R.string.goals_stairs_cont_desc));

				dialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							// As with steps, any fraction is truncated, so "12.7" stores 12
							// stairs.
							long stairsValue = GoalSettingsFragment.this.numberFormat.parse(goalBox.getText().toString()).longValue();
							setGoals(Goal.Category.STAIR,stairsValue, entry, GoalSettingsFragment.this.numberFormat.format(stairsValue),R.string.goals_stairs_cont_desc);
						} catch (ParseException e) {
							BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
						}

						pushChangesToServer();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// Unlike the other entries, the stairs entry gets no flavor-specific icon.
		return entry;
	}

    private void setGoals(Goal.Category type, double value, RelativeLayout entry, String newEntryText, int desc) {
        // The bound is inclusive: 10,000,000 is accepted and 10,000,001 only shows the error
        // dialog. Negative values are not rejected here.
        if (value > GoalSettingsFragment.maxGoalValue) {
            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
        } else {
            // Each branch writes a single goal into me; nothing is sent until pushChangesToServer
            // runs.
            switch (type) {
                case STEP:
                    // Steps and stairs are stored as whole numbers, so the double is truncated
                    // toward zero.
                    this.me.setGoalSteps((long) value);
                    break;
                case ACTIVITY_MINUTES:
                    this.me.setGoalMinutes(value);
                    break;
                case DISTANCE:
                    this.me.setGoalDistance(value);
                    break;
                case CALORIE:
                    this.me.setGoalCalories(value);
                    break;
                case SLEEP:
                    this.me.setGoalSleep(value);
                    break;
				case STAIR:
					this.me.setGoalStairs((long)value);
					break;
                default:
                    // An unhandled category is logged and the method returns, leaving the
                    // on-screen value unchanged.
                    Crashlytics.getInstance().core.logException(new IllegalArgumentException("Entered an invalid goal type: " + type));
                    Log.e(FRAGMENT_TAG, "Entered an invalid goal type: " + type);
                    return;

            }
            // Runs only when a goal was stored, so the list text always matches a value accepted
            // here.
            setEntryValue(entry, newEntryText, getStringIfAdded(desc));
        }
    }

	/**
	 * Returns the string only while the fragment is attached, since getString needs the fragment's
	 * resources.
	 */
	private String getStringIfAdded(int resId) {
		if (isAdded()) {
			return getString(resId);
		} else {
			// Fallback content description used when the fragment is detached, for example when a
			// dialog confirms after the fragment has left the screen.
			return "Goal";
		}
	}

	@Override
	public void pushChangesToServer()
	{
		// Without an attached activity the goals are not sent; they stay only in me.
		if (getActivity() != null) {
			Bundle data = new Bundle();
			// Sends all six goals on every call, not only the one just changed. Steps and stairs
			// go as long values and the rest as double values.
			data.putLong("steps", me.getGoalSteps());
			data.putDouble("distance", me.getGoalDistance());
			data.putDouble("time", me.getGoalMinutes());
			data.putDouble("calories", me.getGoalCalories());
			data.putDouble("sleep", me.getGoalSleep());
			data.putLong("stairs", me.getGoalStairs());
			Message message = new Message();
			// This override replaces the base class message entirely. The base onStop calls
			// pushChangesToServer, so leaving the screen also sends this goal message.
			message.what = 1302;
			message.setData(data);
			((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(message);
		}
	}
}
