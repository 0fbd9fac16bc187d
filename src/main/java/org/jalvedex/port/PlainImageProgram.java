/*
 * Draws a textured quad with a bilinear, cubic or Lanczos kernel and one of three output modes.
 * One linked GL program is cached for each kernel/output pair. ensure builds the Material for a
 * pair on demand, and draw uses it, so ensure must run first for the same pair in the current GL
 * context. The fragment shader either uses the bound linear sampler or fetches and weights texels
 * itself, clamped to a source sub-rectangle. Output is premultiplied, straight, or blended into a
 * destination texture while keeping the destination's alpha.
 */
package org.jalvedex.port;

import android.graphics.Color;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

final class PlainImageProgram {
    /**
     * Positions arrive already in clip space, and the uv is passed through unchanged.
     */
    static final String VERTEX = "#version 300 es\nin vec2 aPosition;in vec2 aUv;out vec2 vUv;void main(){vUv=aUv;gl_Position=vec4(aPosition,0.,1.);}";
    /**
     * fragment() turns uKernel and uRawOutput into constants, so each variant has fixed branches.
     * cubic is the Keys kernel with a=-0.5, and the other kernel is Lanczos with a=3. Both use 6x6
     * taps from -2 to 3 around the texel below the sample, and the weights are normalized and
     * clamped because negative lobes can overshoot. nativeWindowByte rounds to the nearest 1/255
     * step, so 0.5 becomes 128/255. In mode 2 the blend weight is the smaller of the quantized
     * destination alpha and source alpha, each times opacity.
     */
    static final String FRAGMENT = "#version 300 es\n"
            + "precision highp float;precision highp int;"
            + "uniform sampler2D uImage;uniform sampler2D uDestination;"
            + "uniform vec2 uSize;uniform vec4 uBounds;uniform vec4 uTint;"
            + "uniform float uOpacity;uniform int uPremultiplied;uniform int uRawOutput;"
            + "uniform int uHardware;uniform int uKernel;in vec2 vUv;out vec4 frag;"
            + "vec4 sourceTexel(ivec2 p){ivec2 lo=ivec2(floor(uBounds.xy*uSize));"
            + "ivec2 hi=ivec2(floor(uBounds.zw*uSize));vec4 c=texelFetch(uImage,clamp(p,lo,hi),0);"
            + "if(uPremultiplied!=0)c.rgb=c.a>.000001?c.rgb/c.a:vec3(0.);return c;}"
            + "float sinc(float x){x=abs(x);if(x<.00001)return 1.;float p=3.14159265359*x;return sin(p)/p;}"
            + "float cubic(float x){x=abs(x);if(x<1.)return (1.5*x-2.5)*x*x+1.;"
            + "if(x<2.)return ((-.5*x+2.5)*x-4.)*x+2.;return 0.;}"
            + "float weight(float x){return uKernel==1?cubic(x):(abs(x)<3.?sinc(x)*sinc(x/3.):0.);}"
            + "vec4 sampleImage(vec2 uv){"
            + "if(uKernel==0&&uHardware!=0&&uPremultiplied==0)"
            + "return texture(uImage,clamp(uv,uBounds.xy,uBounds.zw));"
            + "vec2 p=uv*uSize-.5;ivec2 base=ivec2(floor(p));vec2 f=p-vec2(base);"
            + "if(uKernel==0){"
            + "vec4 top=mix(sourceTexel(base),sourceTexel(base+ivec2(1,0)),f.x);"
            + "vec4 bottom=mix(sourceTexel(base+ivec2(0,1)),sourceTexel(base+ivec2(1,1)),f.x);"
            + "return mix(top,bottom,f.y);}"
            + "float wx[6],wy[6];for(int i=0;i<6;i++){"
            + "wx[i]=weight(float(i-2)-f.x);wy[i]=weight(float(i-2)-f.y);}"
            + "vec4 c=vec4(0.);float total=0.;for(int y=-2;y<=3;y++)for(int x=-2;x<=3;x++){"
            + "float w=wx[x+2]*wy[y+2];c+=sourceTexel(base+ivec2(x,y))*w;total+=w;}"
            + "return clamp(c/max(total,.0001),0.,1.);}"
            + "float nativeWindowByte(float a){"
            + "return floor(clamp(a,0.,1.)*255.+.5)/255.;}"
            + "void main(){vec4 c=sampleImage(vUv);"
            + "vec3 source=clamp(c.rgb*uTint.rgb,0.,1.);float a=c.a*uTint.a*uOpacity;"
            + "if(uRawOutput==2){vec4 d=texelFetch(uDestination,ivec2(gl_FragCoord.xy),0);"
            + "float w=min(nativeWindowByte(d.a*uOpacity),"
            + "nativeWindowByte(c.a*uTint.a*uOpacity));"
            + "frag=vec4(mix(d.rgb,source,w),d.a);}"
            + "else if(uRawOutput==1)frag=vec4(source,a);else frag=vec4(source*a,a);}";

