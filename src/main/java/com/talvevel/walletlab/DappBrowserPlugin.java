/*
 * Connects the Capacitor app's WebView to third-party dapp pages. A provider script is injected
 * into every origin except the app's own. Pages send JSON-RPC messages through a web message
 * listener; they are forwarded to the backend and answered by evaluating a resolver call in the
 * page. Requests the backend reports as pending are polled while a native dialog lets the user
 * approve or deny them, and a 401 opens a login WebView and waits for the session cookie. Launch
 * also checks for a newer APK, and views are only touched through the main-looper handler.
 */
package com.talvevel.walletlab;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor registers the plugin under this name, calls load once, and asks shouldOverrideLoad and
 * handleOnNewIntent about navigation in the bridge's WebView.
 */
@CapacitorPlugin(name = "DappBrowserBridge")
public class DappBrowserPlugin extends Plugin {
  /**
   * The one origin treated as the wallet's own. It gets the host marker script instead of the
   * provider, it is the base of every API path, and its cookies both authenticate API calls and
   * signal a logged-in session.
   */
  private static final String APP_ORIGIN = "https://wallet.example";
  private static final String SOURCE = "mobile";
  private static final String UPDATE_PATH = "/api/mobile/android-version";
  /**
   * Sets two data attributes on the root element, which lets the app's own pages detect that they
   * run inside the Android host.
   */
  private static final String WALLET_HOST_MARKER_SCRIPT = "document.documentElement.dataset.talveVelWallet='mobile';document.documentElement.dataset.talveVelSurface='android-app';";
  /**
   * Upper bound for waiting on a pending request, applied even when the backend gives a later
   * expiry. 90000 ms is about 75 polls at POLL_MS.
   */
  private static final long DEFAULT_TIMEOUT_MS = 90000;
  /**
   * Interval between backend polls and session-cookie checks. Each poll loop sleeps this long
   * before checking, so the first check happens 1.2 s after the loop starts.
   */
  private static final long POLL_MS = 1200;
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * A cached pool gives each RPC, poll loop, wait and download its own thread. A request blocked
   * for minutes on login or approval therefore does not hold up other requests.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * All dialog, TextView and WebView calls are posted here, because most callers run on pool
   * threads or inside WebView callbacks.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Origins that already have a document-start provider script. Set.add returning false is the
   * duplicate check, so an origin is registered at most once for the plugin's lifetime; the set is
   * synchronized because navigation callbacks, load and the popup client all add to it.
   */
  private final Set<String> registeredOrigins = Collections.synchronizedSet(new HashSet<>());
  /**
   * Same bookkeeping for the marker script. registerWalletHostMarker only ever adds the app
   * origin.
   */
  private final Set<String> registeredWalletMarkerOrigins = Collections.synchronizedSet(new HashSet<>());
  /**
   * Stays empty if the asset cannot be read. An empty script turns off both the document-start and
   * the after-load injection paths.
   */
  private String providerScript = "";
  private Dialog approvalDialog;
  private WebView approvalWebView;
  private Dialog updateDialog;
  private TextView updateTitle;
  private TextView updateDetails;
  private TextView updateStatus;
  private Button updateDownload;
  private Dialog requestDialog;
  private TextView requestTitle;
  private TextView requestOrigin;
  private TextView requestMethod;
  private TextView requestDetails;
  private TextView requestStatus;
  private Button requestClose;
  private Button requestDeny;
  private Button requestApprove;
  /**
   * Id of the request currently shown in the request dialog. showRequestMessage clears it, so
   * Approve and Deny do nothing while a plain message is displayed.
   */
  private String activeRequestId = "";
  // Made once, while the activity is created: BridgeWebChromeClient registers for activity results,
  // which Android refuses once the activity has started (popups and the login dialog come later).
  private DappWebChromeClient chromeClient;

  @Override
  public void load() {
    // readAssetText returns an empty string on failure, which silently disables provider injection
    // rather than failing load.
    providerScript = readAssetText("public/mobile-native-provider.js");
    WebView webView = getBridge().getWebView();
    // Settings and the chrome client must be applied before anything is registered on this
    // WebView.
    configureWebView(webView);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The string is the name of the JavaScript object pages use to post messages. The rule "*"
      // admits every origin, and NativeWalletBridge drops subframe messages itself.
      WebViewCompat.addWebMessageListener(webView, "DegensNativeWallet", Collections.singleton("*"), new NativeWalletBridge());
    }
    // The bridge's builder replaces its WebView listeners once the plugins have loaded: this one is added after.
    main.post(() -> getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView view) {
        // Runs the marker or provider again after every load. This reaches pages whose origin had
        // no document-start script when the load began, and devices without DOCUMENT_START_SCRIPT.
        markWalletHost(view, view.getUrl());
        injectProvider(view, view.getUrl());
      }

