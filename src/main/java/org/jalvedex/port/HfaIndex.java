/*
 * Builds a lookup from lower-cased resource name to the archive file and byte range holding it, by
 * parsing the directory at the head of each .hfa archive in a folder. directory() sorts the
 * archives and merges each read() result in order, so a name in a later archive replaces the same
 * name from an earlier one. An Entry holds only file, offset and length. Its read, prefix and
 * slice methods check the range, and the reading ones reopen the file on each call.
 */
package org.jalvedex.port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the directory of .hfa archives: a 12-byte signature, an entry count, then 128-byte entries
 * (96-byte NUL-padded name, offset and size) with data offsets counted from the end of the
 * directory. Names are keyed in lower case.
 */
final class HfaIndex {
    static final class Entry {
        final File file;
        final String name;
        final long offset;
        final long length;

        Entry(File file, String name, long offset, long length) {
            this.file = file;
            this.name = name;
            this.offset = offset;
            this.length = length;
        }

        /**
         * Refuses entries larger than max before allocating anything, then reads the whole entry
         * through prefix.
         */
        byte[] read(int max) throws IOException {
            if (length > max) throw new IOException("HFA resource budget: " + name);
            return prefix((int) length);
        }

        /** Exactly n leading bytes; a shorter entry throws. */
        byte[] prefix(int n) throws IOException {
            if (n > length) throw new IOException("HFA resource too short: " + name);
            byte[] value = new byte[n];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                // The range is checked against the file's current length, so a file that has
                // shrunk since indexing fails here instead of reading past its end.
                if (!AssetBounds.range(offset, length, input.length())) throw new IOException("HFA resource outside file");
                input.seek(offset);
                input.readFully(value);
            }
            return value;
        }

        Entry slice(long start, long count) throws IOException {
            if (!AssetBounds.range(start, count, length)) throw new IOException("HFA slice outside resource");
            // The slice stays in the same file, offset from this entry's start; for example, start
            // 8 in an entry at 1000 gives an entry at 1008.
            return new Entry(file, name, offset + start, count);
        }
    }

    /** Every *.hfa in the folder, sorted by file name. */
    static LinkedHashMap<String, Entry> directory(File folder) throws IOException {
        File[] archives = folder.listFiles(child -> child.isFile()
                && child.getName().toLowerCase(Locale.ROOT).endsWith(".hfa"));
        if (archives == null) throw new IOException("Cannot list game archives");
        Arrays.sort(archives);
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        for (File archive : archives) entries.putAll(read(archive));
        return entries;
    }

    static Map<String, Entry> read(File archive) throws IOException {
        Map<String, Entry> entries = new LinkedHashMap<>();
        try (RandomAccessFile input = new RandomAccessFile(archive, "r")) {
            byte[] header = new byte[16];
            input.readFully(header);
            // The count at byte 12 sizes the directory, and entry data offsets count from base,
            // just after it; for example, 3 entries give base 16 + 384 = 400.
            long count = unsigned(header, 12);
            long base = 16 + count * 128;
            // Counts above 2^24, or a directory reaching past the file's end, are rejected before
            // the directory buffer is allocated.
            if (count > 1 << 24 || base > input.length()) throw new IOException("HFA directory outside file");
            byte[] directory = new byte[(int) (count * 128)];
            input.readFully(directory);
            for (int index = 0; index < count; index++) {
                int at = index * 128;
                int end = at;
                while (end < at + 96 && directory[end] != 0) end++;
                String name = new String(directory, at, end - at, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                long offset = unsigned(directory, at + 96), length = unsigned(directory, at + 100);
                if (!AssetBounds.range(base + offset, length, input.length())) throw new IOException("HFA entry outside file: " + name);
                entries.put(name, new Entry(archive, name, base + offset, length));
            }
        }
        return entries;
    }

    /** Unsigned 32-bit little-endian value at the offset. */
    static long unsigned(byte[] data, int offset) {
        return SlotSaveMetadata.u32(data, offset);
    }

    private HfaIndex() {}
}
