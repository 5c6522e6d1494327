/*
 * Declares accessors for the chart utility, journal manager and feedback objects, leaving their
 * construction to whichever class implements it.
 */
package com.briratec.app.android;

import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.feedback.Feedback;

public interface DependencyInjector {
	ChartUtil getChartUtil();
	JournalManager getJournalManager();
	Feedback getFeedback();
	
}
