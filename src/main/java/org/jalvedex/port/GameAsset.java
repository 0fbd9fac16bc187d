/*
 * Describes one readable resource: a whole file, a byte range inside a container file, or either
 * of these paired with an overlay asset. All byte reading goes through open(), which for ranged
 * assets checks the bounds and returns a stream capped at length bytes; bitmap(), region(),
 * nativeImage() and encoded() build on it. Images whose first 16 bytes NativeAssetCodec accepts
 * are decoded by that codec from the fully read bytes of the asset and its overlay. Other images
 * go to BitmapFactory or BitmapRegionDecoder. Media players and extractors receive the path, or a
 * file descriptor with offset and length.
 */
package org.jalvedex.port;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GameAsset {
  final File container;
  final long offset;
  final long length;
  final boolean ranged;
  /**
   * Set only by composite(); used by key() and by the native decoding paths.
   */
  private GameAsset patch;

  private GameAsset(File container, long offset, long length, boolean ranged) {
    this.container = container;
    this.offset = offset;
    this.length = length;
    this.ranged = ranged;
  }

  static GameAsset loose(File file) {
    return new GameAsset(file, 0, file.length(), false);
  }

  static GameAsset range(File file, long offset, long length) {
    return new GameAsset(file, offset, length, true);
  }

  static GameAsset composite(GameAsset base, GameAsset overlay) {
    // Copies the base's location; the overlay stays a separate asset read on its own.
    GameAsset result = new GameAsset(base.container, base.offset, base.length, base.ranged);
    result.patch = overlay;
    return result;
  }

  /**
   * A ranged asset also needs its range to fit the container's current length.
   */
  boolean isFile() { return container.isFile() && (!ranged || AssetBounds.range(offset, length, container.length())); }

  String key() throws IOException {
    // For example, path /x/a.hfa with offset 100 and length 50 gives "/x/a.hfa@100:50", and an
    // overlay appends "+" plus its own key, recursively.
    return container.getCanonicalPath() + (ranged ? "@" + offset + ":" + length : "") + (patch == null ? "" : "+" + patch.key());
  }

  InputStream open() throws IOException {
    FileInputStream input = new FileInputStream(container);
    try {
      // A loose file is returned as the raw stream from position 0, with no length cap.
      if (!ranged) return input;
      if (!AssetBounds.range(offset, length, input.getChannel().size())) throw new IOException("HFA resource outside file");
      input.getChannel().position(offset);
      return new FilterInputStream(input) {
        private long remaining = length;

        @Override public int read() throws IOException {
          // Once length bytes are delivered the stream reports end; a shorter container throws
          // EOFException instead of quietly ending early.
          if (remaining == 0) return -1;
          int value = in.read();
          if (value < 0) throw new EOFException("Truncated HFA resource");
          --remaining;
          return value;
        }

        @Override public int read(byte[] buffer, int offset, int count) throws IOException {
          if (offset < 0 || count < 0 || offset > buffer.length - count) throw new IndexOutOfBoundsException();
          if (count == 0) return 0;
          if (remaining == 0) return -1;
          // Never asks for more than the bytes left, so reads stop exactly at the range end.
          int read = in.read(buffer, offset, (int) Math.min(count, remaining));
          if (read < 0) throw new EOFException("Truncated HFA resource");
          remaining -= read;
          return read;
        }

        @Override public long skip(long count) throws IOException {
          // Moves the channel position directly, clamped to 0..remaining; with 10 bytes left,
          // skip(25) skips 10.
          long skipped = Math.min(Math.max(0, count), remaining);
          input.getChannel().position(input.getChannel().position() + skipped);
          remaining -= skipped;
          return skipped;
        }

        @Override public int available() { return (int) Math.min(Integer.MAX_VALUE, remaining); }
      };
    } catch (Throwable error) { input.close(); throw error; }
  }

  Bitmap bitmap(BitmapFactory.Options options) throws IOException {
    if (nativeImage()) {
      // A bounds-only request reads the size from the entry header, fills the options and returns
      // null, as BitmapFactory does.
      if (options != null && options.inJustDecodeBounds) {
        int[] size = HfaImageInfo.read(new HfaIndex.Entry(container, "", offset, length));
        options.outWidth = size[0]; options.outHeight = size[1]; options.outMimeType = "image/x-hunex";
        return null;
      }
      // 268435456 bytes is 256 MiB, the cap on each of the primary and overlay buffers.
      byte[] primary = encoded(268435456);
      return NativeAssetCodec.bitmap(primary, patch == null ? null : patch.encoded(268435456), options, null);
    }
    if (!ranged) return BitmapFactory.decodeFile(container.getPath(), options);
    try (InputStream input = new BufferedInputStream(open(), 65536)) {
      return BitmapFactory.decodeStream(input, null, options);
    }
  }

  Bitmap region(Rect rectangle, BitmapFactory.Options options) throws IOException {
    if (nativeImage()) {
      byte[] primary = encoded(268435456);
      return NativeAssetCodec.bitmap(primary, patch == null ? null : patch.encoded(268435456), options, rectangle);
    }
    if (!ranged) {
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(container.getPath(), false);
      // The decoder is recycled in finally, whether decoding succeeds or throws.
      try { return decoder.decodeRegion(rectangle, options); } finally { decoder.recycle(); }
    }
    try (InputStream input = new BufferedInputStream(open(), 65536)) {
      BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
      try { return decoder.decodeRegion(rectangle, options); } finally { decoder.recycle(); }
    }
  }

  private boolean nativeImage() throws IOException {
    try (InputStream input = open()) {
      byte[] header = new byte[16];
      // Loops until 16 bytes arrive or the stream ends; a shorter asset leaves zeros in the rest
      // of the header.
      for (int offset = 0; offset < header.length; ) {
        int read = input.read(header, offset, header.length - offset);
        if (read == -1) break;
        offset += read;
      }
      return NativeAssetCodec.image(header);
    }
  }

  byte[] encoded(int maximum) throws IOException {
    // Rejects an oversized declared length before any read.
    if (length < 0 || length > maximum) throw new IOException("Encoded asset budget");
    try (InputStream input = open(); ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(length, 65536))) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Written as size > maximum - read so the sum cannot overflow; with maximum 100, size 90
        // and read 20, 90 > 80 throws.
        if (output.size() > maximum - read) throw new IOException("Encoded asset budget");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  void source(MediaPlayer player) throws IOException {
    if (!ranged) { player.setDataSource(container.getPath()); return; }
    try (FileInputStream input = new FileInputStream(container)) {
      if (!AssetBounds.range(offset, length, input.getChannel().size())) throw new IOException("HFA media range");
      // The player is given the descriptor plus offset and length, so playback covers only the
      // range; the stream closes when setDataSource returns.
      player.setDataSource(input.getFD(), offset, length);
    }
  }

  void source(MediaExtractor extractor) throws IOException {
    if (!ranged) { extractor.setDataSource(container.getPath()); return; }
    try (FileInputStream input = new FileInputStream(container)) {
      if (!AssetBounds.range(offset, length, input.getChannel().size())) throw new IOException("HFA audio range");
      extractor.setDataSource(input.getFD(), offset, length);
    }
  }
}
