/*
 * Checks the engine's static rules without a service. These are ring encryption, calendar
 * occurrences of repeating appointments, reminder leads with the snooze ladder, and route
 * recording and thinning. The last case, bus ride detection against a vehicle feed, drives an
 * RgEngine with a controlled clock. The occurrence case pins the default zone to Europe/Stockholm
 * so that daylight-saving dates are fixed.
 */
package app.calnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.VasttrafikStub;

/** The rules the engine's jobs rest on. */
public class EngineRulesTest extends AppTestBase {

  @Test
  public void ringCryptoRoundTripsAndRejectsWrongKeysAndBrokenBlobs() throws Exception {
    JSONObject o = new JSONObject().put("lat", 57.7).put("t", "å");
    String a = RgCrypto.encrypt(KEY, o), b = RgCrypto.encrypt(KEY, o);
    assertNotEquals(a, b);                                            // a fresh IV each time
    assertEquals(o.toString(), RgCrypto.decrypt(KEY, a).toString());
    assertNull(RgCrypto.decrypt(KEY2, a));
    assertNull(RgCrypto.decrypt(KEY, a.substring(0, a.length() - 8)));
    assertNull(RgCrypto.decrypt(KEY, "not*base64"));
    assertNull(RgCrypto.decrypt(KEY, ""));
  }

  static long at(int y, int m, int d, int h, int mi) {
    // Months are 1-based here and become GregorianCalendar's 0-based month, in the default zone.
    return new GregorianCalendar(y, m - 1, d, h, mi).getTimeInMillis();
  }

  static JSONObject rule(String rep, long s) throws Exception {
    return new JSONObject().put("rep", rep).put("s", s);
  }

  @Test
  public void occurrencesFollowTheCalendarAcrossMonthEndsAndDaylightSaving() throws Exception {
    TimeZone tz = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
    try {
      // A monthly rule from 31 January lands on the last day of shorter months (28 February, 30
      // April) and goes back to the 31st in March rather than drifting.
      assertEquals(Arrays.asList(at(2026, 1, 31, 10, 0), at(2026, 2, 28, 10, 0), at(2026, 3, 31, 10, 0),
          at(2026, 4, 30, 10, 0)), RgEngine.occurrences(rule("m", at(2026, 1, 31, 10, 0)),
          at(2026, 1, 1, 0, 0), at(2026, 5, 1, 0, 0)));
      List<Long> days = RgEngine.occurrences(rule("d", at(2026, 3, 1, 8, 0)),
          at(2026, 3, 28, 0, 0), at(2026, 3, 30, 23, 0));
      assertEquals(Arrays.asList(at(2026, 3, 28, 8, 0), at(2026, 3, 29, 8, 0), at(2026, 3, 30, 8, 0)), days);
      // Local 08:00 is kept each day, so this gap is 23 hours, not 24.
      assertEquals(23 * 3600000L, days.get(1) - days.get(0));         // the spring-forward night
      // Weekly index 2 from 19 October is 2 November, still at 18:30 across the clock change. A
      // yearly rule from 29 February gives 28 February in 2027 and 29 February again in 2028, so
      // the clamp does not carry forward.
      assertEquals(at(2026, 11, 2, 18, 30), RgEngine.occurrence(rule("w", at(2026, 10, 19, 18, 30)), 2));
      assertEquals(at(2027, 2, 28, 9, 0), RgEngine.occurrence(rule("y", at(2024, 2, 29, 9, 0)), 3));
      assertEquals(at(2028, 2, 29, 9, 0), RgEngine.occurrence(rule("y", at(2024, 2, 29, 9, 0)), 4));
      // 30 March 2025, 29 March 2026 and 25 October 2026 are each the last Sunday of their month.
      assertEquals(at(2026, 3, 29, 3, 0), RgEngine.occurrence(rule("dst1", at(2025, 3, 30, 3, 0)), 1));
      assertEquals(at(2026, 10, 25, 3, 0), RgEngine.occurrence(rule("dst2", at(2026, 1, 1, 3, 0)), 0));
      // An empty rep yields the start once within a year's window; an unknown rep gives -1.
      assertEquals(Arrays.asList(at(2026, 5, 1, 12, 0)), RgEngine.occurrences(rule("", at(2026, 5, 1, 12, 0)),
          at(2026, 1, 1, 0, 0), at(2027, 1, 1, 0, 0)));
      assertEquals(-1, RgEngine.occurrence(rule("x", 0), 0));
    } finally {
      TimeZone.setDefault(tz);
    }
  }

  @Test
  public void effectiveLeadsAddTheSnoozeLadderBelowTheLargestLead() throws Exception {
    JSONObject a = new JSONObject().put("rem", new JSONArray().put(60).put(1440).put(60));
    // 60 appears twice in the input but once in the result. Leads come out largest first, with
    // 720, 360, 180, 120 and 30 added under 1440. With snz false only the given leads remain, a
    // lead of 0 gets nothing added, and no rem gives an empty list.
    assertEquals(Arrays.asList(1440L, 720L, 360L, 180L, 120L, 60L, 30L), RgEngine.effectiveLeads(a));
    assertEquals(Arrays.asList(1440L, 60L), RgEngine.effectiveLeads(a.put("snz", false)));
    assertEquals(Arrays.asList(0L), RgEngine.effectiveLeads(new JSONObject().put("rem", new JSONArray().put(0))));
    assertTrue(RgEngine.effectiveLeads(new JSONObject()).isEmpty());
  }

