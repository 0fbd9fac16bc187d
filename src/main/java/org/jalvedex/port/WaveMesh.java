/*
 * Builds a wavy distortion mesh for a bitmap. The bitmap is cut into cells 512 pixels wide and a
 * preset-dependent number of rows tall. Each horizontal cell edge is shifted by a cosine offset
 * that depends on the edge's y, the elapsed time, the preset and the strength. Spec validates and
 * carries those inputs. cells() bounds the mesh size; write() emits two triangles per cell into a
 * FloatBuffer, with displaced positions mapped through a corner transform and undisplaced texture
 * coordinates. delta() is the single source of the offsets, so sourceQuad and write agree.
 */
package org.jalvedex.port;

import java.nio.FloatBuffer;

import org.json.JSONObject;

final class WaveMesh {
    static final int WIDTH = 1920;
    static final int HEIGHT = 1080;
    static final int CELL_WIDTH = 512;
    /**
     * Cell height in rows for presets 24..48, indexed by preset - 24; other presets use the fixed
     * values in cellHeight().
     */
    private static final int[] BATCH_HEIGHT = {32, 32, 16, 64, 256, 256, 256, 4, 64, 64,
        256, 16, 4, 64, 64, 64, 128, 64, 64, 8, 8, 64, 64, 64, 64};
    // Per preset 24..48: x frequency, x offset, x amplitude, y frequency, y offset,
    // y amplitude, strength scale, row factor, time factor, unused.
    private static final float[][] BATCH_PARAMS = {
        {1, 0, 3, 0, 0, 0, 18.75f, 4, 0.072000004f, 0}, {1, 0, 3, 0, 0, 0, 18.75f, 4, 0.072000004f, 0},
        {1, 0, 4, 2, 0, 1, 37.5f, 2, 0.14400001f, 0}, {1, 0, 2, 3, 0, 1, 37.5f, .4f, 0.14400001f, 0},
        {1, 0, 3, 2, 0, 3, 18.75f, 1, 0.072000004f, 0}, {1, 0, 3, 0, 0, 0, 18.75f, 1.6f, 0.14400001f, 0},
        {1, 0, 2, 0, 0, 0, 18.75f, 1.6f, 0.14400001f, 0}, {1, 0, 1, 100, 1, 1, 11.25f, 1.2f, .72f, 0},
        {1, 0, 1, 1, 10, 3, 3.75f, 1.2f, .72f, 0}, {1, 0, 1, 1, 10, 3, 3.75f, 1.2f, .72f, 0},
        {1, 0, 1, 1, 10, 3, 3.75f, 1.2f, .72f, 0}, {1, 10, 1, 0, 0, 0, 18.75f, 1.4f, .36f, 100},
        {1, 1, 1, 0, 0, 0, 2.8125f, 120, 7.2000003f, 0}, {1, 1, 1, 0, 0, 0, 16.875f, 6, 1.08f, 3000},
        {1, 0, 1, 5, 0, 2, .375f, 4, 2.16f, 0}, {1, 0, 1, 5, 0, 2, .375f, 4, 2.16f, 0},
        {1, 1, 2, 2, 1, 2, 5.625f, 2, .72f, 0}, {1, 1, 1, 0, 0, 0, 1.875f, 10, .72f, 0},
        {1, 1, 1, 0, 0, 0, 1.875f, 10, .72f, 0}, {1, 1, 1, 0, 0, 0, 93.75f, 10, .72f, 0},
        {1, 1, 1, 0, 0, 0, 93.75f, 10, .72f, 0}, {1, 1, 1, 0, 0, 0, 9.375f, 3, .72f, 0},
        {1, 1, 1, 0, 0, 0, 9.375f, 3, .72f, 0}, {1, 1, 1, 0, 0, 0, 9.375f, 3, .72f, 0},
        {1, 1, 1, 0, 0, 0, 9.375f, 3, .72f, 0}
    };

