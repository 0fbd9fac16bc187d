/*
 * Checks how the app starts a game. With no extras, the launcher hands a ready, owned installation
 * straight to MainActivity, but a manage request keeps setup open. The game passes the installed
 * folder to the engine and shows the script's first text. A missing data marker holds the
 * missing-data screen until a re-check finds the marker again.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {
    @Test
    public void launcherHandsAnOwnedReadyInstallationToTheGameButManageOpensSetup() throws Exception {
        PlayerHost host = new PlayerHost("text Hello");
        // With no extras the setup screen forwards to the game and finishes itself.
        Intent next = host.launch(null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(host.setup.isFinishing());

        // The manage path needs InstallService, so it is bound here by hand, the same way
        // SetupHost binds it.
        InstallService service = Robolectric.setupService(InstallService.class);
        Intent bind = new Intent(host.app, InstallService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app, InstallService.class), service.onBind(bind));
        // A manage request yields no next intent and leaves setup open on its manage screen.
        assertNull(host.launch(new Intent().putExtra("manage", true)));
        assertFalse(host.setup.isFinishing());
        assertTrue(PlayerHost.screen(host.setup).contains(host.app.getString(R.string.setup_manage)));
        service.cancel();
    }

    @Test
    public void gameRunsTheEngineOnTheInstalledFolderAndShowsTheFirstText() throws Exception {
        PlayerHost host = new PlayerHost("layer id=1 image=images/bg.mzp.png", "text Hello there", "text Second line");
        host.image("images/bg.mzp.png", 192, 108, 0xff204060);
        host.start();
        // The first native call must configure the engine on the installed folder with the vanilla
        // edition and English.
        assertEquals("createConfigured " + host.root.getPath() + " vanilla en", ShadowNativeBridge.CALLS.get(0));
        // The layer line comes first in the script; after 500 ms the first text line must be on
        // screen.
        host.advance(500);
        assertEquals("Hello there", host.dialogue());
        assertNull(PlayerHost.alert());
    }

    @Test
    public void missingGameDataShowsItsScreenUntilCheckingAgainFindsIt() throws Exception {
        PlayerHost host = new PlayerHost("text Hello");
        Intent next = host.launch(null);
        File marker = new File(host.root, SteamResources.MARKER), away = new File(host.root, "away");
        // Moving the marker away makes the data look missing without deleting anything, so it can
        // be put back at the same path.
        assertTrue(marker.renameTo(away));
        host.play(next);
        assertTrue(PlayerHost.screen(host.activity).contains(host.app.getString(R.string.setup_missing)));
        // No engine call is made while the data is missing.
        assertTrue(ShadowNativeBridge.CALLS.isEmpty());

        assertTrue(away.renameTo(marker));
        host.click("Check again");
        host.advance(500);
        assertEquals("Hello", host.dialogue());
    }
}
