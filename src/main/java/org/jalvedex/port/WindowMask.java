/*
 * Masks a 1920x1080 off-screen image to a window rectangle with optional soft, tinted edges on
 * OpenGL ES 3.0, and checks which JSON child entries may be drawn inside such a window. A caller
 * calls begin and draws the base into the bound framebuffer. It may call beginChild before each
 * child, which moves drawing into another framebuffer holding a copy of the previous image. It
 * then calls apply with a Spec, which runs one or three full-screen shader passes. Three
 * texture-backed framebuffers are shared by these calls, and the field current records which one
 * holds the latest image.
 */
package org.jalvedex.port;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class WindowMask {
  /**
   * Fixed canvas size; the fragment shader hard-codes 1080 when flipping y, so HEIGHT and that
   * constant must change together.
   */
  static final int WIDTH = 1920, HEIGHT = 1080;
  /**
   * Passes clip-space corners straight through; render feeds it a quad covering the whole
   * viewport, so the fragment shader runs once per canvas pixel.
   */
  static final String VERTEX = "#version 300 es\n"
      + "in vec2 aPosition;void main(){gl_Position=vec4(aPosition,0.,1.);}";
  /**
   * p is in pixels with a top-left origin, matching Spec coordinates, while the source texel is
   * fetched at the fragment's own unflipped position. In pass 0 alpha becomes min(source alpha,
   * mask), where mask is 1 inside uCenter and, only when uColor.a is 0, is replaced by atlas alpha
   * inside a border patch. Other passes draw uColor over the source weighted by atlas alpha, and
   * where patches overlap the later one wins. Example: an opaque source with atlas alpha 0.5 and
   * uColor.a 1 gives t 0.5, a 1, and rgb halfway between source and colour.
   */
  static final String FRAGMENT = "#version 300 es\n"
      + "precision highp float;"
      + "precision highp int;"
      + "uniform sampler2D uSource;"
      + "uniform sampler2D uAtlas;"
      + "uniform int uPass;"
      + "uniform int uCount;"
      + "uniform float uAtlasSide;"
      + "uniform vec4 uCenter;"
      + "uniform vec4 uColor;"
      + "uniform vec4 uDst[8];"
      + "uniform vec4 uSrc[8];"
      + "out vec4 frag;"
      + "bool containsPixel(vec2 p,vec4 r){return all(greaterThanEqual(p,r.xy))&&all(lessThan(p,r.zw));}"
      + "bool containsPatchPixel(vec2 p,vec4 r){return containsPixel(p,vec4(min(r.xy,r.zw),max(r.xy,r.zw)));}"
      + "float patchAlpha(vec2 p,float initial){float a=initial;for(int i=0;i<8;i++){if(i>=uCount)break;if(containsPatchPixel(p,uDst[i])){"
      + "vec2 pixel=uSrc[i].xy+(p-uDst[i].xy)/(uDst[i].zw-uDst[i].xy)*(uSrc[i].zw-uSrc[i].xy);"
      + "a=texture(uAtlas,pixel/uAtlasSide).a;}}return a;}"
      + "float patchAlpha(vec2 p){return patchAlpha(p,0.);}"
      + "vec4 nativeWindowOver(vec4 d,float atlasAlpha,vec4 color){"
      + "float t=atlasAlpha*color.a;float a=t+d.a*(1.-t);"
      + "vec3 rgb=a>0.?(t*color.rgb+(1.-t)*d.a*d.rgb)/a:vec3(0.);"
      + "return vec4(rgb,a);}"
      + "void main(){vec2 p=vec2(gl_FragCoord.x,1080.-gl_FragCoord.y);"
      + "vec4 d=texelFetch(uSource,ivec2(gl_FragCoord.xy),0);"
      + "if(uPass==0){float mask=containsPixel(p,uCenter)?1.:0.;"
      + "if(uColor.a==0.)mask=patchAlpha(p,mask);"
      + "frag=vec4(d.rgb,min(d.a,mask));}"
      + "else frag=nativeWindowOver(d,patchAlpha(p),uColor);}";

  /**
   * Index 1 receives the result of apply and holds a keyed base, while 0 and 2 alternate as base
   * and child targets; all are RGBA8 at canvas size.
   */
  private final int[] textures = new int[3], framebuffers = new int[3];
  /**
   * Eight floats, the four corners of the full-screen triangle strip, refilled on every render.
   */
  private final FloatBuffer quad = ByteBuffer.allocateDirect(32)
      .order(ByteOrder.nativeOrder()).asFloatBuffer();
  /**
   * Gates the identity shortcut, parent-copy elision and base caching; begin drops its key when
   * either caching or identity is off.
   */
  private boolean identityEnabled = true, copyElisionEnabled = true, parentCacheEnabled = true;
  /**
   * Key of the base kept in framebuffer 1; apply clears it whenever it renders, because it writes
   * into texture 1.
   */
  private String cachedBaseKey;
  /**
   * Locations in the mask program filled by ensure; current is the index of the framebuffer with
   * the latest image.
   */
  private int program, position, source, current, pass, count, atlas, atlasSide, center, color, dst, src;

  /**
   * Picks the smallest side whose half covers the soft width, else 512. Example: soft 10 gives 20,
   * soft 11 gives 64 since 11 exceeds 10 but not 32, and soft 400 gives 512.
   */
  static int atlas(int soft) {
    for (int value : new int[] {20, 64, 80, 128, 256, 512}) {
      if (soft <= value / 2) return value;
    }
    return 512;
  }
  /**
   * Zero-pads the side to three digits, so inv true with 64 yields meta/window-atlas-inv-064.png.
   */
  static String path(boolean inv, int value) {
    return String.format(Locale.ROOT, "meta/window-atlas-%s-%03d.png", inv ? "inv" : "normal", value);
  }
  /**
   * Collects, in frame order, entries whose parent equals the parent's id, both defaulting to -1,
   * and throws IllegalArgumentException at the first unsupported child rather than skipping it.
   */
  static List<JSONObject> children(List<JSONObject> frame, JSONObject parent) {
    List<JSONObject> result = new ArrayList<>();
    int id = parent.optInt("id", -1);
    for (JSONObject child : frame) {
      if (child.optInt("parent", -1) != id) continue;
      // Rejects the parent itself, a child with its own window, a blend outside 0, 1, 4 to 7 and
      // 10 to 25, blend 15 with flag 1, blend 17 with a flag other than 0 or 1, any blend of the
      // listed group with a nonzero flag, and blend 5 unless its flag is 1; missing fields count
      // as 0.
      if (child == parent
              || child.optJSONObject("window") != null
              || child.optInt("blend", 0) != 0
                  && child.optInt("blend", 0) != 1 && child.optInt("blend", 0) != 11
                  && child.optInt("blend", 0) != 12 && child.optInt("blend", 0) != 13
                  && child.optInt("blend", 0) != 14 && child.optInt("blend", 0) != 15
                  && child.optInt("blend", 0) != 16 && child.optInt("blend", 0) != 17
                  && child.optInt("blend", 0) != 19 && child.optInt("blend", 0) != 20
                  && child.optInt("blend", 0) != 22 && child.optInt("blend", 0) != 24
                  && child.optInt("blend", 0) != 25 && child.optInt("blend", 0) != 18
                  && child.optInt("blend", 0) != 5 && child.optInt("blend", 0) != 4
                  && child.optInt("blend", 0) != 10
                  && child.optInt("blend", 0) != 6 && child.optInt("blend", 0) != 7
                  && child.optInt("blend", 0) != 21 && child.optInt("blend", 0) != 23
              || child.optInt("blend", 0) == 15 && child.optInt("blendFlag", 0) == 1
              || child.optInt("blend", 0) == 17
                  && (child.optInt("blendFlag", 0) < 0 || child.optInt("blendFlag", 0) > 1)
              || (child.optInt("blend", 0) == 4 || child.optInt("blend", 0) == 10
                  || child.optInt("blend", 0) == 6 || child.optInt("blend", 0) == 7
                  || child.optInt("blend", 0) == 12 || child.optInt("blend", 0) == 13
                  || child.optInt("blend", 0) == 14 || child.optInt("blend", 0) == 20
                  || child.optInt("blend", 0) == 21
                  || child.optInt("blend", 0) == 23 || child.optInt("blend", 0) == 24
                  || child.optInt("blend", 0) == 25 || child.optInt("blend", 0) == 18)
                  && child.optInt("blendFlag", 0) != 0
              || child.optInt("blend", 0) == 5 && child.optInt("blendFlag", 0) != 1) {
        throw new IllegalArgumentException("Unsupported nested/window/blended native child");
      }
      // Blend 7 needs a top-level parent with a window, no source on either entry, and decimalMode
      // a multiple of ten on both.
      if (child.optInt("blend", 0) == 7 && (
          parent.optInt("parent", -1) >= 0
              || parent.optJSONObject("window") == null
              || child.has("source")
              || parent.has("source")
              || child.optInt("decimalMode", 0) % 10 != 0
              || parent.optInt("decimalMode", 0) % 10 != 0)) {
        throw new IllegalArgumentException("Unsupported child7 cropped/noise/parent context");
      }
      JSONObject wave = child.optJSONObject("wave");
      // A wave is accepted only as preset 6 with blend 19, preset 20 with blend 11, colour mode 1
      // and that exact rgb, or preset 35 with blend 0, colour mode 0 and rgb 0, each with
      // blendFlag 0.
      if (wave != null
          && (wave.optInt("preset", 0) != 6 || child.optInt("blend", 0) != 19
              || child.optInt("blendFlag", 0) != 0)
          && (wave.optInt("preset", 0) != 20 || child.optInt("blend", 0) != 11
              || child.optInt("blendFlag", 0) != 0 || child.optInt("colorMode", 0) != 1
              || child.optInt("rgb", 0) != 0xFF1313)
          && (wave.optInt("preset", 0) != 35 || child.optInt("blend", 0) != 0
              || child.optInt("blendFlag", 0) != 0 || child.optInt("colorMode", 0) != 0
              || child.optInt("rgb", 0) != 0)) {
        throw new IllegalArgumentException("Unsupported native wave child combination");
      }
      // The child id defaults to -2 here, so an id-less child is not matched against parentless
      // entries.
      for (JSONObject grandchild : frame) {
        if (grandchild.optInt("parent", -1) == child.optInt("id", -2)) {
          throw new IllegalArgumentException("Unsupported nested native window group");
        }
      }
      result.add(child);
    }
    return result;
  }
  /**
   * Quantizes through 16.16 fixed point to a byte. Example: 0.5 becomes 32768, times 255 shifted
   * right 16 gives 127, so the result is 127/255; 1 stays exactly 1 and out-of-range values are
   * clamped.
   */
  static float childOpacity(double alpha) {
    int groupAlpha = (int) (float) (Math.max(0, Math.min(1, alpha)) * 65536);
    return ((groupAlpha * 255) >> 16) / 255f;
  }
  /**
   * An explicit groupOpacityByte, clamped to 0..255, takes precedence over alpha, which defaults
   * to 1.
   */
  static float childOpacity(JSONObject child) {
    return child.has("groupOpacityByte")
        ? Math.max(0, Math.min(255, child.optInt("groupOpacityByte"))) / 255f
        : childOpacity(child.optDouble("alpha", 1));
  }
  /**
   * Maps a colour mode to ARGB; mode 0 and unknown modes give 0, which Spec treats as no tint.
   */
  static int color(int mode) {
    switch (mode) {
      case 1: return 0xFF000000;
      case 2: return 0xFFFFFFFF;
      case 3: return 0xFFFF0000;
      case 4: return 0xFF2D1300;
      case 5: return 0xFFF6F4E8;
      default: return 0;
    }
  }

  /**
   * Forgets GL names without deleting them, for a context that is already gone; the next begin
   * rebuilds everything through ensure.
   */
  void contextLost() {
    Arrays.fill(textures, 0);
    Arrays.fill(framebuffers, 0);
    program = 0;
    current = 0;
    cachedBaseKey = null;
  }
  /**
   * Textures and framebuffers are generated together, so a nonzero first name means all three
   * exist.
   */
  void release() {
    if (textures[0] != 0) GLES30.glDeleteTextures(3, textures, 0);
    if (framebuffers[0] != 0) GLES30.glDeleteFramebuffers(3, framebuffers, 0);
    if (program != 0) GLES30.glDeleteProgram(program);
    contextLost();
  }

  /**
   * Builds everything once; a nonzero program marks success, and after a failure release zeroes it
   * so the next call retries.
   */
  private void ensure() {
    if (program != 0) return;
    int vertex = 0, fragment = 0;
    try {
      program = GLES30.glCreateProgram();
      vertex = shader(GLES30.GL_VERTEX_SHADER, VERTEX);
      fragment = shader(GLES30.GL_FRAGMENT_SHADER, FRAGMENT);
      GLES30.glAttachShader(program, vertex);
      GLES30.glAttachShader(program, fragment);
      GLES30.glLinkProgram(program);
      int[] status = new int[1];
      GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0);
      if (status[0] == 0) {
        throw new IllegalStateException(GLES30.glGetProgramInfoLog(program));
      }
      position = GLES30.glGetAttribLocation(program, "aPosition");
      source = uniform("uSource");
      atlas = uniform("uAtlas");
      pass = uniform("uPass");
      count = uniform("uCount");
      atlasSide = uniform("uAtlasSide");
      center = uniform("uCenter");
      color = uniform("uColor");
      dst = uniform("uDst[0]");
      src = uniform("uSrc[0]");
      // Canvas textures start empty, filter linearly and clamp, and each is attached to the
      // framebuffer of the same index.
      GLES30.glGenTextures(3, textures, 0);
      GLES30.glGenFramebuffers(3, framebuffers, 0);
      for (int i = 0; i < 3; i++) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[i]);
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, WIDTH, HEIGHT, 0,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[i]);
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D, textures[i], 0);
        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
            != GLES30.GL_FRAMEBUFFER_COMPLETE) {
          throw new IllegalStateException("Incomplete native window framebuffer");
        }
      }
    } catch (RuntimeException e) {
      release();
      throw e;
    } finally {
      // Deleted once linked or on failure; a shader attached to a program stays alive inside it.
      if (vertex != 0) GLES30.glDeleteShader(vertex);
      if (fragment != 0) GLES30.glDeleteShader(fragment);
    }
  }
  void begin() { begin(null); }
  /**
   * Returns true when the target was cleared and the base must be drawn, or false when the same
   * non-null key as last time finds the base still in framebuffer 1. A null key always clears
   * framebuffer 0.
   */
  boolean begin(String baseKey) {
    ensure();
    if (!parentCacheEnabled || !identityEnabled) baseKey = null;
    boolean reusable = baseKey != null && baseKey.equals(cachedBaseKey);
    cachedBaseKey = baseKey;
    // Framebuffer 1 holds a keyed (cacheable) base; framebuffer 0 is used without a key.
    current = baseKey != null ? 1 : 0;
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[current]);
    GLES30.glViewport(0, 0, WIDTH, HEIGHT);
    GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
    GLES30.glDisable(GLES30.GL_BLEND);
    if (!reusable) {
      GLES30.glClearColor(0, 0, 0, 0);
      GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
      return true;
    }
    return false;
  }
  void beginChild(Spec spec, int edgeAtlas, int shader) { beginChild(spec, edgeAtlas, shader, false); }
  /**
   * Switches 0 to 2 and 1 or 2 to 0, so the previous image is never the render target. The
   * caller's shader gets the previous image on unit 1, the edge atlas on unit 3, the centre
   * rectangle, outer patches and, in uColor, only the tint's alpha.
   */
  void beginChild(Spec spec, int edgeAtlas, int shader, boolean skipParentCopy) {
    // Reports errors left by drawing the parent or previous child before issuing new calls.
    checkError("parent/previous child source");
    int previous = current;
    current = previous == 0 ? 2 : 0;
    GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, framebuffers[previous]);
    GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebuffers[current]);
    // The parent copy is skipped only when copy elision is enabled and requested.
    if (!copyElisionEnabled || !skipParentCopy) {
      GLES30.glBlitFramebuffer(
          0, 0, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT,
          GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
    }
    checkError("group framebuffer copy");
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[current]);
    GLES30.glUseProgram(shader);
    GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[previous]);
    GLES30.glActiveTexture(GLES30.GL_TEXTURE3);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, edgeAtlas);
    atlasParameters(edgeAtlas);
    // Looked up per call because the shader is the caller's; a missing uniform yields -1, and GL
    // ignores uploads to -1.
    GLES30.glUniform1i(GLES30.glGetUniformLocation(shader, "uAtlas"), 3);
    GLES30.glUniform1f(GLES30.glGetUniformLocation(shader, "uAtlasSide"), spec.atlas);
    GLES30.glUniform4fv(
        GLES30.glGetUniformLocation(shader, "uCenter"), 1, spec.center(), 0);
    GLES30.glUniform4f(
        GLES30.glGetUniformLocation(shader, "uColor"), 0, 0, 0, (spec.color >>> 24) / 255f);
    uploadPatches(
        spec.patches(0), GLES30.glGetUniformLocation(shader, "uCount"),
        GLES30.glGetUniformLocation(shader, "uDst[0]"),
        GLES30.glGetUniformLocation(shader, "uSrc[0]"));
  }
  /**
   * An identity spec, full canvas with no softness or tint, returns the current texture undrawn
   * and keeps the cached base. Otherwise pass 0 writes texture 1, and a tinted soft edge adds pass
   * 1 into 2 over the outer patches and pass 2 back into 1 with the final atlas over patches
   * around the centre.
   */
  int apply(Spec spec, int intermediateAtlas, int finalAtlas) {
    checkError("image/group source");
    if (identityEnabled && spec.identity()) return textures[current];
    cachedBaseKey = null;
    // A keyed base with no child is still in framebuffer 1; it is copied to 0 first, so the mask
    // never samples the texture it renders into.
    if (current == 1) {
      GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, framebuffers[1]);
      GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, framebuffers[0]);
      GLES30.glBlitFramebuffer(
          0, 0, WIDTH, HEIGHT, 0, 0, WIDTH, HEIGHT,
          GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
      current = 0;
    }
    // current is 0 or 2 here, so the pass never samples its own target.
    render(current, 1, spec, intermediateAtlas, 0);
    if (spec.color != 0 && spec.soft != 0 && (spec.edgeX || spec.edgeY)) {
      render(1, 2, spec, intermediateAtlas, 1);
      render(2, 1, spec, finalAtlas, 2);
    }
    return textures[1];
  }
  /**
   * renderPass 0 selects the shader's mask branch, 1 and 2 its tint branch, and 2 also uses
   * patches around the centre rectangle.
   */
  private void render(
      int input, int target, Spec spec, int atlasTexture, int renderPass) {
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffers[target]);
    GLES30.glDisable(GLES30.GL_BLEND);
    GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
    GLES30.glUseProgram(program);
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[input]);
    GLES30.glUniform1i(source, 0);
    GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, atlasTexture);
    atlasParameters(atlasTexture);
    GLES30.glUniform1i(atlas, 1);
    GLES30.glUniform1i(pass, renderPass == 0 ? 0 : 1);
    GLES30.glUniform1f(atlasSide, spec.atlas);
    GLES30.glUniform4fv(center, 1, spec.center(), 0);
    // Alpha is the top byte, so an untinted spec sets uColor.a to 0, which turns on atlas alpha in
    // pass 0.
    GLES30.glUniform4f(
        color, ((spec.color >>> 16) & 255) / 255f, ((spec.color >>> 8) & 255) / 255f,
        (spec.color & 255) / 255f, (spec.color >>> 24) / 255f);
    uploadPatches(spec.patches(renderPass == 2 ? 1 : 0), count, dst, src);
    ((Buffer) quad).clear();
    ((Buffer) quad.put(new float[] {-1, 1, -1, -1, 1, 1, 1, -1})).flip();
    GLES30.glVertexAttribPointer(position, 2, GLES30.GL_FLOAT, false, 0, quad);
    GLES30.glEnableVertexAttribArray(position);
    GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    // Throws at once, so apply stops before any later pass runs.
    int error = GLES30.glGetError();
    if (error != GLES30.GL_NO_ERROR) {
      throw new IllegalStateException(
          "Native window GL error0x" + Integer.toHexString(error));
    }
  }
  private int uniform(String name) { return GLES30.glGetUniformLocation(program, name); }
  private static void checkError(String context) {
    int error = GLES30.glGetError();
    if (error != GLES30.GL_NO_ERROR) {
      throw new IllegalStateException(
          "Native window " + context + " GL error0x" + Integer.toHexString(error));
    }
  }
  /**
   * Packs rectangles into the eight-entry vec4 arrays; more than eight would overflow the 32-float
   * buffers, and Spec.patches yields at most eight. A zero count ends the shader loop before it
   * reads stale array values.
   */
  private static void uploadPatches(List<Patch> patches, int count, int dst, int src) {
    float[] dstValues = new float[32];
    float[] srcValues = new float[32];
    for (int i = 0; i < patches.size(); i++) {
      System.arraycopy(patches.get(i).destination, 0, dstValues, i * 4, 4);
      System.arraycopy(patches.get(i).source, 0, srcValues, i * 4, 4);
    }
    GLES30.glUniform1i(count, patches.size());
    if (!patches.isEmpty()) {
      GLES30.glUniform4fv(dst, patches.size(), dstValues, 0);
      GLES30.glUniform4fv(src, patches.size(), srcValues, 0);
    }
  }
  /**
   * Configures the texture bound to the active unit, so the atlas must be bound first; unlike
   * canvas textures, atlases repeat.
   */
  private static void atlasParameters(int atlas) {
    if (atlas == 0) return;
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
    GLES30.glTexParameteri(
        GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
  }
  private static int shader(int type, String source) {
    int id = GLES30.glCreateShader(type);
    GLES30.glShaderSource(id, source);
    GLES30.glCompileShader(id);
    int[] status = new int[1];
    GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      String log = GLES30.glGetShaderInfoLog(id);
      GLES30.glDeleteShader(id);
      throw new IllegalStateException(log);
    }
    return id;
  }

  /**
   * Geometry in canvas pixels with a top-left origin; width, height and soft are range-checked, x
   * and y are not.
   */
  static final class Spec {
    final int x, y, width, height, soft, color, atlas;
    final boolean edgeX, edgeY;
    Spec(int x, int y, int width, int height, int soft, int colorMode) {
      if (width <= 0 || width >= 4096 || height <= 0 || height >= 2048
          || soft < 0 || soft >= 4096) {
        throw new IllegalArgumentException("Native window extent outside reviewed bounds");
      }
      this.x = x; this.y = y; this.width = width; this.height = height;
      this.soft = soft; this.color = color(colorMode); this.atlas = atlas(soft);
      // An axis gets soft edges only when the window is smaller than the canvas along it.
      edgeX = width < WIDTH; edgeY = height < HEIGHT;
    }
    static Spec from(JSONObject json) {
      return json == null ? null : new Spec(
          json.optInt("x", 0), json.optInt("y", 0), json.optInt("width", 0),
          json.optInt("height", 0), json.optInt("softEdge", 0),
          json.optInt("colorMode", 0));
    }
    boolean identity() {
      return x == 0 && y == 0 && width == WIDTH && height == HEIGHT
          && soft == 0 && color == 0;
    }
    /**
     * Insets by soft on each edged axis. Example: x 100, y 50, width 800, height 600, soft 20
     * gives 120, 70, 880, 630.
     */
    float[] center() {
      return new float[] {
          x + (edgeX ? soft : 0), y + (edgeY ? soft : 0),
          x + width - (edgeX ? soft : 0), y + height - (edgeY ? soft : 0)
      };
    }
    /**
     * Splits a rectangle's border into a 3x3 grid without its middle cell, mapping each cell to
     * atlas pixels; pass 0 uses the outer rectangle, others the centre one.
     */
    List<Patch> patches(int edgePass) {
      if (edgePass < 0 || edgePass > 2) {
        throw new IllegalArgumentException("Unreviewed native edge mode");
      }
      if (soft == 0 || !edgeX && !edgeY) return Collections.emptyList();
      float[] r = edgePass == 0
          ? new float[] {x, y, x + width, y + height}
          : center();
      float[] dx = {r[0], r[0] + soft, r[2] - soft, r[2]};
      float[] dy = {r[1], r[1] + soft, r[3] - soft, r[3]};
      // Corners map to a whole quadrant of side half, and side cells to a one-pixel strip at
      // half-1..half stretched along the side. Example: soft 20 gives atlas 64, half 32, top-left
      // 0,0,32,32 and top side 31,0,32,32.
      int half = atlas / 2;
      int[][] source = {
          {0, 0, half, half}, {half - 1, 0, half, half}, {half, 0, half * 2, half},
          {0, half - 1, half, half}, {half, half - 1, half * 2, half},
          {0, half, half, half * 2}, {half - 1, half, half, half * 2},
          {half, half, half * 2, half * 2}
      };
      int[][] cells = {
          {0,0},{1,0},{2,0},{0,1},{2,1},{0,2},{1,2},{2,2}
      };
      // With edgeX only, for example a window at least as tall as the canvas, six patches are
      // emitted.
      boolean[] enabled = {true, edgeY, true, edgeX, edgeX, true, edgeY, true};
      List<Patch> result = new ArrayList<>();
      for (int i = 0; i < source.length; i++) {
        if (enabled[i]) {
          int[] c = cells[i];
          // On an axis without edges the source collapses to half-1..half, sampling one constant
          // row or column.
          result.add(new Patch(dx[c[0]], dy[c[1]], dx[c[0] + 1], dy[c[1] + 1],
              edgeX ? source[i][0] : half - 1, edgeY ? source[i][1] : half - 1,
              edgeX ? source[i][2] : half, edgeY ? source[i][3] : half));
        }
      }
      return result;
    }
    /**
     * Lists atlas images to load: the normal one for any soft edge, plus the inverted one when
     * tinted.
     */
    Set<String> assets() {
      if (soft == 0 || !edgeX && !edgeY) return Collections.emptySet();
      LinkedHashSet<String> assets = new LinkedHashSet<>();
      assets.add(path(false, atlas));
      if (color != 0) assets.add(path(true, atlas));
      return assets;
    }
  }
  /**
   * A destination rectangle in canvas pixels and its source rectangle in atlas pixels, each x0,
   * y0, x1, y1.
   */
  static final class Patch {
    final float[] destination, source;
    Patch(float x0, float y0, float x1, float y1, float sx, float sy, float sx1, float sy1) {
      destination = new float[] {x0, y0, x1, y1};
      source = new float[] {sx, sy, sx1, sy1};
    }
  }
}
