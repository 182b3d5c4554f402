package app.calnevex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background engine for rings: position sharing, place transitions, ring events,
 * appointments and reminders, SOS, battery, bus and silence alerts. Time and IO come in
 * through {@link Env}; {@link RgFirestore} is the transport.
 */
final class RgEngine {

  // ---- constants ----
  static final long HEARTBEAT_MS = 240000;
  /**
   * Minimum gap between position pushes on a fix, 20 s. The heartbeat above is 4 min, and MOVE_M
   * is the distance in metres that allows an early push.
   */
  static final long MIN_PUSH_MS = 20000;
  static final double MOVE_M = 20;
  static final long FULL_MS = 300000;
  static final long ANNOUNCE_DELAY_MS = 180000;
  static final long APPT_POLL_MS = 170000;
  /**
   * Snooze ladder in minutes, longest first: 10080 is 7 days, 1440 is one day, 30 is half an hour.
   * effectiveLeads adds only the steps below the largest configured lead.
   */
  static final long[] LADDER = {10080, 4320, 2880, 1440, 720, 360, 180, 120, 60, 30};
  static final int JOURNAL_MAX = 3000;
  static final long OLD_EVENT_MS = 6 * 3600000L;     // never notify about older events
  static final long SOS_KEEP_MS = 12 * 3600000L;     // lifetime of stored SOS entries
  private static final long DAY = 86400000L;
  static final long EVENT_KEEP_MS = 7 * DAY;         // own events are deleted after this
  static final int BAT_WARN_DEFAULT = 15;
  /**
   * Compared with the fix's "sp". Read as metres per second, this is 9 km/h.
   */
  static final double BUS_MOVING_MS = 2.5;
  static final double BUS_NEAR_M = 70;
  static final long BUS_POLL_MS = 40000;
  static final long SILENT_POLL_MS = 120000;
  // own day route
  static final double ROUTE_MOVE_M = 30;
  /**
   * Five minutes. A point this old is kept after only ROUTE_EVERY_MIN_M of movement.
   */
  static final long ROUTE_EVERY_MS = 300000;
  static final double ROUTE_EVERY_MIN_M = 10;
  static final int ROUTE_SEND_MAX = 500;
  static final int ROUTE_LOCAL_MAX = 1500;
  /**
   * Fixes with a worse accuracy radius (metres) are kept out of the route, and checkBus skips them
   * too.
   */
  static final double ROUTE_MAX_ACC = 100;
  static final long ROUTE_PUSH_MS = 600000;

  // ---- dependencies ----
  interface Env {
    /**
     * Wall clock in ms. Every time comparison in the engine uses this, never the system clock
     * directly.
     */
    long now();
    void notify(String title, String body);
    void save(String stateJson);
    /**
     * Highest journal seq the app has acknowledged. save and snapshot drop journal entries at or
     * below it.
     */
    long acked();
    /** Notification tagged with a key. */
    default void notifyKey(String title, String body, String key) { notify(title, body); }
    /** {percent, charging 0|1} or null when unknown. */
    default int[] battery() { return null; }
    /** Stored day route, or null. */
    default String loadTrack() { return null; }
    default void saveTrack(String json) {}
    /** SOS notification with the sender's position when known. */
    default void notifySos(String title, String body, String key, double lat, double lon, boolean hasPos) {
      notify(title, body);
    }
    /** Removes the SOS notification for this key. */
    default void cancelSos(String key) {}
  }

  private final Env env;
  private final RgFirestore.Http http;
  private JSONObject cfg;
  private JSONObject st;
  /**
   * Identifies the backend fs was built for. It is empty exactly when fs is null.
   */
  private String fsKey = "";
  private RgFirestore fs;
  private String busKey = "";
  private RgBus busApi;
  private JSONObject track;   // own day route, loaded lazily

  /**
   * config and persisted are held by reference, not copied. The engine mutates persisted in place
   * as its state.
   */
  RgEngine(Env env, RgFirestore.Http http, JSONObject config, JSONObject persisted) {
    this.env = env;
    this.http = http;
    this.cfg = config != null ? config : new JSONObject();
    this.st = persisted != null ? persisted : new JSONObject();
    // A malformed config must not stop the engine; the problem is kept in lastError.
    try { applyConfig(); } catch (Exception e) { setError("config: " + e); }
  }

