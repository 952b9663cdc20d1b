/*
 * Starts the Capacitor bridge activity with DappBrowserPlugin registered.
 */
package com.talvevel.walletlab;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge includes the plugin when it starts.
    registerPlugin(DappBrowserPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