    /**
     * Slots are indexed kernel*3+rawOutput. With both values in 0..2, kernel 2 and rawOutput 1
     * land at slot 7.
     */
    private final Material[] materials = new Material[9];
    private boolean hardwareEnabled = true;

    int samplingKey() {
        return hardwareEnabled ? 1 : 0;
    }

    /**
     * Only drops the references, since the GL objects went away with the lost context. ensure
     * rebuilds them lazily.
     */
    void contextLost() { Arrays.fill(materials, null); }

    void release() {
        for (Material material : materials) if (material != null) material.release();
        contextLost();
    }

    void ensure(int kernel, int rawOutput) {
        int index = kernel * 3 + rawOutput;
        if (materials[index] == null) materials[index] = new Material(kernel, rawOutput);
    }

    void draw(FloatBuffer mesh, int texture, int width, int height, boolean premultiplied,
              float u1, float v1, float u2,
              float v2, int tint, float opacity, int rawOutput, int kernel) {
        // Throws NullPointerException if ensure was not called for this pair since the last
        // contextLost or release.
        materials[kernel * 3 + rawOutput].draw(mesh, texture, width, height, premultiplied,
                u1, v1, u2, v2, tint, opacity, hardwareEnabled);
    }

    private static int shader(int type, String source) {
        int shader = GLES30.glCreateShader(type); GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] ok = new int[1]; GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, ok, 0);
        // On a compile error the shader is deleted before its info log is thrown, so the caller
        // has nothing to clean up.
        if (ok[0] == 0) { String log = GLES30.glGetShaderInfoLog(shader); GLES30.glDeleteShader(shader); throw new IllegalStateException(log); }
        return shader;
    }

    static String fragment(int kernel, int rawOutput) {
        // The search text must match FRAGMENT exactly, or replace leaves the uniform declaration
        // in place.
        return FRAGMENT
                .replace("uniform int uKernel;", "const int uKernel=" + kernel + ";")
                .replace("uniform int uRawOutput;", "const int uRawOutput=" + rawOutput + ";");
    }

    private static final class Material {
        private int program, position, uv, image, destination, size, bounds, tint, opacity, premultiplied, hardware, linearSampler;

        Material(int kernel, int rawOutput) {
            int vertex = 0;
            int fragment = 0;
            // Any failure releases the program and sampler made so far and then rethrows. finally
            // deletes both shaders in every case, which GL allows after linking because attached
            // shaders live until their program is deleted.
            try {
                program = GLES30.glCreateProgram();
                vertex = shader(GLES30.GL_VERTEX_SHADER, PlainImageProgram.VERTEX);
                fragment = shader(GLES30.GL_FRAGMENT_SHADER,
                        PlainImageProgram.fragment(kernel, rawOutput));
                GLES30.glAttachShader(program, vertex);
                GLES30.glAttachShader(program, fragment); GLES30.glLinkProgram(program);
                int[] ok = new int[1];
                GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, ok, 0);
                if (ok[0] == 0)
                    throw new IllegalStateException(GLES30.glGetProgramInfoLog(program));
                position = GLES30.glGetAttribLocation(program, "aPosition");
                uv = GLES30.glGetAttribLocation(program, "aUv");
                // A uniform that a variant does not use, such as uDestination outside mode 2, gets
                // location -1, and GL ignores glUniform calls at -1.
                image = uniform("uImage"); destination = uniform("uDestination");
                size = uniform("uSize");
                bounds = uniform("uBounds");
                tint = uniform("uTint"); opacity = uniform("uOpacity");
                premultiplied = uniform("uPremultiplied");
                hardware = uniform("uHardware");
                int[] samplers = new int[1]; GLES30.glGenSamplers(1, samplers, 0);
                linearSampler = samplers[0];
                GLES30.glSamplerParameteri(linearSampler, GLES30.GL_TEXTURE_MIN_FILTER,
                        GLES30.GL_LINEAR);
                GLES30.glSamplerParameteri(linearSampler, GLES30.GL_TEXTURE_MAG_FILTER,
                        GLES30.GL_LINEAR);
                GLES30.glSamplerParameteri(linearSampler, GLES30.GL_TEXTURE_WRAP_S,
                        GLES30.GL_CLAMP_TO_EDGE);
                GLES30.glSamplerParameteri(linearSampler, GLES30.GL_TEXTURE_WRAP_T,
                        GLES30.GL_CLAMP_TO_EDGE);
            } catch (RuntimeException error) {
                release();
                throw error;
            } finally {
                if (vertex != 0) GLES30.glDeleteShader(vertex);
                if (fragment != 0) GLES30.glDeleteShader(fragment);
            }
        }

        private int uniform(String name) { return GLES30.glGetUniformLocation(program, name); }

        void release() {
            if (program != 0) GLES30.glDeleteProgram(program);
            // Zeroing the names makes a second release a no-op.
            if (linearSampler != 0) GLES30.glDeleteSamplers(1, new int[]{linearSampler}, 0);
            program = 0;
            linearSampler = 0;
        }

        void draw(FloatBuffer mesh, int texture, int width, int height, boolean premultipliedAlpha,
                  float u1, float v1, float u2, float v2, int tintColor,
                  float alpha, boolean hardwareFilter) {
            // The mesh holds four vertices of interleaved x, y, u, v floats with a 16-byte stride.
            // Setting position 2 starts the uv pointer at the third float, and the buffer is left
            // at that position.
            GLES30.glUseProgram(program);
            ((Buffer) mesh).position(0); GLES30.glVertexAttribPointer(position, 2, GLES30.GL_FLOAT, false, 16, mesh); GLES30.glEnableVertexAttribArray(position);
            ((Buffer) mesh).position(2); GLES30.glVertexAttribPointer(uv, 2, GLES30.GL_FLOAT, false, 16, mesh); GLES30.glEnableVertexAttribArray(uv);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture); GLES30.glUniform1i(image, 0);
            // Only the unit index is set here, so for rawOutput 2 the destination texture must
            // already be bound on unit 1. It is read at the fragment's own window pixel.
            GLES30.glUniform1i(destination, 1);
            GLES30.glUniform2f(size, width, height);
            // The corners are ordered, so flipped coordinates work, and the rectangle is inset by
            // half a texel. For width 100, u1 0 and u2 1 this gives .005 to .995, which
            // sourceTexel turns into texels 0 to 99.
            GLES30.glUniform4f(bounds, Math.min(u1, u2) + .5f / width,
                    Math.min(v1, v2) + .5f / height, Math.max(u1, u2) - .5f / width,
                    Math.max(v1, v2) - .5f / height);
            GLES30.glUniform1i(premultiplied, premultipliedAlpha ? 1 : 0);
            GLES30.glUniform1i(hardware, hardwareFilter ? 1 : 0);
            // Texture wrap and min/mag filters are sampler-object state in GLES 3.
            GLES30.glBindSampler(0, linearSampler);
            GLES30.glUniform1f(opacity, Math.max(0f, Math.min(1f, alpha)));
            // tintColor is an ARGB int, and 0xFFFFFFFF leaves the image unchanged.
            GLES30.glUniform4f(tint, Color.red(tintColor) / 255f, Color.green(tintColor) / 255f, Color.blue(tintColor) / 255f, Color.alpha(tintColor) / 255f);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
            // Unbinding the sampler lets later draws on unit 0 use the texture's own parameters.
            GLES30.glBindSampler(0, 0);
        }
    }
}
