/*
 * Renders a source image into a cached offscreen texture per target, with its alpha faded by a
 * grayscale rule image held against a threshold. render looks up the target's Canvas and reuses
 * its texture while key, p and s are unchanged; otherwise it draws through the FRAGMENT program
 * into the canvas framebuffer, saving and restoring the caller's GL state around it. retain,
 * contextLost and release manage canvas and program lifetime. Every call needs a current GL
 * context on the calling thread.
 */
package org.jalvedex.port;

import android.opengl.GLES30;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class LayerAlphaRuleRenderer {
    /**
     * The caller issues the geometry; it must bind the source texture to unit 0 and the rule
     * texture to unit 1, as the uniforms set in render expect, and its vertex shader must output
     * vUv.
     */
    interface Draw { void draw(int program); }

    /**
     * Samples the rule at the fragment's pixel on a 1920x1080 frame with y flipped, then fades
     * alpha by smoothstep between lo and hi. With p 128 and s 256, hi is 1 and lo 0; a rule value
     * 0.25 gives x 0.25, smoothstep 0.15625, so alpha is kept at 0.84375. p 0 makes every pixel
     * transparent, and p 256 leaves every pixel's alpha unchanged.
     */
    static final String FRAGMENT = "#version 300 es\n"
            + "precision highp float;"
            + "uniform sampler2D uSource,uRule;"
            + "uniform int uP,uS;"
            + "in vec2 vUv;out vec4 frag;"
            + "void main(){"
            + "vec2 pixel=vec2(gl_FragCoord.x,1080.-gl_FragCoord.y);"
            + "vec4 c=texture(uSource,vUv);"
            + "float hi=float(uP)/128.,lo=hi-float(uS)/256.;"
            + "float x=clamp((texture(uRule,pixel/vec2(1920.,1080.)).r-lo)/(hi-lo),0.,1.);"
            + "frag=vec4(c.rgb,(1.-x*x*(3.-2.*x))*c.a);"
            + "}";

    /**
     * Keyed by target name; each Canvas owns one texture and one framebuffer.
     */
    private final Map<String, Canvas> canvases = new HashMap<>();
    /**
     * Linked lazily on the first render and shared by every canvas; 0 means not yet linked.
     */
    private int program;
    /**
     * Counts completed prepasses only; cache hits are not counted.
     */
    private long draws;

    int render(String target, String key, int p, int s, String vertex, Draw draw) {
        // p runs 0..256 and s 1..256; s is never zero, so hi - lo in the shader stays positive.
        if (target.isEmpty() || p < 0 || p > 256 || s <= 0 || s > 256) {
            throw new IllegalArgumentException("Invalid mask7 spec");
        }
        // e.g. key "fade", p 64 and s 32 give "fade:64:32"; a change in any of them forces a
        // redraw.
        String fingerprint = key + ':' + p + ':' + s;
        Canvas canvas = canvases.get(target);
        if (canvas == null) {
            canvas = new Canvas();
            canvases.put(target, canvas);
        }
        if (canvas.texture != 0 && canvas.key.equals(fingerprint)) return canvas.texture;
        // Everything changed below is captured first and restored in finally, so the caller's
        // rendering continues as before even if drawing throws.
        int drawFb = integer(GLES30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFb = integer(GLES30.GL_READ_FRAMEBUFFER_BINDING);
        int oldProgram = integer(GLES30.GL_CURRENT_PROGRAM);
        int oldTexture = integer(GLES30.GL_ACTIVE_TEXTURE);
        int[] viewport = new int[4];
        int[] scissor = new int[4];
        GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, viewport, 0);
        GLES30.glGetIntegerv(GLES30.GL_SCISSOR_BOX, scissor, 0);
        boolean blend = GLES30.glIsEnabled(GLES30.GL_BLEND);
        boolean scissorTest = GLES30.glIsEnabled(GLES30.GL_SCISSOR_TEST);
        try {
            // Cleared before drawing, so a throw midway leaves the canvas stale and the next call
            // redraws instead of returning a half-drawn texture.
            canvas.key = "";
            // vertex is only used for the first link; later calls with another vertex source reuse
            // the existing program.
            if (program == 0) {
                program = link(vertex, FRAGMENT);
            }
            if (canvas.texture == 0) allocate(canvas);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, canvas.framebuffer);
            // The canvas spans WindowMask.WIDTH by WindowMask.HEIGHT; scissor and blending are off
            // so the clear and the draw write every pixel with the shader's alpha as is.
            GLES30.glViewport(0, 0, WindowMask.WIDTH, WindowMask.HEIGHT);
            GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
            GLES30.glDisable(GLES30.GL_BLEND);
            GLES30.glClearColor(0f, 0f, 0f, 0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            GLES30.glUseProgram(program);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uSource"), 0);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uRule"), 1);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uP"), p);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uS"), s);
            draw.draw(program);
            check("mask7 prepass");
            // The key is recorded only after check has confirmed there was no GL error.
            canvas.key = fingerprint;
            draws++;
            return canvas.texture;
        } finally {
            GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, drawFb);
            GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, readFb);
            GLES30.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (blend) GLES30.glEnable(GLES30.GL_BLEND);
            else GLES30.glDisable(GLES30.GL_BLEND);
            if (scissorTest) GLES30.glEnable(GLES30.GL_SCISSOR_TEST);
            else GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
            GLES30.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            GLES30.glUseProgram(oldProgram);
            GLES30.glActiveTexture(oldTexture);
        }
    }

    /**
     * Deletes the GL objects of every canvas whose target is not in live; removal goes through the
     * iterator so the map can change during the walk.
     */
    void retain(Set<String> live) {
        Iterator<Map.Entry<String, Canvas>> entries = canvases.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Canvas> entry = entries.next();
            if (!live.contains(entry.getKey())) {
                release(entry.getValue());
                entries.remove();
            }
        }
    }

    /**
     * Forgets handles without deleting them, for when the context and its objects are already
     * gone; the next render allocates and links anew.
     */
    void contextLost() {
        canvases.clear();
        program = 0;
    }

    void release() {
        for (Canvas canvas : canvases.values()) release(canvas);
        canvases.clear();
        if (program != 0) GLES30.glDeleteProgram(program);
        program = 0;
    }

    /**
     * Counts only canvases that hold a texture; a canvas whose allocation failed stays in the map
     * with texture 0.
     */
    int canvasCount() {
        int count = 0;
        for (Canvas canvas : canvases.values()) {
            if (canvas.texture != 0) count++;
        }
        return count;
    }

    long drawCount() {
        return draws;
    }

    /**
     * Leaves the new texture bound to the active unit and the new framebuffer bound; render binds
     * the framebuffer again right after and restores the caller's framebuffers in its finally.
     */
    private static void allocate(Canvas canvas) {
        int[] handles = new int[1];
        try {
            GLES30.glGenTextures(1, handles, 0);
            canvas.texture = handles[0];
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, canvas.texture);
            // Null data allocates storage without uploading pixels; the texture starts undefined
            // until render clears it.
            GLES30.glTexImage2D(
                    GLES30.GL_TEXTURE_2D,
                    0,
                    GLES30.GL_RGBA8,
                    WindowMask.WIDTH,
                    WindowMask.HEIGHT,
                    0,
                    GLES30.GL_RGBA,
                    GLES30.GL_UNSIGNED_BYTE,
                    null
            );
            GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_MIN_FILTER,
                    GLES30.GL_LINEAR
            );
            GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_MAG_FILTER,
                    GLES30.GL_LINEAR
            );
            GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_WRAP_S,
                    GLES30.GL_CLAMP_TO_EDGE
            );
            GLES30.glTexParameteri(
                    GLES30.GL_TEXTURE_2D,
                    GLES30.GL_TEXTURE_WRAP_T,
                    GLES30.GL_CLAMP_TO_EDGE
            );
            GLES30.glGenFramebuffers(1, handles, 0);
            canvas.framebuffer = handles[0];
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, canvas.framebuffer);
            GLES30.glFramebufferTexture2D(
                    GLES30.GL_FRAMEBUFFER,
                    GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D,
                    canvas.texture,
                    0
            );
            if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
                    != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete mask7 canvas");
            }
            check("mask7 allocate");
        } catch (RuntimeException failure) {
            // On any failure the partly created objects are deleted and their handles zeroed, so
            // the next render tries a fresh allocation.
            release(canvas);
            throw failure;
        }
    }

    /**
     * Zero handles are skipped, so calling this twice or on a canvas never allocated deletes
     * nothing.
     */
    private static void release(Canvas canvas) {
        if (canvas.texture != 0) {
            GLES30.glDeleteTextures(1, new int[]{canvas.texture}, 0);
        }
        if (canvas.framebuffer != 0) {
            GLES30.glDeleteFramebuffers(1, new int[]{canvas.framebuffer}, 0);
        }
        canvas.texture = 0;
        canvas.framebuffer = 0;
        canvas.key = "";
    }

    /**
     * On compile failure the shader is deleted and the driver's info log becomes the exception
     * message.
     */
    private static int shader(int kind, String source) {
        int handle = GLES30.glCreateShader(kind);
        GLES30.glShaderSource(handle, source);
        GLES30.glCompileShader(handle);
        int[] status = new int[1];
        GLES30.glGetShaderiv(handle, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES30.glGetShaderInfoLog(handle);
            GLES30.glDeleteShader(handle);
            throw new IllegalStateException(log);
        }
        return handle;
    }

    /**
     * Both shaders are deleted in finally whether linking succeeds or not; a linked program keeps
     * working, since GL frees attached shaders only once the program itself is deleted.
     */
    static int link(String vs, String fs) {
        int vertex = shader(GLES30.GL_VERTEX_SHADER, vs);
        int fragment = 0;
        int handle = 0;
        try {
            fragment = shader(GLES30.GL_FRAGMENT_SHADER, fs);
            handle = GLES30.glCreateProgram();
            GLES30.glAttachShader(handle, vertex);
            GLES30.glAttachShader(handle, fragment);
            GLES30.glLinkProgram(handle);
            int[] status = new int[1];
            GLES30.glGetProgramiv(handle, GLES30.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                throw new IllegalStateException(GLES30.glGetProgramInfoLog(handle));
            }
            return handle;
        } catch (RuntimeException failure) {
            if (handle != 0) GLES30.glDeleteProgram(handle);
            throw failure;
        } finally {
            GLES30.glDeleteShader(vertex);
            if (fragment != 0) GLES30.glDeleteShader(fragment);
        }
    }

    private static int integer(int name) {
        int[] value = new int[1];
        GLES30.glGetIntegerv(name, value, 0);
        return value[0];
    }

    /**
     * Reads one error flag; e.g. error 0x502 after the draw gives "mask7 prepass GL0x502".
     */
    private static void check(String where) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) {
            throw new IllegalStateException(where + " GL0x" + Integer.toHexString(error));
        }
    }

    private static final class Canvas {
        int texture;
        int framebuffer;
        String key = "";
    }
}
