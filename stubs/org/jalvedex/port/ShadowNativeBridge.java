/*
 * Stand-in for the native game engine (libwoh_android) behind NativeBridge, as a Robolectric shadow: no game engine,
 * a plain script player. It keeps a small state and answers every command with a complete snapshot
 * (engine-protocol.md, key names as Scene reads them) computed from the commands and from the game root's files.
 *
 * Game root files: scripts/stand-in.chs (the script below, UTF-8 text), the images and media the script names, and
 * the Extra catalogues meta/archive-catalog.tsv, meta/gallery-catalog.tsv, meta/music-catalog.tsv as SteamMetadata
 * writes them (the player wants exactly 401 gallery groups and 56 music rows). Beside the root, <root>/../savedata
 * holds slotN.whs (save/load N), shared.whp (flags), seen-images.whp (every layer image shown; unlocks gallery
 * variants) and trophies.whp: read at creation and on progressImport, written on save and backupPrepare.
 *
 * Script: one statement a line; blank lines and lines starting with # are skipped. A statement is a verb, then options
 * key=value (no spaces; numbers and true/false are typed, [a,b] is a list, a.b=v nests objects), then free text T.
 *   *name            label; the snapshot's module is the last label passed. Start: line 1; title: label "title"
 *   goto T           continues at label T
 *   text T           shows T (TextOverlay markup; options color fontSize alpha x y w h), revealed at the text speed,
 *                    adds a history row and waits for advance (auto and skip advance too)
 *   voice T          voice audio/T.hw.ogg for the next text, kept in its history row for replay; option actor=0..14
 *   action id= x= y= w= h=   a hot spot until clear; the command "action I" continues at label I
 *   clear            removes texts and actions
 *   wait / delay T   waits for advance / for T ms of ticks
 *   layer id=N ...   sets layer N to its options (image=images/x.png and the other Scene layer keys; a wave gets its
 *                    elapsedMs from the clock); "layer id=N" alone removes it
 *   transition ...   fades from the layers last shown (options rule= vague= time=ms); waits for transitionReady
 *   particles family=fallNote|focusLine resource=P [count=8 size=64]   falling sprites once particlesReady came;
 *                    without resource the family stops
 *   audio channel=C path=P ...   plays P on C (bgm, voice, se...; volume pan loop loopRegion.* oldFadeOutMs);
 *                    without path C stops
 *   movie T          plays T (options as Scene's movie) and waits for its end, skip or error
 *   option goto=L T  a choice item T continuing at L (enabled=false; for wik164 image colorImage x y width height
 *                    [sourceWidth sourceHeight]); "choose" or "choose profile=wik164" shows them and waits
 *   region [hold=MS] restricted input: a press held inside for MS ms (1000) continues
 *   teatime [checkpoint=N]   teatime screen: archive (Archive at checkpoint N), save, title, next continues
 *   flag N / trophy N   sets shared flag N (0..2047) / trophy N (1..26)
 *   set k=v ...      top-level snapshot keys (windowAlphaFixed16, wholeFrame...); "k=" removes k
 *   notice T / error T   one-shot notice / halts with error T
 *   end / exit       halts (the player then sends title) / closes the player
 * Archive play continues at the label named by the entry's script file without ".chs".
 */
package org.jalvedex.port;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

