/*
 * Plays game audio described by JSON voice entries, with one MediaPlayer or looped-region
 * PartialBgmPlayer per named channel, mixing each channel's gain and pan from AudioState with the
 * user's volume preferences. update compares each entry's id with the channel's last id. Only an
 * id change stops the old sound and opens a new one, while every call re-applies volumes. A bgm
 * change can hand the outgoing track to a Retiring record that fades it out on a main-looper tick.
 * pause, resume and focus changes gate all playback through the shared paused and focused flags,
 * and after close, update and resume return early.
 */
package org.jalvedex.port;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioBus {
    private final DisplayPrefs prefs;
    private final Map<String, MediaPlayer> players = new HashMap<>();
    /**
     * Holds the players whose prepared listener has run. Only these are started by resumePlayers,
     * and a bgm player not in this set is released rather than faded.
     */
    private final Set<MediaPlayer> preparedPlayers = new HashSet<>();
    /**
     * Stores the last left and right volume set on each player, keyed by identity, so applyVolume
     * can skip a repeated setVolume. releasePlayer drops the entry.
     */
    private final Map<MediaPlayer, float[]> appliedVolumes = new IdentityHashMap<>();
    private final AudioState state = new AudioState();
    private final Map<String, PartialBgmPlayer> partials = new HashMap<>();
    private final HistoryVoicePlayer historyReplay;
    private final AudioManager manager;
    private final AudioFocusRequest focus;
    private final Consumer<String> onError;
    private final Consumer<String> onEnded;
    /**
     * The lambda given to HistoryVoicePlayer reads this field on every call, so a listener set
     * later through setHistoryReplayListener still takes effect.
     */
    private BiConsumer<String, String> onHistoryReplay = (type, id) -> {};
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The flag is cleared before updateRetiring so that call can post the next tick.
     */
    private final Runnable retirementTick = () -> {
        retirementTickPosted = false;
        updateRetiring();
    };
    /**
     * paused starts true, so nothing plays until resume has asked for focus.
     */
    private boolean paused = true, focused, closed, retirementTickPosted;
    private Retiring retiring;

    AudioBus(
            Context context, DisplayPrefs prefs, Consumer<String> onError) {
        this(context, prefs, onError, id -> {});
    }

    AudioBus(Context context, DisplayPrefs prefs) {
        this(context, prefs, type -> {});
    }

    AudioBus(Context context, DisplayPrefs prefs, Consumer<String> onError, Consumer<String> onEnded) {
        this.prefs = prefs;
        this.onError = Objects.requireNonNull(onError);
        this.onEnded = Objects.requireNonNull(onEnded);
        // Goes through the field rather than capturing its current value, so replacing the
        // listener later works.
        historyReplay = new HistoryVoicePlayer(prefs, (type, id) -> onHistoryReplay.accept(type, id));
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(change -> {
                    // Focus gains are positive and losses negative. A loss pauses everything, and
                    // a gain resumes only if the caller has not paused.
                    if (closed) return;
                    focused = change > 0;
                    if (!focused) pausePlayers();
                    else if (!paused) resumePlayers();
                })
                .build();
    }

    void update(JSONArray voices, SceneRenderer.Assets assets) {
        if (closed) return;
        if (voices != null) for (int i = 0; i < voices.length(); i++) {
            JSONObject voice = voices.optJSONObject(i);
            if (voice == null) continue;
            // A missing channel defaults to "se". A missing id falls back to the path, so such
            // entries are keyed by path.
            String channel = voice.optString("channel", "se");
            String id = voice.optString("id", voice.optString("path"));
            // The old values are read before state.update overwrites them, so the outgoing bgm
            // fades at its previous gain and pan.
            float oldGain = state.gain(channel);
            float oldPan = state.pan(channel);
            String oldId = state.id(channel);
            boolean audioIdentityChanged = state.update(
                    channel, id, (float) voice.optDouble("volume", 1),
                    (float) voice.optDouble("pan", 64));
            // With the same id, only gain or pan changed. The loops after this one apply those
            // changes without restarting the sound.
            if (!audioIdentityChanged) continue;
            MediaPlayer created = null;
            // For non-bgm channels this starts true, so the catch never touches bgm. For bgm it
            // becomes true only after retireBgm runs. If oldFadeOutMs throws first, the catch
            // still retires the old bgm with a fade of 0.
            boolean retired = !channel.equals("bgm");
            try {
                String path = voice.optString("path", "");
                if (channel.equals("bgm")) {
                    retireBgm(oldFadeOutMs(voice), oldId, oldGain, oldPan);
                    retired = true;
                } else {
                    PartialBgmPlayer partial = partials.get(channel);
                    if (partial != null) partial.stop();
                    releasePlayer(players.remove(channel));
                }
                // The old sound has already been stopped, so an empty path or stop flag simply
                // leaves the channel silent.
                if (path.isEmpty() || voice.optBoolean("stop", false)) continue;
                GameAsset asset = assets.file(path);
                JSONObject loop = voice.optJSONObject("loopRegion");
                if (loop != null) {
                    // A loop region without loop=true is rejected, and the catch reports it.
                    if (!voice.optBoolean("loop", false)) throw new IllegalArgumentException("nonloop-region");
                    // Region loops play through the channel's PartialBgmPlayer instead of a
                    // MediaPlayer.
                    partial(channel).start(id, asset,
                            PartialBgmPlayer.LoopSpec.fromJson(loop));
                    continue;
                }
                created = new MediaPlayer();
                created.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(channel.equals("voice")
                                ? AudioAttributes.CONTENT_TYPE_SPEECH
                                : AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                asset.source(created);
                created.setLooping(voice.optBoolean("loop", false));
                // Volume is set before prepare and again in the prepared listener.
                applyVolume(created, channel);
                // The player is registered before prepare so every listener can check identity. A
                // later update that replaces the map entry turns this player's callbacks into
                // no-ops.
                players.put(channel, created);
                created.setOnPreparedListener(player -> {
                    if (players.get(channel) != player || closed) return;
                    try {
                        preparedPlayers.add(player);
                        applyVolume(player, channel);
                        // If playback is not allowed yet, resumePlayers starts the player later
                        // because it is now in preparedPlayers.
                        if (!paused && focused) player.start();
                    } catch (RuntimeException cause) {
                        players.remove(channel);
                        releasePlayer(player);
                        report(channel, id, PartialBgmPlayer.reason(cause));
                    }
                });
                created.setOnCompletionListener(player -> {
                    // Only the current non-looping player frees its channel, and onEnded fires
                    // only while its id is still current. Any other player may be the retiring bgm
                    // finishing early.
                    if (players.get(channel) == player && !player.isLooping()) {
                        players.remove(channel);
                        releasePlayer(player);
                        if (!closed && state.current(channel, id))
                            onEnded.accept(channel + " " + id);
                    } else retiringEnded(player);
                });
                created.setOnErrorListener((player, what, extra) -> {
                    if (players.get(channel) == player) {
                        players.remove(channel);
                        releasePlayer(player);
                        report(channel, id, "media-player-" + what + "-" + extra);
                    } else retiringEnded(player);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                created.prepareAsync();
            } catch (Exception cause) {
                // Releases this entry's partial player and reports the failure, but only while the
                // id is still current.
                if (!retired) retireBgm(0, oldId, oldGain, oldPan);
                if (created != null) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // player.
                    players.remove(channel, created);
                    releasePlayer(created);
                }
                Log.w("WoH.Audio", "Cannot open " + voice.optString("path", ""), cause);
                report(channel, id, PartialBgmPlayer.reason(cause));
            }
        }
        // Every call re-applies volume to all players, so changes in prefs volumes are picked up.
        // A player in a state that rejects setVolume is skipped.
        for (Map.Entry<String, MediaPlayer> entry : players.entrySet())
            try { applyVolume(entry.getValue(), entry.getKey()); }
            catch (IllegalStateException ignored) {}
        for (Map.Entry<String, PartialBgmPlayer> entry : partials.entrySet()) {
            String channel = entry.getKey();
            // Partial players get the same gain and pan mix as applyVolume, plus the play gate.
            float gain = AudioState.mix(state.gain(channel),
                    prefs.volume(AudioState.preferenceChannel(channel)));
            float pan = state.pan(channel);
            entry.getValue().setVolume(gain * AudioState.panGain(pan, true),
                    gain * AudioState.panGain(pan, false));
            entry.getValue().setPlaybackAllowed(!paused && focused);
        }
        updateRetiring();
        historyReplay.refreshVolume();
    }
    void setHistoryReplayListener(BiConsumer<String, String> listener) {
        onHistoryReplay = Objects.requireNonNull(listener);
    }
    void updateHistoryReplay(JSONObject request, SceneRenderer.Assets assets) {
        // Replay is allowed only while open, resumed and focused.
        historyReplay.update(request, assets, !closed && !paused && focused);
    }

    /**
     * Example: a state gain of 0.8 with a preference of 50 mixes to 0.4. At pan 64 both sides stay
     * at 1, giving (0.4, 0.4). At pan 128 the left side drops to 10^-5 and the right stays at 0.4.
     */
    private void applyVolume(MediaPlayer player, String channel) {
        float gain = AudioState.mix(state.gain(channel), prefs.volume(AudioState.preferenceChannel(channel)));
        float pan = state.pan(channel);
        float left = gain * AudioState.panGain(pan, true);
        float right = gain * AudioState.panGain(pan, false);
        float[] applied = appliedVolumes.get(player);
        if (applied != null && applied[0] == left && applied[1] == right) return;
        player.setVolume(left, right);
        appliedVolumes.put(player, new float[] {left, right});
    }

    private void report(String channel, String id, String reason) {
        // Errors for an id the channel has since moved past are dropped.
        if (!closed && state.current(channel, id)) onError.accept(channel + " " + id + " " + reason);
    }

    void resume() {
        if (closed) return;
        paused = false;
        // If focus is denied, playback stays gated until the focus listener later reports a gain.
        focused = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (focused) resumePlayers();
        else {
            allowPartials(false);
            historyReplay.setAllowed(false);
            updateRetiring();
        }
    }

    void pause() {
        paused = true;
        pausePlayers();
        manager.abandonAudioFocusRequest(focus);
    }

    /**
     * Sets the same play gate on every partial-channel player.
     */
    private void allowPartials(boolean allowed) {
        for (PartialBgmPlayer player : partials.values())
            player.setPlaybackAllowed(allowed);
    }

    private PartialBgmPlayer partial(String channel) {
        PartialBgmPlayer player = partials.get(channel);
        if (player == null) {
            // At most 21 partial channels exist. The exception is caught in update and reported
            // for that entry.
            if (partials.size() >= 21) throw new IllegalStateException("partial-audio-channel-cap");
            // Failures from the partial player pass through report, so stale ids stay silent.
            player = new PartialBgmPlayer((id, reason) -> report(channel, id, reason));
            partials.put(channel, player);
        }
        return player;
    }

    private void pausePlayers() {
        historyReplay.setAllowed(false);
        for (MediaPlayer player : players.values())
            try { if (player.isPlaying()) player.pause(); }
            catch (IllegalStateException ignored) {}
        allowPartials(false);
        updateRetiring();
    }

    private void resumePlayers() {
        // A player still preparing is left alone; its prepared listener starts it.
        for (MediaPlayer player : players.values())
            if (preparedPlayers.contains(player))
                try { player.start(); } catch (IllegalStateException ignored) {}
        allowPartials(!paused && focused);
        historyReplay.setAllowed(!paused && focused);
        updateRetiring();
    }

    /**
     * pause runs before closed is set, so players pause and focus is abandoned. Only then are
     * players and the retiring fade released.
     */
    void close() {
        if (closed) return;
        historyReplay.close();
        pause();
        closed = true;
        clearRetiring();
        for (MediaPlayer player : players.values()) releasePlayer(player);
        players.clear();
        for (PartialBgmPlayer player : partials.values()) player.close();
    }

    /**
     * Builds a one-line snapshot of the flags, player count, partial channels and any bgm fade in
     * progress.
     */
    String debugState() {
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, PartialBgmPlayer> entry : partials.entrySet())
            value.append(" partialChannel=").append(entry.getKey())
                    .append(' ').append(entry.getValue().debugState());
        return "audio paused=" + paused + " focused=" + focused
                + " mediaPlayers=" + players.size()
                + " historyReplay=" + historyReplay.debugState()
                + value + (retiring == null ? " retiringBgm=none"
                        : " retiringBgm=" + retiring.id
                                + " elapsedMs=" + retiring.clock.elapsed
                                + " durationMs=" + retiring.clock.duration);
    }

    /**
     * Accepts null. It drops the bookkeeping entries before release so no released player stays in
     * either map.
     */
    private void releasePlayer(MediaPlayer player) {
        if (player != null) {
            preparedPlayers.remove(player);
            appliedVolumes.remove(player);
            player.release();
        }
    }

    /**
     * A missing value gives 0. The value must be finite, non-negative, whole and at most
     * Integer.MAX_VALUE, so 1500 becomes 1500 while 250.5 or -1 throws.
     */
    private static int oldFadeOutMs(JSONObject voice) {
        double value = voice.optDouble("oldFadeOutMs", 0);
        if (!Double.isFinite(value) || value < 0 || value > Integer.MAX_VALUE || value != Math.floor(value))
            throw new IllegalArgumentException("invalid-old-fade-ms");
        return (int) value;
    }

    /**
     * Only one fade exists at a time, so any earlier fade is cleared. A fade of 0 stops at once.
     * An unprepared player cannot fade and is dropped. If both a player and a region track exist,
     * the track is kept, so Retiring holds exactly one of them.
     */
    private void retireBgm(int fadeMs, String id, float gain, float pan) {
        clearRetiring();
        MediaPlayer player = players.remove("bgm");
        PartialBgmPlayer partial = partials.get("bgm");
        PartialBgmPlayer.Playback track = partial == null ? null : partial.detachPlayback();
        if (fadeMs <= 0) {
            releasePlayer(player);
            if (track != null) track.stop();
            return;
        }
        if (player != null && !preparedPlayers.contains(player)) {
            releasePlayer(player);
            player = null;
        }
        if (track != null && player != null) {
            releasePlayer(player);
            player = null;
        }
        if (player == null && track == null) return;
        retiring = new Retiring(id, player, track, gain, pan, fadeMs);
        updateRetiring();
    }

    /**
     * Cancels any pending tick and nulls the field before releasing, so a nested call finds
     * nothing left to clear.
     */
    private void clearRetiring() {
        ui.removeCallbacks(retirementTick);
        retirementTickPosted = false;
        Retiring value = retiring;
        retiring = null;
        if (value != null) {
            releasePlayer(value.player);
            if (value.track != null) value.track.stop();
        }
    }

    /**
     * A completion or error from a non-current player ends the fade only when that player is the
     * one retiring.
     */
    private void retiringEnded(MediaPlayer player) {
        Retiring value = retiring;
        if (value != null && value.player == player) clearRetiring();
    }

    /**
     * Time counts only while active, so a paused fade resumes where it stopped. The fade ends when
     * its clock is done or its track is no longer active.
     */
    private void updateRetiring() {
        Retiring value = retiring;
        if (value == null) return;
        boolean active = !closed && !paused && focused;
        value.clock.sample(SystemClock.elapsedRealtime(), active);
        if (value.clock.done() || value.track != null && !value.track.active()) {
            clearRetiring();
            return;
        }
        try {
            float gain = AudioState.mix(value.gain, prefs.volume("bgm")) * value.clock.factor();
            float left = gain * AudioState.panGain(value.pan, true);
            float right = gain * AudioState.panGain(value.pan, false);
            // Volume is pushed only when it changes. The NaN starting values force the first push.
            if (left != value.left || right != value.right) {
                if (value.player != null) value.player.setVolume(left, right);
                else value.track.setVolume(left, right);
                value.left = left;
                value.right = right;
            }
            if (value.player != null) {
                if (active && !value.player.isPlaying()) value.player.start();
                else if (!active && value.player.isPlaying()) value.player.pause();
            } else value.track.setPlaybackAllowed(active);
        } catch (RuntimeException cause) {
            Log.w("WoH.Audio", "Retiring BGM " + value.id, cause);
            clearRetiring();
            return;
        }
        // While inactive no tick stays posted. resume and focus changes call updateRetiring again
        // to restart it.
        if (!active) {
            ui.removeCallbacks(retirementTick);
            retirementTickPosted = false;
        } else if (!retirementTickPosted) {
            // Ticks come at most every 33 ms and land exactly on the end of the fade. For example,
            // with a 1000 ms duration and 980 ms elapsed, the delay is 20 ms.
            retirementTickPosted = ui.postDelayed(retirementTick,
                    Math.min(33L, value.clock.duration - value.clock.elapsed));
        }
    }


    /**
     * Accumulates elapsed time only between samples taken while playing. Example:
     * sample(1000,true), then sample(1100,true) gives elapsed 100. Then sample(1200,false) gives
     * 200 and stops, and a later sample(5000,true) adds nothing.
     */
    static final class FadeClock {
        final long duration;
        long elapsed;
        long last = -1;

        FadeClock(long durationMs) {
            if (durationMs <= 0) throw new IllegalArgumentException("invalid-retirement-duration");
            duration = durationMs;
        }

        void sample(long elapsedRealtime, boolean playing) {
            if (last >= 0) elapsed = Math.min(duration, elapsed + Math.max(0, elapsedRealtime - last));
            // last becomes -1 when not playing or when finished, so the next sample adds no time.
            last = playing && elapsed < duration ? elapsedRealtime : -1;
        }

        float factor() {
            // Fades linearly. With a duration of 400 and 200 elapsed, the factor is 0.5, and it
            // never goes below 0.
            return (float) Math.max(0, 1 - (double) elapsed / duration);
        }

        boolean done() {
            return elapsed >= duration;
        }
    }

    static final class AudioState {
        private final Map<String, String> ids = new HashMap<>();
        private final Map<String, Float> gains = new HashMap<>();
        private final Map<String, Float> pans = new HashMap<>();

        boolean update(String channel, String id, float gain) {
            return update(channel, id, gain, pan(channel));
        }

        boolean update(String channel, String id, float gain, float pan) {
            gains.put(channel, gain);
            pans.put(channel, clampPan(pan));
            // Returns true when the stored id changed, including the first id seen on a channel.
            return !Objects.equals(ids.put(channel, id), id);
        }

        boolean current(String channel, String id) {
            return Objects.equals(ids.get(channel), id);
        }

        String id(String channel) {
            return ids.getOrDefault(channel, "");
        }

        float gain(String channel) {
            return gains.getOrDefault(channel, 1f);
        }

        float pan(String channel) {
            return pans.getOrDefault(channel, 64f);
        }

        private static float clampPan(float value) {
            // Clamps pan to 0..128, and a non-finite value falls back to centre 64.
            return Float.isFinite(value) ? Math.max(0, Math.min(128, value)) : 64;
        }

        static int panMillibels(float value) {
            // The int cast truncates, and the cube makes the curve gentle near centre. For
            // example, pan 96 gives 0.5, cubed to 0.125, which is 1250 millibels.
            double normalized = ((int) clampPan(value) - 64) / 64d;
            return (int) (10_000 * normalized * normalized * normalized);
        }

        static float panGain(float value, boolean left) {
            int millibels = panMillibels(value);
            int side = left ? -Math.max(millibels, 0) : Math.min(millibels, 0);
            // Only the side opposite the pan is attenuated, by 10^(mB/2000). At pan 96 the left
            // gets 10^-0.625, about 0.237, and the right stays at 1.
            return side == 0 ? 1f : (float) Math.pow(10, side / 2_000.0);
        }

        /**
         * "se" followed only by digits maps to "se", so "se3" and "se" both give "se". "seA" and
         * "bgm" are returned unchanged.
         */
        static String preferenceChannel(String channel) {
            if (!channel.startsWith("se")) return channel;
            for (int i = 2; i < channel.length(); i++) {
                char ch = channel.charAt(i);
                if (ch < '0' || ch > '9') return channel;
            }
            return "se";
        }

        static float mix(float asset, int preference) {
            // The preference is a percentage. For example, 0.8 at 50 gives 0.4.
            return asset * preference / 100f;
        }
    }

    private static final class Retiring {
        final String id;
        final MediaPlayer player;
        final PartialBgmPlayer.Playback track;
        final FadeClock clock;
        final float gain, pan;
        float left = Float.NaN, right = Float.NaN;

        Retiring(String id, MediaPlayer player, PartialBgmPlayer.Playback track,
                 float gain, float pan, int durationMs) {
            this.id = id;
            this.player = player;
            this.track = track;
            this.gain = gain;
            this.pan = pan;
            clock = new FadeClock(durationMs);
        }
    }
}
