/*
 * Lists, saves and loads small preview images for twelve numbered save slots, keeping each image
 * in its own sidecar file beside the save. Every disk task runs in submission order on one
 * background thread, and list results are posted back to the main thread. A sidecar records the
 * SHA-256 and size of the save it was made for. When that save changes, the sidecar is ignored
 * until a new image is written. saved takes ownership of the bitmap it is given, and bitmaps
 * handed out by list must be released with recycle.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class SlotThumbnailStore {

    /**
     * Slots are numbered 1 through COUNT, not from zero.
     */
    static final int COUNT = 12;

    /**
     * First big-endian int of every sidecar; a file that starts with anything else yields no
     * thumbnail.
     */
    private static final int MAGIC = 0x57485431;

    private static final int MIN_JPEG_BYTES = 1;

    /**
     * The same 1 MiB cap applies when writing and when reading, so an image too large to write is
     * dropped rather than stored.
     */
    private static final int MAX_JPEG_BYTES = 1024 * 1024;


    /**
     * Width and height are checked before full decoding, so a 1024x1024 RGB_565 image (2 bytes per
     * pixel, 2 MiB) is the most a sidecar can allocate.
     */
    private static final int MIN_DIMENSION = 1;

    private static final int MAX_DIMENSION = 1024;

    private static final String TAG = "WoH.Slots";



    /**
     * Caps the JSON header length read from a sidecar, so the buffer is sized safely before
     * anything is trusted.
     */
    private static final int MAX_METADATA_BYTES = 4096;

    /**
     * Immutable snapshot of one slot as seen by list; modified, size and text come from the save's
     * metadata when it could be read, otherwise from the file itself.
     */
    static final class Entry {

        final int slot;

        final boolean exists;

        final long modified;

        final long size;

        final String text;

        final Bitmap thumbnail;

        final String sha256;

        /**
         * Leaves sha256 as an empty string.
         */
        Entry(int slot, boolean exists, long modified, long size,

              String text, Bitmap thumbnail) {

            this(slot, exists, modified, size, text, thumbnail, "");

        }

        Entry(int slot, boolean exists, long modified, long size,

              String text, Bitmap thumbnail, String sha256) {

            this.slot = slot;

            this.exists = exists;

            this.modified = modified;

            this.size = size;

            this.text = text;

            this.thumbnail = thumbnail;

            this.sha256 = sha256;

        }

    }

    /**
     * A single thread keeps sidecar reads and writes and transfer tasks strictly ordered, so a
     * write queued before a list is seen by that list.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private final Handler ui = new Handler(Looper.getMainLooper());

    final File saves;

    final File sidecars;

    SlotThumbnailStore(File saves, File sidecars) {

        this.saves = saves;

        this.sidecars = sidecars;

    }



    /**
     * Maps slot 3 to "slot3.whs"; every other method that takes a slot passes it through here
     * first, which is what validates the range.
     */
    File saveFile(int slot) {

        if (slot < 1 || slot > COUNT)

            throw new IllegalArgumentException("Invalid slot");

        return new File(saves, "slot" + slot + ".whs");

    }



    /**
     * Queues the operation behind pending sidecar work so it never runs at the same time as a read
     * or write.
     */
    void transfer(Runnable operation) {

        io.execute(operation);

    }



    /**
     * Builds all COUNT entries on the background thread and delivers them on the main thread; the
     * consumer becomes the owner of the returned bitmaps.
     */
    void list(Consumer<List<Entry>> consumer) {

        io.execute(() -> {

            ArrayList<Entry> entries = new ArrayList<>();

            for (int slot = 1; slot <= COUNT; slot++) {

                File save = saveFile(slot);

                boolean exists = save.isFile();

                Bitmap thumbnail = null;

                SlotSaveMetadata metadata = null;

                if (exists) {

                    try {

                        metadata = SlotSaveMetadata.read(save);

                        // metadata is assigned before this call, so if only the thumbnail fails
                        // the entry still shows the save's recorded details.
                        thumbnail = readThumbnail(slot, metadata);

                    } catch (IOException | JSONException | RuntimeException failure) {

                        // A damaged save or sidecar costs only that slot its details; the loop
                        // goes on to the next slot.
                        Log.w(TAG, "Slot metadata " + slot, failure);

                    }

                }

                // For a missing save, File.lastModified and File.length both report 0.
                entries.add(new Entry(slot, exists,

                        metadata == null ? save.lastModified() : metadata.modified,

                        metadata == null ? save.length() : metadata.size,

                        metadata == null ? "" : metadata.text,

                        thumbnail,

                        metadata == null ? "" : metadata.sha256));

            }

            ui.post(() -> consumer.accept(entries));

        });

    }



    /**
     * Reads the save's metadata on the caller's thread, so the hash captured belongs to the save
     * as it is at this moment, then writes the sidecar in the background; the bitmap is recycled
     * on every path.
     */
    void saved(int slot, Bitmap thumbnail) {

        SlotSaveMetadata metadata;

        try {

            metadata = SlotSaveMetadata.read(saveFile(slot));

        } catch (IOException failure) {

            // Without readable metadata there is nothing to bind the image to, so it is freed
            // here.
            if (thumbnail != null) thumbnail.recycle();

            Log.w(TAG, "Thumbnail save binding", failure);

            return;

        }

        if (thumbnail == null) {

            return;

        }

        try {

            io.execute(() -> writeThumbnail(slot, thumbnail, metadata));

        } catch (RejectedExecutionException ignored) {

            // execute throws once close has shut the executor down; the bitmap would otherwise
            // never be freed.
            thumbnail.recycle();

        }

    }



    /**
     * No range check here; callers pass slots already checked through saveFile.
     */
    private AtomicFile thumbnail(int slot) {

        return new AtomicFile(new File(sidecars, "slot" + slot + ".thumb"));

    }



    /**
     * Returns null for any sidecar that is malformed or that belongs to a different version of the
     * save; a truncated file instead ends with an EOFException from the stream.
     */
    private Bitmap readThumbnail(int slot, SlotSaveMetadata metadata)

            throws IOException, JSONException {

        AtomicFile file = thumbnail(slot);

        if (!file.getBaseFile().isFile()) {

            return null;

        }

        // Layout: MAGIC, metadata length, UTF-8 JSON, JPEG length, JPEG bytes, then end of file,
        // with ints big-endian as DataInputStream reads them.
        try (DataInputStream input = new DataInputStream(file.openRead())) {

            if (input.readInt() != MAGIC) {

                return null;

            }

            int metaSize = input.readInt();

            if (metaSize < MIN_JPEG_BYTES || metaSize > MAX_METADATA_BYTES) {

                return null;

            }

            byte[] metaBytes = new byte[metaSize];

            input.readFully(metaBytes);

            JSONObject metadataJson =

                    new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));

            // A sidecar written for an earlier save of the same slot fails here because its hash
            // or size no longer matches.
            if (!metadataJson.optString("sha256").equals(metadata.sha256)

                    || metadataJson.optLong("size") != metadata.size) {

                return null;

            }

            int size = input.readInt();

            if (size < MIN_JPEG_BYTES || size > MAX_JPEG_BYTES) {

                return null;

            }

            byte[] bytes = new byte[size];

            input.readFully(bytes);

            // Trailing bytes after the image mean the layout is not the expected one, so the whole
            // file is rejected.
            if (input.read() != -1) {

                return null;

            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();

            // Decodes only the header to learn the dimensions without allocating pixels.
            bounds.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

            if (bounds.outWidth < MIN_DIMENSION || bounds.outHeight < MIN_DIMENSION

                    || bounds.outWidth > MAX_DIMENSION

                    || bounds.outHeight > MAX_DIMENSION) {

                return null;

            }

            BitmapFactory.Options options = new BitmapFactory.Options();

            // RGB_565 halves memory against ARGB_8888; the decode may still return null for data
            // BitmapFactory cannot read.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        }

    }



    /**
     * Runs on the background thread and always recycles the bitmap in the finally block, including
     * on early returns.
     */
    private void writeThumbnail(int slot, Bitmap bitmap, SlotSaveMetadata metadata) {

        AtomicFile file = thumbnail(slot);

        FileOutputStream output = null;

        try {

            // If the save was overwritten after saved captured its hash, this image belongs to an
            // older save and is not written.
            if (!SlotSaveMetadata.read(saveFile(slot)).sha256.equals(metadata.sha256)) {

                return;

            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, buffer)) {

                return;

            }

            if (buffer.size() > MAX_JPEG_BYTES) {

                return;

            }

            // modified is stored but readThumbnail checks only sha256 and size.
            byte[] metaBytes = new JSONObject()

                    .put("sha256", metadata.sha256)

                    .put("size", metadata.size)

                    .put("modified", metadata.modified)

                    .toString().getBytes(StandardCharsets.UTF_8);

            // startWrite needs the directory to exist.
            sidecars.mkdirs();

            output = file.startWrite();

            DataOutputStream writer = new DataOutputStream(output);

            writer.writeInt(MAGIC);

            writer.writeInt(metaBytes.length);

            writer.write(metaBytes);

            writer.writeInt(buffer.size());

            buffer.writeTo(writer);

            writer.flush();

            // Commits the new file in place of the old one in one step, so readers never see a
            // half-written sidecar.
            file.finishWrite(output);

        } catch (IOException | JSONException | RuntimeException failure) {

            // Discards the partial file and keeps any earlier sidecar intact.
            if (output != null) file.failWrite(output);

            Log.w(TAG, "Thumbnail sidecar", failure);

        } finally {

            bitmap.recycle();

        }

    }



    /**
     * Queued tasks still finish; later list or transfer calls throw RejectedExecutionException,
     * while saved catches it.
     */
    void close() {

        io.shutdown();

    }

    /**
     * Skips null and already-recycled bitmaps, so calling it twice on the same list is harmless.
     */
    static void recycle(List<Entry> entries) {

        for (Entry entry : entries) {

            if (entry.thumbnail != null && !entry.thumbnail.isRecycled()) {

                entry.thumbnail.recycle();

            }

        }

    }

}
