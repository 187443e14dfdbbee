package com.lanbenix.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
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

    /** Lets Android deliver the one scheduled alarm, as it would when it falls due. */
    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(ctx.getMainLooper()).idle();
    }

    /** The aliases that the launcher lists now. */
    private List<String> shownAliases() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    private static long secondsAgo(long seconds) {
        return System.currentTimeMillis() - seconds * 1000L;
    }

    // J1 then J2: the started chain's alarm reaches the receiver, which switches the icon.
    @Test
    public void startedChainTickShowsAliasForElapsedTime() {
        IconBroadcastScheduler.start(ctx, 5, 60, null, secondsAgo(200000), true);

        fireAlarm();

        assertEquals("4_LittleAngry", IconBroadcastScheduler.GetIconString(ctx));
        assertEquals(List.of(IconBroadcastScheduler.ALIAS_LITTLEANGRY), shownAliases());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
