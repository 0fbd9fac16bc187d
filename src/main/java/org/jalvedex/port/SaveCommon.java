/*
 * Reads, checks, merges and rewrites three small progress registries, each wrapped in a
 * checksummed binary container. merge unwraps the imported file and the optional local file with
 * payload, hands both payloads to a per-name merger (shared, seen or trophies), and wraps the
 * merged bytes again with container. Each merger parses its input strictly and throws IOException
 * on any malformed field, so validate can check an import by merging it with nothing. Flags, image
 * names and trophy IDs from either side are kept, while shared variables follow the rules in
 * shared.
 */
package org.jalvedex.port;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;

/** Shared value-aware merge for the small whitelisted progress registries. */
final class SaveCommon {
    /**
     * The same three names merge dispatches on; merge compares against its own literals, so a name
     * added here also needs a branch there.
     */
    static final List<String> NAMES = Arrays.asList(
        "shared.whp", "seen-images.whp", "trophies.whp");

    private SaveCommon() {}

    /**
     * Both containers are unwrapped before either payload is parsed, so a bad container on either
     * side throws before any merge work. A null existingFile means there is no local copy, and the
     * imported content is parsed and rebuilt on its own.
     */
    static byte[] merge(String name, byte[] existingFile, byte[] importedFile) throws IOException {
        byte[] imported = payload(importedFile);
        byte[] existing = existingFile == null ? null : payload(existingFile);
        byte[] result;
        if (name.equals("shared.whp")) result = shared(existing, imported);
        else if (name.equals("seen-images.whp")) result = seen(existing, imported);
        else if (name.equals("trophies.whp")) result = trophies(existing, imported);
        else throw new IOException("Unknown progress registry");
        return container(result);
    }

    /**
     * Runs the full parse and rebuild without a local side and discards the result; it returns
     * normally only when every layer of the file is well formed.
     */
    static void validate(String name, byte[] importedFile) throws IOException {
        merge(name, null, importedFile);
    }

    /**
     * Little-endian layout: 8-byte magic, an int equal to the file length minus 16, an int CRC32
     * of every byte from offset 16 on, seven zero ints, an int payload size, then the payload,
     * giving a 48-byte header. A 58-byte file, for example, must hold 42 at offset 8 and 10 at
     * offset 44.
     */
    static byte[] payload(byte[] file) throws IOException {
        try {
            // A valid container must at least contain its header and protect it against hostile sizes.
            if (file.length < 48 || file.length > 16 + 16 + 16 + 1_048_576)
                throw new IOException("Invalid progress size");
            ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[8];
            in.get(magic);
            CRC32 crc = new CRC32();
            // The checksum covers the reserved fields, the size field and the payload, but not the
            // magic, length or checksum fields.
            crc.update(file, 16, file.length - 16);
            if (!Arrays.equals(magic, "WOHSAVE2".getBytes(StandardCharsets.US_ASCII))
                || in.getInt() != file.length - 16 || Integer.toUnsignedLong(in.getInt()) != crc.getValue())
                throw new IOException("Invalid progress checksum");
            for (int i = 0; i < 7; i++) if (in.getInt() != 0)
                throw new IOException("Unexpected progress container fields");
            int size = in.getInt();
            // The size must account for every remaining byte, so trailing data or a short payload
            // is rejected rather than ignored.
            if (size != in.remaining()) throw new IOException("Invalid progress payload");
            byte[] payload = new byte[size];
            in.get(payload);
            return payload;
        } catch (BufferUnderflowException | NegativeArraySizeException error) {
            throw new IOException("Truncated progress file", error);
        }
    }

