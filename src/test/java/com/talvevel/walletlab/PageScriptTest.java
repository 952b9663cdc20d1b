/*
 * Checks which script the app evaluates in a page once it has loaded: the wallet origin gets only
 * the two dataset markers in MARKER, while dapp pages get the provider script read from the app's
 * assets. assertOnlyScript runs the first posted task after loadPage and then drains the looper,
 * checking the last evaluated script after each step, so a later, different injection would also
 * fail.
 */
package com.talvevel.walletlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {
  private static final String MARKER = "document.documentElement.dataset.talveVelWallet='mobile';"
      + "document.documentElement.dataset.talveVelSurface='android-app';";
  private final WalletApp app = new WalletApp();

  /** Loads the page as the WebView would and checks that the one script the plugin ran there is the given one. */
  private void assertOnlyScript(String url, String script) {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    app.loadPage(url);
    looper.runOneTask();
    assertEquals(script, shadowOf(app.webView).getLastEvaluatedJavascript());
    looper.idle();
    assertEquals(script, shadowOf(app.webView).getLastEvaluatedJavascript());
  }

  @Test
  public void marksTheWalletPageOnly() {
    assertOnlyScript("https://wallet.example/?tab=dapps", MARKER);
  }

  @Test
  public void givesDappPagesTheProvider() throws Exception {
    String provider;
    try (InputStream input = app.activity.getAssets().open("public/mobile-native-provider.js")) {
      provider = new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertOnlyScript("https://app.nad.fun/", provider);

    WebViewClient client = shadowOf(app.webView).getWebViewClient();
    // A plain https link must stay in the WebView: the client returns false and starts no outside
    // activity.
    assertFalse(client.shouldOverrideUrlLoading(app.webView, "https://dapp.example/trade"));
    assertNull(shadowOf(app.activity).getNextStartedActivity());
    assertOnlyScript("https://dapp.example/trade", provider);
  }
}
