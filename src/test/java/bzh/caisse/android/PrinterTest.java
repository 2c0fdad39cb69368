package bzh.caisse.android;

import static bzh.caisse.android.Till.await;
import static bzh.caisse.android.Till.click;
import static bzh.caisse.android.Till.dialog;
import static bzh.caisse.android.Till.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import bzh.caisse.stubs.PrinterStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private PrinterStandIn printer;
    private Till till;

    @Before public void start() throws Exception {
        Till.isolated();
        printer = new PrinterStandIn("10.77.0.9");
        till = new Till();
        till.prefs.edit().putString("printerIp", "10.77.0.9").commit();
    }

    @After public void stop() throws Exception {
        printer.close();
    }

    @Test public void printsTheTillsTicket() throws Exception {
        JSONObject result = till.call("print", "{document: {kind: 'sale', lines: ['Café 2,50 €', 'Total\\u0007 2,50 €']}}");
        assertEquals("{\"ok\":true,\"code\":\"printed\",\"message\":\"Ticket imprimé.\"}", result.toString());
        await(() -> printer.text().equals("Café 2,50 €\nTotal  2,50 €\n"));
    }

    @Test public void refusesTestTicketsAndDocumentsWithoutLinesFromThePage() throws Exception {
        assertEquals("invalid_document", till.call("print", "{document: {kind: 'test', lines: ['x']}}").getString("code"));
        assertEquals("invalid_document", till.call("print", "{document: {kind: 'sale', lines: []}}").getString("code"));
        assertEquals(0, printer.bytes().length);
    }

    @Test public void failsWithoutAPrinterAtTheSavedAddress() throws Exception {
        printer.close();
        JSONObject result = till.call("print", "{document: {kind: 'sale', lines: ['x']}}");
        assertFalse(result.getBoolean("ok"));
        assertEquals("connect", result.getString("code"));
        till.prefs.edit().putString("printerIp", "").commit();
        assertEquals("bad_host", till.call("print", "{document: {kind: 'sale', lines: ['x']}}").getString("code"));
    }

    @Test public void settingsSaveCheckAndPrintTheTestTicket() throws Exception {
        click(till.bar, "Imprimante");
        EditText ip = (EditText) find(dialog(), "10.77.0.9");
        ip.setText("8.8.8.8");
        click(dialog(), "Enregistrer l’adresse");
        assertNotNull(ip.getError());
        assertEquals("10.77.0.9", till.prefs.getString("printerIp", ""));
        ip.setText("10.77.0.9");
        click(dialog(), "Vérifier la connexion");
        await(() -> find(dialog(), "Imprimante connectée, papier présent.") != null);
        printer.paperOut(true);
        click(dialog(), "Vérifier la connexion");
        await(() -> find(dialog(), "Papier épuisé.") != null);
        click(dialog(), "Imprimer un ticket de test");
        await(() -> find(dialog(), "Ticket imprimé.") != null);
        await(() -> printer.text().contains("Ticket de test\n"));
    }

    @Test public void searchFindsThePrinterAndATapSavesIt() throws Exception {
        till.prefs.edit().remove("printerIp").commit();
        click(till.bar, "Imprimante");
        click(dialog(), "Chercher une Epson sur le réseau");
        await(() -> find(dialog(), "1 imprimante trouvée.") != null);
        click(dialog(), "10.77.0.9");
        assertEquals("10.77.0.9", till.prefs.getString("printerIp", ""));
    }
}
