package bzh.caisse.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tablet's journal of validated sales, per shop and register: each entry is chained to the
 * one before by its SHA-256 hash and signed with the tablet's EC P-256 key, so that the server
 * can check it once the tablet is back online.
 */
public final class OfflineLedger {
    private static final String SCHEMA_ENTRIES = "CREATE TABLE entries (shop TEXT NOT NULL,"
            + " register TEXT NOT NULL, seq INTEGER NOT NULL, time INTEGER NOT NULL, prev TEXT NOT NULL,"
            + " hash TEXT NOT NULL, sig TEXT NOT NULL, entry TEXT NOT NULL, PRIMARY KEY (shop, register, seq))";
    private static final String SCHEMA_HEADERS = "CREATE TABLE headers (shop TEXT PRIMARY KEY,"
            + " header TEXT NOT NULL)";
    private static final String SCHEMA_KEY = "CREATE TABLE signing_key (id INTEGER PRIMARY KEY,"
            + " private TEXT NOT NULL, public TEXT NOT NULL)";
    private static final String CHAIN = "shop = ? AND register = ?";
    private final SQLiteOpenHelper helper;

    private interface Work<T> {
        T run(SQLiteDatabase db) throws Exception;
    }

    public OfflineLedger(Context context) {
        helper = new SQLiteOpenHelper(context, "ledger.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(SCHEMA_ENTRIES);
                db.execSQL(SCHEMA_HEADERS);
                db.execSQL(SCHEMA_KEY);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
            }
        };
    }

    /** Each call opens and closes the database: the ledger is never closed by its owner. */
    private <T> T use(Work<T> work) throws Exception {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                T value = work.run(db);
                db.setTransactionSuccessful();
                return value;
            } finally {
                db.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    public JSONObject append(String shop, JSONObject entry) throws Exception {
        Object register = entry.get("registerId");
        if (!(register instanceof String) || ((String) register).isEmpty()) {
            throw new IllegalArgumentException("registerId required");
        }
        return use(db -> {
            JSONObject head = head(db, shop, (String) register);
            long seq = head == null ? 1 : head.getLong("seq") + 1;
            String prev = head == null ? "" : head.getString("hash");
            String text = entry.toString();
            String hash = hex(MessageDigest.getInstance("SHA-256").digest(
                    (prev + "\n" + seq + "\n" + text).getBytes(StandardCharsets.UTF_8)));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(keys(db).getPrivate());
            signer.update(hash.getBytes(StandardCharsets.UTF_8));
            String sig = Base64.getEncoder().encodeToString(signer.sign());
            ContentValues row = new ContentValues();
            row.put("shop", shop);
            row.put("register", (String) register);
            row.put("seq", seq);
            row.put("time", System.currentTimeMillis());
            row.put("prev", prev);
            row.put("hash", hash);
            row.put("sig", sig);
            row.put("entry", text);
            db.insertOrThrow("entries", null, row);
            return new JSONObject().put("seq", seq).put("hash", hash).put("sig", sig);
        });
    }

    /** {seq, hash} of the newest entry, or null when the register has none. */
    public JSONObject head(String shop, String registerId) throws Exception {
        return use(db -> head(db, shop, registerId));
    }

    private static JSONObject head(SQLiteDatabase db, String shop, String registerId) throws Exception {
        try (Cursor row = db.query("entries", new String[] {"seq", "hash"}, CHAIN,
                new String[] {shop, registerId}, null, null, "seq DESC", "1")) {
            return row.moveToFirst()
                    ? new JSONObject().put("seq", row.getLong(0)).put("hash", row.getString(1)) : null;
        }
    }

    /** Entries from ≤ seq ≤ to in seq order; entry is the JSON text as it was hashed. */
    public JSONArray range(String shop, String registerId, long from, long to) throws Exception {
        return entries(shop, registerId, from, to, true);
    }

    public JSONArray sigs(String shop, String registerId, long from, long to) throws Exception {
        return entries(shop, registerId, from, to, false);
    }

    private JSONArray entries(String shop, String registerId, long from, long to, boolean whole)
            throws Exception {
        return use(db -> {
            JSONArray out = new JSONArray();
            try (Cursor row = db.query("entries",
                    new String[] {"seq", "hash", "sig", "time", "prev", "entry"},
                    CHAIN + " AND seq >= ? AND seq <= ?",
                    new String[] {shop, registerId, Long.toString(from), Long.toString(to)},
                    null, null, "seq")) {
                while (row.moveToNext()) {
                    JSONObject item = new JSONObject().put("seq", row.getLong(0))
                            .put("hash", row.getString(1)).put("sig", row.getString(2));
                    if (whole) {
                        item.put("time", Instant.ofEpochMilli(row.getLong(3)).toString())
                                .put("prev", row.getString(4)).put("entry", row.getString(5));
                    }
                    out.put(item);
                }
            }
            return out;
        });
    }

    /**
     * Deletes entries with seq ≤ upTo appended before the instant `before`, never the newest one,
     * so that the chain goes on from it. An empty `before` prunes nothing.
     */
    public int prune(String shop, String registerId, long upTo, String before) throws Exception {
        if (before.isEmpty()) {
            return 0;
        }
        String until = Long.toString(Instant.parse(before).toEpochMilli());
        return use(db -> db.delete("entries", CHAIN + " AND seq <= ? AND time < ? AND seq <"
                + " (SELECT MAX(seq) FROM entries WHERE " + CHAIN + ")",
                new String[] {shop, registerId, Long.toString(upTo), until, shop, registerId}));
    }

    public JSONObject header(String shop) throws Exception {
        return use(db -> {
            try (Cursor row = db.query("headers", new String[] {"header"}, "shop = ?",
                    new String[] {shop}, null, null, null)) {
                return row.moveToFirst() ? new JSONObject(row.getString(0)) : null;
            }
        });
    }

    public boolean setHeader(String shop, JSONObject header) throws Exception {
        String text = header.toString();
        return use(db -> {
            ContentValues row = new ContentValues();
            row.put("shop", shop);
            row.put("header", text);
            db.insertWithOnConflict("headers", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        });
    }

    /** The public key, Base64 of its X.509 encoding. */
    public String pub() throws Exception {
        return use(db -> Base64.getEncoder().encodeToString(keys(db).getPublic().getEncoded()));
    }

    /** The signing key pair, made on first use and kept in the ledger's database. */
    private static KeyPair keys(SQLiteDatabase db) throws Exception {
        Base64.Decoder base64 = Base64.getDecoder();
        KeyFactory factory = KeyFactory.getInstance("EC");
        try (Cursor row = db.query("signing_key", new String[] {"private", "public"}, null, null,
                null, null, null)) {
            if (row.moveToFirst()) {
                return new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(base64.decode(row.getString(1)))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(base64.decode(row.getString(0)))));
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        ContentValues row = new ContentValues();
        row.put("id", 1);
        row.put("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        row.put("public", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        db.insertOrThrow("signing_key", null, row);
        return pair;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(String.format("%02x", value));
        }
        return out.toString();
    }
}
