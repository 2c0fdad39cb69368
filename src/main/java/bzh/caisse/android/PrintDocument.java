package bzh.caisse.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A ticket: its kind and the lines of text to print. */
public final class PrintDocument {
    public final String kind;
    final List<String> lines;

    private PrintDocument(String kind, List<String> lines) {
        this.kind = kind;
        this.lines = lines;
    }

    /** {"kind": non-empty string, "lines": non-empty array of strings}; anything else throws. */
    public static PrintDocument parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Object kind = object.get("kind");
        JSONArray array = object.getJSONArray("lines");
        if (!(kind instanceof String) || ((String) kind).isEmpty() || array.length() == 0) {
            throw new IllegalArgumentException("kind and lines required");
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (!(array.get(i) instanceof String)) {
                throw new IllegalArgumentException("line " + i + " is not text");
            }
            lines.add(array.getString(i));
        }
        return new PrintDocument((String) kind, lines);
    }

    public static PrintDocument test() {
        return new PrintDocument("test", List.of("Caisse Android 1.2.2", "Ticket de test",
                "Epson TM-T20IV Ethernet", "Papier 80 mm"));
    }
}
