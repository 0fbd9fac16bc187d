/*
 * Checks a save file and pulls out what a slot listing needs: its size, its modified time, the
 * SHA-256 of the whole file and a short preview of one embedded text field. read checks a 16-byte
 * header, then walks the payload with Reader. Reader bounds every length-prefixed field and count,
 * and tracks the bytes left against the length the header declares. Skipped bytes are still read,
 * so the payload CRC32 and the file digest cover every byte. A malformed field, a checksum
 * mismatch, trailing data or a change to the file during the read all end in IOException.
 */
package org.jalvedex.port;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

final class SlotSaveMetadata {
    /**
     * sha256 holds lowercase hex, and text holds the cleaned preview rather than the raw field.
     */
    final long modified, size;
    final String sha256, text;

    SlotSaveMetadata(long modified, long size, String sha256, String text) {
        this.modified = modified;
        this.size = size;
        this.sha256 = sha256;
        this.text = text;
    }

    static SlotSaveMetadata read(File file) throws IOException {
        // Captured first and compared again at the end, so a file rewritten mid-read is rejected.
        final long size = file.length(), modified = file.lastModified();
        // Rejects sizes below 16 bytes, the header alone, and above 64 MiB before opening the
        // file.
        if (size < 16 || size > 64L * 1024 * 1024) throw new IOException("Invalid save size");
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest wraps the raw file stream, so the SHA-256 covers header and payload; the
            // CRC below wraps only the payload.
            try (DigestInputStream digestIn = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)), digest)) {
                // Header: 8-byte magic, payload length, payload CRC32.
                final byte[] header = new byte[16];
                readFully(digestIn, header);
                // The declared length is little-endian unsigned and must equal everything after
                // the header; e.g. a 1000-byte file must declare 984.
                if (!new String(header, 0, 8, StandardCharsets.US_ASCII).equals("WOHSAVE2") || u32(header, 8) != size - 16)
                    throw new IOException("Invalid save header");
                final CRC32 crc = new CRC32();
                // The Reader's budget is the declared payload length, so no field can read past
                // it.
                final Reader reader = new Reader(new CheckedInputStream(digestIn, crc), size - 16);
                // Walks the fixed payload layout with a size limit per field; every blob except
                // the text one is skipped.
                reader.blob(32 * 1024 * 1024, false);
                // Each of up to 128 records holds 8 bytes, three blobs of at most 1 MiB, then 60
                // bytes.
                for (int i = reader.count(128); i > 0; i--) {
                    reader.skip(8);
                    reader.blob(1024 * 1024, false);
                    reader.blob(1024 * 1024, false);
                    reader.blob(1024 * 1024, false);
                    reader.skip(15 * 4);
                }
                for (int i = reader.count(128); i > 0; i--) {
                    reader.blob(1024 * 1024, false);
                    reader.blob(1024 * 1024, false);
                    reader.skip(12);
                }
                for (int i = reader.count(512); i > 0; i--) reader.blob(1024 * 1024, false);
                // The only field kept, decoded as UTF-8 and at most 1 MiB.
                final String text = new String(reader.blob(1024 * 1024, true), StandardCharsets.UTF_8);
                reader.skip(8);
                reader.blob(1024 * 1024, false);
                // The payload must be used up exactly, the stream must then be at end of file, and
                // the CRC over the payload must match the header's value at offset 12.
                if (reader.remaining != 0 || digestIn.read() != -1 || crc.getValue() != u32(header, 12))
                    throw new IOException("Invalid save checksum or trailing data");
                if (file.length() != size || file.lastModified() != modified)
                    throw new IOException("Save changed during read");
                return new SlotSaveMetadata(modified, size, hex(digest.digest()), preview(text));
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    static String preview(String value) {
        String clean = value.length() > 4000 ? value.substring(0, 4000) : value;
        clean = clean.replaceAll("<([^<>|]+)\\|[^<>]*>", "$1")
                .replaceAll("(?i)</?i[^>]*>|(?i)<fr[^>]*>", "")
                .replaceAll("@[oirx]", "").replaceAll("\\s+", " ").trim();
        // Counts code points rather than chars so surrogate pairs are not split; text over 140
        // code points is cut and gets an ellipsis.
        return clean.codePointCount(0, clean.length()) > 140
                ? clean.substring(0, clean.offsetByCodePoints(0, 140)) + "…" : clean;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; e.g. bytes 0x0a, 0xff give "0aff".
     */
    static String hex(byte[] value) {
        final StringBuilder result = new StringBuilder(value.length * 2);
        for (byte b : value) {
            result.append(Character.forDigit((b >>> 4) & 15, 16));
            result.append(Character.forDigit(b & 15, 16));
        }
        return result.toString();
    }

    /**
     * Little-endian unsigned 32-bit value held in a long, so values above 2^31 stay positive; e.g.
     * bytes 10 00 00 00 give 16.
     */
    static long u32(byte[] b, int i) {
        return (b[i] & 0xffL) | ((b[i + 1] & 0xffL) << 8) | ((b[i + 2] & 0xffL) << 16) | ((b[i + 3] & 0xffL) << 24);
    }

    private static void readFully(InputStream in, byte[] value) throws IOException {
        // read may return fewer bytes than asked, so it loops until the array is full; an early
        // end of stream raises EOFException.
        for (int offset = 0; offset < value.length; ) {
            int read = in.read(value, offset, value.length - offset);
            if (read < 0) throw new EOFException();
            offset += read;
        }
    }

    private static final class Reader {
        private final InputStream input;
        private final byte[] scratch = new byte[8192];
        /**
         * Payload bytes not yet consumed; every read and skip checks against it first.
         */
        long remaining;

        Reader(InputStream input, long remaining) {
            this.input = input;
            this.remaining = remaining;
        }

        long number() throws IOException {
            final byte[] value = new byte[4];
            bytes(value);
            return u32(value, 0);
        }

        /**
         * Counts are unsigned, so only the upper limit needs checking, and the cast to int cannot
         * overflow after it.
         */
        int count(int maximum) throws IOException {
            final long value = number();
            if (value > maximum) throw new IOException("Invalid save count");
            return (int) value;
        }

        /**
         * Reads a 4-byte length and then that many bytes; a field that is not kept is skipped and
         * returns an empty array.
         */
        byte[] blob(int maximum, boolean keep) throws IOException {
            final long size = number();
            if (size > maximum) throw new IOException("Invalid save field");
            if (!keep) {
                skip(size);
                return new byte[0];
            }
            byte[] result = new byte[(int) size];
            bytes(result);
            return result;
        }

        void bytes(byte[] value) throws IOException {
            // Checked before reading, so a field claiming more than the payload has left fails
            // without reading it.
            if (value.length > remaining) throw new EOFException();
            readFully(input, value);
            remaining -= value.length;
        }

        /**
         * Reads into scratch rather than skipping, so skipped bytes still pass through the CRC and
         * the digest; a negative count or one past remaining raises EOFException.
         */
        void skip(long count) throws IOException {
            if (count < 0 || count > remaining) throw new EOFException();
            remaining -= count;
            while (count > 0) {
                int read = input.read(scratch, 0, (int) Math.min(count, scratch.length));
                if (read < 0) throw new EOFException();
                count -= read;
            }
        }
    }
}