      @Override
      public void onPageStarted(WebView view) {
        // Registering at page start makes later loads of this origin get the script before page
        // code runs; the load already under way relies on onPageLoaded.
        registerWalletHostMarker(view, view.getUrl());
        registerDocumentStart(view, view.getUrl());
      }
    }));
    // The two registrars have opposite filters: the marker is only for the app origin and the
    // provider only for the others, so each origin gets exactly one of the two scripts.
    registerWalletHostMarker(webView, APP_ORIGIN);
    registerDocumentStart(webView, "https://nad.fun");
    registerDocumentStart(webView, "https://www.nad.fun");
    registerDocumentStart(webView, "https://app.nad.fun");
    registerDocumentStart(webView, "https://testnet.nad.fun");
    // A "*." rule covers subdomains but not the bare host, which is why the bare hosts are listed
    // separately.
    registerDocumentStart(webView, "https://*.nad.fun");
    registerDocumentStart(webView, "https://www.kuru.io");
    registerDocumentStart(webView, "https://*.kuru.io");
    registerDocumentStart(webView, "https://dexscreener.com");
    registerDocumentStart(webView, "https://*.dexscreener.com");
    registerDocumentStart(webView, "https://monadscan.com");
    registerDocumentStart(webView, "https://*.monadscan.com");
    // The bridge sets its own chrome client once the plugins have loaded: the main WebView keeps this one.
    main.post(() -> webView.setWebChromeClient(chromeClient));
    // The update check waits 1.8 s after load and runs with manual false, so failures are only
    // logged.
    main.postDelayed(() -> checkForAppUpdate(false), 1800);
  }

  /**
   * True blocks the load, false lets the WebView load it, and null leaves the decision to
   * Capacitor. wc: links and intent: URLs are consumed; http(s) pages load normally after their
   * origin's script is registered; other schemes fall through with null.
   */
  @Override
  public Boolean shouldOverrideLoad(Uri url) {
    String raw = url == null ? "" : url.toString();
    if (routeWalletOrIntentUrl(getBridge().getWebView(), raw)) {
      return true;
    }
    // String.valueOf turns a missing scheme into "null", which matches no branch below, so the
    // method returns null.
    String scheme = url == null ? "" : String.valueOf(url.getScheme()).toLowerCase();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      registerWalletHostMarker(getBridge().getWebView(), raw);
      registerDocumentStart(getBridge().getWebView(), raw);
      return false;
    }
    if ("intent".equals(scheme)) {
      return true;
    }
    return null;
  }

  /**
   * An incoming deep link first gets the same wc:/intent routing as in-page navigation. Otherwise
   * it is loaded into the main WebView only when its host is the app's own host; every other
   * intent is ignored.
   */
  @Override
  protected void handleOnNewIntent(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (routeWalletOrIntentUrl(getBridge().getWebView(), data == null ? "" : data.toString())) {
      return;
    }
    if (data == null || !"wallet.example".equalsIgnoreCase(data.getHost())) {
      return;
    }
    // Posted because WebView loads must happen on the main thread.
    main.post(() -> getBridge().getWebView().loadUrl(data.toString()));
  }

  /**
   * Shared by the main WebView, the login dialog's WebView and popup WebViews. Multiple windows
   * plus automatic window opening make window.open reach onCreateWindow, and third-party cookies
   * are enabled per WebView because that setting is not global.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    // The first call comes from load, during activity creation. Popups and the login dialog reuse
    // the same client instance.
    if (chromeClient == null) chromeClient = new DappWebChromeClient(getBridge());
    webView.setWebChromeClient(chromeClient);
  }

  private void registerWalletHostMarker(WebView webView, String rawUrl) {
    String origin = originFor(rawUrl);
    // An origin is recorded only when it is the wallet origin, because add is evaluated last.
    // Non-wallet URLs never enter the marker set.
    if (origin.isEmpty() || !isWalletOrigin(origin) || !registeredWalletMarkerOrigins.add(origin)) {
      return;
    }
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        // The allowed-origin set holds only this origin, so the marker runs only in frames of that
        // origin.
        WebViewCompat.addDocumentStartJavaScript(webView, WALLET_HOST_MARKER_SCRIPT, Collections.singleton(origin));
      }
    } catch (Exception error) {
      // Failures are logged and navigation continues. The origin was already added to the set, so
      // it is not retried later.
      Logger.warn("Document-start wallet marker unavailable for " + origin + ": " + error.getMessage());
    }
  }

  /**
   * Re-runs the marker after a load of the app origin. Nothing is done for any other origin.
   */
  private void markWalletHost(WebView webView, String rawUrl) {
    if (!isWalletOrigin(originFor(rawUrl))) {
      return;
    }
    main.post(() -> webView.evaluateJavascript(WALLET_HOST_MARKER_SCRIPT, null));
  }

  private void registerDocumentStart(WebView webView, String rawUrl) {
    if (providerScript.isEmpty() || rawUrl == null) {
      return;
    }
    String origin = originFor(rawUrl);
    // Skips the app origin, unparsable URLs and origins already registered. For example, an https
    // URL with a mixed-case host and port 8443 is reduced to the lowercase scheme, host and
    // ":8443", and the next URL with that origin is skipped.
    if (origin.isEmpty() || isWalletOrigin(origin) || !registeredOrigins.add(origin)) {
      return;
    }
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        // The script is restricted to this single origin; other origins need their own
        // registration.
        WebViewCompat.addDocumentStartJavaScript(webView, providerScript, Collections.singleton(origin));
      }
    } catch (Exception error) {
      Logger.warn("Document-start provider injection unavailable for " + origin + ": " + error.getMessage());
    }
  }

  private void injectProvider(WebView webView, String rawUrl) {
    // Never runs the provider on the app's own pages. The script is evaluated in whatever page is
    // loaded, not in a chosen frame.
    if (providerScript.isEmpty() || isWalletOrigin(originFor(rawUrl))) {
      return;
    }
    main.post(() -> webView.evaluateJavascript(providerScript, null));
  }

  private String originFor(String rawUrl) {
    try {
      Uri uri = Uri.parse(rawUrl);
      String scheme = uri.getScheme();
      String host = uri.getHost();
      if (scheme == null || host == null) return "";
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return "";
      int port = uri.getPort();
      return scheme.toLowerCase() + "://" + host.toLowerCase() + (port > 0 ? ":" + port : "");
    } catch (Exception error) {
      return "";
    }
  }

  private boolean isWalletOrigin(String origin) {
    // Exact, case-insensitive match. A subdomain of the app host, or the app host with a port, is
    // not treated as the wallet.
    return APP_ORIGIN.equalsIgnoreCase(origin);
  }

  private String readAssetText(String assetPath) {
    try (InputStream input = getContext().getAssets().open(assetPath);
         BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) builder.append(line).append('\n');
      return builder.toString();
    } catch (Exception error) {
      Logger.error("Unable to read " + assetPath, error);
      return "";
    }
  }

  /**
   * Runs on a pool thread and always finishes by calling dispatchResult once. On a 401,
   * eth_accounts, eth_coinbase and wallet_getPermissions answer quietly with empty values. Any
   * other method opens the login dialog, blocks until a session cookie appears (for up to 180 s),
   * and then retries once. A second failure, or any non-401 error, is reported to the page.
   */
  private void handleDappRpc(String messageJson) {
    // Starts empty, so an error raised before the id is parsed is still dispatched, with an empty
    // id.
    String id = "";
    try {
      JSONObject payload = new JSONObject(messageJson);
      id = payload.optString("id");
      String method = payload.optString("method");
      // A message lacking an id or a method becomes error code 400 in the page.
      if (id.isEmpty() || method.isEmpty()) throw new ApiException(400, "Invalid dapp request.");
      JSONObject response;
      try {
        response = postDappRpc(payload);
      } catch (ApiException authError) {
        if (authError.statusCode == 401 && isQuietAccountMethod(method)) {
          dispatchResult(id, quietAccountResult(method), null);
          return;
        }
        if (authError.statusCode != 401) throw authError;
        openApproval(APP_ORIGIN + "/?tab=dapps&auth=login");
        // 180000 ms is three minutes, or about 150 cookie checks at POLL_MS. On timeout this
        // throws a 401 that goes straight to the catch below.
        waitForWalletSession(180000);
        response = postDappRpc(payload);
      }
      // May block for up to DEFAULT_TIMEOUT_MS while the user decides on a pending request.
      response = resolveDappResponse(response);
      dispatchResult(id, response.opt("result"), null);
    } catch (Exception error) {
      dispatchResult(id, null, error);
    }
  }

  /**
   * Overwrites any origin or url the page sent with values taken from the WebView, since
   * postDappRpc forwards exactly these two fields. If the message is not JSON it is returned
   * unchanged; handleDappRpc then fails to parse it and answers with an error and an empty id.
   */
  private String withPageOrigin(String messageJson, String pageUrl) {
    try {
      JSONObject payload = new JSONObject(messageJson);
      String url = pageUrl == null ? "" : pageUrl;
      payload.put("origin", originFor(url));
      payload.put("url", url);
      return payload.toString();
    } catch (Exception error) {
      return messageJson;
    }
  }

  private boolean isQuietAccountMethod(String method) {
    return "eth_accounts".equals(method) || "eth_coinbase".equals(method) || "wallet_getPermissions".equals(method);
  }

  private Object quietAccountResult(String method) {
    // Without a session, eth_coinbase answers null and the other quiet methods answer an empty
    // array, which looks like a wallet with no connected account.
    if ("eth_coinbase".equals(method)) return JSONObject.NULL;
    return new JSONArray();
  }

  /**
   * Only method, params, origin, url and a fixed source reach the backend. Missing params are sent
   * as an empty array.
   */
  private JSONObject postDappRpc(JSONObject payload) throws Exception {
    JSONObject body = new JSONObject();
    body.put("method", payload.optString("method"));
    body.put("params", payload.has("params") ? payload.get("params") : new JSONArray());
    body.put("origin", payload.optString("origin"));
    body.put("url", payload.optString("url"));
    body.put("source", SOURCE);
    return apiJson("POST", "/api/dapp/rpc", body);
  }

  /**
   * "done" responses pass through unchanged. "pending" with a requestId opens the approval dialog
   * asynchronously and then blocks in polling. Any other shape becomes a 500 error.
   */
  private JSONObject resolveDappResponse(JSONObject response) throws Exception {
    String status = response.optString("status");
    if ("done".equals(status)) return response;
    if (!"pending".equals(status) || response.optString("requestId").isEmpty()) {
      throw new ApiException(500, "Unexpected dapp response.");
    }
    String requestId = response.optString("requestId");
    openRequestApproval(requestId);
    return pollDappRequest(requestId, response.optLong("expiresAt"));
  }

  private JSONObject pollDappRequest(String requestId, long expiresAt) throws Exception {
    // expiresAt is compared with currentTimeMillis as epoch milliseconds. With expiresAt 0 the
    // deadline is now plus 90 s; a backend expiry 30 s away wins; one 5 minutes away is capped at
    // 90 s.
    long timeoutAt = Math.min(expiresAt > 0 ? expiresAt : System.currentTimeMillis() + DEFAULT_TIMEOUT_MS, System.currentTimeMillis() + DEFAULT_TIMEOUT_MS);
    while (System.currentTimeMillis() < timeoutAt) {
      Thread.sleep(POLL_MS);
      JSONObject data = apiJson("GET", "/api/dapp/requests/" + Uri.encode(requestId), null);
      JSONObject request = data.optJSONObject("request");
      // A response without a request object is treated as not decided yet, and polling continues.
      if (request == null) continue;
      String status = request.optString("status");
      if ("approved".equals(status)) {
        // The dialog may already have been closed by actOnRequest; closeRequestApproval does
        // nothing then.
        closeRequestApproval();
        JSONObject done = new JSONObject();
        done.put("status", "done");
        done.put("result", request.opt("result"));
        return done;
      }
      if ("rejected".equals(status) || "expired".equals(status)) {
        closeRequestApproval();
        // 4001 reaches the page as the error code, with the backend's error text or "Request
        // rejected." / "Request expired.". A network error from apiJson leaves the loop through
        // the throws clause and skips the dialog close.
        throw new ApiException(4001, request.optString("error", "Request " + status + "."));
      }
    }
    closeRequestApproval();
    throw new ApiException(4001, "Request approval timed out.");
  }

  /**
   * Runs on a pool thread. Checking the cookie first avoids a guaranteed 401 when logged out.
   * After the pair call succeeds, it watches for the proposal the backend creates with source
   * "walletconnect". A 401 from the pair call only reopens login; pairing is not retried.
   */
  private void pairWalletConnect(String wcUri) {
    executor.execute(() -> {
      try {
        if (!hasWalletSession()) {
          openApproval(APP_ORIGIN + "/?tab=dapps&auth=login");
          waitForWalletSession(180000);
        }
        JSONObject body = new JSONObject();
        body.put("uri", wcUri);
        apiJson("POST", "/api/dapp/walletconnect/pair", body);
        openPendingRequestApproval("walletconnect", DEFAULT_TIMEOUT_MS);
      } catch (Exception error) {
        if (error instanceof ApiException && ((ApiException) error).statusCode == 401) {
          openApproval(APP_ORIGIN + "/?tab=dapps&auth=login");
        } else {
          showRequestMessage("Pairing failed", "The dapp could not be connected.", error.getMessage(), false);
        }
      }
    });
  }

  private boolean hasWalletSession() {
    // Only checks that the cookie string for the app origin contains this name. Whether the
    // session is still valid is left to the backend.
    String cookie = CookieManager.getInstance().getCookie(APP_ORIGIN);
    return cookie != null && cookie.contains("talvevel_session=");
  }

  /**
   * Blocks the calling pool thread. On timeout it throws the same 401 type as a rejected API call,
   * so callers handle both the same way.
   */
  private void waitForWalletSession(long timeoutMs) throws Exception {
    long timeoutAt = System.currentTimeMillis() + timeoutMs;
    while (System.currentTimeMillis() < timeoutAt) {
      if (hasWalletSession()) return;
      Thread.sleep(POLL_MS);
    }
    throw new ApiException(401, "Log in to Sandbox first.");
  }

  /**
   * Every backend call goes through here. Success needs a status below 400 and "ok": true, so a
   * 200 without ok throws an ApiException carrying 200. An empty body becomes an empty object and
   * the generic message; a body that is not JSON throws the parser's exception.
   */
  private JSONObject apiJson(String method, String path, JSONObject body) throws Exception {
    URL url = new URL(APP_ORIGIN + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setRequestProperty("accept", "application/json");
    connection.setRequestProperty("content-type", "application/json");
    // HttpURLConnection does not use the WebView's CookieManager, so the session cookie is copied
    // into the request header by hand.
    String cookie = CookieManager.getInstance().getCookie(APP_ORIGIN);
    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("cookie", cookie);
    if (body != null) {
      connection.setDoOutput(true);
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
    }
    int status = connection.getResponseCode();
    // getErrorStream can return null when there is no body; readStream turns that into "".
    InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    String text = readStream(input);
    JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
    if (status >= 400 || !json.optBoolean("ok", false)) {
      throw new ApiException(status, json.optString("error", "Sandbox API error."));
    }
    return json;
  }

  private String readStream(InputStream input) throws Exception {
    if (input == null) return "";
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) builder.append(line);
      return builder.toString();
    }
  }

  /**
   * The version check runs on a pool thread. Manual checks report both "already current" and
   * failures in the request dialog; the automatic launch check only logs failures.
   */
  private void checkForAppUpdate(boolean manual) {
    executor.execute(() -> {
      try {
        JSONObject data = apiJson("GET", UPDATE_PATH, null);
        int availableCode = data.optInt("versionCode", 0);
        boolean available = data.optBoolean("available", true);
        // A missing "available" counts as true, but a missing versionCode (0) never exceeds the
        // installed code. For example, a server code of 42 against an installed 41 shows the
        // dialog. If currentVersionCode fails it returns 0, and no update is offered.
        if (!available || availableCode <= currentVersionCode()) {
          if (manual) showRequestMessage("App is current", "Sandbox", "You are already on the newest Android build.", false);
          return;
        }
        showUpdateDialog(data);
      } catch (Exception error) {
        if (manual) {
          showRequestMessage("Update check failed", "Sandbox", error.getMessage(), false);
        } else {
          Logger.warn("Android update check failed: " + error.getMessage());
        }
      }
    });
  }

  /**
   * Posted to the main thread. The Download handler is replaced on every call, so it always uses
   * the most recent update object. The size text uses humanBytes; for example, 5,500,000 bytes
   * reads "(5 MB)".
   */
  private void showUpdateDialog(JSONObject update) {
    main.post(() -> {
      if (updateDialog == null) {
        ensureUpdateDialog();
      }
      String version = update.optString("version", "latest");
      String size = humanBytes(update.optLong("bytes", 0));
      if (updateTitle != null) {
        updateTitle.setText("Update Available");
      }
      if (updateDetails != null) {
        updateDetails.setText("Version " + version + " is ready" + (size.isEmpty() ? "." : " (" + size + ")." ) + "\nDownload it here, then Android will ask you to install it.");
      }
      // These two fields are set without null checks because ensureUpdateDialog creates them
      // together with updateDialog.
      updateStatus.setText("Current version " + currentVersionName());
      updateDownload.setText("Download");
      updateDownload.setEnabled(true);
      updateDownload.setOnClickListener(view -> startUpdateDownload(update));
      showUpdateDialogWindow();
    });
  }

  /**
   * Builds the update card once: title, details, status, and a Later/Download row. Later dismisses
   * the dialog, which is kept for reuse, and tapping outside also closes it.
   */
  private void ensureUpdateDialog() {
    updateDialog = new Dialog(getActivity());
    updateDialog.setCanceledOnTouchOutside(true);
    ScrollView scroll = new ScrollView(getActivity());
    LinearLayout outer = new LinearLayout(getActivity());
    outer.setOrientation(LinearLayout.VERTICAL);
    outer.setPadding(dp(16), dp(16), dp(16), dp(16));
    outer.setGravity(Gravity.CENTER);
    LinearLayout card = new LinearLayout(getActivity());
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(16), dp(18), dp(16));
    card.setBackground(roundedBackground(Color.rgb(16, 10, 28), Color.rgb(116, 39, 255), 18, 1));
    updateTitle = label("", 20, Color.WHITE, Typeface.BOLD);
    updateDetails = label("", 14, Color.rgb(236, 238, 244), Typeface.NORMAL);
    updateStatus = label("", 12, Color.rgb(185, 196, 204), Typeface.NORMAL);
    LinearLayout actions = new LinearLayout(getActivity());
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, dp(12), 0, 0);
    Button later = dialogButton("Later", Color.rgb(42, 36, 52));
    updateDownload = dialogButton("Download", Color.rgb(116, 39, 255));
    later.setOnClickListener(view -> updateDialog.dismiss());
    card.addView(updateTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    card.addView(updateDetails, topMarginParams(8));
    card.addView(updateStatus, topMarginParams(10));
    actions.addView(later, buttonParams());
    actions.addView(updateDownload, buttonParams());
    card.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    outer.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    scroll.addView(outer);
    updateDialog.setContentView(scroll);
  }

  /**
   * The transparent window background lets the card's rounded, stroked drawable be the visible
   * shape, over a 42% dim of the app behind it.
   */
  private void showUpdateDialogWindow() {
    updateDialog.show();
    if (updateDialog.getWindow() != null) {
      updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      updateDialog.getWindow().setDimAmount(0.42f);
      updateDialog.getWindow().setGravity(Gravity.CENTER);
      updateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Called from the button on the main thread. The button is disabled for the duration so a second
   * tap cannot start a parallel download. On failure the button reads "Try Again" but keeps its
   * startUpdateDownload listener, so a tap downloads again.
   */
  private void startUpdateDownload(JSONObject update) {
    updateDownload.setEnabled(false);
    updateDownload.setText("Downloading...");
    updateStatus.setText("Downloading the latest APK...");
    executor.execute(() -> {
      try {
        File apk = downloadApk(update.optString("apkUrl"), update.optString("apkFileName"));
        main.post(() -> {
          updateDownload.setText("Install");
          updateDownload.setEnabled(true);
          // After a download the button becomes Install and reopens the installer. This is needed
          // when the first attempt only sent the user to the unknown-sources settings.
          updateDownload.setOnClickListener(view -> openApkInstaller(apk));
          updateStatus.setText("Download complete. Opening Android installer...");
          openApkInstaller(apk);
        });
      } catch (Exception error) {
        main.post(() -> {
          updateDownload.setText("Try Again");
          updateDownload.setEnabled(true);
          updateStatus.setText(error.getMessage() == null ? "Download failed." : error.getMessage());
        });
      }
    });
  }

  /**
   * Fetches the URL exactly as the version response gives it, without the app's cookie. The file
   * goes to the cache directory's "updates" folder, and a file with the same name is overwritten.
   * A non-2xx status becomes an ApiException with that status, and a zero-length result is
   * rejected.
   */
  private File downloadApk(String rawUrl, String rawFileName) throws Exception {
    if (rawUrl == null || rawUrl.trim().isEmpty()) throw new ApiException(404, "Update APK is unavailable.");
    URL url = new URL(rawUrl);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(120000);
    connection.setRequestProperty("accept", APK_MIME + ",application/octet-stream,*/*");
    int status = connection.getResponseCode();
    if (status < 200 || status >= 300) throw new ApiException(status, "Update download failed.");
    File dir = new File(getContext().getCacheDir(), "updates");
    if (!dir.exists() && !dir.mkdirs()) throw new ApiException(500, "Update folder could not be created.");
    File apk = new File(dir, safeApkFileName(rawFileName));
    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(apk, false)) {
      byte[] buffer = new byte[16384];
      int read;
      while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
    }
    if (apk.length() <= 0) throw new ApiException(500, "Downloaded update is empty.");
    return apk;
  }

  /**
   * A blank name falls back to a default, ".apk" is appended when missing, and every character
   * outside letters, digits, dot, underscore and hyphen becomes "_". For example, " my build "
   * becomes "my_build.apk", and "../x" becomes ".._x.apk", so the name always points straight into
   * the updates folder.
   */
  private String safeApkFileName(String rawFileName) {
    String value = rawFileName == null || rawFileName.trim().isEmpty() ? "sandbox-update.apk" : rawFileName.trim();
    if (!value.endsWith(".apk")) value += ".apk";
    return value.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private void openApkInstaller(File apk) {
    try {
      // From Android 8 the app needs per-app permission to install packages. Without it, the user
      // is sent to the settings screen and must tap Install again afterwards.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getActivity().getPackageManager().canRequestPackageInstalls()) {
        updateStatus.setText("Allow installs for Sandbox, then tap Install again.");
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(settingsIntent);
        return;
      }
      // The authority is the package name plus ".fileprovider"; it must match a FileProvider the
      // app declares with a path covering the cache "updates" folder, or getUriForFile throws and
      // the message lands in the status line.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, APK_MIME);
      // The read grant lets the installer open the content URI, which it could not read otherwise.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException error) {
      updateStatus.setText("No Android package installer was found on this device.");
    } catch (Exception error) {
      updateStatus.setText(error.getMessage() == null ? "Installer could not be opened." : error.getMessage());
    }
  }

  /**
   * Uses integer division, rounded down and never below 1. For example, 500 bytes gives "1 KB",
   * 1500 gives "1 KB", and 3,000,000 gives "2 MB". Zero or unknown sizes give "", which drops the
   * size from the details text.
   */
  private String humanBytes(long bytes) {
    if (bytes <= 0) return "";
    if (bytes < 1024 * 1024) return Math.max(1, bytes / 1024) + " KB";
    return Math.max(1, bytes / (1024 * 1024)) + " MB";
  }

  private int currentVersionCode() {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      // From Android P the long version code is read and narrowed to int; older versions use the
      // deprecated int field. Any failure returns 0.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
      return info.versionCode;
    } catch (Exception error) {
      return 0;
    }
  }

  private String currentVersionName() {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      return info.versionName == null || info.versionName.isEmpty() ? "unknown" : info.versionName;
    } catch (Exception error) {
      return "unknown";
    }
  }

  /**
   * Loads the full request record, because the pending RPC response only carries its id. This runs
   * alongside pollDappRequest, so the dialog may appear after polling has started. If no record is
   * returned, no dialog is shown, but polling still continues.
   */
  private void openRequestApproval(String requestId) {
    if (requestId == null || requestId.trim().isEmpty()) return;
    executor.execute(() -> {
      try {
        JSONObject request = fetchDappRequest(requestId);
        if (request == null) return;
        showRequestApproval(request);
      } catch (Exception error) {
        showRequestMessage("Approval unavailable", "The request could not be loaded.", error.getMessage(), false);
      }
    });
  }

  private JSONObject fetchDappRequest(String requestId) throws Exception {
    JSONObject data = apiJson("GET", "/api/dapp/requests/" + Uri.encode(requestId), null);
    return data.optJSONObject("request");
  }

  /**
   * Shows a waiting message at once, then polls the summary for up to timeoutMs. A pending row
   * from the preferred source replaces the message with its approval. API errors are swallowed and
   * polling continues, an interrupt ends the loop silently, and a timeout leaves a "No approval
   * found" message.
   */
  private void openPendingRequestApproval(String preferredSource, long timeoutMs) {
    showRequestMessage("Connecting dapp", "Waiting for the dapp approval request.", "Keep the current site open.", false);
    executor.execute(() -> {
      long timeoutAt = System.currentTimeMillis() + timeoutMs;
      while (System.currentTimeMillis() < timeoutAt) {
        try {
          JSONObject data = apiJson("GET", "/api/dapp/summary", null);
          JSONArray pending = data.optJSONArray("pendingRequests");
          JSONObject candidate = null;
          if (pending != null) {
            for (int i = 0; i < pending.length(); i++) {
              JSONObject row = pending.optJSONObject(i);
              if (row == null || !"pending".equals(row.optString("status"))) continue;
              if (candidate == null) candidate = row;
              // Without a preferred source, the first pending request is taken; another source's only on the last poll.
              if (preferredSource == null || preferredSource.isEmpty() || preferredSource.equals(row.optString("source"))) {
                showRequestApproval(row);
                return;
              }
            }
          }
          // The fallback row is shown only when the next sleep would pass the deadline. With a 90
          // s timeout, a poll at 89 s qualifies, because 89 + 1.2 ≥ 90.
          if (candidate != null && System.currentTimeMillis() + POLL_MS >= timeoutAt) {
            showRequestApproval(candidate);
            return;
          }
        } catch (Exception ignored) {}
        try {
          Thread.sleep(POLL_MS);
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
          return;
        }
      }
      showRequestMessage("No approval found", "The dapp did not send an approval request yet.", "Try Connect again from the current site.", false);
    });
  }

  /**
   * Replaces whatever the dialog currently shows, including the waiting message, and sets
   * activeRequestId. That id decides which request the Approve and Deny buttons act on.
   */
  private void showRequestApproval(JSONObject request) {
    main.post(() -> {
      ensureRequestDialog();
      activeRequestId = request.optString("id");
      requestTitle.setText(requestTitleFor(request));
      requestOrigin.setText(displayOrigin(request.optString("origin")));
      requestMethod.setText(methodLabel(request.optString("method")));
      requestDetails.setText(requestDetailsFor(request));
      requestStatus.setText("Review this request before approving.");
      requestApprove.setEnabled(true);
      requestDeny.setEnabled(true);
      requestApprove.setVisibility(View.VISIBLE);
      requestDeny.setVisibility(View.VISIBLE);
      showRequestDialogWindow();
    });
  }

  /**
   * Every call here passes actionsVisible false, so message views hide Approve and Deny. They also
   * clear activeRequestId so the buttons can do nothing.
   */
  private void showRequestMessage(String title, String origin, String details, boolean actionsVisible) {
    main.post(() -> {
      ensureRequestDialog();
      activeRequestId = "";
      requestTitle.setText(title);
      requestOrigin.setText(origin);
      requestMethod.setText("Sandbox");
      requestDetails.setText(details == null ? "" : details);
      requestStatus.setText("");
      requestApprove.setEnabled(false);
      requestDeny.setEnabled(false);
      requestApprove.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
      requestDeny.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
      showRequestDialogWindow();
    });
  }

  /**
   * Built once and reused. A touch outside cannot cancel it, so it closes only through Close, an
   * approve/deny, or the end of polling. Close only dismisses the dialog; the request stays
   * pending on the backend, and pollDappRequest keeps waiting until its deadline.
   */
  private void ensureRequestDialog() {
    if (requestDialog != null) return;
    requestDialog = new Dialog(getActivity());
    requestDialog.setCanceledOnTouchOutside(false);
    ScrollView scroll = new ScrollView(getActivity());
    LinearLayout outer = new LinearLayout(getActivity());
    outer.setOrientation(LinearLayout.VERTICAL);
    outer.setPadding(dp(16), dp(16), dp(16), dp(16));
    outer.setGravity(Gravity.CENTER);
    LinearLayout card = new LinearLayout(getActivity());
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(16), dp(18), dp(16));
    card.setBackground(roundedBackground(Color.rgb(16, 10, 28), Color.rgb(116, 39, 255), 18, 1));
    requestTitle = label("", 20, Color.WHITE, Typeface.BOLD);
    requestOrigin = label("", 13, Color.rgb(196, 173, 255), Typeface.BOLD);
    requestMethod = label("", 12, Color.rgb(174, 184, 188), Typeface.NORMAL);
    requestDetails = label("", 14, Color.rgb(236, 238, 244), Typeface.NORMAL);
    requestStatus = label("", 12, Color.rgb(185, 196, 204), Typeface.NORMAL);
    LinearLayout actions = new LinearLayout(getActivity());
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, dp(12), 0, 0);
    requestClose = dialogButton("Close", Color.rgb(42, 36, 52));
    requestDeny = dialogButton("Deny", Color.rgb(116, 35, 52));
    requestApprove = dialogButton("Approve", Color.rgb(116, 39, 255));
    requestClose.setOnClickListener(view -> closeRequestApproval());
    requestDeny.setOnClickListener(view -> actOnRequest(false));
    requestApprove.setOnClickListener(view -> actOnRequest(true));
    card.addView(requestTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    card.addView(requestOrigin, topMarginParams(6));
    card.addView(requestMethod, topMarginParams(10));
    card.addView(requestDetails, topMarginParams(8));
    card.addView(requestStatus, topMarginParams(10));
    actions.addView(requestClose, buttonParams());
    actions.addView(requestDeny, buttonParams());
    actions.addView(requestApprove, buttonParams());
    card.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    outer.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    scroll.addView(outer);
    requestDialog.setContentView(scroll);
  }

  private TextView label(String text, int sp, int color, int style) {
    TextView view = new TextView(getActivity());
    view.setText(text);
    // setTextSize with a bare number is in scaled pixels, so text follows the user's font-size
    // setting.
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(Typeface.DEFAULT, style);
    view.setLineSpacing(dp(2), 1.0f);
    return view;
  }

  private Button dialogButton(String text, int color) {
    Button button = new Button(getActivity());
    button.setText(text);
    button.setTextColor(Color.WHITE);
    button.setTextSize(13);
    button.setAllCaps(false);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setBackground(roundedBackground(color, Color.TRANSPARENT, 12, 0));
    return button;
  }

  private LinearLayout.LayoutParams topMarginParams(int marginTopDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(marginTopDp);
    return params;
  }

  private LinearLayout.LayoutParams buttonParams() {
    // Zero width with weight 1 makes the buttons in a row share its width equally.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1.0f);
    params.leftMargin = dp(4);
    params.rightMargin = dp(4);
    return params;
  }

  private GradientDrawable roundedBackground(int color, int strokeColor, int radiusDp, int strokeDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    if (strokeDp > 0) drawable.setStroke(dp(strokeDp), strokeColor);
    return drawable;
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 18 dp gives 49.5 + 0.5
   * = 50 px.
   */
  private int dp(int value) {
    return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
  }

  private void showRequestDialogWindow() {
    requestDialog.show();
    if (requestDialog.getWindow() != null) {
      requestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      requestDialog.getWindow().setDimAmount(0.42f);
      requestDialog.getWindow().setGravity(Gravity.CENTER);
      requestDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * The id is captured on the main thread before work starts, so a dialog that later shows another
   * request cannot change the target. Approve posts no body and reject posts a reason. On success
   * only the dialog closes; pollDappRequest sees the new status and answers the page. On failure
   * the buttons are re-enabled and the error is shown.
   */
  private void actOnRequest(boolean approve) {
    final String requestId = activeRequestId;
    if (requestId == null || requestId.isEmpty()) return;
    requestApprove.setEnabled(false);
    requestDeny.setEnabled(false);
    requestStatus.setText(approve ? "Approving..." : "Denying...");
    executor.execute(() -> {
      try {
        String action = approve ? "approve" : "reject";
        JSONObject body = approve ? null : new JSONObject();
        if (body != null) body.put("reason", "Rejected by user.");
        apiJson("POST", "/api/dapp/requests/" + Uri.encode(requestId) + "/" + action, body);
        closeRequestApproval();
      } catch (Exception error) {
        main.post(() -> {
          requestApprove.setEnabled(true);
          requestDeny.setEnabled(true);
          requestStatus.setText(error.getMessage() == null ? "Request failed." : error.getMessage());
        });
      }
    });
  }

  private String requestTitleFor(JSONObject request) {
    String method = request.optString("method");
    if ("eth_requestAccounts".equals(method)) return "Connect Wallet";
    if ("walletconnect_sessionProposal".equals(method)) return "Connect WalletConnect";
    if ("personal_sign".equals(method)) return "Sign Message";
    // The prefix check covers every versioned typed-data method name under one title.
    if (method.startsWith("eth_signTypedData")) return "Sign Typed Data";
    if ("eth_sendTransaction".equals(method)) return "Approve Transaction";
    return "Dapp Approval";
  }

  private String methodLabel(String method) {
    if ("eth_requestAccounts".equals(method)) return "Share wallet address";
    if ("walletconnect_sessionProposal".equals(method)) return "WalletConnect session";
    if ("personal_sign".equals(method)) return "Message signature";
    if (method.startsWith("eth_signTypedData")) return "Typed data signature";
    if ("eth_sendTransaction".equals(method)) return "Monad transaction";
    return method == null || method.isEmpty() ? "Dapp request" : method;
  }

  /**
   * Builds the body text from params. For personal_sign, the first parameter is cut to 180
   * characters plus "...", so a 200-character message shows 183 characters. For a transaction, the
   * text gives the shortened "to" address, the raw value string, and whether data is longer than
   * the bare "0x".
   */
  private String requestDetailsFor(JSONObject request) {
    String method = request.optString("method");
    JSONArray params = request.optJSONArray("params");
    if ("eth_requestAccounts".equals(method)) {
      return "This lets the site see your Monad wallet address.";
    }
    if ("walletconnect_sessionProposal".equals(method)) {
      JSONObject proposal = params == null ? null : params.optJSONObject(0);
      String name = proposal == null ? "this dapp" : proposal.optString("name", "this dapp");
      return "Connect " + name + " to your Sandbox wallet.";
    }
    if ("personal_sign".equals(method)) {
      String text = params == null ? "" : String.valueOf(params.opt(0));
      if (text.length() > 180) text = text.substring(0, 180) + "...";
      return text.isEmpty() ? "Review and sign this message." : text;
    }
    if (method.startsWith("eth_signTypedData")) {
      return "Review the domain and typed data before signing.";
    }
    if ("eth_sendTransaction".equals(method)) {
      JSONObject tx = params == null ? null : params.optJSONObject(0);
      if (tx == null) return "Review this transaction before sending.";
      return "To " + shortAddress(tx.optString("to")) + "\nValue " + tx.optString("value", "0x0") + "\nData " + (tx.optString("data", "0x").length() > 2 ? "included" : "none");
    }
    return "Review this request before approving.";
  }

  private String displayOrigin(String origin) {
    if (origin == null || origin.isEmpty()) return "Unknown dapp";
    return origin.replaceFirst("^https?://", "");
  }

  /**
   * Values of 12 characters or fewer are shown whole, and an empty one shows "--". A 42-character
   * address shows its first 6 characters, "...", and its last 4.
   */
  private String shortAddress(String address) {
    String value = address == null ? "" : address;
    if (value.length() <= 12) return value.isEmpty() ? "--" : value;
    return value.substring(0, 6) + "..." + value.substring(value.length() - 4);
  }

  /**
   * Builds a full-screen dialog on first use, with a WebView configured like the main one; the
   * plain WebViewClient keeps its navigation inside that view. Later calls reuse the dialog and
   * load the new URL. Cookies set by a login here go into the process-wide CookieManager, which is
   * where hasWalletSession looks.
   */
  private void openApproval(String url) {
    main.post(() -> {
      if (approvalDialog == null) {
        approvalDialog = new Dialog(getActivity());
        approvalDialog.setTitle("Sandbox Approval");
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(5, 3, 10));
        Button close = new Button(getActivity());
        close.setText("Close");
        close.setOnClickListener(view -> closeApproval());
        approvalWebView = new WebView(getActivity());
        configureWebView(approvalWebView);
        approvalWebView.setWebViewClient(new WebViewClient());
        layout.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(approvalWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        approvalDialog.setContentView(layout);
        if (approvalDialog.getWindow() != null) approvalDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
      approvalDialog.show();
      // The layout is applied again after show so the dialog fills the screen each time it is
      // shown.
      if (approvalDialog.getWindow() != null) approvalDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      approvalWebView.loadUrl(url);
    });
  }

  private void closeApproval() {
    main.post(() -> {
      // Used only by the Close button. The isShowing check keeps repeated taps harmless.
      if (approvalDialog != null && approvalDialog.isShowing()) approvalDialog.dismiss();
    });
  }

  private void closeRequestApproval() {
    main.post(() -> {
      // Called by Close, by actOnRequest and by the poll loops, sometimes for the same request.
      // The isShowing check makes each extra call do nothing.
      if (requestDialog != null && requestDialog.isShowing()) requestDialog.dismiss();
    });
  }

  /**
   * Sends {id, result} or {id, error:{code, message}} to the page. An ApiException's status
   * becomes the code (an HTTP status, 4001, or 400), and any other exception becomes -32603. The
   * script always runs in the bridge's main WebView, whichever view sent the message.
   */
  private void dispatchResult(String id, Object result, Exception error) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("id", id);
      if (error != null) {
        JSONObject err = new JSONObject();
        err.put("code", error instanceof ApiException ? ((ApiException) error).statusCode : -32603);
        err.put("message", error.getMessage() == null ? "Request failed." : error.getMessage());
        payload.put("error", err);
      } else {
        payload.put("result", result == null ? JSONObject.NULL : result);
      }
      // quote turns the payload into a JavaScript string literal, so the page receives JSON text.
      // The guard makes the call a no-op on pages where the resolver is not defined.
      String js = "window.__degensNativeWalletResolve && window.__degensNativeWalletResolve(" + JSONObject.quote(payload.toString()) + ");";
      main.post(() -> getBridge().getWebView().evaluateJavascript(js, null));
    } catch (Exception ignored) {}
  }

  /**
   * Returns true when the URL was consumed. wc: detection runs first, so an intent: URL carrying a
   * pairing URI goes straight to pairing. Anything else returns false and is left to the caller.
   */
  private boolean routeWalletOrIntentUrl(WebView webView, String rawUrl) {
    String raw = rawUrl == null ? "" : rawUrl.trim();
    if (raw.isEmpty()) return false;
    String wc = extractWalletConnectUri(raw);
    if (!wc.isEmpty()) {
      pairWalletConnect(wc);
      return true;
    }
    if (raw.toLowerCase().startsWith("intent:")) {
      return routeIntentUrl(webView, raw);
    }
    return false;
  }

  /**
   * Always returns true, so intent: URLs are never loaded by the WebView itself. A pairing URI is
   * looked for in the data, then in browser_fallback_url. Otherwise an http(s) fallback loads
   * inside the main WebView, and any other fallback is dropped. A parse failure is logged and
   * still counts as handled.
   */
  private boolean routeIntentUrl(WebView webView, String rawUrl) {
    try {
      Intent intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
      Uri data = intent.getData();
      String wc = extractWalletConnectUri(data == null ? "" : data.toString());
      if (wc.isEmpty()) wc = extractWalletConnectUri(intent.getStringExtra("browser_fallback_url"));
      if (!wc.isEmpty()) {
        pairWalletConnect(wc);
        return true;
      }
      String fallback = intent.getStringExtra("browser_fallback_url");
      if (isHttpUrl(fallback)) {
        loadInsideMainWebView(webView, fallback);
      }
      return true;
    } catch (Exception error) {
      Logger.warn("Unable to route intent URL inside wallet: " + error.getMessage());
      return true;
    }
  }

  private boolean isHttpUrl(String rawUrl) {
    if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
    String scheme = Uri.parse(rawUrl).getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  private void loadInsideMainWebView(WebView webView, String rawUrl) {
    // Registering the provider before the load means the script runs at document start on that
    // very page.
    if (!isHttpUrl(rawUrl)) return;
    registerDocumentStart(webView, rawUrl);
    main.post(() -> webView.loadUrl(rawUrl));
  }

  // Looks for a "wc:" URI directly or nested (URL-encoded) in one of the known query parameters.
  private String extractWalletConnectUri(String raw) {
    String value = raw == null ? "" : raw.trim();
    if (value.startsWith("wc:")) return value;
    // Keys are tried in this order, and the decoded value is searched again recursively, so URIs
    // nested under several layers of encoding are found. For example, a value "uri=wc%3Aabc"
    // decodes to "wc:abc" and is returned.
    String[] keys = new String[] { "wc=", "uri=", "walletconnect=", "walletConnect=", "url=", "text=" };
    for (String key : keys) {
      int index = value.indexOf(key);
      if (index < 0) continue;
      String after = value.substring(index + key.length());
      // A value ends at the next parameter, a URL's fragment, or an intent: URL's next field.
      after = after.split("[&#;]", 2)[0];
      try {
        // Decoding turns an encoded "wc%3A" prefix back into "wc:" so the recursive call can
        // recognise it.
        after = Uri.decode(after);
      } catch (Exception ignored) {}
      String nested = extractWalletConnectUri(after);
      if (!nested.isEmpty()) return nested;
    }
    return "";
  }

  // The WebView names the origin and frame that sent each message: answers reach the top frame alone, and a
  // request keeps the page's URL only while that page is still the sender's origin.
  private class NativeWalletBridge implements WebViewCompat.WebMessageListener {
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
      if (!isMainFrame) return;
      // When the view's current URL has the sender's origin, the full page URL is kept. Otherwise
      // only the sender's origin string is used as the URL.
      String pageUrl = originFor(view.getUrl()).equals(originFor(sourceOrigin.toString())) ? view.getUrl() : sourceOrigin.toString();
      // handleDappRpc blocks on network, login and approval, so it runs on a pool thread rather
      // than in the callback.
      executor.execute(() -> handleDappRpc(withPageOrigin(message.getData(), pageUrl)));
    }
  }

  private class DappWebChromeClient extends BridgeWebChromeClient {
    DappWebChromeClient(Bridge bridge) {
      super(bridge);
    }

    /**
     * The popup WebView is never shown. Its first navigation is caught and sent to pairing or
     * loaded in the opener WebView, and every override returns true so the popup loads nothing
     * itself.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      WebView popup = new WebView(view.getContext());
      configureWebView(popup);
      popup.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
          routePopupNavigation(view, request == null || request.getUrl() == null ? "" : request.getUrl().toString());
          return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
          routePopupNavigation(view, url);
          return true;
        }

        @Override
        public void onPageStarted(WebView popupView, String url, Bitmap favicon) {
          // Loads that start without passing through shouldOverrideUrlLoading are caught here and
          // stopped at once.
          routePopupNavigation(view, url);
          popupView.stopLoading();
        }
      });
      WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
      transport.setWebView(popup);
      // The popup must be handed back through the transport and the message sent; otherwise the
      // page's window.open gets no window.
      resultMsg.sendToTarget();
      return true;
    }

    private void routePopupNavigation(WebView parent, String rawUrl) {
      // Blank URLs and the initial about:blank are skipped, so only the real target is routed.
      if (rawUrl == null || rawUrl.trim().isEmpty() || "about:blank".equals(rawUrl)) return;
      if (routeWalletOrIntentUrl(parent, rawUrl)) return;
      // Non-http schemes that are not wc: or intent: links are dropped.
      if (isHttpUrl(rawUrl)) loadInsideMainWebView(parent, rawUrl);
    }
  }

  /**
   * statusCode carries an HTTP status from apiJson, 401 for a missing session, 4001 for a rejected
   * or timed-out request, or the 400/404/500 values of local checks. dispatchResult passes it on
   * as the RPC error code.
   */
  private static class ApiException extends Exception {
    final int statusCode;

    ApiException(int statusCode, String message) {
      super(message);
      this.statusCode = statusCode;
    }
  }
}
