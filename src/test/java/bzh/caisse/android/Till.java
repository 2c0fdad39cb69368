/*
 * Starts MainActivity as the launcher would and speaks to it as the till page does, giving the
 * tests their shared handles and helpers. Messages go through post, which numbers each one t1, t2
 * and so on; call and result then wait for exactly one reply bearing the latest id, so a result is
 * read only for the newest post. The static helpers idle the main looper, poll with a deadline,
 * check network isolation, and find or click views in the latest dialog by exact text.
 */
package bzh.caisse.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity started as the launcher starts it, spoken to as the till page would. */
final class Till {
    /**
     * setup() runs create, start and resume; the fields below depend on root holding the bar at 0,
     * the banner at 1 and the web view at 2.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final LinearLayout bar = (LinearLayout) root.getChildAt(0);
    final WebView web = (WebView) root.getChildAt(2);
    final SharedPreferences prefs = activity.getSharedPreferences("terminal", 0);
    /**
     * Counts posts on this instance; result compares the reply's id with the current value.
     */
    private int ids;

    /** Posts {id, op, ...fields} from the current page; the replies so far, the main looper idled. */
    List<String> post(String op, String fields) throws Exception {
        // op and id are put after the given fields are parsed, so they replace any keys of the
        // same name.
        String envelope = new JSONObject(fields).put("id", "t" + ++ids).put("op", op).toString();
        List<String> replies = SupportLibReflectionUtil.post(web, "CaisseNative", envelope);
        // Runs work already posted to the main looper; a reply produced off the main thread may
        // still be missing, hence await in result.
        idle();
        return replies;
    }

    /** The result of the one reply to {id, op, ...fields}, waited for up to 20 seconds. */
    JSONObject call(String op, String fields) throws Exception {
        return result(post(op, fields));
    }

    /** The result of the one reply to the last post, waited for up to 20 seconds. */
    JSONObject result(List<String> replies) throws Exception {
        await(() -> !replies.isEmpty());
        JSONObject reply = new JSONObject(replies.get(0));
        // Exactly one reply must exist; after two posts, for example, it must carry id t2.
        if (replies.size() != 1 || !reply.getString("id").equals("t" + ids)) throw new AssertionError(replies);
        return reply.getJSONObject("result");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and idles the looper each pass, so main-thread replies can arrive;
        // past 20 seconds it throws AssertionError.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Sockets are opened only in the tests' own network namespace, where lo is alone. */
    static void isolated() throws Exception {
        // Any interface other than lo fails the check before a socket is opened.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.getName().equals("lo")) throw new AssertionError("not in the tests' namespace: " + nic);
        }
    }

    /**
     * The decor view of the latest AlertDialog; throws NullPointerException if none has been
     * shown.
     */
    static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /** The view under root that shows text, or null. */
    static TextView find(View root, String text) {
        // Depth-first in child order, whole text compared exactly, first match wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String text) {
        // A missing label gives null here and so a NullPointerException; the looper is then idled
        // to run what the click posted.
        find(root, text).performClick();
        idle();
    }
}
