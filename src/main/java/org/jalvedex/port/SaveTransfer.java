/*
 * Runs save-slot export, import and deletion from a slot picker dialog, allowing one flow at a
 * time through busy. Dialogs, toasts and picker updates run on the UI thread; file work runs in
 * tasks given to store.transfer, and calls to prepare, SaveArchive planning and apply go to the
 * engine executor through onEngine, which blocks until they finish. Import and delete apply a
 * SaveArchive plan whose callback refreshes native state, and the JSON reply is passed to apply.
 * Each path ends in finish or failed, which release busy and the picker.
 */
package org.jalvedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Save archive import/export and slot deletion flow. */
final class SaveTransfer {
    private static final int EXPORT = 8201;
    private static final int IMPORT = 8202;

    private final Activity activity;
    private final Context context;
    private final SlotThumbnailStore store;
    /**
     * onEngine submits work to engine and waits for it; handle yields zero while the game is not
     * ready, which prepare rejects.
     */
    private final ExecutorService engine;
    private final LongSupplier handle;
    private final Consumer<String> apply;
    /**
     * Temporary extraction goes to the cache directory, while the journal passed to
     * SaveArchive.apply sits in the app's files directory.
     */
    private final File workspace;
    private final File journal;
    private SlotGridDialog picker;
    private AlertDialog progress;
    private AlertDialog confirmation;
    /**
     * Archive read during import and kept until commit or cancel; closeStage closes and clears it
     * under the object lock.
     */
    private SaveArchive.Archive staged;
    /**
     * busy blocks a second flow until finish runs, and deleting selects the failure wording.
     * destroyed is volatile because transfer tasks read it after close sets it.
     */
    private boolean deleting;
    private boolean busy;
    private volatile boolean destroyed;

    SaveTransfer(Activity activity, SlotThumbnailStore store, ExecutorService engine,
        LongSupplier handle, Consumer<String> apply) {
        this.activity = activity; this.context = activity.getApplicationContext();
        this.store = store; this.engine = engine; this.handle = handle; this.apply = apply;
        workspace = new File(context.getCacheDir(), "save-transfer");
        journal = new File(context.getFilesDir(), "save-transfer");
    }

