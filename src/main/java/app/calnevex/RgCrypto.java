package app.calnevex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Ring encryption: AES-256-GCM under the ring key (base64 or base64url of 32 bytes).
 * A blob is base64 of the 12-byte IV followed by the ciphertext with its 16-byte tag.
 */
final class RgCrypto {

    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RgCrypto() {}

    private static SecretKeySpec key(String key) {
        return new SecretKeySpec(RgB64.decode(key), "AES");
    }

    /** Encrypts the JSON text of o with a fresh random IV. */
    static String encrypt(String key, JSONObject o) throws Exception {
        byte[] iv = new byte[IV_LEN];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] ct = c.doFinal(o.toString().getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LEN + ct.length);
        System.arraycopy(ct, 0, out, IV_LEN, ct.length);
        return RgB64.encode(out);
    }

    /** The object in blob, or null for a wrong key, a broken or forged blob, or non-JSON. */
    static JSONObject decrypt(String key, String blob) {
        try {
            byte[] b = RgB64.decode(blob);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(key), new GCMParameterSpec(TAG_BITS, b, 0, IV_LEN));
            byte[] pt = c.doFinal(b, IV_LEN, b.length - IV_LEN);
            return new JSONObject(new String(pt, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
