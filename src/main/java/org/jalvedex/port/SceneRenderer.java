/*
 * Renders scenes on a GLSurfaceView's GL thread. update, on the UI thread, publishes the latest
 * Frame and queues its images on a single loader thread, which decodes them into the loaded queue.
 * onDrawFrame uploads those as textures, composes the scene (and a transition's old scene with its
 * text baked in) into offscreen Targets, then draws the ambient edge, the blended canvases and the
 * movie to the screen. The concurrent sets requested and settled are shared across threads: one
 * records names already queued, the other names that have a texture or a reported failure, and
 * ready checks a scene against settled. generation is bumped by a language switch so that decodes
 * started before it are discarded.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Draws scenes (layer keys in Scene). Each scene's layers and particles are composed into a
 * surface-sized canvas; a transition draws the old canvas with the old text captured into it, then
 * the new one faded or through its rule; letterboxes get a blurred, dimmed ambient edge; the movie
 * goes over the frame. Images are decoded off the GL thread. A scene is committed when first drawn
 * and again once every image it names is loaded (ready).
 */
final class SceneRenderer implements GLSurfaceView.Renderer {
    /**
     * Resolves image names to GameAssets; the key of each file is compared by switchLanguage to
     * tell whether a name now points to a different file.
     */
    interface Assets {
        GameAsset file(String name);

        default Collection<String> imageFiles() { return Collections.emptyList(); }
    }

    /** Layer shader: a window-group child over the previous group layer (unit 1), waves and noise. */
    static final String LAYER = "#version 300 es\n"
            + "precision highp float;precision highp int;"
            + "uniform sampler2D uImage,uPrevious;uniform vec4 uTint;uniform float uOpacity,uNoiseOpacity;"
            + "uniform int uGroup,uAdd,uNoise,uFamily,uSeed;in vec2 vUv;out vec4 frag;"
            + "vec3 nativeNoisePoint(vec2 p){return vec3(fract(sin(dot(floor(p),vec2(12.9898,78.233)))*43758.5453));}"
            + "vec2 nativeNoiseUv(vec2 uv,int q){return uv*vec2(1920.,1080.)+vec2(float(q*37),float(q*17));}"
            + NoiseSpecial.SHADER
            + "void main(){vec4 c=texture(uImage,vUv);vec3 s=(c.a>0.?c.rgb/c.a:vec3(0.))*uTint.rgb;"
            + "float a=c.a*uTint.a*uOpacity;"
            + "vec4 d=uGroup!=0?texelFetch(uPrevious,ivec2(gl_FragCoord.xy),0):vec4(s,1.);"
            + "if(uNoise!=0){vec3 n=uNoise==82?nativeNoise82(vUv,uSeed):nativeNoisePoint(nativeNoiseUv(vUv,uSeed));"
            + "vec3 f=nativeFinal28(d.rgb,vec4(n,c.a),uNoiseOpacity,uFamily);"
            + "if(uGroup!=0){frag=vec4(f,d.a);return;}s=f;}"
            + "if(uGroup==0){frag=vec4(s*a,a);return;}"
            + "if(uAdd!=0){frag=vec4(min(d.rgb+s*a,1.),d.a);return;}"
            + "float o=a+d.a*(1.-a);frag=vec4(o>0.?(s*a+d.rgb*d.a*(1.-a))/o:vec3(0.),o);}";
    /** Five-tap separable blur with AmbientEdge.WEIGHTS. */
    static final String BLUR = "#version 300 es\n"
            + "precision mediump float;uniform sampler2D uImage;uniform vec2 uStep;uniform float uWeights[5];"
            + "in vec2 vUv;out vec4 frag;void main(){vec4 c=texture(uImage,vUv)*uWeights[0];"
            + "for(int i=1;i<5;i++){c+=(texture(uImage,vUv+uStep*float(i))+texture(uImage,vUv-uStep*float(i)))*uWeights[i];}"
            + "frag=c;}";
    /**
     * External-texture program for the movie: uv passes through uMatrix, which glLatch fills,
     * before sampling, and alpha is forced to 1 so the movie is opaque.
     */
    static final String MOVIE = "#version 300 es\n#extension GL_OES_EGL_image_external_essl3 : require\n"
            + "precision mediump float;uniform samplerExternalOES uMovie;uniform mat4 uMatrix;in vec2 vUv;out vec4 frag;"
            + "void main(){frag=vec4(texture(uMovie,(uMatrix*vec4(vUv,0.,1.)).xy).rgb,1.);}";

