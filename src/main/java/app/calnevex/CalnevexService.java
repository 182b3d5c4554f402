package app.calnevex;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground tracking service that owns the engine.
 * - Fixes come from the native location listener and from occasional position polls.
 * - It ticks itself every minute with an alarm.
 * - It keeps its own tracking notice showing the time of the last push.
 * - When Calnevex is not wanted running, it stops itself and disarms the guard.
 */
public class CalnevexService extends Service {
    static final String ACTION_TICK = "app.calnevex.TICK";
    static final String ACTION_RELOAD = "app.calnevex.RELOAD";
    static final String ACTION_SNOOZE_OFF = "app.calnevex.SNOOZE_OFF";
    static final String ACTION_STOP = "app.calnevex.STOP";
    static final String CH_TRACK = "calnevex_track";
    static final String CH_EVENTS = "calnevex_events";

    static final String CH_SOS = "calnevex_sos";
    // Notification id of the stopped notice; cancelled once the service runs again.
    static final int ID_STOPPED = 28353;
    static final int ID_TRACK = 28352;
    static final long TICK_MS = 60000;
    /**
     * Volatile because it is read and written from the main thread and from the worker. A
     * deliberate stop clears it before onDestroy, so onDestroy won't revive the service.
     */
    static volatile boolean running = false;