  // ============================================================
  // Appointments — rule times are LOCAL and every shift is CALENDAR-based (clamped to the
  // month length) — never ±86400000ms, which drifts by an hour across a daylight-saving boundary.
  // ============================================================
  private static long make(int y, int m, int d, int h, int mi) {
    // Month is 0-based. GregorianCalendar is lenient, so an overflowing day rolls into the next
    // month and keeps the local hour and minute.
    return new GregorianCalendar(y, m, d, h, mi).getTimeInMillis();
  }
  /**
   * Days in 0-based month m of year y. For month 1 this is 28 or 29.
   */
  private static int dim(int y, int m) {
    return new GregorianCalendar(y, m, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  /** k-th (0-based) occurrence of an appointment rule, or -1. */
  static long occurrence(JSONObject a, long k) {
    // Without "s" the rule starts at epoch 0.
    long s = a.optLong("s", 0);
    String rep = a.optString("rep", "");
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(s);
    int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH),
        d = c.get(Calendar.DAY_OF_MONTH), h = c.get(Calendar.HOUR_OF_DAY), mi = c.get(Calendar.MINUTE);
    switch (rep) {
      // A one-off rule has only k = 0. Any other k ends the search.
      case "": return k == 0 ? s : -1;
      case "d": return make(y, mo, d + (int) k, h, mi);   // calendar days: DST-safe
      case "w": return make(y, mo, d + (int) k * 7, h, mi);
      case "m": {
        // Example: start in month 10 with k = 3 gives idx 13, so year y+1, month 1. A start day of
        // 31 is clamped to 28 or 29.
        long idx = mo + k, ty = y + Math.floorDiv(idx, 12), tm = Math.floorMod(idx, 12);
        return make((int) ty, (int) tm, Math.min(d, dim((int) ty, (int) tm)), h, mi);
      }
      case "y": {
        int ty = y + (int) k;
        // Clamped each year from the original day, so a 29th-of-February start gives the 28th in
        // non-leap years and the 29th again in leap years.
        return make(ty, mo, Math.min(d, dim(ty, mo)), h, mi);
      }
      case "dst1": // last Sunday of March
      case "dst2": { // last Sunday of October
        int ty = y + (int) k, m = rep.equals("dst1") ? 2 : 9;
        int last = dim(ty, m);
        // DAY_OF_WEEK is 1 for Sunday. If the 31st is a Tuesday (3), then sun = 31 − 2 = 29.
        int sun = last - (new GregorianCalendar(ty, m, last).get(Calendar.DAY_OF_WEEK) - 1);
        return make(ty, m, sun, h, mi);
      }
      // An unknown rep yields -1, which ends occurrences() at once.
      default: return -1;
    }
  }

  /** Starting k for a search from {@code from}: one step early, clamped at 0. Days and
   *  weeks by elapsed time, months by calendar months, yearly rules by calendar years. */
  private static long firstK(JSONObject a, long from) {
    // Starting one step early lets a fixed-length estimate that is off across a daylight-saving
    // change still reach the first occurrence at or after `from`.
    long s = a.optLong("s", 0);
    Calendar start = Calendar.getInstance(), target = Calendar.getInstance();
    start.setTimeInMillis(s);
    target.setTimeInMillis(from);
    switch (a.optString("rep", "")) {
      // Example: from = s + 10.5 days gives floorDiv 10, so k = 9. A `from` before the start gives
      // a negative value, clamped to 0.
      case "d": return Math.max(0, Math.floorDiv(from - s, DAY) - 1);
      case "w": return Math.max(0, Math.floorDiv(from - s, 7 * DAY) - 1);
      case "m":
        // The month difference ignores the day of month. The step back covers a target day earlier
        // than the start day.
        return Math.max(0, (target.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12L
            + (target.get(Calendar.MONTH) - start.get(Calendar.MONTH)) - 1);
      case "y":
      case "dst1":
      case "dst2":
        return Math.max(0, target.get(Calendar.YEAR) - start.get(Calendar.YEAR) - 1L);
      default: return 0;
    }
  }

  /** All occurrences within [from,to]. */
  static List<Long> occurrences(JSONObject a, long from, long to) {
    List<Long> out = new ArrayList<>();
    long k = firstK(a, from);
    // Hard cap on steps. A daily rule over a window longer than about 4000 days would be cut
    // short.
    for (int i = 0; i < 4000; i++, k++) {
      long o = occurrence(a, k);
      // Occurrences grow with k, so the first one past `to` ends the search.
      if (o < 0 || o > to) break;
      // The early starting k can produce occurrences before `from`; these are skipped.
      if (o >= from) out.add(o);
    }
    return out;
  }

  /** True when the set is "*" (everyone) or an array containing the id. */
  private static boolean inSet(Object set, String id) {
    // null matches nobody. A string other than "*" also matches nobody.
    if (set == null) return false;
    if (set instanceof String) return set.equals("*");
    if (set instanceof JSONArray) {
      JSONArray a = (JSONArray) set;
      for (int i = 0; i < a.length(); i++) if (id.equals(a.optString(i))) return true;
    }
    return false;
  }

  /** Configured leads (+ snooze ladder below the largest when snz), sorted longest first. */
  static List<Long> effectiveLeads(JSONObject a) {
    // Reverse-ordered set: duplicates collapse, and get(0) is the longest lead, which
    // checkReminders uses as its look-ahead. Example: rem [60, 1440] with snz → 1440, 720, 360,
    // 180, 120, 60, 30.
    TreeSet<Long> set = new TreeSet<>(Collections.reverseOrder());
    JSONArray rem = a.optJSONArray("rem");
    long max = -1;
    for (int i = 0; rem != null && i < rem.length(); i++) {
      // Leads are minutes before the start. A non-numeric entry reads as 0, meaning at the start
      // itself.
      long l = rem.optLong(i);
      set.add(l);
      max = Math.max(max, l);
    }
    // With no leads, or only a 0 lead, no ladder is added.
    if (a.optBoolean("snz", true) && max > 0) {
      for (long l : LADDER) if (l < max) set.add(l);
    }
    return new ArrayList<>(set);
  }

  /** Great-circle distance in metres — Haversine. */
  static double distance(double lat1, double lon1, double lat2, double lon2) {
    double R = 6371000, rad = Math.PI / 180;
    double dLat = (lat2 - lat1) * rad, dLon = (lon2 - lon1) * rad;
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.pow(Math.sin(dLon / 2), 2);
    // min(1, …) clamps rounding just above 1, which would make asin return NaN.
    return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  // ---- persistent state access, created on first use ----
  private JSONObject obj(String k) throws Exception {
    // Creates and stores the child on first access, so later mutations of the returned object
    // persist in st.
    JSONObject o = st.optJSONObject(k);
    if (o == null) { o = new JSONObject(); st.put(k, o); }
    return o;
  }
  private JSONArray arr(String k) throws Exception {
    JSONArray a = st.optJSONArray(k);
    if (a == null) { a = new JSONArray(); st.put(k, a); }
    return a;
  }
  /**
   * Empty when the config has no profile id. tick and onFix treat this as not configured.
   */
  private String me() {
    JSONObject p = cfg.optJSONObject("profile");
    return p != null ? p.optString("id", "") : "";
  }
  private String myName() {
    JSONObject p = cfg.optJSONObject("profile");
    return p != null ? p.optString("name", "?") : "?";
  }

  /** Localised text from config "texts" (else the default) with {key} substitution. */
  private String tr(String key, String dflt, String... kv) {
    JSONObject t = cfg.optJSONObject("texts");
    String s = (t != null && t.has(key)) ? t.optString(key, dflt) : dflt;
    // kv holds key/value pairs. An odd trailing element is ignored, and placeholders without a
    // pair stay as written.
    for (int i = 0; i + 1 < kv.length; i += 2) s = s.replace("{" + kv[i] + "}", kv[i + 1]);
    return s;
  }

  /** Local date and time for notification bodies. */
  static String fmtTime(long ts) {
    // Default time zone. sosBody's substring(11) relies on this exact 16-character pattern.
    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new java.util.Date(ts));
  }

  private void setError(String e) {
    // Never throws. The error goes into state and is persisted on the next save.
    try { st.put("lastError", e); } catch (Exception ignored) {}
  }
  private void notifyUser(String title, String body) {
    try { env.notify(title, body); } catch (Exception ignored) {}
  }
  private void notifyKey(String title, String body, String key) {
    try { env.notifyKey(title, body, key); } catch (Exception ignored) {}
  }

  /** (Re)applies config into the engine. Recreates the Firestore client only when the
   *  backend actually changed. */
  private void applyConfig() throws Exception {
    JSONObject fb = cfg.optJSONObject("fb");
    // Both projectId and apiKey are required. Otherwise fs is null and tick only saves.
    if (fb != null && fb.optString("projectId").length() > 0 && fb.optString("apiKey").length() > 0) {
      String key = fb.optString("projectId") + "|" + fb.optString("apiKey") + "|" + cfg.optString("base", "");
      // The same project, key and base keep the existing client and its in-memory auth. A new
      // client starts from the persisted "auth".
      if (!key.equals(fsKey)) {
        fs = new RgFirestore(fb.optString("apiKey"), fb.optString("projectId"),
            cfg.optString("base", ""), cfg.optString("authBase", ""), http, env::now, st.optJSONObject("auth"));
        fsKey = key;
      }
    } else { fs = null; fsKey = ""; }

    // ringSt entry per configured ring; lastFull is reset when poiRev changes
    JSONArray rings = cfg.optJSONArray("rings");
    JSONObject ringSt = obj("ringSt");
    // Rebuilt from the config, so rings no longer configured lose their state.
    JSONObject keep = new JSONObject();
    long now = env.now();
    for (int i = 0; rings != null && i < rings.length(); i++) {
      // A ring without "id" throws here. The rest of applyConfig is skipped, and ringSt stays as
      // it was.
      String id = rings.getJSONObject(i).getString("id");
      JSONObject rs = ringSt.optJSONObject(id);
      // A new ring starts its event watermark at now so older events are not replayed. lastFull 0
      // forces a members refresh on the next tick.
      if (rs == null) rs = new JSONObject().put("lastEventTs", now).put("lastFull", 0);
      // A fresh entry has no "rev", so the -1 default always takes this branch.
      if (rs.optLong("rev", -1) != cfg.optLong("poiRev", 0)) {
        rs.put("lastFull", 0);
        rs.put("rev", cfg.optLong("poiRev", 0));
      }
      keep.put(id, rs);
    }
    st.put("ringSt", keep);
  }

  /** New config, applied immediately. */
  synchronized void setConfig(JSONObject c) {
    // The new config stays in place even when applying it fails.
    cfg = c;
    try { applyConfig(); save(); } catch (Exception e) { setError("config: " + e); }
  }

  boolean tracking() { return cfg.optBoolean("tracking", false); }

  /** Whether this ring gets my position. */
  private static boolean gps(JSONObject ring) { return ring.optBoolean("gps", true); }

  /** True when the service needs position updates at all: at least one ring is being
   *  shared with, or there are places to watch. */
  synchronized boolean needsGps() {
    try {
      JSONArray rings = cfg.optJSONArray("rings");
      for (int i = 0; rings != null && i < rings.length(); i++)
        if (gps(rings.getJSONObject(i)) && sharing(rings.getJSONObject(i))) return true;
      return !myPois().isEmpty();
    } catch (Exception e) { return true; }
  }

  /** POIs belonging to ME (private + ring POIs for me or everyone) — source of my own transitions. */
  private List<JSONObject> myPois() throws Exception {
    // Ring places come from the last refreshFull. Only those whose "who" is my id or "*" count.
    List<JSONObject> out = new ArrayList<>();
    String me = me();
    JSONArray pp = cfg.optJSONArray("privatePois");
    for (int i = 0; pp != null && i < pp.length(); i++) out.add(pp.getJSONObject(i));
    JSONObject rp = obj("ringPois");
    JSONArray rings = cfg.optJSONArray("rings");
    for (int i = 0; rings != null && i < rings.length(); i++) {
      JSONArray a = rp.optJSONArray(rings.getJSONObject(i).getString("id"));
      for (int j = 0; a != null && j < a.length(); j++) {
        JSONObject p = a.getJSONObject(j);
        String who = p.optString("who", "");
        if (who.equals(me) || who.equals("*")) out.add(p);
      }
    }
    return out;
  }

  // ============================================================
  // Transitions — arrive inside the radius, leave beyond radius + margin (hysteresis).
  // ============================================================
  private void evaluate(JSONObject fix) throws Exception {
    // A fix without "acc" counts as 0 and is accepted.
    if (fix.optDouble("acc", 0) > 150) return; // ignore very coarse fixes
    JSONObject state = obj("poiState");
    // Only the current places are carried into live, so state of a removed place is dropped. If
    // the place returns and the fix is inside, it fires "arrive" again.
    JSONObject live = new JSONObject();
    for (JSONObject p : myPois()) {
      String id = p.getString("id");
      double r = p.optDouble("r", 150);
      double d = distance(fix.getDouble("lat"), fix.getDouble("lon"),
          p.getDouble("lat"), p.getDouble("lon"));
      // Example: r = 150 gives a margin of max(25, 30) = 30, so leaving happens beyond 180 m. r =
      // 50 gives a margin of 25, so beyond 75 m.
      double leaveAt = Math.max(25, 0.2 * r) + r;
      // An unknown place starts outside, so a first fix inside fires "arrive".
      boolean inside = state.optBoolean(id, false);
      if (!inside && d <= r) { inside = true; transition("arrive", p, fix); }
      else if (inside && d > leaveAt) { inside = false; transition("leave", p, fix); }
      live.put(id, inside);
    }
    st.put("poiState", live);
  }

  private void transition(String type, JSONObject p, JSONObject fix) throws Exception {
    long ts = fix.optLong("ts", env.now());
    // seq only increases and is persisted. The app acknowledges the journal by seq.
    long seq = st.optLong("seq", 0) + 1;
    st.put("seq", seq);
    JSONArray j = arr("journal");
    j.put(new JSONObject().put("seq", seq).put("t", type).put("poi", p.getString("id"))
        .put("pn", p.optString("name", "?")).put("ts", ts)
        .put("lat", fix.getDouble("lat")).put("lon", fix.getDouble("lon")));
    if (j.length() > JOURNAL_MAX) {
      JSONArray n = new JSONArray();
      // Keeps the newest JOURNAL_MAX entries. With 3001 entries, copying starts at index 1.
      for (int i = j.length() - JOURNAL_MAX; i < j.length(); i++) n.put(j.get(i));
      st.put("journal", n);
    }
    if (cfg.optBoolean("notifyMe", true)) {
      notifyUser(type.equals("arrive")
          ? tr("me_arrived", "You arrived at {place}", "place", p.optString("name"))
          : tr("me_left", "You left {place}", "place", p.optString("name")), fmtTime(ts));
    }
    // tell the listed members through the place's ring
    String scope = p.optString("scope", "private");
    JSONArray notify = p.optJSONArray("notify");
    boolean others = false;
    // At least one listed member other than me must exist for the ring to be told.
    for (int i = 0; notify != null && i < notify.length(); i++)
      if (!notify.getString(i).equals(me())) others = true;
    // scope is a ring id. Private scope, only-me lists, and rings no longer configured send
    // nothing.
    if (scope.equals("private") || !others || ringById(scope) == null) return;
    JSONObject ev = new JSONObject().put("type", type).put("m", me()).put("mn", myName())
        .put("poi", p.getString("id")).put("pn", p.optString("name")).put("ts", ts)
        .put("notify", notify);
    // Queued before sending, so a failed send is retried from pending on the next tick.
    arr("pending").put(new JSONObject().put("ring", scope).put("ev", ev).put("ts", ts));
    flushPending();
  }

  private JSONObject ringById(String id) {
    JSONArray rings = cfg.optJSONArray("rings");
    for (int i = 0; rings != null && i < rings.length(); i++) {
      JSONObject r = rings.optJSONObject(i);
      if (r != null && id.equals(r.optString("id"))) return r;
    }
    return null;
  }

  /**
   * Sends pending events. Events of unknown rings, events older than EVENT_KEEP_MS and
   * events found while there is no Firestore client are dropped; failed sends are kept.
   */
  private void flushPending() throws Exception {
    JSONArray p = arr("pending");
    JSONArray left = new JSONArray();
    for (int i = 0; i < p.length(); i++) {
      JSONObject x = p.getJSONObject(i);
      JSONObject ring = ringById(x.getString("ring"));
      if (ring == null) continue;                                  // dropped ring
      // When fs is null or the event is older than EVENT_KEEP_MS, the entry is not copied to left
      // and is dropped.
      if (fs != null && env.now() - x.getLong("ts") <= EVENT_KEEP_MS) {
        try {
          String id = fs.add(ring.getString("id"), "events",
              RgCrypto.encrypt(ring.getString("key"), x.getJSONObject("ev")), x.getLong("ts"));
          // Recorded so pruneMyEvents can delete it after EVENT_KEEP_MS.
          arr("myEvents").put(new JSONObject().put("id", id).put("ring", ring.getString("id"))
              .put("ts", x.getLong("ts")));
        } catch (Exception e) {
          setError("send: " + e.getMessage());
          left.put(x); // keep for the next tick
        }
      }
    }
    st.put("pending", left);
  }

  /** Deletes my own events older than EVENT_KEEP_MS from Firestore. */
  private void pruneMyEvents() throws Exception {
    // Called only from tick, which returns early when fs is null.
    JSONArray a = arr("myEvents");
    JSONArray keep = new JSONArray();
    for (int i = 0; i < a.length(); i++) {
      JSONObject e = a.getJSONObject(i);
      if (env.now() - e.getLong("ts") < EVENT_KEEP_MS) { keep.put(e); continue; }
      try { fs.del(e.getString("ring"), "events", e.getString("id")); }
      catch (Exception e2) { // retry this and the rest next tick
        for (; i < a.length(); i++) keep.put(a.get(i));
        break;
      }
    }
    st.put("myEvents", keep);
  }

  // ============================================================
  // Own day route. A fix is kept when it moved >= 30 m, or when at least 5 min passed
  // since the last point and it moved >= 10 m. A new day starts an empty track.
  // ============================================================
  private static double r5(double x) { return Math.round(x * 1e5) / 1e5; }

  /** YYYY-MM-DD in LOCAL time. */
  static String dayKey(long ts) {
    return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(ts));
  }

  /**
   * Adds a fix to {@code track}'s day. Returns whether a point was stored.
   */
  static boolean trackAdd(JSONObject track, double lat, double lon, long ts, double acc) throws Exception {
    // a new day starts with no points
    String day = dayKey(ts);
    // The day is checked before accuracy, so even a rejected first fix of a new day clears the
    // previous day's points.
    if (!day.equals(track.optString("day", ""))) track.put("day", day).put("pts", new JSONArray());
    if (acc > ROUTE_MAX_ACC) return false;
    JSONArray pts = track.optJSONArray("pts");
    if (pts == null) { pts = new JSONArray(); track.put("pts", pts); }
    int n = pts.length();
    if (n > 0) {
      // stored ts is in SECONDS
      JSONArray last = pts.getJSONArray(n - 1);
      double moved = distance(last.getDouble(0), last.getDouble(1), lat, lon);
      // The stored time is rounded seconds, hence × 1000.
      long dt = ts - last.getLong(2) * 1000;
      // Examples: 25 m after 6 min is kept; 25 m after 2 min is not; 8 m after 10 min is not. A
      // NaN distance fails both tests and is rejected.
      if (!(moved >= ROUTE_MOVE_M) && !(dt >= ROUTE_EVERY_MS && moved >= ROUTE_EVERY_MIN_M)) return false;
    }
    // Stored as [lat, lon, seconds], with coordinates rounded to 5 decimals, about 1.1 m of
    // latitude.
    pts.put(new JSONArray().put(r5(lat)).put(r5(lon)).put(Math.round(ts / 1000d)));
    // over ROUTE_LOCAL_MAX: drop every second point, always keeping the first and last
    int n1 = pts.length();
    if (n1 > ROUTE_LOCAL_MAX) {
      JSONArray k = new JSONArray();
      // One point is added per call, so thinning starts at 1501 points and keeps even indices
      // 0..1500, leaving 751.
      for (int i = 0; i < n1; i++) if (i == 0 || i == n1 - 1 || i % 2 == 0) k.put(pts.get(i));
      track.put("pts", k);
    }
    return true;
  }

  /**
   * Thins the points to about {@code max} for upload; the first and last are always kept.
   */
  static JSONArray sampleRoute(JSONArray pts, int max) throws Exception {
    JSONArray out = new JSONArray();
    int n = pts.length();
    if (n <= max) {
      for (int i = 0; i < n; i++) out.put(pts.get(i));
      return out;
    }
    // Example: n = 1200 and max = 500 give k = 3, so indices 0..1197 (400 points) plus index 1199
    // are kept. The result can exceed max by one.
    int k = (int) Math.ceil(n / (double) max);
    int lastIdx = -1;
    for (int i = 0; i < n; i += k) {
      out.put(pts.get(i)); lastIdx = i;
    }
    if (lastIdx != n - 1) out.put(pts.get(n - 1));
    return out;
  }

  /** Lazy load of the stored day route. */
  private JSONObject track() throws Exception {
    if (track == null) {
      String s = env.loadTrack();
      // A missing, empty or unparseable file starts a fresh route.
      try { track = (s == null || s.isEmpty()) ? new JSONObject() : new JSONObject(s); }
      catch (Exception e) { track = new JSONObject(); } // corrupt file: start over
      if (track.optJSONArray("pts") == null) track.put("pts", new JSONArray());
    }
    return track;
  }

  /**
   * Publishes today's route to each GPS ring while route sharing is on and the ring is
   * shared, at most every ROUTE_PUSH_MS and only when it grew; otherwise removes a route
   * published earlier.
   */
  private void pushRoutes() throws Exception {
    if (fs == null) return;
    JSONObject sent = obj("routeSent");
    JSONObject tr = track();
    JSONArray pts = tr.optJSONArray("pts");
    JSONArray rings = cfg.optJSONArray("rings");
    long t = env.now();
    boolean on = cfg.optBoolean("routeShare", false);
    // A track still holding an earlier day's points counts as no points today and is retired.
    boolean today = pts != null && pts.length() > 0 && dayKey(t).equals(tr.optString("day", ""));
    for (int i = 0; rings != null && i < rings.length(); i++) {
      JSONObject r = rings.getJSONObject(i);
      String id = r.getString("id");
      if (!gps(r)) continue;                                  // not a GPS ring: no route either
      JSONObject s = sent.optJSONObject(id);
      try {
        // A null s means nothing was published to this ring, so there is nothing to delete.
        if (!on || !sharing(r) || !today) {
          // retire: route sharing off, ring not shared, or no points today
          if (s == null) continue;                            // nothing of mine there
          fs.del(id, "route", me());
          sent.remove(id);
          continue;
        }
        // A push needs both ROUTE_PUSH_MS since the last one and a changed point count.
        if (s != null && (t - s.optLong("t", 0) < ROUTE_PUSH_MS || s.optInt("n", -1) == pts.length()))
          continue;
        JSONObject doc = new JSONObject().put("day", tr.getString("day"))
            .put("pts", sampleRoute(pts, ROUTE_SEND_MAX)).put("ts", t);
        fs.put(id, "route", me(), RgCrypto.encrypt(r.getString("key"), doc), t);
        // Recorded only after a successful put, so a failed put is retried next tick.
        sent.put(id, new JSONObject().put("t", t).put("n", pts.length()));
      } catch (Exception e) {
        // a failed removal stays owed and is retried every tick
        setError("send: " + e.getMessage());
      }
    }
  }

  // ============================================================
  // Position push — encrypted position document
  // ============================================================
  /**
   * Adds battery level, charging flag and read time, and the route-sharing flag.
   */
  private void batFields(JSONObject rec) throws Exception {
    int[] b = env.battery();
    // b[0] is percent and b[1] is charging 0 or 1.
    if (b != null) rec.put("bat", b[0]).put("chg", b[1]).put("bt", env.now());
    if (cfg.optBoolean("routeShare", false)) rec.put("rt", 1);
  }

  private List<String> othersOf(String ringId) throws Exception {
    List<String> out = new ArrayList<>();
    // Members come from the last refreshFull. The list is empty before the first refresh.
    JSONObject mem = obj("members").optJSONObject(ringId);
    if (mem != null) {
      Iterator<String> it = mem.keys();
      while (it.hasNext()) { String m = it.next(); if (!m.equals(me())) out.add(m); }
    }
    return out;
  }

  /**
   * One low-battery event per episode to the other members of each GPS ring. The flag is
   * re-armed only when charging or at least 10 points above the limit, so a phone hovering
   * near the limit never repeats it.
   */
  private void checkBatLow() throws Exception {
    int lim = cfg.optInt("batWarn", BAT_WARN_DEFAULT);
    int[] b = env.battery();
    // A limit of 0 or less disables the warning.
    if (lim <= 0 || b == null) return;
    // Example with limit 15: the warning is sent at 15 % or below, and re-armed at 25 % or when
    // charging. Between 16 % and 24 % nothing changes.
    if (b[1] == 1 || b[0] >= lim + 10) { st.put("batLowSent", false); return; }  // recovered: re-arm
    if (b[0] > lim || st.optBoolean("batLowSent", false)) return;                // not low / already sent
    boolean any = false;
    JSONArray rings = cfg.optJSONArray("rings");
    for (int i = 0; rings != null && i < rings.length(); i++) {
      JSONObject r = rings.getJSONObject(i);
      if (!gps(r)) continue;                                   // not a GPS ring
      List<String> others = othersOf(r.getString("id"));
      if (others.isEmpty()) continue;                          // nobody to tell in this ring
      long ts = env.now();
      JSONObject ev = new JSONObject().put("type", "bat_low").put("m", me()).put("mn", myName())
          .put("pct", b[0]).put("ts", ts).put("notify", new JSONArray(others));
      arr("pending").put(new JSONObject().put("ring", r.getString("id")).put("ev", ev).put("ts", ts));
      any = true;
    }
    // Marked sent only when some ring had recipients. Otherwise it is tried again every tick.
    if (any) { st.put("batLowSent", true); flushPending(); }
  }

  /**
   * Moves the app's outgoing items (config "out") to pending exactly once each, by their
   * id kept in outTaken. Items older than 2 h are skipped.
   */
  private void takeOut() throws Exception {
    JSONArray out = cfg.optJSONArray("out");
    JSONObject taken = obj("outTaken");
    long now = env.now();
    boolean any = false;
    for (int i = 0; out != null && i < out.length(); i++) {
      JSONObject x = out.getJSONObject(i);
      String id = x.optString("id");
      if (id.isEmpty() || taken.has(id)) continue;              // no id or already sent
      // An item without "ts" counts as ts 0 and is always skipped.
      if (now - x.optLong("ts", 0) > 2 * 3600000L) continue;   // too old to send now
      arr("pending").put(new JSONObject()
          .put("ring", x.getString("ring"))
          .put("ev", x.getJSONObject("ev"))
          .put("ts", x.optLong("ts", now)));
      taken.put(id, now);
      any = true;
    }
    // prune taken ids older than 3 h
    Iterator<String> it = taken.keys();
    List<String> old = new ArrayList<>();
    // Ids live 3 h, longer than the 2 h send window, so an item still listed in the config can
    // never be taken twice.
    while (it.hasNext()) { String k = it.next(); if (now - taken.optLong(k) > 3 * 3600000L) old.add(k); }
    for (String k : old) taken.remove(k);
    if (any) flushPending();
  }

  /**
   * Compact text of an SOS event for a notification: place first (POI name or coords),
   * then battery and time.
   */
  private String sosBody(JSONObject e) {
    String where = e.optString("pn", "");
    if (where.isEmpty()) where = (e.has("lat") && e.has("lon"))
        ? String.format(Locale.US, "%.4f, %.4f", e.optDouble("lat"), e.optDouble("lon"))
        : tr("sos_nopos", "position unknown");
    StringBuilder sb = new StringBuilder(where);
    if (e.has("bat")) {
      // chg 1 shows the charging symbol.
      sb.append(" · ").append(e.optInt("chg", 0) == 1 ? "⚡ " : "🔋 ")
          .append(Math.round(e.optDouble("bat"))).append(" %");
    }
    // substring(11) keeps the "HH:mm" part of fmtTime.
    sb.append(" · ").append(fmtTime(e.optLong("ts", env.now())).substring(11));
    return sb.toString();
  }

  /**
   * Handles an incoming SOS / SOS-OK event from a ring member. An SOS is stored per ring
   * and sender (st.sos.[ringId:sender] → {m,mn,ts,pn,lat?,lon?,acc?,bat?,chg?,sid?}) and
   * notified; an OK clears it, removes its notification and notifies. Events whose sid was
   * already seen are ignored.
   */
  private void handleSos(JSONObject ring, JSONObject e) throws Exception {
    JSONObject sos = obj("sos");
    JSONObject seen = obj("sosSeen");
    String sid = e.optString("sid", "");
    // Dedupe is by the event's unique sid.
    String key = ring.getString("id") + ":" + e.optString("m");
    // Events without a sid are never deduplicated.
    if (!sid.isEmpty()) {
      if (seen.has(sid)) return;
      // Stamped with the receive time. pruneSos drops it after SOS_KEEP_MS.
      seen.put(sid, env.now());
    }
    String name = e.optString("mn", "?");
    if ("sos".equals(e.optString("type"))) {
      JSONObject o = new JSONObject().put("m", e.optString("m")).put("mn", name)
          .put("ts", e.optLong("ts", env.now())).put("pn", e.optString("pn", ""));
      if (e.has("lat") && e.has("lon"))
        o.put("lat", e.optDouble("lat")).put("lon", e.optDouble("lon")).put("acc", e.optDouble("acc", 0));
      if (e.has("bat")) o.put("bat", e.optInt("bat")).put("chg", e.optInt("chg", 0));
      if (!sid.isEmpty()) o.put("sid", sid);
      sos.put(key, o);                              // last SOS per sender wins
      try {
        // Without a position, 0, 0 is passed with hasPos false.
        env.notifySos(tr("sos_title", "SOS from {name}", "name", name),
            sosBody(e) + " · " + ring.optString("name"), key,
            e.optDouble("lat", 0), e.optDouble("lon", 0), e.has("lat") && e.has("lon"));
      } catch (Exception ignored) {}
    } else {
      sos.remove(key);                              // sos_ok always clears
      try { env.cancelSos(key); } catch (Exception ignored) {}
      notifyUser(tr("sos_ok_title", "{name} is OK", "name", name), ring.optString("name"));
    }
  }

  /** Prunes stored SOS / dedupe entries older than SOS_KEEP_MS. */
  private void pruneSos() throws Exception {
    long cut = env.now() - SOS_KEEP_MS;
    for (String k : new String[] {"sos", "sosSeen"}) {
      JSONObject o = obj(k);
      Iterator<String> it = o.keys();
      List<String> old = new ArrayList<>();
      while (it.hasNext()) {
        String id = it.next();
        // SOS entries age by the event's own ts. Dedupe entries age by the time they were seen.
        long ts = k.equals("sos") ? o.getJSONObject(id).optLong("ts", 0) : o.optLong(id, 0);
        if (ts < cut) old.add(id);
      }
      for (String id : old) {
        o.remove(id);
        // An SOS notification must not outlive its stored entry.
        if (k.equals("sos")) { try { env.cancelSos(id); } catch (Exception ignored) {} }
      }
    }
  }

  /** True when sharing is on for this ring and not paused. */
  private boolean sharing(JSONObject r) {
    // A pausedUntil of 0 means not paused. Sharing resumes once that time has passed.
    return r.optBoolean("sharing", true) && r.optLong("pausedUntil", 0) <= env.now();
  }

  /**
   * Pushes my position to each GPS ring. On a fix: after MIN_PUSH_MS when moved MOVE_M, or
   * after HEARTBEAT_MS; on the heartbeat: after HEARTBEAT_MS; at once when the route flag
   * changed. A ring that is not shared gets an "off" document once.
   */
  private void pushAll(boolean heartbeat) throws Exception {
    if (fs == null) return;
    JSONObject fix = st.optJSONObject("fix");
    JSONObject lps = obj("lastPush");
    JSONArray rings = cfg.optJSONArray("rings");
    long t = env.now();
    for (int i = 0; rings != null && i < rings.length(); i++) {
      JSONObject r = rings.getJSONObject(i);
      String id = r.getString("id");
      JSONObject lp = lps.optJSONObject(id);
      if (!gps(r)) continue;                                   // my position stays private
      try {
        if (!sharing(r)) {
          // not shared: write the "off" document once
          if (lp != null && lp.optBoolean("off")) continue;
          fs.put(id, "pos", me(), RgCrypto.encrypt(r.getString("key"), new JSONObject().put("off", 1).put("ts", t)), t);
          lps.put(id, new JSONObject().put("off", true).put("t", t));
          continue;
        }
        if (fix == null) continue;
        // Throttling applies only after an actual position push to this ring.
        if (lp != null && !lp.optBoolean("off") && lp.has("t")) {
          double moved = distance(fix.getDouble("lat"), fix.getDouble("lon"), lp.getDouble("lat"), lp.getDouble("lon"));
          long age = t - lp.getLong("t");
          // a changed route flag is pushed at once
          boolean rtChanged = lp.optBoolean("rt", false) != cfg.optBoolean("routeShare", false);
          // Examples on a fix: 30 s after the last push with 25 m moved is sent; with 5 m moved it
          // waits until 4 min. A heartbeat sends once 4 min have passed, whatever the movement.
          if (!rtChanged && (heartbeat ? age < HEARTBEAT_MS : (age < MIN_PUSH_MS || (age < HEARTBEAT_MS && moved < MOVE_M)))) continue;
        }
        JSONObject pos = new JSONObject().put("lat", fix.getDouble("lat")).put("lon", fix.getDouble("lon"))
            .put("acc", fix.optDouble("acc", 0)).put("ts", heartbeat ? t : fix.optLong("ts", t)).put("sp", fix.optDouble("sp", 0));
        batFields(pos);
        fs.put(id, "pos", me(), RgCrypto.encrypt(r.getString("key"), pos), t);
        lps.put(id, new JSONObject().put("t", t).put("lat", fix.getDouble("lat")).put("lon", fix.getDouble("lon"))
            .put("rt", cfg.optBoolean("routeShare", false)));
        st.put("lastOkAt", t).put("lastPushAt", t).put("pushErr", "");
      } catch (Exception e) {
        setError("send: " + e.getMessage());
        // String.valueOf turns a null message into "null" rather than throwing.
        st.put("pushErr", String.valueOf(e.getMessage()));
      }
    }
  }

  /** Wall clock of the last position push. */
  synchronized long lastPushAt() { return st.optLong("lastPushAt", 0); }
  /** Age (ms) of the stored fix, -1 when none. */
  synchronized long fixAgeMs() {
    JSONObject fix = st.optJSONObject("fix");
    // A fix stamped in the future reads as age 0.
    return fix == null ? -1 : Math.max(0, env.now() - fix.optLong("ts", 0));
  }
  /** The GPS holder's last error, empty when none. */
  synchronized void setFixError(String e) {
    try { st.put("fixErr", e == null ? "" : e); } catch (Exception ignored) {}
    save();
  }

  // ============================================================
  // GPS fix in
  // ============================================================
  synchronized void onFix(double lat, double lon, double acc, long ts, double speed) {
    try {
      JSONObject fix = new JSONObject().put("lat", lat).put("lon", lon)
          .put("acc", acc).put("ts", ts).put("sp", speed);
      st.put("fix", fix).put("fixErr", ""); // a delivered fix clears any standing error
      // Without a profile id, only the fix is stored.
      if (me().isEmpty()) { save(); return; }

      // Own day route, saved when a point was added. A failure here must not stop the rest.
      try { if (trackAdd(track(), lat, lon, ts, acc)) env.saveTrack(track().toString()); }
      catch (Exception e) { setError("route: " + e.getMessage()); }

      evaluate(fix);
      pushAll(false);
    } catch (Exception e) { setError("fix: " + e); }
    // Runs even when the steps above failed, using the stored fix.
    try { checkBus(st.getJSONObject("fix")); } catch (Exception e) { setError("bus: " + e.getMessage()); }
    save();
  }

  /**
   * Detects riding one of the configured bus lines: a matching vehicle within BUS_NEAR_M
   * on two polls in a row reports bus_on, three misses in a row report bus_off. Polls at
   * most every BUS_POLL_MS and only while moving or on a bus.
   */
  private void checkBus(JSONObject fix) throws Exception {
    JSONObject b = cfg.optJSONObject("bus");
    JSONArray lines = b == null ? null : b.optJSONArray("lines");
    if (b == null || !b.optBoolean("on", true) || lines == null || lines.length() == 0
        || b.optString("id").isEmpty() || b.optString("secret").isEmpty()
        || ringById(b.optString("ring")) == null || fs == null) {
      // Dropping the bus state means a later re-enable starts with no hits, misses or ride.
      st.remove("bus"); // off or nothing to send to: a later re-enable starts clean
      return;
    }
    JSONObject bs = obj("bus");
    long t = env.now();
    // too soon, or a coarse fix
    if (t - bs.optLong("at", 0) < BUS_POLL_MS || fix.optDouble("acc", 0) > ROUTE_MAX_ACC) return;
    boolean on = bs.optBoolean("on", false);
    double sp = fix.optDouble("sp", 0);
    double lat = fix.getDouble("lat"), lon = fix.getDouble("lon");
    double moved = bs.has("lat") ? distance(lat, lon, bs.getDouble("lat"), bs.getDouble("lon")) : 0;
    // Moving = usable speed, or without speed 150 m since the last check.
    boolean moving = sp >= BUS_MOVING_MS || (sp <= 0 && moved >= 150);
    // Idle and not on a bus: no API call.
    if (!on && !moving) return;
    String key = b.optString("id") + "|" + b.optString("secret") + "|" + b.optString("base");
    // Rebuilt only when id, secret or base change.
    if (busApi == null || !key.equals(busKey)) { busApi = new RgBus(b.optString("base", ""), b.optString("id"), b.optString("secret")); busKey = key; }
    List<String> want = new ArrayList<>();
    for (int i = 0; i < lines.length(); i++) want.add(lines.getString(i));
    // record the poll and position before the call
    bs.put("at", t).put("lat", lat).put("lon", lon);
    RgBus.Vehicle hit = null;
    String hitLine = "";
    double best = BUS_NEAR_M;
    // Vehicles within 400 m are asked for, but only those within BUS_NEAR_M can match.
    for (RgBus.Vehicle v : busApi.near(lat, lon, 400, want, t)) {
      String ours = "";
      // When a vehicle serves several wanted lines, the last one in the list wins.
      for (String w : want) if (RgBus.onLine(v, w)) ours = w;
      double d = distance(lat, lon, v.lat, v.lon);
      if (!ours.isEmpty() && d <= best) { best = d; hit = v; hitLine = ours; }
    }
    if (hit != null) {
      bs.put("hits", bs.optInt("hits", 0) + 1).put("miss", 0);
      // Polls are at least BUS_POLL_MS apart, so a ride is reported after at least 40 s. If
      // busEvent has no recipients, hits keep counting and the event is tried on the next poll.
      if (!on && bs.optInt("hits") >= 2 && busEvent("bus_on", hitLine, hit.direction, b, fix))
        bs.put("on", true).put("line", hitLine).put("dir", hit.direction);
    } else {
      // no matching vehicle near: a miss
      bs.put("miss", bs.optInt("miss", 0) + 1).put("hits", 0);
      // Three misses in a row end the ride, at least 80 s after the first miss.
      if (on && bs.optInt("miss") >= 3 && busEvent("bus_off", bs.optString("line"), bs.optString("dir"), b, fix))
        bs.put("on", false);
    }
  }

  private boolean busEvent(String type, String line, String dir, JSONObject b, JSONObject fix) throws Exception {
    String ringId = b.getString("ring");
    JSONArray notify = new JSONArray();
    JSONObject mem = obj("members").optJSONObject(ringId);
    if (mem != null) { Iterator<String> it = mem.keys(); while (it.hasNext()) { String m = it.next(); if (!m.equals(me())) notify.put(m); } }
    if (notify.length() == 0) return false; // nobody to tell: the state stays and is tried again
    long ts = fix.optLong("ts", env.now());
    JSONObject ev = new JSONObject().put("type", type).put("m", me()).put("mn", myName())
        .put("line", line).put("dir", dir).put("ts", ts).put("notify", notify);
    arr("pending").put(new JSONObject().put("ring", ringId).put("ev", ev).put("ts", ts));
    flushPending();
    return true;
  }

  // ============================================================
  // Polling (events / members and places)
  // ============================================================
  private void pollEvents(JSONObject ring, JSONObject rs) throws Exception {
    for (RgFirestore.Doc d : fs.since(ring.getString("id"), "events", rs.getLong("lastEventTs"))) {
      // The watermark advances even for undecryptable or skipped documents, so they are not
      // fetched again.
      rs.put("lastEventTs", Math.max(rs.getLong("lastEventTs"), d.ts)); // advance even on skip
      JSONObject e = RgCrypto.decrypt(ring.getString("key"), d.blob);
      if (e == null || e.optString("m").equals(me())) continue;           // bad key / own event
      // Age uses the event's own ts, falling back to the document's.
      if (env.now() - e.optLong("ts", d.ts) > OLD_EVENT_MS) continue;     // never older than 6 h
      JSONArray n = e.optJSONArray("notify");
      boolean forMe = false;
      for (int i = 0; n != null && i < n.length(); i++) if (n.getString(i).equals(me())) forMe = true;
      // Only events that list my id are shown.
      if (!forMe) continue;

      if ("sos".equals(e.optString("type")) || "sos_ok".equals(e.optString("type"))) { handleSos(ring, e); continue; }
      if ("bat_low".equals(e.optString("type"))) {
        notifyUser(tr("ev_bat_low", "{name}'s battery is at {pct} %", "name", e.optString("mn", "?"),
            "pct", String.valueOf(e.optInt("pct", 0))),
            ring.optString("name") + " · " + fmtTime(e.optLong("ts", d.ts)));
        continue;
      }
      if ("msg".equals(e.optString("type"))) { notifyUser(tr("msg_title", "Message from {name}", "name", e.optString("mn", "?")), e.optString("text", "")); continue; }
      if (e.optString("type").startsWith("bus_")) {
        boolean on = "bus_on".equals(e.optString("type"));
        String dir = e.optString("dir", "");
        notifyUser((on ? tr("ev_bus_on", "{name} is on bus {line}", "name", e.optString("mn", "?"),
            "line", e.optString("line", "?"), "dir", dir) : tr("ev_bus_off", "{name} left bus {line}",
            "name", e.optString("mn", "?"), "line", e.optString("line", "?"), "dir", dir)) + (on && !dir.isEmpty() ? " → " + dir : ""),
            ring.optString("name") + " · " + fmtTime(e.optLong("ts", d.ts)));
        continue;
      }
      // Any type not handled above is shown as a leave.
      boolean arrive = "arrive".equals(e.optString("type"));
      notifyUser((arrive ? tr("ev_arrived", "{name} arrived at {place}", "name",
              e.optString("mn", "?"), "place", e.optString("pn", "?"))
              : tr("ev_left", "{name} left {place}", "name", e.optString("mn", "?"), "place", e.optString("pn", "?"))),
          ring.optString("name") + " · " + fmtTime(e.optLong("ts", d.ts)));
    }
  }

  /**
   * Re-reads the ring's members and, for a GPS ring, its places.
   */
  private void refreshFull(JSONObject ring, JSONObject rs) throws Exception {
    String id = ring.getString("id"), key = ring.getString("key");
    JSONObject mem = new JSONObject();
    for (RgFirestore.Doc d : fs.list(id, "members")) {
      JSONObject o = RgCrypto.decrypt(key, d.blob);
      // Undecryptable documents are left out.
      if (o != null) mem.put(d.id, o);
    }
    JSONArray pois = new JSONArray();
    // places only for a GPS ring
    if (gps(ring)) for (RgFirestore.Doc d : fs.list(id, "pois")) {
      JSONObject o = RgCrypto.decrypt(key, d.blob);
      if (o != null) pois.put(o);
    }
    // Replaced wholesale, so removed members and places disappear.
    obj("members").put(id, mem);
    obj("ringPois").put(id, pois);
    rs.put("lastFull", env.now());
  }

  // ============================================================
  // Appointments — polling
  // ============================================================
  private void pollAppts(JSONObject ring, JSONObject rs) throws Exception {
    String id = ring.getString("id"), key = ring.getString("key");
    JSONObject all = obj("appts");
    JSONObject mine = all.optJSONObject(id);
    if (mine == null) { mine = new JSONObject(); all.put(id, mine); }
    long last = rs.optLong("lastApptTs", 0);
    // A zero lastApptPoll marks the first poll of this ring.
    boolean initial = rs.optLong("lastApptPoll", 0) == 0;     // first poll of this ring
    // Re-reads from 30 s before the watermark to catch docs stamped slightly earlier;
    // keeps reading while a full page (100) advanced the watermark.
    for (int round = 0; round < 20; round++) {
      // Example: watermark 100000 reads from 70000. Documents read again are simply applied again.
      List<RgFirestore.Doc> docs = fs.since(id, "appts", Math.max(0, last - 30000));
      boolean fresh = false;
      for (RgFirestore.Doc d : docs) {
        if (d.ts > last) { last = d.ts; fresh = true; }
        JSONObject o = RgCrypto.decrypt(key, d.blob);
        if (o == null) continue;
        // A "del" tombstone removes the appointment. Only documents with k "appt" are stored.
        if (o.optInt("del", 0) == 1) mine.remove(d.id);
        else if ("appt".equals(o.optString("k"))) mine.put(d.id, o);
      }
      // Stops on a short page, or on a page that did not move the watermark, after at most 20
      // rounds.
      if (docs.size() < 100 || !fresh) break;
    }
    // first poll: existing changes count as already announced
    if (initial) {
      JSONObject ann = obj("ann");
      Iterator<String> it = mine.keys();
      while (it.hasNext()) {
        String aid = it.next();
        long u = mine.getJSONObject(aid).optLong("u", 0);
        // Existing appointments are marked with their current change, so checkAnnounce does not
        // announce them on a first install.
        if (u > 0) ann.put(id + ":" + aid, u);
      }
    }
    rs.put("lastApptTs", last).put("lastApptPoll", env.now());
  }

  /** "1 h 30 min": days and hours, minutes only under a day. */
  private String remain(long min) {
    min = Math.max(0, min);
    // Examples: 90 → "1 h 30 min"; 2000 → "1 d 9 h"; 0 → "0 min".
    long d = min / 1440, h = (min % 1440) / 60, m = min % 60;
    List<String> p = new ArrayList<>();
    if (d > 0) p.add(tr("lead_d", "{n} d", "n", String.valueOf(d)));
    if (h > 0) p.add(tr("lead_h", "{n} h", "n", String.valueOf(h)));
    if (d == 0 && (m > 0 || p.isEmpty())) p.add(tr("lead_min", "{n} min", "n", String.valueOf(m)));
    return String.join(" ", p);
  }

  /**
   * Lead set kept for one occurrence: the app's snooze from config first, then this
   * device's snoozeOff. {@code null} = nothing saved, all leads apply.
   */
  private JSONArray snoozeKeep(String key) {
    JSONObject sn = cfg.optJSONObject("snooze");          // from the app's config
    // The app's entry wins over this device's. A present key with a non-array value yields an
    // empty set, muting every lead.
    if (sn != null && sn.has(key)) {
      JSONArray k = sn.optJSONArray(key);
      return k == null ? new JSONArray() : k;
    }
    JSONObject off = st.optJSONObject("snoozeOff");       // engine's own
    if (off != null && off.has(key)) {
      JSONArray k = off.optJSONArray(key);
      return k == null ? new JSONArray() : k;
    }
    return null;
  }

  /**
   * Mutes the remaining reminders of one occurrence by storing an empty keep set for it.
   */
  synchronized void snoozeOff(String key) {
    // The key is ringId:appointmentId:occurrence ms. checkReminders drops it once the occurrence
    // is 2 days past.
    try { obj("snoozeOff").put(key, new JSONArray()); save(); }
    catch (Exception e) { setError("snooze: " + e); }
  }

  /** True when the array holds v. */
  private static boolean has(JSONArray a, long v) {
    for (int i = 0; a != null && i < a.length(); i++) if (a.optLong(i) == v) return true;
    return false;
  }

  /** All-day appointments show the date only, never a misleading 00:00. */
  private String whenText(JSONObject a, long s) {
    // Dates use the default time zone.
    return a.optBoolean("ad", false) ? new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(s)) : fmtTime(s);
  }

