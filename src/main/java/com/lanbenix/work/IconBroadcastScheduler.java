package com.lanbenix.work;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Schedules a chain of single alarms that wake IconTickReceiver, which picks the launcher
 * icon alias from the time elapsed since the last level was passed.
 */
public class IconBroadcastScheduler {

    private static final String TAG = "IconChanger";

    public static final String PKG = "com.unity3d.player";

    public static final String ALIAS_DEFAULT = PKG + ".icon.Default";
    public static final String ALIAS_HAPPY = PKG + ".icon.Happy";
    public static final String ALIAS_NEUTRAL= PKG + ".icon.Neutral";
    public static final String ALIAS_WORRIED = PKG + ".icon.Worried";
    public static final String ALIAS_LITTLEANGRY = PKG + ".icon.LittleAngry";
    public static final String ALIAS_ANGRY = PKG + ".icon.Angry";
    public static final String ALIAS_SUPERANGRY = PKG + ".icon.SuperAngry";

    // SharedPreferences
    public static final String PREFS = "icon_prefs";
    public static final String KEY_LAST_ACTIVE_ALIAS = "last_active_alias";

    /** Time the last level was passed (ms since epoch). Used to restore the schedule after reboot. */
    public static final String KEY_LAST_LEVEL_PASSED_MS_UTC = "last_level_passed_utc_ms";
    /** Persisted cuts so the receiver has them after reboot. */
    public static final String KEY_THRESHOLDS_CSV = "icon_thresholds_csv";   // comma-separated seconds
    public static final String KEY_STEP_SECONDS   = "step_seconds";          // interval between alarms

    /** PendingIntent req code */
    private static final int REQ_CODE = 7001;

    /** Default cuts (seconds) */
    public static final int[] DEFAULT_THRESHOLDS_INT = new int[]{86400, 172800, 259200, 345600, 432000, 504000};
    /**
     * Relies on declaration order: DEFAULT_THRESHOLDS_INT is initialised first, so this yields
     * "86400,172800,259200,345600,432000,504000".
     */
    public static final String DEFAULT_THRESHOLDS_CSV  = toCsv(DEFAULT_THRESHOLDS_INT);

    /**
     * 24 * 60 * 60 = 86400 s, one alarm per day.
     */
    public static final long DEFAULT_STEP_SECONDS = 24L * 60L * 60L; // used only if KEY_STEP_SECONDS missing

    // All icon aliases (the Manifest needs matching <activity-alias> entries)
    public static final String[] ALL_ALIASES = new String[] {
            ALIAS_DEFAULT,
            ALIAS_HAPPY,
            ALIAS_NEUTRAL,
            ALIAS_WORRIED,
            ALIAS_LITTLEANGRY,
            ALIAS_ANGRY,
            ALIAS_SUPERANGRY
    };

    /**
     * true when icon changes should be applied.
     */
    public static boolean loadChangeEnabled(Context ctx) {
        // Defaults to false, so icons are never switched until start or setChangeEnabled stores
        // true.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean("changeEnabled", false);
    }

