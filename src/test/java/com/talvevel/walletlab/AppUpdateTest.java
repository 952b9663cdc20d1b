/*
 * Runs the in-app update flow against one WalletServer shared by the class, which offers a file of
 * known bytes as version 1.1. Each test calls start() to launch the app and let the delayed update
 * check run, then works the Update Available dialog. offerANewerBuild restores versionCode 2
 * before every test because handlesEachOtherOutcome lowers it, and updateApk is changed only
 * briefly and then put back. download() checks the dialog text, clicks Download, waits for the
 * Install state and compares the cached file with APK byte for byte.
 */
package com.talvevel.walletlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wallet.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private static final byte[] APK = "stand-in APK bytes".getBytes(StandardCharsets.UTF_8);
  private static WalletServer server;
  private WalletApp app;

  @BeforeClass
  public static void startServer() throws Exception {
    server = WalletApp.startServer();
    // The name has a space, and download() expects the cached file and the content URI to use
    // sandbox_1.1.apk, with an underscore in its place.
    Path apk = Files.createTempDirectory("update").resolve("sandbox 1.1.apk");
    Files.write(apk, APK);
    server.updateApk = apk;
    server.updateVersionName = "1.1";
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void offerANewerBuild() {
    server.updateVersionCode = 2;
  }

  /** Starts the app and lets the update check, 1800 ms after the plugin loads, run. */
  private void start() {
    // Makes getLatestDialog forget dialogs from an earlier start within the same test.
    ShadowDialog.reset();
    app = new WalletApp();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
  }

  private File download(boolean installsAllowed) throws Exception {
    // Chooses the branch after the download: true expects the installer intent, false the settings
    // screen for unknown sources.
    shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
    Dialog dialog = WalletApp.dialogShowing("Update Available");
    String text = WalletApp.text(dialog);
    assertTrue(text, text.contains("Version 1.1 is ready") && text.contains("Current version 1.0"));
    WalletApp.click(dialog, "Download");
    WalletApp.idleUntil(() -> WalletApp.text(dialog).contains("Install"));
    File apk = new File(app.activity.getCacheDir(), "updates/sandbox_1.1.apk");
    assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    return apk;
  }

  @Test
  public void downloadsAndOpensTheInstaller() throws Exception {
    start();
    download(true);
    Intent install = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content://com.talvevel.walletlab.fileprovider/updates/sandbox_1.1.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test
  public void handlesEachOtherOutcome() throws Exception {
    start();
    download(false);
    Intent settings = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.talvevel.walletlab", settings.getDataString());

    Path offered = server.updateApk;
    // A path to a file that does not exist makes the server's download route answer 404, so the
    // dialog must turn to its failure buttons.
    server.updateApk = offered.resolveSibling("missing.apk");
    start();
    Dialog failed = WalletApp.dialogShowing("Update Available");
    WalletApp.click(failed, "Download");
    WalletApp.idleUntil(() -> WalletApp.text(failed).contains("Update download failed.\nLater\nTry Again"));
    server.updateApk = offered;

    server.updateVersionCode = 1;
    start();
    // Version code 1 is not a newer build, so no dialog may show; the real sleep gives the check's
    // server call time to come back before the looper is drained.
    Thread.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowDialog.getLatestDialog());
  }
}
