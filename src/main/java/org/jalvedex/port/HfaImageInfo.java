package org.jalvedex.port;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the size of a game image from its header alone. A .cbg starts with "CompressedBG" and
 * holds 16-bit width and height at 16 and 18. A .mzp is an "mrgd00" container (16-bit entry
 * count, 8-byte entries of sector offset, byte offset, sector count and byte count) whose first
 * entry starts with the 16-bit width and height.
 */
final class HfaImageInfo {
    static int[] read(HfaIndex.Entry entry) throws IOException {
        byte[] head = entry.prefix((int) Math.min(entry.length, 20));
        String magic = new String(head, 0, Math.min(12, head.length), StandardCharsets.ISO_8859_1);
        if (magic.equals("CompressedBG") && head.length >= 20) return new int[]{short16(head, 16), short16(head, 18)};
        if (magic.startsWith("mrgd00") && head.length >= 16) {
            int count = short16(head, 6);
            long start = 8L + count * 8L + short16(head, 8) * 2048L + short16(head, 10);
            byte[] size = entry.slice(start, 4).prefix(4);
            return new int[]{short16(size, 0), short16(size, 2)};
        }
        throw new IOException("Unsupported game image header");
    }

    private static int short16(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    private HfaImageInfo() {}
}
