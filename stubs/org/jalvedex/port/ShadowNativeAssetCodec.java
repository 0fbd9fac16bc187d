/*
 * Stand-in for the image and text codecs of the native game engine (libwoh_android) behind NativeAssetCodec, as a
 * Robolectric shadow. It tells the game's own image formats from PNG and JPEG, decodes PNG and JPEG through
 * BitmapFactory and nothing else: the game's own images and Len-packed data fail with an IOException.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

// The shadow lives in the instrumented package but must stay as written.
@DoNotInstrument
@Implements(NativeAssetCodec.class)
public class ShadowNativeAssetCodec {
    @Implementation protected static void __staticInitializer__() {}

    @Implementation protected static Bitmap bitmap(byte[] primary, byte[] patch, BitmapFactory.Options options,
            Rect region) throws IOException {
        Bitmap image = decode(primary, options, region);
        if (patch == null || image == null) return image;
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(decode(patch, options, region), 0, 0, null);
        return result;
    }

    private static Bitmap decode(byte[] data, BitmapFactory.Options options, Rect region) throws IOException {
        if (image(data)) throw new IOException("The stand-in engine cannot decode the game's own image format");
        if (region == null) return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return BitmapRegionDecoder.newInstance(data, 0, data.length, false).decodeRegion(region, options);
    }

    /** The game's own formats by their magic, as HfaImageInfo reads them; PNG and JPEG are not. */
    @Implementation protected static boolean image(byte[] header) {
        String magic = new String(header, 0, Math.min(12, header.length), StandardCharsets.ISO_8859_1);
        return magic.equals("CompressedBG") || magic.startsWith("mrgd00");
    }

    @Implementation protected static byte[] lenzu(byte[] packed) throws IOException {
        throw new IOException("The stand-in engine cannot unpack Len-packed data");
    }
}
