/*
 * Keeps named text files in a native folder under the app's files directory. Reads and writes go
 * through the class lock, so within this process a read never overlaps a write. write saves the
 * data to a synced temp file and then renames it over the target. json parses a file, or returns
 * null when the file is missing or is not valid JSON. pull builds the webapp's view of state.json
 * and filters the journal by the seq stored in ack.json.
 */
package app.calnevex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronized file store under files/native. Writes go to a temp file first
 * and are then renamed over the target.
 */
final class CalnevexStore {
    private CalnevexStore() {}

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "native");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static synchronized String read(Context c, String name) {
        File f = new File(dir(c), name);
        if (!f.exists()) return null;
        try {
            byte[] b = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int n = 0;
                while (n < b.length) {
                    // read may return fewer bytes than requested, so the loop continues until the
                    // buffer is full or the stream ends.
                    int r = in.read(b, n, b.length - n);
                    if (r < 0) break;
                    n += r;
                }
            }
            return new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    static synchronized void write(Context c, String name, String data) {
        try {
            File f = new File(dir(c), name);
            File tmp = new File(dir(c), name + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(data.getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename means the renamed file already holds all of its bytes.
                o.getFD().sync();
            }
            // If the rename fails, the target is deleted and the rename is tried once more; any
            // exception is swallowed.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Exception ignored) {}
    }

    static JSONObject json(Context c, String name) {
        try { String s = read(c, name); return s == null ? null : new JSONObject(s); }
        catch (Exception e) { return null; }
    }

    /** Acknowledged journal seq from ack.json (0 = none). */
    static long acked(Context c) {
        JSONObject a = json(c, "ack.json");
        // A missing file, invalid JSON or a missing seq all give 0.
        return a == null ? 0 : a.optLong("seq", 0);
    }

    /**
     * Pull what the webapp needs out of state.json:
     *   journal  – entries whose seq is above the acknowledged one;
     *   fix      – the latest fix, if any;
     *   poiState, sos, snoozeOff – copied as they are (empty objects if missing);
     *   sosSentIds – the keys of outTaken;
     *   lastError / lastOkAt – engine health.
     */
    static JSONObject pull(Context c) {
        JSONObject out = new JSONObject();
        try {
            JSONObject st = json(c, "state.json");
            JSONArray journal = new JSONArray();
            long acked = acked(c);
            if (st != null) {
                JSONArray j = st.optJSONArray("journal");
                for (int i = 0; j != null && i < j.length(); i++) {
                    // Example: with acked 5 and entries with seq 4, 6 and 7, only 6 and 7 are
                    // copied. An entry without seq throws, and pull then returns out as it was
                    // built up to that point.
                    if (j.getJSONObject(i).getLong("seq") > acked) journal.put(j.get(i));
                }
                if (st.optJSONObject("fix") != null) out.put("fix", st.getJSONObject("fix"));
                out.put("poiState", st.optJSONObject("poiState") != null ? st.getJSONObject("poiState") : new JSONObject());
                out.put("sos", st.optJSONObject("sos") != null ? st.getJSONObject("sos") : new JSONObject());
                JSONObject taken = st.optJSONObject("outTaken");
                // names() is null for an empty object, so the code puts an empty array instead.
                out.put("sosSentIds", taken != null && taken.names() != null ? taken.names() : new JSONArray());
                out.put("lastError", st.optString("lastError", ""))
                   .put("lastOkAt", st.optLong("lastOkAt", 0));
                out.put("snoozeOff", st.optJSONObject("snoozeOff") != null ? st.getJSONObject("snoozeOff") : new JSONObject());
            }
            out.put("journal", journal);
        } catch (Exception ignored) {}
        return out;
    }
}
