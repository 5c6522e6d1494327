/*
 * Checks the app's model classes: stats turned into personal bests and daily averages, a day's
 * activity and energy across a new day, and gem counts that combine the server total with unsynced
 * changes. It also covers unit and language conversion of the profile, and a user written to and
 * read back from shared preferences.
 */
package com.briratec.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.BriratecUserProfile;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityModelTest {

    @Test
    public void statsBecomePersonalBestsAndDailyAverages() throws Exception {
        JSONObject bestDay = new JSONObject("{\"walkCount\":9000,\"runCount\":1000,\"stairCount\":5}");
        JSONObject bestEach = new JSONObject("{\"walkCount\":9500,\"runCount\":3000,\"stairCount\":40,"
                + "\"activitySeconds\":7200,\"calories\":900.5,\"distance\":12.5}");
        ActivityData best = StatsActivityData.createStatsActivityData(bestDay, bestEach);
        assertEquals("steps are the best day's, not the best walk plus the best run", 10000, best.getStepCount());
        // Other values come from the per-field bests, so stairs are 40, not the best day's 5.
        assertEquals(40, best.getStairCount());
        assertEquals(7200, best.getActivitySeconds(), 0);
        assertEquals(900.5, best.getCalories(), 0);

        JSONObject totals = new JSONObject("{\"walkCount\":7001,\"runCount\":700,\"stairCount\":70,"
                + "\"activitySeconds\":7000,\"calories\":350,\"distance\":7}");
        ActivityData average = StatsActivityData.createAverageStatsActivityData(totals, 7);
        // (7001 + 700) / 7 is 1100.14, kept as the whole 1100; likewise stairs 70 / 7 = 10,
        // seconds 7000 / 7 = 1000 and distance 7 / 7 = 1.0.
        assertEquals(1100, average.getStepCount());
        assertEquals(10, average.getStairCount());
        assertEquals(1000, average.getActivitySeconds(), 1e-9);
        assertEquals(1.0, average.getDistance(), 1e-9);
        // Zero days gives 0 steps rather than a division failure.
        assertEquals(0, StatsActivityData.createAverageStatsActivityData(totals, 0).getStepCount());
    }

    @Test
    public void newDayStartsTodayEmptyAndKeepsEnergy() {
        Motion motion = new Motion();
        // A new Motion has today's daily data but no weekly data.
        ActivityData today = motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        assertEquals(DateUtil.getCurrentDateAsString(), today.getActivityDate());
        assertNull(motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_WEEKLY));

        today.setActivityData(100, 50, 3, 60, 10, 0.1);
        // 150 is the walk and run counts, 100 plus 50; the stairs do not count as steps.
        assertEquals(150, today.getStepCount());
        Energy energy = motion.getEnergyData();
        energy.updatePebbleCreatedEnergy(100, 50, 3);
        energy.updatePebbleCreatedEnergy(100, 50, 3);   // day totals, not increments
        energy.consumeEnergy(20);
        // Created energy is 100 + 50 + 3, counted once, and consuming 20 leaves it unchanged.
        assertEquals(153, energy.getCreated());

        motion.newDay();
        ActivityData next = motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        // newDay replaces the daily data with an empty record for today.
        assertEquals(0, next.getStepCount());
        assertEquals(DateUtil.getCurrentDateAsString(), next.getActivityDate());
        energy.updatePebbleCreatedEnergy(10, 0, 0);
        // 153 from before plus 10: the new day's totals add to energy kept from the old day, and
        // the consumed 20 stays.
        assertEquals(163, energy.getCreated());
        assertEquals(20, energy.getConsumed());
    }

    @Test
    public void gemsAddUnsentChangesToTheServerTotal() throws Exception {
        GemsData gems = new GemsData();
        assertTrue(gems.updateGems("{\"gems\":50}"));
        assertFalse(gems.needsSync());
        gems.addGems(10, GemsData.Type.MYLAND);
        gems.removeGems(3, GemsData.Type.MYLAND);
        // 50 from the server, plus 10, minus 3.
        assertEquals(57, gems.getGems());
        assertTrue(gems.updateGems("{\"gems\":50}"));
        assertEquals("server total plus the changes it has not had", 57, gems.getGems());
        // Unparseable text returns false and leaves the count as it was.
        assertFalse(gems.updateGems("not json"));
        assertEquals(57, gems.getGems());

        JSONObject body = gems.getSyncData();
        // Each change is one transaction in the order made, with a removal as a negative amount.
        assertEquals("{\"transactions\":[{\"type\":\"MYLAND\",\"amount\":10},{\"type\":\"MYLAND\",\"amount\":-3}]}", body.toString());
        gems.gemsSynced(false);
        // A failed sync keeps every change pending.
        assertTrue(gems.needsSync());

        gems.getSyncData();
        gems.addGems(1, GemsData.Type.MYLAND);   // made while the post is on its way
        // A successful sync clears only the changes taken by the last getSyncData, so the gem
        // added after it stays pending.
        gems.gemsSynced(true);
        assertEquals("{\"transactions\":[{\"type\":\"MYLAND\",\"amount\":1}]}", gems.getSyncData().toString());
    }

    @Test
    public void profileAndGoalsInTheUnitsTheUserReadsAndTheDeviceTakes() {
        Profile profile = new Profile();
        profile.setHeight(180);
        // Without a stride of its own, the stride is derived from the height; once one is set, the
        // set value is used.
        assertEquals(74.7, profile.getStrideLength(), 1e-9);
        profile.setStrideLength(70);
        assertEquals(70, profile.getStrideLength(), 1e-9);

        User user = new User();
        user.setProfile(profile);
        user.setGoalDistance(8.04672);
        assertEquals(8.04672, user.getConvertedGoalDistance(), 1e-9);
        profile.setUnits(1);
        // With units 1 the stored 8.04672 reads as 5.0, which is 8.04672 divided by 1.609344
        // kilometres per mile.
        assertEquals(5.0, user.getConvertedGoalDistance(), 1e-6);

        // The default locale is changed only inside try and restored in finally, so other tests
        // keep theirs.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            // toSDKUser follows the default locale, while toSDKEnglishUser stays English
            // regardless.
            assertEquals(BriratecUserProfile.Language.BRIRATEC_LANG_ITALIAN, user.toSDKUser().getLanguage());
            assertEquals(BriratecUserProfile.Language.BRIRATEC_LANG_ENGLISH, user.toSDKEnglishUser().getLanguage());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(User.DEFAULT_AGE, User.ageInYears(null));
        // A date in this form gives the default age, the same as null.
        assertEquals(User.DEFAULT_AGE, User.ageInYears("07/04/1990"));
    }

    @Test
    public void storedUserKeepsSessionActivityGemsAndExtras() {
        User user = new User();
        user.setBriratecUserId(42);
        user.setUserAccessToken("token");
        user.setExpires(1700000000L);
        user.setProfile(new Profile());
        user.setMotionState(new Motion());
        user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).setActivityData(5, 6, 7, 8, 9, 10);
        user.setGemsData(new GemsData());
        user.getGemsData().addGems(3, GemsData.Type.MYLAND);
        Extra extra = new Extra();
        extra.putValue("profile_picture_url", "http://pic");
        user.putExtra("profile_picture_url", extra);

        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(RuntimeEnvironment.getApplication());
        // The immediate write lets the read on the next line see the stored user.
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(prefs, user);
        User back = SharedPreferencesUtil.getUserFromSharedPref(prefs);

        assertEquals(42, back.getBriratecUserId());
        assertEquals("token", back.getUserAccessToken());
        assertEquals(1700000000L, back.getExpires());
        // Daily steps 5 + 6 = 11 survive the round trip.
        assertEquals(11, back.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());
        // The 3 gems added but not synced come back still pending.
        assertTrue(back.getGemsData().needsSync());
        assertEquals("http://pic", back.getExtra("profile_picture_url").getString("profile_picture_url", null));
        // snid was never set and reads back as null.
        assertSame(null, back.getSnid());
    }
}
