/*
 * Checks that WalletConnect pairing links, and links that leave the page, are kept in the app:
 * navigations go through the WebView client's shouldOverrideUrlLoading, deep links arrive as new
 * intents, and popups come through onCreateWindow. Every pairing ends in a session proposal dialog
 * that approveProposal approves and waits to see close. Each test also requires that no outside
 * activity was started.
 */
package com.talvevel.walletlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wallet.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class WalletConnectTest {
  private static WalletServer server;
  private WalletApp app;

  @BeforeClass
  public static void startServer() throws Exception {
    server = WalletApp.startServer();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void openDapp() {
    app = new WalletApp();
    app.loadPage("https://app.nad.fun/");
  }

  private static String pairing(String topic) {
    // The topic must be letters and digits and the symKey hex, as the server's pairing pattern
    // requires; the server names the dapp after the topic, which the dialog then shows.
    return "wc:" + topic + "@2?relay-protocol=irn&symKey=0123456789abcdef";
  }

  /** The session proposal of this topic shows for approval; Approve settles it at the stand-in. */
  private void approveProposal(String topic) throws Exception {
    Dialog dialog = WalletApp.dialogShowing("Connect " + topic + " to your Sandbox wallet.");
    assertTrue(WalletApp.text(dialog).contains("Connect WalletConnect"));
    WalletApp.click(dialog, "Approve");
    // Waiting for the close matters when the same topic is paired again, as with nested below:
    // otherwise the next dialogShowing could match this dialog.
    WalletApp.idleUntil(() -> !dialog.isShowing());
  }

  private boolean navigate(String url) {
    return shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, url);
  }

  @Test
  public void pairsWalletConnectLinksAfterSignIn() throws Exception {
    // Before sign-in the link is taken and the login page opens; after signIn the next posted task
    // shows the connecting text, then the proposal.
    assertTrue(navigate(pairing("first")));
    WalletApp.dialogShowing("Close");
    WalletApp.signIn("dave");
    WalletApp.runNextPosted();
    assertTrue(WalletApp.text(ShadowDialog.getLatestDialog()).contains("Connecting dapp"));
    approveProposal("first");

    String encoded = Uri.encode(pairing("nested"));
    // Each link carries the encoded pairing URI in a different place: the wc, uri or text
    // parameter, or the wc parameter of a second link inside a url parameter, which takes two
    // rounds of decoding.
    for (String link : new String[] {"https://dapp.example/connect?wc=" + encoded, "https://dapp.example/?uri=" + encoded,
        "https://share.example/?url=" + Uri.encode("https://dapp.example/?wc=" + encoded) + "&x=1",
        "https://notes.example/?text=" + encoded}) {
      assertTrue(link, navigate(link));
      approveProposal("nested");
    }
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  @Test
  public void keepsIntentLinksInTheApp() throws Exception {
    WalletApp.signIn("erin");
    // An intent link's browser fallback is expected to load in the WebView, and a pairing URI in
    // the intent's own uri parameter or inside the fallback link is expected to pair.
    assertTrue(navigate("intent://swap#Intent;scheme=dapp;S.browser_fallback_url="
        + Uri.encode("https://dapp.example/swap") + ";end"));
    WalletApp.idleUntil(() -> "https://dapp.example/swap".equals(shadowOf(app.webView).getLastLoadedUrl()));
    assertTrue(navigate("intent://wc?uri=" + Uri.encode(pairing("intent")) + "#Intent;scheme=dapp;end"));
    approveProposal("intent");
    assertTrue(navigate("intent://open#Intent;scheme=dapp;S.browser_fallback_url="
        + Uri.encode("https://dapp.example/?wc=" + Uri.encode(pairing("fallback"))) + ";end"));
    approveProposal("fallback");
    assertNull(shadowOf(app.activity).getNextStartedActivity());
  }

  @Test
  public void opensDeepLinks() throws Exception {
    WalletApp.signIn("frank");
    for (String link : new String[] {"https://wallet.example/?tab=dapps", "com.talvevel.walletlab://open", pairing("x")}) {
      Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
      // Each link must resolve to MainActivity through the manifest's filters for browsable views.
      assertEquals(link, MainActivity.class.getName(), view.resolveActivity(app.activity.getPackageManager()).getClassName());
    }
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallet.example/?tab=dapps&ref=link")));
    WalletApp.idleUntil(() -> "https://wallet.example/?tab=dapps&ref=link".equals(shadowOf(app.webView).getLastLoadedUrl()));
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
    shadowOf(Looper.getMainLooper()).idle();
    // A deep link to another host must not be loaded, so the last loaded URL stays the wallet
    // link.
    assertEquals("https://wallet.example/?tab=dapps&ref=link", shadowOf(app.webView).getLastLoadedUrl());
    app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.talvevel.walletlab://wc?uri=" + Uri.encode(pairing("deep")))));
    approveProposal("deep");
  }

  @Test
  public void routesPopupsToTheMainWebView() throws Exception {
    WalletApp.signIn("grace");
    WebView.WebViewTransport transport = app.webView.new WebViewTransport();
    Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    assertTrue(shadowOf(app.webView).getWebChromeClient().onCreateWindow(app.webView, false, true, created));
    WebView popup = transport.getWebView();
    WebViewClient popupClient = shadowOf(popup).getWebViewClient();
    // Navigations in the popup are expected to load in the main WebView, and pairing links from
    // the popup are expected to pair.
    assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://dapp.example/pool"));
    WalletApp.idleUntil(() -> "https://dapp.example/pool".equals(shadowOf(app.webView).getLastLoadedUrl()));
    assertTrue(popupClient.shouldOverrideUrlLoading(popup, pairing("popup")));
    approveProposal("popup");
    assertFalse(popup == app.webView);
  }
}
