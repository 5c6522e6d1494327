package com.briratec.app.util;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.sdk.Peripheral;

import java.util.Locale;

/**
 * Tells the kinds of device apart by the name they advertise (also kept as the user's pebble id)
 * and says what each kind can do.
 */
public class PeripheralUtil {

    /**
     * Battery percent at or below which the user is warned.
     */
    private static final int LOW_BATTERY_PERCENT = 20;

    /**
     * Device kinds, with the string ids of their display name and of their firmware file's name.
     * TOUCH covers the whole touch family (fusion, fusion lite, bio); EnabledFeaturesUtil's device
     * type tells those apart.
     */
    public enum Device {
        PLAY(R.string.play, R.string.play_ota_file_type),
        BAND(R.string.band, R.string.band_ota_file_type),
        TOUCH(R.string.touch, R.string.sh02_ota_file_type);

        private final int nameId;
        private final int fileNameId;

        Device(int nameId, int fileNameId) {
            this.nameId = nameId;
            this.fileNameId = fileNameId;
        }

        public int getNameId() {
            return nameId;
        }

        public int getFileNameId() {
            return fileNameId;
        }
    }

    /**
     * A name containing "play" is a PLAY and one containing "band" a BAND, ignoring case; every
     * other name is a device of the touch family.
     *
     * @return the kind, or null for no name (no paired device)
     */
    public static Device getDeviceFromPeripheralName(String name) {
        // Null and empty names both mean no paired device, so both give null rather than TOUCH.
        if (name == null || name.isEmpty()) {
            return null;
        }
        // A fixed locale keeps the match from depending on the phone's language setting.
        String lowerName = name.toLowerCase(Locale.US);
        // Play is tested before band, so a name containing both words is a PLAY.
        if (lowerName.contains("play")) {
            return Device.PLAY;
        }
        if (lowerName.contains("band")) {
            return Device.BAND;
        }
        // Any other non-empty name lands here, including a kind this class does not know.
        return Device.TOUCH;
    }

    /**
     * @return false for an unknown device, so no warning names a device that is not there
     */
    public static boolean hasLowBattery(int batteryPercent, Device device) {
        // The limit is inclusive, so exactly 20 percent already counts as low.
        return device != null && batteryPercent <= LOW_BATTERY_PERCENT;
    }

    /**
     * Only the play has the altimeter that counts stairs.
     */
    public static boolean hasStairCountingAbilities(String peripheralName) {
        return getDeviceFromPeripheralName(peripheralName) == Device.PLAY;
    }

    /**
     * The wrist-worn kinds (band and the touch family) track sleep.
     */
    public static boolean hasSleepCountingAbilities(String peripheralName) {
        Device device = getDeviceFromPeripheralName(peripheralName);
        // A missing name gives a null device, which is neither, so false.
        return device == Device.BAND || device == Device.TOUCH;
    }

    /**
     * @return the name to show for a found device: its kind's branded name and its own name, for
     * example "Touch (H3CB6EDA18)"
     */
    public static String translateName(Context context, Peripheral peripheral) {
        // The peripheral must not be null; only its name may be missing.
        Device device = getDeviceFromPeripheralName(peripheral.getName());
        if (device == null) {
            return peripheral.getName();
        }
        // Only the touch family has branded names (fusion, bio, ...).
        int nameId = device == Device.TOUCH ? EnabledFeaturesUtil.getNameIdForSH02Plus(device.getNameId()) : device.getNameId();
        // For example a TOUCH named "H3CB6EDA18" shows as its branded name followed by "
        // (H3CB6EDA18)".
        return context.getString(nameId) + " (" + peripheral.getName() + ")";
    }
}
