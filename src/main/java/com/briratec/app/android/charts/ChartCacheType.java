package com.briratec.app.android.charts;

/**
 * The kinds of chart data the chart screen keeps a copy of, so a chart can be drawn at once while
 * fresh data is fetched.
 */
public enum ChartCacheType {
    /**
     * Each constant names one kind of chart data whose copy is kept.
     */
    ACTIVITY,
    SLEEP,
    HEART_RATE,
    JOURNAL
}
