/*
 * Fetches vehicle positions inside a bounding box through a swappable transport, caching a
 * client-credentials token in each instance. near builds the query, gets a token from token(),
 * retries once with a forced refresh on 401 and parses the JSON into Vehicle objects. onLine then
 * matches those vehicles against a line token. The static net field is shared by all instances.
 */
package app.calnevex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vehicle positions from the Västtrafik API — token cached, a 401 triggers
 * exactly one refresh.
 */
final class RgBus {

    /**
     * Returns the status code as a string and the response body; UrlNet is the default
     * implementation.
     */
    interface Net {
        /** (method, url, authorization, contentType, body-or-null) → [status, body] */
        String[] call(String method, String url, String authorization,
                      String contentType, String body) throws IOException;
    }

    /**
     * Text fields default to empty strings so that onLine can trim them without null checks.
     */
    static final class Vehicle {
        double lat;
        double lon;
        String line = "";
        String name = "";
        String direction = "";
    }

    /** Line-token match like "8"/"110": boundary match of trimmed+lowercased
     *  line designation OR vehicle name — "8" must not match "18"/"38N". */
    static boolean onLine(Vehicle v, String qTok) {
        String q = qTok.trim().toLowerCase(Locale.ROOT);
        // A blank token matches nothing.
        if (q.isEmpty()) return false;
        for (String raw : new String[]{v.line, v.name}) {
            String f = raw.trim().toLowerCase(Locale.ROOT);
            // Matches a whole token only: "8" matches "8", "Bus 8" or "8 Express", but not "18" or
            // "38N".
            if (f.equals(q) || f.endsWith(" " + q) || f.startsWith(q + " ")) return true;
        }
        return false;
    }

    private final String base;
    private final String id;
    private final String secret;
    private String token = "";
    /**
     * Expiry time in the same millisecond clock as the now argument; 0 forces a fetch on the first
     * call.
     */
    private long tokenUntil = 0;

    static Net net = new UrlNet();

    RgBus(String baseUrl, String clientId, String clientSecret) {
        // A null or empty base URL falls back to the public API host.
        this.base = (baseUrl == null || baseUrl.isEmpty())
                ? "https://ext-api.vasttrafik.se" : baseUrl;
        this.id = clientId;
        this.secret = clientSecret;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset, so this branch is not expected to run.
            return s;
        }
    }

    private String token(long now, boolean force) throws IOException {
        // Returns the cached token unless a refresh is forced or it has expired.
        if (!force && !token.isEmpty() && now < tokenUntil) return token;
        String basic = RgB64.encode((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
        String[] r = net.call("POST", base + "/token", "Basic " + basic,
                "application/x-www-form-urlencoded", "grant_type=client_credentials");
        // On a non-200 answer the cached token and expiry stay unchanged.
        if (!"200".equals(r[0])) throw new IOException("token " + r[0]);
        try {
            JSONObject j = new JSONObject(r[1]);
            token = j.getString("access_token");
            // Expire 60 s early, but keep the token at least 60 s.
            tokenUntil = now + Math.max(60, j.optLong("expires_in", 3000) - 60) * 1000L;
            return token;
        } catch (JSONException e) {
            throw new IOException("token answer");
        }
    }

    /** Vehicles within a box of about radiusM around (lat, lon). */
    List<Vehicle> near(double lat, double lon, double radiusM, List<String> lines,
                       long now) throws IOException {
        // Converts metres to degrees: about 111195 m per degree of latitude, widened for longitude
        // by 1/cos(lat) with a floor of 0.2 near the poles; 500 m at lat 57.7 gives about 0.0045
        // by 0.0084 degrees.
        double dLat = radiusM / 111195.0;
        double dLon = radiusM / (111195.0 * Math.max(0.2, Math.cos(Math.toRadians(lat))));
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
        StringBuilder url = new StringBuilder(base).append("/pr/v4/positions?")
                .append("lowerLeftLat=").append(String.format(Locale.ROOT, "%.5f", lat - dLat))
                .append("&lowerLeftLong=").append(String.format(Locale.ROOT, "%.5f", lon - dLon))
                .append("&upperRightLat=").append(String.format(Locale.ROOT, "%.5f", lat + dLat))
                .append("&upperRightLong=").append(String.format(Locale.ROOT, "%.5f", lon + dLon))
                .append("&limit=200");
        for (String l : lines) url.append("&lineDesignations=").append(enc(l));

        String[] r = null;
        // At most two calls: the first uses the cached token, and only a 401 forces a refresh for
        // the second; a second 401 falls through to the exception.
        for (int attempt = 0; attempt < 2; attempt++) {
            r = net.call("GET", url.toString(),
                    "Bearer " + token(now, attempt > 0), null, null);
            if (!"401".equals(r[0])) break;
        }
        if (!"200".equals(r[0])) throw new IOException("positions " + r[0]);
        List<Vehicle> out = new ArrayList<>();
        try {
            JSONArray arr;
            // The body may be a bare array or an object with a "results" array; anything else
            // leaves arr null and yields an empty list.
            String b = r[1].trim();
            if (b.startsWith("[")) {
                arr = new JSONArray(b);
            } else {
                arr = new JSONObject(b).optJSONArray("results");
            }
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || !o.has("latitude") || !o.has("longitude")) continue;
                Vehicle v = new Vehicle();
                v.lat = o.optDouble("latitude", 0);
                v.lon = o.optDouble("longitude", 0);
                JSONObject ln = o.optJSONObject("line");
                // Prefers the line name and falls back to the designation.
                v.line = ln == null ? "" : ln.optString("name", ln.optString("designation", ""));
                v.direction = o.optString("direction", "");
                v.name = o.optString("name", "");
                // A position of exactly (0, 0) counts as missing and is dropped.
                if (v.lat != 0 || v.lon != 0) out.add(v);
            }
        } catch (JSONException e) {
            throw new IOException("positions answer");
        }
        return out;
    }

    static final class UrlNet implements Net {
        @Override
        public String[] call(String method, String url, String auth, String ctype,
                             String body) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (auth != null) c.setRequestProperty("Authorization", auth);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ctype);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Reads error responses from the error stream, so the caller gets the status and body
            // instead of an exception.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (is != null) {
                try (InputStream in = is) {
                    byte[] buf = new byte[8192];
                    int n;
                    // Stops once 4 MiB are buffered; the last chunk can push the total up to 8 KB
                    // past that limit.
                    while ((n = in.read(buf)) > 0 && bos.size() < 4 * 1024 * 1024) {
                        bos.write(buf, 0, n);
                    }
                }
            }
            return new String[]{String.valueOf(code),
                    new String(bos.toByteArray(), StandardCharsets.UTF_8)};
        }
    }
}
