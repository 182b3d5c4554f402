/*
 * Keeps documents in a TreeMap by full name and tokens in two maps; each reply is built under the
 * instance lock.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Firestore's REST API and its anonymous sign-up and token refresh, for tests:
 * an in-memory document store on 127.0.0.1. It serves what the app's client calls: sign-up,
 * refresh, commit (update and delete writes), create in a collection with a new id, list of a
 * collection in pages, and runQuery on one collection with a GREATER_THAN filter on an integer
 * field, ascending order and a limit. Every document call needs an id token it issued and that
 * has not expired (401 otherwise). Give the client {@link #base} as both "base" and "authBase".
 */
public final class FirestoreStub extends StubHttp {
    private static final long TOKEN_MS = 3600000;
    private final String apiKey;
    private final Map<String, Long> idTokens = new HashMap<>();        // token -> expires at
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> uid
    private final TreeMap<String, JSONObject> docs = new TreeMap<>();  // full name -> document

    public FirestoreStub(String apiKey) throws IOException { this.apiKey = apiKey; }

    /** Lets every id token issued so far expire, as an hour passing would. */
    public synchronized void expireTokens() {
        for (Map.Entry<String, Long> e : idTokens.entrySet()) e.setValue(0L);
    }

    @Override
    synchronized Reply answer(String method, String path, Map<String, List<String>> q,
                              HttpExchange ex, String body) throws Exception {
        boolean refreshing = path.startsWith("/v1/token");
        if (refreshing || path.startsWith("/v1/accounts:signUp")) {
            if (!apiKey.equals(first(q, "key")))
                return new Reply(400, "{\"error\":{\"message\":\"API key not valid\"}}");
            String uid, refresh;
            if (refreshing) {
                refresh = first(params(body), "refresh_token");
                uid = refresh == null ? null : refreshTokens.get(refresh);
                if (uid == null) return new Reply(400, "{\"error\":{\"message\":\"INVALID_REFRESH_TOKEN\"}}");
            } else {
                uid = UUID.randomUUID().toString().replace("-", "");
                refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, uid);
            }
            String id = UUID.randomUUID().toString();
            idTokens.put(id, System.currentTimeMillis() + TOKEN_MS);
            String life = String.valueOf(TOKEN_MS / 1000);
            JSONObject r = refreshing
                ? new JSONObject().put("id_token", id).put("refresh_token", refresh)
                    .put("expires_in", life).put("user_id", uid)
                : new JSONObject().put("idToken", id).put("refreshToken", refresh)
                    .put("expiresIn", life).put("localId", uid);
            return new Reply(200, r.toString());
        }
        if (!path.startsWith("/v1/projects/") || !path.contains("/databases/(default)/documents"))
            return new Reply(404, "{}");
        Long exp = idTokens.get(bearer(ex));
        if (exp == null || exp < System.currentTimeMillis())
            return new Reply(401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
        String name = path.substring("/v1/".length());
        if (name.endsWith(":commit")) return commit(new JSONObject(body));
        if (name.endsWith(":runQuery"))
            return runQuery(name.substring(0, name.length() - ":runQuery".length()),
                new JSONObject(body).getJSONObject("structuredQuery"));
        if (method.equals("POST")) {
            // Created documents hold only name and fields, whereas Firestore also returns
            // createTime and updateTime.
            JSONObject d = new JSONObject().put("name", name + "/" + newId())
                .put("fields", new JSONObject(body).optJSONObject("fields"));
            docs.put(d.getString("name"), d);
            return new Reply(200, d.toString());
        }
        if (method.equals("GET")) return list(name, q);
        return new Reply(404, "{}");
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private Reply commit(JSONObject req) throws Exception {
        JSONArray writes = req.getJSONArray("writes"), results = new JSONArray();
        for (int i = 0; i < writes.length(); i++) {
            JSONObject w = writes.getJSONObject(i);
            if (w.has("update")) {
                JSONObject u = w.getJSONObject("update");
                // Any updateMask is ignored, so an update always replaces the whole document;
                // Firestore with a mask changes only the listed fields.
                docs.put(u.getString("name"), new JSONObject().put("name", u.getString("name"))
                    .put("fields", u.optJSONObject("fields")));
            } else docs.remove(w.getString("delete"));
            results.put(new JSONObject());
        }
        return new Reply(200, new JSONObject().put("writeResults", results).toString());
    }

    /** The documents directly in the collection, in name order. */
    private List<JSONObject> children(String collection) {
        List<JSONObject> out = new ArrayList<>();
        String prefix = collection + "/";
        for (Map.Entry<String, JSONObject> e : docs.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            if (e.getKey().indexOf('/', prefix.length()) < 0) out.add(e.getValue());
        }
        return out;
    }

    private Reply list(String collection, Map<String, List<String>> q) throws Exception {
        String size = first(q, "pageSize"), after = first(q, "pageToken");
        int max = size == null ? 300 : Integer.parseInt(size);
        JSONArray page = new JSONArray();
        JSONObject r = new JSONObject();
        for (JSONObject d : children(collection)) {
            if (after != null && d.getString("name").compareTo(after) <= 0) continue;
            // The page token is the name of the page's last document, unlike Firestore's opaque
            // page tokens.
            if (page.length() == max) { r.put("nextPageToken", page.getJSONObject(max - 1).getString("name")); break; }
            page.put(d);
        }
        if (page.length() > 0) r.put("documents", page);
        return new Reply(200, r.toString());
    }

    private static long intField(JSONObject doc, String field) {
        JSONObject f = doc.optJSONObject("fields");
        JSONObject v = f == null ? null : f.optJSONObject(field);
        return v == null ? Long.MIN_VALUE : Long.parseLong(v.optString("integerValue", "0"));
    }

    private Reply runQuery(String parent, JSONObject sq) throws Exception {
        String coll = sq.getJSONArray("from").getJSONObject(0).getString("collectionId");
        List<JSONObject> hits = new ArrayList<>();
        JSONObject ff = sq.has("where") ? sq.getJSONObject("where").getJSONObject("fieldFilter") : null;
        for (JSONObject d : children(parent + "/" + coll)) {
            if (ff != null) {
                if (!"GREATER_THAN".equals(ff.getString("op")))
                    throw new IllegalArgumentException("op " + ff.getString("op"));
                long v = intField(d, ff.getJSONObject("field").getString("fieldPath"));
                if (!(v > Long.parseLong(ff.getJSONObject("value").getString("integerValue")))) continue;
            }
            hits.add(d);
        }
        JSONObject order = sq.has("orderBy") ? sq.getJSONArray("orderBy").getJSONObject(0) : null;
        if (order != null) {
            String f = order.getJSONObject("field").getString("fieldPath");
            // A document without the order field sorts first here, as Long.MIN_VALUE, while
            // Firestore leaves documents that lack the orderBy field out of the results.
            Comparator<JSONObject> c = Comparator.comparingLong(d -> intField(d, f));
            hits.sort("DESCENDING".equals(order.optString("direction")) ? c.reversed() : c);
        }
        int limit = sq.optInt("limit", Integer.MAX_VALUE);
        JSONArray out = new JSONArray();
        for (int i = 0; i < hits.size() && i < limit; i++)
            out.put(new JSONObject().put("document", hits.get(i)).put("readTime", "now"));
        if (out.length() == 0) out.put(new JSONObject().put("readTime", "now"));
        return new Reply(200, out.toString());
    }
}
