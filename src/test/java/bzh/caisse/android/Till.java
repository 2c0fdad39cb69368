package bzh.caisse.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** MainActivity started as the launcher starts it, spoken to as the till page would. */
final class Till {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final LinearLayout bar = (LinearLayout) root.getChildAt(0);
    final WebView web = (WebView) root.getChildAt(2);
    private int ids;

    /** Posts {id, op, ...fields} from the current page; the replies so far, the main looper idled. */
    List<String> post(String op, String fields) throws Exception {
        String envelope = new JSONObject(fields).put("id", "t" + ++ids).put("op", op).toString();
        List<String> replies = SupportLibReflectionUtil.post(web, "CaisseNative", envelope);
        idle();
        return replies;
    }

    /** The result of the one reply to {id, op, ...fields}, waited for up to 20 seconds. */
    JSONObject call(String op, String fields) throws Exception {
        List<String> replies = post(op, fields);
        await(() -> !replies.isEmpty());
        JSONObject reply = new JSONObject(replies.get(0));
        if (replies.size() != 1 || !reply.getString("id").equals("t" + ids)) throw new AssertionError(replies);
        return reply.getJSONObject("result");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }
}
