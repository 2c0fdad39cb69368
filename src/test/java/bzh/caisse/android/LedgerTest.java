/*
 * Checks the ledger operations reached through the page bridge: a per-shop, per-register journal
 * whose entries form a SHA-256 hash chain signed with an EC key, plus pruning and a per-shop
 * header. Every call goes through value, which requires ok true and unwraps value, so a refused
 * call fails at once with the whole result as the message. The first test rebuilds the chain from
 * the returned entries and checks each hash and signature against the exported public key.
 */
package bzh.caisse.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    private final Till till = new Till();

    /**
     * Wraps args as {args: ...}; org.json reads the unquoted keys and single-quoted strings used
     * throughout.
     */
    private Object value(String op, String args) throws Exception {
        JSONObject result = till.call(op, "{args: " + args + "}");
        assertTrue(result.toString(), result.getBoolean("ok"));
        return result.get("value");
    }

    @Test public void keepsAChainedSignedJournalAndPrunesIt() throws Exception {
        // Holds the hash of the last append, which is entry 3 when the loop ends.
        String third = "";
        for (int total = 1; total <= 3; total++) {
            third = ((JSONObject) value("ledger.append", "{shop: 's1', entry: {registerId: 'r1', total: " + total + "}}")).getString("hash");
        }
        assertEquals("{\"seq\":3,\"hash\":\"" + third + "\"}", value("ledger.head", "{shop: 's1', registerId: 'r1'}").toString());
        byte[] key = Base64.getDecoder().decode((String) value("ledger.pub", "{}"));
        // One verifier serves all three entries: after verify() a Signature returns to its state
        // right after initVerify, so each update starts a fresh message.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key)));
        JSONArray range = (JSONArray) value("ledger.range", "{shop: 's1', registerId: 'r1', from: 1, to: 3}");
        JSONArray sigs = (JSONArray) value("ledger.sigs", "{shop: 's1', registerId: 'r1', from: 1, to: 3}");
        String prev = "";
        for (int i = 0; i < 3; i++) {
            JSONObject entry = range.getJSONObject(i);
            assertEquals(prev, entry.getString("prev"));
            // The hash is the lowercase hex SHA-256 of prev, newline, seq, newline, entry text;
            // for the first entry prev is empty, so the input is "\n1\n" followed by the entry.
            prev = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                    (prev + "\n" + (i + 1) + "\n" + entry.getString("entry")).getBytes(StandardCharsets.UTF_8)));
            assertEquals(prev, entry.getString("hash"));
            assertEquals(prev, sigs.getJSONObject(i).getString("hash"));
            // The signature covers the UTF-8 bytes of the hex hash string, not the raw digest.
            verifier.update(prev.getBytes(StandardCharsets.UTF_8));
            assertTrue(verifier.verify(Base64.getDecoder().decode(entry.getString("sig"))));
        }
        // The fixed cutoff in this call removes nothing, while one a minute after now removes two
        // entries even though upTo is 3.
        assertEquals(0, value("ledger.prune", "{shop: 's1', registerId: 'r1', upTo: 3, before: '2026-01-01T00:00:00Z'}"));
        String later = Instant.now().plusSeconds(60).toString();
        assertEquals(2, value("ledger.prune", "{shop: 's1', registerId: 'r1', upTo: 3, before: '" + later + "'}"));
        // The head stays at seq 3 after the prune, and the next append continues at 4.
        assertEquals(3, ((JSONObject) value("ledger.head", "{shop: 's1', registerId: 'r1'}")).getInt("seq"));
        assertEquals(4, ((JSONObject) value("ledger.append", "{shop: 's1', entry: {registerId: 'r1', total: 4}}")).getInt("seq"));
        // Only entries 3 and 4 remain, and entry 4 chains on the hash of entry 3 rather than
        // starting a new chain.
        range = (JSONArray) value("ledger.range", "{shop: 's1', registerId: 'r1', from: 0, to: 9}");
        assertEquals(2, range.length());
        assertEquals(third, range.getJSONObject(1).getString("prev"));
    }

    @Test public void keepsRegistersAndShopsApart() throws Exception {
        value("ledger.append", "{shop: 's1', entry: {registerId: 'r1'}}");
        // A register with no entries, or a shop with none, yields JSON null rather than a failure.
        assertEquals(JSONObject.NULL, value("ledger.head", "{shop: 's1', registerId: 'r2'}"));
        assertEquals(JSONObject.NULL, value("ledger.head", "{shop: 's2', registerId: 'r1'}"));
        assertEquals(true, value("ledger.setHeader", "{shop: 's1', header: {name: 'Ti Krampouezh'}}"));
        assertEquals("{\"name\":\"Ti Krampouezh\"}", value("ledger.header", "{shop: 's1'}").toString());
        assertEquals(JSONObject.NULL, value("ledger.header", "{shop: 's2'}"));
    }

    @Test public void refusesAnEntryWithoutRegisterAndPagesOutsideTheTill() throws Exception {
        // An entry without registerId is refused with ok false alone, with no code or message.
        assertEquals("{\"ok\":false}", till.call("ledger.append", "{args: {shop: 's1', entry: {total: 1}}}").toString());
        // Once the view shows another path of the same host, ledger calls are answered with
        // invalid_document.
        till.web.loadUrl("https://pos.caisse.example/app/other");
        assertEquals("invalid_document", till.call("ledger.head", "{args: {shop: 's1', registerId: 'r1'}}").getString("code"));
    }
}
