/*
 * Drives one MediaPlayer at a time from the scene's movie JSON and decodes its frames into an
 * external OES texture for the GL renderer. update() starts or replaces the player when the id
 * changes, then applies volume, any newer seek and the pause state. MediaPlayer callbacks and a
 * 250 ms position poll report back through the events consumer. glAttach() creates the texture on
 * the GL thread and hands its Surface over on the UI thread, and glLatch() pulls each new frame
 * into the texture. Each listener ignores callbacks from a player that is no longer current.
 */
package org.jalvedex.port;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Plays the scene's movie (keys id, path, volume, loop, seekSerial, seekMs) into a SurfaceTexture
 * that SceneRenderer draws, and reports prepared, position, seeked, ended and error. Public calls
 * run on the UI thread, the gl* ones on the GL thread.
 */
final class MoviePlayer {
    interface Assets {
        GameAsset file(String name);
    }

    static final class Event {
        final String type;
        final String id;
        final long durationMs;
        final long positionMs;
        final long seekSerial;
        final String message;

        Event(String type, String id, long durationMs, long positionMs, long seekSerial, String message) {
            this.type = type;
            this.id = id;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.seekSerial = seekSerial;
            this.message = message;
        }
    }

    private final Context context;
    private final GLSurfaceView surface;
    private final Assets assets;
    private final Consumer<Event> events;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable position = this::position;
    private volatile MediaPlayer player;
    private String id = "";
    private boolean prepared, paused, ended;
    private long seekSerial, pendingSeek = -1;
    private volatile SurfaceTexture texture;
    private Surface output;
    private volatile int textureId;
    private volatile boolean frameAvailable, hasFrame;

    MoviePlayer(Context context, GLSurfaceView surface, Assets assets, Consumer<Event> events) {
        this.context = context;
        this.surface = surface;
        this.assets = assets;
        this.events = events;
    }

    void update(JSONObject movie, boolean paused) {
        String next = movie == null ? "" : movie.optString("id", "");
        // A changed id releases the old player, including a change to empty when movie is null;
        // the same id keeps playing and only its settings below are refreshed.
        if (!next.equals(id)) {
            stop();
            id = next;
            if (!next.isEmpty()) start(movie);
        }
        // With no player running there is nothing to configure, and a null movie always ends here
        // because it empties the id and stops the player.
        if (player == null) return;
        float volume = (float) Math.max(0, Math.min(1, movie.optDouble("volume", 1)));
        player.setVolume(volume, volume);
        long serial = movie.optLong("seekSerial", 0);
        // Only a serial above the last one seen seeks, so repeated snapshots of the same request
        // do not seek again; before preparation the target waits in pendingSeek.
        if (serial > seekSerial) {
            seekSerial = serial;
            pendingSeek = Math.max(0, movie.optLong("seekMs", 0));
            if (prepared) seek();
        }
        setPaused(paused);
    }

    void setPaused(boolean value) {
        paused = value;
        // The flag is recorded first so the prepared listener can apply it later; an ended movie
        // is not restarted.
        if (player == null || !prepared || ended) return;
        if (value && player.isPlaying()) player.pause();
        else if (!value && !player.isPlaying()) player.start();
        ui.removeCallbacks(position);
        // Removing before posting keeps a single poll chain, which runs only while playing.
        if (!value) ui.postDelayed(position, 250);
    }

    /** True when no movie holds the screen. */
    boolean releasedForInput() {
        return player == null || ended;
    }

    void close() {
        stop();
        id = "";
        if (output != null) output.release();
        if (texture != null) texture.release();
        output = null;
        texture = null;
    }

    private void start(JSONObject movie) {
        hasFrame = false;
        ended = false;
        // Taking the current serial as already seen keeps a seek requested for the previous movie
        // from being applied to this one.
        seekSerial = movie.optLong("seekSerial", 0);
        pendingSeek = -1;
        MediaPlayer next = new MediaPlayer(context);
        player = next;
        next.setOnPreparedListener(p -> {
            if (player != p) return;
            prepared = true;
            send("prepared", "");
            if (pendingSeek >= 0) seek();
            setPaused(paused);
        });
        next.setOnSeekCompleteListener(p -> { if (player == p) send("seeked", ""); });
        next.setOnCompletionListener(p -> {
            if (player != p) return;
            ended = true;
            ui.removeCallbacks(position);
            send("ended", "");
        });
        next.setOnErrorListener((p, what, extra) -> {
            if (player == p) fail("media " + what + " " + extra);
            return true;
        });
        try {
            assets.file(movie.optString("path")).source(next);
            next.setLooping(movie.optBoolean("loop"));
            // Without a surface yet, the UI post in glAttach sets it once the texture exists.
            if (output != null) next.setSurface(output);
            next.prepareAsync();
        } catch (Exception failure) {
            fail(failure.toString());
        }
    }

    private void seek() {
        // seekTo takes an int, so longer targets are clamped to Integer.MAX_VALUE.
        player.seekTo((int) Math.min(Integer.MAX_VALUE, pendingSeek));
        pendingSeek = -1;
    }

    private void position() {
        if (player == null || !prepared || ended || paused) return;
        send("position", "");
        ui.postDelayed(position, 250);
    }

    private void fail(String message) {
        send("error", message);
        stop();
    }

    private void send(String type, String message) {
        // Duration and position are read only once prepared; an ended event reports the duration
        // as its position.
        long duration = prepared ? Math.max(0, player.getDuration()) : 0;
        long at = prepared ? Math.max(0, player.getCurrentPosition()) : 0;
        events.accept(new Event(type, id, duration, type.equals("ended") ? duration : at, seekSerial, message));
    }

    private void stop() {
        ui.removeCallbacks(position);
        if (player != null) player.release();
        player = null;
        prepared = false;
        hasFrame = false;
    }

    /** GL thread, after the context is created: the texture the video is decoded into. */
    void glAttach() {
        int[] names = new int[1];
        GLES30.glGenTextures(1, names, 0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, names[0]);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        SurfaceTexture next = new SurfaceTexture(names[0]);
        // The frame callback only sets a flag and requests a render; the texture itself is updated
        // on the GL thread in glLatch.
        next.setOnFrameAvailableListener(frame -> {
            frameAvailable = true;
            surface.requestRender();
        });
        textureId = names[0];
        // texture and output are replaced on the UI thread, where start() and close() also use
        // them, and the previous pair is released there.
        ui.post(() -> {
            if (output != null) output.release();
            if (texture != null) texture.release();
            texture = next;
            output = new Surface(next);
            if (player != null) player.setSurface(output);
        });
    }

    int glTexture() {
        return textureId;
    }

    /** GL thread: latches a new frame; false until the current movie has shown one. */
    boolean glLatch(float[] matrix) {
        SurfaceTexture current = texture;
        if (current == null || player == null) return false;
        if (frameAvailable) {
            frameAvailable = false;
            current.updateTexImage();
            hasFrame = true;
        }
        // Once a frame has been latched, the transform is returned on every call even without a
        // new frame, so the last frame keeps drawing.
        if (hasFrame) current.getTransformMatrix(matrix);
        return hasFrame;
    }
}
