package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in plumbing shared by the stand-in servers of stubs/: a JDK HTTP server on 127.0.0.1
 * and a free port, one exchange at a time through {@link #answer}.
 */
abstract class StubHttp implements Closeable {
    /** One answer: HTTP status and JSON body. */
    static final class Reply {
        final int status; final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    private final HttpServer server;
    /** http://127.0.0.1:port, the base URL to give the client. */
    public final String base;

    StubHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** method, decoded path, query parameters (each name with all its values), headers, body. */
    abstract Reply answer(String method, String path, Map<String, List<String>> query,
                          HttpExchange ex, String body) throws Exception;

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                params(ex.getRequestURI().getRawQuery()), ex, read(ex.getRequestBody()));
        } catch (Exception e) {
            r = new Reply(400, "{\"error\":{\"message\":\"" + e.getClass().getSimpleName() + "\"}}");
        }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses a query string or a form body. */
    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    static String first(Map<String, List<String>> m, String k) {
        List<String> v = m.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The bearer token of the exchange, or null. */
    static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
    }

    @Override public void close() { server.stop(0); }
}
