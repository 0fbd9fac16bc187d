/*
 * Loads asset images for views on one background thread, then hands each result to the main
 * thread. Each bind stamps the view with a Token, and work is dropped at three checkpoints when
 * that token is cancelled, invalidate() has bumped the generation, or close() has run. Decoded
 * bitmaps are cached by asset, crop and target size. A cache hit is shown at once, and a miss
 * reads the bounds, checks the crop, picks a sample size, and decodes only the needed region.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/** Bounded, generation-safe image loading shared by Frontend panes. */
final class FrontendImages {
    /**
     * One core thread with an unbounded queue, so decodes run one at a time in submission order.
     */
    private final ThreadPoolExecutor decoder =
        new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Function<String, GameAsset> files;
    private final Consumer<String> errors;
    // Keep at most 12 MiB of decoded bitmaps.
    private final LruCache<String, Bitmap> cache =
        new LruCache<String, Bitmap>(12 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizing by allocated bytes makes the 12 MiB limit a byte budget rather than an
                // entry count.
                return bitmap.getAllocationByteCount();
            }
        };
    private volatile boolean closed;
    /**
     * Each task captures the generation at bind time, and invalidate() bumps it to orphan every
     * pending task.
     */
    private volatile long generation;

    FrontendImages(Function<String, GameAsset> files,
        Consumer<String> errors) {
        this.files = files; this.errors = errors;
    }

    void bind(String asset, int[] crop, ImageView view, int maxWidth, int maxHeight,
        Runnable loaded) {
        Object old = view.getTag();
        // Cancelling the previous token drops any earlier request still pending for this view.
        if (old instanceof Token) ((Token) old).cancelled = true;
        Token token = new Token(); view.setTag(token); view.setImageDrawable(null);
        long startGeneration = generation;
        // Target size is part of the key, so one asset shown at two sizes is cached twice; a null
        // crop appears as "null".
        String key = asset + ":" + Arrays.toString(crop) + ":" + maxWidth + ":" + maxHeight;
        Bitmap cached = cache.get(key);
        // On a hit, loaded runs synchronously on the caller's thread.
        if (cached != null) { view.setImageBitmap(cached); if (loaded != null) loaded.run(); return; }
        WeakReference<ImageView> weak = new WeakReference<>(view);
        // The crop is cloned so later changes to the caller's array cannot alter the queued
        // request.
        int[] requested = crop == null ? null : crop.clone();
        decoder.execute(() -> {
            if (closed || token.cancelled || startGeneration != generation) return;
            Bitmap bitmap = null; String error = null;
            try {
                GameAsset source = files.apply(asset);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The bounds pass fills outWidth and outHeight, which the dimension and crop
                // checks below rely on.
                bounds.inJustDecodeBounds = true; source.bitmap(bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || bounds.outWidth > 32768 || bounds.outHeight > 32768)
                    throw new IllegalArgumentException("Invalid image dimensions");
                // The crop holds x, y, width and height; for example, [528, 144, 528, 72] becomes
                // Rect(528, 144, 1056, 216).
                Rect cropRect = requested == null ? new Rect(0, 0, bounds.outWidth, bounds.outHeight) :
                    new Rect(requested[0], requested[1], requested[0] + requested[2],
                        requested[1] + requested[3]);
                if (cropRect.left < 0 || cropRect.top < 0 || cropRect.right > bounds.outWidth
                    || cropRect.bottom > bounds.outHeight || cropRect.isEmpty())
                    throw new IllegalArgumentException("Image crop outside source");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample(cropRect.width(), cropRect.height(), maxWidth, maxHeight);
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // With a crop, only that region is decoded.
                bitmap = requested == null ? source.bitmap(options) :
                    source.region(cropRect, options);
                if (bitmap == null) throw new IllegalArgumentException("Image decoder returned no pixels");
            } catch (Exception exception) { error = "Extra image " + asset + ": " + exception.getMessage(); }
            // Checked again after decoding, so a stale result is neither cached nor posted.
            if (closed || token.cancelled || startGeneration != generation) return;
            Bitmap result = bitmap; String note = error;
            if (result != null) cache.put(key, result);
            ui.post(() -> {
                ImageView destination = weak.get();
                // The final check on the UI thread also requires that the view still exists and
                // still holds this token.
                if (closed || token.cancelled || startGeneration != generation || destination == null
                    || destination.getTag() != token) return;
                if (result != null) destination.setImageBitmap(result);
                // loaded runs even when decoding failed, before the error is reported.
                if (loaded != null) loaded.run();
                if (note != null) errors.accept(note);
            });
        });
    }
    // Smallest power-of-two sample that fits twice the box and stays within 8 million pixels.
    static int sample(int width, int height, int maxWidth, int maxHeight) {
        int boxWidth = Math.max(1, Math.min(4096, maxWidth));
        int boxHeight = Math.max(1, Math.min(4096, maxHeight)), sample = 1;
        // For example, a 4000x3000 source with a 500x500 box gives sample 4: 4000 and then 2000
        // exceed 1000, but 1000x750 fits.
        while (width / sample > boxWidth * 2L || height / sample > boxHeight * 2L
            || (long) (width / sample) * (height / sample) > 8_000_000L) sample *= 2;
        return sample;
    }
    /**
     * Clearing the queue drops tasks not yet started, while a running task drops out at its
     * generation checks.
     */
    void invalidate() { generation++; decoder.getQueue().clear(); cache.evictAll(); }
    void close() { closed = true; invalidate(); decoder.shutdownNow(); ui.removeCallbacksAndMessages(null); }
    private static final class Token { volatile boolean cancelled; }
}
