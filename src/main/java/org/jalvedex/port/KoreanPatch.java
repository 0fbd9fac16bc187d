/*
 * Imports and applies a Korean patch. unpack extracts four required files from a ZIP, checking
 * sizes and SHA-256 hashes within entry and expansion budgets. members indexes the three extracted
 * .dat volumes through HfaIndex and maps renamed ".new" entries to real resource names. menuTable
 * finds a UTF-8 CSV catalogue inside a runtime byte array and appends one Korean line per key to a
 * text table, with csv doing the parsing. All methods are static and share no state.
 */
package org.jalvedex.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class KoreanPatch {
    /**
     * Profiles must list exactly jalvedex_kr.dll and jalvedex_kr1 to kr3.dat, case-insensitively and
     * without duplicates. Each listed file found in the ZIP is written to the directory and must
     * match its profile's size and SHA-256. Other entries are read and discarded.
     */
    static void unpack(InputStream source, File directory, JSONArray profiles, Progress progress)
                throws Exception {
        // Keys are the lowercased names, so a second profile differing only in case makes put
        // return the first and is rejected as a duplicate.
        Map<String, JSONObject> expected = new HashMap<>();
        long totalSize = 0;
        for (int index = 0; index < profiles.length(); ++index) {
            JSONObject profile = profiles.getJSONObject(index);
            String name = profile.getString("name").toLowerCase(Locale.ROOT);
            if (!name.matches("jalvedex_(kr\\.dll|kr[123]\\.dat)")
                        || expected.put(name, profile) != null) {
                throw new IOException("Invalid patch profile");
            }
            // The sum of declared sizes drives both progress reporting and the expansion budget.
            totalSize += profile.getLong("bytes");
        }
        // The pattern admits only four distinct names, so a size of four means every required file
        // is listed.
        if (expected.size() != 4) throw new IOException("Incomplete patch profile");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create patch directory");
        }
        Set<String> installed = new HashSet<>();
        byte[] buffer = new byte[1024 * 1024];
        try (ZipInputStream zip = new ZipInputStream(source, StandardCharsets.UTF_8)) {
            long completed = 0;
            long expandedSize = 0;
            int entries = 0;
            long reported = 0;
            // Unlisted entries are still streamed, into a discarding sink, so they count toward
            // the entry and expansion budgets.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (++entries > 100_000) throw new IOException("Patch ZIP entry budget");
                String slash = entry.getName().replace('\\', '/');
                // Entries match on their last path component, lowercased. Example:
                // "Patch\JALVEDEX_KR1.DAT" matches jalvedex_kr1.dat.
                String entryName = slash.substring(slash.lastIndexOf('/') + 1)
                            .toLowerCase(Locale.ROOT);
                JSONObject profile = expected.get(entryName);
                if (entry.isDirectory()) { zip.closeEntry(); continue; }
                // An unlisted entry may expand to at most 4 GiB; a listed one may not exceed its
                // profile size.
                long entrySize = profile == null ? 4294967296L
                            : profile.getLong("bytes");
                // A negative size means the ZIP header did not state one; the streamed byte count
                // is then checked after the entry is read.
                if (profile != null && entry.getSize() >= 0
                            && entry.getSize() != entrySize) {
                    throw new IOException("Unsupported patch file size: " + entryName);
                }
                MessageDigest digest = profile == null
                            ? null : MessageDigest.getInstance("SHA-256");
                // A repeated listed entry is still hashed and checked but not written again and
                // not added to completed, so progress cannot pass totalSize.
                boolean completedTarget = installed.contains(entryName);
                long uncompressed = 0;
                try (OutputStream target = profile == null || completedTarget
                            ? new OutputStream() {
                                @Override public void write(int value) {}
                                @Override public void write(byte[] source, int offset, int count) {}
                            } : new FileOutputStream(new File(directory,
                            entryName))) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Patch import canceled");
                        }
                        uncompressed += count;
                        expandedSize += count;
                        // The budget covers all entries together and is the larger of 8 GiB and
                        // three times the declared total.
                        long expansionBudget = Math.max(
                                    8589934592L, totalSize * 3);
                        if (uncompressed > entrySize || expandedSize > expansionBudget) {
                            throw new IOException("Patch ZIP expansion budget");
                        }
                        if (digest != null) {
                            digest.update(buffer, 0, count);
                            if (!completedTarget) completed += count;
                        }
                        target.write(buffer, 0, count);
                        // Progress is reported each time at least 8 MiB of new target bytes has
                        // accumulated.
                        if (completed - reported >= 8 * 1024 * 1024) {
                            progress.update(completed, totalSize);
                            reported = completed;
                        }
                    }
                }
                if (profile != null) {
                    // Both the exact length and the hash must match; hex yields lowercase, so the
                    // profile's sha256 must be lowercase to match.
                    if (uncompressed != entrySize
                                || !hex(digest.digest()).equals(profile.getString("sha256"))) {
                        throw new IOException("Unsupported or corrupt patch file: " + entryName);
                    }
                    installed.add(entryName);
                }
                zip.closeEntry();
            }
        }
        // Any required name that never appeared as a ZIP entry fails the import here, after the
        // whole ZIP has been read.
        if (!installed.equals(expected.keySet())) {
            throw new IOException("Korean patch 1.2 ZIP is missing required files");
        }
        // A final call always reports totalSize of totalSize, even when the last interval was
        // under 8 MiB.
        progress.update(totalSize, totalSize);
    }

    /**
     * Reads volumes 1 to 3 in order into a LinkedHashMap, so iteration follows volume order. An
     * entry "x.new" is renamed to whichever of x.cbg, x.mzp, x.ctd and x.ccit is in available, and
     * more than one match throws. Example: "title.new" with "title.cbg" available becomes
     * "title.cbg". Failing that, font names such as "font_en_italic_2.new" become
     * "font_en_italic_2.mzp". A name appearing twice across volumes throws.
     */
    static LinkedHashMap<String, HfaIndex.Entry> members(File source, Set<String> available)
                throws IOException {
        LinkedHashMap<String, HfaIndex.Entry> profile = new LinkedHashMap<>();
        for (int volume = 1; volume <= 3; ++volume) {
            for (HfaIndex.Entry entry : HfaIndex.read(
                        new File(source, "jalvedex_kr" + volume + ".dat")).values()) {
                String name = entry.name;
                if (name.endsWith(".new")) {
                    String prefix = name.substring(0, name.length() - 4);
                    String exact = null;
                    for (String extension : new String[] {
                                ".cbg", ".mzp", ".ctd", ".ccit" }) {
                        String candidate = prefix + extension;
                        if (available.contains(candidate)) {
                            if (exact != null)
                                throw new IOException("Ambiguous patch alias: " + entry.name);
                            exact = candidate;
                        }
                    }
                    if (exact == null
                                && prefix.matches("font_en_(?:italic_|font3_)?[0-9]+")) {
                        exact = prefix + ".mzp";
                    }
                    if (exact == null)
                        throw new IOException("Unknown patch alias: " + entry.name);
                    name = exact;
                }
                if (profile.put(name, entry) != null) {
                    throw new IOException("Duplicate Korean resource: " + name);
                }
            }
        }
        if (!profile.containsKey("script_text_en.ctd")) {
            throw new IOException("Korean text table missing");
        }
        return profile;
    }

    static String menuTable(byte[] runtime, String table) throws IOException {
        // U+FEFF encodes as three UTF-8 bytes, which is why decoding below starts three bytes
        // after the match.
        byte[] header = "\uFEFFSYSMES_CONF_000,".getBytes(StandardCharsets.UTF_8);
        int found = -1;
        // The scan continues after a match so that a second copy of the header can be detected as
        // ambiguous.
        for (int offset = 0; offset <= runtime.length - header.length; ++offset) {
            boolean same = true;
            for (int index = 0; index < header.length; ++index) {
                if (runtime[offset + index] != header[index]) {
                    same = false; break;
                }
            }
            if (!same) continue;
            if (found >= 0) throw new IOException("Ambiguous Korean menu table");
            found = offset;
        }
        if (found < 0) throw new IOException("Korean menu table missing");
        // The table runs to the next zero byte, which must exist, and may span at most 1 MiB.
        int end = found;
        while (end < runtime.length && runtime[end] != 0) ++end;
        if (end == runtime.length || end - found > 1048576) {
            throw new IOException("Korean menu table bounds");
        }
        String imported;
        try {
            // REPORT makes malformed bytes raise an error instead of being replaced, so a corrupt
            // table fails rather than importing altered text.
            imported = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(runtime, found + 3, end - found - 3))
                        .toString();
        } catch (CharacterCodingException error) {
            throw new IOException("Korean menu encoding", error);
        }
        Map<String, List<String>> parsed = csv(imported);
        Set<String> required = new HashSet<>();
        for (String line : table.split("\n")) {
            // A required key is the text before the first space on each table line starting with
            // "SYSMES_".
            if (line.startsWith("SYSMES_")) required.add(line.substring(0, line.indexOf(' ')));
        }
        // The catalogue must have exactly 375 keys and the same key set as the table, so extra and
        // missing entries both fail.
        if (parsed.size() != 375 || !parsed.keySet().equals(required)) {
            throw new IOException("Korean menu catalogue differs");
        }
        StringBuilder localized = new StringBuilder(table);
        if (!table.endsWith("\n")) localized.append('\n');
        // Keys are appended in sorted order, each with the third CSV column as a quoted "ko"
        // value. Backslashes are escaped before quotes so the quote escapes are not doubled.
        // Example: a"b\c becomes a\"b\\c.
        for (String key : new TreeSet<>(parsed.keySet())) {
            localized.append(key).append(" ko \"")
                        .append(parsed.get(key).get(2).replace("\\", "\\\\")
                                    .replace("\"", "\\\"")).append("\"\n");
        }
        return localized.toString();
    }

    /**
     * Parses CSV in which a doubled quote inside a quoted field is a literal quote, and commas,
     * LF, CR or CRLF end fields only outside quotes. The loop runs one past the end with a
     * synthetic newline so the last row is flushed. Each row must be a blank line or exactly five
     * fields whose first starts with "SYSMES_" and is not a repeat. Example: SYSMES_A,x,"say
     * ""hi""",y,z gives the third field say "hi".
     */
    static Map<String, List<String>> csv(String value) throws IOException {
        Map<String, List<String>> result = new LinkedHashMap<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index <= value.length(); ++index) {
            char character = index == value.length() ? '\n' : value.charAt(index);
            if (character == '"') {
                if (quoted && index + 1 < value.length() && value.charAt(index + 1) == '"') {
                    field.append('"'); ++index;
                } else quoted = !quoted;
            } else if (!quoted && (character == ',' || character == '\n' || character == '\r')) {
                row.add(field.toString());
                field.setLength(0);
                if (character != ',') {
                    if (character == '\r' && index + 1 < value.length()
                                && value.charAt(index + 1) == '\n') ++index;
                    // A single empty field is a blank line and is skipped; put runs only for a
                    // well-formed row, and its non-null return flags a repeated key.
                    if ((row.size() != 1 || !row.get(0).isEmpty())
                                && (row.size() != 5 || !row.get(0).startsWith("SYSMES_")
                                || result.put(row.get(0), row) != null)) {
                        throw new IOException("Invalid Korean menu row");
                    }
                    row = new ArrayList<>();
                }
            } else field.append(character);
            // Checked after every character, so no field, quoted or not, can grow beyond 4,096
            // characters.
            if (field.length() > 4_096) throw new IOException("Korean menu field budget");
        }
        // An unclosed quote swallows the synthetic final newline into the field, so it is caught
        // here instead.
        if (quoted) throw new IOException("Unclosed Korean menu field");
        return result;
    }

    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
     */
    private static String hex(byte[] digest) {
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * An IOException thrown by update aborts unpack at that point.
     */
    interface Progress { void update(long done, long total) throws IOException; }

    private KoreanPatch() {}
}
