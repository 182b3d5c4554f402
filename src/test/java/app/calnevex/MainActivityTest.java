/*
 * Launches MainActivity under Robolectric and checks its lifecycle hooks. These are ui.json's open
 * and front flags and the service starts and stops they cause, which depend on mode and location
 * permission.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestBase {

  @Test
  public void launchesThroughTheBridgeAndRunsTheGuardHooks() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    writeJson("config.json", new JSONObject().put("tracking", true).put("mode", "front"));
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = ac.get();
    assertEquals("https://localhost", a.getBridge().getAppUrl());
    assertNotNull(a.getBridge().getPlugin("AppTemplate"));
    assertNotNull(a.getBridge().getPlugin("Calnevex"));

    JSONObject ui = CalnevexStore.json(app, "ui.json");
    assertTrue(ui.getBoolean("open") && ui.getBoolean("front"));
    // In front mode with fine location granted, coming to the front starts a tick whose why extra
    // is "app".
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CalnevexService.class.getName(), started.getComponent().getClassName());
    assertEquals(CalnevexService.ACTION_TICK, started.getAction());
    assertEquals("app", started.getStringExtra("why"));

    // Going to the background keeps open true but clears front; finish and destroy then clear
    // open.
    ac.pause().stop();
    ui = CalnevexStore.json(app, "ui.json");
    assertTrue(ui.getBoolean("open"));
    assertFalse(ui.getBoolean("front"));
    assertNotNull(shadowOf(app).getNextStoppedService());   // front mode: hidden stops tracking

    a.finish();
    ac.destroy();
    assertFalse(CalnevexStore.json(app, "ui.json").getBoolean("open"));
  }

  @Test
  public void alwaysModeOrNoPermissionStartsNothingFromTheHooks() throws Exception {
    // Without any location permission, front mode starts nothing; a config with no mode and only
    // coarse permission starts nothing either.
    writeJson("config.json", new JSONObject().put("tracking", true).put("mode", "front"));
    Robolectric.buildActivity(MainActivity.class).setup();
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    writeJson("config.json", new JSONObject().put("tracking", true));
    Robolectric.buildActivity(MainActivity.class).setup();
    assertNull(shadowOf(app).getNextStartedService());
  }
}