  /**
   * Reminders. Each lead of each occurrence fires once (fired keys are the double-fire
   * guard); per occurrence the effective set is the saved one (snoozeKeep) or all leads.
   * Fired keys older than 3 days and saved snoozes of occurrences more than 2 days past
   * are pruned.
   */
  private void checkReminders() throws Exception {
    JSONObject all = obj("appts");
    JSONObject fired = obj("fired");
    long now = env.now();
    String me = me();
    JSONArray rings = cfg.optJSONArray("rings");
    for (int i = 0; rings != null && i < rings.length(); i++) {
      String rid = rings.getJSONObject(i).getString("id");
      JSONObject mine = all.optJSONObject(rid);
      if (mine == null) continue;
      Iterator<String> it = mine.keys();
      while (it.hasNext()) {
        String aid = it.next();
        JSONObject a = mine.getJSONObject(aid);
        List<Long> leads = effectiveLeads(a);
        // No leads means no reminders.
        if (leads.isEmpty()) continue;
        if (!inSet(a.opt("who"), me)) continue;   // not addressed to me
        // Example: a longest lead of 1440 looks 24 h ahead. Looking 1 h back keeps "now" reminders
        // possible up to an hour after the start.
        List<Long> occ = occurrences(a, now - 3600000, now + leads.get(0) * 60000);
        for (long s : occ) {
          String base = rid + ":" + aid + ":" + s, pick = null;
          JSONArray keep = snoozeKeep(base);
          long best = -1;                             // most urgent due lead not yet fired
          for (long lead : leads) {
            if (keep != null && !has(keep, lead)) continue;   // disabled for this occurrence
            String k = base + ":" + lead;
            // Every due lead is marked fired, but only the smallest is shown. After a gap, leads
            // 60 and 30 both due produce only "In 30 min".
            if (s - lead * 60000 <= now && now <= s + 3600000 && !fired.has(k)) {
              fired.put(k, now);
              if (best < 0 || lead < best) { best = lead; pick = k; }
            }
          }
          if (pick == null) continue;                 // nothing due
          // Rounded minutes. A start less than 30 s away counts as now.
          long left = Math.round((s - now) / 60000d);
          String msg = left <= 0 ? tr("rem_now", "Now · {when}", "when", whenText(a, s))
              : tr("rem_in", "In {lead} · {when}", "lead", remain(left), "when", whenText(a, s));
          notifyKey(a.optString("t", "?"), msg, base); // keyed by occurrence, not by lead
        }
      }
    }
    // prune fired memory older than 3 days
    Iterator<String> fk = fired.keys();
    List<String> old = new ArrayList<>();
    while (fk.hasNext()) { String k = fk.next(); if (now - fired.optLong(k) > 3 * DAY) old.add(k); }
    for (String k : old) fired.remove(k);
    // prune stale device-local saved snoozes (occurrence far in the past)
    JSONObject off = obj("snoozeOff");
    Iterator<String> ok = off.keys();
    List<String> gone = new ArrayList<>();
    while (ok.hasNext()) {
      String k = ok.next();
      String[] p = k.split(":");
      // p[2] is the occurrence start in ms. Keys with fewer than three parts are dropped.
      if (p.length < 3 || Long.parseLong(p[2]) < now - 2 * DAY) gone.add(k);
    }
    for (String k : gone) off.remove(k);
  }