    private final GLSurfaceView surface;
    private final Assets assets;
    private final Consumer<Scene> committed;
    private final Consumer<String> error;
    private final MoviePlayer movie;
    /**
     * A single thread, so images decode one at a time in the order they were requested.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Names already queued. add returning false stops a second load until retain, a language
     * switch or a new context removes the name.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    /**
     * Names whose load finished in this generation, with or without success; ready reads it from
     * the UI thread, hence the concurrent set.
     */
    private final Set<String> settled = ConcurrentHashMap.newKeySet();
    /**
     * Hand-off from the loader thread to the GL thread, drained by upload at the start of each
     * frame.
     */
    private final ConcurrentLinkedQueue<Loaded> loaded = new ConcurrentLinkedQueue<>();
    /**
     * Used only on the GL thread: image name to uploaded texture.
     */
    private final Map<String, Texture> textures = new HashMap<>();
    private final PlainImageProgram plain = new PlainImageProgram();
    private final WindowMask windows = new WindowMask();
    private final LayerAlphaRuleRenderer rules = new LayerAlphaRuleRenderer();
    /**
     * canvases[0] holds the current scene and canvases[1] the transition's old scene, so both
     * exist at once while blending.
     */
    private final Target[] canvases = {new Target(), new Target()};
    /**
     * Pair that ambient alternates between: each downscale or blur pass reads one and writes the
     * other.
     */
    private final Target[] ping = {new Target(), new Target()};
    /**
     * Four vertices of x, y, u, v (16 floats), rewritten by setQuad before each quad draw.
     */
    private final FloatBuffer quad = floats(16);
    private final float[] movieMatrix = new float[16];
    /**
     * Rule targets used in the current draw; rules.retain keeps only these.
     */
    private final Set<String> ruleTargets = new HashSet<>();
    /**
     * Wave mesh storage, grown but never shrunk, at 24 floats per cell.
     */
    private FloatBuffer wave = floats(24);
    /**
     * Written on the UI thread and read on the GL thread; a single volatile reference so a draw
     * sees one whole Frame.
     */
    private volatile Frame frame;
    private volatile boolean closed;
    /**
     * Incremented by switchLanguage; a Loaded that carries an older value is dropped in upload.
     */
    private volatile int generation;
    /**
     * The GL's largest texture side, passed to decoding so images are sampled down to fit; 4096
     * until a surface reports a positive value.
     */
    private volatile int maxTexture = 4096;
    /**
     * Per-draw summaries of wave and noise layers, read through waveDebugState and
     * noiseDebugState.
     */
    private volatile String waveState = "", noiseState = "";
    private int width, height, layerProgram, blurProgram, movieProgram, textTexture, kernel;
    /**
     * Identity of the old-scene text currently held in textTexture; a different key forces a new
     * capture.
     */
    private String textKey = "";
    /**
     * committedScene is the last scene handed to committed; failedScene limits drawing errors to
     * one report per scene.
     */
    private Scene committedScene, failedScene;
    private boolean committedReady;
    /**
     * Counter that makes every transition rule key unique, so the transition mask is rendered
     * afresh each draw.
     */
    private long draws;

    SceneRenderer(GLSurfaceView surface, Assets assets, Consumer<Scene> committed, Consumer<String> error,
                  MoviePlayer movie) {
        this.surface = surface;
        this.assets = assets;
        this.committed = committed;
        this.error = error;
        this.movie = movie;
    }

    /** UI thread: the scene to draw next; its images start loading. */
    void update(Scene scene, Viewport viewport, DisplayPrefs prefs, boolean hidden,
                TextOverlay.RenderState state) {
        // All arguments are bundled so the GL thread reads a consistent set through a single
        // volatile write.
        frame = new Frame(scene, viewport, prefs, hidden, state);
        request(scene);
        surface.requestRender();
    }

    /** True once every image the scene and its transition name is loaded (or failed and reported). */
    boolean ready(Scene scene) {
        // A scene naming no images is ready at once; a failed load also counts, because upload
        // puts failures into settled.
        for (String name : images(scene)) if (!settled.contains(name)) return false;
        return true;
    }

    /** GL thread: switches the resources, then reloads the images whose file changed. */
    void switchLanguage(String language, Runnable apply, Runnable done) {
        // apply runs first so that assets.file below resolves each name against the new language.
        apply.run();
        // Decodes still in flight carry the old generation, so upload will discard them.
        generation++;
        for (Iterator<Map.Entry<String, Texture>> entries = textures.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String, Texture> entry = entries.next();
            String key;
            try {
                // A texture stays only if its name still resolves to a file with the same key; a
                // missing file gives a null key, which never equals, so that texture is deleted.
                key = assets.file(entry.getKey()).key();
            } catch (Exception missing) {
                key = null;
            }
            if (entry.getValue().key.equals(key)) continue;
            GLES30.glDeleteTextures(1, new int[] {entry.getValue().id}, 0);
            entries.remove();
        }
        // Dropping every name without a texture from both sets lets request queue it again; this
        // includes loads still in flight, whose stale results are thrown away and which are
        // requested anew.
        settled.retainAll(textures.keySet());
        requested.retainAll(textures.keySet());
        Frame current = frame;
        // Queues the reloads now instead of waiting for the next frame.
        if (current != null) request(current.scene);
        done.run();
        surface.requestRender();
    }

    void shutdown() {
        // Set first so that request and onDrawFrame stop. The loader is interrupted, and GL
        // objects are freed on the GL thread through queueEvent.
        closed = true;
        loader.shutdownNow();
        surface.queueEvent(this::release);
    }

    String waveDebugState() {
        return waveState;
    }

    String noiseDebugState() {
        return noiseState;
    }

