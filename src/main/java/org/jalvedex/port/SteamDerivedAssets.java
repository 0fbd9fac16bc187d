/*
 * Rebuilds cached metadata in the data directory's "meta" folder from the game executable and the
 * archive entries, regenerating only files that are absent or fail a simple size check. It runs
 * four independent stages in order: the generated tables, the palette binaries, the PNG window
 * masks and the language message table. A single SteamPe instance is opened lazily and shared
 * across the stages, so the executable is read only when some output is actually missing.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

final class SteamDerivedAssets {
    /**
     * Every name here must be present in the map that SteamMetadata returns; any absent entry
     * aborts the generation stage.
     */
    private static final String[] TABLES = { "archive-catalog.tsv", "bitmap-recipes.json", "checkpoint-map.tsv",
            "effects-properties.tsv", "effects-window.tsv", "effects.tsv", "gallery-catalog.tsv", "image-layout.tsv",
            "image-origins.tsv", "mask-map.tsv", "music-catalog.tsv", "music-map.tsv", "native-exact-layouts.tsv",
            "native-image-resources.tsv", "wik-choice-layout.tsv" };

    static void prepare(File gameDirectory, File dataDirectory, Map<String, HfaIndex.Entry> entries, File patchDirectory)
            throws Exception {
        File metadataDirectory = new File(dataDirectory, "meta");
        File stamp = new File(metadataDirectory, ".steam-metadata-v1");
        // Only the presence of the stamp and of each table is checked, never their contents, so
        // one deleted table triggers a full regeneration of all of them.
        boolean missing = !stamp.isFile();
        for (String name : TABLES) missing |= !new File(metadataDirectory, name).isFile();

        SteamPe executable = null;
        if (missing) {
            executable = executable(gameDirectory);
            // The executable must be decoded this way before it is handed to SteamMetadata; the
            // later palette stage may open an executable without this call.
            executable.decodeMetadataCode();
            Map<String, List<String>> messages = messages(executable);
            HfaIndex.Entry archiveScriptEntry = entries.get("archive.chs");
            if (archiveScriptEntry == null) throw new IOException("Missing original archive script");
            byte[] archiveScriptData = NativeAssetCodec
                    .lenzu(archiveScriptEntry.read(1024 * 1024));
            // The unpacked archive script must match this fixed hex string exactly, so any other
            // script is rejected before metadata is generated from it.
            if (!SteamResources.sha(archiveScriptData)
                    .equals("67bff02a80cb6e75f67285085f1a15b129730adea5eaf338121af3028ada23a0"))
                throw new IOException("Unsupported original archive script");
            Map<String, byte[]> outputs = new SteamMetadata(executable).generate(archiveScriptData, messages);
            for (String name : TABLES) {
                byte[] data = outputs.get(name);
                if (data == null) throw new IOException("Incomplete original metadata");
                SteamResources.write(new File(metadataDirectory, name), data);
            }
            // The stamp is written after all tables succeed, so a failure partway through leaves
            // the stamp absent and the stage reruns on the next call.
            SteamResources.write(stamp,
                    "1a9bdcf53a9e6ff181c9312d1c9186cf97bee2db873e39f29ad6b81c1b8b540b"
                    .getBytes(StandardCharsets.US_ASCII));
        }

        // Index 3 and indices 8 through 82 are produced, which makes 76 palette files; indices 4
        // to 7 are skipped.
        for (int paletteIndex = 3; paletteIndex <= 82; paletteIndex++) {
            if (paletteIndex > 3 && paletteIndex < 8) continue;
            File paletteFile = new File(metadataDirectory, "color" + paletteIndex + "-rgb.bin");
            // An existing file is reused only if it is exactly 768 bytes long; any other length is
            // rewritten.
            if (paletteFile.isFile() && paletteFile.length() == 768) continue;
            if (executable == null) executable = executable(gameDirectory);
            SteamResources.write(paletteFile, executable.palette(paletteIndex));
        }

        int[] sizes = { 20, 64, 80, 128, 256, 512 };
        for (int size : sizes) {
            for (String variant : new String[] { "normal", "inv" }) {
                // Sizes are zero-padded to three digits, so size 20 with the inv variant reads
                // alphagradation_inv020.cbg and writes window-atlas-inv-020.png, giving 12 masks
                // in all.
                String suffix = String.format(Locale.ROOT, "%03d", size);
                File windowMask = new File(metadataDirectory, "window-atlas-" + variant + "-" + suffix + ".png");
                if (windowMask.isFile() && windowMask.length() > 0) continue;
                String name = "alphagradation" + (variant.equals("inv") ? "_inv" : "") + suffix + ".cbg";
                HfaIndex.Entry maskEntry = entries.get(name);
                if (maskEntry == null) throw new IOException("Missing original window mask");
                Bitmap bitmap = NativeAssetCodec.bitmap(maskEntry.read(16 * 1024 * 1024), null, new BitmapFactory.Options(), null);
                if (bitmap == null) throw new IOException("Cannot decode original window mask");
                try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                        throw new IOException("Cannot cache original window mask");
                    SteamResources.write(windowMask, output.toByteArray());
                } finally {
                    // The bitmap is recycled even when compression fails, releasing its pixel
                    // memory on every path.
                    bitmap.recycle();
                }
            }
        }

        File languageFile = new File(metadataDirectory, "language-messages.tsv");
        if (!languageFile.isFile()) {
            Map<String, List<String>> messages = messages(executable == null ? executable(gameDirectory) : executable);
            String[] languages = { "ja", "en", "zh-Hans", "zh-Hant" };
            StringBuilder builder = new StringBuilder("WOHMESSAGES1\n");
            for (String key : new TreeSet<>(messages.keySet())) {
                for (int column = 0; column < languages.length; column++) {
                    // Index column + 1 is read, so entry 0 of each row is never written.
                    // Backslashes are escaped before quotes; reversing the order would double the
                    // backslash added for a quote, for example turning a"b into a\\"b instead of
                    // a\"b.
                    builder.append(key).append(' ').append(languages[column]).append(" \"")
                            .append(messages.get(key).get(column + 1).replace("\\", "\\\\").replace("\"", "\\\""))
                            .append("\"\n");
                }
            }
            String table = builder.toString();
            // When a patch directory is given, the assembled table is passed to KoreanPatch
            // together with that directory's DLL bytes before it is written.
            if (patchDirectory != null)
                table = KoreanPatch.menuTable(Files.readAllBytes(new File(patchDirectory,
                        "jalvedex_kr.dll").toPath()), table);
            SteamResources.write(languageFile, table.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, List<String>> messages(SteamPe executable) throws Exception {
        String source = new String(NativeAssetCodec.lenzu(executable.resource("TEXT", 5)),
                StandardCharsets.UTF_8);
        // A leading byte-order mark is removed so it does not become part of the first CSV field.
        if (source.startsWith("\uFEFF")) source = source.substring(1);
        Map<String, List<String>> messages = KoreanPatch.csv(source);
        // The catalogue must contain exactly 375 keys; any other count is treated as an
        // unsupported executable.
        if (messages.size() != 375) throw new IOException("Invalid original menu catalogue");
        return messages;
    }

    private static SteamPe executable(File gameDirectory) throws Exception {
        return new SteamPe(new File(gameDirectory, "WoH.exe"),
                "7a718cfca3fccafd9d7984e41206473a6152098d6e0f7374c52abf1581b6ad9a");
    }

    private SteamDerivedAssets() {
    }
}
