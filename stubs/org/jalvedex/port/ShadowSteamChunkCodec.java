/*
 * Stand-in for the VZip chunk decoder of the native library (libwoh_android) behind SteamChunkCodec, as a Robolectric
 * shadow: it reads the VZip container and hands the LZMA stream in it to org.tukaani:xz.
 */
package org.jalvedex.port;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.tukaani.xz.LZMAInputStream;

// The shadow lives in the instrumented package but must stay as written.
@DoNotInstrument
@Implements(SteamChunkCodec.class)
public class ShadowSteamChunkCodec {
    @Implementation protected static void __staticInitializer__() {}

    /**
     * input[0, inputLength) is "VZa", a 4-byte stamp, the LZMA properties byte and 4-byte dictionary size, the LZMA
     * data, then the CRC32 and size of the output and "zv" (all little-endian). Returns the bytes written to output.
     */
    @Implementation protected static int decodeVzip(byte[] input, int inputLength, byte[] output) throws IOException {
        if (inputLength < 22 || inputLength > input.length || input[0] != 'V' || input[1] != 'Z' || input[2] != 'a'
                || input[inputLength - 2] != 'z' || input[inputLength - 1] != 'v')
            throw new IOException("Invalid VZip chunk");
        ByteBuffer footer = ByteBuffer.wrap(input, inputLength - 10, 8).order(ByteOrder.LITTLE_ENDIAN);
        int crc = footer.getInt(), size = footer.getInt();
        if (size < 0 || size > output.length) throw new IOException("VZip chunk does not fit its buffer");
        int dictionary = ByteBuffer.wrap(input, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        try (DataInputStream lzma = new DataInputStream(new LZMAInputStream(
                new ByteArrayInputStream(input, 12, inputLength - 22), size, input[7], dictionary))) {
            lzma.readFully(output, 0, size);
        }
        CRC32 check = new CRC32();
        check.update(output, 0, size);
        if ((int) check.getValue() != crc) throw new IOException("VZip chunk checksum mismatch");
        return size;
    }
}
