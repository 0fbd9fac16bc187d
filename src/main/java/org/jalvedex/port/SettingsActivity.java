package org.jalvedex.port;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The settings screen over the game. It closes on back or a swipe down at the top of a page, and
 * is rebuilt in the new language when the language changes.
 */
public final class SettingsActivity extends Activity {
    private SettingsPanel panel;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(GameLanguage.localized(base));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiText.refresh(this);
        panel = new SettingsPanel(this, saved == null ? 0 : saved.getInt("tab"), this::finish, this::recreate);
        panel.swipeDismiss(this::finish);
        setContentView(panel);
        // A reader pull shows this panel on tab 0 as its preview and stays until the first frame
        // here is drawn.
        ResultReceiver previewReady = getIntent().getParcelableExtra("previewReady");
        if (previewReady == null || saved != null) return;
        View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                decor.post(() -> previewReady.send(0, null));
                return true;
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("tab", panel.currentTab());
    }

    /** A horizontal swipe of at least 64 dp, twice as wide as tall and not begun on a slider, turns one tab. */
    static final class TabSwipeGesture {
        private boolean active;
        private float startX;
        private float startY;

        void start(float x, float y, boolean onSeekBar) {
            active = !onSeekBar;
            startX = x;
            startY = y;
        }

        void cancel() {
            active = false;
        }

        int finish(float x, float y, float density, int currentTab, int tabCount) {
            float dx = x - startX;
            boolean swiped = active && Math.abs(dx) >= 64 * density && Math.abs(dx) > 2 * Math.abs(y - startY);
            active = false;
            int next = currentTab + (dx < 0 ? 1 : -1);
            return swiped && next >= 0 && next < tabCount ? next : -1;
        }
    }
}
