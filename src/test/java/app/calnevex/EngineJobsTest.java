/*
 * Runs the engine's jobs, mostly through a started CalnevexService and once through an RgEngine
 * built directly, against ring r1, whose documents are written and read with RgFirestore and
 * RgCrypto. Each case seeds config.json and state.json, ticks or feeds fixes, then checks ring
 * documents, notification titles, state and the journal. Positions are offsets north of LAT in
 * multiples of M, so the distances in the cases read directly as metres. The service controller is
 * created on the first tick and reused within a case.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import stubs.VasttrafikStub;

/** The engine's jobs as the service runs them: ticks, fixes, and the ring's documents in the stand-in. */
public class EngineJobsTest extends AppTestBase {
  /**
   * At 111195 metres to a degree of latitude, LAT + 15 * M lies 15 m due north of LAT.
   */
  static final double LAT = 57.70, LON = 11.97, M = 1 / 111195.0;   // M: one metre of latitude
  ServiceController<CalnevexService> sc;
  VasttrafikStub vt;

  @Before
  public void grant() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  @After
  public void stop() {
    // Destroying the service and closing the vehicle feed after each case keeps one case's service
    // from reaching the next.
    if (sc != null) sc.destroy();
    if (vt != null) vt.close();
  }

  void tick() throws Exception {
    // Only the first call starts the service; later calls send a tick to the same instance.
    if (sc == null) sc = startService(CalnevexService.ACTION_TICK);
    else command(sc, action(CalnevexService.ACTION_TICK));
  }

  void fixAt(double lat, double lon, float speed) throws Exception {
    fix(lat, lon, speed);
    drain(sc.get());
  }

  /** Another member, "bo", writes an encrypted document into ring r1. */
  String put(RgFirestore bo, String coll, String id, JSONObject o) throws Exception {
    // Without its own ts the document is stamped now. A null id makes add create the document
    // under a new id, which is returned; a given id is written with put and returned as is.
    long ts = o.optLong("ts", System.currentTimeMillis());
    if (id == null) return bo.add("r1", coll, RgCrypto.encrypt(KEY, o), ts);
    bo.put("r1", coll, id, RgCrypto.encrypt(KEY, o), ts);
    return id;
  }

  JSONObject event(String type) throws Exception {
    // Every event comes from member "bo", named "Bo", is stamped one second ahead of now and
    // notifies "me"; the cases change type, notify or m to steer it.
    return new JSONObject().put("type", type).put("m", "bo").put("mn", "Bo")
        .put("ts", System.currentTimeMillis() + 1000).put("notify", new JSONArray().put("me"));
  }

  void members(RgFirestore bo) throws Exception {
    put(bo, "members", "bo", new JSONObject().put("name", "Bo"));
    put(bo, "members", "me", new JSONObject().put("name", "Me"));
  }

  JSONObject onlyEvent() throws Exception {
    // Fails unless r1 holds exactly one event, then returns that one.
    JSONObject ev = docs("r1", "events");
    assertEquals(1, ev.length());
    return ev.getJSONObject(ev.keys().next());
  }

  @Test
  public void sharesEncryptedPositionsWithThrottleAndAnOffDocument() throws Exception {
    JSONObject c = config();
    c.getJSONArray("rings").put(new JSONObject().put("id", "r2").put("key", KEY).put("sharing", false));
    writeJson("config.json", c);
    tick();
    String off = docs("r2", "pos").getJSONObject("me").toString();
    assertTrue(off.contains("\"off\":1"));
    fixAt(LAT, LON, 0);
    assertEquals(off, docs("r2", "pos").getJSONObject("me").toString());   // written once
    JSONObject pos = docs("r1", "pos").getJSONObject("me");
    assertEquals(LAT, pos.getDouble("lat"), 1e-9);
    fixAt(LAT + 15 * M, LON, 0);                      // 15 m within 20 s: held back
    assertEquals(LAT + 15 * M, state().getJSONObject("fix").getDouble("lat"), 1e-9);
    assertEquals(pos.toString(), docs("r1", "pos").getJSONObject("me").toString());
    // The blob stored in r1 does not decrypt with KEY2, so positions are encrypted under the
    // ring's own key.
    assertNull(RgCrypto.decrypt(KEY2, other().list("r1", "pos").get(0).blob));
  }

