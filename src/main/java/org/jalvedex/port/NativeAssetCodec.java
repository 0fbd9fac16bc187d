package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/** JNI facade of the engine's image and text codecs for the game's own formats. */
final class NativeAssetCodec {

    static {

        // Loaded once when the class initializes, as SteamChunkCodec loads it.
        System.loadLibrary("woh_android");

    }

    /** Decodes an image, with an optional patch image over it, optionally only a region of it. */
    static native Bitmap bitmap(byte[] primary, byte[] patch, BitmapFactory.Options options, Rect region);

    /** Whether a 16-byte header starts one of the game's own image formats (false for PNG and JPEG). */
    static native boolean image(byte[] header);

    static native byte[] lenzu(byte[] packed);

    private NativeAssetCodec() {}
}
