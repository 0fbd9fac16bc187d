/*
 * Exercises reading the way a user does: timed text reveal, tap and hold to advance or skip,
 * two-finger taps that toggle the menu, and Hide and Show. It also covers scrolling back in the
 * dialogue panel, pinch resizing, the panel's resize handle, Auto and Skip, and returning to the
 * title. The last two tests cover choices and a restricted input region. fingers builds
 * multi-pointer MotionEvents and dispatches them to the activity. twoFingerTap and the tests
 * compose them with PlayerHost's single-finger touch. viewport reads the activity's private layout
 * state by reflection. Assertions compare visible dialogue, screen labels, stored display
 * preferences and the recorded engine commands.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading, the menu, choices and the restricted input region, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PlayerReadingTest {
    /**
     * The pointer index goes in the action's index bits: ACTION_POINTER_DOWN is 5 and the shift is
     * 8, so the second finger going down is 5 | 256 = 261.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /** One event of the fingers at x, y pairs (pointer ids 0, 1, ...). */
    private static void fingers(PlayerHost host, int action, float... xy) {
        // Coordinates come in x, y pairs, so six floats make three pointers.
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
        int[] ids = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
            // Pointer ids equal their index, so the first finger keeps id 0 in every event of a
            // gesture.
            ids[i] = i;
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now. Meta and button state are 0, precision is 1 on each
        // axis, and device id and edge flags are 0, with a touchscreen source.
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, ids, points, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatching through the activity sends the event along the same path as a real touch.
        host.activity.dispatchTouchEvent(event);
        // The event is recycled once dispatch has returned, so it is never used again here.
        event.recycle();
    }

    private static void twoFingerTap(PlayerHost host) throws Exception {
        fingers(host, MotionEvent.ACTION_DOWN, 100, 100);
        // Both fingers go down and lift without moving, so no drag or pinch is seen.
        fingers(host, SECOND_DOWN, 100, 100, 200, 100);
        fingers(host, SECOND_UP, 100, 100, 200, 100);
        fingers(host, MotionEvent.ACTION_UP, 100, 100);
        host.settle();
    }

    private static Viewport viewport(PlayerHost host) throws Exception {
        // Reflection on the private "viewport" field; renaming that field breaks these tests.
        Field field = MainActivity.class.getDeclaredField("viewport");
        field.setAccessible(true);
        return (Viewport) field.get(host.activity);
    }

    @Test
    public void tapsAdvanceRevealedTextHoldSkipsTwoFingersToggleTheMenuAndHiddenTextReturnsOnTap() throws Exception {
        String[] script = new String[12];
        for (int i = 1; i < script.length; i++) script[i] = "text Line " + (char) ('A' + i);
        script[0] = "text Line A is long enough to be revealed over more than a second";
        PlayerHost host = new PlayerHost(script).start();
        host.advance(100);
        String partial = host.dialogue();
        // After 100 ms only a non-empty prefix of under 40 characters is shown.
        assertTrue(partial, !partial.isEmpty() && script[0].startsWith("text " + partial) && partial.length() < 40);
        host.advance(1600);
        // The "text " prefix is five characters long, hence substring(5).
        assertEquals(script[0].substring(5), host.dialogue());
        host.tap();
        host.advance(200);
        assertEquals("Line B", host.dialogue());

        // Clearing the shadow bridge's calls empties what commands() reports, so only the hold's
        // commands are expected next.
        ShadowNativeBridge.CALLS.clear();
        host.touch(MotionEvent.ACTION_DOWN, 160, 100);
        // Holding for 1200 ms starts skipping with "skip 1", and the release sends "skip 0".
        host.advance(1200);
        host.touch(MotionEvent.ACTION_UP, 160, 100);
        host.advance(500);
        assertEquals(List.of("skip 1", "skip 0"), PlayerHost.commands());
        // The lines are lettered in order, so a later one such as "Line D" compares greater than
        // "Line C", proving the skip passed it.
        assertTrue(host.dialogue(), host.dialogue().compareTo("Line C") > 0);

        twoFingerTap(host);
        // The first two-finger tap hides the menu, and the second shows it again.
        assertFalse(PlayerHost.screen(host.activity).contains("Save"));
        twoFingerTap(host);
        assertTrue(PlayerHost.screen(host.activity).contains("Save"));

        String shown = host.dialogue();
        // Hide blanks the dialogue and offers Show. A tap then restores the same text without
        // sending a command, as the unchanged list proves.
        host.click("Hide");
        assertEquals("", host.dialogue());
        assertTrue(PlayerHost.screen(host.activity).contains("Show"));
        host.tap();
        assertEquals(shown, host.dialogue());
        assertEquals(List.of("skip 1", "skip 0"), PlayerHost.commands());
    }

    @Test
    public void dialoguePanelScrollsBackPinchSetsTypeAndItsHandleResizesIt() throws Exception {
        String words = "Lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore";
        // Fourteen repeats of the words overflow the dialogue panel, leaving earlier text to
        // scroll back to.
        PlayerHost host = new PlayerHost("text " + (words + " ").repeat(14), "text Next");
        SharedPreferences display = host.app.getSharedPreferences("display", 0);
        // textSpeed is stored before start so the player reads it at launch. Only 50 ms then pass
        // before the budgets are checked.
        display.edit().putInt("textSpeed", 0).commit();
        host.start().advance(50);
        RectF panel = viewport(host).panel;
        TextOverlay overlay = (TextOverlay) host.find(view -> view instanceof TextOverlay);
        float x = panel.centerX(), y = panel.centerY(), backlog = overlay.backlogScrollBudget(x, y);
        String before = host.dialogue();
        // At the start the panel sits at the end of the text: more than 60 px can be scrolled back
        // and nothing forward.
        assertTrue(backlog > 60 && overlay.forwardScrollBudget(x, y) == 0);
        // A drag down from panel.top + 40 to + 90 scrolls back 50 px, so the forward budget
        // becomes 50 within 1 and the visible text changes.
        host.touch(MotionEvent.ACTION_DOWN, x, panel.top + 40);
        for (int step = 1; step <= 5; step++) host.touch(MotionEvent.ACTION_MOVE, x, panel.top + 40 + step * 10);
        host.touch(MotionEvent.ACTION_UP, x, panel.top + 90);
        host.settle();
        assertEquals(50, overlay.forwardScrollBudget(x, y), 1);
        assertFalse(before.equals(host.dialogue()));

        fingers(host, MotionEvent.ACTION_DOWN, 100, 150);
        fingers(host, SECOND_DOWN, 100, 150, 200, 150);
        // The fingers spread from 100 px apart to 190 apart (55 to 245). This must raise
        // fontPercent above 100 and lower marginPercent below 100.
        for (int step = 1; step <= 3; step++) fingers(host, MotionEvent.ACTION_MOVE, 100 - step * 15, 150, 200 + step * 15, 150);
        fingers(host, SECOND_UP, 55, 150, 245, 150);
        fingers(host, MotionEvent.ACTION_UP, 55, 150);
        host.settle();
        assertTrue(display.getInt("fontPercent", 100) > 100 && display.getInt("marginPercent", 100) < 100);

        RectF handle = overlay.resizeHandleBounds();
        host.touch(MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
        // Dragging the handle down by 40 px must shrink dialogueScale below 1 and move the panel's
        // top downward.
        host.touch(MotionEvent.ACTION_MOVE, handle.centerX(), handle.centerY() + 40);
        host.touch(MotionEvent.ACTION_UP, handle.centerX(), handle.centerY() + 40);
        host.settle();
        assertTrue(display.getFloat("dialogueScale", 1) < 1);
        assertTrue(viewport(host).panel.top > panel.top);
        // The total stays at four, so any command sent by the scroll, pinch or resize gestures
        // fails the test.
        assertEquals(4, PlayerHost.commands().size());
    }

    @Test
    public void menuTogglesAutoAndSkipAndReturnsToTitleOnConfirmationAndAtTheEnd() throws Exception {
        PlayerHost host = new PlayerHost("text Opening", "text One", "text Two", "text Three", "text Four", "text Five",
                "text Six", "text Seven", "end", "*title", "text Title screen").start();
        host.click("Auto");
        // Auto's state shows in its content description, which reads "Auto, on" once enabled.
        assertTrue(host.find(view -> "Auto, on".equals(view.getContentDescription())) != null);
        // 2800 ms of auto play moves exactly one line, from "Opening" to "One".
        host.advance(2800);
        assertEquals("One", host.dialogue());
        host.click("Auto");
        // Skip is on for about 100 ms, which must carry the dialogue past "One".
        host.click("Skip");
        host.advance(100);
        host.click("Skip");
        host.advance(300);
        assertFalse(List.of("", "One").contains(host.dialogue()));

        host.click("Title");
        assertEquals("Return to the title?", PlayerHost.alert());
        // The four toggle clicks are commands 4 to 7, after the four sent before the first click.
        assertEquals(List.of("auto ", "auto ", "skip ", "skip "), PlayerHost.commands().subList(4, 8));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(500);
        assertEquals("Title screen", host.dialogue());
        // On the title text, a tap sends "advance". The script then ends, the player sends "title"
        // again, and the same text stays shown.
        host.tap();
        host.advance(500);
        assertEquals("Title screen", host.dialogue());
        List<String> sent = PlayerHost.commands();
        assertEquals(List.of("title ", "advance ", "title "), sent.subList(sent.size() - 3, sent.size()));
    }

    @Test
    public void choicesShowAsCaptionsOrPictureCardsAndSendTheSelection() throws Exception {
        // Option 1 is disabled, so "Go on" sits at index 2.
        List<String> script = new ArrayList<>(List.of("option goto=pictures Stay", "option goto=no enabled=false Locked",
                "option goto=pictures Go on", "choose", "*pictures"));
        for (int i = 0; i < 14; i++)
            script.add("option goto=picked image=images/card.png colorImage=images/card.png x=" + 120 * i
                    + " y=0 width=100 height=200 Card " + i);
        script.addAll(List.of("choose profile=wik164", "*picked", "text Picked", "*no", "text Locked"));
        PlayerHost host = new PlayerHost(script.toArray(new String[0]));
        // The card image must exist before start so the picture choice can load it.
        host.image("images/card.png", 100, 200, 0xff806040);
        host.start();
        // Clicking the disabled option must not send a selection, so the last command afterwards
        // comes from "Go on".
        host.click("Locked");
        host.click("Go on");
        String select = PlayerHost.commands().get(PlayerHost.commands().size() - 1);
        assertTrue(select, select.matches("choiceSelect c\\d+ 2"));
        View card = host.find(view -> "Card 0".equals(view.getContentDescription()));
        // Cards become enabled only once their image has loaded, so this polls in real time for up
        // to 200 × 10 ms, settling the host each round.
        for (int wait = 0; wait < 200 && !card.isEnabled(); wait++) {
            Thread.sleep(10);
            host.settle();
        }
        host.click("Card 0");
        host.advance(500);
        assertEquals("Picked", host.dialogue());
        List<String> sent = PlayerHost.commands();
        // Exactly two selections are sent, the last choosing index 0, "Card 0", whose branch leads
        // to "Picked".
        assertEquals(2, sent.stream().filter(command -> command.startsWith("choiceSelect")).count());
        assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).matches("choiceSelect c\\d+ 0"));
    }

    @Test
    public void restrictedRegionAcknowledgesReportsPressesShowsHoldProgressAndCancels() throws Exception {
        PlayerHost host = new PlayerHost("region hold=500", "text Released").start();
        // The restricted region shows none of the usual on-screen controls.
        assertEquals(List.of(), PlayerHost.screen(host.activity));
        host.touch(MotionEvent.ACTION_DOWN, 160, 100);
        host.advance(100);
        assertTrue(((ProgressBar) host.find(view -> view instanceof ProgressBar)).getProgress() > 0);
        // A second finger cancels the press and removes the hold progress bar.
        fingers(host, SECOND_DOWN, 160, 100, 200, 100);
        host.advance(100);
        assertEquals(null, host.find(view -> view instanceof ProgressBar));
        fingers(host, SECOND_UP, 160, 100, 200, 100);
        host.touch(MotionEvent.ACTION_UP, 160, 100);
        // A fresh single press held for 800 ms outlasts hold=500, so the region releases and the
        // script reaches "Released".
        host.touch(MotionEvent.ACTION_DOWN, 160, 100);
        host.advance(800);
        assertEquals("Released", host.dialogue());
        // Only commands starting with "input" are checked: the ready report first, the cancelled
        // press next, and the completed press and release last.
        List<String> sent = PlayerHost.commands().stream().filter(command -> command.startsWith("input")).toList();
        assertTrue(sent.get(0), sent.get(0).startsWith("inputUiReady 1 2 "));
        assertEquals(List.of("inputPointer 1 3 1 1 1", "inputCancel 1 3 1"), sent.subList(1, 3));
        assertEquals("inputPointer 1 3 1 1 1", sent.get(sent.size() - 2));
        assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).startsWith("inputJumpReleased 1 4 "));
    }
}
