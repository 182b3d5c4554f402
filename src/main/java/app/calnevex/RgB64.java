/*
 * Encodes bytes as padded standard base64 and decodes both the standard and URL-safe alphabets,
 * using the ENC table and a reverse table DEC built from it when the class loads.
 */
package app.calnevex;

import java.util.Arrays;

/**
 * Base64 / base64url encoding and decoding.
 */
final class RgB64 {

    private static final char[] ENC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Indexed by ASCII code; -1 marks characters outside both alphabets.
     */
    private static final int[] DEC = new int[128];
    static {
        Arrays.fill(DEC, -1);
        for (int i = 0; i < ENC.length; i++) DEC[ENC[i]] = i;
        // Both '+' and '-' map to 62, so one input may mix the two alphabets.
        DEC['-'] = 62; // base64url
        DEC['_'] = 63;
    }

    private RgB64() {}

    /** Encode bytes as standard base64 WITH padding. */
    static String encode(byte[] b) {
        StringBuilder s = new StringBuilder(((b.length + 2) / 3) * 4);
        for (int i = 0; i < b.length; i += 3) {
            int v = (b[i] & 0xFF) << 16
                    | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0)
                    | (i + 2 < b.length ? (b[i + 2] & 0xFF) : 0);
            s.append(ENC[(v >> 18) & 63]).append(ENC[(v >> 12) & 63]);
            // One trailing byte 0x4D gives "TQ==": only the first two symbols carry data.
            s.append(i + 1 < b.length ? ENC[(v >> 6) & 63] : '=');
            s.append(i + 2 < b.length ? ENC[v & 63] : '=');
        }
        return s.toString();
    }

    /** Decode whitespace-tolerant base64 OR base64url → bytes. */
    static byte[] decode(String str) {
        // Each 4 symbols yield at most 3 bytes; the +3 is slack, and the result is trimmed to n.
        byte[] out = new byte[str.length() * 3 / 4 + 3];
        int n = 0, buf = 0, bits = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Padding and these whitespace characters are skipped wherever they appear; a tab is
            // not skipped and throws.
            if (ch == '=' || ch == '\n' || ch == '\r' || ch == ' ') continue;
            int v = ch < 128 ? DEC[ch] : -1;
            if (v < 0) throw new IllegalArgumentException("bad base64");
            buf = (buf << 6) | v;
            bits += 6;
            // Emits a byte whenever 8 bits are pending; for "TQ", 19 then 16 give 0x4D with 4
            // leftover bits that are dropped.
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) ((buf >> bits) & 0xFF);
            }
        }
        return Arrays.copyOf(out, n);
    }
}
