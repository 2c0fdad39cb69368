package bzh.caisse.android;

import java.util.Base64;

/**
 * Rules shared by the hardware bridge: which network targets may be used, the 512 KiB payload cap
 * and the words shown in the approval dialog.
 */
public final class HwPolicy {
    static final int MAX_BYTES = 512 * 1024;

    private HwPolicy() {
    }

    /** "" when host and port may be used, else the reason the page is answered with. */
    public static String check(String host, int port) {
        if (!Policy.privateIPv4(host)) {
            return "bad_host";
        }
        return port < 1 || port > 65535 ? "bad_port" : "";
    }

    public static String targetId(String host, int port) {
        return host + ":" + port;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Standard Base64 to bytes; null when the text is not Base64 or the bytes pass the cap. */
    public static byte[] decode(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return bytes.length > MAX_BYTES ? null : bytes;
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
    }

    public static String portUse(int port) {
        return port == EpsonPrinter.PORT ? "impression directe (imprimante de tickets)"
                : "non répertorié";
    }
}
