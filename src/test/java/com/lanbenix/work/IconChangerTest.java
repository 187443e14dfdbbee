/*
 * Drives IconBroadcastScheduler end to end under Robolectric. Each test calls start, forceReset or
 * stop, lets the shadow AlarmManager fire the scheduled alarm, and idles the main looper so the
 * receiver runs. It then checks the stored preferences, the icon string and which launcher aliases
 * the package manager resolves. Robolectric gives every test a fresh application, so preferences
 * start empty, icon changes start off and the first-time mapping applies until setFirstTime or
 * forceReset clears it. The helpers share one context, alarm shadow and preference file, and
 * fireAlarm expects an alarm already scheduled by start.
 */
package com.lanbenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The jobs as Unity and Android start them, through the manifest's receiver and aliases. */
@RunWith(RobolectricTestRunner.class)
public class IconChangerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    /**
     * This is the same file the scheduler writes, named by its PREFS constant, so tests can read
     * and seed its keys directly.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences(IconBroadcastScheduler.PREFS, Context.MODE_PRIVATE);

    /** Lets Android deliver the one scheduled alarm, as it would when it falls due. */
    private void fireAlarm() {
        // peekNextScheduledAlarm gives the earliest pending alarm; idling the main looper
        // afterwards delivers the resulting broadcast, so the receiver has finished before any
        // assertion reads its effects.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(ctx.getMainLooper()).idle();
    }

    /** The aliases that the launcher lists now. */
    private List<String> shownAliases() {
        // The package manager resolves only enabled components, so this list shows which alias the
        // launcher offers after any flips.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static long secondsAgo(long seconds) {
        // For example, secondsAgo(200000) gives a wall-clock time 200,000,000 ms before now, the
        // millisecond form that start takes.
        return System.currentTimeMillis() - seconds * 1000L;
    }

    /** Starts the chain for a level passed that long ago, lets its alarm fire and returns the icon string. */
    private String tickAfter(long elapsedSeconds, int[] cuts, boolean changeEnabled) {
        // An initial delay of 1 s and a step of 60 s mean the fired tick leaves exactly one alarm
        // 60 s ahead; a null cuts array stores the default thresholds.
        IconBroadcastScheduler.start(ctx, 1, 60, cuts, secondsAgo(elapsedSeconds), changeEnabled);
        fireAlarm();
        return IconBroadcastScheduler.GetIconString(ctx);
    }

    private void assertOneAlarmIn(long seconds) {
        // Expects exactly one pending alarm, due within a second of now plus the given seconds;
        // the tolerance covers the time the test itself takes between scheduling and checking.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(System.currentTimeMillis() + seconds * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    private void assertNoComponentFlipped() {
        PackageManager pm = ctx.getPackageManager();
        for (String alias : IconBroadcastScheduler.ALL_ALIASES) {
            // Every alias must still be in its manifest state, meaning no call left an explicit
            // enabled or disabled override.
            assertEquals(alias, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    pm.getComponentEnabledSetting(new ComponentName(ctx, alias)));
        }
        // With all aliases at their manifest state the launcher shows only ALIAS_DEFAULT, so the
        // manifest itself enables that alias alone.
        assertEquals(List.of(IconBroadcastScheduler.ALIAS_DEFAULT), shownAliases());
    }

    // The started chain's alarm reaches the receiver, which switches the icon.
    @Test
    public void startedChainTickShowsAliasForElapsedTime() {
        // With the default cuts of 86400 to 504000 s and the first-time mapping, 200000 s lies
        // past 172800 and at or below 259200, which gives LittleAngry.
        assertEquals("4_LittleAngry", tickAfter(200000, null, true));
        assertEquals(List.of(IconBroadcastScheduler.ALIAS_LITTLEANGRY), shownAliases());
        assertOneAlarmIn(60);
    }

    // start's clamps and defaults, and the first alarm.
    @Test
    public void startClampsValuesStoresDefaultCutsAndSetsOneAlarm() {
        // A delay and step of 0 are raised to 1 s, the timestamp -1 is stored as 0 and the cut -3
        // as 0. The two cuts are stored even though, as the sorting test shows, fewer than six are
        // not used at tick time.
        IconBroadcastScheduler.start(ctx, 0, 0, new int[]{-3, 5}, -1, true);

        assertEquals(1L, prefs.getLong(IconBroadcastScheduler.KEY_STEP_SECONDS, -1));
        assertEquals(0L, prefs.getLong(IconBroadcastScheduler.KEY_LAST_LEVEL_PASSED_MS_UTC, -1));
        assertEquals("0,5", prefs.getString(IconBroadcastScheduler.KEY_THRESHOLDS_CSV, null));
        assertTrue(IconBroadcastScheduler.loadChangeEnabled(ctx));
        assertOneAlarmIn(1);

        // A null cuts array stores the six default thresholds, and changeEnabled false overwrites
        // the true stored by the first call.
        IconBroadcastScheduler.start(ctx, 30, 60, null, 1, false);

        assertEquals("86400,172800,259200,345600,432000,504000", prefs.getString(IconBroadcastScheduler.KEY_THRESHOLDS_CSV, null));
        assertFalse(IconBroadcastScheduler.loadChangeEnabled(ctx));
        assertOneAlarmIn(30);
    }

    // With no last-level time the tick picks nothing, but the chain goes on one step ahead.
    @Test
    public void tickWithoutLastLevelTimeSkipsButSetsNextAlarm() {
        // A timestamp of 0 stands for no level passed yet.
        IconBroadcastScheduler.start(ctx, 1, 120, null, 0, true);

        fireAlarm();

        // No alias was recorded, so the icon string keeps its default.
        assertFalse(prefs.contains(IconBroadcastScheduler.KEY_LAST_ACTIVE_ALIAS));
        assertEquals("0_Default", IconBroadcastScheduler.GetIconString(ctx));
        assertOneAlarmIn(120);
    }

    // The first-time mapping starts at Worried; the seven-level one at Default; bounds are inclusive.
    @Test
    public void firstTimeAndSevenLevelMappingsWithInclusiveBounds() {
        // At exactly 172800 s the elapsed time is still within the second cut, giving Worried; one
        // second more gives LittleAngry, and 400000 s reaches the top level.
        assertEquals("3_Worried", tickAfter(172800, null, true));
        assertEquals("4_LittleAngry", tickAfter(172801, null, true));
        assertEquals("6_SuperAngry", tickAfter(400000, null, true));

        // For the same elapsed times the seven-level mapping gives Happy, Neutral and LittleAngry,
        // two levels below the first-time results in these cases.
        IconTickReceiver.setFirstTime(ctx, false);

        assertEquals("1_Happy", tickAfter(172800, null, true));
        assertEquals("2_Neutral", tickAfter(172801, null, true));
        assertEquals("4_LittleAngry", tickAfter(400000, null, true));
    }

    // Stored cuts are sorted before use; fewer than six valid cuts fall back to the defaults.
    @Test
    public void cutsAreSortedAndFewerThanSixFallBackToDefaults() {
        IconTickReceiver.setFirstTime(ctx, false);

        // Sorted to 10 through 60, an elapsed 25 s passes 10 and 20 but not 30, which gives
        // Neutral.
        assertEquals("2_Neutral", tickAfter(25, new int[]{60, 50, 40, 30, 20, 10}, true));
        // Five cuts are replaced by the defaults, so 400000 s gives LittleAngry as in the default
        // case; with the five cuts it would have passed them all.
        assertEquals("4_LittleAngry", tickAfter(400000, new int[]{10, 20, 30, 40, 50}, true));
    }

    // A target equal to the last active alias records nothing and flips nothing.
    @Test
    public void targetEqualToLastActiveAliasChangesNothing() {
        // Seeds the last active alias with exactly the target that 200000 s produces, and the icon
        // string with a marker value.
        prefs.edit().putString(IconBroadcastScheduler.KEY_LAST_ACTIVE_ALIAS, IconBroadcastScheduler.ALIAS_LITTLEANGRY).apply();
        IconTickReceiver.setAliasPref(ctx, "marker");

        // The surviving marker shows that the tick wrote no new icon string.
        assertEquals("marker", tickAfter(200000, null, true));
        assertNoComponentFlipped();
    }

    // After a reboot or an update the chain starts again from what start stored.
    @Test
    public void bootOrUpdateRestartsChainFromStoredState() {
        long last = secondsAgo(100);
        // A step of 120 s and non-default cuts let the restart be told apart from defaults.
        IconBroadcastScheduler.start(ctx, 1, 120, new int[]{10, 20, 30, 40, 50, 60}, last, true);

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling first means the single alarm checked below can only come from the boot or
            // update broadcast.
            IconBroadcastScheduler.stop(ctx);
            ctx.sendBroadcast(new Intent(action));
            shadowOf(ctx.getMainLooper()).idle();

            // The restarted alarm is due in 60 s, not after the stored 120 s step.
            assertOneAlarmIn(60);
            assertEquals(120L, prefs.getLong(IconBroadcastScheduler.KEY_STEP_SECONDS, -1));
            assertEquals("10,20,30,40,50,60", prefs.getString(IconBroadcastScheduler.KEY_THRESHOLDS_CSV, null));
            assertEquals(last, prefs.getLong(IconBroadcastScheduler.KEY_LAST_LEVEL_PASSED_MS_UTC, -1));
            assertTrue(IconBroadcastScheduler.loadChangeEnabled(ctx));
        }
    }

    @Test
    public void stopCancelsTheAlarm() {
        // A pending alarm 5 s out must be gone after stop, not merely left to fire.
        IconBroadcastScheduler.start(ctx, 5, 60, null, secondsAgo(10), true);

        IconBroadcastScheduler.stop(ctx);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // A level passed brings Default back, in the launcher and in the icon string.
    @Test
    public void forceResetShowsDefaultAgainAndClearsFirstTime() {
        // The tick first shows LittleAngry, giving forceReset a flipped launcher to undo.
        tickAfter(200000, null, true);
        long now = System.currentTimeMillis();

        IconBroadcastScheduler.forceReset(ctx, now);

        // The reset returns each alias to its manifest state rather than leaving explicit
        // overrides.
        assertNoComponentFlipped();
        assertEquals(IconBroadcastScheduler.ALIAS_DEFAULT, prefs.getString(IconBroadcastScheduler.KEY_LAST_ACTIVE_ALIAS, null));
        assertEquals(now, prefs.getLong(IconBroadcastScheduler.KEY_LAST_LEVEL_PASSED_MS_UTC, -1));
        // Clearing the first-time flag makes later ticks use the seven-level mapping.
        assertFalse(prefs.getBoolean("firstTime", true));
        assertEquals("0_Default", IconBroadcastScheduler.GetIconString(ctx));
    }

    @Test
    public void iconStringIsDefaultUntilATickRecordsOne() {
        assertEquals("0_Default", IconBroadcastScheduler.GetIconString(ctx));
        // Under the first-time mapping, 300000 s lies past 259200 and at or below 345600, which
        // gives Angry.
        assertEquals("5_Angry", tickAfter(300000, null, true));
    }

    // Icon changes are off by default; with them off a tick records the alias but flips no
    // component, and the icon follows once they are on.
    @Test
    public void changesOffRecordsAliasWithoutFlippingComponents() {
        // Changes are off on a fresh application.
        assertFalse(IconBroadcastScheduler.loadChangeEnabled(ctx));
        // start's last argument overwrites this, so the tick below runs with changes off.
        IconBroadcastScheduler.setChangeEnabled(ctx, true);
        assertTrue(IconBroadcastScheduler.loadChangeEnabled(ctx));

        // The icon string already reads LittleAngry while every component stays in its manifest
        // state.
        assertEquals("4_LittleAngry", tickAfter(200000, null, false));
        assertNoComponentFlipped();

        // Turned on later, the next tick shows the alias that the earlier tick only recorded.
        IconBroadcastScheduler.setChangeEnabled(ctx, true);
        // The rescheduled alarm, 60 s after the first tick, now performs the flip.
        fireAlarm();
        assertEquals(List.of(IconBroadcastScheduler.ALIAS_LITTLEANGRY), shownAliases());
    }
}
