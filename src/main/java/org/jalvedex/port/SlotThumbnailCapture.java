/*
 * Takes a thumbnail of a rectangle of a GLSurfaceView. PixelCopy copies the area into a bitmap at
 * most 480 px on its longer side, then the TextOverlay is drawn over it at the offset it has over
 * the surface. Plan holds the area and its scale, and maps view pixels to surface buffer pixels.
 * The callback gets the finished bitmap or null. A shared settled flag lets only the first of a
 * 1.5 s watchdog and the copy result report, and both run on one main-looper handler.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class SlotThumbnailCapture {
    static void request(
            GLSurfaceView surface,
            TextOverlay overlay,
            Rect source,
            BooleanSupplier stillCurrent,
            Consumer<Bitmap> callback
    ) {
        // The watchdog and the copy listener both run on this main-thread handler, so they never
        // overlap and the settled flag needs no locking.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Plan plan;
        try {
            // An empty area reports null at once, before any bitmap or watchdog exists.
            plan = new Plan(source.left, source.top, source.width(), source.height());
        } catch (IllegalArgumentException impossible) {
            callback.accept(null);
            return;
        }
        // Sizes and window positions are recorded now so the listener can tell whether layout
        // moved while the copy was in flight.
        final int surfaceWidth = surface.getWidth(), surfaceHeight = surface.getHeight();
        final int[] surfaceLocation = new int[2];
        final int[] textLocation = new int[2];
        surface.getLocationInWindow(surfaceLocation);
        overlay.getLocationInWindow(textLocation);
        final Bitmap destination =
                Bitmap.createBitmap(plan.outWidth, plan.outHeight, Bitmap.Config.ARGB_8888);
        // One-element array so the lambdas can both read and set it.
        final boolean[] settled = {false};
        // Gives up with no thumbnail if the copy does not finish in time.
        final Runnable watchdog = () -> {
            if (!settled[0]) {
                settled[0] = true;
                callback.accept(null);
            }
        };
        handler.postDelayed(watchdog, 1500);
        final Rect surfaceFrame = surface.getHolder().getSurfaceFrame();
        final int frameWidth = surfaceFrame.width(), frameHeight = surfaceFrame.height();
        try {
            // sourceArea throws on an empty surface or buffer, and the catch below treats that
            // like a failed request.
            PixelCopy.request(surface, plan.sourceArea(
                    surfaceWidth,
                    surfaceHeight,
                    frameWidth,
                    frameHeight
            ), destination, result -> {
                handler.removeCallbacks(watchdog);
                // If the watchdog has already reported null, the late bitmap is freed and nothing
                // more is reported.
                if (settled[0]) {
                    destination.recycle();
                    return;
                }
                settled[0] = true;
                final int[] currentSurface = new int[2];
                final int[] currentText = new int[2];
                surface.getLocationInWindow(currentSurface);
                overlay.getLocationInWindow(currentText);
                // Discard the copy if the layout changed while it was in flight.
                if (
                        result != PixelCopy.SUCCESS
                                || !stillCurrent.getAsBoolean()
                                || surface.getWidth() != surfaceWidth
                                || surface.getHeight() != surfaceHeight
                                || surface.getHolder().getSurfaceFrame().width() != frameWidth
                                || surface.getHolder().getSurfaceFrame().height() != frameHeight
                                || currentSurface[0] != surfaceLocation[0]
                                || currentSurface[1] != surfaceLocation[1]
                                || currentText[0] != textLocation[0]
                                || currentText[1] != textLocation[1]
                ) {
                    destination.recycle();
                    callback.accept(null);
                    return;
                }
                try {
                    final Canvas canvas = new Canvas(destination);
                    // Scaling before translating means the translation is given in view pixels.
                    // The overlay's origin then lands at its offset from the copied area's corner;
                    // e.g. an overlay aligned with the surface and an area at (100, 50) is drawn
                    // shifted by (-100, -50) before scaling.
                    canvas.scale(plan.scaleX, plan.scaleY);
                    canvas.translate(
                            textLocation[0] - surfaceLocation[0] - plan.left,
                            textLocation[1] - surfaceLocation[1] - plan.top
                    );
                    // An invisible overlay leaves the plain surface copy.
                    if (overlay.getVisibility() == View.VISIBLE) {
                        overlay.draw(canvas);
                    }
                } catch (RuntimeException drawError) {
                    destination.recycle();
                    callback.accept(null);
                    return;
                }
                callback.accept(destination);
            }, handler);
        } catch (RuntimeException requestError) {
            // A request that throws is settled here: the watchdog is cancelled, the bitmap freed
            // and null reported.
            handler.removeCallbacks(watchdog);
            settled[0] = true;
            destination.recycle();
            callback.accept(null);
        }
    }

    /**
     * Immutable copy area with its output size, built once per request.
     */
    static final class Plan {
        final int left, top, width, height, outWidth, outHeight;
        final float scaleX, scaleY;

        Plan(int left, int top, int width, int height) {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("Empty thumbnail area");
            }
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            // Shrinks only, so the longer side is at most 480; e.g. 1920x1080 gives ratio 0.25 and
            // a 480x270 output, while 300x200 keeps ratio 1.
            final float ratio =
                    Math.min(1f, 480f / Math.max(width, height));
            outWidth = Math.max(1, Math.round(width * ratio));
            outHeight = Math.max(1, Math.round(height * ratio));
            scaleX = outWidth / (float) width;
            scaleY = outHeight / (float) height;
        }

        /**
         * Scales the area from view pixels to buffer pixels by the buffer-to-view ratio on each
         * axis; e.g. a 1080-wide view with a 540-wide buffer maps left 100 to 50.
         */
        Rect sourceArea(int surfaceWidth, int surfaceHeight, int bufferWidth, int bufferHeight) {
            if (surfaceWidth < 1 || surfaceHeight < 1 || bufferWidth < 1 || bufferHeight < 1) {
                throw new IllegalArgumentException("Empty Surface");
            }
            return new Rect(
                    Math.round(left * (float) bufferWidth / surfaceWidth),
                    Math.round(top * (float) bufferHeight / surfaceHeight),
                    Math.round((left + width) * (float) bufferWidth / surfaceWidth),
                    Math.round((top + height) * (float) bufferHeight / surfaceHeight)
            );
        }

        /**
         * Maps a view coordinate into thumbnail pixels; e.g. with left 100 and scale 0.25, x 300
         * gives 50.
         */
        float x(float value) {
            return (value - left) * scaleX;
        }

        float y(float value) {
            return (value - top) * scaleY;
        }
    }
}
