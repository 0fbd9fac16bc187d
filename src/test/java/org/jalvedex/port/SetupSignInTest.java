package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.dragonbra.javasteam.SteamStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setup screen, both ways of signing in, and the stand-in licence server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class SetupSignInTest {
    private static final String REFUSED = "does not have access";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SetupHost host;

    @Before
    public void start() throws Exception {
        SetupHost.accounts(folder.getRoot(), "alice pw1\nbob pw2 EmailCode=K7Q2P@example.org\n"
                + "carol pw3 EmailCode=11111@example.org DeviceCode=R2D2X\ndave pw4 DeviceCode=R2D2X DeviceConfirmation\n");
        host = new SetupHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void setupScreenWhenNothingIsInstalled() throws Exception {
        // Without ownership only the sign-in form is offered.
        host.untilShown(R.string.setup_login);
        assertTrue(host.screen().contains("[" + host.activity.getString(R.string.setup_qr) + "]"));
        assertTrue(host.screen().contains("<" + host.activity.getString(R.string.setup_password) + ">"));
        assertFalse(host.screen().contains("[" + host.activity.getString(R.string.setup_steam) + "]"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void qrSignInReachesTheOwnershipCheck() throws Exception {
        host.untilShown(R.string.setup_qr);
        host.click(R.string.setup_qr);
        host.untilShown(R.string.setup_qr_guide);
        ImageView code = qrImage(host.activity.getWindow().getDecorView());
        host.until(() -> code.getDrawable() != null);
        Drawable first = code.getDrawable();
        SteamStandIn.INSTANCE.renewQr();
        // Drawables are compared by identity, so the renewal must set a new image object rather
        // than leave the old one in place.
        host.until(() -> code.getDrawable() != first);
        assertTrue(SteamStandIn.INSTANCE.approve("alice"));
        host.untilShown(REFUSED);
    }

    @Test
    public void passwordSignInAsksAgainAfterAWrongGuardCode() throws Exception {
        signIn("bob", "pw2");
        host.untilShown(R.string.setup_submit);
        host.type(R.string.setup_guard, "AAAAA");
        host.click(R.string.setup_submit);
        host.untilShown(R.string.setup_guard_wrong);
        host.type(R.string.setup_guard, "k7q2p");
        host.click(R.string.setup_submit);
        host.untilShown(REFUSED);
    }

    @Test
    public void refusedOwnershipShowsTheFailureAndItsRetry() throws Exception {
        signIn("alice", "pw1");
        host.untilShown(REFUSED);
        assertTrue(host.screen().contains(host.activity.getString(R.string.setup_failure)));
        // optBoolean also gives false when owned is missing, so this shows only that ownership was
        // not recorded as true.
        assertFalse(new Installation(host.activity).read().optBoolean("owned"));
        host.click(R.string.setup_retry);
        host.untilShown(R.string.setup_relogin);
    }

    @Test
    public void guardTypePrefersDeviceConfirmationThenDeviceCode() throws Exception {
        signIn("carol", "pw3");
        host.untilShown(R.string.setup_submit);
        // carol offers both an email code and a device code; an empty service.email shows the
        // email route was not taken, and the device code R2D2X then passes.
        assertEquals("", host.service.email);
        host.type(R.string.setup_guard, "R2D2X");
        host.click(R.string.setup_submit);
        host.untilShown(REFUSED);

        host.click(R.string.setup_retry);
        signIn("dave", "pw4");
        host.untilShown(R.string.setup_mobile);
        assertTrue(SteamStandIn.INSTANCE.approve("dave"));
        host.untilShown(REFUSED);
    }

    @Test
    public void droppedQrLinkRetriesWithANewChallenge() throws Exception {
        host.untilShown(R.string.setup_qr);
        host.click(R.string.setup_qr);
        host.until(() -> host.service.stage.equals("qr"));
        String first = host.service.qrChallenge;
        SteamStandIn.INSTANCE.drop();
        host.until(() -> host.service.stage.equals("qr") && !host.service.qrChallenge.equals(first));
        assertNotEquals("error", host.service.stage);

        // Cancel on the screen returns to the sign-in choice; the stopped session ignores a late approval.
        host.click(R.string.setup_cancel);
        assertTrue(host.screen().contains("[" + host.activity.getString(R.string.setup_qr) + "]"));
        assertTrue(SteamStandIn.INSTANCE.approve("alice"));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("choose", host.service.stage);
    }

    private void signIn(String user, String password) throws Exception {
        host.untilShown(R.string.setup_login);
        host.type(R.string.setup_user, user);
        host.type(R.string.setup_password, password);
        host.click(R.string.setup_login);
    }

    /**
     * Depth-first search for the first ImageView; ImageButton extends ImageView, so buttons are
     * skipped explicitly. Returns null when the tree holds none.
     */
    private static ImageView qrImage(View view) {
        if (view instanceof ImageView image && !(view instanceof android.widget.ImageButton)) return image;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = qrImage(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
