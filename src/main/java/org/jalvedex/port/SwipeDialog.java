/*
 * A dialog that can first appear as an inert preview following a pull gesture, then become a
 * normal dialog, and be closed by a swipe that MenuSwipeDismiss tracks. preparePull and commitPull
 * move the window between preview and interactive states. swipeDismiss needs the window to exist
 * already, and dispatchTouchEvent offers each touch to the swipe before the dialog's own views.
 */
package org.jalvedex.port;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.function.BooleanSupplier;

abstract class SwipeDialog extends Dialog {
    private MenuSwipeDismiss dismissSwipe;
    /**
     * True between preparePull and commitPull; while it is set, the swipe handler receives false
     * as its second argument.
     */
    protected boolean pullPreview;

    SwipeDialog(Context context) {
        super(context);
    }

    /**
     * Calls create() so the window exists without being shown, then makes it unfocusable,
     * untouchable, undimmed, translucent, hidden from accessibility and shifted by the given
     * offsets.
     */
    void preparePull(float rightOffset, float upOffset) {
        pullPreview = true;
        create();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setWindowAnimations(0);
        View decor = window.getDecorView();
        decor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        decor.setTranslationX(rightOffset);
        decor.setTranslationY(upOffset);
    }

    View pullView() {
        return getWindow().getDecorView();
    }

    /**
     * Makes the window focusable, touchable, unshifted and visible to accessibility again.
     */
    void commitPull() {
        pullPreview = false;
        Window window = getWindow();
        window.setWindowAnimations(0);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        View decor = window.getDecorView();
        decor.setTranslationX(0);
        decor.setTranslationY(0);
        decor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * The callback clears window animations before cancel(), so no exit animation plays after the
     * swipe.
     */
    void swipeDismiss(int surfaceId,
                      BooleanSupplier controlReady) {
        dismissSwipe = new MenuSwipeDismiss(pullView(), surfaceId, controlReady,
                () -> {
                    getWindow().setWindowAnimations(0);
                    cancel();
                });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Read before touch() so only the first event the swipe takes over sends ACTION_CANCEL to
        // the dialog's views; later claimed events are consumed without reaching them.
        boolean claimed = dismissSwipe != null && dismissSwipe.claimed();
        if (dismissSwipe != null && dismissSwipe.touch(event, !pullPreview)) {
            if (!claimed) {
                getWindow().setFormat(PixelFormat.TRANSLUCENT);
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void dismiss() {
        // Releases the swipe handler before the window is dismissed.
        if (dismissSwipe != null) dismissSwipe.dispose();
        super.dismiss();
    }
}
