/*
 * Loads the dialogue window and cursor-sheet artwork once per pair of asset keys and draws pieces
 * of them. frame() stretches the window's top and bottom strips over a rectangle, and cursor()
 * draws one animation frame into cursorBounds(). load() writes the shared bitmaps under a lock,
 * while the volatile fields let the drawing methods read them without one and skip drawing until
 * they are set.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.IOException;

final class DialogueArt {
    private static volatile Bitmap window, cursor; private static String sourceKey = "";

    /**
     * A read failure or artwork of unexpected size ends in IllegalStateException and leaves the
     * earlier bitmaps in place.
     */
    static synchronized void load(GameResources resources) {
        try {
            GameAsset windowAsset = resources.file("images/txtwindow00.mzp.png"), cursorAsset = resources.file("images/linebreak_a.cbg.png");
            String next = windowAsset.key() + "|" + cursorAsset.key();
            if (window != null && next.equals(sourceKey)) return;
            // Decoding is unscaled so the size checks see source pixels, and the window is
            // unpremultiplied so removeBackdrop reads its raw channels.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inScaled = false; options.inPremultiplied = false;
            Bitmap frame = windowAsset.bitmap(options); options.inPremultiplied = true; Bitmap cue = cursorAsset.bitmap(options);
            if (frame == null || cue == null || frame.getWidth() != 1920 || frame.getHeight() != 1080
                    || cue.getWidth() != 900 || cue.getHeight() != 124) throw new IOException("Invalid original dialogue artwork");
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            DialoguePixels.removeBackdrop(pixels);
            // The converted copy replaces the decoded frame, which is recycled.
            Bitmap converted = Bitmap.createBitmap(pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888); frame.recycle();
            cursor = cue; window = converted; sourceKey = next;
        } catch (IOException error) { throw new IllegalStateException("Original dialogue artwork unavailable", error); }
    }

    // Draws the top and bottom 96-pixel strips of the window artwork across the given rectangle.
    static void frame(Canvas canvas, RectF rect, boolean top, float alpha) {
        Bitmap frame = window; if (frame == null || alpha <= 0) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.min(1, alpha) * 255));
        // The strip is 13% of the rectangle's height for a top window or 10% otherwise, but never
        // taller than 96 source pixels scaled to its width; a 960×300 top rectangle gives min(39,
        // 48) = 39.
        float height = Math.min(rect.height() * (top ? 0.13f : 0.10f), rect.width() / 1920f * 96f);
        canvas.drawBitmap(frame, new Rect(0, 0, 1920, 96), new RectF(rect.left, rect.top, rect.right, rect.top + height), paint);
        canvas.drawBitmap(frame, new Rect(0, 984, 1920, 1080), new RectF(rect.left, rect.bottom - height, rect.right, rect.bottom), paint);
    }

    // The cursor sheet holds 40 frames of 45x56 pixels in two rows of 20.
    static void cursor(Canvas canvas, float anchorX, float anchorY, float textHeight, float textWidth, float alpha, boolean animated) {
        Bitmap source = cursor; if (source == null) return;
        // The frame advances every 50 ms and repeats every 2 s; frame 27 is column 7 of row 1, cut
        // from 315, 56.
        int frame = animated ? (int) ((SystemClock.uptimeMillis() / 50L) % 40L) : 0;
        int column = frame % 20, row = frame / 20; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.max(0, Math.min(1, alpha)) * 255));
        int x = column * 45, y = row * 56;
        canvas.drawBitmap(source, new Rect(x, y, x + 45, y + 56), cursorBounds(anchorX, anchorY, textHeight), paint);
    }

    static RectF cursorBounds(float anchorX, float anchorY, float textHeight) {
        // The cursor is 0.7 of the text height wide, keeps the 45:56 frame aspect and sits 0.12
        // and 0.48 of the text height left of and above the anchor; height 40 gives 28×34.84
        // starting at anchor −4.8, −19.2.
        float width = textHeight * 0.7f;
        return new RectF(anchorX - 0.12f * textHeight, anchorY - 0.48f * textHeight, anchorX - 0.12f * textHeight + width,
                anchorY - 0.48f * textHeight + width * 56f / 45f);
    }
}
