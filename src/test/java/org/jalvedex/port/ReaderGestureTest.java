/*
 * Exercises the reader's touch logic. ReaderGesture turns a press and its moves into one of four
 * pull actions, a long press, or scrolling left to a panel. ReaderHelpSession and ReaderHelpDialog
 * decide whether the gesture help appears, with the hide choice stored in display preferences.
 * MenuSwipeDismiss lets a downward swipe slide a menu panel away. Gestures get raw coordinates,
 * while the swipe dismiss gets real MotionEvents, with the main looper idled so its animation
 * ends.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reader pulls, long press, the gesture help and the swipe that dismisses a menu. */
@RunWith(RobolectricTestRunner.class)
public class ReaderGestureTest {
    /**
     * Every gesture here starts at 500,500 as an eligible press and then takes one move by the
     * given offset; backlog and forward go straight to start.
     */
    private static ReaderGesture drag(float backlog, float forward, float dx, float dy) {
        ReaderGesture gesture = new ReaderGesture();
        gesture.start(500, 500, 1, backlog, forward, true);
        gesture.move(500 + dx, 500 + dy);
        return gesture;
    }

    @Test
    public void pullDirectionChoosesTheActionAndCommitsPastThreshold() {
        // Down, up, left and right pulls of 200 px give actions 1 to 4 in turn, each with reveal
        // 192 and committed.
        float[][] drags = {{0, 200}, {0, -200}, {-200, 0}, {200, 0}};
        for (int action = 1; action <= 4; action++) {
            ReaderGesture gesture = drag(0, 0, drags[action - 1][0], drags[action - 1][1]);
            assertEquals(action, gesture.action());
            assertEquals(192, gesture.reveal(), 0.01);
            assertTrue(gesture.committed());
        }
        // A 70-px pull stays below the commit threshold, and a pull taken back to 150 px after
        // reaching 200 is no longer committed.
        assertFalse(drag(0, 0, 0, 70).committed());
        ReaderGesture turnedBack = drag(0, 0, 0, 200);
        turnedBack.move(500, 650);
        assertFalse(turnedBack.committed());
        assertEquals(0, drag(0, 0, 3, 5).move(503, 505));
    }

    @Test
    public void panelScrollIsSpentBeforeAPullOpens() {
        // With 300 of backlog, a 300-px downward drag is spent on the panel and leaves the gesture
        // unclaimed; going on to 400 px opens pull 1 with reveal 92, and move returns 5.
        ReaderGesture gesture = drag(300, 100, 0, 300);
        assertFalse(gesture.claimed());
        assertEquals(5, gesture.move(500, 900));
        assertEquals(1, gesture.action());
        assertEquals(92, gesture.reveal(), 0.01);
        // Upward, 100 of forward room is spent the same way before the 120-px drag opens pull 2.
        ReaderGesture forward = drag(300, 100, 0, -100);
        assertFalse(forward.claimed());
        assertEquals(5, forward.move(500, 380));
        assertEquals(2, forward.action());
    }

    @Test
    public void onlyAStillEligiblePressBecomesALongPress() {
        // A 3,3 wobble still counts as still, so the press turns long, claims the gesture, and
        // later moves return 0.
        ReaderGesture still = drag(0, 0, 3, 3);
        assertTrue(still.longPress());
        assertTrue(still.claimed());
        assertEquals(0, still.move(500, 800));
        // A 40-px move, or a press started as not eligible, never becomes a long press.
        assertFalse(drag(200, 200, 0, 40).longPress());
        ReaderGesture ineligible = new ReaderGesture();
        ineligible.start(500, 500, 1, 0, 0, false);
        assertFalse(ineligible.longPress());
        assertEquals(0, ineligible.move(500, 900));
    }

    @Test
    public void helpShowsOnceAndNeverOnceHiddenAtLaunch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A session built from the stored hide flag, as at launch, offers help on the first take
        // only.
        ReaderHelpSession session = new ReaderHelpSession(new DisplayPrefs(activity).values.getBoolean("hideReaderHelp", false));
        assertTrue(session.take(false));
        assertFalse(session.take(false));
        ReaderHelpDialog dialog = new ReaderHelpDialog(activity);
        dialog.show();
        CheckBox hide = find(dialog.getWindow().getDecorView());
        hide.performClick();
        // After the dialog's check box is ticked, a new session built from the stored flag offers
        // no help at all.
        assertFalse(new ReaderHelpSession(new DisplayPrefs(activity).values.getBoolean("hideReaderHelp", false)).take(false));
    }

    /**
     * Depth-first search for the first CheckBox under a view; null when there is none.
     */
    private static CheckBox find(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void swipeDismissLeavesPastAQuarterAndSpringsBackShort() {
        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        View panel = new View(context);
        panel.layout(0, 0, 400, 800);
        AtomicInteger dismissed = new AtomicInteger();
        // The panel is 800 px tall, so a quarter is 200: a 300-px swipe dismisses and slides it
        // down by its full 800, while a 150-px one springs back to 0.
        MenuSwipeDismiss swipe = new MenuSwipeDismiss(panel, 2, () -> true, dismissed::incrementAndGet);
        swipe(swipe, 300);
        assertEquals(1, dismissed.get());
        assertEquals(800, panel.getTranslationY(), 0.01);
        panel.setTranslationY(0);
        swipe(swipe, 150);
        assertEquals(1, dismissed.get());
        assertEquals(0, panel.getTranslationY(), 0.01);
        assertFalse(swipe.claimed());
        MenuSwipeDismiss scrolling = new MenuSwipeDismiss(panel, 2, () -> false, dismissed::incrementAndGet);
        // A non-short-circuit or, so both events are sent; with the scroll check returning false,
        // neither is claimed.
        assertFalse(send(scrolling, MotionEvent.ACTION_DOWN, 100) | send(scrolling, MotionEvent.ACTION_MOVE, 400));
    }

    private static void swipe(MenuSwipeDismiss swipe, float distance) {
        assertFalse(send(swipe, MotionEvent.ACTION_DOWN, 100));
        assertTrue(send(swipe, MotionEvent.ACTION_MOVE, 100 + distance));
        assertTrue(swipe.claimed());
        assertTrue(send(swipe, MotionEvent.ACTION_UP, 100 + distance));
        // One idle second lets the release animation finish before the translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean send(MenuSwipeDismiss swipe, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 100, y, 0);
        boolean claimed = swipe.touch(event, true);
        event.recycle();
        return claimed;
    }
}