  /**
   * Announces new and changed appointments by others that include me, once per change
   * and only when a future occurrence exists.
   */
  private void checkAnnounce() throws Exception {
    JSONObject all = obj("appts");
    JSONObject ann = obj("ann");
    long now = env.now();
    String me = me();
    JSONArray rings = cfg.optJSONArray("rings");
    for (int i = 0; rings != null && i < rings.length(); i++) {
      String rid = rings.getJSONObject(i).getString("id");
      JSONObject mine = all.optJSONObject(rid);
      if (mine == null) continue;
      Iterator<String> it = mine.keys();
      while (it.hasNext()) {
        String aid = it.next();
        JSONObject a = mine.getJSONObject(aid);
        long u = a.optLong("u", 0);
        String k = rid + ":" + aid;
        // Skips undated appointments, my own, those not for me, and versions already announced.
        if (u <= 0 || me.equals(a.optString("by")) || !inSet(a.opt("who"), me)
            || ann.optLong(k, -1) == u) continue;
        // wait ANNOUNCE_DELAY_MS after the change so quick edits settle first
        if (now - u < ANNOUNCE_DELAY_MS) continue;
        boolean known = ann.has(k);
        // Marked before the future check, so appointments with only past occurrences are never
        // retried.
        ann.put(k, u);
        // 400 days covers a yearly rule's next occurrence.
        List<Long> next = occurrences(a, now, now + 400 * DAY);
        if (next.isEmpty()) continue;
        JSONObject mem = obj("members").optJSONObject(rid);
        JSONObject by = mem == null ? null : mem.optJSONObject(a.optString("by"));
        notifyUser(known ? tr("appt_changed", "Changed: {title}", "title", a.optString("t", "?"))
                : tr("appt_new", "New: {title}", "title", a.optString("t", "?")),
            whenText(a, next.get(0)) + " · " + (by != null ? by.optString("name", "?") : "?"));
      }
    }
  }

