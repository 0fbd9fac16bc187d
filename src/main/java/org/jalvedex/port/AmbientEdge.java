/*
 * Supplies the pixel math for a blurred edge effect. rect snaps a float region to whole, clamped
 * pixels and bounds turns that region into normalised, bottom-up texture coordinates inset by half
 * a pixel. blurSize picks a downscaled working size for a given blur amount, and nextSize steps a
 * size down by halves toward it.
 */
package org.jalvedex.port;

final class AmbientEdge {
    /**
     * The first weight plus twice each of the other four sums to about 1, as for a nine-tap kernel
     * mirrored around its centre.
     */
    static final float[] WEIGHTS = {
            0.22702703f, 0.19459459f, 0.12162162f,
            0.05405405f, 0.01621622f
    };

    static float[] bounds(int imageWidth, int imageHeight, float left, float top,
                          float right, float bottom) {
        int[] rect = rect(imageWidth, imageHeight, left, top, right, bottom);
        float width = imageWidth;
        float height = imageHeight;
        // The y values use imageHeight minus the pixel row, so row 0 maps near 1. For width 100
        // and rect[0] 10, the left bound is 10.5 / 100 = 0.105.
        return new float[] {
                (rect[0] + 0.5f) / width,
                (imageHeight - rect[3] + 0.5f) / height,
                (rect[2] - 0.5f) / width,
                (imageHeight - rect[1] - 0.5f) / height
        };
    }

    static int[] rect(int imageWidth, int imageHeight, float left, float top,
                      float right, float bottom) {
        int[] rect = new int[4];
        rect[0] = Math.max(0, Math.min(imageWidth - 1, (int)Math.floor(left + 0.501f)));
        // The right and bottom edges are kept at least one pixel past left and top, so the region
        // is never empty. For example, left 10.2 floors to 10 and right 50.7 ceils to 51.
        rect[2] = Math.max(rect[0] + 1, Math.min(imageWidth, (int)Math.ceil(right - 0.501f)));
        rect[1] = Math.max(0, Math.min(imageHeight - 1, (int)Math.floor(top + 0.501f)));
        rect[3] = Math.max(rect[1] + 1, Math.min(imageHeight, (int)Math.ceil(bottom - 0.501f)));
        return rect;
    }

    static int[] blurSize(int imageWidth, int imageHeight, int blurAmount) {
        if (blurAmount <= 0) return new int[] {imageWidth, imageHeight};
        int softness = Math.min(100, blurAmount);
        // For 1000x800 at blur 100, 800 * 0.0008 * 100 / 1.7 ≈ 37.65 beats 1000 / 512, giving
        // 27x21. The second term keeps the longer side near 512 or less.
        float downscale = Math.max(
                Math.max(1f, Math.min(imageWidth, imageHeight) * 0.0008f * softness / 1.7f),
                Math.max(imageWidth, imageHeight) / 512f);
        int width = Math.max(1, Math.round(imageWidth / downscale));
        int height = Math.max(1, Math.round(imageHeight / downscale));
        return new int[] {width, height};
    }

    static int nextSize(int currentSize, int targetSize) {
        // The size halves, rounding up, but never drops below the target: 27 with target 5 gives
        // 14.
        return Math.max(targetSize, (currentSize + 1) / 2);
    }
}
