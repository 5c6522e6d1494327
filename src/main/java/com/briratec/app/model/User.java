package com.briratec.app.model;

import android.util.Log;

import com.briratec.app.util.UserUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.sdk.BriratecMilestoneGroup;
import com.briratec.sdk.BriratecUserProfile;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A user of the backend: the signed-in user (with the session, the paired device, profile, goals
 * and activity) or a friend from a social list (id, names, steps, friend state and extras).
 * <p>
 * Friends come from the server as objects with the keys userId, firstName, lastName, facebookId,
 * steps, lastUpdated (epoch seconds), friendStatus, extras (an object of named objects, each
 * becoming an {@link Extra}) and profile (as in a sign-in answer, see UserUtil).
 */
public class User implements Serializable {

    /**
     * Fixed so stored users still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private static final String TAG = "User";

    /** The age the device is given for a user whose birthday is unknown. */
    static final int DEFAULT_AGE = 30;

    // session
    private long briratecUserId;
    private String userAccessToken;
    private long expires;
    private boolean loggedOut;

    // account
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String facebookId;

    // paired device
    private String pebbleId;
    private String peripheralAddress;
    private String snid;

    private Profile profile;
    private Motion motionState;
    private GemsData gemsData;

    // goals: distance in kilometres, sleep in minutes
    private long goalSteps;
    private double goalDistance;
    private double goalMinutes;
    private double goalCalories;
    private double goalSleep;
    private long goalStairs;

    // social
    private int steps;
    /**
     * Set only through updateFrom; there is no setter.
     */
    private long lastUpdatedTimeStamp;
    private String friendStatus;
    /**
     * Never set by updateFrom, so refreshing a friend from JSON keeps it.
     */
    private boolean requestor;

    private final HashMap<String, Extra> extras = new HashMap<String, Extra>();

    public User() {
    }

    /**
     * Fields the object leaves out start at 0, false or null.
     */
    public User(JSONObject userJson) {
        updateFrom(userJson);
    }