    @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Everything made in a lost context went with it.
        plain.contextLost();
        // The names of lost textures leave both sets so the next request decodes them again; names
        // that only failed remain settled and requested, so they are not retried.
        windows.contextLost();
        rules.contextLost();
        settled.removeAll(textures.keySet());
        requested.removeAll(textures.keySet());
        textures.clear();
        // Targets only forget their ids, because the old context owned them; deleting those ids
        // now would hit unrelated objects in the new context.
        for (Target target : new Target[] {canvases[0], canvases[1], ping[0], ping[1]}) target.lost();
        layerProgram = blurProgram = movieProgram = textTexture = 0;
        textKey = "";
        int[] value = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, value, 0);
        // Falls back to 4096 if the query yields nothing positive.
        maxTexture = value[0] > 0 ? value[0] : 4096;
        // The movie player attaches its texture to the new context.
        if (movie != null) movie.glAttach();
    }

    @Override public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override public void onDrawFrame(GL10 unused) {
        // After shutdown nothing is drawn, not even the clear.
        if (closed) return;
        // Uploading first lets images decoded since the last frame appear in this one and count
        // toward ready.
        upload();
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, width, height);
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        Frame current = frame;
        // Until a scene arrives or the surface has a size, the screen stays black.
        if (current == null || width <= 0 || height <= 0) return;
        // Called every frame, so a name dropped by retain or a language switch is queued again
        // while it is still drawn.
        request(current.scene);
        // Sampled before drawing, and drawing never uploads, so the commit below matches what was
        // drawn.
        boolean ready = ready(current.scene);
        try {
            draw(current);
        } catch (RuntimeException failure) {
            // Only the first failure of each scene is reported, so a scene that fails on every
            // frame sends one message.
            if (failedScene != current.scene) {
                failedScene = current.scene;
                error.accept(failure.toString());
            }
        }
        if (ready) {
            // Textures are freed only once the current scene is complete; while anything still
            // loads, nothing is dropped. The latest frame's images are kept too, in case update
            // replaced the frame during this draw.
            Set<String> live = images(current.scene);
            live.addAll(images(frame.scene));
            retain(live);
        }
        // committed fires on a scene change, ready or not, and once more when that scene turns
        // ready. For example, scene A drawn unready fires, A later ready fires again, and A again
        // fires nothing.
        if (current.scene != committedScene || ready && !committedReady) {
            committedScene = current.scene;
            committedReady = ready;
            committed.accept(current.scene);
        }
    }

    private void draw(Frame current) {
        Scene scene = current.scene;
        Scene.Transition transition = scene.transition;
        // The viewport is mapped to the surface's pixel size; kernel is the filter preference
        // passed to every plain draw this frame.
        Viewport viewport = current.viewport.scaledSurface(width, height);
        kernel = current.prefs.filter();
        StringBuilder waves = new StringBuilder(), noises = new StringBuilder();
        // Filled again during this draw by layers with alpha rules and by a rule transition.
        ruleTargets.clear();
        Target next = compose(scene, viewport, canvases[0], waves, noises);
        Target old = null;
        if (transition != null && transition.old != null) {
            // The old scene may be laid out differently, so its layers and text use the viewport
            // the render state gives for it.
            Viewport oldViewport = current.state == null ? current.viewport
                    : current.state.viewportFor(transition.old, current.viewport);
            old = compose(transition.old, oldViewport.scaledSurface(width, height), canvases[1], waves, noises);
            // Old text is baked into the old canvas unless text is hidden, there is no render
            // state, or the old scene had no texts.
            if (!current.hidden && current.state != null && !transition.old.texts.isEmpty()) {
                oldText(current, transition.old, oldViewport, old);
            }
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, width, height);
        // The ambient edge uses the old canvas during a transition and the new one otherwise; it
        // is drawn before the canvases so the frame covers it.
        if (current.prefs.ambient() && viewport.hasLetterboxes()) ambient(old != null ? old : next, viewport, current.prefs);
        // Canvases hold premultiplied colour, so normal over blending is ONE, ONE_MINUS_SRC_ALPHA.
        blend(false);
        if (old != null) drawTarget(old, 1);
        // The new canvas goes over the full old one; without a rule, or while the rule image is
        // not yet loaded, progress becomes its opacity, so 0.25 shows a quarter of the new scene.
        if (transition == null) drawTarget(next, 1);
        else if (transition.rule.isEmpty() || !textures.containsKey(transition.rule)) drawTarget(next, transition.progress);
        else {
            // The threshold is progress scaled to 0..256 and rounded, so 0.5 gives 128. The new
            // canvas is drawn into the rule renderer's design target with a full-screen quad whose
            // v runs from 1 at the top to 0.
            Texture rule = textures.get(transition.rule);
            ruleTargets.add("transition");
            int masked = rules.render("transition", "t" + ++draws, Math.round(transition.progress * 256),
                    transition.vague, PlainImageProgram.VERTEX, program -> {
                        setQuad(-1, 1, 1, -1, 0, 1, 1, 0);
                        ruleDraw(program, next.texture, rule.id);
                    });
            // The masked result is design-sized with straight alpha, so premultiplied is false,
            // and it is stretched over the whole surface.
            drawTexture(masked, WindowMask.WIDTH, WindowMask.HEIGHT, false, new RectF(0, 0, width, height), 0, 1, 1, 0, 0xFFFFFFFF, 1);
        }
        // Rule state for targets not used in this draw is let go.
        rules.retain(ruleTargets);
        // The movie is drawn only when the scene names one and glLatch succeeds; glLatch also
        // fills movieMatrix.
        if (scene.movie != null && movie != null && movie.glLatch(movieMatrix)) drawMovie(viewport.frame);
        // Published once the draw ends, so readers see a whole summary rather than one being
        // built.
        waveState = waves.toString();
        noiseState = noises.toString();
    }

    private Target compose(Scene scene, Viewport viewport, Target canvas, StringBuilder waves, StringBuilder noises) {
        // Cleared to transparent, so areas no layer covers stay empty.
        canvas.bind(width, height);
        GLES30.glClearColor(0, 0, 0, 0);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // Ids of layers with a window key; their children are drawn inside group rather than at
        // the top level.
        Set<Integer> groups = new HashSet<>();
        for (JSONObject layer : scene.layers) {
            if (layer.optJSONObject("window") != null) groups.add(layer.optInt("id", -1));
        }
        // The design space, 1920x1080, mapped to surface pixels; every group result is placed
        // here.
        RectF design = viewport.transform(0, 0, WindowMask.WIDTH, WindowMask.HEIGHT);
        for (JSONObject layer : scene.layers) {
            // Children of a window parent are skipped because group draws them; a child of any
            // other parent draws here like a top-level layer.
            if (layer.optInt("parent", -1) >= 0 && groups.contains(layer.optInt("parent", -1))) continue;
            if (layer.optJSONObject("window") != null) {
                int group = group(scene, layer, waves, noises);
                // group and the rule path in layer bind other framebuffers, so the canvas is bound
                // again after each.
                canvas.bind(width, height);
                blend(false);
                drawTexture(group, WindowMask.WIDTH, WindowMask.HEIGHT, false, design, 0, 1, 1, 0, 0xFFFFFFFF, 1);
            } else {
                layer(layer, viewport, false, waves, noises);
                canvas.bind(width, height);
            }
        }
        blend(false);
        // Particles go over all layers; a sprite whose texture is not loaded is skipped.
        for (ParticleFrame.Sprite sprite : scene.particles.sprites) {
            Texture texture = textures.get(sprite.resource);
            if (texture == null) continue;
            float[] xy = new float[8];
            for (int i = 0; i < 4; i++) {
                // Each design corner is transformed with zero size, so left and top give the point
                // in surface pixels, which becomes NDC with y flipped.
                RectF point = viewport.transform(sprite.quad[i * 2], sprite.quad[i * 2 + 1], 0, 0);
                xy[i * 2] = point.left / width * 2 - 1;
                xy[i * 2 + 1] = 1 - point.top / height * 2;
            }
            // UVs are measured against the image's original size, so a texture decoded smaller
            // still maps the same part of the image.
            float u1 = sprite.source[0] / texture.width, v1 = sprite.source[1] / texture.height;
            float u2 = (sprite.source[0] + sprite.source[2]) / texture.width;
            float v2 = (sprite.source[1] + sprite.source[3]) / texture.height;
            setQuad(xy, u1, v1, u2, v2);
            plain.ensure(kernel, 0);
            plain.draw(quad, texture.id, texture.decodedWidth, texture.decodedHeight, true, u1, v1, u2, v2,
                    0xFFFFFFFF, sprite.alpha(), 0, kernel);
        }
        return canvas;
    }

    /** A window parent, its children drawn over it in a 1920x1080 design group, then masked. */
    private int group(Scene scene, JSONObject parent, StringBuilder waves, StringBuilder noises) {
        WindowMask.Spec spec = WindowMask.Spec.from(parent.optJSONObject("window"));
        // The normal atlas is always looked up and the inverted one only when spec.color is
        // non-zero; an atlas that is not loaded gives 0.
        int normal = atlas(spec, false), inverted = spec.color == 0 ? 0 : atlas(spec, true);
        // The parent is drawn with a null viewport, so it lands in design pixels. Each child first
        // gets beginChild, so the layer program can read the group drawn so far from unit 1.
        windows.begin();
        layer(parent, null, false, waves, noises);
        for (JSONObject child : WindowMask.children(scene.layers, parent)) {
            windows.beginChild(spec, normal, layerProgram());
            layer(child, null, true, waves, noises);
        }
        // Masks the group and returns the texture id that compose draws.
        return windows.apply(spec, normal, inverted);
    }

    private int atlas(WindowMask.Spec spec, boolean inverted) {
        Texture texture = textures.get(WindowMask.path(inverted, spec.atlas));
        return texture == null ? 0 : texture.id;
    }

    /**
     * Draws one layer into the bound target: the surface canvas when viewport is set, else the
     * 1920x1080 design group (straight alpha; child over the previous group layer).
     */
    private void layer(JSONObject layer, Viewport viewport, boolean child, StringBuilder waves, StringBuilder noises) {
        // A layer whose image is missing or not yet loaded draws nothing, its alpha rule included.
        Texture texture = textures.get(layer.optString("image"));
        if (texture == null) return;
        // The default source is the whole image in original pixels; each given element overrides
        // one value, and a missing element keeps its default.
        float[] source = {0, 0, texture.width, texture.height};
        if (layer.optJSONArray("source") != null) {
            for (int i = 0; i < 4; i++) source[i] = (float) layer.optJSONArray("source").optDouble(i, source[i]);
        }
        float x = (float) layer.optDouble("x", 0), y = (float) layer.optDouble("y", 0);
        boolean canvas = viewport != null;
        // Canvas draws use surface pixels and Viewport.image placement; group draws use raw design
        // coordinates in a 1920x1080 target.
        int targetWidth = canvas ? width : WindowMask.WIDTH, targetHeight = canvas ? height : WindowMask.HEIGHT;
        RectF place = canvas ? viewport.image(x, y, source[2], source[3], layer.optBoolean("windowSizing"),
                layer.optBoolean("adaptive"), layer.optBoolean("viewportAnchor"), texture.width, texture.height)
                : new RectF(x, y, x + source[2], y + source[3]);
        float u1 = source[0] / texture.width, v1 = source[1] / texture.height;
        float u2 = (source[0] + source[2]) / texture.width, v2 = (source[1] + source[3]) / texture.height;
        // colorMode 1 tints with rgb, made opaque by OR-ing in a full alpha byte; otherwise the
        // tint is white and changes nothing.
        int tint = layer.optInt("colorMode", 0) == 1 ? 0xFF000000 | layer.optInt("rgb", 0) : 0xFFFFFFFF;
        // Children take WindowMask.childOpacity; other layers clamp alpha to 0..1, so 1.4 becomes
        // 1.
        float opacity = child ? WindowMask.childOpacity(layer)
                : (float) Math.max(0, Math.min(1, layer.optDouble("alpha", 1)));
        boolean add = layer.optInt("blend", 0) == 1;
        JSONObject rule = layer.optJSONObject("alphaRule");
        // Alpha rules apply only on the canvas; inside a group the rule is ignored and the layer
        // takes the paths below.
        if (rule != null && canvas) {
            Texture mask = textures.get(rule.optString("rule"));
            // Until the rule image loads, the layer is not drawn at all.
            if (mask == null) return;
            String target = "layer" + layer.optInt("id", -1);
            ruleTargets.add(target);
            // The key changes whenever the image, position, uv range or rule changes; p is the
            // threshold and s the softness passed on.
            int masked = rules.render(target, layer.optString("image") + ":" + x + ":" + y + ":" + u1 + ":" + v1
                    + ":" + u2 + ":" + v2 + ":" + rule.optString("rule"), rule.optInt("p"), rule.optInt("s"),
                    PlainImageProgram.VERTEX, program -> {
                        // Inside the rule render, the layer sits at its raw design position in the
                        // design target, and that whole target is then mapped through the
                        // viewport.
                        setQuad(ndc(new RectF(x, y, x + source[2], y + source[3]), WindowMask.WIDTH, WindowMask.HEIGHT),
                                u1, v1, u2, v2);
                        ruleDraw(program, texture.id, mask.id);
                    });
            blend(add);
            drawTexture(masked, WindowMask.WIDTH, WindowMask.HEIGHT, false,
                    viewport.transform(0, 0, WindowMask.WIDTH, WindowMask.HEIGHT), 0, 1, 1, 0, tint, opacity);
            return;
        }
        JSONObject waveJson = layer.optJSONObject("wave");
        JSONObject noise = layer.optJSONObject("noise");
        // Plain path for a layer with no wave, no noise and no group parent; group targets pass
        // the plain program's other mode.
        if (waveJson == null && noise == null && !child) {
            if (canvas) blend(add);
            setQuad(ndc(place, targetWidth, targetHeight), u1, v1, u2, v2);
            plain.ensure(kernel, canvas ? 0 : 1);
            plain.draw(quad, texture.id, texture.decodedWidth, texture.decodedHeight, true, u1, v1, u2, v2,
                    tint, opacity, canvas ? 0 : 1, kernel);
            return;
        }
        int program = layerProgram();
        FloatBuffer mesh = quad;
        int mode = GLES30.GL_TRIANGLE_STRIP, count = 4;
        float[] corners = ndc(place, targetWidth, targetHeight);
        if (waveJson != null) {
            WaveMesh.Spec spec = WaveMesh.Spec.from(waveJson);
            // At least one wave cell per source pixel side, with a minimum of 1, so a source 300.4
            // wide gives 300; WaveMesh.cells settles the actual count.
            int cellsWidth = Math.max(1, Math.round(source[2])), cellsHeight = Math.max(1, Math.round(source[3]));
            int cells = WaveMesh.cells(cellsWidth, cellsHeight, spec);
            // Two triangles per cell, six vertices of x, y, u, v each, hence 24 floats.
            if (wave.capacity() < cells * 24) wave = floats(cells * 24);
            // Corners reordered to top-left, bottom-left, top-right, bottom-right as homogeneous
            // points for WaveMesh.write.
            float[] transform = {corners[0], corners[1], 0, 1, corners[4], corners[5], 0, 1,
                    corners[2], corners[3], 0, 1, corners[6], corners[7], 0, 1};
            count = WaveMesh.write(wave, cellsWidth, cellsHeight, spec, transform, u1, v1, u2, v2);
            mesh = wave;
            mode = GLES30.GL_TRIANGLES;
            // Debug entry of the form "id:preset/strength/elapsed/cells ".
            waves.append(layer.optInt("id", -1)).append(':').append(spec.preset).append('/').append(spec.strength)
                    .append('/').append(spec.elapsed).append('/').append(cells).append(' ');
        } else {
            setQuad(corners, u1, v1, u2, v2);
        }
        // A profile of 0 turns noise off in the shader; 82 selects nativeNoise82 and any other
        // non-zero value the point noise.
        int profile = noise == null ? 0 : noise.optInt("profile");
        if (noise != null) {
            noises.append(layer.optInt("id", -1)).append(':').append(profile).append('/')
                    .append(noise.optInt("family", 85)).append('/').append(noise.optInt("seed")).append(' ');
        }
        // Blend state is left alone for group children, because the shader composites them over
        // uPrevious itself.
        if (canvas) blend(add);
        GLES30.glUseProgram(program);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture.id);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uImage"), 0);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uPrevious"), 1);
        // The tint's alpha is fixed at 1; opacity goes in separately.
        GLES30.glUniform4f(GLES30.glGetUniformLocation(program, "uTint"), Color.red(tint) / 255f,
                Color.green(tint) / 255f, Color.blue(tint) / 255f, 1);
        GLES30.glUniform1f(GLES30.glGetUniformLocation(program, "uOpacity"), opacity);
        // A value of 1 makes the shader read the previous group layer at the same pixel from unit
        // 1 and write the composite.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uGroup"), child ? 1 : 0);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uAdd"), add ? 1 : 0);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uNoise"), profile);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uFamily"), noise == null ? 85 : noise.optInt("family", 85));
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uSeed"), noise == null ? 0 : noise.optInt("seed"));
        GLES30.glUniform1f(GLES30.glGetUniformLocation(program, "uNoiseOpacity"),
                noise == null ? 0 : (float) Math.max(0, Math.min(1, noise.optDouble("opacity", 1))));
        attributes(program, mesh);
        GLES30.glDrawArrays(mode, 0, count);
    }

    /** The old scene's text, captured as TextOverlay draws it, into the old canvas. */
    private void oldText(Frame current, Scene old, Viewport oldViewport, Target canvas) {
        // Decides whether text is captured at the content rect's size or over the whole surface.
        boolean inFrame = TextOverlay.captureInFrame(old, oldViewport, current.scene, current.viewport);
        Viewport surfaceViewport = oldViewport.scaledSurface(width, height);
        RectF area = inFrame ? surfaceViewport.content : new RectF(0, 0, width, height);
        int captureWidth = Math.max(1, Math.round(area.width())), captureHeight = Math.max(1, Math.round(area.height()));
        // The key covers the render state, the text JSON, the capture size and the mode; while it
        // matches, the existing texture is reused.
        String key = current.state.captureKey(old) + ":" + old.texts + ":" + captureWidth + "x" + captureHeight + ":" + inFrame;
        if (textTexture == 0 || !key.equals(textKey)) {
            Bitmap text = TextOverlay.capture(old, inFrame ? surfaceViewport.normalizedContent(captureWidth, captureHeight)
                    : surfaceViewport, captureWidth, captureHeight, current.state);
            // One texture, created once and then refilled for each new capture.
            if (textTexture == 0) textTexture = texture();
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textTexture);
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, text, 0);
            // texImage2D has copied the pixels into GL, so the bitmap can be freed.
            text.recycle();
            textKey = key;
        }
        canvas.bind(width, height);
        blend(false);
        // The capture is a bitmap whose first row is uploaded at v 0, so it is drawn with v 0 at
        // the top, unlike GL-rendered targets.
        drawTexture(textTexture, captureWidth, captureHeight, true, area, 0, 0, 1, 1, 0xFFFFFFFF, 1);
    }

    /** The frame's part of the canvas, shrunk, blurred and dimmed, stretched over the area. */
    private void ambient(Target source, Viewport viewport, DisplayPrefs prefs) {
        RectF frameRect = viewport.frame;
        // rect gives the frame's size in pixels to shrink from; bounds gives its texture
        // coordinates, with top and bottom swapped into v because the canvas is a GL target.
        int[] rect = AmbientEdge.rect(width, height, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
        float[] bounds = AmbientEdge.bounds(width, height, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
        int w = rect[2] - rect[0], h = rect[3] - rect[1];
        int[] size = AmbientEdge.blurSize(w, h, prefs.ambientBlurPercent());
        int texture = source.texture, textureWidth = width, textureHeight = height, index = 0;
        float u1 = bounds[0], v1 = bounds[3], u2 = bounds[2], v2 = bounds[1];
        // Blending is off, so each pass replaces its target's contents.
        GLES30.glDisable(GLES30.GL_BLEND);
        // Shrinks step by step with AmbientEdge.nextSize until both sides reach the blur size; the
        // loop runs at least once.
        do {
            w = AmbientEdge.nextSize(w, size[0]);
            h = AmbientEdge.nextSize(h, size[1]);
            ping[index].bind(w, h);
            setQuad(-1, 1, 1, -1, u1, v1, u2, v2);
            plain.ensure(0, 0);
            plain.draw(quad, texture, textureWidth, textureHeight, true, u1, v1, u2, v2, 0xFFFFFFFF, 1, 0, 0);
            texture = ping[index].texture;
            textureWidth = w;
            textureHeight = h;
            // From the second step on, the source is the whole previous ping texture, read with v
            // flipped like any GL target.
            u1 = 0; v1 = 1; u2 = 1; v2 = 0;
            // Switches to the other target, so no pass reads from the texture it writes.
            index ^= 1;
        } while (w > size[0] || h > size[1]);
        if (blurProgram == 0) blurProgram = LayerAlphaRuleRenderer.link(PlainImageProgram.VERTEX, BLUR);
        // Two separable passes, horizontal then vertical, each stepping one texel (1/w or 1/h).
        for (int pass = 0; pass < 2; pass++) {
            ping[index].bind(w, h);
            GLES30.glUseProgram(blurProgram);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(blurProgram, "uImage"), 0);
            GLES30.glUniform2f(GLES30.glGetUniformLocation(blurProgram, "uStep"), pass == 0 ? 1f / w : 0, pass == 0 ? 0 : 1f / h);
            GLES30.glUniform1fv(GLES30.glGetUniformLocation(blurProgram, "uWeights"), 5, AmbientEdge.WEIGHTS, 0);
            setQuad(-1, 1, 1, -1, 0, 1, 1, 0);
            attributes(blurProgram, quad);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
            texture = ping[index].texture;
            index ^= 1;
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, width, height);
        // Dim percent becomes a grey tint; 30% dim gives round(255 × 0.7) = 179.
        int level = Math.round(255 * (100 - prefs.ambientDimPercent()) / 100f);
        blend(false);
        // The blur is stretched over viewport.area, beneath the frame drawn after it.
        drawTexture(texture, w, h, true, viewport.area, 0, 1, 1, 0, Color.argb(255, level, level, level), 1);
    }

    private void drawMovie(RectF place) {
        // Linked on the first movie draw and kept until release or a new context.
        if (movieProgram == 0) movieProgram = LayerAlphaRuleRenderer.link(PlainImageProgram.VERTEX, MOVIE);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glUseProgram(movieProgram);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movie.glTexture());
        GLES30.glUniform1i(GLES30.glGetUniformLocation(movieProgram, "uMovie"), 0);
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(movieProgram, "uMatrix"), 1, false, movieMatrix, 0);
        // v runs from 1 at the top, like the other GL-texture quads; movieMatrix then maps it into
        // the movie texture.
        setQuad(ndc(place, width, height), 0, 1, 1, 0);
        attributes(movieProgram, quad);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void drawTarget(Target target, float opacity) {
        // A surface-sized canvas, premultiplied, with v flipped because it is a GL render target.
        drawTexture(target.texture, target.width, target.height, true, new RectF(0, 0, width, height), 0, 1, 1, 0,
                0xFFFFFFFF, opacity);
    }

    private void drawTexture(int texture, int textureWidth, int textureHeight, boolean premultiplied, RectF place,
                             float u1, float v1, float u2, float v2, int tint, float opacity) {
        // Every screen-space texture draw goes through the plain program with this frame's kernel.
        setQuad(ndc(place, width, height), u1, v1, u2, v2);
        plain.ensure(kernel, 0);
        plain.draw(quad, texture, textureWidth, textureHeight, premultiplied, u1, v1, u2, v2, tint, opacity, 0, kernel);
    }

    /** For LayerAlphaRuleRenderer: the source on unit 0, the rule on unit 1, the quad set. */
    private void ruleDraw(int program, int source, int rule) {
        // The rule goes to unit 1 first and unit 0 is left active, so the source bind and any
        // later bind hit unit 0.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, rule);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, source);
        attributes(program, quad);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void blend(boolean add) {
        // Sources are premultiplied, so the source factor is ONE; add mode keeps the destination
        // whole, and normal mode is over.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, add ? GLES30.GL_ONE : GLES30.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static float[] ndc(RectF place, int targetWidth, int targetHeight) {
        // Pixels to NDC: x 0 maps to -1 and x = width to 1, while y 0 maps to the top, 1.
        float left = place.left / targetWidth * 2 - 1, right = place.right / targetWidth * 2 - 1;
        float top = 1 - place.top / targetHeight * 2, bottom = 1 - place.bottom / targetHeight * 2;
        return new float[] {left, top, right, top, left, bottom, right, bottom};
    }

    private void setQuad(float left, float top, float right, float bottom, float u1, float v1, float u2, float v2) {
        setQuad(new float[] {left, top, right, top, left, bottom, right, bottom}, u1, v1, u2, v2);
    }

    /** Corners top-left, top-right, bottom-left, bottom-right, as a strip. */
    private void setQuad(float[] corners, float u1, float v1, float u2, float v2) {
        ((Buffer) quad).clear();
        // Triangle-strip order top-left, top-right, bottom-left, bottom-right covers the quad with
        // two triangles; u1, v1 sit at the top-left.
        quad.put(new float[] {corners[0], corners[1], u1, v1, corners[2], corners[3], u2, v1,
                corners[4], corners[5], u1, v2, corners[6], corners[7], u2, v2});
        ((Buffer) quad).flip();
    }

    private static void attributes(int program, FloatBuffer mesh) {
        int position = GLES30.glGetAttribLocation(program, "aPosition"), uv = GLES30.glGetAttribLocation(program, "aUv");
        ((Buffer) mesh).position(0);
        // A stride of 16 bytes steps one vertex of four floats; position reads from float 0 and uv
        // from float 2, which is why the buffer position is set before each pointer call.
        GLES30.glVertexAttribPointer(position, 2, GLES30.GL_FLOAT, false, 16, mesh);
        GLES30.glEnableVertexAttribArray(position);
        ((Buffer) mesh).position(2);
        GLES30.glVertexAttribPointer(uv, 2, GLES30.GL_FLOAT, false, 16, mesh);
        GLES30.glEnableVertexAttribArray(uv);
    }

    private int layerProgram() {
        // Linked at most once per context; onSurfaceCreated resets it to 0.
        if (layerProgram == 0) layerProgram = LayerAlphaRuleRenderer.link(PlainImageProgram.VERTEX, LAYER);
        return layerProgram;
    }

    private static int texture() {
        int[] name = new int[1];
        GLES30.glGenTextures(1, name, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, name[0]);
        // Linear filtering, with edges clamped so that sampling near a border never wraps to the
        // other side.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        return name[0];
    }

    private static FloatBuffer floats(int count) {
        // A direct buffer in native byte order, as GL vertex arrays need.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Every image a scene draws: layers, rules, window atlases, particles, and its transition's. */
    private static Set<String> images(Scene scene) {
        // A LinkedHashSet removes duplicates and keeps first-seen order, so loads are queued in
        // layer order.
        Set<String> names = new LinkedHashSet<>();
        add(scene, names);
        if (scene.transition != null) {
            if (!scene.transition.rule.isEmpty()) names.add(scene.transition.rule);
            if (scene.transition.old != null) add(scene.transition.old, names);
        }
        return names;
    }

    private static void add(Scene scene, Set<String> names) {
        for (JSONObject layer : scene.layers) {
            if (!layer.optString("image").isEmpty()) names.add(layer.optString("image"));
            JSONObject rule = layer.optJSONObject("alphaRule");
            if (rule != null) names.add(rule.optString("rule"));
            WindowMask.Spec window = WindowMask.Spec.from(layer.optJSONObject("window"));
            // Window layers also need the atlas images that their spec lists.
            if (window != null) names.addAll(window.assets());
        }
        names.addAll(scene.particles.resources);
    }

    private void request(Scene scene) {
        if (closed) return;
        // The generation at request time travels with the job, so upload can recognise results
        // from before a language switch.
        int current = generation;
        for (String name : images(scene)) {
            // add is atomic, so each name is queued once until something removes it from
            // requested.
            if (requested.add(name)) loader.execute(() -> load(name, current));
        }
    }

    /** Loader thread: decodes within the texture limits; the GL thread uploads it. */
    private void load(String name, int current) {
        try {
            GameAsset asset = assets.file(name);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first decode reads only the dimensions, which decide the sample size.
            bounds.inJustDecodeBounds = true;
            asset.bitmap(bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size comes from the original size, the GL texture limit and a 64 MiB
            // budget (64 << 20 bytes); the original width and height go into Loaded.
            options.inSampleSize = ImageSampling.sampleSize(bounds.outWidth, bounds.outHeight, maxTexture, 64L << 20);
            Bitmap bitmap = asset.bitmap(options);
            // A null decode becomes a failure entry like any exception.
            if (bitmap == null) throw new IOException("Undecodable image");
            loaded.add(new Loaded(name, current, asset.key(), bitmap, bounds.outWidth, bounds.outHeight, null));
        } catch (Exception | OutOfMemoryError failure) {
            loaded.add(new Loaded(name, current, "", null, 0, 0, name + ": " + failure.getMessage()));
        }
        // Wakes the GL thread so upload runs.
        surface.requestRender();
    }

    private void upload() {
        for (Loaded item = loaded.poll(); item != null; item = loaded.poll()) {
            // Results from before a language switch are dropped without being settled.
            if (item.generation != generation) {
                if (item.bitmap != null) item.bitmap.recycle();
                continue;
            }
            // A failure is settled, so ready stops waiting for it, and it is reported through
            // error.
            if (item.bitmap == null) {
                settled.add(item.name);
                error.accept(item.failure);
                continue;
            }
            // Any texture already stored under this name is deleted and replaced.
            Texture old = textures.remove(item.name);
            if (old != null) GLES30.glDeleteTextures(1, new int[] {old.id}, 0);
            int id = texture();
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, item.bitmap, 0);
            // Keeps the decoded size for sampling and the original size for source uv.
            textures.put(item.name, new Texture(id, item.bitmap.getWidth(), item.bitmap.getHeight(),
                    item.width, item.height, item.key));
            item.bitmap.recycle();
            settled.add(item.name);
        }
    }

    /** Drops the images that a ready scene no longer draws. */
    private void retain(Set<String> live) {
        // Only settled names are checked, so images still loading are untouched.
        for (Iterator<String> names = settled.iterator(); names.hasNext(); ) {
            String name = names.next();
            if (live.contains(name)) continue;
            Texture texture = textures.remove(name);
            if (texture != null) GLES30.glDeleteTextures(1, new int[] {texture.id}, 0);
            // Removing the name from requested lets it load again if a later scene names it.
            names.remove();
            requested.remove(name);
        }
    }

    private void release() {
        plain.release();
        windows.release();
        rules.release();
        for (Texture texture : textures.values()) GLES30.glDeleteTextures(1, new int[] {texture.id}, 0);
        textures.clear();
        for (Target target : new Target[] {canvases[0], canvases[1], ping[0], ping[1]}) target.release();
        // Only programs that were linked are deleted.
        for (int program : new int[] {layerProgram, blurProgram, movieProgram}) if (program != 0) GLES30.glDeleteProgram(program);
        if (textTexture != 0) GLES30.glDeleteTextures(1, new int[] {textTexture}, 0);
        // Ids are reset so nothing is deleted twice.
        layerProgram = blurProgram = movieProgram = textTexture = 0;
    }

    /**
     * An immutable snapshot published by update and read by the GL thread.
     */
    private static final class Frame {
        final Scene scene;
        final Viewport viewport;
        final DisplayPrefs prefs;
        final boolean hidden;
        final TextOverlay.RenderState state;

        Frame(Scene scene, Viewport viewport, DisplayPrefs prefs, boolean hidden, TextOverlay.RenderState state) {
            this.scene = scene;
            this.viewport = viewport;
            this.prefs = prefs;
            this.hidden = hidden;
            this.state = state;
        }
    }

    /**
     * width and height are the image's original size and the decoded pair the uploaded bitmap's;
     * key is the GameAsset key that switchLanguage compares.
     */
    private static final class Texture {
        final int id, decodedWidth, decodedHeight, width, height;
        final String key;

        Texture(int id, int decodedWidth, int decodedHeight, int width, int height, String key) {
            this.id = id;
            this.decodedWidth = decodedWidth;
            this.decodedHeight = decodedHeight;
            this.width = width;
            this.height = height;
            this.key = key;
        }
    }

    /**
     * Loader-to-GL hand-off; a null bitmap means failure holds the message.
     */
    private static final class Loaded {
        final String name, key, failure;
        final int generation, width, height;
        final Bitmap bitmap;

        Loaded(String name, int generation, String key, Bitmap bitmap, int width, int height, String failure) {
            this.name = name;
            this.generation = generation;
            this.key = key;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            this.failure = failure;
        }
    }

    /** An offscreen colour target, resized on demand. */
    private static final class Target {
        int framebuffer, texture, width, height;

        void bind(int nextWidth, int nextHeight) {
            // Storage is allocated on first use or when the size changes; otherwise the target is
            // only bound.
            if (texture == 0 || width != nextWidth || height != nextHeight) {
                if (texture == 0) {
                    texture = texture();
                    int[] name = new int[1];
                    GLES30.glGenFramebuffers(1, name, 0);
                    framebuffer = name[0];
                }
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
                // RGBA8 with no data, so the contents are undefined until the caller clears or
                // draws.
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, nextWidth, nextHeight, 0,
                        GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
                GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                        GLES30.GL_TEXTURE_2D, texture, 0);
                width = nextWidth;
                height = nextHeight;
            }
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
            GLES30.glViewport(0, 0, width, height);
        }

        /**
         * Forgets the ids without deleting them, for use when the context that owned them has
         * already gone.
         */
        void lost() {
            framebuffer = texture = width = height = 0;
        }

        void release() {
            if (texture != 0) GLES30.glDeleteTextures(1, new int[] {texture}, 0);
            if (framebuffer != 0) GLES30.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
            lost();
        }
    }
}
