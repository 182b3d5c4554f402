package app.calnevex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Build-time configuration: update feed, Swish/Vipps numbers, own hosts,
 * starter entries and the Firebase config. The values are stored masked
 * (hex of XOR with a repeating key); a failed decode degrades to empty
 * instead of crashing. Tests can override the values.
 */
final class Cfg {
  private Cfg() {}

  private static final byte[] KEY =
      "".getBytes(StandardCharsets.UTF_8);

  /** Decodes a mask() blob. Empty on null, too short, odd-length or broken hex. */
  static String unmask(String hex) {
    if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
    byte[] out = new byte[hex.length() / 2];
    try {
      for (int i = 0; i < out.length; i++) {
        int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        out[i] = (byte) ((b ^ KEY[i % KEY.length]) & 0xff);
      }
    } catch (NumberFormatException e) { return ""; }
    return new String(out, StandardCharsets.UTF_8);
  }

  /** Same scheme in the other direction (hex of XOR-with-key). */
  static String mask(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++)
      sb.append(String.format(Locale.ROOT, "",
          (b[i] ^ KEY[i % KEY.length]) & 0xff));
    return sb.toString();
  }

  /** Test seam: overrides the build values; null = use the build value. */
  static void setForTest(String feed, String swish, String vipps,
                         String hosts, String starter) {
    feedT = feed; swishT = swish; vippsT = vipps;
    hostsT = hosts; starterT = starter;
  }
  private static String feedT, swishT, vippsT, hostsT, starterT;

  static String feed() { return feedT != null ? feedT : unmask(BuildConfig.CFG_FEED).trim(); }
  static String swishRaw() { return swishT != null ? swishT : unmask(BuildConfig.CFG_SWISH).trim(); }
  static String vippsRaw() { return vippsT != null ? vippsT : unmask(BuildConfig.CFG_VIPPS).trim(); }
  /** Own hosts, trimmed and lowercased, empty entries dropped. */
  static List<String> ownHosts() {
    String raw = hostsT != null ? hostsT : unmask(BuildConfig.CFG_HOSTS);
    List<String> out = new ArrayList<>();
    for (String h : raw.split("")) {
      h = h.trim().toLowerCase(Locale.ROOT);
      if (!h.isEmpty()) out.add(h); }
    return out;
  }


  private static String fbT;
  /** Test seam for the Firebase config (same as setForTest). */
  static void setFbForTest(String v) { fbT = v; }


  /** The built-in Firebase config ("apiKey|projectId"), read on demand. */
  static String fbRaw() { return fbT != null ? fbT : unmask(BuildConfig.CFG_FB).trim(); }


  /** Starter entries: each needs two non-empty fields, the third is optional. */
  static String[][] starter() {
    String raw = starterT != null ? starterT : unmask(BuildConfig.CFG_STARTER);
    List<String[]> out = new ArrayList<>();
    for (String p : raw.split("")) {
      String[] f = p.split("", -1);
      if (f.length >= 2 && !f[0].trim().isEmpty() && !f[1].trim().isEmpty())
        out.add(new String[]{f[0].trim(), f[1].trim(),
            f.length > 2 ? f[2].trim() : ""});   // third field optional
    }
    return out.toArray(new String[0][]);
  }
}
