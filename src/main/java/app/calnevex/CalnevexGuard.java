package app.calnevex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONObject;

/** The three layers that decide if Calnevex is running:
 *  1. a watchdog alarm every 5 minutes
 *  2. a 15-minute periodic JobService
 *  3. app lifecycle hooks.
 *  Each layer just asks: "should I track, and is the service still
 *  ticking?" */
final class CalnevexGuard {
    static final long WATCHDOG_MS = 300000;   // 5 min
    static final long JOB_MS = 900000;        // 15 min
    /**
     * Shorter than the 5-minute watchdog period, so a service that misses one heartbeat counts as
     * dead by the next check.
     */
    static final long STALE_MS = 240000;      // heartbeat older than this counts as dead
    /**
     * scheduleJob and disarm must use the same id.
     */
    static final int JOB_ID = 28354;
    static final String ACTION_WATCHDOG = "app.calnevex.WATCHDOG";
    /**
     * The request code and action identify the single PendingIntent, so arm replaces and disarm
     * cancels the same alarm.
     */
    static final int WATCHDOG_CODE = 8;

    private CalnevexGuard() {}

    /** Should Calnevex be running? Tracking must be on; in "front" and
     *  "open" mode the matching UI flag must also be set for the current
     *  boot (a flag from a previous boot counts as false). */
    static boolean wanted(Context c) {
        JSONObject cfg = CalnevexStore.json(c, "config.json");
        if (cfg == null || !cfg.optBoolean("tracking", false)) return false;
        String mode = cfg.optString("mode", "always");
        if ("front".equals(mode)) return uiFlag(c, "front");
        // "open" mode also needs a task in recents, so removing the app from recents stops
        // tracking even while the flag is set.
        if ("open".equals(mode)) return uiFlag(c, "open") && inRecents(c);
        return true;
    }

    static String mode(Context c) {
        JSONObject cfg = CalnevexStore.json(c, "config.json");
        String m = cfg == null ? "always" : cfg.optString("mode", "always");
        // Unknown or missing modes are treated as "always".
        return "open".equals(m) || "front".equals(m) ? m : "always";
    }

