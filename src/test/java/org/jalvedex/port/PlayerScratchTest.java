package org.jalvedex.port;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerScratchTest {
    @Test
    public void scratch() throws Exception {
        ShadowLog.stream = System.out;
        PlayerHost host = new PlayerHost("layer id=1 image=images/bg.mzp.png", "text Hello there", "text Second line", "end").start();
        System.out.println("CALLS " + ShadowNativeBridge.CALLS);
        System.out.println("SCREEN " + PlayerHost.screen(host.activity));
        System.out.println("DIALOGUE0 " + host.dialogue());
        host.advance(500);
        System.out.println("DIALOGUE " + host.dialogue());
        System.out.println("FOCUS0 " + host.activity.hasWindowFocus());
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog()+ " " + PlayerHost.screen(host.activity) + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("ALERT " + org.robolectric.Shadows.shadowOf(d).getMessage());
        host.tap();
        host.advance(1000);
        System.out.println("DIALOGUE2 " + host.dialogue());
        host.tap();
        host.advance(1000);
        System.out.println("FOCUS " + host.activity.hasWindowFocus());
        host.advance(3000);
        System.out.println("COMMANDS " + PlayerHost.commands());
        System.out.println("SIZE " + host.activity.getWindow().getDecorView().getWidth() + "x" + host.activity.getWindow().getDecorView().getHeight());
    }
}
