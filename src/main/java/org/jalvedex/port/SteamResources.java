/*
 * Turns a directory of source archives into an engine data directory, and then serves single game
 * resources from it. The static prepare path indexes the archives through HfaIndex and extracts
 * scripts, text and font maps as loose files. It then writes image, composite and audio metadata
 * tables and assets.json, and writes the marker file last; when a patch directory is given,
 * prepareKorean adds language overrides before that. The constructor later reads the marker,
 * indexes the archives again and loads bitmap recipes. file() then maps a requested path to a byte
 * range inside an archive, a composite of two ranges, or a loose file under the install root.
 */
package org.jalvedex.port;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SteamResources {
    /**
     * Name of the JSON record that prepare writes last; available() only tests for it, so a
     * directory whose preparation stopped early counts as not installed.
     */
    static final String MARKER = ".steam-ready";

    private final File root;
    private final File source;
    /**
     * Archive member name mapped to its location, in the order HfaIndex.directory returns them.
     */
    private final LinkedHashMap<String, HfaIndex.Entry> entries;
    /**
     * Replacement members from the patch; empty when the marker has no patch key.
     */
    private final LinkedHashMap<String, HfaIndex.Entry> koreanEntries;
    private final JSONObject manifest;
    private final boolean korean;
    /**
     * Maps an .mzp key to {primary, alias}, with alias stored as the empty string when the
     * record's alias is null; file() uses this to redirect image requests.
     */
    private final Map<String, String[]> recipes = new HashMap<>();

    /**
     * Requires a finished prepare: the marker must carry schema 1, and assets.json and
     * meta/bitmap-recipes.json must exist under installRoot. The archive directory comes from the
     * marker, not from installRoot, and it is indexed again on every construction.
     * SteamDerivedAssets.prepare also runs again here, receiving the patch directory when the
     * marker names one.
     */
    SteamResources(Context context, File installRoot) throws Exception {
        root = installRoot.getCanonicalFile();
        JSONObject marker = new JSONObject(new String(Files.readAllBytes(
                new File(installRoot, MARKER).toPath()), UTF_8));
        if (marker.getInt("schema") != 1)
            throw new IOException("Unsupported Steam installation record");
        source = new File(marker.getString("source")).getCanonicalFile();
        entries = HfaIndex.directory(source);
        manifest = new JSONObject(new String(Files.readAllBytes(
                new File(installRoot, "assets.json").toPath()), UTF_8));
        // The presence of a patch key alone turns Korean mode on; its value is the patch
        // directory.
        korean = marker.has("patch");
        koreanEntries = korean
                ? KoreanPatch.members(new File(marker.getString("patch")), entries.keySet())
                : new LinkedHashMap<String, HfaIndex.Entry>();
        SteamDerivedAssets.prepare(source, installRoot, entries,
                korean ? new File(marker.getString("patch")) : null);
        // The recipes file is capped at 4 MiB (1 << 22) by read(), which also closes the stream.
        JSONArray records =
                new JSONObject(new String(read(new FileInputStream(new File(installRoot,
                        "meta/bitmap-recipes.json")), 1 << 22), UTF_8)).getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.getJSONObject(i);
            recipes.put(item.getString("key"), new String[]{item.getString("primary"),
                    item.isNull("alias") ? "" : item.getString("alias")});
        }
    }

    boolean korean() { return korean; }
    File source() { return source; }

    /**
     * Checks only that the marker file exists, not its contents or the archives; sourceAvailable
     * does the deeper check.
     */
    static boolean available(File installRoot) {
        return new File(installRoot, MARKER).isFile();
    }

    /**
     * Compares each archive listed in the bundled profile against the marker's source directory by
     * existence and exact byte length only, and returns false at the first mismatch. Patch files
     * are checked the same way, and only when the marker recorded a patch. A marker over 4 KiB (1
     * << 12) makes read() throw.
     */
    static boolean sourceAvailable(Context context, File installRoot) throws Exception {
        JSONObject marker = new JSONObject(new String(read(new FileInputStream(
                new File(installRoot, MARKER)), 1 << 12), UTF_8));
        File source = new File(marker.getString("source"));
        JSONObject profile = assetJson(context,
                "steam-profile/source-profile.json", 1 << 20);
        JSONArray archives = profile.getJSONArray("archives");
        for (int i = 0; i < archives.length(); i++) {
            JSONObject item = archives.getJSONObject(i);
            File archive = new File(source, item.getString("name"));
            if (!archive.isFile() || archive.length() != item.getLong("bytes"))
                return false;
        }
        if (marker.has("patch")) {
            File patch = new File(marker.getString("patch"));
            JSONArray files = profile.getJSONObject("koreanPatch").getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                File file = new File(patch, item.getString("name"));
                if (!file.isFile() || file.length() != item.getLong("bytes"))
                    return false;
            }
        }
        return true;
    }

    JSONObject manifest() { return manifest; }

    /**
     * Lists a virtual image path for each .mzp and .cbg source member, e.g. bg01.mzp gives
     * images/bg01.mzp.png, the same form prepare records in assets.json.
     */
    Collection<String> imageFiles() {
        List<String> files = new ArrayList<>();
        for (String key : entries.keySet())
            if (key.endsWith(".mzp") || key.endsWith(".cbg"))
                files.add("images/" + key + ".png");
        return files;
    }

    /**
     * Replaces the first _ja, _en, _zc or _zt tag that is followed by an underscore or a dot with
     * the suffix for the requested language. The new key is used only if the source index has it,
     * or, for ko, the patch index has it; otherwise the key comes back unchanged and the
     * original-language asset is served.
     */
    private String localize(String key, String language) {
        Matcher match = Pattern.compile("_(ja|en|zc|zt)(?=[_.])").matcher(key);
        if (match.find()) {
            String localized = key.substring(0, match.start()) + "_" +
                    LanguagePolicy.suffix(language) + key.substring(match.end());
            if (entries.containsKey(localized) || language.equals("ko") &&
                    koreanEntries.containsKey(localized)) return localized;
        }
        return key;
    }

    /**
     * Patch members shadow source members only when language is ko; every other language reads the
     * source index.
     */
    private HfaIndex.Entry entry(String key, String language) {
        HfaIndex.Entry replacement = language.equals("ko") ? koreanEntries.get(key) : null;
        return replacement != null ? replacement : entries.get(key);
    }

    /**
     * Strips the images/.png, audio/.ogg or video/ wrapper that prepare added, drops a ko/ level,
     * localizes the key and looks it up. An unknown key falls back to a loose file under root. An
     * .mzp with a recipe is redirected to its primary image, alone or combined with its alias. An
     * .hw member is unwrapped to its Ogg payload, and anything else is served as its raw byte
     * range.
     */
    GameAsset file(String rawName, String language) throws IOException {
        // The lookup is case-insensitive on the requested name, but the loose-file fallback below
        // uses rawName in its original case.
        String name = rawName.toLowerCase(Locale.ROOT);
        // Example: images/bg01.mzp.png loses its 7-character prefix and 4-character extension and
        // becomes bg01.mzp.
        if (name.startsWith("images/") && name.endsWith(".png"))
            name = name.substring(7, name.length() - 4);
        else if (name.startsWith("audio/") && name.endsWith(".ogg"))
            name = name.substring(6, name.length() - 4);
        else if (name.startsWith("video/")) name = name.substring(6);
        // Removes the ko/ level that prepareKorean puts into override paths, so patched and
        // unpatched requests resolve to the same key.
        if (name.startsWith("ko/")) name = name.substring(3);
        name = localize(name, language);
        HfaIndex.Entry entry = entry(name, language);
        if (entry == null) {
            // AssetBounds.safe screens the raw path first, and the canonical result must then lie
            // strictly below root, so a path that leaves root through .. or a symlink is refused.
            if (!AssetBounds.safe(rawName)) throw new IOException("Unsafe Steam resource path");
            File local = new File(root, rawName).getCanonicalFile();
            if (!local.getPath().startsWith(root.getPath() + File.separator) ||
                    !local.isFile()) throw new IOException("Missing Steam resource: " + rawName);
            return GameAsset.loose(local);
        }
        // With an alias, the primary and alias ranges are returned together as a composite;
        // without one, the primary alone replaces the requested image.
        if (name.endsWith(".mzp")) {
            String[] recipe = recipes.get(name);
            if (recipe != null) {
                HfaIndex.Entry primary = entry(recipe[0], language);
                if (primary == null) throw new IOException("Native primary image missing");
                if (!recipe[1].isEmpty()) {
                    HfaIndex.Entry patch = entry(recipe[1], language);
                    if (patch == null) throw new IOException("Native patch image missing");
                    return GameAsset.composite(raw(primary), raw(patch));
                }
                return raw(primary);
            }
        }
        if (name.endsWith(".hw")) {
            // 64-byte "hw" wrapper header followed by an Ogg stream
            byte[] header = entry.prefix(68);
            // Checks the header-length field at offset 0, the h and w bytes at 4 and 5, the OggS
            // pattern at 64 to 67, and that the value at offset 8 equals the member length minus
            // 64. For example, a 10064-byte member must declare 10000.
            if (HfaIndex.unsigned(header, 0) != 64L || header[4] != 'h' ||
                    header[5] != 'w' || header[64] != 'O' || header[65] != 'g' ||
                    header[66] != 'g' || header[67] != 'S' ||
                    HfaIndex.unsigned(header, 8) != entry.length - 64L)
                throw new IOException("Invalid HW audio wrapper");
            // Only the bytes after the header are served, so the caller receives a plain Ogg
            // stream.
            return raw(entry.slice(64, entry.length - 64));
        }
        return raw(entry);
    }

    private static GameAsset raw(HfaIndex.Entry entry) {
        return GameAsset.range(entry.file, entry.offset, entry.length);
    }

    /**
     * Buffers the whole stream in 64 KiB reads and closes it even when it fails. Writing the test
     * as size > limit - count avoids int overflow in size + count and rejects anything longer than
     * limit: with limit 4096, 4000 already buffered and 200 more read, 4000 > 3896 throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1 << 16];
            int count;
            while ((count = source.read(buffer)) != -1) {
                if (output.size() > limit - count)
                    throw new IOException("Steam metadata budget");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static JSONObject assetJson(Context context, String path, int limit) throws Exception {
        return new JSONObject(new String(read(context.getAssets().open(path), limit), UTF_8));
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; & 0xff stops negative bytes from
     * sign-extending before formatting.
     */
    static String sha(byte[] value) throws Exception {
        StringBuilder output = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value))
            output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    /**
     * Creates the parent directory first, then writes the whole array through AtomicFile, so
     * readers see either the old file or the complete new one. If an IOException occurs, failWrite
     * drops the partial temporary file before the error is rethrown.
     */
    static void write(File destination, byte[] bytes) throws IOException {
        File parent = destination.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create engine data directory");
        AtomicFile file = new AtomicFile(destination);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException failure) {
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    /**
     * Gives the output path for members that are extracted as loose files, e.g. start.chs becomes
     * scripts/start.chs and main.ccit becomes fonts/main.ccit.bin. An empty result means the
     * member is not extracted, and both prepare methods test for that.
     */
    static String localPath(String key) {
        StringBuilder path = new StringBuilder();
        if (key.endsWith(".chs")) path.append("scripts/").append(key);
        else if (key.endsWith(".ctd")) path.append("text/").append(key);
        else if (key.endsWith(".ccit")) path.append("fonts/").append(key).append(".bin");
        else return "";
        return path.toString();
    }

    /**
     * Same as the full form, but with no language patch.
     */
    static void prepare(Context context, File sourceRoot, File output, Consumer<String> status)
            throws Exception {
        prepare(context, sourceRoot, output, null, status);
    }

    /**
     * Builds the engine directory and writes the marker last, so a run that fails or is canceled
     * leaves available() false. The thread's interrupt flag is checked between members, and
     * cancellation surfaces as InterruptedIOException.
     */
    static void prepare(Context context, File sourceRoot, File output, File sourcePatch,
                        Consumer<String> progress)
            throws Exception {
        File resolvedSource = sourceRoot.getCanonicalFile();
        File destination = output.getCanonicalFile();
        // Both paths are canonical, so an output that equals the source or sits inside it is
        // caught even through symlinks, and extraction never writes into the archives it reads.
        if (destination.equals(resolvedSource) ||
                destination.getPath().startsWith(resolvedSource.getPath() + File.separator))
            throw new IOException("Engine output must be outside Steam source");
        if (!destination.isDirectory() && !destination.mkdirs())
            throw new IOException("Cannot create engine directory");
        LinkedHashMap<String, HfaIndex.Entry> entries =
                HfaIndex.directory(resolvedSource);
        JSONObject profile = assetJson(context,
                "steam-profile/source-profile.json", 1 << 20);
        if (progress != null) progress.accept("Preparing original engine metadata");
        // meta/bitmap-recipes.json and, for the patch step, meta/language-messages.tsv are read
        // from destination only after this call, so this order must be kept.
        SteamDerivedAssets.prepare(resolvedSource, destination, entries, null);
        JSONObject assets = new JSONObject();
        int exported = 0;
        long metadataTotal = 0;
        // Each member is either extracted or recorded only under the virtual path that file()
        // later strips; members of any other type are skipped and left out of assets.json.
        for (Map.Entry<String, HfaIndex.Entry> row : entries.entrySet()) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Installation canceled");
            String key = row.getKey();
            String relative = localPath(key);
            HfaIndex.Entry indexedEntry = row.getValue();
            JSONObject item = new JSONObject();
            if (!relative.isEmpty()) {
                // Each member is capped at 64 MiB (1 << 26). Data of at least 15 bytes that starts
                // with Len is decompressed by NativeAssetCodec.lenzu before it is counted and
                // written.
                byte[] value = indexedEntry.read(1 << 26);
                if (value.length >= 15 && value[0] == 'L' && value[1] == 'e' &&
                        value[2] == 'n') value = NativeAssetCodec.lenzu(value);
                // The running total is counted after decompression and capped at 256 MiB over all
                // members.
                metadataTotal += value.length;
                if (metadataTotal > (256L << 20))
                    throw new IOException("Engine metadata total budget");
                write(new File(destination, relative), value);
                item.put("kind", key.endsWith(".chs") ? "script" :
                        key.endsWith(".ctd") ? "text" : "font-map");
                item.put("path", relative);
            } else if (key.endsWith(".mzp") || key.endsWith(".cbg")) {
                item.put("kind", "image"); item.put("path", "images/" + key + ".png");
            } else if (key.endsWith(".hw")) {
                item.put("kind", "audio"); item.put("path", "audio/" + key + ".ogg");
            } else if (key.endsWith(".mp4")) {
                item.put("kind", "video"); item.put("path", "video/" + key);
            } else continue;
            assets.put(key, item);
            // Progress is reported every 200 recorded assets: at 200, 400, 600 and so on.
            if (++exported % 200 == 0 && progress != null)
                progress.accept("Preparing game data: " + exported);
        }
        // The TreeMap keeps the dimension table sorted by key; the first two values from
        // HfaImageInfo.read are the ones written out.
        Map<String, int[]> imageSizes = new TreeMap<>();
        for (String key : entries.keySet()) {
            if (!key.endsWith(".mzp") && !key.endsWith(".cbg")) continue;
            imageSizes.put(key, HfaImageInfo.read(entries.get(key)));
        }
        JSONArray recipes =
                new JSONObject(new String(read(new FileInputStream(new File(destination,
                "meta/bitmap-recipes.json")), 1 << 22), UTF_8)).getJSONArray("records");
        StringBuilder geometry = new StringBuilder();
        int compositeCount = 0;
        // Records whose key or primary has no image entry are skipped. A record with an alias adds
        // a geometry line made of the quoted key, the key's own two size values and then the
        // primary's, e.g. "a.mzp" 640 360 1920 1080. Each processed key then takes the primary's
        // size, so the dimension table reports the image that file() actually serves.
        for (int index = 0; index < recipes.length(); index++) {
            JSONObject record = recipes.getJSONObject(index);
            String key = record.getString("key");
            String primary = record.getString("primary");
            if (!imageSizes.containsKey(key) || !imageSizes.containsKey(primary)) continue;
            if (!record.isNull("alias")) {
                int[] patch = imageSizes.get(key);
                int[] header = HfaImageInfo.read(entries.get(primary));
                geometry.append('"').append(key).append("\" ")
                        .append(patch[0]).append(' ').append(patch[1]).append(' ')
                        .append(header[0]).append(' ').append(header[1]).append('\n');
                ++compositeCount;
            }
            imageSizes.put(key, HfaImageInfo.read(entries.get(primary)));
        }
        // The first line holds a fixed tag and tokens, followed by the number of composite lines
        // that come after it.
        write(new File(destination, "meta/native-composite-geometry.tsv"),
                ("WOHCOMPOSITEGEOMETRY1 1a9bdcf53a9e6ff181c9312d1c9186cf" +
                        "97bee2db873e39f29ad6b81c1b8b540b abef1143c161fc1573" +
                        "f7c6478b9f0024cb32a766e72a5da087b54a3a8b9e0f2f " +
                        compositeCount + "\n" + geometry).getBytes(UTF_8));
        StringBuilder imageSizeText = new StringBuilder("WOH_IMAGE_DIMENSIONS1\n");
        for (Map.Entry<String, int[]> row : imageSizes.entrySet()) {
            imageSizeText.append(row.getKey()).append('\t').append(row.getValue()[0])
                    .append('\t').append(row.getValue()[1]).append('\n');
        }
        write(new File(destination, "meta/image-dimensions.tsv"),
                imageSizeText.toString().getBytes(UTF_8));
        // Writes one tab-separated row per .hw member with the header values at offsets 12, 16,
        // 20, 24, 28 and 32, in the column order of the comment line. The length checks from
        // file() are repeated here, so a bad wrapper stops preparation rather than playback.
        StringBuilder loops =
                new StringBuilder("#name sampleCount sampleRate channels wrapperLoop " +
                        "loopStart loopEnd\n");
        for (Map.Entry<String, HfaIndex.Entry> row : entries.entrySet()) {
            if (!row.getKey().endsWith(".hw")) continue;
            byte[] header = row.getValue().prefix(64);
            if (HfaIndex.unsigned(header, 0) != 64L ||
                    HfaIndex.unsigned(header, 8) != row.getValue().length - 64L)
                throw new IOException("Invalid audio source header");
            loops.append(row.getKey());
            for (int offset : new int[]{12, 16, 20, 24, 28, 32})
                loops.append('\t').append(HfaIndex.unsigned(header, offset));
            loops.append('\n');
        }
        write(new File(destination, "meta/audio-loop-map.tsv"),
                loops.toString().getBytes(UTF_8));
        // The edition is recorded as vanilla here; prepareKorean rewrites it to korean when a
        // patch is applied.
        write(new File(destination, "meta/game-edition.txt"),
                "WOHEDITION1\nvanilla\n".getBytes(UTF_8));
        JSONObject imported = new JSONObject()
                .put("schema_version", 1)
                .put("design_size", new JSONArray().put(1920).put(1080))
                .put("assets", assets);
        write(new File(destination, "assets.json"), imported.toString().getBytes(UTF_8));
        // The marker stores the canonical source path that the constructor and sourceAvailable
        // read back, plus the buildId from the bundled profile.
        JSONObject marker = new JSONObject().put("schema", 1)
                .put("source", resolvedSource.getPath())
                .put("buildId", profile.getJSONObject("steam").getInt("buildId"));
        // The patch is imported before the marker is written, so a failed patch also leaves the
        // directory unmarked.
        if (sourcePatch != null) {
            prepareKorean(destination, sourcePatch, entries, recipes, imported);
            marker.put("patch", sourcePatch.getCanonicalPath());
        }
        write(new File(destination, MARKER), marker.toString().getBytes(UTF_8));
        if (progress != null) progress.accept("Game data ready");
    }

    /**
     * Applies the patch on top of a finished base directory. Each replacement member is written or
     * recorded under a ko/ level, e.g. scripts/ko/start.chs or images/ko/bg01.mzp.png, and
     * collected in overrides. The overrides then feed two language tables, the messages file, the
     * edition file and assets.json under overrides.ko. Unlike prepare, a member of an unmapped
     * type aborts the import instead of being skipped.
     */
    private static void prepareKorean(File destination, File patch,
                                      LinkedHashMap<String, HfaIndex.Entry> sourceEntries,
                                      JSONArray recipes, JSONObject assets) throws Exception {
        LinkedHashMap<String, HfaIndex.Entry> replacements =
                KoreanPatch.members(patch, sourceEntries.keySet());
        // The source index with the replacements laid over it, so recipe sizes come from the
        // patched primary when there is one.
        LinkedHashMap<String, HfaIndex.Entry> effective =
                new LinkedHashMap<>(sourceEntries);
        effective.putAll(replacements);
        JSONObject overrides = new JSONObject();
        Map<String, int[]> imageSizes = new TreeMap<>();
        long metadataTotal = 0;
        for (Map.Entry<String, HfaIndex.Entry> row : replacements.entrySet()) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Patch import canceled");
            String key = row.getKey();
            String relative = localPath(key);
            JSONObject item = new JSONObject();
            if (!relative.isEmpty()) {
                // Puts ko/ after the first directory, e.g. text/menu.ctd becomes text/ko/menu.ctd;
                // the same 64 MiB member cap and 256 MiB total apply as in prepare.
                String localized = relative.substring(0, relative.indexOf('/') + 1) + "ko/" +
                        relative.substring(relative.indexOf('/') + 1);
                byte[] value = row.getValue().read(1 << 26);
                if (value.length >= 15 && value[0] == 'L' && value[1] == 'e' &&
                        value[2] == 'n') value = NativeAssetCodec.lenzu(value);
                metadataTotal += value.length;
                if (metadataTotal > (256L << 20))
                    throw new IOException("Patch metadata budget");
                write(new File(destination, localized), value);
                item.put("path", localized);
            } else if (key.endsWith(".mzp") || key.endsWith(".cbg")) {
                imageSizes.put(key, HfaImageInfo.read(row.getValue()));
                item.put("path", "images/ko/" + key + ".png");
            } else if (key.endsWith(".hw")) {
                item.put("path", "audio/ko/" + key + ".ogg");
            } else if (key.endsWith(".mp4")) {
                item.put("path", "video/ko/" + key);
            } else throw new IOException("Unsupported Korean resource: " + key);
            overrides.put(key, item);
        }
        // A recipe is overridden when its key, primary or alias is replaced, because any of these
        // changes the served image; its size comes from the effective primary.
        for (int index = 0; index < recipes.length(); index++) {
            JSONObject record = recipes.getJSONObject(index);
            String key = record.getString("key");
            String primary = record.getString("primary");
            String alias = record.optString("alias", "");
            if (replacements.containsKey(primary) || replacements.containsKey(alias) ||
                    replacements.containsKey(key)) {
                HfaIndex.Entry source = effective.get(primary);
                if (source == null) throw new IOException("Korean primary image missing");
                imageSizes.put(key, HfaImageInfo.read(source));
                overrides.put(key, new JSONObject().put("path", "images/ko/" + key + ".png"));
            }
        }
        StringBuilder languageAssets = new StringBuilder("WOHLANGASSETS1\n");
        StringBuilder koreanSizes = new StringBuilder("WOH_IMAGE_DIMENSIONS1\n");
        // Override keys are sorted so both tables come out in a stable order. An override with no
        // recorded size, such as audio or text, is written as 0 by 0 in language-assets and left
        // out of ko-image-dimensions.
        Set<String> overrideKeys = new TreeSet<>();
        Iterator<String> keys = overrides.keys();
        while (keys.hasNext()) overrideKeys.add(keys.next());
        for (String key : overrideKeys) {
            int[] size = imageSizes.get(key);
            int width = size == null ? 0 : size[0];
            int height = size == null ? 0 : size[1];
            languageAssets.append("ko\t")
                    .append(key).append('\t')
                    .append(overrides.getJSONObject(key).getString("path"))
                    .append('\t').append(width).append('\t').append(height).append('\n');
            if (size != null)
                koreanSizes.append(key).append(' ').append(width).append(' ').append(height)
                        .append('\n');
        }
        write(new File(destination, "meta/language-assets.tsv"),
                languageAssets.toString().getBytes(UTF_8));
        write(new File(destination, "meta/ko-image-dimensions.tsv"),
                koreanSizes.toString().getBytes(UTF_8));
        // The existing messages table is merged with the menu table that KoreanPatch.menuTable
        // takes from the patch DLL, and the result is written back to the same file.
        File messageFile = new File(destination, "meta/language-messages.tsv");
        String messages = new String(Files.readAllBytes(messageFile.toPath()), UTF_8);
        write(messageFile,
                KoreanPatch.menuTable(Files.readAllBytes(new File(patch, "jalvedex_kr.dll").toPath()),
                messages).getBytes(UTF_8));
        write(new File(destination, "meta/game-edition.txt"),
                "WOHEDITION1\nkorean\n".getBytes(UTF_8));
        // This is the same object prepare wrote, so adding overrides.ko and writing assets.json
        // again replaces the earlier file.
        assets.put("overrides", new JSONObject().put("ko", overrides));
        write(new File(destination, "assets.json"), assets.toString().getBytes(UTF_8));
    }
}
