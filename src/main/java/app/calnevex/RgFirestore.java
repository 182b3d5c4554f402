/*
 * Reads and writes Firestore documents over the REST API under an anonymous Firebase Auth
 * identity; each document sits at rings/{ring}/{coll}/{id} and holds a string blob and an integer
 * ts. Every data method goes through call(), which takes a bearer from token() and, on a first 401
 * or 403, drops the identity and retries once. token() reuses the cached id token until two
 * minutes before exp, then tries a refresh, then falls back to a new anonymous sign-up, and sets
 * authChanged so the owner can persist auth. The Http seam carries each exchange, and Clock
 * supplies the time used for expiry.
 */
package app.calnevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Anonymous auth + a flat Firestore REST client. This class only
 *  moves bytes and keeps tokens. */
final class RgFirestore {
    /**
     * The body is the response or error stream decoded as UTF-8, or an empty string when the
     * server sent no stream.
     */
    static final class Resp { final int status; final String body;
        Resp(int s, String b) { status = s; body = b; } }

    /** Transport seam: one HTTP exchange. bearer null = no auth header.
     *  contentType is sent only with a body. Errors are thrown IOExceptions. */
    interface Http {
        Resp call(String method, String url, String bearer, String contentType,
                  String body) throws IOException;
    }
    /**
     * Unlike http, the constructor gives clock no default, so token() needs one supplied.
     */
    interface Clock { long now(); }

    /**
     * id is the last segment of the document name; blob and ts fall back to an empty string and 0
     * when their fields are absent.
     */
    static final class Doc {
        final String id, blob; final long ts;
        Doc(String i, String b, long t) { id = i; blob = b; ts = t; } }

