package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Stand-in for Chromium's WebView support-library glue, which a renderer ships and Robolectric
 * lacks. androidx.webkit loads this class through WebView.getWebViewClassLoader() (see
 * WebViewLoaderShadow) and calls createWebViewProviderFactory(). It offers the two features that
 * the app needs, keeps each WebView's message listeners and document-start scripts, and does the
 * page's part of delivery: post() sends a message as the WebView's current page would.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, Page> PAGES = Collections.synchronizedMap(new WeakHashMap<>());

    private SupportLibReflectionUtil() {
    }

    private static final class Page {
        final Map<String, Rules> listeners = new LinkedHashMap<>();
        final List<Rules> scripts = new ArrayList<>();
    }

    /** Origin rules with what they guard: a listener's handler or a script's text. */
    private record Rules(String[] origins, Object target) {
        boolean match(String origin) {
            for (String rule : origins) {
                if (rule.equals("*") || rule.equals(origin)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            // Only these two features are reported, and every other factory method throws.
            // Chromium's glue reports many more features and implements the rest of the factory
            // interface.
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
            case "createWebView" -> provider(PAGES.computeIfAbsent((WebView) args[0], web -> new Page()));
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(Page page) {
        return (proxy, method, args) -> switch (method.getName()) {
            case "addWebMessageListener" -> page.listeners.put((String) args[0],
                    new Rules((String[]) args[1], args[2]));
            case "addDocumentStartJavaScript" -> {
                Rules script = new Rules((String[]) args[1], args[0]);
                page.scripts.add(script);
                yield (InvocationHandler) (handler, remove, none) -> page.scripts.remove(script);
            }
            // Calls the real provider handles, such as removeWebMessageListener, throw here.
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static String origin(WebView web) {
        Uri page = Uri.parse(String.valueOf(web.getUrl()));
        return page.getScheme() + "://" + page.getHost() + (page.getPort() == -1 ? "" : ":" + page.getPort());
    }

    /** The document-start scripts that apply to the WebView's current page. */
    public static List<String> scripts(WebView web) {
        List<String> out = new ArrayList<>();
        String origin = origin(web);
        for (Rules script : page(web).scripts) {
            if (script.match(origin)) {
                out.add((String) script.target());
            }
        }
        return out;
    }

    /**
     * Posts data from the current page's main frame to its object jsObject; the listener hears it
     * only when the page's origin matches its rules. Returns the list that collects the app's
     * replies as they come.
     */
    public static List<String> post(WebView web, String jsObject, String data) throws Exception {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        Rules listener = page(web).listeners.get(jsObject);
        String origin = origin(web);
        if (listener == null || !listener.match(origin)) {
            return replies;
        }
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = (proxy, method, args) -> switch (method.getName()) {
            case "postMessage" -> replies.add((String) args[0]);
            case "getOrCreatePeer" -> ((Callable<?>) args[0]).call();
            default -> throw new UnsupportedOperationException(method.getName());
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
                (InvocationHandler) listener.target()).onPostMessage(web, message,
                Uri.parse(origin), true, reply);
        return replies;
    }

    private static Page page(WebView web) {
        return PAGES.getOrDefault(web, new Page());
    }
}
