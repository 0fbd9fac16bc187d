/*
 * Writes the catalogue tables and a picture archive into a PlayerHost installation, then drives
 * the Extras menu and the teatime screens by taps and clicks, as a user would. Checks go to
 * visible texts, the dialogue, media player states, and the commands the engine received.
 * catalogues must run before start(), because pictures reads the marker file that PlayerHost
 * writes. await is the only wait for work off the main looper. PlayerMediaTest reuses await and
 * saveInSlot1.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Extras screens and the teatime screen through the player, on the stand-in engine's catalogue tables. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {
    /** The tables as SteamMetadata writes them: one story, 401 gallery groups (group 0 with two pictures), 56 tracks. */
    static PlayerHost catalogues(PlayerHost host) throws Exception {
        // The archive table has one G row for header.png and a single E row. That row is the story
        // the archive lists as "● Story", using preview.png and story.chs.
        host.write("meta/archive-catalog.tsv", "WOHARCHIVE1 x 1 1\nG 0 \"header.png\"\n"
                + "E 1 0 5 0 0 \"Story\" \"preview.png\" \"story.chs\" 0 0 1\n");
        // The counts in the header lines match the rows appended below: 401 G rows and 56 M rows.
        StringBuilder gallery = new StringBuilder("WOHGALLERY1 x 401\n"), music = new StringBuilder("WOHMUSIC1 x 56\n");
        for (int group = 0; group < 401; group++) gallery.append("G ").append(group).append(" 1\n");
        // Group 0 is the only group given V rows, two variants, which is why the gallery later
        // shows it with 2 pictures.
        gallery.append("V 0 0 \"ev01.png\" -\nV 0 1 \"ev02.png\" -\n");
        // Each track takes a 72-pixel-high label slice of labels.png at y = row % 14 * 72. For
        // example, row 15 reads y=72, and the largest, row 13, reads 936 to 1008, which is the
        // atlas height set in pictures.
        for (int row = 0; row < 56; row++) music.append("M ").append(row).append(' ').append(row + 1).append(' ')
                .append(row + 257).append(" \"bgm01.hw\" \"labels.png\" 0 ").append(row % 14 * 72).append(" 528 72\n");
        host.write("meta/gallery-catalog.tsv", gallery.toString());
        host.write("meta/music-catalog.tsv", music.toString());
        return pictures(host, "header.png", "preview.png", "ev01.png", "ev02.png", "labels.png");
    }

    /** The pictures as the game holds them, in an .hfa archive of its download folder (labels.png as a label atlas). */
    private static PlayerHost pictures(PlayerHost host, String... names) throws Exception {
        // The header is 16 bytes followed by one 128-byte entry per name, little-endian, with the
        // entry count at offset 12. Five names give 16 + 640 = 656 bytes.
        ByteBuffer head = ByteBuffer.allocate(16 + names.length * 128).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(12, names.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            // labels.png gets 528×1008, the width and the 14 slices of 72 that the music rows
            // address. Every other picture is 64×36.
            Bitmap bitmap = Bitmap.createBitmap(names[i].equals("labels.png") ? 528 : 64,
                    names[i].equals("labels.png") ? 1008 : 36, Bitmap.Config.ARGB_8888);
            // Each picture gets a different solid colour, shifted by its index.
            bitmap.eraseColor(0xff406080 + i * 0x2010);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            head.position(16 + i * 128);
            // The ASCII name fills the start of the entry. The position then moves to byte 96,
            // where the data offset and length follow. The offset counts from the end of the
            // header, because it is data.size() before this PNG is appended.
            head.put(names[i].getBytes(StandardCharsets.US_ASCII)).position(16 + i * 128 + 96);
            head.putInt(data.size()).putInt(png.size());
            png.writeTo(data);
        }
        // The archive goes into the download folder named by the marker's "source" field, not into
        // the game folder.
        String source = new JSONObject(new String(Files.readAllBytes(new File(host.root, SteamResources.MARKER).toPath()),
                StandardCharsets.UTF_8)).getString("source");
        try (FileOutputStream out = new FileOutputStream(new File(source, "pictures.hfa"))) {
            out.write(head.array());
            data.writeTo(out);
        }
        return host;
    }

    /** Runs the game and the Extra screens' decoders until done. */
    static void await(PlayerHost host, BooleanSupplier done) throws Exception {
        // Settling alone does not wait for decoder threads, so this polls up to 300 times,
        // sleeping 10 ms between settles, before the final assertion fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            host.settle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The centre tap hits the script's full-screen "extra" action, which opens the Extras list.
     * item is the index clicked in that list.
     */
    private static void extra(PlayerHost host, int item) throws Exception {
        host.tap();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.settle();
    }

    private static void item(PlayerHost host, int position) throws Exception {
        GridView grid = (GridView) host.find(view -> view instanceof GridView);
        // The position doubles as the item id, and the child view at that position is passed so
        // the click looks like a real one.
        grid.performItemClick(grid.getChildAt(position), position, position);
        host.settle();
    }

    private static List<String> extras() {
        List<String> sent = new ArrayList<>();
        // The "save " pattern needs the space, so only the save command itself matches, not other
        // commands that begin with "save".
        for (String call : PlayerHost.commands()) if (call.matches("(archive|gallery|music|modal|save ).*")) sent.add(call);
        return sent;
    }

    @Test
    public void extrasShowGalleryMusicRoomAndArchiveAndPlayAStory() throws Exception {
        // The script shows two layers, waits at a full-screen action, and has a *story label that
        // the archive entry jumps to before showing "Story begins".
        PlayerHost host = catalogues(new PlayerHost("layer id=1 image=images/ev01.png.png", "layer id=2 image=images/ev02.png.png",
                "action id=extra x=0 y=0 w=1920 h=1080", "wait", "*story", "clear", "text Story begins"));
        // A one-byte file registered at 60 s makes the track play without ending during the test.
        File bgm = new File(host.root, "audio/bgm01.hw.ogg");
        host.write("audio/bgm01.hw.ogg", new byte[1]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bgm.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so the last one is the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host.start();

        // Item 1 is the gallery. Group 0 appears with its two pictures, numbered from 001.
        extra(host, 1);
        assertTrue(PlayerHost.screen(host.activity).contains("001 · 2"));
        item(host, 0);
        assertTrue(PlayerHost.screen(host.activity).contains("1 / 2"));
        host.click("Next variant");
        assertTrue(PlayerHost.screen(host.activity).contains("2 / 2"));
        host.click("Previous variant");
        // The variant's picture decodes off the main looper, so the viewer's drawable has to be
        // awaited.
        ImageView viewer = (ImageView) host.find(view -> view instanceof ZoomImageView);
        await(host, () -> viewer.getDrawable() != null);
        host.click("Back to list");
        host.click("Back to title");

        // Item 2 is the music room. Clicking grid cell 3 sends "musicAction 2 play 3".
        extra(host, 2);
        item(host, 3);
        ShadowMediaPlayer track = players.get(players.size() - 1);
        await(host, () -> track.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(bgm.getPath()), track.getDataSource());
        host.click("Repeat");
        host.click("Stop");
        // Stop ends the player (END), rather than only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, track.getState());
        host.click("Back to title");

        // Item 0 is the archive. Its single entry plays the story, sent as "archivePlay 6 1".
        extra(host, 0);
        host.click("● Story");
        host.advance(600);
        assertEquals("Story begins", host.dialogue());
        assertNull(PlayerHost.alert());
        // The list is compared in order. The two gallery "back" commands come from "Back to list"
        // and then "Back to title".
        assertEquals(List.of("galleryOpen ", "galleryAction 1 select 0", "galleryAction 1 next 0",
                "galleryAction 1 previous 0", "galleryAction 1 back", "galleryAction 1 back", "musicOpen ",
                "musicAction 2 play 3", "musicAction 2 repeat", "musicAction 2 stop", "musicAction 2 back", "archiveOpen ",
                "archivePlay 6 1"), extras());
    }

    @Test
    public void teatimeOpensTheArchiveSavesGoesOnAndReturnsToTitle() throws Exception {
        // There are three teatime stops, the first with a checkpoint. The *title label comes after
        // "Not the title", so choosing title must jump past that line.
        PlayerHost host = catalogues(new PlayerHost("text Before", "teatime checkpoint=2", "text After", "teatime",
                "text Again", "teatime", "text Not the title", "*title", "text Title screen"));
        host.start();
        host.advance(500);
        // The tap moves past "Before" to the first teatime screen, whose buttons are clicked by
        // their labels.
        host.tap();
        host.click("archive");
        assertTrue(PlayerHost.screen(host.activity).contains("● Story"));
        host.click("Back to teatime");
        host.click("save");
        Dialog slots = saveInSlot1(host);
        // Saving is only done once slot1.whs exists in savedata beside the game folder and the
        // slot dialog has closed.
        await(host, () -> new File(host.root.getParentFile(), "savedata/slot1.whs").isFile() && !slots.isShowing());
        host.click("next");
        host.advance(500);
        assertEquals("After", host.dialogue());
        host.tap();
        // At the second teatime, the Back key counts as "next", as the expected "modalAction t3 1
        // next" shows.
        host.activity.onBackPressed();
        host.settle();
        host.advance(500);
        assertEquals("Again", host.dialogue());
        host.tap();
        // "title" jumps to the *title label, so "Title screen" follows.
        host.click("title");
        host.advance(500);
        assertEquals("Title screen", host.dialogue());
        assertEquals(List.of("modalAction t1 1 archive", "archiveBack 2", "modalAction t1 1 save", "save 1",
                "modalAction t1 2 saved", "modalAction t1 3 next", "modalAction t3 1 next", "modalAction t4 1 title"), extras());
    }

    /** Picks slot 1 in the save grid showing and confirms; returns the grid's dialog. */
    static Dialog saveInSlot1(PlayerHost host) throws Exception {
        // The latest dialog is the save grid that the preceding Save click opened.
        Dialog slots = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) grid(slots.getWindow().getDecorView());
        // Slots load asynchronously. The grid is usable only once all 12 are present.
        await(host, () -> grid.getAdapter().getCount() == 12);
        // Position 0 is slot 1. The save then waits for the confirmation alert's positive button.
        grid.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return slots;
    }

    /**
     * A depth-first search for the first GridView. Unlike PlayerHost.find, it does not skip hidden
     * views.
     */
    private static View grid(View view) {
        if (view instanceof GridView) return view;
        if (view instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = grid(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
