/*
 * Robolectric shadows for two androidx.webkit statics: addWebMessageListener only records the
 * listener and ignores the WebView and the allowed origin rules, and isFeatureSupported is true
 * for WEB_MESSAGE_LISTENER alone.
 */
package com.talvevel.walletlab;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The web message listeners of an installed WebView, which Robolectric's WebView lacks (robolectric.properties
 * names these shadows): each listener is kept by its JavaScript name, for the tests to post as a frame would.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  /**
   * Static, so it outlives an app; WalletApp clears it before each launch, and a later
   * registration under the same name replaces an earlier one.
   */
  static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

  @Implementation
  protected static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
      WebViewCompat.WebMessageListener listener) {
    listeners.put(jsObjectName, listener);
  }

  @Implements(WebViewFeature.class)
  public static class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }
}
