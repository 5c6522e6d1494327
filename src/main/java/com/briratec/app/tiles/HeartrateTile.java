/*
 * Double tile that shows a heart rate and the time it was last updated, tapping through to the
 * heart rate chart. The constructor reads both values from the "user" shared preferences, and
 * updateHeartRateData redraws them with new values using the same formatting.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.Date;

public class HeartrateTile extends DoubleTile {

	private static final String TAG = "DoubleHeartrateTile";

	private TypefaceTextView heartRateTextView;
	private TypefaceTextView lastUpdatedTextView;
	
	private String heartRateString;
	private String updateTimeString;
	
	private int heartRate;
	private long lastUpdated;

	public HeartrateTile(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(getResources().getColor(R.color.acer_bpm_tile));
		setRightIcon(R.drawable.ic_tile_heartrate);
		
		// The median value stored under the "user" preferences is the first thing shown.
		heartRate = SharedPreferencesUtil.getMedianHeartRateValue(getContext().getSharedPreferences("user", Context.MODE_PRIVATE));
		//set heart rate value
		heartRateTextView = (TypefaceTextView) getTileInfoText().findViewById((R.id.main_text));
		// A rate of 0 shows as "--"; any other value is printed as a plain integer.
		heartRateString = (heartRate == 0) ? "--" : String.format("%d", heartRate);
		heartRateTextView.setText(heartRateString);
		
		//set bpm
		TypefaceTextView bpmText = (TypefaceTextView) getTileInfoText().findViewById((R.id.sub_text));
		// The leading space separates the unit from the number in the main text.
		bpmText.setText(String.format(" %s", getResources().getString(R.string.heartrate_tile_bpm)));
		//set time
		lastUpdated = SharedPreferencesUtil.getHeartRateLastUpdated(getContext().getSharedPreferences("user", Context.MODE_PRIVATE));
		// Two lines: the header string, then the last-updated format filled with the stored time,
		// taken as epoch milliseconds by Date(long) and turned into text by DateUtil.
		updateTimeString = getResources().getString(R.string.heartrate_tile_header)+"\n"+String.format(getResources().getString(R.string.heartrate_tile_last_updated_colon), DateUtil.getHeartrateLastUpdatedString(new Date(lastUpdated), getContext()));
		lastUpdatedTextView = (TypefaceTextView) getTileInfoText().findViewById((R.id.tile_type_text));
		lastUpdatedTextView.setText(updateTimeString);
	}

	@Override
	public BriratecMainActivity.FragmentType getFragmentType() {
		return BriratecMainActivity.FragmentType.CHART;
	}

	@Override
	public Bundle getBundle() {
		// Arguments that make the chart fragment open on heart rate data.
		return ChartFragment.getBundleForChart(ChartActivityType.HEART_RATE); 
	}
	
	/**
	 * Repeats the constructor's formatting with the given values, so a 0 rate shows as "--" and
	 * updatedTime is read as epoch milliseconds.
	 */
	public void updateHeartRateData(long updatedTime, int heartRateValue) {
		heartRate = heartRateValue;
		heartRateString = (heartRate == 0) ? "--" : String.format("%d", heartRate);
		heartRateTextView.setText(heartRateString);
		updateTimeString = getResources().getString(R.string.heartrate_tile_header)+"\n"+String.format(getResources().getString(R.string.heartrate_tile_last_updated_colon), DateUtil.getHeartrateLastUpdatedString(new Date(updatedTime), getContext()));
		lastUpdatedTextView.setText(updateTimeString);
		invalidate();
	}
}