    public static void setChangeEnabled(Context ctx, boolean value) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("changeEnabled", value).apply();
    }

    /**
     * Start the chain:
     * @param ctx               context
     * @param delaySeconds      delay before the first alarm
     * @param stepSeconds       interval between following alarms
     * @param thresholdsSeconds cuts (seconds) used to map elapsed time to an icon
     * @param lastLevelPassedMs time the last level was passed (ms since epoch)
     * @param changeEnabledParam true to apply icon changes, saves to preferences
     */
    public static void start(Context ctx,
                             long delaySeconds,
                             long stepSeconds,
                             int[] thresholdsSeconds,
                             long lastLevelPassedMs, boolean changeEnabledParam) {
        try {
            // Persist state for reboot resilience & debugging
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            // Clamped to at least 1 s so the tick loop can never schedule an alarm at the current
            // instant.
            ed.putLong(KEY_STEP_SECONDS, Math.max(1L, stepSeconds));
            // Negative input is stored as 0, which IconTickReceiver treats as "no level passed
            // yet" and skips.
            ed.putLong(KEY_LAST_LEVEL_PASSED_MS_UTC, Math.max(0L, lastLevelPassedMs));
            StringBuilder sb = new StringBuilder();
            if (thresholdsSeconds != null && thresholdsSeconds.length > 0) {
                for (int i = 0; i < thresholdsSeconds.length; i++) {
                    if (i > 0) sb.append(',');
                    // Negative cuts are stored as 0. A null or empty array stores the defaults
                    // instead.
                    sb.append(Math.max(0, thresholdsSeconds[i]));
                }
            } else {
                sb.append(DEFAULT_THRESHOLDS_CSV);
            }
            ed.putString(KEY_THRESHOLDS_CSV, sb.toString());
            // apply() updates the in-memory preferences at once, so the receiver reads these
            // values even if the disk write is still pending.
            ed.apply();

            // Save the changeEnabled value
            setChangeEnabled(ctx, changeEnabledParam);
            Log.i(TAG, "Milo_Log | changeEnabled = " + changeEnabledParam);

            // Schedule the first alarm
            long startDelay = Math.max(1L, delaySeconds);
            // Only the first alarm is set here; every later one is set by IconTickReceiver one
            // step ahead.
            scheduleNext(ctx, startDelay);

            Log.i(TAG, "start(): first alarm in " + delaySeconds + "s, lastLevelPassed=" + lastLevelPassedMs
                    + ", thresholds=" + sb.toString());
        } catch (Throwable t) {
            // Any failure is only logged. Preferences written before the failure stay written.
            Log.w(TAG, "start() error: " + t.getMessage());
        }
    }

    /** Cancel any scheduled alarm for this chain. */
    public static void stop(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Matches the alarm because buildPendingIntent always uses the same request code
                // and receiver intent.
                am.cancel(buildPendingIntent(ctx));
            }
            Log.i(TAG, "stop(): cancelled alarm.");
        } catch (Throwable t) {
            Log.w(TAG, "stop() error: " + t.getMessage());
        }
    }

    /**
     * Schedule the next (single) alarm after delaySeconds.
     * The chain continues from the receiver.
     */
    static void scheduleNext(Context ctx, long delaySeconds) {
        // Example: delaySeconds 60 gives a trigger 60000 ms after now on the wall clock
        // (RTC_WAKEUP).
        long triggerAt = System.currentTimeMillis() + Math.max(1L, delaySeconds) * 1000L;

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildPendingIntent(ctx);
        if (am == null) return;

        boolean canExact = true;
        // From API 31, exact alarms need permission, so inexact set() is used when
        // canScheduleExactAlarms() is false or throws.
        if (Build.VERSION.SDK_INT >= 31) {
            canExact = false;
            try { canExact = am.canScheduleExactAlarms(); } catch (Throwable ignored) {}
        }

        try {
            if (canExact) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                    Log.i(TAG, "scheduleNext: setExactAndAllowWhileIdle @" + delaySeconds + "s");
                } catch (SecurityException se) {
                    // Inexact alarms may fire late, which only delays the next icon check.
                    am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                    Log.w(TAG, "scheduleNext: missing exact-alarm permission, used inexact set()");
                }
            } else {
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                Log.w(TAG, "scheduleNext: canScheduleExactAlarms()=false, used inexact set()");
            }
        } catch (Throwable t) {
            try {
                am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                Log.w(TAG, "scheduleNext: fallback to inexact set() due to " + t.getMessage());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Same request code and intent on every call, so each new alarm replaces the previous one
     * instead of stacking.
     */
    private static PendingIntent buildPendingIntent(Context ctx) {
        Intent i = new Intent(ctx, IconTickReceiver.class);
        // FLAG_IMMUTABLE is required when targeting API 31+. FLAG_UPDATE_CURRENT reuses the
        // existing PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, REQ_CODE, i, flags);
    }

    /**
     * Utility: return every alias to its manifest default state and clear the first-time flag.
     */
    private static void resetToDefaultIcon(Context ctx, String targetAlias) {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();

        // Returns each alias to the state declared in the manifest. It writes only when the
        // current state differs.
        for (String alias : ALL_ALIASES) {
            ComponentName cn = new ComponentName(pkg, alias);
            int current = pm.getComponentEnabledSetting(cn);
            if (current != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }
        }

        // Clears firstTime, so later ticks use the full seven-level mapping.
        IconTickReceiver.setFirstTime(ctx, false);
    }


    public static String GetIconString(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Value is "<level>_<Name>" as written by IconTickReceiver.setAliasPref, e.g. "5_Angry".
        return  prefs.getString("alias_name", "0_Default");
    }

    public static void forceReset(Context ctx, long nowMs) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String last = sp.getString(KEY_LAST_ACTIVE_ALIAS, "");

            // Always update tracker + timestamp
            sp.edit()
                    .putString(KEY_LAST_ACTIVE_ALIAS, ALIAS_DEFAULT)
                    .putLong(KEY_LAST_LEVEL_PASSED_MS_UTC, nowMs)
                    .apply();

            if (ALIAS_DEFAULT.equals(last)) {
                Log.i(TAG, "forceReset: already Neutral, but updated time to " + nowMs);
            }

            // Reset the aliases regardless
            resetToDefaultIcon(ctx, ALIAS_DEFAULT);
            IconTickReceiver.setAliasPref(ctx, "0_Default");
            Log.i(TAG, "forceReset: applied Neutral and set time to " + nowMs);
        } catch (Throwable t) {
            Log.w(TAG, "forceReset error: " + t.getMessage());
        }
    }

    // ---------- helpers ----------

    private static String toCsv(int[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(arr[i]);
        }
        return sb.toString();
    }
}
