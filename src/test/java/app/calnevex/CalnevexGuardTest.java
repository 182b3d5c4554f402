/*
 * Checks the three ways the guard restarts tracking, the boot receiver, the watchdog alarm and the
 * periodic job, and the cases in which they start nothing. A start shows up as a started-service
 * intent with ACTION_TICK and a "why" extra naming its source, and each start leaves the next
 * scheduled alarm aimed at CalnevexWatchdog. Tests write config.json, ui.json and state.json
 * straight to the store before firing a receiver, so the guard's decision rests only on those
 * files, the running flag, the boot count and the recent tasks.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppTask;

/** The guard's layers: boot receiver, watchdog alarm and periodic job. */
public class CalnevexGuardTest extends AppTestBase {

  AlarmManager alarms() {
    return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  }

  JobScheduler jobs() {
    return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  /**
   * Takes the next started-service intent, oldest first, and also checks that a watchdog alarm is
   * scheduled.
   */
  void assertStarted(String why) {
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals(CalnevexService.ACTION_TICK, i.getAction());
    assertEquals(why, i.getStringExtra("why"));
    assertEquals(CalnevexWatchdog.class.getName(),
        shadowOf(shadowOf(alarms()).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void bootWatchdogAndJobRearmAndStartWhenWanted() throws Exception {
    writeJson("config.json", new JSONObject().put("tracking", true));
    new CalnevexBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertStarted("boot");
    // Boot also schedules the periodic job under JOB_ID.
    assertEquals(CalnevexGuard.JOB_ID, jobs().getAllPendingJobs().get(0).getId());
    new CalnevexWatchdog().onReceive(app, new Intent(CalnevexGuard.ACTION_WATCHDOG));
    assertStarted("watchdog");
    // The job is started with null parameters; its start alone is enough to restart tracking.
    Robolectric.buildService(CalnevexJob.class).create().get().onStartJob(null);
    assertStarted("job");

    // With the service marked running and a tick a minute old, the watchdog leaves it alone.
    CalnevexService.running = true;                       // healthy: ticked a minute ago
    writeJson("state.json", new JSONObject().put("tickAt", System.currentTimeMillis() - 60000));
    new CalnevexWatchdog().onReceive(app, new Intent(CalnevexGuard.ACTION_WATCHDOG));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void notWantedDisarmsAlarmAndJob() throws Exception {
    writeJson("config.json", new JSONObject().put("tracking", true));
    new CalnevexBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Clears the first boot's start, so the null checks below see only new starts.
    shadowOf(app).clearStartedServices();
    writeJson("config.json", new JSONObject().put("tracking", false));
    new CalnevexBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app).getNextStartedService());
    Robolectric.buildService(CalnevexJob.class).create().get().onStartJob(null);
    assertNull(shadowOf(app).getNextStartedService());
    // Once tracking is off, the alarm and the job are both gone as well.
    assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    assertTrue(jobs().getAllPendingJobs().isEmpty());
  }

  @Test
  public void frontAndOpenModesFollowTheUiFlagsOfThisBoot() throws Exception {
    // The boot count 3 stands for the current boot in the ui.json checks below.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
    writeJson("config.json", new JSONObject().put("tracking", true).put("mode", "open"));
    writeJson("ui.json", new JSONObject().put("open", true).put("boot", 3));
    new CalnevexWatchdog().onReceive(app, new Intent(CalnevexGuard.ACTION_WATCHDOG));
    // The flag matches this boot, but with no app task the open mode starts nothing.
    assertNull(shadowOf(app).getNextStartedService());     // open mode, but not in recents
    // One app task puts the app in the recent tasks list.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setAppTasks(List.of(ShadowAppTask.newInstance()));
    for (String mode : new String[] {"front", "open"}) {
      writeJson("config.json", new JSONObject().put("tracking", true).put("mode", mode));
      // A flag recorded under boot 2 is from an earlier boot and is ignored.
      writeJson("ui.json", new JSONObject().put(mode, true).put("boot", 2));
      new CalnevexWatchdog().onReceive(app, new Intent(CalnevexGuard.ACTION_WATCHDOG));
      assertNull(shadowOf(app).getNextStartedService());
      // The same flag under boot 3 counts, so the watchdog starts the service.
      writeJson("ui.json", new JSONObject().put(mode, true).put("boot", 3));
      new CalnevexWatchdog().onReceive(app, new Intent(CalnevexGuard.ACTION_WATCHDOG));
      assertStarted("watchdog");
    }
  }

  @Test
  public void aRefusedForegroundStartLeavesANoteAndTheStoppedNotice() throws Exception {
    writeJson("config.json", new JSONObject().put("tracking", true));
    // A context whose foreground start throws, as the platform does when it refuses a start from
    // the background.
    Context refusing = new ContextWrapper(app) {
      @Override public ComponentName startForegroundService(Intent service) {
        throw new IllegalStateException("background start not allowed");
      }
    };
    new CalnevexBoot().onReceive(refusing, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The note in fgs_error.txt is the source, a colon and the exception's text.
    assertEquals("boot: java.lang.IllegalStateException: background start not allowed",
        CalnevexStore.read(app, "fgs_error.txt"));
    // The refusal also posts the stopped notice under ID_STOPPED.
    assertEquals("Calnevex cannot follow your position",
        notice(CalnevexService.ID_STOPPED).extras.getString(Notification.EXTRA_TITLE));
  }
}
