package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import in.dragonbra.javasteam.SteamStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The QR sign-in page shared on the local network, and the challenge opened in the Steam app. */
// Native graphics: the shared QR is a real PNG, as on a device.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupQrShareTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so the accounts file written
     * in start() never carries over to the next test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SetupHost host;

    @Before
    public void start() throws Exception {
        SetupHost.accounts(folder.getRoot(), "alice pw1\n");
        SetupHost.wifi();
        host = new SetupHost();
        host.untilShown(R.string.setup_qr);
        host.click(R.string.setup_qr);
        host.until(() -> host.service.stage.equals("qr"));
        host.click(R.string.setup_qr_lan_start);
        host.until(() -> !host.service.qrLanUrl.isEmpty());
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void sharedPageServesTheQrAndFollowsTheSignIn() throws Exception {
        // Sent back as the Host header, which the page must accept; the socket itself always
        // connects to loopback on the same port.
        String authority = URI.create(host.service.qrLanUrl).getAuthority();
        int port = URI.create(host.service.qrLanUrl).getPort();
        host.untilShown(host.service.qrLanUrl);
        assertTrue(get(port, authority, "/").contains(host.activity.getString(R.string.setup_qr_lan_page_title)));
        String png = get(port, authority, "/qr.png");
        assertTrue(png.contains("Content-Type: image/png\r\n") && png.contains("\r\n\r\n\u0089PNG"));
        String first = get(port, authority, "/status");
        assertTrue(first.endsWith("\"ready\":true}"));
        // Same port with another Host: the 403 shows the server checks the Host header, not just
        // the connection.
        assertTrue(get(port, "example.org", "/").startsWith("HTTP/1.1 403"));

        SteamStandIn.INSTANCE.renewQr();
        host.until(() -> !get(port, authority, "/status").equals(first));
        assertTrue(SteamStandIn.INSTANCE.approve("alice"));
        // After the approval the service clears qrLanUrl; get() then yields an empty string, both
        // for a refused connection and for an empty reply.
        host.until(() -> host.service.qrLanUrl.isEmpty());
        assertEquals("", get(port, authority, "/status"));
    }

    @Test
    public void steamButtonOpensTheChallengeOrSaysTheAppIsMissing() throws Exception {
        // With this on, Robolectric's startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so the first click must find no Steam app and show the toast.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        host.click(R.string.setup_steam_authenticator);
        assertEquals(host.activity.getString(R.string.setup_steam_app_missing), ShadowToast.getTextOfLatestToast());

        String steam = "com.valvesoftware.android.steam.community";
        ComponentName login = new ComponentName(steam, steam + ".LoginActivity");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(login);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(login, filter);
        host.click(R.string.setup_steam_authenticator);
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(steam, opened.getPackage());
        assertEquals(host.service.qrChallenge, opened.getDataString());

        host.click(R.string.setup_qr_lan_stop);
        assertTrue(host.service.qrLanUrl.isEmpty());
    }

    /** The whole response, or nothing when the server is gone. */
    private static String get(int port, String authority, String path) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // No Connection: close is sent and readAllBytes waits for end of stream, so each call
            // ends only when the server closes the connection.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException gone) {
            return "";
        }
    }
}
