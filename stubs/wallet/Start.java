/*
 * The app's start on this machine, where Robolectric stands in for the Android device: it starts the wallet
 * stand-in, launches MainActivity as Android launches it (on a device that has a WebView installed), lets the
 * main looper run for a few seconds and prints what the screen holds: the page the WebView opened and the
 * text of any dialog that shows. README: mvn -q test-compile exec:exec@start
 */
package wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvevel.walletlab.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    WalletServer server = new WalletServer("target/wallet.p12");
    server.start();
    try {
      MainActivity activity = launch().get();
      for (int i = 0; i < 30; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
      }
      System.out.println("Sandbox opened " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) System.out.println("Dialog:\n" + text(dialog.getWindow().getDecorView()));
    } finally {
      server.stop();
    }
  }

  /** Launches MainActivity as Android does, on a device that has a WebView installed. */
  public static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The text that a view and the views in it show, a line each. */
  public static String text(View view) {
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
    }
    return text.toString();
  }
}