  @Test
  public void placesFireArriveAndLeaveWithHysteresisIntoJournalNoticeAndRing() throws Exception {
    JSONObject c = config().put("privatePois", new JSONArray().put(new JSONObject().put("id", "home")
        .put("name", "Home").put("lat", LAT).put("lon", LON).put("r", 100).put("scope", "r1")
        .put("notify", new JSONArray().put("me").put("bo"))));
    writeJson("config.json", c);
    tick();
    fixAt(LAT + 115 * M, LON, 0);                     // in the margin, coming from outside
    assertFalse(titles().contains("You arrived at Home"));
    fixAt(LAT + 50 * M, LON, 0);
    assertTrue(titles().contains("You arrived at Home"));
    JSONObject ev = onlyEvent();
    assertEquals("arrive", ev.getString("type"));
    assertEquals("home", ev.getString("poi"));
    fixAt(LAT + 115 * M, LON, 0);                     // past r, inside r + 25 m: still there
    assertTrue(state().getJSONObject("poiState").getBoolean("home"));
    fixAt(LAT + 130 * M, LON, 0);
    assertFalse(state().getJSONObject("poiState").getBoolean("home"));
    assertTrue(titles().contains("You left Home"));
    JSONArray j = CalnevexStore.pull(app).getJSONArray("journal");
    assertEquals("arrive", j.getJSONObject(0).getString("t"));
    assertEquals("leave", j.getJSONObject(1).getString("t"));
    assertEquals(2, j.getJSONObject(1).getLong("seq"));
  }

  @Test
  public void ringEventsForMeBecomeNotices() throws Exception {
    writeJson("config.json", config());
    tick();
    RgFirestore bo = other();
    put(bo, "events", null, event("arrive").put("pn", "School"));
    put(bo, "events", null, event("bat_low").put("pct", 9));
    put(bo, "events", null, event("msg").put("text", "Dinner at six"));
    put(bo, "events", null, event("bus_on").put("line", "8").put("dir", "Centrum"));
    put(bo, "events", null, event("leave").put("pn", "Gym").put("notify", new JSONArray().put("al")));
    put(bo, "events", null, event("leave").put("pn", "Pool").put("m", "me"));
    bo.add("r1", "events", RgCrypto.encrypt(KEY2, event("leave").put("pn", "Park")), System.currentTimeMillis() + 1000);
    tick();
    assertEquals(java.util.Set.of("Calnevex", "Bo arrived at School", "Bo's battery is at 9 %",
        "Message from Bo", "Bo is on bus 8 → Centrum"), new java.util.HashSet<>(titles()));
  }