  /**
   * Silence alert: a ring member whose position is older than silentMin minutes is
   * reported once per position. Checked at most every 2 min.
   */
  private void checkSilence() throws Exception {
    long lim = cfg.optLong("silentMin", 0) * 60000;
    // silentMin is in minutes, and 0 disables the alert. lastSilentPoll throttles even when a ring
    // read fails.
    if (lim <= 0 || env.now() - st.optLong("lastSilentPoll", 0) < SILENT_POLL_MS) return;
    st.put("lastSilentPoll", env.now());
    JSONObject seen = obj("silentSeen");
    JSONArray rings = cfg.optJSONArray("rings");
    for (int i = 0; rings != null && i < rings.length(); i++) {
      JSONObject ring = rings.getJSONObject(i);
      if (!gps(ring)) continue;                 // GPS rings only
      JSONObject mem = obj("members").optJSONObject(ring.getString("id"));
      for (RgFirestore.Doc d : fs.list(ring.getString("id"), "pos")) {
        if (d.id.equals(me())) continue;
        JSONObject p = RgCrypto.decrypt(ring.getString("key"), d.blob);
        // Members that switched sharing off are not reported.
        if (p == null || p.optInt("off", 0) == 1) continue;
        long age = env.now() - p.optLong("ts", 0);
        String k = ring.getString("id") + ":" + d.id;
        // Stores the reported position's ts, so a member who stays silent is reported once. A new
        // position that then goes stale is reported again.
        if (age > lim && seen.optLong(k, -1) != p.optLong("ts", 0)) {
          seen.put(k, p.optLong("ts", 0)); // once per position state
          JSONObject m = mem == null ? null : mem.optJSONObject(d.id);
          notifyUser(tr("silent_alert", "{name} has not reported for {n} min", "name", m != null ? m.optString("name", "?") : "?",
              "n", String.valueOf(age / 60000)),
              ring.optString("name") + " · " + tr("last_seen", "last seen") + " " + fmtTime(p.optLong("ts", 0)));
        }
      }
    }
  }

