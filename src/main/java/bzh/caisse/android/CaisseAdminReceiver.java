package bzh.caisse.android;

import android.app.admin.DeviceAdminReceiver;

/** The device admin component that kiosk mode (lock task) names; it needs no callbacks. */
public final class CaisseAdminReceiver extends DeviceAdminReceiver {
}
