/*
 * Validates a sign-in challenge as an https URI on host s.team, then renders the unchanged string
 * as a sizePx-square QR bit matrix.
 */
package org.jalvedex.port;

import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Encodes a Steam QR sign-in challenge, accepting only https://s.team/ links. */
final class SteamQr {
    private SteamQr() {}

    static BitMatrix encode(String challenge, int sizePx) throws WriterException {
        Uri uri = Uri.parse(challenge);
        // Both parts must match exactly and case-sensitively, so any other challenge throws
        // IllegalArgumentException before encoding.
        if (!"https".equals(uri.getScheme()) || !"s.team".equals(uri.getHost()))
            throw new IllegalArgumentException("Invalid Steam QR challenge");
        return new QRCodeWriter().encode(challenge, BarcodeFormat.QR_CODE, sizePx, sizePx);
    }
}
