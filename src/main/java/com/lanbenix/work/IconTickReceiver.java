/*
 * Receives both the alarm ticks and the boot or package-replaced broadcasts, and shares one
 * SharedPreferences file with IconBroadcastScheduler. On boot or replacement it reads the stored
 * step, cuts and last-level time and hands them back to IconBroadcastScheduler.start, which saves
 * them again and sets a first alarm 60 s out. On a tick it first books the next alarm one step
 * ahead, then turns the seconds since the last level into one of seven aliases. When changes are
 * enabled it turns on only that alias. In every case where it gets that far, it records an
 * "n_Name" label for GetIconString. The static firstTime field mirrors the "firstTime" preference
 * and picks which of two mappings is used.
 */
package com.lanbenix.work;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Alarm receiver: on each tick schedules the next one and switches the launcher icon alias
 * according to the time elapsed since the last level was passed. Re-primes the chain after
 * boot or package update.
 */
public class IconTickReceiver extends BroadcastReceiver {

    private static final String TAG = "IconChanger";
    /**
     * Static copy of the "firstTime" preference: loadFirstTime reloads it on every tick, and
     * setFirstTime writes the preference and the field together, so the stored value is what
     * survives a process restart.
     */
    public static boolean firstTime = true;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent gives a null action, which matches neither system action, so it is handled
        // as a normal tick.
        String action = intent != null ? intent.getAction() : null;

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {

            // Re-prime the alarm chain from persisted state
            SharedPreferences sp = ctx.getSharedPreferences(IconBroadcastScheduler.PREFS, Context.MODE_PRIVATE);
            long step   = sp.getLong(IconBroadcastScheduler.KEY_STEP_SECONDS, IconBroadcastScheduler.DEFAULT_STEP_SECONDS);
            String csv  = sp.getString(IconBroadcastScheduler.KEY_THRESHOLDS_CSV, IconBroadcastScheduler.DEFAULT_THRESHOLDS_CSV);
            // Each read falls back to a default when the key is absent; last falls back to 0,
            // which the tick path treats as "nothing recorded".
            long last   = sp.getLong(IconBroadcastScheduler.KEY_LAST_LEVEL_PASSED_MS_UTC, 0L);

            // Restart chain with a 60 s initial delay
            IconBroadcastScheduler.start(ctx, 60, step, parseCsv(csv), last, IconBroadcastScheduler.loadChangeEnabled(ctx));
            Log.i(TAG, "Re-scheduled alarm chain after " + action
                    + " (step=" + step + "s, lastLevelPassed=" + last + ", cuts=" + csv + ")");
            // Returning here means a boot broadcast picks no icon itself; the first choice happens
            // at the alarm set 60 s later.
            return;
        }
        Log.i(TAG, "IconTickReceiver onReceive performed");
        SharedPreferences sp = ctx.getSharedPreferences(IconBroadcastScheduler.PREFS, Context.MODE_PRIVATE);

        // Schedule the next tick one step ahead
        long step = sp.getLong(IconBroadcastScheduler.KEY_STEP_SECONDS, IconBroadcastScheduler.DEFAULT_STEP_SECONDS);
        // Booking the next alarm before the icon work keeps the chain going even when the code
        // below returns early or fails. With the default step of 86400 s this is one tick a day.
        IconBroadcastScheduler.scheduleNext(ctx, step);