  // ============================================================
  // Periodic tick
  // ============================================================
  synchronized void tick() {
    try { st.put("tickAt", env.now()); } catch (Exception ignored) {}
    // Without a backend or profile id, only the tick time is saved.
    if (fs == null || me().isEmpty()) { save(); return; } // not configured yet
    try {
      // Outgoing items are queued before the flush, so they are sent in the same tick.
      takeOut();        // app → ring
      flushPending();

      pushAll(true);    // heartbeat
      pushRoutes();
      JSONArray rings = cfg.optJSONArray("rings");
      JSONObject ringSt = obj("ringSt");
      boolean allOk = true;
      for (int i = 0; rings != null && i < rings.length(); i++) {
        JSONObject ring = rings.getJSONObject(i);
        JSONObject rs = ringSt.getJSONObject(ring.getString("id"));
        try {
          pollEvents(ring, rs);
          if (env.now() - rs.optLong("lastApptPoll", 0) > APPT_POLL_MS) pollAppts(ring, rs);
          // Members and places are refreshed every FULL_MS, or at once after lastFull is reset to
          // 0.
          if (env.now() - rs.optLong("lastFull", 0) > FULL_MS) refreshFull(ring, rs);
        } catch (Exception e) { allOk = false; setError("read: " + e.getMessage()); }
      }
      checkSilence();
      checkReminders();
      checkAnnounce();
      checkBatLow();
      pruneSos();
      pruneMyEvents();
      // Reset only when every ring read in this tick succeeded.
      if (allOk) { st.put("lastError", ""); st.put("lastOkAt", env.now()); }
      // re-check places with the latest stored fix (place lists may have changed)
      JSONObject fix = st.optJSONObject("fix");
      if (fix != null) evaluate(fix);
    } catch (Exception e) { setError("tick: " + e.getMessage()); }
    save();
  }

