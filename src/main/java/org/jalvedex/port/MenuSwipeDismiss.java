package org.jalvedex.port;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.function.BooleanSupplier;

/**
 * Swipes a menu surface back out past the edge it was pulled from (surface ids are the pull
 * actions of ReaderGesture). A drag that leaves past a quarter of the surface dismisses it; a
 * shorter one, or one turned back, springs back.
 */
final class MenuSwipeDismiss {
    private final View view;
    private final float[] out;
    private final BooleanSupplier controlReady;
    private final Runnable dismiss;
    private final float slop;
    private final DragIntent intent = new DragIntent();
    private float downX;
    private float downY;
    private boolean armed;
    private boolean claimed;
    private boolean disposed;

    MenuSwipeDismiss(View view, int surfaceId, BooleanSupplier controlReady, Runnable dismiss) {
        this.view = view;
        out = ReaderGesture.offset(surfaceId, 0, 1, 1);
        this.controlReady = controlReady;
        this.dismiss = dismiss;
        slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /** Returns whether the swipe owns this event. enabled decides whether a touch may start one. */
    boolean touch(MotionEvent event, boolean enabled) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !claimed) {
            armed = enabled && !disposed;
            downX = event.getRawX();
            downY = event.getRawY();
            intent.start(0, slop);
            return false;
        }
        if (!armed) return claimed;
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        float along = dx * out[0] + dy * out[1];
        if (!claimed) {
            float across = Math.abs(dx * out[1]) + Math.abs(dy * out[0]);
            if (action != MotionEvent.ACTION_MOVE || Math.max(Math.abs(along), across) <= slop) return false;
            // The first clear movement decides: outward with the control at rest claims the touch,
            // anything else leaves it to the content.
            armed = along > across && controlReady.getAsBoolean();
            if (!armed) return false;
            claimed = true;
        }
        intent.move(along);
        if (action == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(out[0] * Math.max(0, along));
            view.setTranslationY(out[1] * Math.max(0, along));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            armed = false;
            float size = out[0] != 0 ? view.getWidth() : view.getHeight();
            boolean leave = action == MotionEvent.ACTION_UP && intent.forward() && along >= size / 4;
            float target = leave ? size : 0;
            view.animate().translationX(out[0] * target).translationY(out[1] * target).setDuration(180)
                    .withEndAction(() -> {
                        claimed = false;
                        if (leave && !disposed) dismiss.run();
                    }).start();
        }
        return true;
    }

    boolean claimed() {
        return claimed;
    }

    void dispose() {
        disposed = true;
        view.animate().cancel();
    }
}
