/*
 * Base class for the Robolectric tests here: it resets static state before each test and offers
 * helpers that act as the page, the service's host and the platform. Plugin calls go in through
 * the WebView's androidBridge JavaScript interface, and the reply is parsed from the last script
 * the bridge evaluated. The service is driven by ServiceController start commands, and its private
 * worker executor is drained after each command. Location fixes, notifications and a second
 * Firestore client that reads what the app wrote are also built here.
 */
package app.calnevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import stubs.FirestoreStub;
import stubs.ShadowLocationServices;
import stubs.ShadowServiceWorkerController;

/** Shared set-up: the app under Robolectric, the bridge, the service and the Firestore stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, ShadowLocationServices.class})
public abstract class AppTestBase {
  /** A ring key: base64url of 32 bytes. */
  static final String KEY = RgB64.encode(new byte[32]);
  // A second 32-byte key, different from KEY.
  static final String KEY2 = RgB64.encode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
      17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32});
  Application app;
  FirestoreStub fs;
  // Gives each call a callback id unique within the test, so the reply matched is this call's own.
  private int callbacks;

  @Before
  public void baseSetUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    PackageInfo web = new PackageInfo();
    web.packageName = "com.google.android.webview";
    web.versionName = "130.0.0.0";
    // Gives code that asks for the current WebView package a package and version to read.
    ShadowWebView.setCurrentWebViewPackage(web);
    // running is static, so a value left by an earlier test would otherwise carry over.
    CalnevexService.running = false;
    // Clears every build value: no feed, payment numbers or Firebase value unless a test sets
    // them.
    Cfg.setForTest(null, null, null, null, null);
    Cfg.setFbForTest(null);
    // The api key "k" matches the apiKey in config() and in other().
    fs = new FirestoreStub("k");
  }

  @After
  public void baseTearDown() {
    fs.close();
  }

  // Polls for up to ten seconds, draining the main looper before each check so posted work has
  // run, and sleeping 10 ms between tries.
  static void waitFor(BooleanSupplier ok) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (ok.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  /** Calls a plugin method the way the page does, through the bridge's androidBridge; the reply. */
  JSONObject call(MainActivity a, String plugin, String method, String options) throws Exception {
    WebView wv = a.getBridge().getWebView();
    String id = "cb" + (++callbacks);
    ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    String[] js = new String[1];
    // Waits until the last evaluated script mentions this call's callback id.
    waitFor(() -> (js[0] = shadowOf(wv).getLastEvaluatedJavascript()) != null
        && js[0].contains("\"callbackId\":\"" + id + "\""));
    // The reply object is the text between the script's first '(' and its last ')'.
    return new JSONObject(js[0].substring(js[0].indexOf('(') + 1, js[0].lastIndexOf(')')));
  }

  void writeJson(String name, Object json) {
    CalnevexStore.write(app, name, json.toString());
  }

  JSONObject state() {
    JSONObject s = CalnevexStore.json(app, "state.json");
    // A missing state file gives an empty object, so tests can read fields without null checks.
    return s != null ? s : new JSONObject();
  }

  /** A config for member "me" in ring r1, backed by the Firestore stand-in. */
  JSONObject config() throws Exception {
    // Tracking is on, both endpoints point at the Firestore stub's base URL, and the one ring r1
    // uses KEY.
    return new JSONObject().put("tracking", true)
        .put("profile", new JSONObject().put("id", "me").put("name", "Me"))
        .put("fb", new JSONObject().put("projectId", "p").put("apiKey", "k"))
        .put("base", fs.base).put("authBase", fs.base)
        .put("rings", new JSONArray().put(new JSONObject().put("id", "r1").put("key", KEY).put("name", "Family")));
  }

  /** An engine host on the given clock that shows and stores nothing. */
  static RgEngine.Env engineEnv(LongSupplier clock) {
    // now() follows the given clock, notify and save do nothing, and acked() always returns 0.
    return new RgEngine.Env() {
      public long now() { return clock.getAsLong(); }
      public void notify(String title, String body) {}
      public void save(String json) {}
      public long acked() { return 0; }
    };
  }

  /** Another member's own client of the same project. */
  RgFirestore other() {
    // Same api key and project as config(), so it reads the documents the app writes.
    return new RgFirestore("k", "p", fs.base, fs.base, null, System::currentTimeMillis, null);
  }

  /** The documents of a ring collection, decrypted with the ring key, by id. */
  JSONObject docs(String ring, String coll) throws Exception {
    JSONObject out = new JSONObject();
    // A blob that fails to decrypt gives null, and JSONObject.put with a null value removes the
    // key, so that document is left out.
    for (RgFirestore.Doc d : other().list(ring, coll)) out.put(d.id, RgCrypto.decrypt(KEY, d.blob));
    return out;
  }

  /** Creates the service and runs one start command with the action. */
  static ServiceController<CalnevexService> startService(String action) throws Exception {
    // Only create() runs here; the start command follows in command().
    ServiceController<CalnevexService> sc = Robolectric.buildService(CalnevexService.class,
        new Intent(RuntimeEnvironment.getApplication(), CalnevexService.class).setAction(action)).create();
    return command(sc, sc.getIntent());
  }

  /** One more start command; returns once the service's worker has run all it was handed. */
  static ServiceController<CalnevexService> command(ServiceController<CalnevexService> sc, Intent i) throws Exception {
    sc.withIntent(i).startCommand(0, 1);
    drain(sc.get());
    return sc;
  }

  static void drain(CalnevexService s) throws Exception {
    // worker is private, so it is read by reflection.
    Field f = CalnevexService.class.getDeclaredField("worker");
    f.setAccessible(true);
    // Each round waits for an empty task submitted behind the queued work, then drains the main
    // looper; the second round catches work the first round's looper tasks handed back to the
    // worker.
    for (int i = 0; i < 2; i++) {
      ((ExecutorService) f.get(s)).submit(() -> {}).get();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static Intent action(String a) {
    return new Intent(RuntimeEnvironment.getApplication(), CalnevexService.class).setAction(a);
  }

  /** A GPS fix through the platform LocationManager, 20 s after the last one. */
  static void fix(double lat, double lon, float speed) {
    // Moving the clock 20 s before each fix gives successive fixes distinct, rising times.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
    Location l = location(lat, lon);
    // A speed of 0 or less leaves the fix without any speed.
    if (speed > 0) l.setSpeed(speed);
    locations().simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A GPS position taken now. */
  static Location location(double lat, double lon) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(8);
    l.setTime(System.currentTimeMillis());
    // Elapsed time comes from Robolectric's clock, which fix() has just advanced.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  static ShadowLocationManager locations() {
    return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
  }

  Notification notice(int id) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  /** Titles of the notices showing now. */
  List<String> titles() {
    List<String> out = new ArrayList<>();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // A notice without a title adds null to the list.
    for (Notification n : shadowOf(nm).getAllNotifications())
      out.add(n.extras.getString(Notification.EXTRA_TITLE));
    return out;
  }
}
