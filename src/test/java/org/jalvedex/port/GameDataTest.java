/*
 * Covers the game data layer with archives built on the fly. hfa() writes an .hfa file: a 16-byte
 * header holding the entry count, then one 128-byte record per entry, then the entry contents.
 * zip() packs patch files under an upper-case folder path. The tests check archive lookup and
 * range reads, the width and height read from image headers, the installer's refusals, unpacking
 * the patch against a profile of sizes and hashes, and how GameResources resolves archived, loose
 * and refused paths.
 */
package org.jalvedex.port;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game data layer: archives, image headers, the installer's checks, the patch and file lookup. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void archiveDirectoryReadsRangesSlicesAndPrefixes() throws Exception {
        // Two archives in one folder; the upper-case .HFA extension is accepted too.
        File folder = temporary.newFolder("source");
        hfa(new File(folder, "b.HFA"), "Script.CHS", bytes("hello world"));
        hfa(new File(folder, "a.hfa"), "x.ctd", bytes("abc"));
        Map<String, HfaIndex.Entry> entries = HfaIndex.directory(folder);
        // Keys are lower-cased, and the entry from a.hfa comes first although b.HFA was written
        // first.
        assertEquals(Arrays.asList("x.ctd", "script.chs"), new ArrayList<>(entries.keySet()));
        HfaIndex.Entry script = entries.get("script.chs");
        assertEquals("hello world", new String(script.read(11), ISO_8859_1));
        assertEquals("hello", new String(script.prefix(5), ISO_8859_1));
        assertEquals("world", new String(script.slice(6, 5).read(5), ISO_8859_1));
        // read() must ask for exactly the entry's length, prefix() may not pass its end, and a
        // slice from 6 with length 6 runs past the 11 bytes.
        assertThrows(IOException.class, () -> script.read(10));
        assertThrows(IOException.class, () -> script.prefix(12));
        assertThrows(IOException.class, () -> script.slice(6, 6));
    }

    @Test
    public void imageSizesComeFromTheHeaders() throws Exception {
        // A 16-byte signature followed by width and height as little-endian shorts.
        byte[] cbg = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
                .put(bytes("CompressedBG___\0")).putShort((short) 1920).putShort((short) 1080).array();
        // The expected size, 900 by 124, is in the last two shorts of this header.
        byte[] mzp = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(bytes("mrgd00")).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 1).putShort((short) 4)
                .putShort((short) 900).putShort((short) 124).array();
        Map<String, HfaIndex.Entry> entries = HfaIndex.read(hfa(temporary.newFile("i.hfa"),
                "a.cbg", cbg, "b.mzp", mzp, "c.cbg", bytes("plain bytes, no image header")));
        assertArrayEquals(new int[]{1920, 1080}, HfaImageInfo.read(entries.get("a.cbg")));
        assertArrayEquals(new int[]{900, 124}, HfaImageInfo.read(entries.get("b.mzp")));
        // Bytes without a known header give an IOException instead of a size.
        assertThrows(IOException.class, () -> HfaImageInfo.read(entries.get("c.cbg")));
    }

    @Test
    public void installerRefusesAnotherArchiveSetOrExecutable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = temporary.newFolder("download");
        // With only this executable present, the error names the game version.
        Files.write(new File(source, "WoH.exe").toPath(), bytes("MZ not the supported build"));
        IOException version = assertThrows(IOException.class,
                () -> GameInstaller.steam(context, source, (phase, done, total) -> {}));
        assertEquals("Unsupported Steam game version", version.getMessage());
        // Adding an archive outside the expected set switches the error to the archives message.
        hfa(new File(source, "extra.hfa"), "a.chs", bytes("x"));
        IOException archives = assertThrows(IOException.class,
                () -> GameInstaller.steam(context, source, (phase, done, total) -> {}));
        assertEquals("Unsupported or incomplete Steam game archives", archives.getMessage());
        // Neither refusal leaves anything in the app's external files directory.
        assertEquals(0, context.getExternalFilesDir(null).list().length);
    }

    @Test
    public void koreanPatchUnpacksOnlyTheProfiledFilesAndMapsItsMembers() throws Exception {
        File build = temporary.newFolder("build");
        // The first file is the runtime; the second is an archive holding script_text_en.ctd and
        // Title.new; the third and fourth are empty archives.
        byte[][] files = {bytes("runtime"), Files.readAllBytes(hfa(new File(build, "1"),
                "script_text_en.ctd", bytes("ko"), "Title.new", bytes("img")).toPath()),
                Files.readAllBytes(hfa(new File(build, "2")).toPath()), Files.readAllBytes(hfa(new File(build, "3")).toPath())};
        // The names use mixed case, while zip() stores them in upper case under a Patch folder, so
        // unpacking has to match them without regard to case.
        String[] names = {"jalvedex_kr.dll", "jalvedex_KR1.dat", "jalvedex_kr2.dat", "jalvedex_kr3.dat"};
        JSONArray profile = new JSONArray();
        for (int i = 0; i < 4; i++)
            profile.put(new JSONObject().put("name", names[i]).put("bytes", files[i].length).put("sha256", SteamResources.sha(files[i])));
        File patch = temporary.newFolder("patch");
        KoreanPatch.unpack(zip(names, files), patch, profile, (done, total) -> {});
        // Title.new is listed as title.cbg, the name that was asked for.
        assertEquals(Arrays.asList("script_text_en.ctd", "title.cbg"), new ArrayList<>(
                KoreanPatch.members(patch, Collections.singleton("title.cbg")).keySet()));

        // "RUNTIME" has the same 7 bytes as "runtime", so only the hash check can catch the
        // change, and the error names that file.
        files[0] = bytes("RUNTIME");
        IOException corrupt = assertThrows(IOException.class, () -> KoreanPatch.unpack(zip(names, files),
                temporary.newFolder("other"), profile, (done, total) -> {}));
        assertEquals("Unsupported or corrupt patch file: jalvedex_kr.dll", corrupt.getMessage());
    }

    @Test
    public void resourcesPreferArchivesThenConfinedLooseFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = temporary.newFolder("steam");
        hfa(new File(source, "data.hfa"), "bg.cbg", bytes("image bytes"));
        File root = temporary.newFolder("game");
        // The marker names schema 1 and the folder that holds the archives.
        write(new File(root, ".steam-ready"), new JSONObject().put("schema", 1).put("source", source.getPath()).toString());
        write(new File(root, "assets.json"), "{}");
        File meta = new File(root, "meta");
        // available() is asserted true with each of these tables present.
        for (String table : new String[]{"archive-catalog.tsv", "checkpoint-map.tsv", "effects-properties.tsv",
                "effects-window.tsv", "effects.tsv", "gallery-catalog.tsv", "image-layout.tsv", "image-origins.tsv",
                "mask-map.tsv", "music-catalog.tsv", "music-map.tsv", "native-exact-layouts.tsv",
                "native-image-resources.tsv", "wik-choice-layout.tsv", ".steam-metadata-v1", "language-messages.tsv"})
            write(new File(meta, table), "x");
        write(new File(meta, "bitmap-recipes.json"), "{\"records\":[]}");
        // Palette files 3 to 82, each 768 bytes.
        for (int palette = 3; palette <= 82; palette++) Files.write(new File(meta, "color" + palette + "-rgb.bin").toPath(), new byte[768]);
        // Six sizes times two variants, named like window-atlas-normal-020.png.
        for (int size : new int[]{20, 64, 80, 128, 256, 512})
            for (String variant : new String[]{"normal", "inv"})
                write(new File(meta, String.format("window-atlas-%s-%03d.png", variant, size)), "png");
        write(new File(root, "scripts/local.chs"), "loose");
        write(new File(temporary.getRoot(), "outside.chs"), "outside");
        // A link inside scripts that points to a file outside the root.
        Files.createSymbolicLink(new File(root, "scripts/link.chs").toPath(), new File(temporary.getRoot(), "outside.chs").toPath());

        assertTrue(GameResources.available(context, root));
        GameResources resources = new GameResources(context, root);
        // images/BG.cbg.png finds archive entry bg.cbg: the lookup ignores case and the trailing
        // .png.
        GameAsset archived = resources.file("images/BG.cbg.png");
        assertTrue(archived.ranged);
        try (InputStream input = archived.open()) {
            assertEquals("image bytes", new String(input.readAllBytes(), ISO_8859_1));
        }
        GameAsset loose = resources.file("scripts/local.chs");
        assertFalse(loose.ranged);
        assertTrue(loose.isFile());
        // Escaping with .., a folder outside those used here, and an absolute path all fail, each
        // with the cause "Unsafe Steam resource path".
        for (String refused : new String[]{"../outside.chs", "other/a.chs", "/scripts/local.chs"})
            assertEquals(refused, "Unsafe Steam resource path",
                    assertThrows(UncheckedIOException.class, () -> resources.file(refused)).getCause().getMessage());
        // The outward symlink is reported missing just like an absent loose file or an absent
        // archive image.
        for (String missing : new String[]{"scripts/link.chs", "scripts/none.chs", "images/none.mzp.png"})
            assertTrue(missing, assertThrows(UncheckedIOException.class, () -> resources.file(missing))
                    .getCause().getMessage().startsWith("Missing Steam resource"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(ISO_8859_1);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(text));
    }

    /** An .hfa archive of name and content pairs. */
    private static File hfa(File file, Object... entries) throws IOException {
        // Layout: the entry count is at offset 12, and each record has its name at the start, then
        // at +96 the offset into the data that follows the header and at +100 the length, all
        // little-endian. For example, with two entries the data starts at 16 + 2 * 128 = 272.
        int count = entries.length / 2;
        ByteBuffer head = ByteBuffer.allocate(16 + count * 128).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(12, count);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] body = (byte[]) entries[2 * i + 1];
            head.position(16 + i * 128);
            head.put(bytes((String) entries[2 * i]));
            head.position(16 + i * 128 + 96);
            head.putInt(data.size()).putInt(body.length);
            data.write(body);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(head.array());
            data.writeTo(output);
        }
        return file;
    }

    private static InputStream zip(String[] names, byte[][] files) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            for (int i = 0; i < names.length; i++) {
                // Entries are stored as Patch\NAME in upper case, with a backslash as separator.
                zip.putNextEntry(new ZipEntry("Patch\\" + names[i].toUpperCase(Locale.ROOT)));
                zip.write(files[i]);
            }
        }
        return new ByteArrayInputStream(buffer.toByteArray());
    }
}