    /**
     * Number of cells covering the bitmap. Oversized extents are rejected before any
     * multiplication.
     */
    static int cells(int width, int height, Spec spec) {
        if (width <= 0 || height <= 0 || width > 16384 || height > 16384) {
            throw new IllegalArgumentException("Invalid wave bitmap extent");
        }
        // Example: 1920x1080 with 256-row cells gives ceil(1920/512) = 4 columns and
        // ceil(1080/256) = 5 rows, so 20 cells.
        int count = ((width + CELL_WIDTH - 1) / CELL_WIDTH) * ((height + spec.cellHeight() - 1) / spec.cellHeight());
        // Meshes of 1000 cells or more are refused, except presets 31, 36, 43 and 44, each up to
        // its own limit.
        if (count >= 1000 && !(spec.preset == 31 && count <= 1590)
                && !(spec.preset == 36 && count <= 5084)
                && !((spec.preset == 43 || spec.preset == 44) && count <= 3051)) {
            throw new IllegalArgumentException("Unreviewed native wave mode0 mesh size");
        }
        return count;
    }

    static float nativeRootOpacity(double opacity) {
        // Quantize to 16.16 fixed point, then to an 8-bit alpha.
        float value = (float)(Math.max(0, Math.min(1, opacity)) * 65536);
        return ((int)value * 255 >> 16) * 0.003921569f;
    }

