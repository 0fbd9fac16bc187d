/*
 * Mirrors two GLSL routines in CPU code for special profiles: prepass yields a {flag, z} pair for
 * profiles 78, 82 and 85, and final28 blends one RGBA destination color against a source color.
 * Profile 85 clips its values through the eleven nested bands built by rectangle85, and SHADER
 * holds the GPU counterparts nativeNoise82 and nativeFinal28.
 */
package org.jalvedex.port;

/** Native special-profile noise shader and matching CPU helpers. */
final class NoiseSpecial {
    static final String SHADER =
            "vec3 nativeNoise82(vec2 uv,int q){vec3 m=nativeNoisePoint(nativeNoiseUv(fract(uv*2.),q^3))*(192./255.);return min(nativeNoisePoint(nativeNoiseUv(uv,q)),min(m*2.,vec3(1.)));}"
                    + "vec3 nativeFinal28(vec3 d,vec4 s,float opacity,int family){float a=floor(clamp(opacity,0.,1.)*255.+.5);float red=family==120?floor((a+1.)/2.):100.;float r=red*(1./255.);float g=128.*(1./255.);float o=a*(1./255.);vec3 den=max(vec3(.001),vec3(1.)-(s.rgb*r)*1.9921875);vec3 f=min(d/den,step(vec3(3./255.),d));float cover=min((s.a*g)*1.9921875,1.)*o;return cover*(f-d)+d;}";

    static int[] rectangle85(int i) {
        if (i < 1 || i > 11) throw new IllegalArgumentException("Invalid Native85 rectangle");
        // Band i spans x in [1389+2i, 1437-2i), so widths shrink by 4, from 44 at i=1 to 4 at
        // i=11. The last element falls with i: i=1 gives 255-21=234 and i=11 gives 255-233=22.
        return new int[]{1389 + 2 * i, 0, 1437 + 2 * i - 4 * i, 1080, 255 - i * 255 / 12};
    }

    /** Returns {flag, z} for special profiles 78, 82 and 85. */
    static float[] prepass(int profile, float s, float z, float q, float gValue, int tileX) {
        float shared = q * s;
        float flag;
        if (profile == 78) flag = Math.min(shared, gValue * (192f / 255f));
        else if (profile == 82) flag = Math.min(shared, Math.min(gValue * (192f / 255f) * 2f, 1f));
        else if (profile == 85) {
            // The two weights add up to 256/255, so the sum can pass 1 and is capped.
            flag = Math.min(1f, gValue * (64f / 255f) + shared * (192f / 255f));
            // Each band lies inside the one before it and has a lower height, so the result is the
            // height of the innermost band that contains tileX. Only this branch changes z.
            for (int i = 1; i <= 11; i++) {
                int[] r = rectangle85(i);
                if (tileX >= r[0] && tileX < r[2]) {
                    float h = r[4] / 255f;
                    flag = Math.min(flag, h);
                    z = Math.min(z, h);
                }
            }
        } else throw new IllegalArgumentException("Unreviewed special profile");
        return new float[]{flag, z};
    }

    /** Final color per RGB channel; destination alpha is kept when flag is 1, otherwise alpha is 1. */
    static float[] final28(float[] d, float[] s, int opacity, int family, int flag) {
        if (opacity < 0 || opacity > 255 || (family != 85 && family != 120) || (flag != 0 && flag != 1)) {
            throw new IllegalArgumentException("Invalid final28 fixture");
        }
        // Integer division halves the opacity rounding up: 255 gives 128/255 and 0 gives 0. GLSL
        // floor((a+1)/2) matches this. The factor 1.9921875 below equals 255/128.
        float r = (family == 120 ? (opacity + 1) / 2 : 100) * (1f / 255f);
        float o = opacity * (1f / 255f);
        float cover = Math.min(s[3] * (128f / 255f) * 1.9921875f, 1f) * o;
        float[] out = new float[4];
        for (int i = 0; i < 3; i++) {
            float den = Math.max(.001f, (float) (1. - s[i] * r * 1.9921875));
            // The second operand is 1 when d[i] >= 3/255 and 0 otherwise. Darker channels move
            // toward 0, and brighter ones move toward d/den capped at 1.
            float f = Math.min(1f / den * d[i], d[i] - 3f / 255f >= 0f ? 1f : 0f);
            out[i] = (float) (d[i] + (double) cover * (f - d[i]));
        }
        // flag 1 keeps d[3] and flag 0 gives 1.
        out[3] = (float) (flag * (d[3] - 1f) + 1.);
        return out;
    }
}