    /**
     * A single worker thread runs engine jobs one at a time and in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private RgEngine engine;
    private FusedLocationProviderClient client;
    private LocationCallback callback;
    /**
     * Event notice ids count up from 1000. Reminder ids start at 100000 and SOS ids at 1100000, so
     * the ranges only meet after about 99000 event notices in one process.
     */
    private int noticeId = 1000;
    private String lastNoticeText = "";
    /**
     * Elapsed-realtime millis of the last poll. Starting at 0 means no poll runs in the first four
     * minutes after boot.
     */
    private long lastPoll = 0;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The system keeps a channel's sound, vibration and importance once it exists, so later
        // edits here only reach fresh installs or recreated channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel t = new NotificationChannel(CH_TRACK, "Calnevex", NotificationManager.IMPORTANCE_LOW);
            t.setShowBadge(false);
            nm.createNotificationChannel(t);
            nm.createNotificationChannel(new NotificationChannel(CH_EVENTS, "Calnevex notices", NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel sos = new NotificationChannel(CH_SOS, "Calnevex SOS", NotificationManager.IMPORTANCE_HIGH);
            // Dedicated urgent channel for incoming SOS: alarm-style sound,
            // strong vibration, shown on the lock screen and over Do Not Disturb.
            Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the notification sound on devices that have no default alarm sound.
            if (alarm == null) alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            sos.setSound(alarm, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            sos.enableVibration(true);
            // No initial delay, then three 700 ms buzzes separated by 300 ms pauses.
            sos.setVibrationPattern(new long[]{0, 700, 300, 700, 300, 700});
            sos.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // If the bypass call throws, the SOS channel is still created.
            try { sos.setBypassDnd(true); } catch (Exception ignored) {}
            nm.createNotificationChannel(sos);
        }
    }

    /**
     * Returns null when the package has no launch intent, and callers then skip the tap action.
     * Request code 0 means every notice shares this one PendingIntent.
     */
    private PendingIntent openApp() {
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (i == null) return null;
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets lastNoticeText as a side effect, which refreshNotice compares against. Example:
     * tracking_msg "Tracking" and a last push at 14:05 give "Tracking · Sent 14:05".
     */
    private Notification trackNotice(JSONObject cfg) {
        JSONObject tx = cfg == null ? null : cfg.optJSONObject("texts");
        String text = tx != null ? tx.optString("tracking_msg", "") : "";
        long sent = engine == null ? 0 : engine.lastPushAt();
        if (sent > 0) {
            // Formatted in the device's default time zone. Locale.US keeps the digits ASCII.
            String at = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(sent));
            text += (text.isEmpty() ? "" : " · ") + (tx != null ? tx.optString("tracking_sent", "Sent") : "Sent") + " " + at;
        }
        lastNoticeText = text;
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_TRACK)
            .setSmallIcon(R.drawable.ic_tracking)
            .setContentTitle(tx != null ? tx.optString("tracking_title", "Calnevex") : "Calnevex")
            .setContentText(text).setOngoing(true).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_SERVICE);
        PendingIntent p = openApp();
        if (p != null) b.setContentIntent(p);
        return b.build();
    }

    private void showNotice(String title, String body) {
        showNotice(title, body, null);
    }

    /** Post an event notice; a reminder key adds a snooze-off action. */
    private void showNotice(String title, String body, String reminderKey) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_EVENTS)
            .setSmallIcon(R.drawable.ic_tracking).setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_ALL);
        PendingIntent tap = openApp();
        if (tap != null) b.setContentIntent(tap);
        // The counter advances even when a reminder id replaces it.
        int id = noticeId++;
        if (reminderKey != null) {
            // The id is stable per key, so a repeated reminder replaces its earlier notice and the
            // snooze-off branch can cancel it.
            id = reminderId(reminderKey);
            JSONObject tx = config().optJSONObject("texts");
            Intent off = new Intent(this, CalnevexService.class).setAction(ACTION_SNOOZE_OFF).putExtra("key", reminderKey);
            // Using the id as request code gives each key its own PendingIntent. A shared one
            // would have its "key" extra overwritten by FLAG_UPDATE_CURRENT.
            PendingIntent offPi = PendingIntent.getService(this, id, off, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(0, tx != null ? tx.optString("snooze_off", "Snooze off") : "Snooze off", offPi);
        }
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, b.build()); } catch (Exception ignored) {}
    }

    /** Re-render the sticky tracking notice only when its text changes. */
    private void refreshNotice() {
        if (!running || engine == null) return;
        JSONObject cfg = config();
        JSONObject tx = cfg.optJSONObject("texts");
        // This text must be built exactly as in trackNotice. If the two differ, the comparison
        // below never matches and the notice is re-posted on every call.
        String text = tx != null ? tx.optString("tracking_msg", "") : "";
        long sent = engine.lastPushAt();
        if (sent > 0) {
            String at = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(sent));
            text += (text.isEmpty() ? "" : " · ") + (tx != null ? tx.optString("tracking_sent", "Sent") : "Sent") + " " + at;
        }
        if (text.equals(lastNoticeText)) return;
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_TRACK, trackNotice(cfg)); } catch (Exception ignored) {}
    }

    /**
     * Range 1100000 to 1999999. Example: hashCode 12345678 % 900000 = 645678, so the id is
     * 1745678. The same key always maps to the same id, so cancelSosNotice finds it.
     */
    private static int sosId(String key) { return 1100000 + (Math.abs(key.hashCode()) % 900000); }

    /** Urgent heads-up for an incoming SOS. Uses the texts from the config and, if
     *  the sender's position is known, adds an "open map" action that jumps to it. */
    private void showSos(String title, String body, String key, double lat, double lon, boolean hasPos) {
        JSONObject tx = config().optJSONObject("texts");
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_SOS)
            .setSmallIcon(R.drawable.ic_tracking).setContentTitle(title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setColor(0xFFD32F2F)
            .setAutoCancel(false).setOnlyAlertOnce(false)
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        PendingIntent tap = openApp();
        if (tap != null) b.setContentIntent(tap);
        // The id is also the request code of the map intent, so each SOS keeps its own
        // coordinates.
        int id = sosId(key);
        if (hasPos) {
            // Double concatenation uses Double.toString, which always writes a dot decimal
            // separator whatever the locale. 17 is the map zoom level.
            Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon + "#map=17/" + lat + "/" + lon));
            map.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            b.addAction(0, tx != null ? tx.optString("sos_open_map", "Open map") : "Open map",
                PendingIntent.getActivity(this, id, map, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification n = b.build();
        // Insistent makes the sound repeat until the notice is cancelled or the shade is opened.
        // Auto-cancel is off, so it stays until cancelSosNotice.
        n.flags |= Notification.FLAG_INSISTENT;
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, n); } catch (Exception ignored) {}
    }

    private void cancelSosNotice(String key) {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(sosId(key)); } catch (Exception ignored) {}
    }

    /** Battery level in percent and charging flag (1 = charging or full), or null. */
    private int[] batteryNow() {
        try {
            // A null receiver reads the last sticky battery broadcast without registering
            // anything.
            Intent bi = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bi == null) return null;
            int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (level < 0 || scale <= 0) return null;
            boolean chg = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
            // Example: level 45 on scale 50 gives 90.
            return new int[] { Math.round(level * 100f / scale), chg ? 1 : 0 };
        } catch (Exception e) { return null; }
    }

    /**
     * Range 100000 to 999999. snooze-off cancellation relies on the same mapping.
     */
    private static int reminderId(String key) { return 100000 + (Math.abs(key.hashCode()) % 900000); }

    private JSONObject config() {
        JSONObject c = CalnevexStore.json(this, "config.json");
        // A missing or unparsable config yields an empty object, so callers never get null.
        return c != null ? c : new JSONObject();
    }

    private void work(Runnable r) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calnevex:job");
        // The lock is taken on the calling thread, so the CPU stays awake while the job waits in
        // the queue. The 90 s timeout caps the hold if a job hangs.
        w.acquire(90000);
        // After worker.shutdown in onDestroy, execute rejects the job, and the catch releases the
        // lock at once.
        try {
            worker.execute(() -> {
                // Throwables are swallowed so the finally always releases the lock and later jobs
                // still run.
                try { r.run(); } catch (Throwable ignored) {}
                finally { if (w.isHeld()) w.release(); }
            });
        } catch (Exception e) { if (w.isHeld()) w.release(); }
    }

    // --- own tick: an alarm that restarts the service every minute ---
    private static PendingIntent tickIntent(Context c) {
        Intent i = new Intent(c, CalnevexService.class).setAction(ACTION_TICK).putExtra("why", "alarm");
        // scheduleTick and cancelTick must build identical intents (action, request code 7, flags)
        // so the alarm can be matched and cancelled.
        int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 a background alarm may only start the service as a foreground service, and
        // onStartCommand then promotes it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? PendingIntent.getForegroundService(c, 7, i, fl)
            : PendingIntent.getService(c, 7, i, fl);
    }

    private void scheduleTick(long delayMs) {
        try {
            // Reusing the same PendingIntent replaces any pending tick, so at most one is
            // outstanding. Elapsed realtime ignores wall-clock changes.
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // setAndAllowWhileIdle so the alarm also fires in Doze.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, tickIntent(this));
        } catch (Exception ignored) {}
    }

    private static void cancelTick(Context c) {
        try { ((AlarmManager) c.getSystemService(ALARM_SERVICE)).cancel(tickIntent(c)); } catch (Exception ignored) {}
    }

    private void cancelTick() { cancelTick(this); }

    /** Full stop: disarms the guard, cancels the tick and stops the service. */
    static void stopAll(Context c) {
        // Static, so a stop works without a live service instance.
        CalnevexGuard.disarm(c);
        cancelTick(c);
        try { c.stopService(new Intent(c, CalnevexService.class)); } catch (Exception ignored) {}
    }

    // --- native location listener keeps the track filling on its own ---
    private synchronized void syncLocation() {
        // Listen to the GPS only while the engine needs fixes.
        if (engine != null && engine.needsGps()) startLocation();
        else stopLocation();
    }

    private synchronized void startLocation() {
        // A non-null callback means updates are active or already requested, so a second
        // registration is skipped.
        if (callback != null) return;
        boolean ok = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!ok) return;
        client = LocationServices.getFusedLocationProviderClient(this);
        callback = new LocationCallback() {
            @Override public void onLocationResult(LocationResult r) {
                Location l = r.getLastLocation();
                if (l == null || engine == null) return;
                // Fixes arrive on the main looper. The engine work is handed to the worker so
                // engine calls stay serialized.
                work(() -> {
                    // Hand the engine the fix's own timestamp, speed and accuracy.
                    engine.onFix(l.getLatitude(), l.getLongitude(),
                        l.hasAccuracy() ? l.getAccuracy() : 0.0,
                        l.getTime() > 0 ? l.getTime() : System.currentTimeMillis(),
                        l.hasSpeed() ? l.getSpeed() : 0.0);
                    refreshNotice();
                });
            }
        };
        // About every 15 s (at most every 8 s), after at least 10 m of movement.
        LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 15000)
            .setMinUpdateIntervalMillis(8000).setMinUpdateDistanceMeters(10).build();
        // The failure listener clears the callback only if it is still this request's, so a newer
        // registration is not wiped.
        final LocationCallback mine = callback;
        try {
            // Missing accuracy or speed is passed as 0. A zero fix time falls back to the current
            // time.
            client.requestLocationUpdates(req, callback, Looper.getMainLooper())
                .addOnFailureListener(e -> {
                    // The GPS request failed: drop our callback so a later sync can
                    // retry, and report the error to the engine.
                    synchronized (this) { if (callback == mine) callback = null; }
                    if (engine != null) {
                        work(() -> engine.setFixError(String.valueOf(e.getMessage())));
                    }
                });
        } catch (SecurityException e) {
            // Permission was revoked out from under us — never crash the service.
            callback = null;
        }
    }

    /**
     * Ask the OS for a single current position when the engine needs GPS, its
     * last fix is stale and no poll ran in the last four minutes.
     */
    private void pollPosition() {
        if (engine == null || !engine.needsGps()) return;
        // A negative age is treated as no fix yet and lets the poll proceed. 150000 ms is 2.5
        // minutes.
        long age = engine.fixAgeMs();
        if (age >= 0 && age < 150000) return;              // the listener / a recent fix is fresh enough
        // Polls are spaced at least 240000 ms (4 minutes) apart.
        if (SystemClock.elapsedRealtime() - lastPoll < 240000) return;
        boolean ok = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!ok) { engine.setFixError("no location permission"); return; }
        // Stamped before the request, so failed or empty polls also count toward the 4-minute gap.
        lastPoll = SystemClock.elapsedRealtime();
        try {
            // Accepts a cached position up to 30 s old and gives up after 25 s.
            CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(30000).setDurationMillis(25000).build();
            LocationServices.getFusedLocationProviderClient(this).getCurrentLocation(req, null)
                .addOnSuccessListener(l -> {
                    if (l == null) { work(() -> engine.setFixError("Android gave no position")); return; }
                    work(() -> engine.onFix(l.getLatitude(), l.getLongitude(),
                        l.hasAccuracy() ? l.getAccuracy() : 0.0,
                        l.getTime() > 0 ? l.getTime() : System.currentTimeMillis(),
                        l.hasSpeed() ? l.getSpeed() : 0.0));
                })
                .addOnFailureListener(e -> work(() -> engine.setFixError(String.valueOf(e.getMessage()))));
        } catch (SecurityException e) { engine.setFixError("no location permission"); }
    }

    private synchronized void stopLocation() {
        if (client != null && callback != null) {
            try { client.removeLocationUpdates(callback); } catch (Exception ignored) {}
        }
        // Cleared even when no client exists, so a later sync registers afresh.
        callback = null;
    }

    // --- engine wiring ---
    private RgEngine.Env env() {
        // These hooks run on whichever thread calls the engine, which is the worker except during
        // construction. save writes the state.json that CalnevexStore.pull reads.
        return new RgEngine.Env() {
            public long now() { return System.currentTimeMillis(); }
            public void notify(String t, String b) { showNotice(t, b); }
            public void notifyKey(String t, String b, String key) { showNotice(t, b, key); }
            public void save(String json) { CalnevexStore.write(CalnevexService.this, "state.json", json); }
            public long acked() { return CalnevexStore.acked(CalnevexService.this); }
            public int[] battery() { return batteryNow(); }
            public String loadTrack() { return CalnevexStore.read(CalnevexService.this, "track.json"); }
            public void saveTrack(String json) { CalnevexStore.write(CalnevexService.this, "track.json", json); }
            public void notifySos(String t, String b, String key, double lat, double lon, boolean hasPos) {
                showSos(t, b, key, lat, lon, hasPos);
            }
            public void cancelSos(String key) { cancelSosNotice(key); }
        };
    }

    // --- service lifecycle: tick every minute, own the engine ---
    /** Promote to a foreground service, with the location type on API 29+. Returns
     *  false if the system refused the promotion, so the caller can park behind a
     *  visible notice instead of crashing or running invisibly. */
    private boolean goForeground(JSONObject cfg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A service started with startForegroundService must call startForeground soon
                // after, or the system raises an error.
                startForeground(ID_TRACK, trackNotice(cfg), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID_TRACK, trackNotice(cfg));
            }
            return true;
        } catch (Exception e) {
            // Keep the cause so it can be shown later.
            CalnevexStore.write(this, "fgs_error.txt", String.valueOf(e));
            return false;
        }
    }

    /** Record the latest real start, its reason (why) and the number of starts so far. */
    private void noteStart(Intent intent, String act) {
        // Example: a null intent (system restart after START_STICKY) gives "restart", and action
        // app.calnevex.SNOOZE_OFF gives "snooze_off". Alarm ticks carry "why" = "alarm".
        String why = intent == null ? "restart"
            : intent.hasExtra("why") ? intent.getStringExtra("why")
            : (ACTION_RELOAD.equals(act) || act == null) ? "app"
            : act.replace("app.calnevex.", "").toLowerCase();
        JSONObject old = CalnevexStore.json(this, "svc.json");
        try {
            CalnevexStore.write(this, "svc.json",
                new JSONObject().put("startAt", System.currentTimeMillis()).put("why", why)
                    .put("starts", (old != null ? old.optInt("starts", 0) : 0) + 1).toString());
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent == null ? null : intent.getAction();
        JSONObject cfg = config();
        // Even when stopping, goForeground runs first to meet the promotion deadline of a
        // foreground start, then everything is torn down.
        if (ACTION_STOP.equals(act) || !CalnevexGuard.wanted(this)) {
            // Not wanted: promote briefly, then shut everything down.
            goForeground(cfg);
            stopLocation();
            cancelTick();
            CalnevexGuard.disarm(this);
            running = false;
            // true also removes the tracking notice.
            try { stopForeground(true); } catch (Exception ignored) {}
            stopSelf();
            // Not sticky, so the system does not restart a service that is meant to be stopped.
            return START_NOT_STICKY;
        }
        // If the system blocks the foreground promotion, don't crash: stop and
        // leave a visible notice explaining why tracking stopped.
        if (!goForeground(cfg)) {
            // The guard is armed for 5 minutes to retry later.
            CalnevexGuard.showStopped(this, cfg);
            CalnevexGuard.arm(this, CalnevexGuard.WATCHDOG_MS);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only a transition from stopped counts as a start. Ticks on a running service are not
        // recorded.
        if (!running) noteStart(intent, act);
        running = true;
        CalnevexGuard.arm(this, CalnevexGuard.WATCHDOG_MS);
        CalnevexGuard.scheduleJob(this);  // ensure the failsafe job exists
        // A successful promotion clears the recorded failure.
        if (CalnevexStore.read(this, "fgs_error.txt") != null) CalnevexStore.write(this, "fgs_error.txt", "");
        // The service runs again: remove any stopped notice.
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_STOPPED); } catch (Exception ignored) {}
        if (engine == null) {
            // First start of the process: restore the engine from the saved state.
            JSONObject st = CalnevexStore.json(this, "state.json");
            // Built synchronously on the main thread before any job is queued, so queued jobs see
            // the engine. It already has cfg, so no reload is needed.
            engine = new RgEngine(env(), null, cfg, st);
        } else if (ACTION_RELOAD.equals(act)) {
            // Hand over the fresh config and re-sync GPS.
            work(() -> { engine.setConfig(cfg); syncLocation(); });
        }

        if (ACTION_SNOOZE_OFF.equals(act)) {
            // The intent is non-null here because act is non-null.
            String key = intent.getStringExtra("key");
            if (key != null) {
                try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(reminderId(key)); } catch (Exception ignored) {}
                work(() -> engine.snoozeOff(key));
            }
            // Snooze-off skips this run's engine tick but keeps the tick chain going.
            scheduleTick(TICK_MS);
            return START_STICKY;
        }

        // A null action is a system restart and is treated as a tick. The engine ticks first, so
        // GPS sync and the poll follow its updated needs.
        if (ACTION_TICK.equals(act) || act == null) {
            work(() -> { engine.tick(); syncLocation(); pollPosition(); refreshNotice(); });
        } else {
            work(this::syncLocation);
        }
        // Every start reschedules the alarm, which keeps a tick pending for as long as the service
        // runs.
        scheduleTick(TICK_MS);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiped from recents: stop fully when not wanted, otherwise revive shortly.
        CalnevexGuard.appClosed(this);
        if (!CalnevexGuard.wanted(this)) {
            stopLocation(); running = false;
            try { stopForeground(true); } catch (Exception ignored) {}
            stopSelf();
            super.onTaskRemoved(rootIntent); return;
        }
        // Schedule a revive tick a few seconds out so tracking returns even if
        // the service dies after the swipe. GPS keeps running here.
        scheduleTick(4000);
        // The guard is a second revival path in case the tick alarm is lost.
        CalnevexGuard.arm(this, CalnevexGuard.WATCHDOG_MS);
        super.onTaskRemoved(rootIntent);
    }

    /** Self-heal: if the service dies while still running and wanted, schedule a
     *  tick a few seconds out and re-arm the guard. */
    @Override
    public void onDestroy() {
        stopLocation();
        // Only revive when the service was running — a deliberate stop already
        // cleared running, so it won't re-create itself.
        boolean again = running && CalnevexGuard.wanted(this);
        running = false;
        // Jobs already queued still run. Later work() calls are rejected and release their wake
        // lock.
        worker.shutdown();
        // Revives in 5 s and arms the guard for 1 minute as a backup.
        if (again) { scheduleTick(5000); CalnevexGuard.arm(this, 60000); }
        super.onDestroy();
    }
}
