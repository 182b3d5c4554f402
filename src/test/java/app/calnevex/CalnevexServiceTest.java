/*
 * Starts CalnevexService with action intents and reads what it leaves behind: the foreground
 * notification, the static running flag, state.json, svc.json and the next alarm. The cases cover
 * a plain tick, fixes arriving through the location listener, and a tick that polls the last known
 * position once no fresh fix exists. They also cover the two ways the service stops itself.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

public class CalnevexServiceTest extends AppTestBase {

  @Test
  public void tickPostsTheForegroundNoticeAndWritesState() throws Exception {
    writeJson("config.json", new JSONObject().put("tracking", true));
    // Tracking on is enough for the service to go foreground, set tickAt, note "tick" as the
    // reason in svc.json and arm the next alarm; no location permission is granted in this case.
    ServiceController<CalnevexService> sc = startService(CalnevexService.ACTION_TICK);
    Notification n = shadowOf(sc.get()).getLastForegroundNotification();
    assertEquals("Calnevex", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(CalnevexService.running);
    assertTrue(state().getLong("tickAt") > 0);
    assertEquals("tick", CalnevexStore.json(app, "svc.json").getString("why"));
    assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
  }

  @Test
  public void fixesComeThroughTheListenerAndTheNoticeShowsTheLastPush() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    writeJson("config.json", config());
    ServiceController<CalnevexService> sc = startService(CalnevexService.ACTION_TICK);
    fix(57.70, 11.97, 0);
    drain(sc.get());
    JSONObject f = state().getJSONObject("fix");
    assertEquals(57.70, f.getDouble("lat"), 1e-9);
    // The expected text is built from lastPushAt itself, formatted as 24-hour HH:mm, so the check
    // does not depend on when the test runs.
    long sent = state().getLong("lastPushAt");
    String at = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(sent));
    assertEquals("Sent " + at, notice(CalnevexService.ID_TRACK).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void aStaleFixMakesTheTickPollForAPosition() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    writeJson("config.json", config());
    ServiceController<CalnevexService> sc = startService(CalnevexService.ACTION_TICK);
    assertFalse(state().has("fix"));                  // no poll in the first four minutes
    // The five-minute advance puts the next tick past the window that the first assertion relies
    // on, and the fix it stores is the seeded GPS location at latitude 57.71.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(57.71, 11.97));
    command(sc, action(CalnevexService.ACTION_TICK));
    assertEquals(57.71, state().getJSONObject("fix").getDouble("lat"), 1e-9);
  }

  @Test
  public void stopsAndDisarmsWhenNotWantedOrAskedTo() throws Exception {
    writeJson("config.json", new JSONObject().put("tracking", true));
    ServiceController<CalnevexService> sc = startService(CalnevexService.ACTION_TICK);
    // An explicit stop clears running, makes the service stop itself and removes the alarm.
    command(sc, action(CalnevexService.ACTION_STOP));
    assertFalse(CalnevexService.running);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

    // With tracking off in config.json, even a tick ends with the service stopping itself and
    // running left false.
    writeJson("config.json", new JSONObject().put("tracking", false));
    sc = startService(CalnevexService.ACTION_TICK);
    assertFalse(CalnevexService.running);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
  }
}