        // Compute elapsed time & choose icon
        try {
            long lastLevelPassedMs = sp.getLong(IconBroadcastScheduler.KEY_LAST_LEVEL_PASSED_MS_UTC, 0L);
            // Start clamps negative times to 0, so this also covers a negative time passed to it;
            // the chain keeps ticking, but no icon is chosen.
            if (lastLevelPassedMs <= 0L) {
                Log.i(TAG, "No lastLevelPassed recorded → skip.");
                return;
            }

            String csv = sp.getString(IconBroadcastScheduler.KEY_THRESHOLDS_CSV, IconBroadcastScheduler.DEFAULT_THRESHOLDS_CSV);
            // The result drops negative and unparsable entries and is sorted ascending, so t0..t5
            // below never decrease. Entries beyond the sixth are ignored. Example: "5,x,3" gives
            // [3,5], size 2, so the defaults are used.
            List<Integer> cuts = parseThresholds(csv);

            Log.i(TAG, "milo_log cuts size = " + cuts.size());
            // Six cuts are read below; with fewer valid values fall back to the default array
            if (cuts.size() < 6) {
                // The short list is replaced, not padded, so any custom list with fewer than six
                // valid values is dropped in full.
                cuts = new ArrayList<>();

                for (int defaultCut : IconBroadcastScheduler.DEFAULT_THRESHOLDS_INT) {
                    cuts.add(defaultCut);
                }
            }

            int t0 = cuts.get(0);
            int t1 = cuts.get(1);
            int t2 = cuts.get(2);
            int t3 = cuts.get(3);
            int t4 = cuts.get(4);
            int t5 = cuts.get(5);

            long now = System.currentTimeMillis();
            // Dividing by 1000 truncates to whole seconds. A stored time in the future gives a
            // negative difference, which is clamped to 0 and maps to Default, or to Worried in
            // first-time mode.
            long elapsed = Math.max(0L, (now - lastLevelPassedMs) / 1000L);

            Log.i(TAG, "elapsed=" + elapsed
                    + "s, step=" + step
                    + "s, cuts=[" + t0 + "," + t1 + "," + t2 + "," + t3 + "," + t4 + "," + t5 + "]");

            String target;
            // levelAlias matches the alias's index in ALL_ALIASES (0 Default … 6 SuperAngry) and
            // becomes the number in the saved "n_Name" label.
            int levelAlias = 0;
            loadFirstTime(ctx);
            Log.i(TAG,"First time = " + firstTime);
            // First-time mapping uses only t1..t3 and starts at Worried. With defaults, 300000 s
            // gives Angry here but Worried below.
            if (firstTime) {
                // With the default cuts, elapsed 200000 s is above t1 (172800) and at most t2
                // (259200), so it gives LittleAngry, level 4.
                if(elapsed > t1){
                    if (elapsed <= t2) {
                        target = IconBroadcastScheduler.ALIAS_LITTLEANGRY;
                        levelAlias = 4;
                    } else if (elapsed <= t3) {
                        target = IconBroadcastScheduler.ALIAS_ANGRY;
                        levelAlias = 5;
                    } else {
                        target = IconBroadcastScheduler.ALIAS_SUPERANGRY;
                        levelAlias = 6;
                    }
                } else {
                    target = IconBroadcastScheduler.ALIAS_WORRIED;
                    levelAlias = 3;
                }

            } else {
                // All comparisons are inclusive. With the defaults, exactly 86400 s stays Default,
                // and 90000 s gives Happy, level 1.
                if (elapsed <= t0) {
                    target = IconBroadcastScheduler.ALIAS_DEFAULT;
                    levelAlias = 0;
                } else if (elapsed <= t1) {
                    target = IconBroadcastScheduler.ALIAS_HAPPY;
                    levelAlias = 1;
                } else if (elapsed <= t2) {
                    target = IconBroadcastScheduler.ALIAS_NEUTRAL;
                    levelAlias = 2;
                } else if (elapsed <= t3) {
                    target = IconBroadcastScheduler.ALIAS_WORRIED;
                    levelAlias = 3;
                } else if (elapsed <= t4) {
                    target = IconBroadcastScheduler.ALIAS_LITTLEANGRY;
                    levelAlias = 4;
                } else if (elapsed <= t5) {
                    target = IconBroadcastScheduler.ALIAS_ANGRY;
                    levelAlias = 5;
                } else {
                    target = IconBroadcastScheduler.ALIAS_SUPERANGRY;
                    levelAlias = 6;
                }
            }


            // Do nothing if the target is already the active alias
            String lastSaved = sp.getString(IconBroadcastScheduler.KEY_LAST_ACTIVE_ALIAS, "");
            // This return also skips setAliasPref, so alias_name is only rewritten when the target
            // differs from the stored tracker.
            if (target.equals(lastSaved)) {
                Log.i(TAG, "Target equals last active (" + target + ") → no component flip.");
                return;
            }

            Log.i(TAG, "Milo_Log | changeEnabledMain: " + IconBroadcastScheduler.loadChangeEnabled(ctx) + " with target = " + target);
            // The tracker is updated only when the icon is actually switched, so a later tick
            // still flips it once changes are enabled.
            if (IconBroadcastScheduler.loadChangeEnabled(ctx)) {
                sp.edit().putString(IconBroadcastScheduler.KEY_LAST_ACTIVE_ALIAS, target).apply();
                setIconStrict(ctx, target);
            }
            // Takes the text after the last dot. Example: ALIAS_ANGRY ends in "Angry", and with
            // levelAlias 5 this stores "5_Angry". It is written even when changes are disabled.
            String aliasName = target.substring(target.lastIndexOf('.') + 1);
            setAliasPref(ctx, levelAlias + "_" + aliasName);

            Log.i(TAG, "Applied alias: " + target);
        } catch (Throwable t) {
            Log.w(TAG, "onReceive failure: " + t.getMessage());
        }
    }

    // ---------- helpers ----------

    public static void loadFirstTime(Context ctx){
        SharedPreferences sp = ctx.getSharedPreferences(IconBroadcastScheduler.PREFS, Context.MODE_PRIVATE);
        // Absent key means true; IconBroadcastScheduler.forceReset clears it through
        // setFirstTime(false).
        firstTime = sp.getBoolean("firstTime", true);
    }

    public static void setFirstTime(Context ctx, boolean firstTimeParam) {
        SharedPreferences sp = ctx.getSharedPreferences(IconBroadcastScheduler.PREFS, Context.MODE_PRIVATE);
        sp.edit().putBoolean("firstTime", firstTimeParam).apply();
        firstTime = firstTimeParam;
    }

    public static void setAliasPref(Context ctx,String alias){
        SharedPreferences prefs = ctx.getSharedPreferences(IconBroadcastScheduler.PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString("alias_name", alias).apply();
    }

    /**
     * Used only for the boot restart. It keeps positions and at most six entries, clamps negatives
     * to 0, and puts the default value at any unparsable index. It does not sort. Example:
     * "10,abc" gives [10,172800]. The shorter array is then saved, and on the next tick it falls
     * back to the defaults.
     */
    private static int[] parseCsv(String csv) {
        if (csv == null || csv.trim().isEmpty()) return IconBroadcastScheduler.DEFAULT_THRESHOLDS_INT.clone();
        String[] parts = csv.split(",");
        // Capping the length at the default array's length keeps DEFAULT_THRESHOLDS_INT[i] in
        // range in the catch below.
        int[] out = new int[Math.min(IconBroadcastScheduler.DEFAULT_THRESHOLDS_INT.length, parts.length)];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
            } catch (Throwable t) {
                out[i] = IconBroadcastScheduler.DEFAULT_THRESHOLDS_INT[i];
            }
        }
        return out;
    }

    private static List<Integer> parseThresholds(String csv) {
        List<Integer> res = new ArrayList<>();
        if (csv != null && !csv.trim().isEmpty()) {
            String[] parts = csv.split(",");
            for (String p : parts) {
                try {
                    int v = Integer.parseInt(p.trim());
                    // Unlike parseCsv, negative values are dropped here rather than clamped to 0.
                    if (v >= 0) res.add(v);
                } catch (Throwable ignored) {}
            }
        }
        Collections.sort(res);
        return res;
    }

    /** Set THE single active icon; disable all others. */
    private static void setIconStrict(Context ctx, String targetAlias) {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();

        for (String alias : IconBroadcastScheduler.ALL_ALIASES) {
            ComponentName cn = new ComponentName(pkg, alias);
            // Exactly one alias in ALL_ALIASES is set to enabled and every other one is explicitly
            // disabled, rather than left at its manifest default.
            int targetState = alias.equals(targetAlias)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            // Components already in the wanted state are not written again; DONT_KILL_APP keeps
            // the running process alive across each change.
            if (pm.getComponentEnabledSetting(cn) != targetState) {
                pm.setComponentEnabledSetting(cn, targetState, PackageManager.DONT_KILL_APP);
            }
        }
    }
}
