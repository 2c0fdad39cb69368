package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView provider's class loader: Robolectric's WebView has none, so this
 * shadow (registered in robolectric.properties) hands out the one that holds
 * SupportLibReflectionUtil.
 */
@Implements(WebView.class)
public class WebViewLoaderShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // Android returns the loader of the installed WebView provider package. This returns the
        // test's own loader.
        return WebViewLoaderShadow.class.getClassLoader();
    }
}
