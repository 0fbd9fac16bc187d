package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {
    @Test public void readsSnapshotWithPreviousSceneOfItsTransition() throws Exception {
        Scene scene = new Scene("{\"texts\":[{\"text\":\"b\"}],\"actions\":[{\"id\":\"settings\"}],"
                + "\"movie\":{\"id\":\"m\"},\"width\":1280,\"height\":720,\"layers\":[{\"id\":1,\"image\":\"images/b.png\"}],"
                + "\"transition\":{\"id\":\"t1\",\"progress\":0.5,\"old\":{\"texts\":[{\"text\":\"a\"}],"
                + "\"transition\":{\"id\":\"t0\"}}}}");
        assertEquals("b", scene.texts.get(0).optString("text"));
        assertEquals("settings", scene.actions.get(0).optString("id"));
        assertEquals("m", scene.movie.optString("id"));
        assertEquals(1280, scene.width);
        assertEquals("t1", scene.transition.id);
        assertEquals("a", scene.transition.old.texts.get(0).optString("text"));
        assertNull(scene.transition.old.transition);
        assertFalse(scene.wholeFrame);
    }

    @Test public void refusesBadStrictParts() throws Exception {
        String[] bad = {
            "{\"width\":0}",
            "{\"texts\":[1]}",
            "{\"transition\":{\"progress\":0.5}}",
            "{\"transition\":{\"id\":\"t\",\"progress\":2}}",
            "{\"layers\":[{\"id\":1,\"wave\":{\"preset\":9,\"strength\":1,\"elapsedMs\":0}}]}",
            "{\"layers\":[{\"id\":1,\"window\":{\"width\":1920,\"height\":1080}},{\"id\":2,\"parent\":1,\"blend\":2}]}",
            "{\"particles\":{\"fallNote\":{\"active\":true,\"revision\":\"1\",\"resources\":[]}}}",
        };
        for (String json : bad) {
            try {
                new Scene(json);
                fail(json);
            } catch (IllegalArgumentException | org.json.JSONException expected) {
                // refused
            }
        }
    }
}