  @Test
  public void sosIsUrgentWithMapDedupedClearedByOkAndPruned() throws Exception {
    long now = System.currentTimeMillis();
    // An SOS from "al" seeded 13 hours back is gone after the first tick.
    writeJson("state.json", new JSONObject().put("sos", new JSONObject().put("r1:al",
        new JSONObject().put("m", "al").put("ts", now - 13 * 3600000L))));
    writeJson("config.json", config());
    tick();
    assertFalse(state().getJSONObject("sos").has("r1:al"));
    RgFirestore bo = other();
    // Bo's SOS s1 carries a position, so it must come on the SOS channel, marked insistent, with a
    // first action whose data contains mlat=57.7.
    put(bo, "events", null, event("sos").put("sid", "s1").put("lat", LAT).put("lon", LON).put("bat", 40));
    tick();
    Notification sos = null;
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications())
      if ("SOS from Bo".equals(n.extras.getString(Notification.EXTRA_TITLE))) sos = n;
    assertEquals(CalnevexService.CH_SOS, sos.getChannelId());
    assertTrue((sos.flags & Notification.FLAG_INSISTENT) != 0);
    assertTrue(shadowOf(sos.actions[0].actionIntent).getSavedIntent().getDataString().contains("mlat=57.7"));
    int shown = shadowOf(nm).size();
    // A second event with the same sid posts nothing new and leaves the stored entry as it was, so
    // pn stays "". The later sos_ok has another sid, s2, yet still clears Bo's SOS and posts "Bo
    // is OK", since the entry is keyed by ring and member as "r1:bo".
    put(bo, "events", null, event("sos").put("sid", "s1").put("pn", "Park"));
    tick();
    assertEquals(shown, shadowOf(nm).size());
    assertEquals("", CalnevexStore.pull(app).getJSONObject("sos").getJSONObject("r1:bo").getString("pn"));
    put(bo, "events", null, event("sos_ok").put("sid", "s2"));
    tick();
    assertFalse(titles().contains("SOS from Bo"));
    assertTrue(titles().contains("Bo is OK"));
    assertFalse(CalnevexStore.pull(app).getJSONObject("sos").has("r1:bo"));
  }

  @Test
  public void appointmentsAnnounceRemindAndSnoozeOff() throws Exception {
    long now = System.currentTimeMillis(), s = now + 40 * 60000;
    writeJson("state.json", new JSONObject().put("ringSt", new JSONObject().put("r1", new JSONObject()
        .put("lastEventTs", now).put("lastFull", 0).put("rev", 0).put("lastApptPoll", 1))));
    String id = put(other(), "appts", null, new JSONObject().put("k", "appt").put("t", "Dentist")
        .put("s", s).put("rem", new JSONArray().put(60)).put("who", "*").put("by", "bo").put("u", now - 600000));
    writeJson("config.json", config());
    tick();
    assertTrue(titles().contains("New: Dentist"));
    String key = "r1:" + id + ":" + s;
    Notification rem = notice(100000 + Math.abs(key.hashCode()) % 900000);
    assertEquals("Dentist", rem.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(rem.extras.getString(Notification.EXTRA_TEXT).startsWith("In 40 min · "));
    Intent off = shadowOf(rem.actions[0].actionIntent).getSavedIntent();
    assertEquals(key, off.getStringExtra("key"));
    command(sc, off);
    assertFalse(titles().contains("Dentist"));
    assertEquals(0, CalnevexStore.pull(app).getJSONObject("snoozeOff").getJSONArray(key).length());
  }

  @Test
  public void lowBatteryTellsTheRingOncePerEpisode() throws Exception {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
        .putExtra(BatteryManager.EXTRA_SCALE, 100));
    members(other());
    writeJson("config.json", config());
    tick();
    tick();
    JSONObject ev = onlyEvent();
    assertEquals("bat_low", ev.getString("type"));
    assertEquals(10, ev.getInt("pct"));
    assertEquals("[\"bo\"]", ev.getJSONArray("notify").toString());
  }

  @Test
  public void busRideIsReportedOnTheSecondHit() throws Exception {
    vt = new VasttrafikStub("cid", "sec");
    vt.setVehicles(VasttrafikStub.vehicle(LAT + 30 * M, LON, "8", "Centrum"),
        VasttrafikStub.vehicle(LAT, LON, "18", "Torslanda"));
    members(other());
    writeJson("state.json", new JSONObject().put("bus", new JSONObject().put("hits", 1).put("at", 0)));
    writeJson("config.json", config().put("bus", new JSONObject().put("lines", new JSONArray().put("8"))
        .put("id", "cid").put("secret", "sec").put("ring", "r1").put("base", vt.base)));
    tick();
    fixAt(LAT, LON, 8);
    JSONObject ev = onlyEvent();
    assertEquals("bus_on", ev.getString("type"));
    assertEquals("8", ev.getString("line"));
    assertEquals("Centrum", ev.getString("dir"));
  }

  @Test
  public void silentMembersAreReportedOncePerPosition() throws Exception {
    RgFirestore bo = other();
    members(bo);
    put(bo, "pos", "bo", new JSONObject().put("lat", LAT).put("lon", LON)
        .put("ts", System.currentTimeMillis() - 10 * 60000 - 5000));
    writeJson("config.json", config().put("silentMin", 5));
    tick();
    assertTrue(titles().contains("Bo has not reported for 10 min"));
    assertTrue(state().getJSONObject("silentSeen").has("r1:bo"));
  }

  @Test
  public void dayRouteIsRecordedSharedAndRetired() throws Exception {
    writeJson("config.json", config().put("routeShare", true));
    tick();
    fixAt(LAT, LON, 0);
    fixAt(LAT + 40 * M, LON, 0);
    assertEquals(2, new JSONObject(CalnevexStore.read(app, "track.json")).getJSONArray("pts").length());
    tick();
    JSONObject route = docs("r1", "route").getJSONObject("me");
    assertEquals(RgEngine.dayKey(System.currentTimeMillis()), route.getString("day"));
    assertEquals(2, route.getJSONArray("pts").length());
    assertEquals(1, docs("r1", "pos").getJSONObject("me").getInt("rt"));
    writeJson("config.json", config());
    command(sc, action(CalnevexService.ACTION_RELOAD));
    tick();
    assertFalse(docs("r1", "route").has("me"));
  }

  @Test
  public void outgoingItemsAreSentOnce() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject ev = new JSONObject().put("type", "sos").put("m", "me").put("sid", "o1").put("ts", now);
    writeJson("config.json", config().put("out", new JSONArray()
        .put(new JSONObject().put("id", "o1").put("ring", "r1").put("ev", ev).put("ts", now))
        .put(new JSONObject().put("id", "o2").put("ring", "r1").put("ev", ev).put("ts", now - 3 * 3600000L))));
    tick();
    tick();
    assertEquals("o1", onlyEvent().getString("sid"));
    assertEquals("[\"o1\"]", CalnevexStore.pull(app).getJSONArray("sosSentIds").toString());
  }

  @Test
  public void membersAndPlacesAreRefreshedAndOldOwnEventsPruned() throws Exception {
    RgFirestore bo = other();
    members(bo);
    put(bo, "pois", "school", new JSONObject().put("id", "school").put("name", "School")
        .put("lat", LAT).put("lon", LON).put("r", 80).put("who", "*"));
    put(bo, "pois", "gym", new JSONObject().put("id", "gym").put("name", "Gym")
        .put("lat", LAT).put("lon", LON).put("who", "al"));
    String old = put(bo, "events", null, event("arrive"));
    writeJson("state.json", new JSONObject().put("myEvents", new JSONArray().put(new JSONObject()
        .put("id", old).put("ring", "r1").put("ts", System.currentTimeMillis() - 8 * 86400000L))));
    writeJson("config.json", config());
    tick();
    assertEquals("Bo", state().getJSONObject("members").getJSONObject("r1").getJSONObject("bo").getString("name"));
    assertEquals(0, docs("r1", "events").length());
    fixAt(LAT, LON, 0);
    assertTrue(titles().contains("You arrived at School"));
    assertFalse(titles().contains("You arrived at Gym"));
  }

  @Test
  public void aFailedPruneDeleteKeepsTheLaterOldEventsForTheNextTick() throws Exception {
    RgFirestore bo = other();
    long old = System.currentTimeMillis() - 8 * 86400000L;
    JSONArray mine = new JSONArray();
    for (int i = 0; i < 2; i++)
      mine.put(new JSONObject().put("id", put(bo, "events", null, event("arrive"))).put("ring", "r1").put("ts", old));
    RgFirestore.Net net = new RgFirestore.Net();
    boolean[] dropped = {false};
    RgEngine e = new RgEngine(engineEnv(System::currentTimeMillis), (method, url, bearer, ct, body) -> {
      if (body != null && body.contains("\"delete\"") && !dropped[0]) {
        dropped[0] = true;
        throw new IOException("connection reset");            // the first delete is lost
      }
      return net.call(method, url, bearer, ct, body);
    }, config(), new JSONObject().put("myEvents", mine));
    e.tick();
    e.tick();
    assertEquals(0, docs("r1", "events").length());
  }

  @Test
  public void signsInAnonymouslyRefreshesAndRetriesOn401() throws Exception {
    writeJson("config.json", config());
    tick();
    JSONObject auth = state().getJSONObject("auth");
    sc.destroy();
    JSONObject st = state();
    st.getJSONObject("auth").put("exp", 0);
    writeJson("state.json", st);
    sc = null;
    tick();
    JSONObject refreshed = state().getJSONObject("auth");
    assertEquals(auth.getString("refreshToken"), refreshed.getString("refreshToken"));
    assertNotEquals(auth.getString("idToken"), refreshed.getString("idToken"));
    fs.expireTokens();
    tick();
    JSONObject again = state().getJSONObject("auth");
    assertNotEquals(refreshed.getString("refreshToken"), again.getString("refreshToken"));
    assertEquals("", state().getString("lastError"));
  }
}
