/*
 * Opens a gallery on a plain activity, waits for the viewer to decode a blank 400 by 300 PNG,
 * spreads two synthetic touch pointers to pinch-zoom, then resets through the toolbar. settle()
 * alternates advancing the main looper with short sleeps, so the decoder thread can finish and
 * what it posts to the main thread gets run. The image scale is read as mapRadius(1f) of the image
 * matrix.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gallery viewer's zoom, which the player test does not reach. */
@RunWith(RobolectricTestRunner.class)
public class ExtraScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test instance gets its own activity that has run through setup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private GameAsset file(String name) { return GameAsset.loose(new File(folder.getRoot(), name)); }

    /**
     * Writes a blank PNG of the given size under the temporary folder, where file() resolves
     * names.
     */
    private void image(String name, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Waits until layout has given the view a width.
     */
    private <T extends View> T show(T view) {
        activity.setContentView(view);
        settle(() -> view.getWidth() > 0);
        return view;
    }

    /** Lets the decoder thread finish and runs what it posts to the main thread. */
    private static void settle(BooleanSupplier done) {
        // At most 300 rounds: each advances the main looper by 20 ms and sleeps 10 ms; the final
        // idle() runs whatever is still queued.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject gallery() throws Exception {
        JSONArray groups = new JSONArray(), variants = new JSONArray();
        // Group 0 holds two variants previewed by g.png; all 400 other groups are empty. The state
        // selects group 0, variant 1.
        for (int i = 0; i < 401; i++)
            groups.put(new JSONObject().put("id", i).put("count", i == 0 ? 2 : 0).put("preview", i == 0 ? "g.png" : ""));
        for (int i = 0; i < 2; i++) variants.put(new JSONObject().put("index", i).put("name", "g.png"));
        return new JSONObject().put("id", 5).put("group", 0).put("variant", 1).put("groups", groups).put("variants", variants);
    }

    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xs.length];
        int[] ids = new int[xs.length];
        for (int i = 0; i < xs.length; i++) {
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xs[i];
            points[i].y = 150;
            ids[i] = i;
        }
        // Pointer i sits at xs[i], with y fixed at 150, on a touchscreen source.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, points, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void galleryViewerZoomsAndFits() throws Exception {
        image("g.png", 400, 300);
        GalleryView gallery = new GalleryView(activity, this::file, (name, payload) -> {}, action -> {});
        gallery.state(gallery());
        show(gallery);
        ZoomImageView viewer = (ZoomImageView) gallery.body.getChildAt(1);
        settle(() -> viewer.getDrawable() != null);
        // The matrix scales uniformly, so mapping a radius of 1 gives the current scale.
        float fitted = viewer.getImageMatrix().mapRadius(1f), middle = viewer.getWidth() / 2f;
        viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, middle - 100));
        // The second pointer goes down with its index shifted into the action.
        viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, middle - 100, middle + 100));
        // The pointers move from 200 px apart to 600 px apart, tripling the span; ZoomImageView
        // caps the result at four times the fitted scale.
        for (int spread = 110; spread <= 300; spread += 10)
            viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, middle - spread, middle + spread));
        assertTrue(viewer.getImageMatrix().mapRadius(1f) > fitted * 1.5f);
        // The sixth toolbar child brings the image back to the fitted scale.
        gallery.toolbar.getChildAt(5).performClick();
        assertEquals(fitted, viewer.getImageMatrix().mapRadius(1f), 1e-4f);
    }
}
