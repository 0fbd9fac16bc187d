/*
 * The tests drive SetupHost, PlayerHost and the installation classes directly. One test walks the
 * foreground notification of a QR share through its cancel action and the system time limit.
 * Others check TransferStats arithmetic, how Installation hands out and activates a download
 * folder, and the engine check GameInstaller runs on an installed folder. A final test checks that
 * a refused patch import leaves a ready installation playable. Any host a test builds is closed
 * after it, which cancels its service.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The download, the install and the Korean patch import as far as they can be reached: the download and its
 * install stay behind the refused ownership check, so the busy-step notification is taken from a QR sign-in, and the patch import from a written ready install.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupInstallTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private SetupHost host;

    @After
    public void stop() {
        // Only tests that build a SetupHost set host, so the others skip the close.
        if (host != null) host.close();
    }

    // Native graphics: the shared QR is a real PNG, as on a device.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void busyStepNotificationCancelsTheWorkAndTheSystemTimeLimitEndsIt() throws Exception {
        // One account in the list SetupHost.accounts names, plus the Wi-Fi network the LAN share
        // needs.
        SetupHost.accounts(folder.getRoot(), "alice pw1\n");
        SetupHost.wifi();
        host = new SetupHost();
        Notification shown = shareQr();
        assertEquals(app.getString(R.string.setup_qr), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Tapping the notification must bring setup back in manage mode.
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("manage", false));
        Notification.Action cancel = shown.actions[0];
        assertEquals(app.getString(R.string.setup_cancel), String.valueOf(cancel.title));

        // Delivers the cancel action's own intent as the system would, with start id 2. The stage
        // returns to choose, the foreground notification goes, and the LAN address is cleared.
        host.service.onStartCommand(shadowOf(cancel.actionIntent).getSavedIntent(), 0, 2);
        assertEquals("choose", host.service.stage);
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        assertEquals("", host.service.qrLanUrl);
        host.untilShown(R.string.setup_login);

        shareQr();
        // Ending the share by the data-sync time limit shows the paused message, drops the
        // notification and offers a way back to sign-in.
        host.service.onTimeout(3, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        host.untilShown("Android paused this transfer");
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        host.click(R.string.setup_back_install);
        host.untilShown(R.string.setup_login);
    }

    /** Starts a QR sign-in and shares it on the network, which holds the service in the foreground. */
    private Notification shareQr() throws Exception {
        host.untilShown(R.string.setup_qr);
        host.click(R.string.setup_qr);
        // The stage is set by the service; the wait polls until the QR step has begun.
        host.until(() -> host.service.stage.equals("qr"));
        host.click(R.string.setup_qr_lan_start);
        host.until(() -> !host.service.qrLanUrl.isEmpty());
        // Read once the share has an address, when the service is held in the foreground.
        return shadowOf(host.service).getLastForegroundNotification();
    }

    @Test
    public void transferFiguresOnlyGrowAndTheRateDropsToZeroAfterAStall() {
        TransferStats stats = new TransferStats();
        stats.reset(1_000);
        stats.update(1_800, 1_000_000, 4_000);
        // Smaller figures than those already seen leave received and unpacked unchanged.
        stats.update(1_900, 500, 3_000);
        assertEquals(1_000_000, stats.received);
        assertEquals(4_000, stats.unpacked);
        // 1,000,000 bytes over the 800 ms from reset at 1,000 to the update at 1,800 gives
        // 1,250,000 per second; at 4,800 that rate still holds, and one millisecond later it reads
        // 0.
        assertEquals(1_250_000, stats.bytesPerSecond(4_800), 0);
        assertEquals(0, stats.bytesPerSecond(4_801), 0);
        assertEquals(0.6f, TransferStats.overall(0.5f, 100, 200, 1_000), 1e-6f);
        // A fraction above 1 comes back capped at 1, and with every amount at 0 the result is NaN.
        assertEquals(1f, TransferStats.overall(2f, 0, 0, 1_000), 0);
        assertTrue(Float.isNaN(TransferStats.overall(0.5f, 0, 0, 0)));
    }

    @Test
    public void downloadFolderIsResumedUntilTheInstallIsActivatedFromIt() throws Exception {
        Installation installation = new Installation(app);
        installation.confirmOwnership(PlayerHost.STEAM_ID);
        File source = installation.downloadSource();
        // Asking twice gives the same folder, so an interrupted download resumes in place.
        assertEquals(source, installation.downloadSource());
        // Building a PlayerHost writes a ready install, after which a different folder is handed
        // out.
        new PlayerHost("text Hello");
        assertNotEquals(source, installation.downloadSource());
    }

    @Test
    public void activationTakesOnlyAnOwnedPreparedFolderInTheAppStorage() throws Exception {
        Installation installation = new Installation(app);
        File root = installation.child("game-steam-" + UUID.randomUUID());
        assertTrue(root.mkdirs());
        // Without ownership even a fresh app-storage folder with a known edition is refused. Once
        // owned, an unknown edition, a folder outside app storage and a folder without prepared
        // metadata each give their own message.
        assertEquals("Steam ownership has not been confirmed", refusal(installation, root, "vanilla"));
        installation.confirmOwnership(PlayerHost.STEAM_ID);
        assertEquals("Unknown installed edition", refusal(installation, root, "japanese"));
        assertEquals("Invalid installation location", refusal(installation, folder.newFolder("elsewhere"), "vanilla"));
        assertEquals("Prepared game metadata missing", refusal(installation, root, "vanilla"));
        // None of the refused calls left the installation ready.
        assertFalse(installation.ready());
    }

    @Test
    public void runtimeCheckRunsTheEditionsLanguageAndRefusesAnEngineError() throws Exception {
        PlayerHost player = new PlayerHost("text Hello");
        GameInstaller.checkRuntime(player.root, "korean");
        // The korean edition runs with the ko language.
        assertEquals("createConfigured " + player.root.getPath() + " korean ko", ShadowNativeBridge.CALLS.get(0));
        // An engine error during the check surfaces as an IOException carrying the engine's
        // message.
        player.script("error Broken script");
        assertEquals("Broken script", assertThrows(IOException.class,
                () -> GameInstaller.checkRuntime(player.root, "vanilla")).getMessage());
    }

    @Test
    public void refusedPatchImportReachesTheScreenAndTheInstallStaysReady() throws Exception {
        // A ready vanilla install exists before setup opens in manage mode.
        new PlayerHost("text Hello");
        host = new SetupHost(new Intent().putExtra("manage", true));
        host.untilShown(R.string.setup_patch);
        host.click(R.string.setup_patch);
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("application/zip", picker.intent.getType());
        File zip = folder.newFile("patch.zip");
        // A zip holding a single 16-byte entry, which the import must refuse as an incomplete
        // patch profile.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("jalvedex_kr.dll"));
            out.write(new byte[16]);
        }
        // Hands the picked file back to the activity as the document picker would.
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        host.untilShown("Incomplete patch profile");
        assertTrue(host.screen().contains(app.getString(R.string.setup_failure)));
        Installation installation = new Installation(app);
        // The failed import leaves the install ready, its data present, and its edition vanilla.
        assertTrue(installation.ready() && installation.dataAvailable());
        assertEquals("vanilla", installation.read().getString("edition"));

        host.click(R.string.setup_play);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String refusal(Installation installation, File root, String edition) {
        return assertThrows(IOException.class, () -> installation.activate(root, edition)).getMessage();
    }
}
