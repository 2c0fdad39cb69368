/*
 * Hosts the till web app in one WebView inside a native shell with a title bar of shortcut buttons
 * and a tap-to-reload connection banner. Pages from Policy.ORIGIN talk to native code through the
 * "CaisseNative" message channel. Each JSON envelope names an id and an op, is routed to receipt
 * printing, raw hardware I/O, the offline ledger or the settings dialog, and gets a reply carrying
 * the same id. The activeRequests set is shared by every route: an id is added when work becomes
 * asynchronous and removed on the UI thread just before its reply. Whenever the stored kiosk flag
 * is set, settings and approval of new network devices are gated by the admin PIN, and kiosk mode
 * itself uses Android lock task as device owner.
 */
package bzh.caisse.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final int NAVY = Color.rgb(16, 42, 67);
  private static final int YELLOW = Color.rgb(255, 198, 41);
  private WebView web;
  private SharedPreferences prefs;
  private EpsonPrinter printer;
  private OfflineLedger ledger;
  private HwTargets targets;
  /**
   * Ids of bridge requests still waiting for a reply. A message reusing one of these ids is
   * dropped without an answer. Every asynchronous route removes its id on the UI thread right
   * before responding.
   */
  private final Set<String> activeRequests = new HashSet<>();
  /**
   * Two threads, so one raw TCP, USB or Bluetooth exchange can run while another is blocked on its
   * timeout. shutdownNow in onDestroy interrupts them.
   */
  private final ExecutorService hwWorker = Executors.newFixedThreadPool(2);
  /**
   * A single thread, so ledger.* calls run one at a time in the order their messages arrived.
   */
  private final ExecutorService ledgerExec = Executors.newSingleThreadExecutor();
  private LinearLayout root;
  private TextView connection;
  private AuthDialog signIn;
  /**
   * The web camera request held while the OS permission prompt is open. A newer request denies and
   * replaces it.
   */
  private PermissionRequest pendingCamera;

  /**
   * Read from preferences so kiosk mode survives a restart. enableKiosk and the settings toggle
   * are the only writers of this flag.
   */
  private boolean kiosk() {
    return prefs.getBoolean("kiosk", false);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Printer IP, start page, stored PIN value, PIN failure counters and the kiosk flag all live
    // in this one private preferences file, which HwTargets also receives.
    prefs = getSharedPreferences("terminal", MODE_PRIVATE);
    printer = new EpsonPrinter(this);
    targets = new HwTargets(prefs);
    ledger = new OfflineLedger(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    setContentView(root);
    // Pads the root by the system bars and display cutout, so the title bar and the page never sit
    // beneath them.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(12), 0, dp(8), 0);
    bar.setBackgroundColor(NAVY);
    TextView title = new TextView(this);
    title.setText(getString(R.string.app_name));
    title.setTextColor(YELLOW);
    title.setTextSize(17);
    // Width 0 with weight 1 lets the title take all the space the three buttons leave, which
    // pushes the buttons to the right edge.
    bar.addView(title, new LinearLayout.LayoutParams(0, dp(54), 1));
    title.setGravity(Gravity.CENTER_VERTICAL);
    bar.addView(button("Caisse", () -> web.loadUrl(Policy.ORIGIN + ScanPages.TILL_PATH)));
    bar.addView(button("Contrôle", () -> web.loadUrl(Policy.ORIGIN + ScanPages.SCAN_PATH)));
    // Settings open at once outside kiosk mode, and only after a correct admin PIN inside it.
    bar.addView(button("Imprimante", () -> protectSettings(this::settings)));
    root.addView(bar);

    connection = new TextView(this);
    connection.setPadding(dp(18), dp(14), dp(18), dp(14));
    connection.setTextColor(NAVY);
    connection.setTextSize(16);
    connection.setVisibility(View.GONE);
    // The banner doubles as the retry control: tapping it reloads the current page.
    connection.setOnClickListener(view -> web.reload());
    root.addView(connection);

    web = new WebView(this);
    // -1 is MATCH_PARENT. Height 0 with weight 1 gives the WebView all the height below the bar
    // and banner, so it shrinks whenever the banner is visible.
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Pages may not read local files or content providers, and a secure page may not pull insecure
    // subresources.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    // Appends an app marker to the default user agent so requests from this shell can be told
    // apart from a plain browser.
    s.setUserAgentString(s.getUserAgentString() + " CaisseAndroid/1.2.2");
    CookieManager.getInstance().setAcceptCookie(true);
    // Cookies are kept for the app's own pages but refused for third-party frames.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    WebView.setWebContentsDebuggingEnabled(false);

    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Alerts from pages outside Policy.trusted are cancelled silently. Returning true tells
        // WebView the dialog was handled, so it shows none of its own.
        if (!Policy.trusted(url)) { result.cancel(); return true; }
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
            .setPositiveButton("OK", (dialog, which) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }

      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (!Policy.trusted(url)) { result.cancel(); return true; }
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
            .setPositiveButton("Confirmer", (dialog, which) -> result.confirm())
            .setNegativeButton("Annuler", (dialog, which) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        // Posted to the UI thread because cameraRequest reads the WebView URL and the
        // pendingCamera field.
        runOnUiThread(() -> cameraRequest(request));
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are left to WebView; only top-level navigation is filtered here.
        if (!request.isForMainFrame()) return false;
        String target = request.getUrl().toString();
        // Trusted URLs load in place. Identity-provider URLs open in the sign-in dialog. Anything
        // else goes to external, which may open it in another app or drop it, but never loads it
        // here.
        if (Policy.trusted(target)) return false;
        if (Policy.identity(target)) { beginSignIn(target); return true; }
        external(target);
        return true;
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // A new load hides any earlier offline banner. The error callbacks show it again if this
        // load fails.
        connection.setVisibility(View.GONE);
        orientationFor(url);
      }

      @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
        // Also runs for in-page navigation, such as history changes made by scripts, which fire no
        // onPageStarted. This way orientation follows every URL change.
        orientationFor(url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Persists cookies after each page so the session survives the process being killed.
        CookieManager.getInstance().flush();
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // Only top-level failures show the banner; a failed image or script does not.
        if (request.isForMainFrame()) networkError(request.getUrl().toString());
      }

      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        // Only 5xx responses for the main page count as an outage. A 404 or 403 page stays on
        // screen.
        if (request.isForMainFrame() && response.getStatusCode() >= 500) {
          networkError(request.getUrl().toString());
        }
      }
    });

    // Downloads are never saved in the app; their URL goes through the same external-link rules.
    web.setDownloadListener((url, agent, disposition, mime, length) -> external(url));

    // The bridge needs both the message listener and the document-start script. Without either
    // one, the banner explains why and nothing after this point runs: no page loads, no back
    // callback is registered and kiosk mode is not restored.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      connection.setText("Mettez Android System WebView à jour pour utiliser cette application. " +
          "L’impression native est désactivée.");
      connection.setVisibility(View.VISIBLE);
    } else {
      // Native bridge: each message carries an id and an op, and gets exactly one reply per id.
      WebViewCompat.addWebMessageListener(web, "CaisseNative", Set.of(Policy.ORIGIN),
          (view, message, source, mainFrame, reply) -> {
            // Beyond the origin filter given to addWebMessageListener, the message must come from
            // the top frame, and both its source and the page currently shown must pass
            // Policy.trusted. Otherwise it is ignored with no reply.
            if (!mainFrame || !Policy.trusted(source.toString()) ||
                !Policy.trusted(view.getUrl())) return;
            String data = message.getData();
            // Messages over 720,000 characters are dropped before parsing. Only hw messages may
            // use that full size; other ops are capped at 260,000 below.
            if (data == null || data.length() > 720_000) return;
            // Stays empty until the id is read. A message whose JSON or id field is broken
            // therefore gets no reply, while any failure after that point gets an invalid_document
            // reply under its id.
            String failedId = "";
            try {
              JSONObject envelope = new JSONObject(data);
              String id = envelope.getString("id");
              failedId = id;
              // Ids are 1–64 letters, digits, underscores or hyphens. A malformed or already
              // active id is ignored with no reply, so one id never gets two answers.
              if (!id.matches("[A-Za-z0-9_-]{1,64}") || activeRequests.contains(id)) return;
              String op = envelope.getString("op");
              if (!"hw".equals(op) && data.length() > 260_000) return;
              if ("hw".equals(op)) {
                // Hardware access is limited to page paths under /app/. Elsewhere, the thrown
                // exception becomes an invalid_document reply.
                if (!Uri.parse(view.getUrl()).getPath().startsWith("/app/")) {
                  throw new IllegalArgumentException();
                }
                // Marked active before hw runs. hw removes it on every path: directly for
                // immediate answers, and on the UI thread after worker results.
                activeRequests.add(id);
                hw(reply, id, envelope.getJSONObject("document"));
              } else if ("info".equals(op)) {
                // Answers at once with availability and the bridge version, so the page can detect
                // the native layer.
                respond(reply, id, EpsonPrinter.result(true, "available", "1.2.2"));
              } else if ("settings".equals(op)) {
                // Opens settings, behind the PIN in kiosk mode, and replies "opened" at once
                // without waiting for the dialog or the PIN outcome.
                protectSettings(this::settings);
                respond(reply, id, EpsonPrinter.result(true, "opened",
                    "Réglages de l’imprimante"));
              } else if (op.startsWith("ledger.")) {
                // Ledger ops are allowed only on paths starting with /app/pos.
                if (!Uri.parse(view.getUrl()).getPath().startsWith("/app/pos")) {
                  throw new IllegalArgumentException();
                }
                // A missing or non-object "args" becomes an empty object, so each ledger op falls
                // back to its defaults.
                JSONObject ledgerArgs = envelope.optJSONObject("args") == null
                    ? new JSONObject() : envelope.optJSONObject("args");
                activeRequests.add(id);
                ledgerExec.execute(() -> {
                  JSONObject out = new JSONObject();
                  // Success sends {"ok":true,"value":…}. Any exception, including an unknown op,
                  // sends only {"ok":false} with no error text.
                  try { out.put("ok", true).put("value", ledgerCall(op, ledgerArgs)); }
                  catch (Exception error) { try { out.put("ok", false); } catch (Exception ignored) { } }
                  runOnUiThread(() -> { activeRequests.remove(id); respond(reply, id, out); });
                });
              } else {
                // Any op not handled above is accepted only if it is exactly "print" on a page
                // under /app/.
                if (!"print".equals(op) || !Uri.parse(view.getUrl()).getPath().startsWith("/app/")) {
                  throw new IllegalArgumentException();
                }
                PrintDocument document = PrintDocument.parse(
                    envelope.getJSONObject("document").toString());
                // Test tickets are refused from pages; they can be printed only from the settings
                // dialog.
                if ("test".equals(document.kind)) throw new IllegalArgumentException();
                activeRequests.add(id);
                // Prints to the IP saved in settings, passing the empty string when none is saved.
                // The EpsonPrinter result object is forwarded to the page unchanged.
                printer.print(prefs.getString("printerIp", ""), document,
                    result -> runOnUiThread(() -> {
                      activeRequests.remove(id);
                      respond(reply, id, result);
                    }));
              }
            } catch (Exception error) {
              // Removes the id in case it was marked active before the failure, for example when
              // hw throws. Removing an absent id does nothing.
              activeRequests.remove(failedId);
              if (!failedId.isEmpty()) respond(reply, failedId, EpsonPrinter.result(false, "invalid_document",
                  "Le ticket est incomplet ou invalide. Retrouvez-le dans le journal fiscal."));
            }
          });
      try {
        // The bridge script from assets is injected at document start on pages of Policy.ORIGIN,
        // before page scripts run. A missing asset aborts onCreate with IllegalStateException.
        String bridge = assetText("bridge.js");
        WebViewCompat.addDocumentStartJavaScript(web, bridge, Set.of(Policy.ORIGIN));
      } catch (Exception error) {
        throw new IllegalStateException("Bridge absent", error);
      }
      // Android 13 and later route back through this dispatcher callback; earlier versions reach
      // back() through onBackPressed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
      // The start page comes from settings, defaulting to "pos", and ScanPages.startPath turns it
      // into a path.
      web.loadUrl(Policy.ORIGIN + ScanPages.startPath(prefs.getString("startPage", "pos")));
      // Re-enters lock task after a restart if kiosk mode was left on. enableKiosk clears the flag
      // if the app is no longer device owner.
      if (kiosk()) enableKiosk();
    }
  }

  // Hardware bridge: capability query, USB/Bluetooth listing and writes, and raw TCP exchanges
  // with a policy-checked host and port that the user has approved.
  private void hw(JavaScriptReplyProxy reply, String id, JSONObject document)
      throws JSONException {
    // The document has the shape {"op":…,"args":{…}}. Without args, every option below takes its
    // default.
    String op = document.optString("op");
    JSONObject hwArgs = document.optJSONObject("args");
    if (hwArgs == null) hwArgs = new JSONObject();
    // tcp, readIdle and probe are reported as true on every device, while bt and usb depend on
    // this device.
    if ("caps".equals(op)) {
      JSONObject caps = new JSONObject();
      caps.put("tcp", true); caps.put("readIdle", true); caps.put("probe", true);
      caps.put("bt", BtRaw.present(this));
      caps.put("usb", getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST));
      caps.put("version", "1.2.2");
      activeRequests.remove(id); respond(reply, id, caps); return;
    }
    // Device listings answer at once.
    if ("usb.list".equals(op) || "bt.list".equals(op)) {
      JSONObject found = new JSONObject();
      found.put("ok", true);
      // Each listing answers {"ok":true,"devices":…}, passing the UsbRaw or BtRaw result
      // unchanged.
      found.put("devices", "usb.list".equals(op) ? UsbRaw.list(this) : BtRaw.list(this));
      activeRequests.remove(id); respond(reply, id, found); return;
    }
    // USB and Bluetooth writes skip the network target checks; Bluetooth needs
    // BLUETOOTH_CONNECT on Android 12 and later.
    if ("usb.write".equals(op) || "bt.write".equals(op)) {
      // A null from HwPolicy.decode is answered as too_large with no I/O. A missing "data" field
      // is decoded from the empty string.
      byte[] payload = HwPolicy.decode(hwArgs.optString("data", ""));
      if (payload == null) { activeRequests.remove(id);
        respond(reply, id, hwResult(false, false, new byte[0], "too_large")); return; }
      final boolean usb = "usb.write".equals(op);
      // The defaults, vid 0 and pid -1, are passed unchanged to UsbRaw.write together with the
      // serial.
      final int vid = hwArgs.optInt("vid", 0);
      final int pid = hwArgs.optInt("pid", -1);
      final String serial = hwArgs.optString("serial", "");
      final String address = hwArgs.optString("address", "");
      // On Android 12+ without the permission, the system prompt starts with request code 41 and
      // the page gets no_permission at once. onRequestPermissionsResult ignores code 41, so the
      // page must send the write again after the user allows it.
      if (!usb && !BtRaw.allowed(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 41);
        activeRequests.remove(id);
        respond(reply, id, hwResult(false, false, new byte[0], "no_permission")); return;
      }
      hwWorker.execute(() -> {
        // USB writes pass a 20,000 ms limit to UsbRaw.write; Bluetooth writes take only the
        // address and payload.
        RawSocket.Result out = usb ? UsbRaw.write(this, vid, pid, serial, payload, 20_000)
            : BtRaw.write(this, address, payload);
        JSONObject result;
        // If building the reply fails, an empty object is sent so the page still gets an answer
        // for this id.
        try { result = hwResult(out.ok, out.sent, out.reply, out.error); }
        catch (JSONException error) { result = new JSONObject(); }
        final JSONObject finalResult = result;
        runOnUiThread(() -> { activeRequests.remove(id); respond(reply, id, finalResult); });
      });
      return;
    }
    // Any op other than those above and "tcp" is answered as bad_op.
    if (!"tcp".equals(op)) { activeRequests.remove(id);
      respond(reply, id, hwResult(false, false, new byte[0], "bad_op")); return; }
    String host = hwArgs.optString("host");
    int port = hwArgs.optInt("port", 0);
    // An empty string from HwPolicy.check means the host and port are allowed. Any other string is
    // returned as the error code, and no connection is tried.
    String gate = HwPolicy.check(host, port);
    if (!gate.isEmpty()) { activeRequests.remove(id);
      respond(reply, id, hwResult(false, false, new byte[0], gate)); return; }
    byte[] payload = HwPolicy.decode(hwArgs.optString("data", ""));
    if (payload == null) { activeRequests.remove(id);
      respond(reply, id, hwResult(false, false, new byte[0], "too_large")); return; }
    // read, readTimeoutMs and readIdleMs default to 0, and the connect timeout defaults to 8000
    // ms. All are passed to RawSocket.exchange unchanged.
    final int read = hwArgs.optInt("read", 0);
    final int timeout = hwArgs.optInt("timeoutMs", 8000);
    final int readTimeout = hwArgs.optInt("readTimeoutMs", 0);
    final int readIdle = hwArgs.optInt("readIdleMs", 0);
    // Wrapped in a Runnable so the same exchange can start either at once or later from the
    // approval callback.
    Runnable run = () -> hwWorker.execute(() -> {
      RawSocket.Result out = RawSocket.exchange(host, port, payload, read, timeout,
          readTimeout, readIdle, null);
      JSONObject result;
      try { result = hwResult(out.ok, out.sent, out.reply, out.error); }
      catch (JSONException error) { result = new JSONObject(); }
      final JSONObject finalResult = result;
      runOnUiThread(() -> { activeRequests.remove(id);
        respond(reply, id, finalResult); });
    });
    // A host and port pair approved earlier runs without asking. A new pair runs only after the
    // user accepts it, and it is then stored in targets so later requests skip the dialog. A
    // refusal answers not_approved.
    if (targets.has(host, port)) run.run();
    else approveTarget(host, port, approved -> {
      if (approved) { targets.add(host, port); run.run(); }
      else { activeRequests.remove(id);
        try { respond(reply, id, hwResult(false, false, new byte[0], "not_approved")); }
        catch (JSONException error) { } }
    });
  }

  /**
   * Builds the reply shape shared by every hw result: ok, sent, the received bytes as Base64 (an
   * empty array gives ""), and the error code with null turned into "".
   */
  private JSONObject hwResult(boolean ok, boolean sent, byte[] reply, String error)
      throws JSONException {
    JSONObject r = new JSONObject();
    r.put("ok", ok); r.put("sent", sent);
    r.put("reply", Base64.getEncoder().encodeToString(reply));
    r.put("error", error == null ? "" : error);
    return r;
  }

  /**
   * The positive, negative and cancel paths each call cb once. The message names the host, the
   * port and HwPolicy.portUse's description of that port.
   */
  private void approveTarget(String host, int port, Consumer<Boolean> cb) {
    Runnable show = () -> new AlertDialog.Builder(this).setTitle("Autoriser un appareil")
        .setMessage("Autoriser " + getString(R.string.app_name) + " à utiliser l’appareil "
            + host + " (port " + port + ") ?\nUsage habituel de ce port : "
            + HwPolicy.portUse(port) + ". Autorisez seulement un appareil de votre "
            + "établissement que vous reconnaissez.")
        .setPositiveButton("Autoriser", (d, w) -> cb.accept(true))
        .setNegativeButton("Refuser", (d, w) -> cb.accept(false))
        .setOnCancelListener(d -> cb.accept(false)).show();
    // In kiosk mode the approval dialog is shown only once the admin PIN has been accepted; a
    // wrong, cancelled or locked-out PIN refuses the target.
    if (kiosk()) askPin(show, () -> cb.accept(false)); else show.run();
  }

  /**
   * The page gets the camera only if all of these hold: it asks for video capture alone; the
   * request origin and the shown URL both pass Policy.trusted; the path is /app/pos or below.
   * Microphone or mixed requests are denied.
   */
  private void cameraRequest(PermissionRequest request) {
    boolean camera = Arrays.asList(request.getResources())
        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && request.getResources().length == 1;
    String currentUrl = web.getUrl();
    // Example: a path of /app/pos/sale passes and /app/posx fails, since only "/app/pos" exactly
    // or a "/app/pos/" prefix is accepted.
    String path = currentUrl == null ? "" : String.valueOf(Uri.parse(currentUrl).getPath());
    if (!camera || !Policy.trusted(request.getOrigin().toString()) || !Policy.trusted(currentUrl) ||
        !(path.equals("/app/pos") || path.startsWith("/app/pos/"))) {
      request.deny();
      return;
    }
    // If the app already holds CAMERA, the web request is granted at once. Otherwise the OS is
    // asked with request code 7.
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
      return;
    }
    // Only one request waits at a time. An older pending one is denied so it is not left
    // unanswered.
    if (pendingCamera != null) pendingCamera.deny();
    pendingCamera = request;
    requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Only code 7 belongs to the camera; other codes, such as 41 for Bluetooth, stop here.
    if (requestCode != 7 || pendingCamera == null) return;
    PermissionRequest request = pendingCamera;
    pendingCamera = null;
    // An empty results array, as from a dismissed prompt, counts as a refusal.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    } else {
      request.deny();
    }
  }

  // Dispatches a ledger.* bridge call to the offline ledger; a null value is sent as JSON null.
  private Object ledgerCall(String op, JSONObject args) throws Exception {
    // A missing shop or registerId becomes an empty string, and a missing from, to or upTo becomes
    // 0. These values go to OfflineLedger as they are.
    String shop = args.optString("shop", "");
    String registerId = args.optString("registerId", "");
    Object value;
    // Runs on ledgerExec, so these calls never overlap. An unknown op throws, and the caller then
    // replies {"ok":false}.
    switch (op) {
      case "ledger.append": value = ledger.append(shop, args.optJSONObject("entry")); break;
      case "ledger.head": value = ledger.head(shop, registerId); break;
      case "ledger.sigs": value = ledger.sigs(shop, registerId, args.optLong("from", 0),
          args.optLong("to", 0)); break;
      case "ledger.range": value = ledger.range(shop, registerId, args.optLong("from", 0),
          args.optLong("to", 0)); break;
      case "ledger.prune": value = ledger.prune(shop, registerId, args.optLong("upTo", 0),
          args.optString("before", "")); break;
      case "ledger.header": value = ledger.header(shop); break;
      case "ledger.setHeader": value = ledger.setHeader(shop, args.optJSONObject("header")); break;
      case "ledger.pub": value = ledger.pub(); break;
      default: throw new IllegalArgumentException();
    }
    return value == null ? JSONObject.NULL : value;
  }

  /**
   * Every bridge reply is wrapped as {"id":…,"result":…} so the page can match it to its request.
   * Any failure to build or post the reply is swallowed.
   */
  private void respond(JavaScriptReplyProxy reply, String id, JSONObject result) {
    try {
      JSONObject envelope = new JSONObject();
      envelope.put("id", id);
      envelope.put("result", result);
      reply.postMessage(envelope.toString());
    } catch (Exception ignored) {
    }
  }

  private void orientationFor(String url) {
    // Pages that ScanPages.freeOrientation accepts may rotate freely. Every other page is held in
    // landscape, either way up according to the sensor.
    int requested = ScanPages.freeOrientation(url)
        ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    if (getRequestedOrientation() != requested) setRequestedOrientation(requested);
  }

  private void networkError(String url) {
    // Scanner pages get ScanPages' own offline text; every other page gets the till message below.
    if (ScanPages.isScanner(url)) {
      connection.setText(ScanPages.scannerOffline());
      connection.setVisibility(View.VISIBLE);
    } else networkError();
  }

  private void networkError() {
    connection.setText("Connexion indisponible. La caisse continue hors ligne si ce poste "
        + "a été préparé. Sinon, vérifiez le réseau, puis touchez ici pour recharger. "
        + "Retrouvez toute vente déjà validée dans le journal avant de la recommencer.");
    connection.setVisibility(View.VISIBLE);
  }

  private void external(String url) {
    // In kiosk mode no other app may be opened, so every external link or download is refused with
    // a toast.
    if (kiosk()) {
      toast("Quittez le mode caisse pour ouvrir un lien externe.");
      return;
    }
    Uri uri = Uri.parse(url);
    // Only https, mailto and tel open in another app. A URL without a scheme yields "null" from
    // String.valueOf and is dropped silently, as are http and other schemes.
    if (!Set.of("https", "mailto", "tel").contains(String.valueOf(uri.getScheme()))) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException error) {
      toast("Aucune application ne peut ouvrir ce lien.");
    }
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels, rounded. For example, 12 dp at density 2.0
    // gives 24 px, and at density 1.5 gives 18 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  private TextView text(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(NAVY);
    view.setTextSize(15);
    view.setPadding(0, dp(8), 0, dp(8));
    return view;
  }

  private void protectSettings(Runnable action) {
    // Outside kiosk mode the action runs at once. Inside it, the action runs only after a correct
    // PIN; a failed or cancelled PIN does nothing more.
    if (!kiosk()) {
      action.run();
      return;
    }
    askPin(action);
  }

  private void askPin(Runnable onSuccess) {
    askPin(onSuccess, () -> { });
  }

  private void askPin(Runnable onSuccess, Runnable onFailure) {
    // While a lockout is in force no dialog opens, and onFailure runs at once.
    if (prefs.getLong("pinLockedUntil", 0) > System.currentTimeMillis()) {
      toast("Patientez 30 secondes avant de réessayer.");
      onFailure.run();
      return;
    }
    EditText pin = new EditText(this);
    pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setHint("Code administrateur");
    new AlertDialog.Builder(this).setTitle("Administration du poste").setView(pin)
        .setOnCancelListener(dialog -> onFailure.run())
        .setNegativeButton("Annuler", (dialog, command) -> onFailure.run())
        .setPositiveButton("Déverrouiller", (dialog, command) -> {
          // Compares the typed code with the stored value produced by AdminPin.hash. A match
          // resets the failure count.
          if (AdminPin.matches(pin.getText().toString(), prefs.getString("adminPin", ""))) {
            prefs.edit().putInt("pinFailures", 0).apply();
            onSuccess.run();
            return;
          }
          // Example: with 4 failures stored, another wrong code gives 5, so 0 is stored and input
          // locks for 30,000 ms. Counts 1–4 are stored as they are, with the lock cleared, so
          // every fifth consecutive failure locks.
          int failures = prefs.getInt("pinFailures", 0) + 1;
          prefs.edit().putInt("pinFailures", failures % 5)
              .putLong("pinLockedUntil", failures >= 5 ? System.currentTimeMillis() + 30_000 : 0).apply();
          toast("Code incorrect.");
          onFailure.run();
        }).show();
  }

  private void setPin() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(20), 0, dp(20), 0);
    EditText pin = new EditText(this);
    EditText confirmation = new EditText(this);
    pin.setHint("Nouveau code (6 à 12 chiffres)");
    confirmation.setHint("Confirmer le code");
    for (EditText field : List.of(pin, confirmation)) {
      field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      layout.addView(field);
    }
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Code administrateur local")
        .setMessage(
            "Conservez ce code avec les documents du poste. Il protège les réglages lorsque le mode caisse est actif.")
        .setView(layout).setNegativeButton("Annuler", null).setPositiveButton("Enregistrer", null).create();
    // The Save listener is replaced after the dialog shows, so a bad entry keeps the dialog open
    // with an error instead of closing it as AlertDialog buttons normally do.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      String value = pin.getText().toString();
      // Both fields must match and hold 6–12 digits. For example, "12345" or two different codes
      // put the error on the confirmation field.
      if (!value.matches("[0-9]{6,12}") || !value.equals(confirmation.getText().toString())) {
        confirmation.setError("Saisissez deux codes identiques de 6 à 12 chiffres.");
        return;
      }
      try {
        // commit is synchronous and returns false on a failed write. The dialog then stays open
        // and reports the failure instead of closing with no code stored.
        if (!prefs.edit().putString("adminPin", AdminPin.hash(value)).commit()) {
          throw new IllegalStateException("PIN not saved");
        }
        dialog.dismiss();
        toast("Code enregistré.");
      } catch (Exception error) {
        toast("Enregistrement impossible.");
      }
    }));
    dialog.show();
  }

  private void settings() {
    // The dialog is rebuilt from current preferences on each call. Every control writes to
    // preferences at once, with nothing deferred until Fermer.
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(20), dp(8), dp(20), dp(12));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(layout);

    layout.addView(text(getString(R.string.app_name) + " Android · Epson TM-T20IV Ethernet · papier 80 mm. " +
        "La tablette et l’imprimante doivent partager le même réseau local. " +
        "Première installation : validez un ticket de test."));
    EditText ip = new EditText(this);
    ip.setSingleLine(true);
    ip.setHint("Adresse IPv4, ex. 192.168.1.50");
    ip.setInputType(InputType.TYPE_CLASS_PHONE);
    ip.setText(prefs.getString("printerIp", ""));
    layout.addView(ip);

    TextView status = text("Aucune impression en attente n’est relancée automatiquement.");
    // Stores only private IPv4 addresses. Anything else leaves the previously saved address in
    // place and marks the field with an error.
    Runnable save = () -> {
      String value = ip.getText().toString().trim();
      if (!Policy.privateIPv4(value)) {
        ip.setError("Adresse IPv4 privée requise : 10.x, 172.16–31.x ou 192.168.x.");
        return;
      }
      prefs.edit().putString("printerIp", value).apply();
      status.setText("Adresse enregistrée : " + value);
    };
    layout.addView(button("Enregistrer l’adresse", save));

    LinearLayout discovery = new LinearLayout(this);
    discovery.setOrientation(LinearLayout.VERTICAL);
    // Each search clears earlier results, and seen drops repeated reports of the same address
    // within one search. Tapping a result fills the field and saves it.
    layout.addView(button("Chercher une Epson sur le réseau", () -> {
      discovery.removeAllViews();
      status.setText("Recherche pendant 8 secondes…");
      Set<String> seen = new HashSet<>();
      // Printer callbacks are posted to the UI thread because they change views.
      printer.discover(value -> runOnUiThread(() -> {
        if (seen.add(value)) discovery.addView(button(value, () -> {
          ip.setText(value);
          save.run();
        }));
      }), message -> runOnUiThread(() -> status.setText(message)));
    }));
    layout.addView(discovery);

    layout.addView(button("Vérifier la connexion", () -> {
      // save returns nothing, so the address is checked again. On an invalid entry nothing is
      // sent, and the older saved address is not used.
      save.run();
      if (!Policy.privateIPv4(ip.getText().toString().trim())) return;
      status.setText("Connexion…");
      printer.status(prefs.getString("printerIp", ""), result -> runOnUiThread(
          () -> status.setText(result.optString("message"))));
    }));

    layout.addView(button("Imprimer un ticket de test", () -> {
      save.run();
      if (!Policy.privateIPv4(ip.getText().toString().trim())) return;
      status.setText("Envoi du ticket de test…");
      printer.print(prefs.getString("printerIp", ""), PrintDocument.test(),
          result -> runOnUiThread(() -> status.setText(result.optString("message"))));
    }));
    layout.addView(status);

    TextView start = text("Page au démarrage : " + ScanPages.startLabel(prefs.getString("startPage", "pos")) + ".");
    layout.addView(start);
    // The choice is read only in onCreate, so it applies from the next launch.
    layout.addView(button("Démarrer sur la caisse", () -> {
      prefs.edit().putString("startPage", "pos").apply();
      start.setText("Page au démarrage : " + ScanPages.startLabel("pos") + ".");
    }));
    layout.addView(button("Démarrer sur le contrôle des billets", () -> {
      prefs.edit().putString("startPage", "scan").apply();
      start.setText("Page au démarrage : " + ScanPages.startLabel("scan") + ".");
    }));

    layout.addView(button("Définir le code administrateur", () -> {
      // Changing an existing PIN requires the current one first; the first PIN is set without one.
      if (prefs.contains("adminPin")) askPin(this::setPin); else setPin();
    }));
    layout.addView(button(kiosk() ? "Quitter le mode caisse" : "Activer le mode caisse", () -> {
      if (kiosk()) {
        // Stops lock task and clears the flag without asking for the PIN again here.
        stopLockTask();
        prefs.edit().putBoolean("kiosk", false).apply();
        toast("Mode caisse désactivé.");
      } else if (!prefs.contains("adminPin")) {
        toast("Définissez d’abord un code administrateur.");
      } else if (devicePolicy().isDeviceOwnerApp(getPackageName())) {
        enableKiosk();
      } else {
        toast("Ce poste doit être provisionné comme appareil Android dédié. " +
            "Consultez le guide d’installation.");
      }
    }));

    layout.addView(text("Appareils du réseau autorisés sur cette tablette " +
        "(imprimantes, terminal de paiement) :"));
    LinearLayout approved = new LinearLayout(this);
    approved.setOrientation(LinearLayout.VERTICAL);
    // An anonymous class rather than a lambda, so run() can call itself to rebuild the list after
    // a target is forgotten.
    Runnable refresh = new Runnable() {
      @Override public void run() {
        approved.removeAllViews();
        Set<String> all = targets.all();
        if (all.isEmpty()) approved.addView(text("Aucun pour le moment."));
        for (String a : all) approved.addView(button("Oublier " + a, () -> {
          targets.forget(a);
          run();
        }));
      }
    };
    refresh.run();
    layout.addView(approved);

    layout.addView(text("Version 1.2.2 · La caisse continue hors " +
        "ligne si ce poste a été préparé. Les paramètres d’impression restent sur cette tablette. " +
        "Le mode caisse exige un provisionnement Android dédié."));
    layout.addView(button("Licences Epson", () -> license("epson-license.txt")));
    layout.addView(button("Mentions des composants Epson", () -> license("epson-notice.txt")));

    // Closing or cancelling the dialog stops any discovery still running.
    new AlertDialog.Builder(this).setTitle("Poste et imprimante").setView(scroll)
        .setPositiveButton("Fermer", (dialog, which) -> printer.stopDiscovery())
        .setOnCancelListener(dialog -> printer.stopDiscovery()).show();
  }

  private String assetText(String name) throws IOException {
    // Reads the whole asset in 8 KB chunks and decodes it as UTF-8. The stream closes even when a
    // read fails.
    try (InputStream input = getAssets().open(name); ByteArrayOutputStream output =
        new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int size; (size = input.read(buffer)) != -1; ) output.write(buffer, 0, size);
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private void license(String asset) {
    // A missing or unreadable asset shows a toast instead of a dialog.
    try {
      TextView view = text(assetText(asset));
      view.setTextIsSelectable(true);
      ScrollView scroll = new ScrollView(this);
      scroll.setPadding(dp(20), 0, dp(20), 0);
      scroll.addView(view);
      new AlertDialog.Builder(this).setTitle(asset).setView(scroll).setPositiveButton("Fermer", null).show();
    } catch (Exception error) {
      toast("Document indisponible.");
    }
  }

  private DevicePolicyManager devicePolicy() {
    return (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
  }

  private void enableKiosk() {
    // Allows only this package in lock task and turns off every lock-task system feature, then
    // starts lock task. The flag is set only after startLockTask returns, and any exception clears
    // it.
    try {
      DevicePolicyManager policy = devicePolicy();
      if (!policy.isDeviceOwnerApp(getPackageName())) {
        prefs.edit().putBoolean("kiosk", false).apply();
        return;
      }
      policy.setLockTaskPackages(new ComponentName(this, CaisseAdminReceiver.class),
          new String[]{getPackageName()});
      policy.setLockTaskFeatures(new ComponentName(this, CaisseAdminReceiver.class),
          DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
      startLockTask();
      prefs.edit().putBoolean("kiosk", true).apply();
    } catch (Exception error) {
      prefs.edit().putBoolean("kiosk", false).apply();
      toast("Le mode caisse n’a pas pu être activé.");
    }
  }

  private void beginSignIn(String url) {
    // A second identity navigation while the dialog is open is ignored. The URL the dialog hands
    // back loads in the main WebView.
    if (signIn != null && signIn.isShowing()) return;
    signIn = new AuthDialog(this, url, target -> {
      if (web != null) web.loadUrl(target);
    });
    signIn.show();
  }

  private void back() {
    // Back first closes the sign-in dialog, then goes back in page history, and only then finishes
    // the activity, which never happens in kiosk mode.
    if (signIn != null && signIn.isShowing()) signIn.dismiss();
    else if (web != null && web.canGoBack()) web.goBack();
    else if (!kiosk()) finish();
  }

  @Override public void onBackPressed() {
    back();
  }

  @Override protected void onPause() {
    super.onPause();
    // Writes cookies to storage whenever the activity leaves the foreground.
    CookieManager.getInstance().flush();
  }

  @Override protected void onDestroy() {
    if (signIn != null && signIn.isShowing()) signIn.dismiss();
    // Running hardware exchanges are interrupted, while shutdown still runs the ledger tasks
    // already queued. The WebView is stopped before it is destroyed.
    hwWorker.shutdownNow();
    ledgerExec.shutdown();
    printer.stopDiscovery();
    if (web != null) {
      web.stopLoading();
      web.destroy();
    }
    super.onDestroy();
  }
}
