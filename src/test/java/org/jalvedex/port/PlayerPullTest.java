/*
 * Drives the player through PlayerHost with simulated drags and taps, checking that edge pulls
 * open the History, Load and Save dialogs and the settings screen, and that engine notices and
 * errors reach the user. The gesture help dialog exists right after start and is not showing after
 * a later tap. drag feeds a down, five moves and an up, then advances time before the caller
 * inspects the result. shows checks that a dialog is both visible and holds a given text. Each
 * test starts a fresh host from script lines and asserts on the commands the host records.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reader pulls and the gesture help; engine errors and notices. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPullTest {
    /** A one-finger drag from x, y by dx, dy, then time for the pull to settle. */
    private static void drag(PlayerHost host, float x, float y, float dx, float dy) throws Exception {
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        // The five moves split the drag evenly, so with dy 200 the finger passes 40, 80, 120, 160
        // and 200 below its start.
        for (int step = 1; step <= 5; step++) host.touch(MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5);
        host.touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        // Callers read the latest dialog or started activity right after this returns, so the pull
        // must finish within these 400 ms.
        host.advance(400);
    }

    private static boolean shows(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case, anywhere
        // under the dialog's decor view.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Both conditions are needed, so a dismissed dialog that still holds the title does not
        // count.
        return dialog.isShowing() && !found.isEmpty();
    }

    @Test
    public void dragsPullHistorySettingsSaveAndLoadAndTheHelpShowsOnce() throws Exception {
        // A second text line gives the final tap something to advance to.
        PlayerHost host = new PlayerHost("text Hello", "text Two").start();
        assertNotNull(host.help);
        // Each row is x, y, dx, dy and pairs by index with titles: down from the top centre, right
        // from the left edge, then left from the right edge.
        float[][] drags = {{160, 60, 0, 200}, {10, 60, 150, 0}, {310, 60, -150, 0}};
        String[] titles = {"History", "Load", "Save"};
        for (int i = 0; i < drags.length; i++) {
            drag(host, drags[i][0], drags[i][1], drags[i][2], drags[i][3]);
            Dialog pulled = ShadowDialog.getLatestDialog();
            assertTrue(titles[i], shows(pulled, titles[i]));
            // Each pulled dialog is closed before the next drag, so only one is open at a time.
            pulled.onBackPressed();
            host.settle();
        }
        // Commands without arguments are recorded with a trailing space, as in "history ".
        assertTrue(PlayerHost.commands().containsAll(List.of("historyPreview ", "history ")));

        // An upward drag from lower on the screen starts the settings activity instead of opening
        // a dialog.
        drag(host, 160, 170, 0, -160);
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNotNull(settings.getParcelableExtra("previewReady"));
        // While the settings launch is pending, the player still lists a "Display" entry. Once
        // SettingsActivity is built from the same intent, that entry is gone.
        assertTrue(PlayerHost.screen(host.activity).contains("Display"));
        // The game is paused before the settings screen is built, matching the order in which the
        // player leaves the foreground.
        host.game.pause();
        SettingsActivity shown = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        host.settle();
        assertFalse(PlayerHost.screen(host.activity).contains("Display"));
        PlayerHost.click(shown, "‹");
        host.game.resume();

        // After returning, a tap must advance the script to "Two" without the help dialog coming
        // back.
        host.tap();
        host.advance(200);
        assertEquals("Two", host.dialogue());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReaderHelpDialog help && help.isShowing());
    }

    @Test
    public void noticesShowAsToastsAndAnErrorHoldsTheGameInItsDialog() throws Exception {
        PlayerHost host = new PlayerHost("text Hello", "notice Chapter one", "text Two", "error Broken scene").start();
        host.advance(200);
        host.tap();
        assertEquals("Chapter one", ShadowToast.getTextOfLatestToast());
        host.advance(200);
        host.tap();
        assertEquals("Broken scene", PlayerHost.alert());
        // While the error dialog is open, a tap must add no command. The last command before it is
        // the pause sent when the error appeared.
        int sent = PlayerHost.commands().size();
        host.tap();
        assertEquals(sent, PlayerHost.commands().size());
        assertTrue(PlayerHost.commands().get(sent - 1).startsWith("pause "));
        // Confirming the alert dismisses it and sends a resume as the newest command.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertNull(PlayerHost.alert());
        assertTrue(PlayerHost.commands().get(PlayerHost.commands().size() - 1).startsWith("resume "));
    }
}
