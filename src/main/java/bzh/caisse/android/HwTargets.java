package bzh.caisse.android;

import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

/** The network targets that the user approved, kept as HwPolicy.targetId values. */
public final class HwTargets {
    private static final String KEY = "hwTargets";
    private final SharedPreferences prefs;

    public HwTargets(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean has(String host, int port) {
        return all().contains(HwPolicy.targetId(host, port));
    }

    public void add(String host, int port) {
        Set<String> ids = all();
        ids.add(HwPolicy.targetId(host, port));
        prefs.edit().putStringSet(KEY, ids).apply();
    }

    public void forget(String id) {
        Set<String> ids = all();
        ids.remove(id);
        prefs.edit().putStringSet(KEY, ids).apply();
    }

    /** A sorted copy: the set that SharedPreferences hands out must not be changed. */
    public Set<String> all() {
        return new TreeSet<>(prefs.getStringSet(KEY, Set.of()));
    }
}
