package org.jalvedex.port;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * The game's 64-bit Windows executable, pinned by its SHA-256: bytes by RVA through the section
 * table, strings by virtual address, and resources from the resource directory.
 */
final class SteamPe {
    private final byte[] image;
    private final long base;
    private final int sections, sectionCount, resources;

    SteamPe(File exe, String sha256) throws Exception {
        image = Files.readAllBytes(exe.toPath());
        if (!SteamResources.sha(image).equals(sha256)) throw new IOException("Unsupported Steam game version");
        int pe = (int) at(0x3C, 4);
        if (at(pe, 4) != 0x4550 || at(pe + 24, 2) != 0x20B) throw new IOException("Invalid game executable");
        sectionCount = (int) at(pe + 6, 2);
        sections = pe + 24 + (int) at(pe + 20, 2);
        base = at(pe + 48, 8);
        resources = (int) at(pe + 24 + 112 + 2 * 8, 4);
    }

    /** Bytes at an RVA; the range must lie in one section's stored data. */
    byte[] rva(int rva, int length) throws IOException {
        for (int index = 0; index < sectionCount; index++) {
            int header = sections + index * 40;
            long start = at(header + 12, 4), stored = at(header + 16, 4), file = at(header + 20, 4);
            if (rva >= start && length >= 0 && rva - start + length <= stored && file + stored <= image.length)
                return Arrays.copyOfRange(image, (int) (file + rva - start), (int) (file + rva - start) + length);
        }
        throw new IOException("Executable address outside image");
    }

    /** Unsigned little-endian value of width bytes. */
    long integer(int rva, int width) throws IOException {
        return little(rva(rva, width), 0, width);
    }

    /** A NUL-terminated string at a virtual address, lower-cased unless keepCase. */
    String string(long va, boolean keepCase) throws IOException {
        if (va < base || va - base > Integer.MAX_VALUE) throw new IOException("Executable string outside image");
        StringBuilder value = new StringBuilder();
        for (int rva = (int) (va - base); ; rva++) {
            int character = (int) integer(rva, 1);
            if (character == 0) break;
            if (value.length() >= 4096) throw new IOException("Executable string budget");
            value.append((char) character);
        }
        return keepCase ? value.toString() : value.toString().toLowerCase(Locale.ROOT);
    }

    /** The first language of a resource with a named type and a numeric id. */
    byte[] resource(String type, int id) throws IOException {
        return resource(type, 0, id);
    }

    /** The 256-entry colour table of 8-bit bitmap resource n, as RGB triples. */
    byte[] palette(int index) throws IOException {
        byte[] bitmap = resource(null, 2, index);
        if (bitmap.length < 40 + 1024 || little(bitmap, 14, 2) != 8) throw new IOException("Invalid executable palette");
        int table = (int) HfaIndex.unsigned(bitmap, 0);
        if (table < 40 || table + 1024 > bitmap.length) throw new IOException("Invalid executable palette");
        byte[] rgb = new byte[768];
        for (int colour = 0; colour < 256; colour++) {
            rgb[colour * 3] = bitmap[table + colour * 4 + 2];
            rgb[colour * 3 + 1] = bitmap[table + colour * 4 + 1];
            rgb[colour * 3 + 2] = bitmap[table + colour * 4];
        }
        return rgb;
    }

    /** The metadata code of this executable lies in a protected section, and no decoder exists here. */
    void decodeMetadataCode() throws IOException {
        throw new IOException("Protected (encrypted) code section of the game executable cannot be decoded: no decoder");
    }

    private byte[] resource(String name, int type, int id) throws IOException {
        if (resources == 0) throw new IOException("Executable has no resources");
        int languages = child(child(resources, name, type), null, id);
        // Level three: the first language entry points to a data entry (RVA, size).
        long target = integer(languages + 20, 4);
        if (integer(languages + 12, 2) + integer(languages + 14, 2) == 0 || (target & 0x80000000L) != 0)
            throw new IOException("Invalid executable resource tree");
        int data = resources + (int) target;
        return rva((int) integer(data, 4), (int) integer(data + 4, 4));
    }

    /** The RVA of the subdirectory that a resource directory names, by name or else by id. */
    private int child(int directory, String name, int id) throws IOException {
        int total = (int) (integer(directory + 12, 2) + integer(directory + 14, 2));
        for (int index = 0; index < total; index++) {
            long key = integer(directory + 16 + index * 8, 4), target = integer(directory + 20 + index * 8, 4);
            boolean match;
            if ((key & 0x80000000L) != 0) {
                int text = resources + (int) (key & 0x7fffffff);
                byte[] chars = rva(text + 2, (int) integer(text, 2) * 2);
                match = name != null && name.equalsIgnoreCase(new String(chars, StandardCharsets.UTF_16LE));
            } else match = name == null && key == id;
            if (match) {
                if ((target & 0x80000000L) == 0) throw new IOException("Invalid executable resource tree");
                return resources + (int) (target & 0x7fffffff);
            }
        }
        throw new IOException("Executable resource missing");
    }

    private long at(int offset, int width) throws IOException {
        if (offset < 0 || offset + width > image.length) throw new IOException("Invalid game executable");
        return little(image, offset, width);
    }

    private static long little(byte[] data, int offset, int width) {
        long result = 0;
        for (int index = width - 1; index >= 0; index--) result = result << 8 | (data[offset + index] & 0xff);
        return result;
    }
}