  @Test
  public void routeKeepsMovedPointsAndThinsLongDays() throws Exception {
    long t0 = at(2026, 6, 1, 9, 0), m = 60000;
    double d = 1 / 111195.0;
    JSONObject tr = new JSONObject();
    // Traced step by step: 25 m after 2 min is refused, and 25 m after 6 min is kept. 8 m is
    // refused, accuracy 150 is refused, and 35 m from the last kept point is kept, leaving three
    // points. A point a day later empties pts and, at accuracy 500, is not added itself.
    assertTrue(RgEngine.trackAdd(tr, 57.7, 11.9, t0, 5));
    assertFalse(RgEngine.trackAdd(tr, 57.7 + 25 * d, 11.9, t0 + 2 * m, 5));    // 25 m, 2 min
    assertTrue(RgEngine.trackAdd(tr, 57.7 + 25 * d, 11.9, t0 + 6 * m, 5));     // 25 m, 6 min
    assertFalse(RgEngine.trackAdd(tr, 57.7 + 33 * d, 11.9, t0 + 20 * m, 5));   // 8 m
    assertFalse(RgEngine.trackAdd(tr, 57.7 + 90 * d, 11.9, t0 + 21 * m, 150)); // coarse
    assertTrue(RgEngine.trackAdd(tr, 57.7 + 60 * d, 11.9, t0 + 22 * m, 5));    // 35 m
    assertEquals(3, tr.getJSONArray("pts").length());
    RgEngine.trackAdd(tr, 57.7, 11.9, t0 + 24 * 60 * m, 500);                  // next day
    assertEquals(0, tr.getJSONArray("pts").length());

    JSONObject day = new JSONObject();
    // 1501 points, 40 m and one second apart, end as 751 with the newest point last. sampleRoute
    // over 1200 keeps every third entry from 0 to 1197 plus the last one, 1199, giving 401; an
    // array under the limit comes back whole.
    for (int i = 0; i < 1501; i++) RgEngine.trackAdd(day, 57.0 + i * 40 * d, 11.9, t0 + i * 1000, 5);
    JSONArray pts = day.getJSONArray("pts");
    assertEquals(751, pts.length());
    assertEquals(57.0 + 1500 * 40 * d, pts.getJSONArray(750).getDouble(0), 1e-5);
    JSONArray big = new JSONArray();
    for (int i = 0; i < 1200; i++) big.put(i);
    JSONArray s = RgEngine.sampleRoute(big, 500);
    assertEquals(401, s.length());
    assertEquals(1197, s.getInt(399));
    assertEquals(1199, s.getInt(400));
    assertEquals(3, RgEngine.sampleRoute(new JSONArray("[1,2,3]"), 500).length());
  }

  @Test
  public void busRideStartsAfterTwoHitsAndEndsAfterThreeMisses() throws Exception {
    try (VasttrafikStub vt = new VasttrafikStub("cid", "sec")) {
      long[] now = {System.currentTimeMillis()};
      RgFirestore bo = other();
      bo.put("r1", "members", "bo", RgCrypto.encrypt(KEY, new JSONObject().put("name", "Bo")), 1);
      RgEngine e = new RgEngine(engineEnv(() -> now[0]), null, config().put("bus", new JSONObject().put("lines", new JSONArray().put("8"))
          .put("id", "cid").put("secret", "sec").put("ring", "r1").put("base", vt.base)), null);
      e.tick();
      vt.setVehicles(VasttrafikStub.vehicle(57.7, 11.9, "8", "Centrum"));
      List<String> seen = new ArrayList<>();
      // Each poll moves the clock 41 s; the vehicle is at the fix for polls 0 and 1 and gone from
      // poll 2. bus_on appears after poll 1, the second hit, and bus_off after poll 4, the third
      // miss.
      for (int poll = 0; poll < 6; poll++) {
        if (poll == 2) vt.setVehicles();
        now[0] += 41000;
        e.onFix(57.7, 11.9, 5, now[0], 6);
        e.onFix(57.7, 11.9, 5, now[0] + 10000, 6);        // within 40 s of the poll: no new poll
        seen.add(String.valueOf(docs("r1", "events").length()));
      }
      assertEquals(Arrays.asList("0", "1", "1", "1", "2", "2"), seen);
      // The bus_on event carries poll 1's time, which is four 41 s steps before the final value of
      // now.
      for (RgFirestore.Doc d : bo.list("r1", "events"))
        assertEquals(RgCrypto.decrypt(KEY, d.blob).getString("type"), d.ts == now[0] - 41000 * 4 ? "bus_on" : "bus_off");
    }
  }
}
