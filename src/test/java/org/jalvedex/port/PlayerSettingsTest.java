/*
 * Drives the settings screen the way a player reaches it from a running game. One helper opens
 * SettingsActivity from the game's menu with the game paused and unfocused, and another closes it
 * and resumes the game. The tests check what reached the engine once the game is back: values
 * picked in settings must arrive as engine commands after the return. A language switch must
 * relabel both screens and reload the game's resources while keeping the shown text.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen opened from the game and the language switch. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {
    /** Opens settings from the game's menu; the game stays behind it, paused and unfocused. */
    private static ActivityController<SettingsActivity> open(PlayerHost host) throws Exception {
        host.click("Settings");
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Android pauses the covered game and takes its window focus while settings is on top;
        // doing both by hand lets the return path run as it would on a device.
        host.game.pause().windowFocusChanged(false);
        // Built from the very intent the game started, so settings sees the same extras.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        PlayerHost.click(settings.get(), "Game");
        return settings;
    }

    /** Closes settings by its back button and returns to the game. */
    private static void close(PlayerHost host, ActivityController<SettingsActivity> settings) throws Exception {
        PlayerHost.click(settings.get(), "‹");
        assertTrue(settings.get().isFinishing());
        // Undoes the pause in open in reverse order: resume first, then give focus back.
        host.game.resume().windowFocusChanged(true);
        host.settle();
    }

    @Test
    public void valuesChosenInSettingsReachTheEngineOnReturn() throws Exception {
        PlayerHost host = new PlayerHost("text Hello", "text Second line").start();
        ActivityController<SettingsActivity> settings = open(host);
        PlayerHost.click(settings.get(), "Instant");
        ArrayList<View> found = new ArrayList<>();
        settings.get().getWindow().getDecorView().findViewsWithText(found, "Auto-advance waiting time",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // One right-key press on the waiting-time control; with Instant picked before it, the test
        // expects the commands textSpeed 0 and autoDelay 2900.
        found.get(0).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        close(host, settings);
        assertTrue(PlayerHost.commands().containsAll(List.of("textSpeed 0", "autoDelay 2900")));
        // The next tap must show the second script line, so the engine kept running across the
        // trip to settings.
        host.tap();
        assertEquals("Second line", host.dialogue());
    }

    @Test
    public void languageChosenInSettingsReloadsResourcesAndRelabelsTheGame() throws Exception {
        PlayerHost host = new PlayerHost("text Hello").start();
        ActivityController<SettingsActivity> settings = open(host);
        PlayerHost.click(settings.get(), "简");
        assertTrue(PlayerHost.screen(settings.get()).contains("设置"));
        close(host, settings);
        assertTrue(PlayerHost.commands().contains("language zh-Hans"));
        assertTrue(PlayerHost.screen(host.activity).contains("存档"));
        // The loaded resources sit in a private field, read by reflection to check they were
        // reloaded in the chosen language.
        Field data = MainActivity.class.getDeclaredField("gameData");
        data.setAccessible(true);
        assertEquals("zh-Hans", ((GameResources) data.get(host.activity)).language());
        assertEquals("Hello", host.dialogue());
    }
}
