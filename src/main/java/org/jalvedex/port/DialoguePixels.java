package org.jalvedex.port;

final class DialoguePixels {
    // Treats the brightest channel as coverage: alpha is scaled by it and the colour is normalised against it.
    static void removeBackdrop(int[] pixels) {
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index]; int red = color >>> 16 & 255; int green = color >>> 8 & 255; int blue = color & 255;
            // The floor of 1 avoids dividing by zero; a black pixel ends up fully transparent.
            int coverage = Math.max(red, Math.max(green, blue)); int scale = Math.max(1, coverage);
            int alpha = (int) Math.rint((color >>> 24) * coverage / 255.0) << 24;
            // For example, opaque (128, 64, 32) becomes alpha 128 with colour (255, 128, 64).
            pixels[index] = alpha | (int) Math.rint(red * 255.0 / scale) << 16 | (int) Math.rint(green * 255.0 / scale) << 8 | (int) Math.rint(blue * 255.0 / scale);
        }
    }

    private DialoguePixels() {}
}