    /** Production transport. */
    static final class Net implements Http {
        @Override public Resp call(String method, String url, String bearer,
                                   String ct, String body) throws IOException {
            // Each call opens its own connection, and the finally block disconnects it even when a
            // write or read throws.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setRequestMethod(method);
                c.setConnectTimeout(20000);
                c.setReadTimeout(25000);
                if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
                // GET requests pass a null body, so they send neither a Content-Type nor any
                // output.
                if (body != null) {
                    c.setRequestProperty("Content-Type", ct);
                    c.setDoOutput(true);
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                // Statuses of 400 and above read the error stream so the server's message reaches
                // Resp; that stream may be null, hence the check below.
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[4096]; int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    is.close();
                }
                return new Resp(code, new String(bo.toByteArray(), StandardCharsets.UTF_8));
            } finally { c.disconnect(); }
        }
    }

    /**
     * Set whenever token() issues a new token or call() discards auth; nothing here resets it.
     */
    boolean authChanged = false;   // auth.json must be rewritten
    private final String apiKey, projectId, base, authBase, tokenBase;
    private final Http http;
    private final Clock clock;
    /**
     * exp is in Clock milliseconds, computed as now plus the server's lifetime in seconds times
     * 1000.
     */
    JSONObject auth;   // { idToken, refreshToken, exp }

    RgFirestore(String apiKey, String projectId, String baseOverride,
                String authOverride, Http http, Clock clock, JSONObject cached) {
        this.apiKey = apiKey;
        this.projectId = projectId;
        this.http = http != null ? http : new Net();
        this.clock = clock;
        this.auth = cached;
        this.base = (baseOverride != null && !baseOverride.isEmpty()
            ? baseOverride : "https://firestore.googleapis.com")
            + "/v1/projects/" + enc(projectId) + "/databases/(default)/documents";
        // A single override replaces both the sign-up host and the token-refresh host.
        this.authBase = authOverride != null && !authOverride.isEmpty()
            ? authOverride : "https://identitytoolkit.googleapis.com";
        this.tokenBase = authOverride != null && !authOverride.isEmpty()
            ? authOverride : "https://securetoken.googleapis.com";
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String cut(String s) {
        return s == null ? "" : (s.length() > 160 ? s.substring(0, 160) : s); }

    /**
     * Writes sent to :commit need the full resource name rather than a URL; path must start with
     * "/".
     */
    private String docName(String path) { // absolute resource name
        return "projects/" + projectId + "/databases/(default)/documents" + path;
    }

    /** Valid id token: cached, else refreshed, else a fresh anonymous
     *  sign-up. The caller must persist `auth` when this changes it. */
    synchronized String token() throws Exception {
        long now = clock.now();
        // The two-minute margin counts a nearly expired token as expired: with now 1,000,000 and
        // exp 1,100,000, the check fails and a refresh follows.
        if (auth != null && auth.optLong("exp") > now + 120000L) return auth.getString("idToken");
        if (auth != null && auth.has("refreshToken")) {
            Resp r = http.call("POST", tokenBase + "/v1/token?key=" + enc(apiKey), null,
                "application/x-www-form-urlencoded",
                "grant_type=refresh_token&refresh_token=" + enc(auth.getString("refreshToken")));
            // The refresh endpoint answers with snake_case keys; an expires_in of "3600" gives exp
            // = now + 3,600,000.
            if (r.status / 100 == 2) {
                JSONObject t = new JSONObject(r.body);
                auth = new JSONObject().put("idToken", t.getString("id_token"))
                    .put("refreshToken", t.getString("refresh_token"))
                    .put("exp", now + Long.parseLong(t.getString("expires_in")) * 1000L);
            } else auth = null;   // refresh failed → sign up again
        }
        // Reached with no cached identity or after a failed refresh; sign-up answers with
        // camelCase keys, and a non-2xx status throws with the body cut to 160 characters.
        if (auth == null) {
            Resp r = http.call("POST", authBase + "/v1/accounts:signUp?key=" + enc(apiKey),
                null, "application/json", "{\"returnSecureToken\":true}");
            if (r.status / 100 != 2)
                throw new IOException("auth " + r.status + " " + cut(r.body));
            JSONObject t = new JSONObject(r.body);
            auth = new JSONObject().put("idToken", t.getString("idToken"))
                .put("refreshToken", t.getString("refreshToken"))
                .put("exp", now + Long.parseLong(t.getString("expiresIn")) * 1000L);
        }
        // Every path that gets here has replaced the token, so the owner must store auth again.
        authChanged = true;
        return auth.getString("idToken");
    }

    /** JSON Firestore call with one token-refresh retry on 401/403. */
    private JSONObject call(String method, String url, String body) throws Exception {
        // Only attempt 0 may retry; a second 401 or 403 falls through to the non-2xx throw below.
        for (int attempt = 0; ; attempt++) {
            Resp r = http.call(method, url, token(), "application/json", body);
            if ((r.status == 401 || r.status == 403) && attempt == 0) {
                // With auth null, token() skips the refresh and signs up again, so the retry runs
                // under a new anonymous identity.
                auth = null; authChanged = true; continue;
            }
            // A missing resource on GET means "no data" and returns null; other methods throw on
            // 404.
            if (r.status == 404 && method.equals("GET")) return null;
            if (r.status / 100 != 2)
                throw new IOException("server " + r.status + " " + cut(r.body));
            String json = r.body == null ? "" : r.body.trim();
            if (json.isEmpty()) return new JSONObject();
            // runQuery answers with a JSON array, which is wrapped as {"a": [...]} so since() can
            // read it; an empty body becomes an empty object.
            return new JSONObject(json.startsWith("[") ? "{\"a\":" + json + "}" : json);
        }
    }

    /**
     * Uses Firestore typed values; the REST encoding carries integerValue as a decimal string.
     */
    private static JSONObject fields(String blob, long ts) throws Exception {
        return new JSONObject()
            .put("blob", new JSONObject().put("stringValue", blob))
            .put("ts", new JSONObject().put("integerValue", String.valueOf(ts)));
    }

    private static Doc doc(JSONObject d) {
        String name = d.optString("name", "");
        JSONObject f = d.optJSONObject("fields");
        // A name without any slash gives lastIndexOf -1, so the whole name becomes the id.
        String id = name.substring(name.lastIndexOf('/') + 1), blob = "";
        long ts = 0;
        if (f != null) {   // either field may be missing
            JSONObject b = f.optJSONObject("blob"), t = f.optJSONObject("ts");
            if (b != null) blob = b.optString("stringValue", "");
            // A non-numeric integerValue makes parseLong throw, which fails the whole list or
            // query.
            if (t != null) ts = Long.parseLong(t.optString("integerValue", "0"));
        }
        return new Doc(id, blob, ts);
    }

    /** Upsert a known id via POST :commit with an update write of blob/ts. */
    void put(String ring, String coll, String id, String blob, long ts) throws Exception {
        // An update write without a field mask replaces the document's fields with blob and ts,
        // and creates the document if it does not exist.
        JSONObject w = new JSONObject().put("update", new JSONObject()
            .put("name", docName("/rings/" + ring + "/" + coll + "/" + id))
            .put("fields", fields(blob, ts)));
        call("POST", base + ":commit", new JSONObject().put("writes",
            new JSONArray().put(w)).toString());
    }

    /** Create; returns the server-assigned id. */
    String add(String ring, String coll, String blob, long ts) throws Exception {
        // A POST to the collection URL lets the server pick the id, which is the last segment of
        // the returned name.
        JSONObject d = call("POST", base + "/rings/" + ring + "/" + coll,
            new JSONObject().put("fields", fields(blob, ts)).toString());
        String name = d.getString("name");
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** Hard delete via POST :commit. */
    void del(String ring, String coll, String id) throws Exception {
        JSONObject w = new JSONObject().put("delete",
            docName("/rings/" + ring + "/" + coll + "/" + id));
        call("POST", base + ":commit", new JSONObject().put("writes",
            new JSONArray().put(w)).toString());
    }

    /** Full load of a collection in pages of 100. */
    List<Doc> list(String ring, String coll) throws Exception {
        List<Doc> out = new ArrayList<>();
        // An empty token asks for the first page; the loop ends when a response carries no
        // nextPageToken or a 404 returns null.
        String page = "";
        do {
            String url = base + "/rings/" + ring + "/" + coll + "?pageSize=100"
                + (page.isEmpty() ? "" : "&pageToken=" + enc(page));
            JSONObject r = call("GET", url, null);
            JSONArray a = r == null ? null : r.optJSONArray("documents");
            for (int i = 0; a != null && i < a.length(); i++) out.add(doc(a.getJSONObject(i)));
            page = r == null ? "" : r.optString("nextPageToken", "");
        } while (!page.isEmpty());
        return out;
    }

    /** Incremental poll: up to 100 docs with ts above a watermark, via
     *  runQuery on the ts field, oldest first. */
    List<Doc> since(String ring, String coll, long ts) throws Exception {
        // Filters ts strictly above the watermark, oldest first, 100 at most; passing the largest
        // ts returned fetches the next batch.
        JSONObject q = new JSONObject().put("structuredQuery", new JSONObject()
            .put("from", new JSONArray().put(new JSONObject().put("collectionId", coll)))
            .put("where", new JSONObject().put("fieldFilter", new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "ts"))
                .put("op", "GREATER_THAN")
                .put("value", new JSONObject().put("integerValue", String.valueOf(ts)))))
            .put("orderBy", new JSONArray().put(new JSONObject()
                .put("field", new JSONObject().put("fieldPath", "ts"))
                .put("direction", "ASCENDING")))
            .put("limit", 100));
        // The query runs under rings/{ring}, so only the direct child collection named coll is
        // searched.
        JSONObject r = call("POST", base + "/rings/" + ring + ":runQuery", q.toString());
        List<Doc> out = new ArrayList<>();
        JSONArray a = r == null ? null : r.optJSONArray("a");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject e = a.getJSONObject(i);
            // runQuery can return rows holding only a readTime, for example when nothing matches.
            if (e.has("document")) out.add(doc(e.getJSONObject("document")));   // skip rows without a document
        }
        return out;
    }
}