// The shadow lives in the instrumented package but must stay as written.
@DoNotInstrument
@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    private static final Map<Long, ShadowNativeBridge> ENGINES = new HashMap<>();
    private static long handles;
    private static final Set<String> VERBS = new HashSet<>(Arrays.asList("goto", "text", "voice", "action", "clear",
            "wait", "delay", "layer", "transition", "particles", "audio", "movie", "option", "choose", "region",
            "teatime", "flag", "trophy", "set", "notice", "error", "end", "exit"));
    private static final Pattern OPTION = Pattern.compile("([A-Za-z][\\w.]*)=(\\S*)");
    /** What reached the stand-in, for tests: "createConfigured root edition language", then "name payload" a command. */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    /**
     * This empty body replaces NativeBridge's own static initializer under Robolectric, so none of
     * that setup runs.
     */
    @Implementation protected static void __staticInitializer__() {}

    @Implementation protected static synchronized long createConfigured(String root, String edition, String language) {
        CALLS.add("createConfigured " + root + " " + edition + " " + language);
        ENGINES.put(++handles, new ShadowNativeBridge(new File(root), language));
        return handles;
    }

    @Implementation protected static String snapshot(long handle) { return engine(handle).snapshot(); }

    @Implementation protected static String command(long handle, String name, String payload) {
        return engine(handle).command(name, payload);
    }

    @Implementation protected static void waveClock(long handle, long uptimeMillis) { engine(handle).clock = uptimeMillis; }

    @Implementation protected static synchronized void destroy(long handle) { ENGINES.remove(handle); }

    private static synchronized ShadowNativeBridge engine(long handle) {
        ShadowNativeBridge engine = ENGINES.get(handle);
        if (engine == null) throw new IllegalStateException("No engine " + handle);
        return engine;
    }

    private final File root, saves;
    private final List<String> lines = new ArrayList<>();
    private final Map<String, Integer> labels = new HashMap<>();
    private final Map<String, List<List<String>>> tables = new HashMap<>();
    private JSONObject s;
    private String language, fault = "", error = "", notice = "";
    private long clock = SystemClock.uptimeMillis(), version = 1, serial, instructions, stamp, revealStart, delayUntil;
    private long holdStart = -1, sharedGeneration = 1;
    private boolean skipping, automatic, historyOpen;
    private int textSpeed = 40, autoDelay = 2400;
    private JSONObject replay, archive, gallery, music, musicBgm;
    private JSONArray shown = new JSONArray();
    private byte[] flags;
    private final TreeSet<String> seen = new TreeSet<>();
    private final TreeSet<Integer> trophies = new TreeSet<>(), read = new TreeSet<>();

    private ShadowNativeBridge(File root, String language) {
        this.root = root;
        this.language = language;
        saves = new File(root.getAbsoluteFile().getParentFile(), "savedata");
        try {
            s = fresh();
            readProgress();
            List<String> text = Files.readAllLines(new File(root, "scripts/stand-in.chs").toPath());
            for (int i = 0; i < text.size(); i++) {
                String line = text.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String verb = line.split(" ")[0];
                if (verb.startsWith("*")) labels.put(verb.substring(1), lines.size());
                else if (!VERBS.contains(verb)) throw new IOException("Unknown statement at line " + (i + 1) + ": " + verb);
                lines.add(line);
            }
            run();
        } catch (Exception failure) {
            fault = failure.toString();
        }
    }

    private static JSONObject fresh() throws JSONException {
        return new JSONObject().put("pc", 0).put("module", "main").put("wait", "").put("texts", new JSONArray())
                .put("actions", new JSONArray()).put("layers", new JSONObject()).put("audio", new JSONObject())
                .put("options", new JSONArray()).put("particles", new JSONObject()).put("top", new JSONObject())
                .put("history", new JSONArray());
    }

    private static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }

    private String next() { return Long.toString(++serial); }

    // ---- script ----

    private void run() throws Exception {
        for (int budget = 0; s.getString("wait").isEmpty() && fault.isEmpty(); budget++) {
            int pc = s.getInt("pc");
            if (pc >= lines.size()) s.put("wait", "end");
            else if (budget > 10_000) fault = "Script runs without waiting near " + lines.get(pc);
            else {
                s.put("pc", pc + 1);
                instructions++;
                try {
                    step(pc, lines.get(pc));
                } catch (Exception failure) {
                    fault = lines.get(pc) + ": " + failure;
                }
            }
        }
        if (!s.has("transition")) shown = layers();
    }

    private void step(int at, String line) throws Exception {
        String verb = line.split(" ")[0], rest = line.substring(verb.length()).trim();
        JSONObject o = new JSONObject();
        for (Matcher m; !rest.isEmpty() && (m = OPTION.matcher(rest.split(" ")[0])).matches(); ) {
            put(o, m.group(1), value(m.group(2)));
            rest = rest.substring(m.group().length()).trim();
        }
        switch (verb) {
            case "goto" -> jump(rest);
            case "text" -> {
                JSONObject restore = copy(s).put("pc", at);
                restore.remove("history");
                s.put("texts", new JSONArray().put(o.put("text", rest)));
                JSONObject voice = (JSONObject) s.remove("voice");
                JSONArray voices = new JSONArray();
                if (voice != null) {
                    String name = voice.getString("name");
                    audio(new JSONObject().put("channel", "voice").put("path", "audio/" + name + ".hw.ogg"));
                    voices.put(new JSONObject().put("active", true).put("available", true).put("backend", 0)
                            .put("name", name).put("volume", 100).put("pan", 64).put("actorId", voice.optInt("actor")));
                }
                JSONArray history = s.getJSONArray("history");
                history.put(new JSONObject().put("metadataKnown", true).put("text", rest).put("rewindAvailable", true)
                        .put("startsGroup", true).put("endsGroup", true).put("fontSize", o.optDouble("fontSize", 48))
                        .put("fontColor", o.optString("color")).put("voices", voices).put("restore", restore));
                if (history.length() > 100) history.remove(0);
                stamp++;
                revealStart = clock;
                s.put("wait", "text");
            }
            case "voice" -> s.put("voice", o.put("name", rest));
            case "action" -> s.getJSONArray("actions").put(o);
            case "clear" -> s.put("texts", new JSONArray()).put("actions", new JSONArray());
            case "wait", "end", "exit", "choose", "region", "teatime" -> {
                s.put("wait", verb);
                if (verb.equals("choose")) choice(o.optString("profile"));
                if (verb.equals("region")) s.put("region", o.put("hold", o.optInt("hold", 1000)).put("generation", next())
                        .put("request", next()).put("trigger", "0").put("epoch", "1").put("jumpRelease", "0"));
                if (verb.equals("teatime")) {
                    JSONArray actions = new JSONArray();
                    for (String id : new String[] {"archive", "save", "title", "next"})
                        actions.put(new JSONObject().put("id", id).put("enabled", true));
                    s.put("modal", o.put("kind", "teatime").put("id", "t" + next()).put("revision", 1).put("phase", "ready")
                            .put("actions", actions).put("returnAction", "saved").put("backAction", "next"));
                }
            }
            case "delay" -> {
                delayUntil = clock + Long.parseLong(rest);
                s.put("wait", "delay");
            }
            case "layer" -> {
                String id = o.optString("id");
                JSONObject layers = s.getJSONObject("layers");
                if (o.length() == 1) layers.remove(id);
                else layers.put(id, o.put("shownMs", clock));
                // images/x.mzp.png is the picture x.mzp as the game names it.
                String image = o.optString("image"), base = image.substring(image.lastIndexOf('/') + 1);
                if (!image.isEmpty()) seen.add(image.startsWith("images/") && base.endsWith(".png")
                        ? base.substring(0, base.length() - 4) : base);
            }
            case "transition" -> {
                s.put("transition", o.put("id", "t" + next()).put("old", new JSONObject().put("layers", shown)));
                s.put("wait", "transitionReady");
            }
            case "particles" -> {
                if (!o.has("resource")) s.getJSONObject("particles").remove(o.optString("family"));
                else s.getJSONObject("particles").put(o.optString("family"), o.put("revision", next()));
            }
            case "audio" -> audio(o);
            case "movie" -> {
                s.put("movie", o.put("id", "m" + next()).put("path", rest));
                s.put("wait", "movie");
            }
            case "option" -> s.getJSONArray("options").put(o.put("label", rest));
            case "flag" -> {
                flags[Integer.parseInt(rest)] = 1;
                sharedGeneration++;
            }
            case "trophy" -> {
                int id = Integer.parseInt(rest);
                if (id < 1 || id > 26) throw new IOException("Invalid trophy " + id);
                trophies.add(id);
            }
            case "set" -> {
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if ("".equals(o.get(key))) s.getJSONObject("top").remove(key);
                    else s.getJSONObject("top").put(key, o.get(key));
                }
            }
            case "notice" -> notice = rest;
            case "error" -> fault = rest;
            default -> s.put("module", verb.substring(1));
        }
    }

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        if (text.matches("-?\\d{1,9}")) return Integer.valueOf(text);
        if (text.matches("-?\\d+(\\.\\d+)?")) return Double.valueOf(text);
        if (!text.startsWith("[") || !text.endsWith("]")) return text;
        JSONArray list = new JSONArray();
        for (String item : text.substring(1, text.length() - 1).split(",")) if (!item.isEmpty()) list.put(value(item));
        return list;
    }

    private static void put(JSONObject target, String key, Object value) throws JSONException {
        String[] path = key.split("\\.");
        for (int i = 0; i < path.length - 1; i++) {
            if (target.optJSONObject(path[i]) == null) target.put(path[i], new JSONObject());
            target = target.getJSONObject(path[i]);
        }
        target.put(path[path.length - 1], value);
    }

    private void jump(String label) throws JSONException {
        Integer at = labels.get(label);
        if (at == null) fault = "Missing label " + label;
        else s.put("pc", at).put("wait", "");
    }

    private void resume() throws Exception {
        if (s.getString("wait").equals("text")) {
            JSONObject voice = s.getJSONObject("audio").optJSONObject("voice");
            if (voice != null && !voice.optString("path").isEmpty()) audio(new JSONObject().put("channel", "voice"));
        }
        s.put("wait", "");
        run();
    }

    /** Plays an audio entry, or stops its channel when it has no path; a new id makes the player reopen it. */
    private void audio(JSONObject entry) throws JSONException {
        String channel = entry.optString("channel", "se");
        if (entry.optString("path").isEmpty()) entry.put("path", "").put("stop", true);
        s.getJSONObject("audio").put(channel, entry.put("channel", channel).put("id", "a" + next()));
    }

    /** Takes a new state (title, load, rewind): channels it doesn't play stop, the ones it plays start again. */
    private void replace(JSONObject state) throws Exception {
        JSONObject old = s.getJSONObject("audio"), audio = state.getJSONObject("audio");
        s = state;
        for (Iterator<String> keys = old.keys(); keys.hasNext(); ) {
            String channel = keys.next();
            if (!audio.has(channel)) audio(new JSONObject().put("channel", channel));
        }
        for (Iterator<String> keys = audio.keys(); keys.hasNext(); ) audio.getJSONObject(keys.next()).put("id", "a" + next());
        fault = "";
        historyOpen = false;
        replay = archive = gallery = music = null;
        revealStart = -1_000_000_000_000L;
        holdStart = -1;
        stamp++;
    }

    private void restart(String label) throws Exception {
        replace(fresh());
        if (label != null) jump(label);
        run();
    }

    private void choice(String profile) throws JSONException {
        boolean wik = profile.equals("wik164");
        JSONArray options = s.getJSONArray("options"), items = new JSONArray();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i), item = new JSONObject().put("ordinal", i)
                    .put("label", option.getString("label")).put("enabled", option.optBoolean("enabled", true));
            if (wik) {
                for (String key : new String[] {"image", "colorImage", "x", "y", "width", "height"}) item.put(key, option.opt(key));
                item.put("sourceWidth", option.opt(option.has("sourceWidth") ? "sourceWidth" : "width"))
                        .put("sourceHeight", option.opt(option.has("sourceHeight") ? "sourceHeight" : "height"))
                        .put("priority", i).put("hitMode", 1).put("anchorX", 0).put("anchorY", 0);
            }
            items.put(item);
        }
        JSONObject choice = new JSONObject().put("revision", "c" + next()).put("profile", wik ? "wik164" : "text161")
                .put("initialFocus", -1).put("items", items);
        if (wik) choice.put("coordinateUnits", "parent-canvas-pixels").put("canvasWidth", 1920)
                .put("canvasHeight", 1080).put("monoState", 0).put("colorState", 1);
        s.put("choice", choice);
    }

    // ---- commands ----

    synchronized String command(String name, String payload) {
        CALLS.add(name + " " + payload);
        error = notice = "";
        String[] p = payload.trim().split(" ");
        try {
            String wait = s.getString("wait");
            JSONObject region = s.optJSONObject("region"), transition = s.optJSONObject("transition");
            JSONObject movie = s.optJSONObject("movie"), modal = s.optJSONObject("modal");
            switch (name) {
                case "tick" -> {
                    clock = Math.max(clock, Long.parseLong(p[0]));
                    tick(wait, region, transition);
                }
                case "advance" -> {
                    if (wait.equals("text") && !revealed()) revealStart = -1_000_000_000_000L;
                    else if (wait.equals("text") || wait.equals("wait")) resume();
                }
                case "action" -> {
                    jump(payload);
                    run();
                }
                case "skip" -> skipping = p[0].equals("1") || p[0].isEmpty() && !skipping;
                case "auto" -> automatic = !automatic;
                case "title" -> restart(labels.containsKey("title") ? "title" : null);
                case "textSpeed" -> textSpeed = Integer.parseInt(p[0]);
                case "autoDelay" -> autoDelay = Integer.parseInt(p[0]);
                case "language" -> language = payload;
                case "transitionReady" -> {
                    if (transition != null && wait.equals("transitionReady") && transition.getString("id").equals(payload)) {
                        s.put("wait", "transition");
                        transition.put("startMs", clock);
                        tick("transition", null, transition);
                    }
                }
                case "particlesReady" -> {
                    JSONObject particles = s.getJSONObject("particles");
                    for (int i = 0; i < 2; i++) {
                        JSONObject family = particles.optJSONObject(i == 0 ? "fallNote" : "focusLine");
                        if (family != null && p.length == 3 && family.getString("revision").equals(p[i + 1]))
                            family.put("ready", true);
                    }
                }
                case "inputUiReady" -> {
                    if (region != null && region.getString("generation").equals(p[0]) && region.getString("request").equals(p[1]))
                        region.put("request", "0").put("trigger", next());
                }
                case "inputPointer", "inputCancel" -> {
                    if (region != null && p.length >= 3 && region.getString("generation").equals(p[0])
                            && region.getString("trigger").equals(p[1]) && region.getString("epoch").equals(p[2])) {
                        if (name.equals("inputPointer") && p[3].equals("1") && p[4].equals("1")) holdStart = clock;
                        else holdStart = -1;
                    }
                }
                case "inputJumpReleased" -> {
                    if (region != null && region.getString("jumpRelease").equals(p[1])) {
                        s.remove("region");
                        resume();
                    }
                }
                case "choiceSelect" -> {
                    JSONObject choice = s.optJSONObject("choice");
                    if (choice != null && choice.getString("revision").equals(p[0])) {
                        JSONObject option = s.getJSONArray("options").getJSONObject(Integer.parseInt(p[1]));
                        if (option.optBoolean("enabled", true)) {
                            s.remove("choice");
                            s.put("options", new JSONArray());
                            jump(option.optString("goto"));
                            run();
                        }
                    }
                }
                case "save" -> save(Integer.parseInt(p[0]));
                case "load" -> load(Integer.parseInt(p[0]));
                case "backupPrepare" -> {
                    writeProgress();
                    notice = "Save backup ready.";
                }
                case "progressImport" -> {
                    readProgress();
                    notice = "Imported progress refreshed.";
                }
                case "slotDeleted" -> notice = "Save slot deleted.";
                case "history" -> historyOpen = modal == null;
                case "historyPreview" -> { return history(new JSONObject()).toString(); }
                case "historyClose" -> {
                    historyOpen = false;
                    replay = null;
                }
                case "historyReplay" -> replay(p);
                case "historyReplayStop", "historyReplayEnded", "historyReplayFailed" -> {
                    if (replay != null && replay.getString("generation").equals(p[0])) replay = null;
                }
                case "historyRewind" -> {
                    JSONArray history = s.getJSONArray("history");
                    int start = Integer.parseInt(p[1]);
                    if (p[0].equals("h" + stamp) && start >= 0 && start < history.length()) {
                        JSONObject state = history.getJSONObject(start).getJSONObject("restore");
                        JSONArray kept = new JSONArray();
                        for (int i = 0; i < start; i++) kept.put(history.get(i));
                        replace(state.put("history", kept));
                        run();
                    }
                }
                case "audioEnded", "audioError" -> {
                    JSONObject entry = s.getJSONObject("audio").optJSONObject(p[0]);
                    if (entry != null && p.length > 1 && entry.getString("id").equals(p[1])) {
                        s.getJSONObject("audio").remove(p[0]);
                        if (music != null && p[0].equals("bgm")) music.put("row", -1);
                    }
                    if (name.equals("audioError")) notice = "Audio error: " + payload;
                }
                case "movieEnded", "movieSkip", "movieError" -> {
                    if (movie != null && movie.getString("id").equals(p[0])) {
                        s.remove("movie");
                        if (name.equals("movieError")) notice = "Movie error: " + payload;
                        resume();
                    }
                }
                case "archiveOpen" -> archive = archive(modal == null ? 0 : modal.optInt("checkpoint", 1));
                case "galleryOpen" -> gallery = new JSONObject().put("id", ++serial).put("group", -1).put("variant", -1)
                        .put("focus", -1);
                case "musicOpen" -> {
                    musicBgm = s.getJSONObject("audio").optJSONObject("bgm");
                    music = new JSONObject().put("id", ++serial).put("row", -1).put("selected", -1).put("repeat", false);
                }
                case "archiveBack" -> {
                    if (archive != null && Long.toString(archive.getLong("id")).equals(p[0])) archive = null;
                }
                case "archivePlay" -> {
                    if (archive != null && Long.toString(archive.getLong("id")).equals(p[0])) {
                        JSONArray entries = archive.getJSONArray("entries");
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            if (entry.getString("id").equals(p[1])) {
                                read.add(entry.getInt("id"));
                                restart(entry.getString("script").replaceFirst("\\.chs$", ""));
                            }
                        }
                    }
                }
                case "galleryAction" -> galleryAction(p);
                case "musicAction" -> musicAction(p);
                case "modalAction" -> {
                    if (modal != null && modal.getString("id").equals(p[0]) && Long.toString(modal.getLong("revision")).equals(p[1])) {
                        switch (p[2]) {
                            case "archive" -> archive = archive(modal.optInt("checkpoint", 1));
                            case "save", "saved" -> modal.put("phase", p[2].equals("save") ? "saving" : "ready")
                                    .put("revision", modal.getLong("revision") + 1);
                            case "title" -> restart(labels.containsKey("title") ? "title" : null);
                            case "next" -> {
                                s.remove("modal");
                                resume();
                            }
                            default -> { }
                        }
                    }
                }
                case "pause", "resume", "moviePrepared", "moviePosition", "movieSeeked" -> { }
                default -> error = "Unknown command " + name;
            }
        } catch (Exception failure) {
            error = name + ": " + failure;
        }
        version++;
        return snapshot();
    }

    private boolean revealed() throws JSONException {
        return textSpeed == 0 || skipping || clock >= revealEnd();
    }

    private long revealEnd() throws JSONException {
        JSONArray texts = s.getJSONArray("texts");
        int length = texts.length() == 0 ? 0 : texts.getJSONObject(0).getString("text").length();
        return revealStart + (textSpeed == 0 ? 0 : length * 1000L / textSpeed);
    }

    private void tick(String wait, JSONObject region, JSONObject transition) throws Exception {
        if (wait.equals("delay") && (skipping || clock >= delayUntil)) resume();
        else if (wait.equals("wait") && skipping) resume();
        else if (wait.equals("text") && (skipping || automatic && revealed() && clock >= revealEnd() + autoDelay)) resume();
        else if (wait.equals("transition")
                && clock - transition.getLong("startMs") >= transition.optLong("time")) {
            s.remove("transition");
            resume();
        } else if (region != null && holdStart >= 0 && clock - holdStart >= region.getInt("hold")) {
            region.put("jumpRelease", next()).put("trigger", "0");
            holdStart = -1;
        }
    }

    // ---- history ----

    private JSONObject history(JSONObject target) throws JSONException {
        JSONArray rows = new JSONArray(), history = s.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = copy(history.getJSONObject(i)).put("index", i);
            row.remove("restore");
            rows.put(row);
        }
        return target.put("historyRevision", "h" + stamp).put("history", rows);
    }

    private void replay(String[] p) throws JSONException {
        JSONArray history = s.getJSONArray("history"), clips = new JSONArray();
        if (!p[0].equals("h" + stamp)) return;
        int start = Integer.parseInt(p[1]), end = Math.min(history.length(), start + Integer.parseInt(p[2]));
        for (int row = Math.max(0, start); row < end; row++) {
            JSONArray voices = history.getJSONObject(row).getJSONArray("voices");
            for (int i = 0; i < voices.length(); i++) {
                JSONObject voice = voices.getJSONObject(i);
                clips.put(new JSONObject().put("path", "audio/" + voice.getString("name") + ".hw.ogg")
                        .put("actorId", voice.getInt("actorId")).put("row", row).put("index", i)
                        .put("rowVolumePercent", 100).put("pan", 64).put("variant", 0));
            }
        }
        replay = clips.length() == 0 ? null : new JSONObject().put("status", "playing").put("generation", next())
                .put("id", "1").put("clips", clips);
    }

    // ---- extras ----

    private List<List<String>> table(String name) throws IOException {
        List<List<String>> rows = tables.get(name);
        if (rows != null) return rows;
        rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(root, "meta/" + name).toPath())) {
            List<String> fields = new ArrayList<>();
            StringBuilder field = null;
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted && c == '\\') field.append(line.charAt(++i));
                else if (c == '"') {
                    quoted = !quoted;
                    if (field == null) field = new StringBuilder();
                } else if (!quoted && (c == ' ' || c == '\t')) {
                    if (field != null) fields.add(field.toString());
                    field = null;
                } else {
                    if (field == null) field = new StringBuilder();
                    field.append(c);
                }
            }
            if (field != null) fields.add(field.toString());
            rows.add(fields);
        }
        tables.put(name, rows);
        return rows;
    }

    /** Rows "G index header" and "E id category group value flags label preview script ..." of the Archive table. */
    private JSONObject archive(int checkpoint) throws Exception {
        Map<String, String> headers = new HashMap<>();
        JSONArray entries = new JSONArray();
        for (List<String> row : table("archive-catalog.tsv")) {
            if (row.get(0).equals("G")) headers.put(row.get(1), row.get(2));
            if (row.get(0).equals("E")) entries.put(new JSONObject().put("id", Integer.parseInt(row.get(1)))
                    .put("group", Integer.parseInt(row.get(2))).put("label", row.get(6)).put("preview", row.get(7))
                    .put("header", headers.get(row.get(2))).put("script", row.get(8))
                    .put("read", read.contains(Integer.parseInt(row.get(1)))));
        }
        return new JSONObject().put("id", ++serial).put("selected", -1).put("checkpoint", checkpoint).put("entries", entries);
    }

    /** Gallery groups ("G group count") with their variants ("V group index image") whose image was seen. */
    private Map<Integer, List<String[]>> galleryRows() throws IOException {
        Map<Integer, List<String[]>> groups = new LinkedHashMap<>();
        for (List<String> row : table("gallery-catalog.tsv")) {
            if (row.get(0).equals("G")) groups.put(Integer.valueOf(row.get(1)), new ArrayList<>());
            if (row.get(0).equals("V") && seen.contains(row.get(3)))
                groups.get(Integer.valueOf(row.get(1))).add(new String[] {row.get(2), row.get(3)});
        }
        return groups;
    }

    private void galleryAction(String[] p) throws Exception {
        if (gallery == null || !Long.toString(gallery.getLong("id")).equals(p[0])) return;
        List<String[]> variants = galleryRows().get(gallery.getInt("group"));
        if (p[1].equals("select")) {
            variants = galleryRows().get(Integer.valueOf(p[2]));
            if (variants != null && !variants.isEmpty()) gallery.put("group", Integer.parseInt(p[2]))
                    .put("focus", Integer.parseInt(p[2])).put("variant", Integer.parseInt(variants.get(0)[0]));
        } else if (p[1].equals("back")) {
            if (gallery.getInt("group") < 0) gallery = null;
            else gallery.put("group", -1).put("variant", -1);
        } else if (variants != null && !variants.isEmpty()) {
            int at = 0;
            while (at < variants.size() && !variants.get(at)[0].equals(Integer.toString(gallery.getInt("variant")))) at++;
            at = Math.floorMod(at + (p[1].equals("next") ? 1 : -1), variants.size());
            gallery.put("variant", Integer.parseInt(variants.get(at)[0]));
        }
    }

    private void musicAction(String[] p) throws Exception {
        if (music == null || !Long.toString(music.getLong("id")).equals(p[0])) return;
        switch (p[1]) {
            case "play" -> {
                int row = Integer.parseInt(p[2]);
                for (List<String> track : table("music-catalog.tsv")) {
                    if (track.get(0).equals("M") && Integer.parseInt(track.get(1)) == row) {
                        music.put("row", row).put("selected", row);
                        audio(new JSONObject().put("channel", "bgm").put("path", "audio/" + track.get(4) + ".ogg")
                                .put("loop", music.getBoolean("repeat")));
                    }
                }
            }
            case "stop" -> {
                music.put("row", -1);
                audio(new JSONObject().put("channel", "bgm"));
            }
            case "repeat" -> music.put("repeat", !music.getBoolean("repeat"));
            default -> {
                audio(musicBgm == null ? new JSONObject().put("channel", "bgm") : copy(musicBgm));
                music = null;
            }
        }
    }

    // ---- saves and progress ----

    private boolean canSave() throws JSONException {
        return !historyOpen && fault.isEmpty() && !s.has("choice") && !s.has("movie") && !s.has("region")
                && !s.has("transition") && !s.getString("wait").isEmpty()
                && !Arrays.asList("end", "exit", "delay").contains(s.getString("wait"));
    }

    /** Slot layout as SlotSaveMetadata reads it; the engine state is the first field, the shown text the text field. */
    private void save(int slot) throws Exception {
        if (slot < 1 || slot > 12 || !canSave()) {
            notice = "Cannot save here.";
            return;
        }
        JSONArray texts = s.getJSONArray("texts");
        JSONObject state = copy(s), modal = state.optJSONObject("modal");
        if (modal != null) modal.put("phase", "ready");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        blob(payload, state.toString().getBytes(StandardCharsets.UTF_8));
        payload.write(new byte[12]);
        blob(payload, (texts.length() == 0 ? "" : texts.getJSONObject(0).getString("text")).getBytes(StandardCharsets.UTF_8));
        payload.write(new byte[8]);
        blob(payload, new byte[0]);
        byte[] body = payload.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteBuffer file = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        file.put("WOHSAVE2".getBytes(StandardCharsets.US_ASCII)).putInt(body.length).putInt((int) crc.getValue()).put(body);
        write("slot" + slot + ".whs", file.array());
        writeProgress();
        notice = "Saved";
    }

    private static void blob(ByteArrayOutputStream out, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array());
        out.writeBytes(value);
    }

    private void load(int slot) throws Exception {
        File file = new File(saves, "slot" + slot + ".whs");
        SlotSaveMetadata.read(file);
        byte[] bytes = Files.readAllBytes(file.toPath());
        int length = ByteBuffer.wrap(bytes, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        replace(new JSONObject(new String(bytes, 20, length, StandardCharsets.UTF_8)));
        run();
    }

    private void write(String name, byte[] bytes) throws IOException {
        saves.mkdirs();
        File temporary = new File(saves, name + ".tmp");
        Files.write(temporary.toPath(), bytes);
        Files.move(temporary.toPath(), new File(saves, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private void readProgress() throws IOException {
        flags = new byte[2048];
        flags[321] = 1;
        seen.clear();
        trophies.clear();
        File shared = new File(saves, "shared.whp"), images = new File(saves, "seen-images.whp");
        File trophy = new File(saves, "trophies.whp");
        if (shared.isFile()) {
            SaveCommon.Shared value = new SaveCommon.Shared(SaveCommon.payload(Files.readAllBytes(shared.toPath())));
            System.arraycopy(value.flags, 0, flags, 0, Math.min(flags.length, value.flags.length));
            sharedGeneration = value.generation;
        }
        if (images.isFile()) seen.addAll(SaveCommon.seen(SaveCommon.payload(Files.readAllBytes(images.toPath()))));
        if (trophy.isFile()) trophies.addAll(SaveCommon.trophies(SaveCommon.payload(Files.readAllBytes(trophy.toPath()))));
    }

    private void writeProgress() throws IOException {
        ByteBuffer shared = ByteBuffer.allocate(26 + 4 + flags.length).order(ByteOrder.LITTLE_ENDIAN);
        shared.put("WOHSHARED1".getBytes(StandardCharsets.US_ASCII)).putLong(sharedGeneration).putInt(1)
                .putInt(flags.length).putInt(0).put(flags);
        write("shared.whp", SaveCommon.container(shared.array()));
        StringBuilder images = new StringBuilder("WOHSEEN1\n");
        for (String name : seen) images.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"\n");
        write("seen-images.whp", SaveCommon.container(images.toString().getBytes(StandardCharsets.UTF_8)));
        StringBuilder list = new StringBuilder("WOHTROPHY1 " + trophies.size() + "\n");
        for (int id : trophies) list.append(id).append('\n');
        write("trophies.whp", SaveCommon.container(list.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- snapshot ----

    private JSONArray layers() throws JSONException {
        TreeMap<Integer, JSONObject> sorted = new TreeMap<>();
        JSONObject layers = s.getJSONObject("layers");
        for (Iterator<String> keys = layers.keys(); keys.hasNext(); ) {
            JSONObject layer = copy(layers.getJSONObject(keys.next()));
            JSONObject wave = layer.optJSONObject("wave");
            if (wave != null) wave.put("elapsedMs", Math.max(0, Math.min(4294967295L, clock - layer.getLong("shownMs"))));
            sorted.put(layer.getInt("id"), layer);
        }
        return new JSONArray(sorted.values());
    }

    private JSONObject particles() throws JSONException {
        JSONObject result = new JSONObject(), particles = s.getJSONObject("particles");
        for (Iterator<String> keys = particles.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONObject family = particles.getJSONObject(name);
            String resource = family.getString("resource");
            JSONObject out = new JSONObject().put("revision", family.getString("revision"))
                    .put("resources", new JSONArray().put(resource));
            result.put(name, out);
            if (!family.optBoolean("ready")) {
                out.put("pendingResource", true);
                continue;
            }
            int count = family.optInt("count", 8), size = family.optInt("size", 64);
            JSONArray sprites = new JSONArray();
            for (int i = 0; i < count; i++) {
                float x = (i + 0.5f) * 1920f / count - size / 2f, y = (clock / 4 + i * 337L) % (1080 + size) - size;
                sprites.put(new JSONObject().put("resource", resource).put("opacity8", 255)
                        .put("priority", name.equals("fallNote") ? ParticleFrame.FALL_NOTE_PRIORITY : ParticleFrame.FOCUS_LINE_PRIORITY)
                        .put("sourceRect", new JSONArray(Arrays.asList(0, 0, size, size)))
                        .put("quad", new JSONArray(Arrays.asList(x, y, x + size, y, x, y + size, x + size, y + size))));
            }
            out.put("active", true).put("sprites", sprites);
        }
        return result;
    }

    private long nextTick(String wait, JSONObject region) throws JSONException {
        if (wait.equals("delay")) return skipping ? 16 : Math.max(16, Math.min(5000, delayUntil - clock));
        boolean timed = wait.equals("text") && (!revealed() || skipping || automatic) || wait.equals("wait") && skipping
                || wait.equals("transition") || region != null && holdStart >= 0 || s.getJSONObject("particles").length() > 0;
        for (int i = 0; i < shown.length() && !timed; i++) timed = shown.getJSONObject(i).has("wave");
        return timed ? 33 : 0;
    }

    synchronized String snapshot() {
        try {
            String wait = s.getString("wait");
            JSONObject o = copy(s.getJSONObject("top")), region = s.optJSONObject("region");
            JSONObject transition = s.optJSONObject("transition");
            o.put("version", version).put("language", language)
                    .put("scene", historyOpen ? "history" : s.has("modal") ? "teatime" : "play")
                    .put("waiting", !fault.isEmpty() ? "end" : switch (wait) {
                        case "end", "exit", "transitionReady" -> wait;
                        case "text", "wait", "choose", "teatime", "region" -> "input";
                        default -> "";
                    })
                    .put("module", s.getString("module")).put("instructions", instructions).put("modulePc", s.getInt("pc"))
                    .put("textLine", s.getJSONArray("history").length()).put("skipping", skipping)
                    .put("automatic", automatic).put("canSave", canSave()).put("nextTickMs", nextTick(wait, region))
                    .put("error", fault.isEmpty() ? error : fault).put("notice", notice)
                    .put("actions", s.getJSONArray("actions")).put("layers", layers())
                    .put("particles", particles()).putOpt("movie", s.opt("movie")).putOpt("choice", s.opt("choice"))
                    .putOpt("modal", s.opt("modal")).putOpt("archive", archive).putOpt("historyReplay", replay);
            JSONArray texts = new JSONArray(), source = s.getJSONArray("texts");
            for (int i = 0; i < source.length(); i++) {
                JSONObject text = copy(source.getJSONObject(i));
                int length = text.getString("text").length();
                boolean done = !wait.equals("text") || revealed();
                texts.put(text.put("visibleCharacters", done ? length
                        : (int) Math.min(length, (clock - revealStart) * textSpeed / 1000)).put("cursor", done && wait.equals("text")));
            }
            o.put("texts", texts);
            JSONArray audio = new JSONArray();
            for (Iterator<String> keys = s.getJSONObject("audio").keys(); keys.hasNext(); )
                audio.put(s.getJSONObject("audio").get(keys.next()));
            o.put("audio", audio);
            if (transition != null) o.put("transition", copy(transition).put("progress", !wait.equals("transition") ? 0
                    : Math.min(1, (clock - transition.getLong("startMs")) / (double) Math.max(1, transition.optLong("time")))));
            if (region != null) {
                long held = holdStart < 0 ? 0 : clock - holdStart;
                boolean ready = region.getString("request").equals("0");
                o.put("inputRegion", new JSONObject().put("active", true).put("enabled", ready && region.getString("jumpRelease").equals("0"))
                        .put("readyPending", !ready).put("generation", region.getString("generation"))
                        .put("request", region.getString("request")).put("trigger", region.getString("trigger"))
                        .put("epoch", region.getString("epoch")).put("jumpRelease", region.getString("jumpRelease"))
                        .put("elapsedMs", held).put("progressLeft", 4 + Math.min(192, held * 192 / region.getInt("hold"))));
            }
            if (historyOpen) history(o);
            if (gallery != null) {
                JSONArray groups = new JSONArray(), variants = new JSONArray();
                for (Map.Entry<Integer, List<String[]>> group : galleryRows().entrySet()) {
                    groups.put(new JSONObject().put("id", group.getKey()).put("count", group.getValue().size())
                            .put("preview", group.getValue().isEmpty() ? "" : group.getValue().get(0)[1]));
                    if (group.getKey() == gallery.getInt("group")) for (String[] variant : group.getValue())
                        variants.put(new JSONObject().put("index", Integer.parseInt(variant[0])).put("name", variant[1]));
                }
                o.put("gallery", copy(gallery).put("groups", groups).put("variants", variants));
            }
            if (music != null) {
                JSONArray tracks = new JSONArray();
                for (List<String> track : table("music-catalog.tsv")) if (track.get(0).equals("M"))
                    tracks.put(new JSONObject().put("row", Integer.parseInt(track.get(1))).put("unlocked", true)
                            .put("atlas", track.get(5)).put("crop", new JSONArray(Arrays.asList(0, Integer.parseInt(track.get(7)), 528, 72))));
                o.put("musicRoom", copy(music).put("tracks", tracks).put("phase", music.getInt("row") < 0 ? "idle" : "playing"));
            }
            return o.toString();
        } catch (Exception failure) {
            throw new IllegalStateException("Stand-in engine snapshot", failure);
        }
    }
}
