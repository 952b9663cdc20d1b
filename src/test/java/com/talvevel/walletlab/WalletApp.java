/*
 * Launches MainActivity for the tests and talks to the WalletServer they start. The constructor
 * clears the recorded listeners before launching, so request() reaches the listener of this
 * launch. A test usually signs in and sends request(), then either reads answer() or finds a
 * dialog with dialogShowing() and presses a button with click(). All waiting goes through
 * idleUntil, which drains the main looper while polling in real time, because the plugin's work on
 * its own threads only reaches the screen through tasks posted to that looper.
 */
package com.talvevel.walletlab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.webkit.WebMessageCompat;

import com.getcapacitor.WebViewListener;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import wallet.Start;
import wallet.WalletServer;

/** The app as Android starts it, beside the wallet stand-in; does the host's, the WebView's and the user's part. */
final class WalletApp {
  static final String WALLET = "https://wallet.example";
  /**
   * Prefix of the script that delivers an answer to the page; answer() waits for it and strips it.
   */
  static final String RESOLVE = "window.__degensNativeWalletResolve && window.__degensNativeWalletResolve(";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;

  WalletApp() {
    ShadowWebViewCompat.listeners.clear();
    controller = Start.launch();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  static WalletServer startServer() throws Exception {
    WalletServer server = new WalletServer("target/wallet.p12");
    server.start();
    return server;
  }

  /** Signs in on the stand-in's login form, as the login page would, and keeps the cookie where the WebView does. */
  static void signIn(String account) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(WALLET + "/login").openConnection();
    // Not following the 303 keeps its Set-Cookie header readable.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.getOutputStream().write(("account=" + account).getBytes(StandardCharsets.UTF_8));
    connection.getResponseCode();
    // getResponseCode above sends the request; only the first Set-Cookie header is stored, under
    // the wallet origin.
    CookieManager.getInstance().setCookie(WALLET, connection.getHeaderField("Set-Cookie"));
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls every 50 ms for up to 20 s of real time, then fails with "timed out".
    long deadline = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(50);
    }
  }

  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    waitFor(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      return done.getAsBoolean();
    });
  }

  /** Runs the next task that the plugin posts to the main thread from its own threads. */
  static void runNextPosted() throws InterruptedException {
    // Waits until a task is queued and runs only that one, so a test can look at the screen
    // between steps.
    waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
    shadowOf(Looper.getMainLooper()).runOneTask();
  }

  /**
   * What the WebView does for a page: loads it and calls the bridge's client as it starts and finishes.
   * Robolectric's WebView reports progress 0, where the bridge's onPageFinished calls the listeners only at 100:
   * they are called as it would.
   */
  void loadPage(String url) {
    // Drained first so that a runOneTask right after loadPage runs a task of this load, not one
    // left over from earlier.
    shadowOf(Looper.getMainLooper()).idle();
    webView.loadUrl(url);
    shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    List<WebViewListener> listeners = ReflectionHelpers.callInstanceMethod(activity.getBridge(), "getWebViewListeners");
    for (WebViewListener listener : listeners) listener.onPageLoaded(webView);
  }

  /** What the WebView hands the wallet's listener when the provider script in a frame of this origin posts. */
  void request(String messageJson, String sourceOrigin, boolean isMainFrame) {
    ShadowWebViewCompat.listeners.get("DegensNativeWallet")
        .onPostMessage(webView, new WebMessageCompat(messageJson), Uri.parse(sourceOrigin), isMainFrame, null);
  }

  /** What the provider script does for window.ethereum.request() on the page. */
  void request(String messageJson) {
    Uri page = Uri.parse(webView.getUrl());
    request(messageJson, page.getScheme() + "://" + page.getAuthority(), true);
  }

  /** The payload that the plugin hands to window.__degensNativeWalletResolve next. */
  JSONObject answer() throws Exception {
    idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(RESOLVE));
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // Evaluating an empty script replaces the last one, so the next answer() waits for a new
    // answer rather than reading this one again.
    webView.evaluateJavascript("", null);
    // The argument is a JSON string literal holding the payload, followed by the two characters
    // ");"; removing RESOLVE and those two leaves the literal, which JSONTokener turns into the
    // payload text before it is parsed.
    String quoted = js.substring(RESOLVE.length(), js.length() - 2);
    return new JSONObject((String) new org.json.JSONTokener(quoted).nextValue());
  }

  static Dialog dialogShowing(String text) throws InterruptedException {
    // Looks only at the newest dialog: it must be showing and its text must contain the fragment.
    idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && text(ShadowDialog.getLatestDialog()).contains(text));
    return ShadowDialog.getLatestDialog();
  }

  static String text(Dialog dialog) {
    return Start.text(dialog.getWindow().getDecorView());
  }

  static void click(Dialog dialog, String label) {
    View found = find(dialog, view -> view instanceof Button && label.contentEquals(((Button) view).getText()));
    // The first matching button in tree order must be shown and enabled, or the test fails before
    // clicking.
    assertTrue(label + " not shown", found != null && found.isShown() && found.isEnabled());
    found.performClick();
  }

  static View find(Dialog dialog, Predicate<View> match) {
    return find(dialog.getWindow().getDecorView(), match);
  }

  private static View find(View view, Predicate<View> match) {
    if (match.test(view)) return view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }
}
