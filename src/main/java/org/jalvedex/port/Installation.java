/*
 * Stores the app's installation record as JSON in an AtomicFile under the internal files
 * directory, plus a separate download record that names the directory used for an in-progress
 * download. InstallationRecord validates and transforms the record, while this class does storage
 * and file-system checks. Every record read or write here takes the one static RECORDS lock, so
 * all instances in the process are serialized. Directory names taken from records always pass
 * through child, which confines them to direct children of the external files directory.
 * Activation needs confirmed ownership and prepared metadata. It then saves the record, mirrors
 * the edition into shared preferences and, where it matches, clears the download record.
 */
package org.jalvedex.port;

import android.content.Context;
import android.system.Os;
import android.system.StructStat;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Installation {
    static final int APP_ID = InstallationRecord.APP_ID;
    /**
     * Static so that every Installation instance shares one lock; methods such as downloadSource
     * call read while already holding it, which works because Java monitors are reentrant.
     */
    private static final Object RECORDS = new Object();
    private final Context context;

    /**
     * Keeps only the application context, so the instance holds no reference to a shorter-lived
     * context passed in.
     */
    Installation(Context context) { this.context = context.getApplicationContext(); }
    private AtomicFile file() { return new AtomicFile(new File(context.getFilesDir(), "installation.json")); }
    private AtomicFile downloadFile() { return new AtomicFile(new File(context.getFilesDir(), "download.json")); }

    JSONObject read() throws Exception {
        synchronized (RECORDS) {
            // AtomicFile.openRead falls back to the ".bak" backup left by an interrupted write, so
            // the record exists if either file does; with neither present this returns a fresh,
            // not-owned record instead of letting openRead throw.
            if (!file().getBaseFile().isFile()
                        && !new File(file().getBaseFile() + ".bak").isFile()) {
                return InstallationRecord.empty();
            }
            byte[] content = SteamResources.read(file().openRead(), 16 * 1024);
            // Validation runs on every read, so a stored record with the wrong schema or appId, or
            // an inconsistent ready state, throws here rather than reaching callers.
            return InstallationRecord.validate(new JSONObject(
                        new String(content, StandardCharsets.UTF_8)));
        }
    }
    /**
     * On any failure after startWrite, failWrite discards the partial write and keeps the previous
     * contents, and the error is rethrown; if startWrite itself throws there is no stream to
     * abandon.
     */
    private static void write(AtomicFile file, JSONObject record) throws Exception {
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(record.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }
    private void save(JSONObject value) throws Exception { write(file(), value); }
    /**
     * Any failure, including a missing or malformed file, yields null, and callers treat null as
     * having no pending download.
     */
    private JSONObject downloadRecord() {
        try {
            byte[] content = SteamResources.read(
                        downloadFile().openRead(), 4096);
            return new JSONObject(new String(content, StandardCharsets.UTF_8));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Picks the directory for a download: the one in the download record if
     * DownloadRecord.reusable accepts it against the source name of the current ready
     * installation, otherwise a new random name. The directory is created and recorded before it
     * is returned.
     */
    File downloadSource() throws Exception {
        synchronized (RECORDS) {
            JSONObject current = read();
            JSONObject record = downloadRecord();
            // Stays empty unless the installation is ready with backend "steam"; only then is the
            // marker of the installed data read.
            String complete = "";
            if (current.optBoolean("ready")
                        && current.optString("backend").equals("steam")) {
                try {
                    byte[] bytes = SteamResources.read(new FileInputStream(
                                new File(dataRoot(current), SteamResources.MARKER)), 4096);
                    JSONObject marker = new JSONObject(new String(
                                bytes, StandardCharsets.UTF_8));
                    // Canonicalizing and keeping only the last component makes the marker's source
                    // path comparable with the bare directory names that child produces.
                    complete = new File(marker.getString("source"))
                                .getCanonicalFile().getName();
                } catch (Exception invalid) {
                    // An unreadable or invalid marker discards the download record, so reusable is
                    // consulted with null.
                    record = null;
                }
            }
            String source = DownloadRecord.reusable(record, complete);
            // A UUID string has only letters, digits and hyphens, so the generated name always
            // passes child's character check.
            if (source == null) source = "steam-download-" + UUID.randomUUID();
            File destination = child(source);
            if (!destination.isDirectory() && !destination.mkdirs()) {
                throw new IOException("Cannot create Steam download directory");
            }
            // The download record is rewritten only after the directory exists, so it never names
            // a directory this call failed to create.
            write(downloadFile(), DownloadRecord.create(source));
            return destination;
        }
    }
    /**
     * Sums the bytes actually stored for each archive listed in the bundled profile, taking for
     * each file the smallest of its expected size, its length and its allocated blocks times 512.
     * Example: a file extended to 200 MiB with 30 MiB written has a length of 200 MiB but about 30
     * MiB of blocks, so about 30 MiB counts. Missing files add nothing, and a negative block count
     * is clamped to zero.
     */
    long allocatedSteamBytes(File source) throws Exception {
        JSONArray archives = SteamResources.assetJson(context,
                    "steam-profile/source-profile.json", 1048576)
                    .getJSONArray("archives");
        long total = 0;
        for (int index = 0; index < archives.length(); ++index) {
            JSONObject archive = archives.getJSONObject(index);
            File partial = new File(source, archive.getString("name"));
            if (partial.isFile()) {
                StructStat status = Os.stat(partial.getPath());
                total += Math.min(archive.getLong("bytes"), Math.min(partial.length(),
                            Math.max(0L, status.st_blocks) * 512L));
            }
        }
        return total;
    }
    /**
     * Only non-empty, incomplete archives whose expected size is over 100 MiB are touched;
     * smaller, empty and complete files keep their length.
     */
    void preservePartialSteamFiles(File source) throws Exception {
        JSONArray archives = SteamResources.assetJson(context,
                    "steam-profile/source-profile.json", 1048576)
                    .getJSONArray("archives");
        for (int index = 0; index < archives.length(); ++index) {
            JSONObject archive = archives.getJSONObject(index);
            File partial = new File(source, archive.getString("name"));
            long expected = archive.getLong("bytes");
            if (partial.isFile() && partial.length() > 0
                        && partial.length() < expected
                        && expected > 104857600L) {
                // Extend large partial archives to their expected length.
                try (RandomAccessFile sparse = new RandomAccessFile(partial, "rw")) {
                    // The extended tail has no allocated blocks, which is why allocatedSteamBytes
                    // limits each file by st_blocks rather than by its length.
                    sparse.setLength(expected);
                }
            }
        }
    }
    /**
     * Throws rather than returning false when the stored record fails validation.
     */
    boolean owned() throws Exception {
        synchronized (RECORDS) { return InstallationRecord.owned(read()); }
    }
    void confirmOwnership(String steamId) throws Exception {
        synchronized (RECORDS) {
            save(InstallationRecord.confirm(read(), steamId));
        }
    }
    File dataRoot(JSONObject state) throws Exception { return child(state.getString("root")); }
    /**
     * Accepts only a single path component made of letters, digits, '_', '.' and '-'. "." and ".."
     * are rejected explicitly because they match that pattern. After canonicalization the result's
     * parent must still be the canonical storage root, which also rejects a name that resolves
     * elsewhere through a symbolic link. Throws when external storage is unavailable.
     */
    File child(String name) throws Exception {
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                    || !name.matches("[a-zA-Z0-9_.-]+")) {
            throw new IOException("Unsafe installation path");
        }
        File parent = context.getExternalFilesDir(null);
        if (parent == null) throw new IOException("Game storage unavailable");
        File safeParent = parent.getCanonicalFile();
        File destination = new File(safeParent, name).getCanonicalFile();
        if (!safeParent.equals(destination.getParentFile())) {
            throw new IOException("Installation path escaped storage");
        }
        return destination;
    }
    boolean ready() throws Exception {
        synchronized (RECORDS) { return InstallationRecord.ready(read()); }
    }
    boolean dataAvailable() throws Exception {
        synchronized (RECORDS) {
            // Errors from read itself are not caught below and still propagate; only a bad root
            // name, bad JSON or storage errors inside the check give false.
            JSONObject value = read();
            if (!value.optBoolean("ready")) return false;
            try {
                File root = dataRoot(value);
                return new File(root, "assets.json").isFile()
                            && SteamResources.available(root)
                            && SteamResources.sourceAvailable(context, root);
            } catch (IOException | JSONException ignored) { return false; }
        }
    }
    void activate(File root, String edition) throws Exception {
        synchronized (RECORDS) {
            JSONObject current = read();
            if (!current.optBoolean("owned"))
                throw new IOException("Steam ownership has not been confirmed");
            if (!edition.equals("vanilla") && !edition.equals("korean"))
                throw new IOException("Unknown installed edition");
            // Rebuilding the path from its name and comparing canonical files requires root to be
            // a direct child of the external files directory.
            if (!child(root.getName()).equals(root.getCanonicalFile()))
                throw new IOException("Invalid installation location");
            if (!new File(root, "assets.json").isFile())
                throw new IOException("Prepared game metadata missing");
            JSONObject installed = InstallationRecord.activate(
                        current, root.getName(), edition);
            // The record is saved before the preference and the cleanup below, so a failure in
            // either leaves the installation already activated.
            save(installed);
            syncLanguage(installed);
            try {
                JSONObject pending = downloadRecord();
                JSONObject marker = new JSONObject(new String(Files.readAllBytes(
                            new File(root, SteamResources.MARKER).toPath()),
                            StandardCharsets.UTF_8));
                String activated = new File(marker.getString("source"))
                            .getCanonicalFile().getName();
                // The download record is deleted only when it names the same source directory the
                // activated data came from; a record for another download is kept.
                if (pending != null && activated.equals(pending.optString("source"))) {
                    downloadFile().delete();
                }
            } catch (Exception ignored) {
                // Clearing the download record is best effort; activation is already saved.
            }
        }
    }

    void syncLanguage(JSONObject installation) {
        String active = installation.optString("edition", "vanilla");
        // commit writes synchronously, so the preference is on disk when activate returns; an
        // absent edition is stored as "vanilla".
        context.getSharedPreferences("installation", Context.MODE_PRIVATE)
                    .edit().putString("activeEdition", active).commit();
    }
}
