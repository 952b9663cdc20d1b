/*
 * Sends dapp requests to the app's web message listener as page frames would and reads what the
 * app hands back to the page, with one WalletServer for the class deciding the results. Each test
 * starts a fresh app on a dapp page and resets the request lifetime to two minutes, because
 * errorsReachThePage shortens it. Read-only calls are answered at once, calls that need consent
 * open a dialog that the test clicks, and a call made before sign-in opens the login page first.
 */
package com.talvevel.walletlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wallet.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class DappRequestTest {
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
    server.requestLifetimeMs = 120000;
    app = new WalletApp();
    app.loadPage("https://app.nad.fun/swap");
  }

  @Test
  public void answersAReadRequest() throws Exception {
    WalletApp.signIn("alice");
    app.request("{\"id\":\"1\",\"method\":\"eth_chainId\",\"params\":[]}");
    JSONObject answer = app.answer();
    assertEquals("1", answer.getString("id"));
    assertEquals("0x8f", answer.getString("result"));
  }

  @Test
  public void approvingConnectsTheDapp() throws Exception {
    WalletApp.signIn("alice");
    app.request("{\"id\":\"2\",\"method\":\"eth_requestAccounts\",\"params\":[]}");
    Dialog dialog = WalletApp.dialogShowing("Connect Wallet");
    String text = WalletApp.text(dialog);
    assertTrue(text, text.contains("app.nad.fun") && text.contains("Share wallet address"));
    WalletApp.click(dialog, "Approve");
    String address = app.answer().getJSONArray("result").getString(0);
    // The server makes the address at sign-in as 0x followed by the first 40 hex digits of the
    // SHA-256 of the account name.
    assertTrue(address, address.matches("0x[0-9a-f]{40}"));
    WalletApp.idleUntil(() -> !dialog.isShowing());
    // Approval has marked this origin as connected, so eth_accounts now returns the same address
    // with no dialog.
    app.request("{\"id\":\"3\",\"method\":\"eth_accounts\"}");
    assertEquals(address, app.answer().getJSONArray("result").getString(0));
  }

  @Test
  public void requestsNameTheFrameThatSentThem() throws Exception {
    WalletApp.signIn("heidi");
    // Request 10 comes from a subframe of another origin and request 11 from a main frame whose
    // origin differs from the loaded page; the dialog may name only 11's sender, and the answer
    // after Deny must carry id 11.
    app.request("{\"id\":\"10\",\"method\":\"eth_requestAccounts\"}", "https://ads.example", false);
    app.loadPage("https://dexscreener.com/");
    app.request("{\"id\":\"11\",\"method\":\"eth_requestAccounts\"}", "https://app.nad.fun", true);
    Dialog dialog = WalletApp.dialogShowing("Connect Wallet");
    String text = WalletApp.text(dialog);
    assertTrue(text, text.contains("app.nad.fun") && !text.contains("dexscreener.com") && !text.contains("ads.example"));
    WalletApp.click(dialog, "Deny");
    assertEquals("11", app.answer().getString("id"));
  }

  @Test
  public void signsInFirstThenAnswers() throws Exception {
    app.request("{\"id\":\"4\",\"method\":\"eth_chainId\"}");
    Dialog login = WalletApp.dialogShowing("Close");
    WebView page = (WebView) WalletApp.find(login, view -> view instanceof WebView);
    assertEquals(WalletApp.WALLET + "/?tab=dapps&auth=login", shadowOf(page).getLastLoadedUrl());
    WalletApp.signIn("bob");
    assertEquals("0x8f", app.answer().getString("result"));
  }

  @Test
  public void errorsReachThePage() throws Exception {
    // Before signIn in this test, eth_accounts is expected to answer an empty list, eth_coinbase a
    // null result, and a message with no method an error with code 400.
    app.request("{\"id\":\"5\",\"method\":\"eth_accounts\"}");
    assertEquals(0, app.answer().getJSONArray("result").length());
    app.request("{\"id\":\"6\",\"method\":\"eth_coinbase\"}");
    assertTrue(app.answer().isNull("result"));
    app.request("{\"id\":\"7\"}");
    assertEquals(400, app.answer().getJSONObject("error").getInt("code"));

    WalletApp.signIn("carol");
    app.request("{\"id\":\"8\",\"method\":\"personal_sign\",\"params\":[\"Hello dapp\",\"0x1\"]}");
    Dialog dialog = WalletApp.dialogShowing("Hello dapp");
    WalletApp.click(dialog, "Deny");
    JSONObject denied = app.answer().getJSONObject("error");
    assertEquals(4001, denied.getInt("code"));
    assertEquals("Rejected by user.", denied.getString("message"));

    server.requestLifetimeMs = 1500;
    app.request("{\"id\":\"9\",\"method\":\"eth_sendTransaction\",\"params\":[{\"to\":\"0x1234567890abcdef1234\",\"value\":\"0x1\"}]}");
    // The dialog title shortens the recipient to its first six characters, three dots and its last
    // four, so a 22-character address becomes a 13-character label; closing without a choice is
    // expected to reach the page as a 4001 rejection.
    WalletApp.click(WalletApp.dialogShowing("To 0x1234...1234"), "Close");
    assertEquals(4001, app.answer().getJSONObject("error").getInt("code"));
  }
}
