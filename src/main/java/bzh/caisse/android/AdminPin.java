package bzh.caisse.android;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** The admin PIN is kept as "salt:PBKDF2 hash", both Base64; the PIN itself never is. */
public final class AdminPin {
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AdminPin() {
    }

    public static String hash(String pin) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return base64.encodeToString(salt) + ":" + base64.encodeToString(derive(pin, salt));
    }

    /** False for an empty or malformed stored value; the hashes are compared in constant time. */
    public static boolean matches(String pin, String stored) {
        String[] parts = stored.split(":");
        if (parts.length != 2) {
            return false;
        }
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            return MessageDigest.isEqual(derive(pin, base64.decode(parts[0])), base64.decode(parts[1]));
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    private static byte[] derive(String pin, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                    new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }
}
