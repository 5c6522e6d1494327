/*
 * Stand-in for the backend's device registration, serial, device info, deregistration, firmware (OTA), file whitelist and device settings endpoints (part of the backend server stand-in, see BackendStandIn).
 */
package com.briratec.backend;

import com.briratec.app.rootUrl.RootUrlConstants;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceEndpoints {

    /** The vendor whose devices this build pairs (the "acer" flavour). */
    private static final String VENDOR = "acer";
    /** Whitelist's key in the URL map (not one of RootUrlConstants). */
    static final String WHITELIST_KEY = "get_whitelist";

    /** A device the server has seen, by serial (its advertised name, the app's pebble id). */
    private static final class Device {
        String serial;
        /** the vendor's own serial for the device (SNID), handed out on first sight */
        String vendorSerial;
        /** the account it is registered to (0: none) and the token the server gave it */
        long owner;
        String token;
        /** the last device info the app posted for it */
        JSONObject info;
        /** its kind (an EnabledFeaturesUtil.DeviceType name) and its vendor (a Vendor name) */
        String kind = "touch";
        String vendor = VENDOR;
    }

    private static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private static final Map<Long, JSONObject> settings = new HashMap<Long, JSONObject>();
    private static String firmwareVersion;
    private static byte[] firmwareFile;
    private static int nextVendorSerial = 700001;
    /** The device files the server does not take (see putWhitelist). */
    private static String[] whitelist = {"Alarms.skd"};

    private DeviceEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
        endpoints.put(RootUrlConstants.GET_SERIAL, BackendStandIn.withSession(DeviceEndpoints::serial));
        endpoints.put(RootUrlConstants.POST_SERIAL, BackendStandIn.withSession(DeviceEndpoints::serial));
        endpoints.put(RootUrlConstants.POST_REGISTRATION, BackendStandIn.withSession(DeviceEndpoints::registration));
        endpoints.put(RootUrlConstants.POST_DEVICE_INFO, BackendStandIn.withSession(DeviceEndpoints::deviceInfo));
        endpoints.put(RootUrlConstants.POST_DEREGISTRATION, BackendStandIn.withSession(DeviceEndpoints::deregistration));
        endpoints.put(RootUrlConstants.GET_DOWNLOAD_OTA, BackendStandIn.withSession(DeviceEndpoints::downloadOta));
        endpoints.put(RootUrlConstants.GET_DEVICE_SETTINGS, BackendStandIn.withSession(DeviceEndpoints::deviceSettings));
        endpoints.put(RootUrlConstants.POST_DEVICE_SETTINGS, BackendStandIn.withSession(DeviceEndpoints::deviceSettings));
        endpoints.put(WHITELIST_KEY, BackendStandIn.withSession(call ->
                BackendStandIn.Answer.ok(new JSONObject().put("whitelist", new JSONArray(whitelist)))));
    }

    /**
     * Sets the file whitelist get_whitelist answers ({"whitelist": [names]}, what Whitelist reads):
     * the files the device keeps when the app offloads the others (as the SDK stand-in does).
     */
    public static void putWhitelist(String... names) {
        synchronized (BackendStandIn.class) {
            whitelist = names.clone();
        }
    }

    /**
     * Makes a firmware release available: get_download_OTA serves the file to every device whose
     * firmware is older than version. A null file withdraws it.
     */
    public static void putFirmware(String version, byte[] file) {
        synchronized (BackendStandIn.class) {
            firmwareVersion = version;
            firmwareFile = file;
        }
    }

    /**
     * Makes the device with that serial of that kind (an EnabledFeaturesUtil.DeviceType name, such
     * as "fusion" or "fusionlite") and that vendor (a Vendor name, such as "walgreens"); the serial
     * answer gives them. Until then a device is a "touch" of this build's vendor.
     */
    public static void putDevice(String serial, String kind, String vendor) {
        synchronized (BackendStandIn.class) {
            Device device = device(serial);
            device.kind = kind;
            device.vendor = vendor;
        }
    }

    /**
     * ?device_serial=X[&version=Y] (or the same in a posted body): the feature set of the device's
     * vendor (as get_enabled_features answers it), with the device's kind as device type, its vendor serial
     * ("vendor_serial", EnabledFeaturesUtil and BackgroundService.getSnid read it) and whether the
     * user may pair it ("allowed": not while it is registered to another account).
     */
    private static BackendStandIn.Answer serial(BackendStandIn.Call call) throws JSONException {
        String serial = call.query.get("device_serial");
        if (serial == null && "POST".equals(call.method) && !call.body.isEmpty()) {
            serial = call.json().optString("device_serial", null);
        }
        if (serial == null || serial.isEmpty()) {
            return new BackendStandIn.Answer(422, "device_serial missing");
        }
        Device device = device(serial);
        JSONObject answer = BackendStandIn.featureSet(device.vendor);
        answer.put("device_type", device.kind);
        answer.put("allowed", device.owner == 0 || device.owner == call.account.userId);
        answer.put("device_serial", serial);
        answer.put("vendor_serial", device.vendorSerial);
        return BackendStandIn.Answer.ok(answer);
    }

    /**
     * {"pebbleId", "authVersion", "authToken"} (HttpRequestUtil.constructPebbleAuth): registers the
     * device to the account and answers {"status": "valid", "encryptedToken"} for the device to
     * finish its registration with. "ALREADY_HAS_ACTIVE_PEBBLE" when the account has another
     * device, "REGISTERED_TO_OTHER_USER" when the device belongs to another account.
     */
    private static BackendStandIn.Answer registration(BackendStandIn.Call call) throws JSONException {
        JSONObject auth = call.json();
        String serial = auth.getString("pebbleId");
        Device device = device(serial);
        String current = registeredDevice(call.account.userId);
        JSONObject answer = new JSONObject().put("encryptedToken", "");
        if (current != null && !current.equals(serial)) {
            return BackendStandIn.Answer.ok(answer.put("status", "ALREADY_HAS_ACTIVE_PEBBLE"));
        }
        if (device.owner != 0 && device.owner != call.account.userId) {
            return BackendStandIn.Answer.ok(answer.put("status", "REGISTERED_TO_OTHER_USER"));
        }
        device.owner = call.account.userId;
        device.token = auth.getString("authVersion") + "." + Integer.toHexString((serial + auth.getString("authToken")).hashCode())
                + "." + call.account.userId;
        return BackendStandIn.Answer.ok(answer.put("status", "valid").put("encryptedToken", device.token));
    }

    /** DeviceInfoUtil.buildDeviceInfoJSON's report: kept with the device it names. */
    private static BackendStandIn.Answer deviceInfo(BackendStandIn.Call call) throws JSONException {
        JSONObject info = call.json();
        device(info.getString("device_serial")).info = info;
        return BackendStandIn.Answer.ok(new JSONObject().put("success", true));
    }

    /** An empty POST: the account's device is no longer registered to it. */
    private static BackendStandIn.Answer deregistration(BackendStandIn.Call call) throws JSONException {
        String serial = registeredDevice(call.account.userId);
        if (serial != null) {
            devices.get(serial).owner = 0;
            devices.get(serial).token = null;
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("success", true).putOpt("device_serial", serial));
    }

    /**
     * GET .../{device_serial}/{current_mcu_version}?locale&current_fonts_version&current_cypress_version
     * (FirmwareUpdateUtil): 200 {"binary": the file in Base64, "version"} when the release put
     * there is newer than the device's firmware, 204 when the device is up to date.
     */
    private static BackendStandIn.Answer downloadOta(BackendStandIn.Call call) throws JSONException {
        if (call.pathParams.size() < 2) {
            return new BackendStandIn.Answer(404, "device serial and firmware version expected");
        }
        if (firmwareFile == null || compareVersions(firmwareVersion, call.pathParams.get(1)) <= 0) {
            return new BackendStandIn.Answer(204, "");
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("version", firmwareVersion)
                .put("binary", Base64.getEncoder().encodeToString(firmwareFile)));
    }

    /**
     * The account's device notification settings (SharedPreferencesUtil's "text_messages_on",
     * "incoming_calls_on", ... switches): a POST merges the posted ones in; both answer them all.
     */
    private static BackendStandIn.Answer deviceSettings(BackendStandIn.Call call) throws JSONException {
        JSONObject stored = settings.get(call.account.userId);
        if (stored == null) {
            stored = new JSONObject();
            settings.put(call.account.userId, stored);
        }
        if ("POST".equals(call.method)) {
            JSONObject posted = call.json();
            Iterator<String> names = posted.keys();
            while (names.hasNext()) {
                String name = names.next();
                stored.put(name, posted.get(name));
            }
        }
        return BackendStandIn.Answer.ok(stored);
    }

    /** @return the serial of the device registered to the account, or null */
    private static String registeredDevice(long userId) {
        for (Device device : devices.values()) {
            if (device.owner == userId) {
                return device.serial;
            }
        }
        return null;
    }

    private static Device device(String serial) {
        Device device = devices.get(serial);
        if (device == null) {
            device = new Device();
            device.serial = serial;
            device.vendorSerial = "SN" + nextVendorSerial++;
            devices.put(serial, device);
        }
        return device;
    }

    /** Dotted versions compared number by number ("1.10.0" is newer than "1.9.2"). */
    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? parse(as[i]) : 0, y = i < bs.length ? parse(bs[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
