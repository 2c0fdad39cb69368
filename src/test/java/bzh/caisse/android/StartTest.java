/*
 * Checks what MainActivity shows at launch and how the bridge answers and ignores messages. Each
 * test works on a fresh Till; settings tests build a second Till to show that the saved start page
 * is read when an activity starts. Dialogs are reached through Till.dialog and clicked by their
 * visible text.
 */
package bzh.caisse.android;

import static bzh.caisse.android.Till.click;
import static bzh.caisse.android.Till.dialog;
import static bzh.caisse.android.Till.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Till till = new Till();

    @Test public void startsOnTheTillWithItsBarAndBridge() throws Exception {
        // Two buttons share the label "Caisse"; click finds the first in child order, so the test
        // of the second (index 1) clicks it directly.
        String[] bar = {"Caisse", "Caisse", "Contrôle", "Imprimante"};
        for (int i = 0; i < bar.length; i++) assertEquals(bar[i], ((TextView) till.bar.getChildAt(i)).getText().toString());
        assertTrue(shadowOf(till.activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals("https://pos.caisse.example/app/pos", till.web.getUrl());
        // The bridge asset is the only document script on the till URL; after loading another host
        // there is none, and info gets no reply.
        String bridge = new String(till.activity.getAssets().open("bridge.js").readAllBytes(), "UTF-8");
        assertEquals(List.of(bridge), SupportLibReflectionUtil.scripts(till.web));
        till.web.loadUrl("https://shop.example.org/app/pos");
        assertEquals(List.of(), SupportLibReflectionUtil.scripts(till.web));
        assertEquals(List.of(), till.post("info", "{}"));
    }

    @Test public void settingsChooseTheStartPageAndShowTheEpsonTexts() throws Exception {
        // Called through the bridge; the returned result is not checked here, only the dialog it
        // opens.
        till.call("settings", "{}");
        click(dialog(), "Démarrer sur le contrôle des billets");
        // A new Till builds a new activity, which starts on the page just chosen.
        assertEquals("https://pos.caisse.example/app/pos/scan", new Till().web.getUrl());
        // Kept, because the later buttons open dialogs on top and dialog() would then return the
        // newest one.
        View settings = dialog();
        click(settings, "Démarrer sur la caisse");
        assertEquals("https://pos.caisse.example/app/pos", new Till().web.getUrl());
        click(settings, "Licences Epson");
        assertEquals("epson-license.txt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(settings, "Mentions des composants Epson");
        // The components dialog shows the notice asset's whole text as one view.
        assertNotNull(find(dialog(), new String(till.activity.getAssets().open("epson-notice.txt").readAllBytes(), "UTF-8")));
    }

    @Test public void barButtonsLoadTheTillAndTheScanner() {
        click(till.bar, "Contrôle");
        assertEquals("https://pos.caisse.example/app/pos/scan", till.web.getUrl());
        till.bar.getChildAt(1).performClick();
        assertEquals("https://pos.caisse.example/app/pos", till.web.getUrl());
    }

    @Test public void bridgeAnswersInfoAndSettingsAndDropsWhatItMust() throws Exception {
        // info answers available with a version string as its message.
        assertEquals("{\"ok\":true,\"code\":\"available\",\"message\":\"1.2.2\"}", till.call("info", "{}").toString());
        assertEquals("opened", till.call("settings", "{}").getString("code"));
        assertEquals("Poste et imprimante", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("invalid_document", till.call("drawer.open", "{}").getString("code"));
        // An id containing a space gets no reply at all, not even a refusal.
        assertEquals(List.of(), SupportLibReflectionUtil.post(till.web, "CaisseNative", "{id: 'a b', op: 'info'}"));
        // A message padded with 260,000 characters is dropped without a reply.
        assertEquals(List.of(), till.post("info", "{pad: '" + "x".repeat(260_000) + "'}"));
        // A hw message gets no reply but does open a dialog; a second message reusing the id
        // "same" also gets none.
        String tcp = "{id: 'same', op: 'hw', document: {op: 'tcp', args: {host: '10.77.0.30', port: 9100}}}";
        assertEquals(List.of(), SupportLibReflectionUtil.post(till.web, "CaisseNative", tcp));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(), SupportLibReflectionUtil.post(till.web, "CaisseNative", tcp.replace("tcp", "caps")));
    }
}
