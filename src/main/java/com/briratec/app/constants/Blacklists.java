package com.briratec.app.constants;

import com.briratec.app.util.EnabledFeaturesUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Firmware versions that lack a feature, per vendor.
 */
public class Blacklists {

    /**
     * Firmware versions (as the device reports them in DeviceInfo.getMcuSW) whose devices do not
     * wake on a double tap. No vendor has a listed version yet.
     */
    private static final Map<EnabledFeaturesUtil.Vendor, Set<String>> DOUBLE_TAP_BLACKLISTS =
            new EnumMap<EnabledFeaturesUtil.Vendor, Set<String>>(EnabledFeaturesUtil.Vendor.class);

    /**
     * A vendor without a list gets an empty one, so all of its firmware counts as double-tap
     * capable.
     */
    public static Set<String> getDoubleTapBlacklist(EnabledFeaturesUtil.Vendor vendor) {
        // EnumMap.get returns null for a null vendor, so that case also gets the empty set.
        Set<String> blacklist = DOUBLE_TAP_BLACKLISTS.get(vendor);
        if (blacklist == null) {
            // The empty set cannot be changed, so callers must not add to what they get back.
            return Collections.emptySet();
        }
        return blacklist;
    }
}
