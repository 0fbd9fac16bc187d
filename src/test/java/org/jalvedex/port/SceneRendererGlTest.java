/*
 * Runs SceneRenderer on a real GLSurfaceView and checks when a scene counts as ready. A scene is
 * committed again once its images load, and images that cannot load are reported by path. start
 * writes blank PNGs into a temporary folder and wires the renderer's loader, commit and error
 * callbacks to the commits and errors lists. The tests read those lists after await has pumped the
 * main looper.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneRendererGlTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<Scene> commits = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private SceneRenderer renderer;
    private Viewport viewport;
    private DisplayPrefs prefs;

    private void start() throws Exception {
        File root = folder.getRoot();
        // Every image the scenes name, except images/none.png, exists as a blank 64x36 PNG, so
        // each of those loads.
        for (String name : new String[] {"images/bg.png", "images/old.png", "images/rule.png", "meta/window-atlas-normal-064.png"}) {
            new File(root, name).getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_ARGB), "png", new File(root, name));
        }
        Context context = RuntimeEnvironment.getApplication();
        GLSurfaceView surface = new GLSurfaceView(context);
        renderer = new SceneRenderer(surface, name -> GameAsset.loose(new File(root, name)), commits::add, errors::add, null);
        surface.setRenderer(renderer);
        // Frames are drawn only when a render is requested.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surface.layout(0, 0, 2400, 1080);
        prefs = new DisplayPrefs(context);
        // A 2400x1080 surface showing a 1920x1080 game, matching the surface layout above.
        viewport = new Viewport(2400, 1080, 0, false, true, 1920, 1080);
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Polls for up to 500 rounds of 10 ms real sleep, about 5 s, idling the main looper each
        // time; it never fails on timeout, so the assertions after it do.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs any callbacks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void commitsSceneAgainOnceItsImagesAreLoaded() throws Exception {
        start();
        Scene scene = new Scene("{\"layers\":[{\"id\":1,\"image\":\"images/bg.png\",\"window\":{\"x\":100,\"y\":100,"
                + "\"width\":800,\"height\":600,\"softEdge\":30}},{\"id\":2,\"parent\":1,\"image\":\"images/bg.png\","
                + "\"wave\":{\"preset\":6,\"strength\":0.5,\"elapsedMs\":40},\"blend\":19}],"
                + "\"particles\":{\"fallNote\":{\"active\":true,\"revision\":\"0\",\"resources\":[\"images/bg.png\"],"
                + "\"sprites\":[{\"resource\":\"images/bg.png\",\"sourceRect\":[0,0,8,8],\"quad\":[0,0,8,0,0,8,8,8],"
                + "\"opacity8\":255,\"priority\":22576}]}}}");
        renderer.update(scene, viewport, prefs, false, null);
        // Right after update the images are not loaded yet.
        assertFalse(renderer.ready(scene));
        await(() -> commits.size() == 2);
        assertEquals(List.of(scene, scene), commits);
        assertTrue(renderer.ready(scene));
        // Layer 2 carries wave preset 6 in the JSON, hence the expected prefix 2:6/.
        assertTrue(renderer.waveDebugState(), renderer.waveDebugState().startsWith("2:6/"));
        assertEquals(List.of(), errors);
    }

    @Test public void transitionIsReadyWithOldSceneAndRuleAndMissingImageIsReported() throws Exception {
        start();
        Scene scene = new Scene("{\"layers\":[{\"id\":1,\"image\":\"images/bg.png\"},{\"id\":2,\"image\":\"images/none.png\"}],"
                + "\"transition\":{\"id\":\"t1\",\"rule\":\"images/rule.png\",\"progress\":0.25,"
                + "\"old\":{\"texts\":[{\"text\":\"old\"}],\"layers\":[{\"id\":1,\"image\":\"images/old.png\"}]}}}");
        TextOverlay text = new TextOverlay(RuntimeEnvironment.getApplication());
        // The text overlay state is prepared for this scene and handed to the renderer along with
        // it.
        text.panelHeight(scene.transition.old, prefs, 2400, 1080, 1, 1);
        TextOverlay.RenderState state = text.prepare(scene, viewport, false);
        renderer.update(scene, viewport, prefs, false, state);
        await(() -> renderer.ready(scene) && commits.size() == 2);
        assertTrue(renderer.ready(scene));
        assertEquals(scene, commits.get(commits.size() - 1));
        // Only the missing images/none.png is reported; the old scene's image and the rule image
        // load.
        assertEquals(errors.toString(), 1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("images/none.png"));
    }
}