    /** ui.json carries the system boot counter: the file survives reboots,
     *  so flags written during an earlier boot are ignored. */
    private static int bootCount(Context c) {
        // If BOOT_COUNT cannot be read, both sides are 0, so flags from earlier boots still count.
        try { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, 0); }
        catch (Exception e) { return 0; }
    }

    private static boolean uiFlag(Context c, String key) {
        JSONObject ui = CalnevexStore.json(c, "ui.json");
        return ui != null && ui.optInt("boot", 0) == bootCount(c) && ui.optBoolean(key, false);
    }

    /**
     * Serialises rewrites of ui.json from the hooks.
     */
    private static synchronized void setUi(Context c, boolean open, boolean front) {
        try {
            CalnevexStore.write(c, "ui.json", new JSONObject()
                .put("open", open).put("front", front).put("boot", bootCount(c)).toString());
        } catch (Exception ignored) {}
    }

    /** Does the app still have a task in the recents list? Assumes yes
     *  if that cannot be told. */
    static boolean inRecents(Context c) {
        try {
            ActivityManager am =
                (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            // A null task list counts as present.
            return tasks == null || !tasks.isEmpty();
        } catch (Exception e) { return true; }
    }

    private static boolean hasLocationPermission(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---- lifecycle hooks ----

    static void appShown(Context c) {
        setUi(c, true, true);
        // In "always" mode these hooks start nothing, and nothing starts without a location
        // permission.
        if ("always".equals(mode(c)) || !wanted(c) || !hasLocationPermission(c)) return;
        arm(c, WATCHDOG_MS);
        scheduleJob(c);
        start(c, "app");
    }

    static void appHidden(Context c) {
        // Keeps the current open flag and clears only front.
        setUi(c, uiFlag(c, "open"), false);
        if ("front".equals(mode(c))) CalnevexService.stopAll(c);
    }

    static void appClosed(Context c) {
        setUi(c, false, false);
        if (!"always".equals(mode(c))) CalnevexService.stopAll(c);
    }

    /** True if the service updated its heartbeat recently. */
    static boolean healthy(Context c) {
        // The running flag is checked before the heartbeat. A tick 200 000 ms old is under 240 000
        // and counts as healthy.
        if (!CalnevexService.running) return false;
        JSONObject st = CalnevexStore.json(c, "state.json");
        long tick = st == null ? 0 : st.optLong("tickAt", 0);
        return tick > 0 && System.currentTimeMillis() - tick < STALE_MS;
    }

    // ---- alarms ----

    private static PendingIntent watchdogIntent(Context c) {
        return PendingIntent.getBroadcast(c, WATCHDOG_CODE,
            new Intent(c, CalnevexWatchdog.class).setAction(ACTION_WATCHDOG),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Sets the single watchdog alarm; inexact, but allowed while idle. */
    static void arm(Context c, long delayMs) {
        try {
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
                .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs, watchdogIntent(c));
        } catch (Exception ignored) {}
    }

    static void disarm(Context c) {
        try { ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(watchdogIntent(c)); }
        catch (Exception ignored) {}
        try { ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID); }
        catch (Exception ignored) {}
    }

    // ---- 15-minute periodic job ----

    static void scheduleJob(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo j : js.getAllPendingJobs())
                if (j.getId() == JOB_ID) return;   // already scheduled: keep it
            js.schedule(new JobInfo.Builder(
                JOB_ID, new ComponentName(c, CalnevexJob.class))
                .setPeriodic(JOB_MS).setPersisted(true).build());
        } catch (Exception ignored) {}
    }

    // ---- starting the service ----

    /** Stops the watchdog and job when tracking is not wanted; otherwise
     *  starts the service unless it is already healthy. */
    static void check(Context c, String why) {
        // disarm cancels both the watchdog alarm and the periodic job.
        if (!wanted(c)) { disarm(c); return; }
        if (!healthy(c)) start(c, why);
    }

    /** Starts the foreground service. On failure, leaves a note in
     *  fgs_error.txt and shows a notice the person can tap. */
    static boolean start(Context c, String why) {
        try {
            ContextCompat.startForegroundService(c,
                new Intent(c, CalnevexService.class).setAction(CalnevexService.ACTION_TICK).putExtra("why", why));
            return true;
        } catch (Exception e) {   // OS forbids a background FGS start
            CalnevexStore.write(c, "fgs_error.txt", why + ": " + e);
            showStopped(c, CalnevexStore.json(c, "config.json"));
            return false;
        }
    }

    /** The must-see notice: Calnevex cannot follow anything. */
    static void showStopped(Context c, JSONObject cfg) {
        try {
            JSONObject t = cfg == null ? null : cfg.optJSONObject("texts");
            String title = t == null ? "Calnevex cannot follow your position"
                : t.optString("tracking_failed", "Calnevex cannot follow your position");
            String text = t == null
                ? "Android stopped Calnevex. Tap here to open the app and start it again."
                : t.optString("tracking_failed_msg",
                    "Android stopped Calnevex. Tap here to open the app and start it again.");
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from API 26. Creating an existing channel again changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel(CalnevexService.CH_EVENTS,
                    "Calnevex notices", NotificationManager.IMPORTANCE_HIGH));
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, CalnevexService.CH_EVENTS)
                .setSmallIcon(R.drawable.ic_tracking).setContentTitle(title)
                .setContentText(text).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH);
            Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                b.setContentIntent(PendingIntent.getActivity(c, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // A fixed id, so repeated failures replace one notice instead of stacking.
            nm.notify(CalnevexService.ID_STOPPED, b.build());
        } catch (Exception ignored) {}
    }
}
