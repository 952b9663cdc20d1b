/*
 * Checks that a freshly launched app loads the wallet origin in the bridge's WebView and registers
 * a web message listener named DegensNativeWallet, as recorded by ShadowWebViewCompat.
 */
package com.talvevel.walletlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeOnTheWalletWithThePlugin() {
    WalletApp app = new WalletApp();
    assertEquals(WalletApp.WALLET, shadowOf(app.webView).getLastLoadedUrl());
    assertNotNull(ShadowWebViewCompat.listeners.get("DegensNativeWallet"));
  }
}