  /** Persists the state through {@link Env#save}. */
  private void save() {
    try {
      // keep the current auth credential
      if (fs != null && fs.authChanged) {
        // Persisted so that applyConfig hands it to the next client.
        if (fs.auth != null) st.put("auth", fs.auth); else st.remove("auth");
        fs.authChanged = false;
      }
      // trim the journal to what the app has NOT acked yet before persisting
      long acked = env.acked();
      JSONArray j = arr("journal");
      JSONArray keep = new JSONArray();
      // Journal entries the app has acknowledged are not persisted.
      for (int i = 0; i < j.length(); i++) if (j.getJSONObject(i).getLong("seq") > acked) keep.put(j.get(i));
      st.put("journal", keep);
      env.save(st.toString());
    } catch (Exception ignored) {}
  }

  // ============================================================
  // State snapshot
  // ============================================================
  /** State for the app: unacked journal, place states, last error and success, snoozeOff,
   *  SOS entries, ids of outgoing items already taken, and the last fix. */
  synchronized JSONObject snapshot() {
    try {
      long acked = env.acked();
      JSONArray j = arr("journal");
      JSONArray out = new JSONArray();
      for (int i = 0; i < j.length(); i++)
        if (j.getJSONObject(i).getLong("seq") > acked) out.put(j.get(i));

      // poiState, snoozeOff and sos are the live state objects, so mutating them changes engine
      // state.
      JSONObject s = new JSONObject()
          .put("journal", out)
          .put("poiState", obj("poiState"))
          .put("lastError", st.optString("lastError", ""))
          .put("lastOkAt", st.optLong("lastOkAt", 0))
          .put("snoozeOff", obj("snoozeOff"));
      // names() is null for an empty object.
      JSONArray taken = obj("outTaken").names();
      s.put("sos", obj("sos")).put("sosSentIds", taken == null ? new JSONArray() : taken);
      if (st.optJSONObject("fix") != null) s.put("fix", st.getJSONObject("fix"));
      return s;
    } catch (Exception e) { return new JSONObject(); }
  }
}
