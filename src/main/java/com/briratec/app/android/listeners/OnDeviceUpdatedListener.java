package com.briratec.app.android.listeners;

import com.briratec.app.util.PeripheralUtil;

/**
 * Told which kind of device the user has paired, so it can show the matching image.
 */
public interface OnDeviceUpdatedListener {
    void onDeviceUpdated(PeripheralUtil.Device device);
}
