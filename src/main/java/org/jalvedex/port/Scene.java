package org.jalvedex.port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One engine snapshot as the player reads it. The drawing keys, which the engine follows:
 * <pre>
 * width, height      design size, default 1920x1080, both positive
 * wholeFrame         true: no separate dialogue panel, text stays in the frame
 * layers[]           drawn in order, in design pixels:
 *   id, parent         parent -1 (default) is top level; children of a window parent go in its group
 *   image              asset path ("images/bg.png"); none draws nothing but its children
 *   x, y, alpha        top-left and opacity 0..1 (groupOpacityByte 0..255 wins in a window group)
 *   source             [x, y, w, h] part of the image, default the whole image
 *   windowSizing, adaptive, viewportAnchor    placement as Viewport.image takes it
 *   blend, blendFlag, colorMode, rgb, decimalMode    as WindowMask.children checks them;
 *                      blend 1 adds, colorMode 1 tints with rgb
 *   window             {x, y, width, height, softEdge, colorMode}: WindowMask.Spec; needs
 *                      meta/window-atlas-*.png (WindowMask.path)
 *   wave               {preset, strength, elapsedMs}: WaveMesh.Spec
 *   alphaRule          {rule (image path), p 0..256, s 1..256}: LayerAlphaRuleRenderer
 *   noise              {profile 78|82|85, family 85|120, seed, opacity 0..1}: NoiseSpecial
 * particles          {fallNote, focusLine}: ParticleFrame.from; sprite quad is four design
 *                    points (top-left, top-right, bottom-left, bottom-right)
 * transition         {id (non-empty), old (the previous snapshot), progress 0..1, rule (image
 *                    path, none fades), vague 1..256 (default 64)}
 * movie              {id, path, volume, loop, seekSerial, seekMs}: MoviePlayer
 * </pre>
 * Layers, particles and the transition are strict: a bad one refuses the snapshot.
 */
final class Scene {
    final JSONObject json;
    final List<JSONObject> texts;
    final List<JSONObject> actions;
    final List<JSONObject> layers;
    final JSONObject movie;
    final Transition transition;
    final ParticleFrame particles;
    final int width;
    final int height;
    final boolean wholeFrame;

    Scene(String json) throws JSONException {
        this(new JSONObject(json), true);
    }

    private Scene(JSONObject json, boolean withTransition) throws JSONException {
        this.json = json;
        texts = objects(json.optJSONArray("texts"));
        actions = objects(json.optJSONArray("actions"));
        layers = objects(json.optJSONArray("layers"));
        movie = json.optJSONObject("movie");
        particles = ParticleFrame.from(json.optJSONObject("particles"));
        width = json.optInt("width", 1920);
        height = json.optInt("height", 1080);
        wholeFrame = json.optBoolean("wholeFrame");
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid scene extent");
        for (JSONObject layer : layers) {
            WaveMesh.Spec.from(layer.optJSONObject("wave"));
            if (WindowMask.Spec.from(layer.optJSONObject("window")) != null) WindowMask.children(layers, layer);
        }
        JSONObject value = withTransition ? json.optJSONObject("transition") : null;
        transition = value == null ? null : new Transition(value);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        if (array == null) return Collections.emptyList();
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return Collections.unmodifiableList(result);
    }

    static final class Transition {
        final String id;
        final Scene old;
        final float progress;
        final String rule;
        final int vague;

        Transition(JSONObject json) throws JSONException {
            id = json.optString("id", "");
            JSONObject previous = json.optJSONObject("old");
            old = previous == null ? null : new Scene(previous, false);
            progress = (float) json.optDouble("progress", 0);
            rule = json.optString("rule", "");
            vague = json.optInt("vague", 64);
            if (id.isEmpty() || !(progress >= 0 && progress <= 1) || vague < 1 || vague > 256) {
                throw new IllegalArgumentException("Invalid transition");
            }
        }
    }
}
