/*
 * Drives the Calnevex plugin through a live MainActivity with call(), the way the page calls it.
 * It then checks config.json, state.json and the services, alarms and jobs that Robolectric
 * records. One case follows setConfig switching tracking on and off. The other follows the journal
 * handoff: ack records how far the page has read, and pull returns only what lies beyond that.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The page's bridge to the tracking side, called the way the page calls it. */
public class CalnevexPluginTest extends AppTestBase {

  /**
   * Turning tracking on must leave three things behind: a reload start of the service, an armed
   * alarm and the guard job. Turning it off must stop the service and clear both the alarm and the
   * pending jobs, without starting anything new.
   */
  @Test
  public void setConfigStoresTheConfigAndStartsOrStopsTheService() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertTrue(call(a, "Calnevex", "setConfig", "{\"tracking\":true,\"silentMin\":5}").getBoolean("success"));
    assertEquals(5, CalnevexStore.json(app, "config.json").getInt("silentMin"));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CalnevexService.ACTION_RELOAD, started.getAction());
    assertNotNull(shadowOf(am).peekNextScheduledAlarm());
    assertEquals(CalnevexGuard.JOB_ID, js.getAllPendingJobs().get(0).getId());

    assertTrue(call(a, "Calnevex", "setConfig", "{\"tracking\":false}").getBoolean("success"));
    assertEquals(CalnevexService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(am).peekNextScheduledAlarm());
    assertTrue(js.getAllPendingJobs().isEmpty());
  }

  @Test
  public void pullGivesTheJournalAboveTheAckAndAckNeedsASeq() throws Exception {
    // Journal entries carry seq 4 to 7. After an ack of 5, pull returns 6 and 7, so two entries
    // with 6 first, and lastOkAt passes through unchanged as 42.
    JSONArray j = new JSONArray();
    for (int i = 4; i <= 7; i++) j.put(new JSONObject().put("seq", i).put("t", "arrive"));
    writeJson("state.json", new JSONObject().put("journal", j).put("lastOkAt", 42));
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(call(a, "Calnevex", "ack", "{\"seq\":5}").getBoolean("success"));
    assertEquals(5, CalnevexStore.acked(app));
    JSONObject data = call(a, "Calnevex", "pull", "{}").getJSONObject("data");
    assertEquals(2, data.getJSONArray("journal").length());
    assertEquals(6, data.getJSONArray("journal").getJSONObject(0).getInt("seq"));
    assertEquals(42, data.getLong("lastOkAt"));

    // A seq that is not a number fails with the message "seq missing" and leaves the stored ack at
    // 5.
    JSONObject r = call(a, "Calnevex", "ack", "{\"seq\":\"x\"}");
    assertFalse(r.getBoolean("success"));
    assertEquals("seq missing", r.getJSONObject("error").getString("message"));
    assertEquals(5, CalnevexStore.acked(app));
  }
}
