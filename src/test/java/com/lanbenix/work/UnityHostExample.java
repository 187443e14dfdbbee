/*
 * Runs the plug-in's whole lifecycle once and prints the outcome. It starts with a level passed
 * 200000 s ago, delivers one alarm, then calls forceReset and stop, printing the icon string and
 * the launcher's aliases after the tick and after the reset. It fails only if a call throws.
 */
package com.lanbenix.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Stand-in for Unity's part: calls the plug-in as the game's C# side does, with the activity as
 * the Context, while Robolectric plays Android. It prints what it sees and asserts nothing.
 * Run it alone with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private final Context activity = RuntimeEnvironment.getApplication();

    @Test
    public void playUnity() {
        // Going by IconChangerTest's mapping, 200000 s under the first-time flag gives
        // 4_LittleAngry.
        long lastLevelPassedMs = System.currentTimeMillis() - 200000L * 1000L;
        // The first alarm comes after 1 s, then one every 60 s, with icon changes on so the tick
        // flips the launcher alias.
        IconBroadcastScheduler.start(activity, 1, 60, null, lastLevelPassedMs, true);
        System.out.println("Unity: start(), last level passed 200000 s ago");

        // Android delivers the alarm when it falls due.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper delivers the broadcast, so the receiver has run before print
        // reads its results.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Android: the alarm fired");
        print();

        IconBroadcastScheduler.forceReset(activity, System.currentTimeMillis());
        System.out.println("Unity: forceReset(), a level was passed");
        print();

        IconBroadcastScheduler.stop(activity);
        System.out.println("Unity: stop()");
    }

    private void print() {
        // Only enabled aliases resolve, so this lists the alias currently shown.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        System.out.println("  GetIconString = " + IconBroadcastScheduler.GetIconString(activity));
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
            System.out.println("  launcher shows " + info.activityInfo.name);
        }
    }
}
