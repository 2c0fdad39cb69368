/*
 * Static URL and address checks: trusted accepts only https URLs on one expected host, on the
 * default port or 443, with no user info. identity applies the same rules to two fixed sign-in
 * hosts, authNavigation accepts any https host, and authComplete adds a test on the path under
 * /app on top of trusted. Every URL check parses with URI.create and turns any exception,
 * including one from a null or malformed URL, into false.
 */
package bzh.caisse.android;

import java.net.URI;

public final class Policy {
    public static final String ORIGIN = "https://pos.caisse.example";
    public static final String HOST = "pos.caisse.example";

    private Policy() {
    }

    /**
     * Checks against HOST; the two-argument form takes another host, and a null expectedHost
     * yields false.
     */
    public static boolean trusted(String url) {
        return trusted(url, HOST);
    }

    public static boolean trusted(String url, String expectedHost) {
        try {
            URI uri = URI.create(url);
            return "https".equals(uri.getScheme())
                && expectedHost != null
                && expectedHost.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean identity(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equals(uri.getScheme())
                && ("auth.vendor.example".equalsIgnoreCase(uri.getHost())
                    || "auth.partner.example".equalsIgnoreCase(uri.getHost()))
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean authNavigation(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equals(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean authComplete(String url) {
        if (!trusted(url)) {
            return false;
        }
        try {
            String path = URI.create(url).getPath();
            // /app and /app/x pass, but /application fails because the prefix test needs the
            // slash.
            return "/app".equals(path) || path.startsWith("/app/");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean privateIPv4(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return false;
        }
        String[] parts = value.split("\\.");
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            int part = Integer.parseInt(parts[i]);
            if (part > 255 || !Integer.toString(part).equals(parts[i])) {
                return false;
            }
            octets[i] = part;
        }
        // Network and broadcast addresses are never accepted.
        if (octets[3] == 0 || octets[3] == 255) {
            return false;
        }
        if (octets[0] == 10) {
            return true;
        }
        if (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) {
            return true;
        }
        return octets[0] == 192 && octets[1] == 168;
    }

    public static String printable(String value) {
        // Each control or format character, such as a newline or a zero-width space, becomes one
        // space.
        return value.replaceAll("[\\p{Cc}\\p{Cf}]", " ");
    }
}