    /**
     * Mirrors payload: it writes the header with a zero checksum placeholder, computes CRC32 from
     * offset 16 to the end, then stores it at offset 12 with an absolute put.
     */
    static byte[] container(byte[] payload) throws IOException {
        if (payload.length > 1_048_576) throw new IOException("Progress payload too large");
        ByteBuffer out = ByteBuffer.allocate(48 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("WOHSAVE2".getBytes(StandardCharsets.US_ASCII))
            .putInt(32 + payload.length).putInt(0);
        for (int i = 0; i < 7; i++) out.putInt(0);
        out.putInt(payload.length).put(payload);
        CRC32 crc = new CRC32();
        crc.update(out.array(), 16, out.capacity() - 16);
        out.putInt(12, (int) crc.getValue());
        return out.array();
    }

    /**
     * Arrays grow to the longer side, missing entries count as zero, and every flag is ORed. When
     * both sides are pristine (a missing local copy counts as pristine), the generation restarts
     * at 1; otherwise it is one above the larger generation, so 4 and 9 give 10.
     */
    private static byte[] shared(byte[] sourceBytes, byte[] importedBytes) throws IOException {
        Shared imported = new Shared(importedBytes);
        Shared source = sourceBytes == null ? null : new Shared(sourceBytes);
        boolean importedFresh = pristine(imported);
        boolean sourceFresh = source == null || pristine(source);
        boolean copy = importedFresh && sourceFresh;
        int variableCount = Math.max(imported.variables.length,
            source == null ? 0 : source.variables.length);
        int flagCount = Math.max(imported.flags.length,
            source == null ? 0 : source.flags.length);
        // The 26 header bytes are 10 for the magic, 8 for the generation, and 4 each for the two
        // counts.
        ByteBuffer out = ByteBuffer.allocate(26 + variableCount * 4 + flagCount)
            .order(ByteOrder.LITTLE_ENDIAN);
        long generation = copy ? 1 : 1L +
            Math.max(imported.generation, source == null ? 0 : source.generation);
        out.put("WOHSHARED1".getBytes(StandardCharsets.US_ASCII))
            .putLong(generation).putInt(variableCount).putInt(flagCount);
        // Variable 26 is combined from both sides; otherwise a used local copy keeps its own values.
        boolean localInUse = source != null && !sourceFresh;
        for (int i = 0; i < variableCount; i++) {
            int value = i < imported.variables.length ? imported.variables[i] : 0;
            int sourceValue = source != null && i < source.variables.length
                ? source.variables[i] : 0;
            // For example, imported 0b01 and local 0b10 give 0b11 for variable 26. With a local
            // copy in use, variable 5 with 3 imported and 7 local gives 7, and indexes past the
            // local array keep the imported value.
            if (i == 26) value |= sourceValue;
            else if (localInUse && i < source.variables.length) value = sourceValue;
            out.putInt(value);
        }
        for (int i = 0; i < flagCount; i++) {
            byte importedFlag = i < imported.flags.length ? imported.flags[i] : 0;
            byte sourceFlag = source != null && i < source.flags.length ? source.flags[i] : 0;
            out.put((byte) (importedFlag | sourceFlag));
        }
        return out.array();
    }

    /**
     * Pristine only if flag 321 exists and is 1 and every other flag and every variable is zero; a
     * flag array of 321 or fewer entries is never pristine.
     */
    private static boolean pristine(Shared shared) {
        if (shared.flags.length <= 321 || shared.flags[321] != 1) return false;
        for (int value : shared.variables) if (value != 0) return false;
        for (int i = 0; i < shared.flags.length; i++)
            if (i != 321 && shared.flags[i] != 0) return false;
        return true;
    }

    /**
     * Writes the union of both image sets in TreeSet order, one quoted name per line after the
     * header. Backslashes and quotes are escaped, so seen reads the output back unchanged.
     */
    private static byte[] seen(byte[] sourceBytes, byte[] importedBytes)
            throws IOException {
        TreeSet<String> result = seen(importedBytes);
        if (sourceBytes != null) result.addAll(seen(sourceBytes));
        StringBuilder out = new StringBuilder("WOHSEEN1\n");
        for (String path : result)
            out.append('"').append(path.replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\"\n");
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Names are quoted and separated by any whitespace, and a backslash makes the next character
     * literal. Each name must be non-empty, at most 4096 characters and 4096 UTF-8 bytes, and free
     * of "..", slashes, backslashes, colons and control characters. One bad name rejects the whole
     * registry, while repeated names collapse in the set.
     */
    static TreeSet<String> seen(byte[] data) throws IOException {
        String text = utf8(data);
        if (!text.startsWith("WOHSEEN1\n")) throw new IOException("Invalid image registry");
        TreeSet<String> result = new TreeSet<>();
        // Skips the 9 characters of the header, including its newline.
        int position = 9;
        while (position < text.length()) {
            while (position < text.length()
                && Character.isWhitespace(text.charAt(position))) position++;
            if (position == text.length()) break;
            if (text.charAt(position++) != '"')
                throw new IOException("Invalid quoted image name");
            StringBuilder path = new StringBuilder();
            boolean closed = false;
            while (position < text.length()) {
                char current = text.charAt(position++);
                if (current == '"') { closed = true; break; }
                if (current == '\\') {
                    if (position == text.length()) throw new IOException("Invalid image escape");
                    current = text.charAt(position++);
                }
                path.append(current);
                // Stops growth as soon as the name passes 4096 characters, before the byte-length
                // check below.
                if (path.length() > 4096) throw new IOException("Image name too long");
            }
            String name = path.toString();
            if (!closed || name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 4096
                || name.contains("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf(':') >= 0 || name.codePoints().anyMatch(c -> c < 32))
                throw new IOException("Invalid image name");
            result.add(name);
        }
        return result;
    }

    private static byte[] trophies(byte[] sourceBytes, byte[] importedBytes)
            throws IOException {
        TreeSet<Integer> result = trophies(importedBytes);
        if (sourceBytes != null) result.addAll(trophies(sourceBytes));
        StringBuilder out = new StringBuilder("WOHTROPHY1 ");
        out.append(result.size()).append('\n');
        for (int id : result) out.append(id).append('\n');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * After trimming, the tokens must be the magic, a count from 0 to 26 and exactly that many
     * IDs, each from 1 to 26 and not repeated. Any whitespace separates tokens, and a non-numeric
     * token becomes an IOException.
     */
    static TreeSet<Integer> trophies(byte[] data) throws IOException {
        try {
            String[] token = utf8(data).trim().split("\\s+");
            if (token.length < 2 || !token[0].equals("WOHTROPHY1"))
                throw new IOException("Invalid trophy registry");
            int count = Integer.parseInt(token[1]);
            if (count < 0 || count > 26 || token.length != count + 2)
                throw new IOException("Invalid trophy count");
            TreeSet<Integer> result = new TreeSet<>();
            for (int i = 2; i < token.length; i++) {
                int id = Integer.parseInt(token[i]);
                if (id < 1 || id > 26 || !result.add(id))
                    throw new IOException("Invalid trophy ID");
            }
            return result;
        } catch (NumberFormatException error) {
            throw new IOException("Invalid trophy value", error);
        }
    }

    /**
     * Malformed UTF-8 raises CharacterCodingException, which is an IOException, instead of being
     * replaced.
     */
    private static String utf8(byte[] data) throws IOException {
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data)).toString();
    }

    /**
     * Parsed WOHSHARED1 payload: a positive generation below Long.MAX_VALUE, 1 to 4096
     * little-endian int variables and 1 to 16384 flag bytes, each 0 or 1.
     */
    static final class Shared {
        final long generation;
        final int[] variables;
        final byte[] flags;

        Shared(byte[] data) throws IOException {
            try {
                ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                byte[] magic = new byte[10];
                in.get(magic);
                generation = in.getLong();
                int variables = in.getInt();
                int flags = in.getInt();
                // The byte count must match exactly; with at most 4096 variables, the
                // multiplication cannot overflow.
                if (!Arrays.equals(magic, "WOHSHARED1".getBytes(StandardCharsets.US_ASCII))
                    || generation <= 0 || generation == Long.MAX_VALUE || variables < 1
                    || variables > 4096 || flags < 1 || flags > 16384
                    || in.remaining() != variables * 4 + flags)
                    throw new IOException("Invalid shared progress");
                this.variables = new int[variables];
                for (int i = 0; i < variables; i++) this.variables[i] = in.getInt();
                this.flags = new byte[flags];
                in.get(this.flags);
                for (byte value : this.flags) if (value != 0 && value != 1)
                    throw new IOException("Invalid shared flag");
            } catch (BufferUnderflowException error) {
                throw new IOException("Truncated shared progress", error);
            }
        }
    }
}
