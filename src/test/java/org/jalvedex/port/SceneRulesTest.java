/*
 * Checks that Scene refuses malformed JSON. Each sample breaks one rule, such as a zero width, a
 * transition without an id or with progress 2, wave preset 9, or active particles with no
 * resources. Each must throw IllegalArgumentException or JSONException.
 */
package org.jalvedex.port;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {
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
                // Reached only if the scene was accepted; the JSON itself becomes the failure
                // message.
                fail(json);
            } catch (IllegalArgumentException | org.json.JSONException expected) {
                // refused
            }
        }
    }
}
