/*
 * Plays one background-music asset at a time with a loop region, decoding it with MediaExtractor
 * and MediaCodec and writing 16-bit PCM to an AudioTrack. The outer player holds the current
 * Playback plus the last volume and allowed flag, and hands both to each new Playback before its
 * thread starts. Each thread waits while playback is not allowed and trims decoded frames to the
 * loop region. On reaching the region's end or the stream's end, it reopens the asset and seeks
 * back to the region's start. Stopping only sets a flag, and the thread releases its codec, track
 * and extractor itself.
 */
package org.jalvedex.port;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Plays an asset from its start and, each time it reaches the loop region's end (or the asset's
 * end), goes on at the region's start. Each playback decodes on its own thread into an
 * AudioTrack; its errors are reported on the main thread as (id, reason).
 */
final class PartialBgmPlayer {
    private final BiConsumer<String, String> error;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Playback current;
    private float left = 1, right = 1;
    private boolean allowed, closed;

    PartialBgmPlayer(BiConsumer<String, String> error) {
        this.error = error;
    }

    void start(String id, GameAsset asset, LoopSpec loop) {
        stop();
        // The previous playback is stopped before the closed check, so start() after close()
        // throws with nothing left playing.
        if (closed) throw new IllegalStateException("partial-player-closed");
        current = new Playback(id, asset, loop);
        // Volume and the allowed flag are set before the thread starts, so its first loop already
        // sees them.
        current.setVolume(left, right);
        current.setPlaybackAllowed(allowed);
        current.thread.start();
    }

    void stop() {
        // stop() asks the thread to end but does not wait for it; the thread does its own release.
        Playback value = detachPlayback();
        if (value != null) value.stop();
    }

    void setVolume(float left, float right) {
        this.left = left;
        this.right = right;
        if (current != null) current.setVolume(left, right);
    }

    void setPlaybackAllowed(boolean allowed) {
        this.allowed = allowed;
        if (current != null) current.setPlaybackAllowed(allowed);
    }

    /**
     * Hands the playing track to the caller, which then alone stops it.
     */
    Playback detachPlayback() {
        Playback value = current;
        current = null;
        return value;
    }

    void close() {
        closed = true;
        stop();
    }

    String debugState() {
        Playback value = current;
        return value == null ? "playback=none" : "playback=" + value.id + " active=" + value.active()
                + " allowed=" + allowed + " frame=" + value.frame;
    }

    /**
     * The message, or the class name when there is none, with whitespace turned into '-'.
     */
    static String reason(Throwable cause) {
        String text = cause.getMessage();
        if (text == null || text.isBlank()) text = cause.getClass().getSimpleName();
        // For example, the message "bad  header\n" becomes "bad-header".
        return text.strip().replaceAll("\\s+", "-");
    }

    /**
     * startMs is required; endMs is optional (the asset's end) and must lie after startMs. Both
     * are whole milliseconds from 0 to int max.
     */
    static final class LoopSpec {
        final long startMs, endMs;

        LoopSpec(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        static LoopSpec fromJson(JSONObject value) {
            long start = milliseconds(value, "startMs");
            long end = value.has("endMs") ? milliseconds(value, "endMs") : -1;
            // An end equal to or before the start is rejected; -1 stands for no end.
            if (end >= 0 && end <= start) throw new IllegalArgumentException("invalid-loop-region");
            return new LoopSpec(start, end);
        }

        private static long milliseconds(JSONObject value, String key) {
            double number = value.optDouble(key, Double.NaN);
            // A missing key reads as NaN and fails here too, as do negative, fractional or
            // out-of-int-range values; for example, 1500.5 is rejected and 1500.0 accepted.
            if (!Double.isFinite(number) || number < 0 || number > Integer.MAX_VALUE || number != Math.floor(number))
                throw new IllegalArgumentException("invalid-loop-" + key);
            return (long) number;
        }
    }

    final class Playback implements Runnable {
        final String id;
        private final GameAsset asset;
        private final LoopSpec loop;
        private final Thread thread = new Thread(this, "WoH.PartialBgm");
        private volatile boolean stopped, allowed, active = true;
        private volatile float left = 1, right = 1;
        volatile long frame;
        private MediaFormat format;

        private Playback(String id, GameAsset asset, LoopSpec loop) {
            this.id = id;
            this.asset = asset;
            this.loop = loop;
        }

        /**
         * Synchronized with notifyAll, so a thread waiting for permission wakes up and sees the
         * stop.
         */
        synchronized void stop() {
            stopped = true;
            notifyAll();
        }

        boolean active() {
            return active;
        }

        void setVolume(float left, float right) {
            this.left = left;
            this.right = right;
        }

        synchronized void setPlaybackAllowed(boolean value) {
            allowed = value;
            notifyAll();
        }

