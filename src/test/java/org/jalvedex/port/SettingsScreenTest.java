/*
 * Opens SettingsActivity on its own and drives it through its views. find locates a label by exact
 * text, click presses it and idles the main looper, and touch dispatches events across the panel.
 * The tests cover tab switching by horizontal swipe, a choice persisting in DisplayPrefs, and the
 * manage button opening setup.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen over the game. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private static View find(View view, String text) {
        // Exact text match; the first hit in depth-first order wins.
        if (view instanceof TextView label && text.contentEquals(label.getText())) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(SettingsActivity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x) {
        // All touches share y 300, so only x changes along a swipe.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 300, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tabsTurnOnAWideSwipeOnly() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsPanel panel = (SettingsPanel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(find(panel, "Help"));
        touch(panel, MotionEvent.ACTION_DOWN, 400);
        // A 150-px leftward swipe on the panel leaves it on tab 1.
        touch(panel, MotionEvent.ACTION_UP, 250);
        assertEquals(1, panel.currentTab());
        SettingsActivity.TabSwipeGesture swipe = new SettingsActivity.TabSwipeGesture();
        swipe.start(100, 100, false);
        // finish returns a tab or -1: here a 100-px rightward swipe gives 1. The cases below give
        // -1: a 100-px leftward swipe with the same arguments, a 50-px swipe, a 60-px vertical
        // drift, a start flagged true, and a cancelled swipe.
        assertEquals(1, swipe.finish(200, 100, 1, 2, 3));
        swipe.start(300, 100, false);
        assertEquals(-1, swipe.finish(200, 100, 1, 2, 3));
        swipe.start(300, 100, false);
        assertEquals(-1, swipe.finish(250, 100, 1, 0, 3));
        swipe.start(300, 100, false);
        assertEquals(-1, swipe.finish(200, 160, 1, 0, 3));
        swipe.start(300, 100, true);
        assertEquals(-1, swipe.finish(100, 100, 1, 0, 3));
        swipe.start(300, 100, false);
        swipe.cancel();
        assertEquals(-1, swipe.finish(100, 100, 1, 0, 3));
    }

    @Test
    public void aChoiceOnTheScreenLandsInTheDisplayPreferences() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, "Original 16:9");
        // Read through a new DisplayPrefs, so the choice was stored and not just held by the
        // screen.
        assertEquals(false, new DisplayPrefs(activity).dynamic());
    }

    @Test
    public void manageInstallationOpensSetup() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The manage button is looked up only after switching to the Game tab, where the test
        // expects to find it.
        click(activity, "Game");
        click(activity, activity.getString(R.string.setup_manage));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), started.getComponent().getClassName());
        // Setup must open in manage mode through the manage extra.
        assertTrue(started.getBooleanExtra("manage", false));
    }
}