    /**
     * Marks the flow busy before launching the system document picker, and the outcome arrives
     * later through result. Export suggests a file name stamped with the local time in
     * yyyyMMdd-HHmmss form.
     */
    void choose(SlotGridDialog dialog, boolean export) {
        if (busy || destroyed) return;
        busy = true; picker = dialog; dialog.transferring(true);
        Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
        if (export) intent.putExtra(Intent.EXTRA_TITLE,
            "jalvedex-saves-" + new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.ROOT).format(new Date()) + ".zip");
        try {
            activity.startActivityForResult(intent, export ? EXPORT : IMPORT);
        } catch (Exception error) {
            failed(error);
        }
    }

    /** Remove one existing slot after a two-step confirmation. */
    void delete(SlotGridDialog dialog, SlotThumbnailStore.Entry entry) {
        // Ignored while another flow runs or when the slot holds no save.
        if (busy || destroyed || !entry.exists) return;
        deleting = true; busy = true; picker = dialog;
        dialog.transferring(true);
        confirmDelete(entry, false);
    }

    /**
     * The first stage's continue button reopens this dialog with finalStage true, and only the
     * final button deletes. The picker is checked again before each stage, so a closed picker ends
     * the flow through finish. Deletion builds a plan from the entry's slot, time, size and hash,
     * then applies it on the engine. Its callback throws unless the native slotDeleted reply
     * carries the deleted notice.
     */
    private void confirmDelete(SlotThumbnailStore.Entry entry, boolean finalStage) {
        if (!alive()) { finish(false, 0); return; }
        SlotGridDialog current = picker;
        if (current == null || !current.isShowing()) { finish(false, 0); return; }
        confirmation = new AlertDialog.Builder(activity)
            .setTitle(UiText.key(activity, finalStage ? "save_slot_delete_final_title" : "save_slot_delete_title"))
            .setMessage(UiText.format(activity, finalStage ? "save_slot_delete_final_warning"
                : "save_slot_delete_warning", entry.slot))
            .setNegativeButton(UiText.key(activity, "cancel"), (dialog, button) -> { confirmation = null; finish(false, 0); })
            .setPositiveButton(UiText.key(activity, finalStage ? "save_slot_delete_permanent"
                : "save_slot_delete_continue"), (dialog, button) -> {
                confirmation = null;
                if (!finalStage) { confirmDelete(entry, true); return; }
                if (!alive() || picker == null || !picker.isShowing()) { finish(false, 0); return; }
                showProgress("save_slot_deleting");
                try {
                    store.transfer(() -> {
                        try {
                            if (destroyed) return;
                            String payload = onEngine(() -> {
                                SaveArchive.Plan plan = SaveArchive.deletion(store.saves,
                                    store.sidecars, entry.slot, entry.modified, entry.size,
                                    entry.sha256);
                                String[] result = new String[1];
                                SaveArchive.apply(plan, journal, false, () -> {
                                    result[0] = NativeBridge.command(handle.getAsLong(),
                                                            "slotDeleted", "");
                                    JSONObject response = new JSONObject(result[0]);
                                    if (!response.optString("notice").equals("Save slot deleted."))
                                        throw new IOException("Cannot refresh remaining slots");
                                });
                                return result[0];
                            });
                            post(() -> {
                                try {
                                    // The native notice is cleared before the state is forwarded;
                                    // the user-facing message comes from finish instead.
                                    apply.accept(new JSONObject(payload).put("notice", "").toString());
                                    finish(true, 0, "save_slot_deleted");
                                } catch (JSONException error) { failed(error); }
                            });
                        } catch (Exception error) { post(() -> failed(error)); }
                    });
                } catch (RejectedExecutionException error) { failed(error); }
            })
            .setOnCancelListener(dialog -> { confirmation = null; finish(false, 0); }).create();
        confirmation.show();
        // Recolors the final button only after show, because AlertDialog creates its buttons when
        // shown.
        if (finalStage) confirmation.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(0xffe05b64);
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere; these two are
     * always consumed, even when they arrive after close. A cancelled picker or a missing URI just
     * ends the flow.
     */
    boolean result(int request, int result, Intent data) {
        if (request != EXPORT && request != IMPORT) return false;
        if (!busy || destroyed) return true;
        if (result != Activity.RESULT_OK || data == null
            || data.getData() == null) { finish(false, 0); return true; }
        Uri uri = data.getData();
        showProgress(request == EXPORT ? "save_zip_exporting" : "save_zip_importing");
        try {
            store.transfer(() -> {
                try {
                    if (request == EXPORT) export(uri);
                    else prepareImport(uri);
                } catch (Exception error) { post(() -> failed(error)); }
            });
        } catch (RejectedExecutionException error) { failed(error); }
        return true;
    }

    /**
     * Prepare and snapshot run together on the engine, and the zip is written on the calling
     * transfer thread. Mode "wt" truncates an existing document. The try block closes the archive
     * and the stream before count -1 selects the exported toast.
     */
    private void export(Uri destination) throws Exception {
        try (SaveArchive.Archive archive = onEngine(() -> {
            prepare();
            return SaveArchive.snapshot(store.saves, store.sidecars, workspace);
        });
             OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
            if (output == null) throw new IOException("Cannot open destination");
            SaveArchive.write(archive, output, AppUpdates.version(context));
        }
        post(() -> finish(true, -1));
    }

    /**
     * Reads the backup into the workspace, then plans it against the current saves on the engine.
     * With no overwrites, the plan commits at once on this thread; otherwise the UI asks first,
     * and a list [2, 5] shows as "2, 5". Cancelling releases the staged archive through
     * cleanupStage.
     */
    private void prepareImport(Uri source) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException("Cannot open backup");
            staged = SaveArchive.read(input, workspace);
        }
        // close may run during the read, before staged is set, so its cleanup can miss this
        // archive.
        if (destroyed) { closeStage(); return; }
        SaveArchive.Plan plan = onEngine(() -> {
            prepare();
            return SaveArchive.plan(staged, store.saves, store.sidecars);
        });
        if (plan.overwrites.isEmpty()) { commit(plan, false); return; }
        post(() -> {
            hideProgress();
            Object[] arguments = { plan.overwrites.toString().replace("[", "").replace("]", "") };
            confirmation = new AlertDialog.Builder(activity)
                .setTitle(UiText.key(activity, "save_zip_overwrite_title"))
                .setMessage(UiText.format(activity, "save_zip_overwrite_warning", arguments))
                .setPositiveButton(UiText.key(activity, "save_zip_overwrite"), (dialog, button) -> {
                    confirmation = null; showProgress("save_zip_importing");
                    store.transfer(() -> { try { commit(plan, true); }
                        catch (Exception error) { post(() -> failed(error)); } });
                }).setNegativeButton(UiText.key(activity, "cancel"), (dialog, button) -> { confirmation = null; cleanupStage(); finish(false, 0); })
                .setOnCancelListener(dialog -> { confirmation = null; cleanupStage(); finish(false, 0); }).show();
        });
    }

    /**
     * The native progressImport refresh runs as the callback inside apply and must report the
     * refreshed notice. The slot count is read and the stage closed before posting to the UI.
     */
    private void commit(SaveArchive.Plan plan, boolean overwrite) throws Exception {
        if (destroyed) { closeStage(); return; }
        String answer = onEngine(() -> {
            String[] result = new String[1];
            SaveArchive.apply(plan, journal, overwrite, () -> {
                result[0] = NativeBridge.command(handle.getAsLong(),
                    "progressImport", "");
                JSONObject refreshed = new JSONObject(result[0]);
                if (!refreshed.optString("notice").equals("Imported progress refreshed."))
                    throw new IOException("Cannot refresh imported progress");
            });
            return result[0];
        });
        int imported = plan.slots.size();
        closeStage();
        post(() -> {
            try {
                apply.accept(new JSONObject(answer).put("notice", "").toString());
                finish(true, imported);
            } catch (JSONException error) { failed(error); }
        });
    }

    /**
     * Requires a nonzero native handle and the backup-ready notice before any snapshot or plan is
     * taken.
     */
    private void prepare() throws Exception {
        long value = handle.getAsLong();
        if (value == 0) throw new IOException("Game not ready");
        String result = NativeBridge.command(value, "backupPrepare", "");
        JSONObject payload = new JSONObject(result);
        if (!payload.optString("notice").equals("Save backup ready."))
            throw new IOException("Cannot snapshot current save data");
    }

    /**
     * Unwraps ExecutionException so callers see the task's own exception; an Error cause stays
     * wrapped.
     */
    private <T> T onEngine(Callable<T> task) throws Exception {
        try { return engine.submit(task).get(); }
        catch (ExecutionException error) {
            if (error.getCause() instanceof Exception)
                throw (Exception) error.getCause();
            throw error;
        }
    }

    /**
     * Replaces any existing progress dialog, so at most one is tracked. It cannot be cancelled, so
     * only code that calls hideProgress removes it.
     */
    private void showProgress(String message) {
        hideProgress(); if (!alive()) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL); layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(24), dp(24), dp(24), dp(24));
        layout.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView label = new TextView(activity);
        label.setText(UiText.key(activity, message)); label.setTextSize(18); label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(16), 0, 0);
        layout.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        progress = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
        progress.show();
    }

    private void hideProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    /**
     * Order matters: the dialog text reads deleting before finish clears it. A failed deletion
     * reloads the picker so it shows the slots as they now are.
     */
    private void failed(Exception error) {
        Log.w("WoH.SaveZip", "Save transfer failed", error); cleanupStage(); hideProgress();
        if (alive()) new AlertDialog.Builder(activity)
            .setTitle(UiText.key(activity, deleting ? "save_slot_delete_failed" : "save_zip_failed"))
            .setMessage(UiText.key(activity, deleting ? "save_slot_delete_failed_info"
                : "save_zip_failed_info"))
            .setPositiveButton(UiText.key(activity, "close"), null).show();
        if (deleting && picker != null) picker.reload();
        finish(false, 0);
    }
    private void finish(boolean changed, int count) { finish(changed, count, null); }
    /**
     * Always clears busy, deleting and the picker. On success the picker reloads and a toast shows
     * summary if given; otherwise a negative count selects the exported text, and any other count
     * fills the imported text, such as 3.
     */
    private void finish(boolean changed, int count, String summary) {
        hideProgress(); deleting = false; busy = false;
        if (picker != null) { picker.transferring(false); if (changed) picker.reload(); picker = null; }
        if (changed && alive()) Toast.makeText(activity, summary != null
            ? UiText.key(activity, summary) : count < 0
            ? UiText.key(activity, "save_zip_exported")
            : UiText.format(activity, "save_zip_imported", count), Toast.LENGTH_LONG).show();
    }
    /**
     * Closing runs as a transfer task; if the executor rejects it, the archive stays open.
     */
    private void cleanupStage() {
        try { store.transfer(() -> { try { closeStage(); } catch (IOException error) { Log.w("WoH.SaveZip", "Temporary backup cleanup", error); } }); }
        catch (RejectedExecutionException ignored) {}
    }
    private synchronized void closeStage() throws IOException {
        if (staged != null) { staged.close(); staged = null; }
    }
    private boolean alive() { return !destroyed && !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * Actions posted after close, or after the activity finishes, are dropped.
     */
    private void post(Runnable action) {
        activity.runOnUiThread(() -> { if (alive()) action.run(); });
    }
    /**
     * Sets destroyed first so transfer tasks stop at their next check, then dismisses the dialogs
     * and releases any staged archive.
     */
    void close() { destroyed = true; hideProgress(); if (confirmation != null) confirmation.dismiss(); cleanupStage(); }
    /**
     * Converts dp to pixels; 24 at density 2.0 gives 48.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
