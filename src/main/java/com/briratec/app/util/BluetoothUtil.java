package com.briratec.app.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth state of the phone.
 */
public class BluetoothUtil {

    /**
     * @return whether the phone has Bluetooth and it is switched on
     */
    public static boolean isBluetoothOn() {
        // getDefaultAdapter gives null on a phone without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
