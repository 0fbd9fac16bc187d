/*
 * Tests history, the save and load slot grids and the ZIP transfer of saves through the running
 * player. Helpers find dialog views by text or content description, answer the latest alert and
 * return its message, and read the newest command. drain alternates waiting on the slot thumbnail
 * store's executor and idling the main looper, since slot grids and saves finish work on both.
 * grid, card, pick and save compose these to open a grid and act on a slot card. transfer answers
 * the activity's document request with a local file. The last two tests check start-up rollback of
 * an interrupted import and SaveArchive's slot allocation.
 */
package org.jalvedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** History, save and load slots and the save ZIP transfer, driven through the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSavesTest {
    private static View labelled(Dialog dialog, String label) {
        // This matches a TextView whose text equals the label, or any view whose content
        // description equals it.
        View view = PlayerHost.find(dialog.getWindow().getDecorView(), v -> v instanceof TextView text
                && label.equals(String.valueOf(text.getText())) || label.equals(String.valueOf(v.getContentDescription())));
        // The label is the assertion message, so a failure names the control that was not found.
        assertNotNull(label, view);
        return view;
    }

    private static String last() {
        List<String> sent = PlayerHost.commands();
        return sent.get(sent.size() - 1);
    }

    private static String confirm(PlayerHost host, int button) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, because clicking the button dismisses the dialog.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        host.settle();
        return message;
    }

    @Test
    public void historyShowsRubyAndColoursReplaysAVoiceAndRewindsAfterConfirmation() throws Exception {
        // The voice line comes first, so the ruby line that follows carries the voice.
        PlayerHost host = new PlayerHost("voice actor=2 v1", "text <漢字|かんじ>@c1Red", "text color=#00ff00 Green",
                "text Third");
        // The file holds only 16 bytes, so ShadowMediaPlayer is told its path has a 60-second
        // duration and playback can be prepared.
        host.write("audio/v1.hw.ogg", new byte[16]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(host.root, "audio/v1.hw.ogg").getCanonicalPath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        host.start();
        // Two rounds of reveal and tap leave the history with the first two lines while "Third" is
        // current.
        for (int i = 0; i < 2; i++) {
            host.advance(1000);
            host.tap();
        }
        host.click("History");
        HistoryView history = (HistoryView) ShadowDialog.getLatestDialog();
        List<String> drawn = new ArrayList<>();
        // A Canvas subclass records each drawText call as text, ARGB colour in hex and rounded
        // size. Only this drawText overload is captured.
        history.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " " + Integer.toHexString(paint.getColor()) + " " + Math.round(paint.getTextSize()));
            }
        });
        // The ruby base is drawn at 18 and its reading at 8, both white. "Red" is drawn one letter
        // at a time in red, and "Green" in green.
        assertEquals(List.of("漢字 ffffffff 18", "かんじ ffffffff 8", "R ffff0000 18", "e ffff0000 18", "d ffff0000 18",
                "G ff00ff00 18"), drawn.subList(0, 6));

        labelled(history, "Play voice").performClick();
        host.settle();
        assertEquals("historyReplay h3 0 1", last());
        labelled(history, "Stop voice").performClick();
        host.settle();
        assertEquals("historyReplayStop 3 1", last());
        // After stopping, the Play voice control must be back.
        labelled(history, "Play voice");
        labelled(history, "Close history").performClick();
        host.settle();
        assertFalse(history.isShowing());
        assertTrue(PlayerHost.commands().contains("historyClose h3"));

        host.click("History");
        history = (HistoryView) ShadowDialog.getLatestDialog();
        // Rewinding needs confirmation. Once confirmed, the command is sent, history closes, and
        // the dialogue later shows base, reading and "Red" joined.
        labelled(history, "Rewind to here").performClick();
        assertEquals("Go back to this line? Progress after it is lost.", confirm(host, DialogInterface.BUTTON_POSITIVE));
        assertTrue(PlayerHost.commands().contains("historyRewind h3 0 1"));
        assertFalse(history.isShowing());
        host.advance(1000);
        assertEquals("漢字かんじRed", host.dialogue());
    }

    /** Runs the slot store's file thread, then the player, until both are idle. */
    private static void drain(PlayerHost host) throws Exception {
        // Reflection on MainActivity.slotThumbnails and SlotThumbnailStore.io; renaming either
        // field breaks these tests.
        Field store = MainActivity.class.getDeclaredField("slotThumbnails"), io = SlotThumbnailStore.class.getDeclaredField("io");
        store.setAccessible(true);
        io.setAccessible(true);
        // Three rounds let work that passes between the file thread and the main looper run to the
        // end.
        for (int i = 0; i < 3; i++) {
            host.settle();
            ((ExecutorService) io.get(store.get(host.activity))).submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.settle();
    }

    private static SlotGridDialog grid(PlayerHost host, String menu) throws Exception {
        host.click(menu);
        drain(host);
        return (SlotGridDialog) ShadowDialog.getLatestDialog();
    }

    private static View card(SlotGridDialog grid, int slot) {
        // A slot's card is the grid child at slot − 1, so slot 1 is child 0.
        return ((GridView) PlayerHost.find(grid.getWindow().getDecorView(), v -> v instanceof GridView)).getChildAt(slot - 1);
    }

    /** Taps the card of slot in the grid. */
    private static void pick(PlayerHost host, SlotGridDialog grid, int slot) throws Exception {
        GridView cards = (GridView) card(grid, slot).getParent();
        // The position and id passed are both slot − 1.
        cards.performItemClick(card(grid, slot), slot - 1, slot - 1);
        host.settle();
    }

    private static void save(PlayerHost host, int slot) throws Exception {
        pick(host, grid(host, "Save"), slot);
        confirm(host, DialogInterface.BUTTON_POSITIVE);
        host.advance(200);
        drain(host);
    }

    @Test
    public void savesASlotWithThumbnailDateAndPreviewThenLoadsAndDeletesItAfterTwoConfirmations() throws Exception {
        // The background layer gives the saved thumbnail an image to capture.
        PlayerHost host = new PlayerHost("layer id=1 image=images/bg.mzp.png", "text First", "text Second");
        host.image("images/bg.mzp.png", 192, 108, 0xff204060);
        host.start();
        pick(host, grid(host, "Save"), 1);
        assertEquals("Save to slot 1?", confirm(host, DialogInterface.BUTTON_POSITIVE));
        host.advance(200);
        drain(host);
        assertTrue(PlayerHost.commands().contains("save 1"));

        host.advance(1000);
        host.tap();
        SlotGridDialog grid = grid(host, "Save");
        String saved = String.valueOf(card(grid, 1).getContentDescription());
        // A saved card describes its slot, a date containing a digit and the saved line's text. An
        // empty Save-grid card ends in "Save here".
        assertTrue(saved, saved.matches("Slot 1 · .*\\d.*、First"));
        assertEquals("Slot 2 · Empty、Save here", card(grid, 2).getContentDescription());
        ImageView thumbnail = (ImageView) PlayerHost.find(card(grid, 1), v -> v instanceof ImageView);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        pick(host, grid, 1);
        // Picking a used slot asks to overwrite; the negative button keeps the save.
        assertEquals("Overwrite the save in slot 1?", confirm(host, DialogInterface.BUTTON_NEGATIVE));

        pick(host, grid(host, "Load"), 1);
        assertEquals("Load the save in slot 1?", confirm(host, DialogInterface.BUTTON_POSITIVE));
        host.advance(1000);
        assertEquals("First", host.dialogue());

        grid = grid(host, "Load");
        View card = card(grid, 1);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Holding the card for 800 ms of looper time before lifting is a long press, which asks to
        // delete the slot.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        host.settle();
        // Deletion takes two confirmations, then removes slot1.whs and shows the card as empty.
        assertEquals("Delete the save in slot 1?", confirm(host, DialogInterface.BUTTON_POSITIVE));
        assertEquals("The save in slot 1 will be deleted for good. This cannot be undone.",
                confirm(host, DialogInterface.BUTTON_POSITIVE));
        drain(host);
        assertEquals("slotDeleted ", last());
        assertEquals("Save deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(host.root.getParentFile(), "savedata/slot1.whs").exists());
        assertEquals("Slot 1 · Empty、", card(grid, 1).getContentDescription());
    }

    /** Clicks the grid's transfer button and answers the document request with file. */
    private static Intent transfer(PlayerHost host, SlotGridDialog grid, String button, File file) throws Exception {
        labelled(grid, button).performClick();
        // The click must start an activity for result. The test answers it with RESULT_OK and a
        // file URI for the chosen document.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        drain(host);
        return request.intent;
    }

    @Test
    public void exportsSavesToAZipAndImportsItBackOverTheFullGridKeepingLocalProgress() throws Exception {
        PlayerHost host = new PlayerHost("text First", "flag 7", "text Second");
        host.start();
        // Slot 1 is saved at "First", before "flag 7" runs.
        save(host, 1);
        File zip = new File(host.app.getCacheDir(), "backup.zip"), saves = new File(host.root.getParentFile(), "savedata");
        SlotGridDialog grid = grid(host, "Save");
        Intent export = transfer(host, grid, "Export ZIP", zip);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        assertTrue(export.getStringExtra(Intent.EXTRA_TITLE).startsWith("jalvedex-saves-"));
        assertEquals("Saves exported.", ShadowToast.getTextOfLatestToast());
        try (ZipFile file = new ZipFile(zip)) {
            // The ZIP holds a manifest, the save files under saves/ and the slot thumbnail, listed
            // in this order.
            assertEquals(List.of("jalvedex-saves.json", "saves/seen-images.whp", "saves/shared.whp", "saves/slot1.whs",
                    "saves/trophies.whp", "thumbnails/slot1.thumb"), file.stream().map(entry -> entry.getName()).toList());
        }
        labelled(grid, "Close").performClick();
        host.settle();

        // Past flag 7 with a new save copied into every slot, so the imported slot 1 must overwrite one.
        host.advance(1000);
        host.tap();
        save(host, 2);
        // Slot 2 is copied into slots 1 and 3 to 12, filling all 12 slots so the import has no
        // free slot.
        for (int slot = 1; slot <= 12; slot++) if (slot != 2) Files.copy(new File(saves, "slot2.whs").toPath(),
                new File(saves, "slot" + slot + ".whs").toPath(), StandardCopyOption.REPLACE_EXISTING);
        grid = grid(host, "Load");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, transfer(host, grid, "Import ZIP", zip).getAction());
        // The confirmation lists the slots the ZIP will overwrite, here only slot 1.
        assertEquals("The ZIP replaces the saves in slots 1.", confirm(host, DialogInterface.BUTTON_POSITIVE));
        drain(host);
        assertEquals(List.of("backupPrepare ", "progressImport "), PlayerHost.commands().subList(PlayerHost.commands().size() - 2,
                PlayerHost.commands().size()));
        assertEquals("1 saves imported.", ShadowToast.getTextOfLatestToast());
        // Slot 1 now holds the exported "First" save and slot 2 keeps "Second". Flag 7, set after
        // the export, survives in shared.whp.
        assertTrue(String.valueOf(card(grid, 1).getContentDescription()).endsWith("、First"));
        assertTrue(String.valueOf(card(grid, 2).getContentDescription()).endsWith("、Second"));
        SaveCommon.Shared shared = new SaveCommon.Shared(SaveCommon.payload(Files.readAllBytes(new File(saves, "shared.whp").toPath())));
        assertEquals(1, shared.flags[7]);
    }

    @Test
    public void anInterruptedImportIsRolledBackWhenThePlayerStarts() throws Exception {
        PlayerHost host = new PlayerHost("text Hello");
        File saves = new File(host.root.getParentFile(), "savedata"), journal = new File(host.app.getFilesDir(), "save-transfer");
        String id = UUID.randomUUID().toString();
        saves.mkdirs();
        journal.mkdirs();
        // This models a half-done import. slot3.whs replaced an older file kept under a hidden
        // .old name, and slot4.whs is new. The journal is uncommitted.
        Files.writeString(new File(saves, "slot3.whs").toPath(), "imported");
        Files.writeString(new File(saves, ".slot3.whs-" + id + ".old").toPath(), "kept");
        Files.writeString(new File(saves, "slot4.whs").toPath(), "imported");
        Files.writeString(new File(journal, "transaction.json").toPath(), "{schema:1,committed:false,operations:["
                + "{kind:save,name:'slot3.whs',id:'" + id + "',old:true,new:true},"
                + "{kind:save,name:'slot4.whs',id:'" + id + "',old:false,new:true}]}");
        host.start();
        // At start the player undoes it: slot3.whs gets its kept content back, slot4.whs and the
        // .old copy are removed, and the journal folder is emptied.
        assertEquals(List.of("slot3.whs"), Arrays.asList(saves.list()));
        assertEquals("kept", Files.readString(new File(saves, "slot3.whs").toPath()));
        assertEquals(0, journal.list().length);
    }

    @Test
    public void importedSlotsKeepFreeNumbersMoveOnToTheNextFreeOneAndOverwriteOnlyAFullGrid() {
        // With slots 1 and 12 taken, imported 3 keeps its number, 1 moves to 2, and 12 moves to 4,
        // since 2 and 3 are now in use.
        assertEquals(Map.of(1, 2, 3, 3, 12, 4), SaveArchive.allocate(Set.of(1, 3, 12), Set.of(1, 12)));
        // With all 12 slots taken, each imported slot keeps its own number and overwrites that
        // slot.
        assertEquals(Map.of(3, 3, 5, 5), SaveArchive.allocate(Set.of(3, 5), Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)));
    }
}