    /**
     * Takes the fields the object holds and keeps the others as they are, so a partial object
     * refreshes a friend without wiping what it leaves out. Each extra it holds replaces the one
     * of the same name.
     */
    public void updateFrom(JSONObject userJson) {
        // The current value is the fallback, so a missing or non-numeric key changes nothing.
        briratecUserId = userJson.optLong("userId", briratecUserId);
        firstName = optString(userJson, "firstName", firstName);
        lastName = optString(userJson, "lastName", lastName);
        facebookId = optString(userJson, "facebookId", facebookId);
        steps = userJson.optInt("steps", steps);
        lastUpdatedTimeStamp = userJson.optLong("lastUpdated", lastUpdatedTimeStamp);
        friendStatus = optString(userJson, "friendStatus", friendStatus);
        JSONObject extrasJson = userJson.optJSONObject("extras");
        if (extrasJson != null) {
            Iterator<String> names = extrasJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Entries that are not objects are skipped.
                JSONObject extraJson = extrasJson.optJSONObject(name);
                if (extraJson != null) {
                    // The whole Extra is replaced; keys only the old one had are lost.
                    extras.put(name, new Extra(extraJson));
                }
            }
        }
        // Run on every update; an object without a profile passes null.
        UserUtil.updateProfile(this, userJson.optJSONObject("profile"));
    }

    private static String optString(JSONObject json, String key, String fallback) {
        // A missing key keeps the current value, while an explicit null clears it.
        if (!json.has(key)) {
            return fallback;
        }
        // A non-text value becomes its text, so a numeric facebookId reads as digits.
        return json.isNull(key) ? null : json.optString(key);
    }

    public long getBriratecUserId() {
        return briratecUserId;
    }

    public void setBriratecUserId(long briratecUserId) {
        this.briratecUserId = briratecUserId;
    }

    public String getUserAccessToken() {
        return userAccessToken;
    }

    public void setUserAccessToken(String userAccessToken) {
        this.userAccessToken = userAccessToken;
    }

    /**
     * When the access token runs out, as the server sends it.
     */
    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    /**
     * The sign-in e-mail address.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * Name of the paired device, or null when none is paired.
     */
    public String getPebbleId() {
        return pebbleId;
    }

    public void setPebbleId(String pebbleId) {
        this.pebbleId = pebbleId;
    }

    public boolean hasPebbleId() {
        // An empty name counts as no device.
        return pebbleId != null && !pebbleId.isEmpty();
    }

    /**
     * Bluetooth address of the paired device.
     */
    public String getPeripheralAddress() {
        return peripheralAddress;
    }

    public void setPeripheralAddress(String peripheralAddress) {
        this.peripheralAddress = peripheralAddress;
    }

    public boolean hasPeripheralAddress() {
        return peripheralAddress != null && !peripheralAddress.isEmpty();
    }

    /**
     * The vendor serial number of the paired device.
     */
    public String getSnid() {
        return snid;
    }

    public void setSnid(String snid) {
        this.snid = snid;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Motion getMotionState() {
        return motionState;
    }

    public void setMotionState(Motion motionState) {
        this.motionState = motionState;
    }

    public GemsData getGemsData() {
        return gemsData;
    }

    public void setGemsData(GemsData gemsData) {
        this.gemsData = gemsData;
    }

    public long getGoalSteps() {
        return goalSteps;
    }

    public void setGoalSteps(long goalSteps) {
        this.goalSteps = goalSteps;
    }

    /**
     * In kilometres.
     */
    public double getGoalDistance() {
        return goalDistance;
    }

    public void setGoalDistance(double goalDistance) {
        this.goalDistance = goalDistance;
    }

    /**
     * The distance goal in the unit the user reads: kilometres with units 0, miles otherwise.
     */
    public double getConvertedGoalDistance() {
        // With no profile the goal stays in kilometres.
        if (profile == null || profile.getUnits() == 0) {
            return goalDistance;
        }
        return WeightsAndMeasuresUtil.convertToImperialMiles(goalDistance);
    }

    public double getGoalMinutes() {
        return goalMinutes;
    }

    public void setGoalMinutes(double goalMinutes) {
        this.goalMinutes = goalMinutes;
    }

    public double getGoalCalories() {
        return goalCalories;
    }

    public void setGoalCalories(double goalCalories) {
        this.goalCalories = goalCalories;
    }

    /**
     * In minutes (hours times 60).
     */
    public double getGoalSleep() {
        return goalSleep;
    }

    public void setGoalSleep(double goalSleep) {
        this.goalSleep = goalSleep;
    }

    public long getGoalStairs() {
        return goalStairs;
    }

    public void setGoalStairs(long goalStairs) {
        this.goalStairs = goalStairs;
    }

    /**
     * The goals in the device SDK's form.
     */
    public BriratecMilestoneGroup getMilestones() {
        // The SDK takes stairs before sleep, the reverse of the fields' order here.
        return new BriratecMilestoneGroup(goalSteps, goalDistance, goalMinutes, goalCalories, goalStairs, goalSleep);
    }

    /**
     * Today's steps as the leaderboard shows them.
     */
    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * When the friend's steps were last updated, in epoch seconds.
     */
    public long getLastUpdatedTimeStamp() {
        return lastUpdatedTimeStamp;
    }

    /**
     * For a search result: null when not connected, "ALREADY_FRIENDS" or "PENDING".
     */
    public String getFriendStatus() {
        return friendStatus;
    }

    /**
     * True for a user who sent the signed-in user a friend request that is still open.
     */
    public boolean isRequestor() {
        return requestor;
    }

    public void setRequestor(boolean requestor) {
        this.requestor = requestor;
    }

    public Extra getExtra(String name) {
        return extras.get(name);
    }

    public void putExtra(String name, Extra extra) {
        extras.put(name, extra);
    }

    /**
     * The profile in the device SDK's form, in the phone's language: Italian on an Italian phone,
     * English on any other.
     */
    public BriratecUserProfile toSDKUser() {
        // Only the language code is compared, so Italian for any country counts, and the locale is
        // read on every call.
        boolean italian = "it".equals(Locale.getDefault().getLanguage());
        return toSDKUser(italian ? BriratecUserProfile.Language.BRIRATEC_LANG_ITALIAN : BriratecUserProfile.Language.BRIRATEC_LANG_ENGLISH);
    }

    /**
     * The profile in the device SDK's form, in English whatever the phone's language.
     */
    public BriratecUserProfile toSDKEnglishUser() {
        return toSDKUser(BriratecUserProfile.Language.BRIRATEC_LANG_ENGLISH);
    }

    private BriratecUserProfile toSDKUser(BriratecUserProfile.Language language) {
        // Needs a profile; with none this throws NullPointerException. Gender 2 sets the male
        // flag, units 0 the metric flag.
        return new BriratecUserProfile(profile.getGender() == 2, ageInYears(profile.getBirthday()), profile.getHeight(),
                profile.getWeight(), profile.getStrideLength(), profile.getUnits() == 0, language);
    }

    /**
     * Whole years since a "yyyy-MM-dd" birthday; DEFAULT_AGE when there is none or it cannot be
     * read.
     */
    static int ageInYears(String birthday) {
        if (birthday == null) {
            return DEFAULT_AGE;
        }
        try {
            Calendar born = Calendar.getInstance();
            // Locale.US so the digits parse alike under every phone locale. The format is lenient,
            // so an impossible day rolls into the next month.
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            int monthDiff = today.get(Calendar.MONTH) - born.get(Calendar.MONTH);
            // If this year's birthday has not come yet, one year comes off. On the birthday itself
            // the full difference counts, and someone born on 29 February turns a year older on 1
            // March in other years.
            if (monthDiff < 0 || (monthDiff == 0 && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return age;
        } catch (ParseException e) {
            return DEFAULT_AGE;
        }
    }

    /**
     * Writes who is signed in to the log, without the password or token.
     */
    public void logUserInfo() {
        Log.i(TAG, "user id: " + briratecUserId + ", username: " + username + ", device: " + pebbleId
                + ", expires: " + expires + ", logged out: " + loggedOut);
    }

    @Override
    public String toString() {
        return "User{" + briratecUserId + ", " + firstName + " " + lastName + "}";
    }
}
