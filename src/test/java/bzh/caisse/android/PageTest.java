/*
 * Exercises how MainActivity's web clients treat navigation, sign-in, links, downloads, JavaScript
 * dialogs, camera access, load errors and screen orientation. The WebViewClient and
 * WebChromeClient are taken from the till's web view once and called directly with mocked
 * requests, so no page really loads. After each callback the main looper is idled, because the app
 * posts dialogs, grants and intents there. Outcomes are read back through Robolectric shadows: the
 * latest dialog or toast, the next started activity, and the last permission request.
 */
package bzh.caisse.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String TILL = "https://pos.caisse.example/app/pos";
    private static final String SCANNER = "https://pos.caisse.example/app/pos/scan";
    private final Till till = new Till();
    /**
     * Read once at construction; navigate instead asks the given view for its own client, because
     * the sign-in dialog's web view has a different one.
     */
    private final WebViewClient client = shadowOf(till.web).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(till.web).getWebChromeClient();

    /**
     * Every mocked request claims the main frame and only its URL is stubbed; any other getter on
     * the mock returns Mockito's default.
     */
    private static WebResourceRequest request(String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(true);
        return request;
    }

    /**
     * Returns true when the app takes the navigation away from the view, false when the view may
     * load the URL itself.
     */
    private boolean navigate(WebView web, String url) {
        boolean overridden = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
        Till.idle();
        return overridden;
    }

    @Test public void signInRunsInItsDialogAndHandsBackTheTill() {
        // A sign-in host is taken out of the till view and opened in an AuthDialog, so the till
        // page keeps its URL.
        assertTrue(navigate(till.web, "https://auth.vendor.example/login"));
        Dialog auth = ShadowDialog.getLatestDialog();
        assertTrue(auth instanceof AuthDialog && auth.isShowing());
        // A second sign-in link while the dialog is open reuses that dialog; its view keeps the
        // first URL.
        navigate(till.web, "https://auth.partner.example/login");
        assertSame(auth, ShadowDialog.getLatestDialog());
        WebView inside = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://auth.vendor.example/login", inside.getUrl());
        // Inside the dialog, plain http on the sign-in host is taken over, while another https
        // host loads in place.
        assertTrue(navigate(inside, "http://auth.vendor.example/mfa"));
        assertFalse(navigate(inside, "https://sso.partner.example/mfa"));
        // Reaching a till URL closes the dialog and hands the URL back to the main view, session
        // code included.
        assertTrue(navigate(inside, TILL + "/session?code=1"));
        assertFalse(auth.isShowing());
        assertEquals(TILL + "/session?code=1", till.web.getUrl());

        navigate(till.web, "https://auth.vendor.example/login");
        // Back closes the open sign-in dialog and leaves the activity running.
        till.activity.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(till.activity.isFinishing());
    }

    @Test public void linksStayInPlaceGoOutsideOrAreDropped() {
        // Same-site pages such as the scanner load in place; an outside https page is handed to
        // another app with ACTION_VIEW.
        assertFalse(navigate(till.web, SCANNER));
        assertTrue(navigate(till.web, "https://www.example.org/cgv"));
        Intent view = shadowOf(till.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/cgv", view.getDataString());
        // javascript: and intent: links are also taken over; the test reads no activity after
        // them, and the download's intent is the next one.
        assertTrue(navigate(till.web, "javascript:alert(1)"));
        assertTrue(navigate(till.web, "intent://scan#Intent;scheme=zxing;end"));
        shadowOf(till.web).getDownloadListener().onDownloadStart("https://files.example.org/z.pdf", "", "", "application/pdf", 1);
        assertEquals("https://files.example.org/z.pdf", shadowOf(till.activity).getNextStartedActivity().getDataString());
        // With the kiosk flag set in the same preferences, external targets are dropped: a toast
        // explains and no activity starts.
        till.prefs.edit().putBoolean("kiosk", true).commit();
        assertTrue(navigate(till.web, "mailto:contact@caisse.example"));
        shadowOf(till.web).getDownloadListener().onDownloadStart("https://files.example.org/z.pdf", "", "", "application/pdf", 1);
        assertEquals("Quittez le mode caisse pour ouvrir un lien externe.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(till.activity).getNextStartedActivity());
    }

    @Test public void alertsFromTheTillOnly() {
        boolean[] confirmed = {false};
        // Alerts from the till URL become an AlertDialog; the positive button confirms the
        // JsResult once the looper runs.
        assertTrue(chrome.onJsAlert(till.web, TILL, "Caisse ouverte", new JsResult(result -> confirmed[0] = result.getResult())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Caisse ouverte", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Till.idle();
        assertTrue(confirmed[0]);
        JsResult untrusted = new JsResult(null);
        // A confirm from another origin is cancelled at once with no new dialog, so the alert
        // above is still the latest.
        assertTrue(chrome.onJsConfirm(till.web, "https://evil.example/", "?", untrusted));
        assertTrue(shadowOf(untrusted).wasCancelled());
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The origin is always the site root, so only the resources and the current page vary between
     * calls.
     */
    private PermissionRequest camera(String... resources) {
        PermissionRequest request = mock(PermissionRequest.class);
        when(request.getResources()).thenReturn(resources);
        when(request.getOrigin()).thenReturn(Uri.parse("https://pos.caisse.example/"));
        chrome.onPermissionRequest(request);
        Till.idle();
        return request;
    }

    @Test public void cameraForTheTillPagesOnly() {
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        shadowOf(till.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Video alone is granted once the app holds CAMERA; video with audio is denied outright.
        verify(camera(video)).grant(video);
        verify(camera(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)).deny();
        shadowOf(till.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Without CAMERA, the request waits while the activity asks for the permission with code
        // 7; grant comes only from the matching onRequestPermissionsResult.
        PermissionRequest waiting = camera(video);
        assertEquals(7, shadowOf(till.activity).getLastRequestedPermission().requestCode);
        verify(waiting, never()).grant(video);
        till.activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        verify(waiting).grant(video);
        // The same origin is denied once the view shows the admin page, so the choice follows the
        // current page URL.
        till.web.loadUrl("https://pos.caisse.example/app/admin");
        verify(camera(video)).deny();
    }

    @Test public void offlineBannerAndOrientationFollowThePage() {
        // The banner is root's child 1, between the bar and the web view.
        TextView banner = (TextView) till.root.getChildAt(1);
        // A network error on the scanner page shows the scanner's own offline text.
        client.onReceivedError(till.web, request(SCANNER), null);
        assertEquals(ScanPages.scannerOffline(), banner.getText().toString());
        client.onPageStarted(till.web, TILL, null);
        assertEquals(View.GONE, banner.getVisibility());
        // A 404 leaves the banner hidden while a 502 shows the offline message, so this HTTP error
        // path reacts to some statuses only.
        client.onReceivedHttpError(till.web, request(TILL), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, banner.getVisibility());
        client.onReceivedHttpError(till.web, request(TILL), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Connexion indisponible. La caisse continue hors ligne"));
        // Tapping the banner reloads the page exactly once.
        banner.performClick();
        assertEquals(1, shadowOf(till.web).getReloadInvocations());
        client.onPageStarted(till.web, SCANNER, null);
        // The scanner page allows any orientation, and going back to the till through history
        // forces landscape again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, till.activity.getRequestedOrientation());
        client.doUpdateVisitedHistory(till.web, TILL, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, till.activity.getRequestedOrientation());
    }
}
