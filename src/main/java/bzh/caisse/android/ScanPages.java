/*
 * Maps a page URL or a profile string to the in-app page. isScanner accepts only URLs that pass
 * Policy.trusted and whose path is the scan path or lies below it, and freeOrientation reuses that
 * test.
 */
package bzh.caisse.android;

import java.net.URI;

public final class ScanPages {
    public static final String SCAN_PATH = "/app/pos/scan";
    public static final String TILL_PATH = "/app/pos";

    private ScanPages() {
    }

    public static boolean isScanner(String url) {
        // A null or off-host URL is refused before parsing; /app/pos/scanner fails because a slash
        // must follow the scan path.
        if (url == null || !Policy.trusted(url)) {
            return false;
        }
        try {
            String path = URI.create(url).getPath();
            return path != null && (path.equals(SCAN_PATH)
                    || path.startsWith(SCAN_PATH + "/"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Any profile other than exactly scan, including null, gets the till path.
     */
    public static String startPath(String profile) {
        return "scan".equals(profile) ? SCAN_PATH : TILL_PATH;
    }

    public static String startLabel(String profile) {
        return "scan".equals(profile) ? "Contrôle des billets" : "Caisse";
    }

    public static boolean freeOrientation(String url) {
        return isScanner(url);
    }

    public static String scannerOffline() {
        return "Connexion indisponible. Le contrôle des billets continue sans réseau"
                + " sur un appareil déjà associé et ouvert une fois avec le réseau."
                + " Touchez ici pour recharger.";
    }
}
