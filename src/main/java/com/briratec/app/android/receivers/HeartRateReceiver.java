package com.briratec.app.android.receivers;

import android.os.Bundle;

/**
 * Gets the result of a heart rate request: the raw response bundle, and a bundle with the newest
 * sample ("lastupdate" in milliseconds and "value" in beats per minute).
 */
public interface HeartRateReceiver {
    /**
     * resultData is the raw response. formData holds the newest sample in the units above.
     */
    void onReceiveHeartRateData(Bundle resultData, Bundle formData);
}
