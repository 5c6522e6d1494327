package com.briratec.app.android.notifications;

/**
 * Whether the notifications of one app on the phone are sent on to the device.
 */
public class GeneralNotificationSettings {

    /**
     * The key of this app's entry in the notification table, so it never changes. Only enabled can
     * change.
     */
    private final String packageId;
    private final String appName;
    private boolean enabled;

    public GeneralNotificationSettings(String packageId, String appName, boolean enabled) {
        this.packageId = packageId;
        this.appName = appName;
        this.enabled = enabled;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