        private MediaExtractor open() throws IOException {
            MediaExtractor extractor = new MediaExtractor();
            try {
                asset.source(extractor);
                for (int i = 0; i < extractor.getTrackCount(); i++)
                    if ((format = extractor.getTrackFormat(i)).getString(MediaFormat.KEY_MIME, "").startsWith("audio/")) {
                        extractor.selectTrack(i);
                        return extractor;
                    }
                throw new IOException("no-audio-track");
            } catch (IOException | RuntimeException cause) {
                // On any failure the extractor is released here, since the caller never receives
                // it.
                extractor.release();
                throw cause;
            }
        }

        @Override public void run() {
            MediaExtractor extractor = null;
            MediaCodec codec = null;
            AudioTrack track = null;
            try {
                extractor = open();
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Any channel count other than 1 is played as stereo.
                int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(rate)
                                .setChannelMask(mask)
                                .build())
                        .setBufferSizeInBytes(2 * AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT))
                        .build();
                // Positions count 16-bit PCM frames from the asset's start.
                int frameBytes = 2 * channels;
                // Region bounds become frame numbers; for example, 2500 ms at 44100 Hz is frame
                // 110250, and no end becomes Long.MAX_VALUE.
                long start = loop.startMs * rate / 1000;
                long end = loop.endMs < 0 ? Long.MAX_VALUE : loop.endMs * rate / 1000;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false, looped = false, playing = false;
                long position = -1, written = 0;
                float appliedLeft = Float.NaN, appliedRight = Float.NaN;
                byte[] chunk = new byte[0];
                while (!stopped) {
                    // Pausing and waiting happen under the lock that setPlaybackAllowed and stop
                    // notify, so a change made between the checks is not missed.
                    synchronized (this) {
                        if (!allowed && playing) {
                            track.pause();
                            playing = false;
                        }
                        while (!allowed && !stopped) wait();
                    }
                    if (stopped) break;
                    if (!playing) {
                        track.play();
                        playing = true;
                    }
                    // Volume changes are applied from the decode loop, and only when they differ
                    // from the last applied pair.
                    if (left != appliedLeft || right != appliedRight)
                        track.setStereoVolume(appliedLeft = left, appliedRight = right);
                    if (!inputDone) {
                        int in = codec.dequeueInputBuffer(10_000);
                        if (in >= 0) {
                            int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                            // A negative sample size means the extractor is exhausted, so an empty
                            // buffer is queued with the end-of-stream flag.
                            inputDone = size < 0;
                            codec.queueInputBuffer(in, 0, Math.max(0, size), Math.max(0, extractor.getSampleTime()),
                                    inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!inputDone) extractor.advance();
                        }
                    }
                    int out = codec.dequeueOutputBuffer(info, 10_000);
                    if (out < 0) continue;
                    // The first output after a (re)start tells where decoding resumed; frames before
                    // the region's start are dropped once looped, and frames past its end always.
                    if (position < 0) position = info.presentationTimeUs * rate / 1_000_000;
                    int frames = info.size / frameBytes;
                    // Example at 44100 Hz with the region 110250 to 220500: a looped buffer of
                    // 2048 frames at 100000 gives from 110250 and to 102048, so nothing is
                    // written. Before the first loop the lower bound is 0, so the lead-in plays.
                    long from = Math.max(position, looped ? start : 0), to = Math.min(position + frames, end);
                    if (to > from) {
                        ByteBuffer data = codec.getOutputBuffer(out);
                        int bytes = (int) (to - from) * frameBytes;
                        if (chunk.length < bytes) chunk = new byte[bytes];
                        // Reading starts at the buffer's offset plus the frames skipped at its
                        // head.
                        data.position(info.offset + (int) (from - position) * frameBytes);
                        data.get(chunk, 0, bytes);
                        track.write(chunk, 0, bytes);
                        written += to - from;
                    }
                    position += frames;
                    // frame is published for debugState() and counts every decoded frame,
                    // including dropped ones.
                    frame = position;
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || position >= end) {
                        // A region starting past the asset's end would loop without sound forever.
                        if (written == 0) throw new IllegalArgumentException("loop-start-past-end");
                        // A fresh extractor seeks to the sync sample before the region's start.
                        codec.flush();
                        extractor.release();
                        extractor = null;
                        // If reopening fails, extractor is already null, so the finally block does
                        // not release it a second time.
                        extractor = open();
                        extractor.seekTo(loop.startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        inputDone = false;
                        looped = true;
                        // Resetting position makes the next output buffer take its position from
                        // its timestamp, which after the seek may lie before the region's start.
                        position = -1;
                        written = 0;
                    }
                }
            } catch (Exception cause) {
                // Errors after a stop are dropped; any others are logged and reported on the main
                // thread.
                if (!stopped) {
                    Log.w("WoH.Audio", "Partial BGM " + id, cause);
                    ui.post(() -> error.accept(id, reason(cause)));
                }
            } finally {
                // active turns false however the thread ends, whether by stop or by an error.
                active = false;
                if (track != null) track.release();
                if (codec != null) codec.release();
                if (extractor != null) extractor.release();
            }
        }
    }
}
