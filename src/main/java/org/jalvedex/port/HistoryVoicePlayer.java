/*
 * Plays the clips of a history replay one after another through MediaPlayer and reports the
 * replay's end or failure through the events callback. update validates the stream's unsigned
 * generation and id tokens. It ignores older tokens and only refreshes volume for the same token.
 * Otherwise it cancels, and for a playing stream it checks the clip list and prepares the first
 * clip. Every MediaPlayer callback compares current() with the token captured at prepare, so
 * callbacks from a replaced player do nothing. Completion advances position, and finish reports at
 * most once per token.
 */
package org.jalvedex.port;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryVoicePlayer {

    /**
     * Longest time a clip may spend preparing before the replay fails with "prepare-timeout".
     */
    private static final long PREPARE_TIMEOUT_MS = 15_000;

    /**
     * Accepts only a string holding a canonical unsigned 64-bit decimal, so "007", "+7" and JSON
     * numbers are rejected; parse errors are runtime exceptions that update catches.
     */
    private static long token(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("history-token");
        String text = (String) value;
        long result = Long.parseUnsignedLong(text);
        if (!text.equals(Long.toUnsignedString(result))) throw new IllegalArgumentException("history-token");
        return result;
    }

    /**
     * Needs a JSON number that is finite, whole and within [min, max]; 3.0 passes as 3, while 3.5
     * or a numeric string throws with the key in the message.
     */
    private static int integer(JSONObject object, String key, int min, int max) {
        Object value = object.opt(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException("history-" + key);
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number) || number < min || number > max)
            throw new IllegalArgumentException("history-" + key);
        return (int) number;
    }

    private static final class Clip {
        final int row;
        final int index;
        final String path;
        final int actor;
        final int rowVolume;
        final int actorGain;
        final int pan;
        final int variant;

        Clip(int row, int index, String path, int actor, int rowVolume,
             int actorGain, int pan, int variant) {
            this.row = row;
            this.index = index;
            this.path = path;
            this.actor = actor;
            this.rowVolume = rowVolume;
            this.actorGain = actorGain;
            this.pan = pan;
            this.variant = variant;
        }

        static Clip from(JSONObject object) {
            if (object == null) throw new IllegalArgumentException("history-clip");
            Object pathValue = object.opt("path");
            if (!(pathValue instanceof String)) throw new IllegalArgumentException("history-path");
            String path = (String) pathValue;
            // The path must be "audio/" plus lowercase letters, digits, '_' or '-', ending in
            // ".hw.ogg".
            if (path.length() > 512 || !path.matches("audio/[a-z0-9_-]+\\.hw\\.ogg"))
                throw new IllegalArgumentException("history-path");
            int actor = integer(object, "actorId", 0, 14);
            // An explicit gain overrides the actor's default percentage.
            int gain = object.has("actorGainPercent")
                    ? integer(object, "actorGainPercent", 0, 100)
                    : HistoryActorGain.defaultPercent(actor);
            return new Clip(integer(object, "row", 0, 511), integer(object, "index", 0, 65535),
                    path, actor, integer(object, "rowVolumePercent", 0, 100),
                    gain, integer(object, "pan", 0, 128), integer(object, "variant", 0, 1));
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final DisplayPrefs prefs;
    private final BiConsumer<String, String> events;
    private List<Clip> clips = new ArrayList<>();
    private MediaPlayer player;
    private Runnable prepareTimeout;
    /**
     * reported stays true after finish until a new token arrives, which keeps finish to one event
     * per token.
     */
    private boolean allowed;
    private boolean active;
    private boolean preparing;
    private boolean closed;
    private boolean reported;
    /**
     * Until the first valid token, any token is accepted as newer.
     */
    private boolean haveToken;
    private long generation;
    private long id;
    private int position;

    HistoryVoicePlayer(DisplayPrefs prefs, BiConsumer<String, String> events) {
        this.prefs = prefs;
        this.events = events;
    }

    void update(JSONObject voiceStream, SceneRenderer.Assets assets, boolean foreground) {
        if (closed) return;
        // Foreground state is applied first, so moving to the background finishes an active replay
        // even when the stream is unchanged.
        setAllowed(foreground);
        if (voiceStream == null) {
            cancel();
            return;
        }
        long nextGeneration;
        long nextId;
        try {
            nextGeneration = token(voiceStream, "generation");
            nextId = token(voiceStream, "id");
        } catch (RuntimeException ignored) {
            cancel();
            return;
        }
        // Tokens compare as unsigned. An older generation, or the same generation with a smaller
        // id, is ignored, and an equal pair only updates volume.
        if (haveToken) {
            int generationOrder = Long.compareUnsigned(nextGeneration, generation);
            if (generationOrder < 0
                    || (generationOrder == 0 && Long.compareUnsigned(nextId, id) < 0)) return;
            if (generationOrder == 0 && nextId == id) {
                refreshVolume();
                return;
            }
        }
        // A newer token resets reporting even if its status is not playing, in which case nothing
        // plays and nothing is reported.
        cancel();
        generation = nextGeneration;
        id = nextId;
        haveToken = true;
        reported = false;
        if (!"playing".equals(voiceStream.optString("status", ""))) return;
        try {
            JSONArray array = voiceStream.optJSONArray("clips");
            // One to 512 clips with strictly increasing rows; any invalid clip fails the whole
            // stream in the catch.
            if (array == null || array.length() == 0 || array.length() > 512)
                throw new IllegalArgumentException("history-clips");
            ArrayList<Clip> parsed = new ArrayList<>();
            int lastRow = -1;
            for (int i = 0; i < array.length(); i++) {
                Clip clip = Clip.from(array.optJSONObject(i));
                if (clip.row <= lastRow) throw new IllegalArgumentException("history-row-order");
                lastRow = clip.row;
                parsed.add(clip);
            }
            clips = parsed;
            position = 0;
            active = true;
            // Outside the foreground the replay is reported as a normal end instead of playing.
            if (!allowed) {
                finish(false, "");
                return;
            }
            prepare(assets);
        } catch (Exception e) {
            finish(true, PartialBgmPlayer.reason(e));
        }
    }

    void setAllowed(boolean value) {
        allowed = value;
        if (!value && active) finish(false, "");
    }

    /**
     * Keeps the token and reported flag, so repeats of the same stream stay deduplicated.
     */
    void cancel() {
        active = false;
        clips.clear();
        position = 0;
        releaseCurrent();
    }

    /**
     * After close, update and finish do nothing.
     */
    void close() {
        closed = true;
        cancel();
    }

    void refreshVolume() {
        if (player == null || !active) return;
        try {
            applyVolume(player, clips.get(position));
        } catch (RuntimeException e) {
            finish(true, PartialBgmPlayer.reason(e));
        }
    }

    private void prepare(SceneRenderer.Assets assets) {
        if (!active || !allowed || closed) return;
        // position equal to the list size means every clip has played, reported as a normal end.
        if (position == clips.size()) {
            finish(false, "");
            return;
        }
        Clip clip = clips.get(position);
        long expectedGeneration = generation;
        long expectedId = id;
        try {
            GameAsset source = assets.file(clip.path);
            if (source == null || !source.isFile()) throw new IllegalArgumentException("history-asset-missing");
            MediaPlayer current = new MediaPlayer();
            // player is assigned before the listeners are attached, so current() recognises this
            // instance.
            player = current;
            preparing = true;
            current.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            source.source(current);
            current.setLooping(false);
            applyVolume(current, clip);
            current.setOnPreparedListener(mediaPlayer -> {
                // preparing blocks a late prepared callback once a timeout or release has run.
                if (!current(mediaPlayer, expectedGeneration, expectedId) || !preparing) return;
                try {
                    clearTimeout();
                    preparing = false;
                    applyVolume(mediaPlayer, clip);
                    mediaPlayer.start();
                } catch (RuntimeException e) {
                    finish(true, PartialBgmPlayer.reason(e));
                }
            });
            current.setOnCompletionListener(mediaPlayer -> {
                if (!current(mediaPlayer, expectedGeneration, expectedId)) return;
                // The finished player is released before chaining, so each clip gets a fresh
                // MediaPlayer.
                releaseCurrent();
                position++;
                prepare(assets);
            });
            current.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (current(mediaPlayer, expectedGeneration, expectedId))
                    finish(true, "media-player-" + what + "-" + extra);
                // Returning true marks the error handled, so MediaPlayer does not follow it with a
                // completion callback.
                return true;
            });
            prepareTimeout = () -> {
                if (current(current, expectedGeneration, expectedId) && preparing)
                    finish(true, "prepare-timeout");
            };
            ui.postDelayed(prepareTimeout, PREPARE_TIMEOUT_MS);
            current.prepareAsync();
        } catch (Exception e) {
            finish(true, PartialBgmPlayer.reason(e));
        }
    }

    private boolean current(MediaPlayer candidate, long expectedGeneration, long expectedId) {
        return !closed && allowed && active && player == candidate
                && generation == expectedGeneration && id == expectedId;
    }

    /**
     * Multiplies row volume, actor gain and the clamped voice preference as fractions, then splits
     * by pan; 80, 50 and 100 give 0.4 before panning.
     */
    private void applyVolume(MediaPlayer target, Clip clip) {
        float volume = clip.rowVolume / 100f * clip.actorGain / 100f
                * Math.max(0, Math.min(100, prefs.volume("voice"))) / 100f;
        target.setVolume(volume * AudioBus.AudioState.panGain(clip.pan, true),
                volume * AudioBus.AudioState.panGain(clip.pan, false));
    }

    private void clearTimeout() {
        if (prepareTimeout != null) {
            ui.removeCallbacks(prepareTimeout);
            prepareTimeout = null;
        }
    }

    private void releaseCurrent() {
        clearTimeout();
        MediaPlayer current = player;
        player = null;
        preparing = false;
        if (current != null) {
            try {
                current.release();
            } catch (RuntimeException ignored) {}
        }
    }

    private void finish(boolean failed, String reason) {
        if (closed || reported) return;
        reported = true;
        // The token pair is captured before cancel, and the failure reason has whitespace runs
        // replaced by '-' and is cut to 96 characters.
        String pair = Long.toUnsignedString(generation) + " " + Long.toUnsignedString(id);
        cancel();
        if (failed) {
            String safe = reason.replaceAll("\\s+", "-");
            pair += " " + safe.substring(0, Math.min(96, safe.length()));
        }
        events.accept(failed ? "historyReplayFailed" : "historyReplayEnded", pair);
    }

    /**
     * row is -1 when inactive or when position has passed the last clip.
     */
    String debugState() {
        return "active=" + active + " generation=" + Long.toUnsignedString(generation)
                + " id=" + Long.toUnsignedString(id) + " clip=" + position
                + " queued=" + clips.size() + " preparing=" + preparing + " row="
                + (active && position < clips.size() ? clips.get(position).row : -1);
    }
}
