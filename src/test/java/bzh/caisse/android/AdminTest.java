package bzh.caisse.android;

import static bzh.caisse.android.Till.click;
import static bzh.caisse.android.Till.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private final Till till = new Till();

    private static List<EditText> fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Types the codes into the latest dialog's fields and presses its main button. */
    private static List<EditText> enter(String... codes) {
        Till.idle();
        List<EditText> fields = fields(dialog(), new ArrayList<>());
        for (int i = 0; i < codes.length; i++) fields.get(i).setText(codes[i]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Till.idle();
        return fields;
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test public void setPinWantsTheSameSixToTwelveDigitsTwice() {
        click(till.bar, "Imprimante");
        View settings = dialog();
        click(settings, "Définir le code administrateur");
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(enter("12345", "12345").get(1).getError());
        assertTrue(pin.isShowing());
        enter("123456", "654321");
        assertTrue(pin.isShowing());
        enter("123456", "123456");
        assertFalse(pin.isShowing());
        String stored = till.prefs.getString("adminPin", "");
        assertFalse(stored.contains("123456"));
        assertTrue(AdminPin.matches("123456", stored));
        assertFalse(AdminPin.matches("123457", stored));

        click(settings, "Définir le code administrateur");
        assertEquals("Administration du poste", title());
        enter("123456");
        assertEquals("Code administrateur local", title());
    }

    @Test public void kioskNeedsAPinAndADedicatedTablet() {
        click(till.bar, "Imprimante");
        View settings = dialog();
        click(settings, "Activer le mode caisse");
        assertEquals("Définissez d’abord un code administrateur.", ShadowToast.getTextOfLatestToast());
        till.prefs.edit().putString("adminPin", AdminPin.hash("246810")).commit();
        click(settings, "Activer le mode caisse");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ce poste doit être provisionné"));
        shadowOf((DevicePolicyManager) till.activity.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(till.activity, CaisseAdminReceiver.class));
        click(settings, "Activer le mode caisse");
        assertTrue(shadowOf(till.activity).isLockTask());
        assertTrue(till.prefs.getBoolean("kiosk", false));

        Till next = new Till();
        assertTrue(shadowOf(next.activity).isLockTask());
        next.activity.onBackPressed();
        assertFalse(next.activity.isFinishing());
        for (int i = 0; i < 5; i++) {
            click(next.bar, "Imprimante");
            enter("000000");
        }
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(next.bar, "Imprimante");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("Patientez 30 secondes avant de réessayer.", ShadowToast.getTextOfLatestToast());
        long wait = next.prefs.getLong("pinLockedUntil", 0) - System.currentTimeMillis();
        assertTrue(wait > 25_000 && wait <= 30_000);
        next.prefs.edit().putLong("pinLockedUntil", 0).commit();
        click(next.bar, "Imprimante");
        enter("246810");
        assertEquals("Poste et imprimante", title());
        click(dialog(), "Quitter le mode caisse");
        assertFalse(shadowOf(next.activity).isLockTask());
        assertFalse(next.prefs.getBoolean("kiosk", true));
    }
}
