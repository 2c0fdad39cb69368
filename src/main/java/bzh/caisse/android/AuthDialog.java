package bzh.caisse.android;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.function.Consumer;

/**
 * Full-screen sign-in with the identity provider in its own WebView. The completion URL closes
 * it and goes to done; other navigations load here only when Policy.authNavigation passes.
 */
public final class AuthDialog extends Dialog {

    public AuthDialog(Activity activity, String url, Consumer<String> done) {
        super(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        WebView web = new WebView(activity);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                if (Policy.authComplete(target)) {
                    dismiss();
                    done.accept(target);
                    return true;
                }
                return !Policy.authNavigation(target);
            }
        });
        setContentView(web);
        setOnDismissListener(dialog -> web.destroy());
        web.loadUrl(url);
    }
}
