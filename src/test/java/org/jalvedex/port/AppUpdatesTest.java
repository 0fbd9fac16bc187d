/*
 * Runs the update flow against an HTTPS MockWebServer on this machine. The first setUp creates a
 * certificate and writes it into a PKCS12 trust store named by JVM system properties. Each test
 * then points the stored release URL at a fresh server and registers the installed package with a
 * signature. launch() binds InstallService and starts InstallActivity, serveRelease() answers the
 * release JSON and the APK bytes, and await() polls while idling the main looper so background
 * results posted there get run. The tests cover a full install that stops for the install
 * permission, refusal of bad downloads and archives, and skipping a release.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App updates: the launch check against a release server on this machine, the offer, download, validation and install. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
// An own sandbox: AppUpdates builds its HTTPS client once, trusting the store set up below. The package
// must not lie under org.jalvedex.port, or Robolectric folds it in and shares the sandbox of other tests.
@Config(instrumentedPackages = "org.jalvedex.updatetest")
public class AppUpdatesTest {
    /**
     * Kept across tests because the trust store that names it is written only once per class, and
     * the client built from that store must keep accepting each new server.
     */
    private static HeldCertificate certificate;
    /**
     * 3000 bytes served as the APK; the length goes into the release's size field and is checked
     * again through the provider's SIZE column.
     */
    private static final byte[] APK = new byte[3000];
    private MockWebServer server;
    private Application app;
    private InstallActivity activity;
    private ActivityController<InstallActivity> controller;
    private Intent start;
    private PackageManager pm;

    @Before public void setUp() throws Exception {
        // Only the first test builds the certificate and trust store; every later test reuses
        // both.
        if (certificate == null) {
            // Both the host name and the loopback address are listed, so hostname checks pass
            // whichever form server.url() produces.
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1").build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // A KeyStore must be loaded before use; null for both arguments starts an empty store.
            store.load(null, null);
            store.setCertificateEntry("local", certificate.certificate());
            File file = File.createTempFile("trust", ".p12");
            try (FileOutputStream out = new FileOutputStream(file)) { store.store(out, "test".toCharArray()); }
            // The default JVM trust managers read these properties, which is how the client
            // accepts the server's certificate.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "test");
        }
        server = new MockWebServer();
        // The server presents the held certificate, the same one placed in the trust store.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the launch check reads this server's URL and not the
        // previous test's.
        AppUpdates.prefs(app).edit().putString("releaseUrl", server.url("/release").toString()).commit();
        pm = app.getPackageManager();
        start = pm.getLaunchIntentForPackage(app.getPackageName());
        // The installed package is given a signature, so that archive() can copy it into archive
        // infos and they carry the same signing info as the app.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        installed.signingInfo = signing;
        shadowOf(pm).installPackage(installed);
        // Installs are allowed by default; the first test turns this off to reach the permission
        // dialog.
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    /** Starts the app from its launcher; the setup screen checks for updates once per launch. */
    private void launch() {
        InstallService service = Robolectric.setupService(InstallService.class);
        Intent bind = new Intent(app, InstallService.class);
        // Binding this intent resolves to the service instance just set up, so the activity
        // connects to a real InstallService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, InstallService.class), service.onBind(bind));
        // setup() runs create, start and resume; the window focus change follows, as on a real
        // launch.
        controller = Robolectric.buildActivity(InstallActivity.class, start).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    @After public void tearDown() throws Exception {
        // AppUpdates holds its last dialog across tests and offers nothing while it shows.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        server.shutdown();
    }

    @AfterClass public static void forgetTrust() {
        // Cleared so that later test classes in the same JVM fall back to the default trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Builds the info that the package manager reports for a downloaded APK: the given package and
     * version code, with the installed app's signing info.
     */
    private PackageInfo archive(String packageName, long versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = pm.getPackageInfo(app.getPackageName(), 0).signingInfo;
        return info;
    }

    /** Serves a release 1.1.0 whose APK asset has the given digest, and the APK. */
    private void serveRelease(String digest) {
        // One release tagged v1.1.0 with a single asset, port.apk, whose size is APK.length, whose
        // digest is the argument and whose download URL is on this server.
        String release = "{\"tag_name\":\"v1.1.0\",\"html_url\":\"https://example.org/r\",\"assets\":[{\"name\":"
                + "\"port.apk\",\"size\":" + APK.length + ",\"digest\":\"" + digest + "\",\"browser_download_url\":\""
                + server.url("/port.apk") + "\"}]}";
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Any path other than /release receives the APK bytes.
                return request.getPath().equals("/release") ? new MockResponse().setBody(release)
                        : new MockResponse().setBody(new Buffer().write(APK));
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, each idling the main looper; the final
        // assertion turns a timeout into a failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private AlertDialog offer() throws Exception {
        launch();
        // The update offer is the first AlertDialog shown after launch.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String sha256(byte[] data) throws Exception {
        // Uses the same "sha256:" plus hex form as the digest field in the release JSON.
        return "sha256:" + SlotSaveMetadata.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test public void launchCheckOffersDownloadsAndHandsTheVerifiedApkToTheInstaller() throws Exception {
        File apk = UpdateApkProvider.file(app);
        // Version 2 of this package is registered for the partial download path beside the final
        // file and for the final file itself.
        shadowOf(pm).setPackageArchiveInfo(new File(apk.getParentFile(), "download.partial").getPath(),
                archive(app.getPackageName(), 2));
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive(app.getPackageName(), 2));
        serveRelease(sha256(APK));
        // With install requests denied, accepting the offer must first ask for the permission.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog whose message is the update_install_permission text.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog permission && permission.isShowing()
                && UiText.key(activity, "update_install_permission").equals(shadowOf(permission).getMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming that dialog opens the system screen for unknown app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Back from the system settings with the permission granted, the install goes on.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for the return from the settings screen.
        controller.pause().resume();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries a content URI; querying it shows the provider serves the full
        // 3000 bytes.
        try (Cursor served = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(APK.length, served.getLong(served.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test public void refusesAWrongDigestAnotherPackageAndALowerVersion() throws Exception {
        // The digest of a single byte cannot match the served APK, so the download fails with a
        // toast, starts no installer and leaves no file behind.
        serveRelease(sha256(new byte[1]));
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> UiText.key(activity, "update_download_failed").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UpdateApkProvider.file(app).exists());

        File apk = new File(app.getCacheDir(), "other.apk");
        // validateApk rejects both another package name and version 0 with the same IOException
        // message.
        for (PackageInfo bad : new PackageInfo[] {archive("org.example.other", 2), archive(app.getPackageName(), 0)}) {
            shadowOf(pm).setPackageArchiveInfo(apk.getPath(), bad);
            try {
                AppUpdates.validateApk(activity, apk);
                fail(bad.packageName + " " + bad.getLongVersionCode());
            } catch (java.io.IOException expected) {
                assertEquals("Invalid update APK identity", expected.getMessage());
            }
        }
    }

    @Test public void skippedReleaseIsNotOfferedAgain() throws Exception {
        serveRelease(sha256(APK));
        AlertDialog dialog = offer();
        // The neutral button skips the release and stores its tag as skipTag.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v1.1.0", AppUpdates.prefs(app).getString("skipTag", ""));
        launch();
        // The second launch fetches the release again, so the count reaches 2, but it offers
        // nothing.
        await(() -> server.getRequestCount() == 2);
        // About half a second more of idling gives any offer time to appear; the latest dialog
        // must still be the first one.
        for (int i = 0; i < 25; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The manual check in the settings' game tab still offers it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opens the Game tab, where the manual check and update settings live.
        assertTrue(click(settings.getWindow().getDecorView(), "Game"));
        assertTrue(click(settings.getWindow().getDecorView(), UiText.key(settings, "update_check")));
        // The manual check ignores skipTag and shows a new offer.
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());

        // Its reset forgets the skip and turns the automatic check back on.
        assertTrue(click(settings.getWindow().getDecorView(), UiText.key(settings, "update_automatic")));
        // The first click on update_automatic turns the automatic check off.
        assertFalse(AppUpdates.enabled(app));
        // Reset clears skipTag and turns the automatic check back on.
        assertTrue(click(settings.getWindow().getDecorView(), UiText.key(settings, "update_reset")));
        assertTrue(AppUpdates.enabled(app));
        assertEquals("", AppUpdates.prefs(app).getString("skipTag", ""));
    }

    private static boolean click(View view, String label) {
        // Searches depth-first and clicks the first Button whose text equals the label exactly,
        // then idles the main looper; it returns false if none matches.
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) if (click(group.getChildAt(i), label)) return true;
        } else if (view instanceof Button button && button.getText().toString().equals(label)) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }
}
