package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Västtrafik API on 127.0.0.1, for tests: POST /token hands out bearer tokens
 * for the client credentials it was made with (Basic auth; 401 otherwise), and
 * GET /pr/v4/positions answers the vehicles that its caller set which lie in the box and, when
 * lineDesignations are given, run one of those lines (401 on a token it did not issue).
 */
public final class VasttrafikStub extends StubHttp {
    private final String basic;
    private final Set<String> tokens = new HashSet<>();
    private List<JSONObject> vehicles = new ArrayList<>();

    public VasttrafikStub(String clientId, String secret) throws IOException {
        basic = "Basic " + Base64.getEncoder().encodeToString(
            (clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /** A vehicle as the positions call answers it. */
    public static JSONObject vehicle(double lat, double lon, String line, String direction) throws Exception {
        return new JSONObject().put("latitude", lat).put("longitude", lon).put("name", "Buss " + line)
            .put("direction", direction).put("line", new JSONObject().put("name", line).put("designation", line));
    }

    /** The vehicles on the road from now on. */
    public synchronized void setVehicles(JSONObject... v) { vehicles = List.of(v); }

    @Override
    synchronized Reply answer(String method, String path, Map<String, List<String>> q,
                              HttpExchange ex, String body) throws Exception {
        if (path.equals("/token") && method.equals("POST")) {
            if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))
                || !"client_credentials".equals(first(params(body), "grant_type")))
                return new Reply(401, "{\"error\":\"invalid_client\"}");
            String t = UUID.randomUUID().toString();
            tokens.add(t);
            return new Reply(200, new JSONObject().put("access_token", t).put("token_type", "Bearer")
                .put("expires_in", 3600).toString());
        }
        if (!path.equals("/pr/v4/positions") || !method.equals("GET")) return new Reply(404, "{}");
        if (!tokens.contains(bearer(ex))) return new Reply(401, "{}");
        double s = Double.parseDouble(first(q, "lowerLeftLat")), w = Double.parseDouble(first(q, "lowerLeftLong"));
        double n = Double.parseDouble(first(q, "upperRightLat")), e = Double.parseDouble(first(q, "upperRightLong"));
        List<String> lines = q.get("lineDesignations");
        JSONArray out = new JSONArray();
        for (JSONObject v : vehicles) {
            double lat = v.getDouble("latitude"), lon = v.getDouble("longitude");
            if (lat < s || lat > n || lon < w || lon > e) continue;
            if (lines != null && !lines.contains(v.getJSONObject("line").getString("designation"))) continue;
            out.put(v);
        }
        return new Reply(200, out.toString());
    }
}