    /**
     * Returns the {x, y} shift for a horizontal edge at vertical pixel v. It depends only on v, so
     * an entire row edge moves as one line. Presets 24..48 come from the table; 10..23 each have
     * their own formula; the rest fall through to the generic branch.
     */
    static float[] delta(Spec spec, float v) {
        if (spec.preset >= 24 && spec.preset <= 48) {
            float[] batch = BATCH_PARAMS[spec.preset - 24];
            // The phase combines the edge position times the row factor with whole elapsed
            // milliseconds times the time factor.
            float timing = (batch[7] * v + (int)spec.elapsed * batch[8])
                * 0.004363323f;
            // With strength 0, every shift is zero and the mesh is flat.
            float amount = spec.strength * batch[6];
            return new float[]{
                (float)Math.cos(batch[0] * timing + batch[1]) * batch[2] * amount,
                (float)Math.cos(batch[3] * timing + batch[4]) * batch[5] * amount
            };
        }
        if (spec.preset == 23) {
            float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 5.625f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing * 2 + 10) * 2 * amount
            };
        }
        if (spec.preset == 22) {
            float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 56.25f;
            return new float[]{(float)Math.cos(timing * 2 + 1) * 2 * amount, 0};
        }
        if (spec.preset == 21) {
            float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 5.625f;
            return new float[]{(float)Math.cos(timing + 1) * 2 * amount, 0};
        }
        if (spec.preset == 20) {
            float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 7.5f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing + 1) * 2 * amount
            };
        }
        if (spec.preset == 19) {
            float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 3.75f;
            return new float[]{(float)Math.cos(timing + 1) * 4 * amount, 0};
        }
        if (spec.preset == 18) {
            float timing = (v * 2 + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 11.25f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing) * 2 * amount
            };
        }
        if (spec.preset == 17) {
            float timing = (v + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 1.875f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing + 1) * 8 * amount
            };
        }
        if (spec.preset == 16) {
            float timing = (v * 2 + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 37.5f;
            return new float[]{(float)Math.cos(timing * 2) * amount, 0};
        }
        if (spec.preset == 15) {
            float timing = (v + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 37.5f;
            return new float[]{(float)Math.cos(timing) * 2 * amount, 0};
        }
        if (spec.preset == 14) {
            float timing = (v + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 18.75f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing * 2) * amount
            };
        }
        if (spec.preset == 13) {
            float timing = (1.6f * v + (int)spec.elapsed * .72f)
                * 0.004363323f;
            float amount = spec.strength * 37.5f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing + 2) * amount
            };
        }
        if (spec.preset == 12) {
            float timing = (v + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 3.75f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing + 1) * 2 * amount
            };
        }
        if (spec.preset == 10) {
            float timing = (v * 10 + (int)spec.elapsed * 1.44f) * 0.004363323f;
            float amount = spec.strength * 11.25f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing + 1) * amount
            };
        }
        if (spec.preset == 11) {
            float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
            float amount = spec.strength * 5.625f;
            return new float[]{
                (float)Math.cos(timing) * amount,
                (float)Math.cos(timing * 3 + 1) * 2 * amount
            };
        }
        // Generic branch for presets 2..8, with per-preset constants. Example: preset 7 has
        // yAmplitude 0 and xAmplitude 10, so edges move only sideways; preset 8 does the same in
        // the opposite direction.
        float xFrequency = spec.preset == 3 || spec.preset == 5 ? 2 : 1;
        float xOffset = spec.preset == 4 ? 10 : 1;
        float xAmplitude = spec.preset == 8 ? -10
            : spec.preset == 7 ? 10 : spec.preset == 6 ? 20 : 2;
        float yFrequency = spec.preset == 7 || spec.preset == 8 ? 0
            : spec.preset == 2 || spec.preset == 6 ? 2 : spec.preset == 4 ? 0 : 1;
        float yOffset = spec.preset == 4 || spec.preset == 7
            || spec.preset == 8 ? 0 : 1;
        float yAmplitude = spec.preset == 7 || spec.preset == 8 ? 0
            : spec.preset == 6 ? 20 : spec.preset == 4 ? 0 : 2;

        float timing = (v * 1.2f + (int)spec.elapsed * .72f) * 0.004363323f;
        float amount = spec.strength * (spec.preset == 6 ? .375f : 1.875f);
        return new float[]{
            (float)Math.cos(timing * xFrequency + xOffset) * xAmplitude * amount,
            (float)Math.cos(timing * yFrequency + yOffset) * yAmplitude * amount
        };
    }

    /**
     * Corners of one cell in the order top-left, top-right, bottom-left, bottom-right, each
     * shifted by the delta of its own edge. The right and bottom edges add a full cell size,
     * clipped only by the bitmap's total size.
     */
    static float[] sourceQuad(int width, int height, int column, int row, Spec spec) {
        float left = column * CELL_WIDTH, top = row * (float)spec.cellHeight();
        float right = left + Math.min(CELL_WIDTH, width), bottom = top + Math.min(spec.cellHeight(), height);
        float[] topDelta = delta(spec, top), bottomDelta = delta(spec, bottom);
        return new float[]{
            left + topDelta[0], top + topDelta[1],
            right + topDelta[0], top + topDelta[1],
            left + bottomDelta[0], bottom + bottomDelta[1],
            right + bottomDelta[0], bottom + bottomDelta[1],
        };
    }

    /**
     * Fills out with count*6 vertices of four floats (x, y, u, v) each, so it needs count*24
     * floats; transform must hold at least 16 values. Returns the vertex count.
     */
    static int write(FloatBuffer out, int width, int height, Spec spec,
                     float[] transform, float u1, float v1, float u2, float v2) {
        int count = cells(width, height, spec);
        if (transform.length < 16 || out.capacity() < count * 24) {
            throw new IllegalArgumentException("Invalid wave mesh buffers");
        }
        // clear() resets position and limit, so writing starts at zero whatever the buffer held;
        // flip() at the end readies it for reading.
        out.clear();
        int columns = (width + CELL_WIDTH - 1) / CELL_WIDTH;
        int rows = (height + spec.cellHeight() - 1) / spec.cellHeight();
        // Each row's bottom shift becomes the next row's top shift, so neighbouring rows share
        // exactly the same edge and no gaps open between them.
        float[] topShift = delta(spec, 0);
        for (int row = 0; row < rows; row++) {
            float top = row * (float)spec.cellHeight();
            float bottom = top + Math.min(spec.cellHeight(), height);
            float[] bottomShift = delta(spec, bottom);
            for (int column = 0; column < columns; column++) {
                float left = column * CELL_WIDTH;
                float right = left + Math.min(CELL_WIDTH, width);
                // Two triangles per cell, the displaced corners paired with undisplaced texture coordinates.
                vertex(out, left + topShift[0], top + topShift[1], left, top, width, height, transform, u1, v1, u2, v2);
                vertex(out, left + bottomShift[0], bottom + bottomShift[1], left, bottom, width, height, transform, u1, v1, u2, v2);
                vertex(out, right + topShift[0], top + topShift[1], right, top, width, height, transform, u1, v1, u2, v2);
                vertex(out, right + topShift[0], top + topShift[1], right, top, width, height, transform, u1, v1, u2, v2);
                vertex(out, left + bottomShift[0], bottom + bottomShift[1], left, bottom, width, height, transform, u1, v1, u2, v2);
                vertex(out, right + bottomShift[0], bottom + bottomShift[1], right, bottom, width, height, transform, u1, v1, u2, v2);
            }
            topShift = bottomShift;
        }
        out.flip();
        return count * 6;
    }

    /**
     * Normalizes the displaced point by the bitmap size and places it using three corners stored
     * at transform[0..1], [4..5] and [8..9]. The first is the origin, the third spans x and the
     * second spans y.
     */
    private static void vertex(FloatBuffer out, float x0, float y0, float u, float v, int width, int height,
                        float[] transform, float u1, float v1, float u2, float v2) {
        float sx = x0 / width, sy = y0 / height;
        float x = transform[0] + (transform[8] - transform[0]) * sx +
            (transform[4] - transform[0]) * sy;
        float y = transform[1] + (transform[9] - transform[1]) * sx +
            (transform[5] - transform[1]) * sy;
        // Texture coordinates use the undisplaced point, so the image is sampled normally while
        // the geometry is bent.
        out.put(x).put(y).put(u1 + (u2 - u1) * (u / width))
            .put(v1 + (v2 - v1) * (v / height));
    }

    /**
     * Validated wave inputs: preset, strength, and elapsed time in milliseconds.
     */
    static final class Spec {
        final int preset;
        final float strength;
        final long elapsed;

        Spec(int preset, float strength, long elapsed) {
            // Accepts presets 2..48 except 9, a finite strength in 0..1, and elapsed time within
            // the unsigned 32-bit range.
            if (preset < 2 || preset > 48 || preset == 9
                    || !Float.isFinite(strength) || strength < 0 || strength > 1
                    || elapsed < 0 || elapsed > 4294967295L) {
                throw new IllegalArgumentException("Unreviewed native wave preset/strength/phase");
            }
            this.preset = preset;
            this.strength = strength;
            this.elapsed = elapsed;
        }

        /**
         * A null object gives null. A missing preset defaults to 0 and a missing strength to NaN,
         * and the constructor rejects both.
         */
        static Spec from(JSONObject object) {
            if (object == null) return null;
            double rawTime = object.optDouble("elapsedMs", Double.NaN);
            // The clock must be present, finite and a whole number before it is narrowed to long.
            if (!Double.isFinite(rawTime) || rawTime != Math.floor(rawTime)) {
                throw new IllegalArgumentException("Invalid native wave clock");
            }
            return new Spec(object.optInt("preset", 0),
                (float)object.optDouble("strength", Double.NaN), (long)rawTime);
        }

        /**
         * Rows per cell; a smaller height means more rows and a smoother wave, at the cost of more
         * cells against the limits in cells().
         */
        int cellHeight() {
            if (preset >= 24 && preset <= 48) return BATCH_HEIGHT[preset - 24];
            if (preset == 13 || preset == 14 || preset == 18 || preset == 20) return 64;
            if (preset == 10) return 32;
            if (preset == 4 || preset == 5 || preset == 7 || preset == 8) return 128;
            return 256;
        }
    }
}
