/*
 * Turns a JSON history snapshot into rows, groups consecutive rows into replay units, and splits
 * row text into styled runs. parse walks the "history" array and builds a Row from each entry,
 * whether it is an object or a plain string. It closes a Group whenever a row starts one or the
 * previous row ended one. Each Group checks its rows' voice metadata and records whether it can be
 * played or rewound, with a reason when it cannot be played. playingGroup maps a playing voice
 * stream back onto one group, and runs scans inline markup into segments that carry italic, colour
 * and shadow state.
 */
package org.jalvedex.port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryModel {

    /**
     * Immutable block of consecutive rows whose key joins revision, first index and size; revision
     * "r7" with rows 3 to 5 gives "r7:3:3".
     */
    static final class Group {
        final List<Row> rows;
        final int start;
        final int count;
        final String key;
        final boolean playable;
        final boolean rewindable;
        final boolean hasVoice;
        final String reason;

        Group(String revision, List<Row> rows) {
            this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
            start = this.rows.get(0).index;
            count = this.rows.size();
            key = revision + ":" + start + ":" + count;
            // reason keeps the first problem found, in this order: empty revision, index gap,
            // unknown metadata, non-zero backend, then missing audio.
            String problem = revision.isEmpty() ? "履歴情報を確認できません" : "";
            boolean voice = false;
            // Indices must rise by one from start; rows 4, 5, 7 trip the gap check at the third
            // row.
            int expected = start;
            for (Row row : this.rows) {
                if (row.index != expected && problem.isEmpty()) problem = "履歴が更新されました";
                if (!row.known) {
                    if (problem.isEmpty()) problem = "この保存データに音声情報はありません";
                } else {
                    int rendererVoices = 0;
                    for (Voice clip : row.voices) {
                        // Inactive or unnamed clips neither count as voice nor raise a problem.
                        if (!clip.active || clip.name.isEmpty()) continue;
                        voice = true;
                        // Clips with a backend other than 0 still set hasVoice but are left out of
                        // the per-row renderer count.
                        if (clip.backend != 0) {
                            if (problem.isEmpty()) problem = "この音声形式は未対応です";
                            continue;
                        }
                        rendererVoices++;
                        if (!clip.available && problem.isEmpty()) problem = "音声データがありません";
                    }
                    // More than one renderer clip on a row replaces any reason found earlier,
                    // including those from previous rows.
                    if (rendererVoices > 1) problem = "同じ行の複数音声は未対応です";
                }
                expected++;
            }
            hasVoice = voice;
            // A group without voice is not playable, yet its reason can still be empty.
            playable = voice && problem.isEmpty();
            reason = problem;
            // Rewinding needs a revision, a last row that ends a group, and every row flagged
            // rewindable.
            rewindable = !revision.isEmpty() && this.rows.get(this.rows.size() - 1).ends
                    && this.rows.stream().allMatch(row -> row.rewindable);
        }

        /**
         * Half-open range: start 3 with count 3 contains rows 3, 4 and 5 but not 6.
         */
        boolean contains(int row) {
            return row >= start && row < start + count;
        }

        /**
         * Space-separated generation, start and count, for example "9 3 3".
         */
        String payload(String generation) {
            return generation + " " + start + " " + count;
        }
    }

    /**
     * Voice clip fields read leniently; absent keys give false, 0 or empty, except backend, which
     * gives -1, so Group treats a clip without a backend as unsupported.
     */
    static final class Voice {
        final boolean active;
        final boolean available;
        final int backend;
        final String name;
        final int volume;
        final int pan;
        final int variant;
        final int actorId;

        Voice(JSONObject object) {
            active = object.optBoolean("active");
            available = object.optBoolean("available");
            backend = object.optInt("backend", -1);
            name = object.optString("name");
            volume = object.optInt("volume");
            pan = object.optInt("pan");
            variant = object.optInt("variant");
            actorId = object.optInt("actorId");
        }
    }

    static final class Row {
        final int index;
        final boolean known;
        final String text;
        final boolean rewindable;
        final int leadingBreaks;
        final boolean starts;
        final boolean ends;
        final boolean italic;
        final List<Voice> voices;
        final float nativeFont;
        final int color;

        Row(int fallbackIndex, JSONObject object, String legacyText) {
            // A missing object or index falls back to the array position.
            index = object == null ? fallbackIndex : object.optInt("index", fallbackIndex);
            // Without metadataKnown the row counts as its own boundary (starts and ends true) and
            // has no voices, rewind, leading breaks or initial italic.
            boolean known = object != null && object.optBoolean("metadataKnown");
            this.known = known;
            text = object == null ? legacyText : object.optString("text");
            rewindable = known && object.optBoolean("rewindAvailable");
            leadingBreaks = known ? Math.max(0, object.optInt("leadingBreaks")) : 0;
            starts = !known || object.optBoolean("startsGroup");
            ends = !known || object.optBoolean("endsGroup");
            italic = known && object.optBoolean("initialItalic");
            // Font size is 48 when absent, NaN, infinite, zero or negative.
            double size = object == null ? 48 : object.optDouble("fontSize", 48);
            nativeFont = (!Double.isFinite(size) || size <= 0) ? 48 : (float) size;
            // fontColor must be #rrggbb or #aarrggbb, otherwise the row gets the fallback colour.
            color = color(object == null ? "" : object.optString("fontColor"),
                    0xffffffff);
            ArrayList<Voice> clips = new ArrayList<>();
            JSONArray rowVoices = object == null ? null : object.optJSONArray("voices");
            // Voices are read only for known rows, and array entries that are not objects are
            // skipped.
            if (known && rowVoices != null) {
                for (int i = 0; i < rowVoices.length(); i++) {
                    JSONObject clip = rowVoices.optJSONObject(i);
                    if (clip != null) clips.add(new Voice(clip));
                }
            }
            voices = Collections.unmodifiableList(clips);
        }
    }

    /**
     * A text segment with the italic flag, colour and shadow in force where it began.
     */
    static final class Run {
        final String text;
        final boolean italic;
        final int color;
        final int shadow;

        Run(String text, boolean italic, int color, int shadow) {
            this.text = text;
            this.italic = italic;
            this.color = color;
            this.shadow = shadow;
        }
    }

    final String revision;
    final List<Group> groups;

    HistoryModel(String revision, List<Group> groups) {
        this.revision = revision;
        this.groups = Collections.unmodifiableList(groups);
    }

    /**
     * A new group starts before a row when rows are pending and either that row starts a group or
     * the previous row ended one. Flags (starts, ends) A(1,0) B(0,0) C(0,1) D(0,0) give [A,B,C]
     * and [D]. Entries that are neither objects nor strings become rows with empty text.
     */
    static HistoryModel parse(JSONObject object) {
        String revision = object.optString("historyRevision");
        JSONArray array = object.optJSONArray("history");
        ArrayList<Group> groups = new ArrayList<>();
        ArrayList<Row> current = new ArrayList<>();
        Row previous = null;
        for (int i = 0; array != null && i < array.length(); i++) {
            Object value = array.opt(i);
            Row row = new Row(i, value instanceof JSONObject ? (JSONObject) value : null,
                    value instanceof String ? (String) value : "");
            if (!current.isEmpty() && (row.starts || (previous != null && previous.ends))) {
                groups.add(new Group(revision, current));
                current.clear();
            }
            current.add(row);
            previous = row;
        }
        // Flush the remaining rows; a missing or empty array leaves no groups.
        if (!current.isEmpty()) groups.add(new Group(revision, current));
        return new HistoryModel(revision, groups);
    }

    /**
     * Returns the one group that holds every clip row of a playing stream. The first clip picks
     * the group and later clips must stay inside it. It returns null when the status is not
     * playing, clips are absent or empty, an entry is not an object, or rows fall outside that
     * group; a missing row reads as -1.
     */
    Group playingGroup(JSONObject voiceStream) {
        if (voiceStream == null || !voiceStream.optString("status").equals("playing")) return null;
        JSONArray rows = voiceStream.optJSONArray("clips");
        if (rows == null || rows.length() == 0) return null;
        Group selected = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject clip = rows.optJSONObject(i);
            if (clip == null) return null;
            int row = clip.optInt("row", -1);
            if (selected == null) {
                for (Group group : groups) {
                    if (group.contains(row)) {
                        selected = group;
                        break;
                    }
                }
                if (selected == null) return null;
            } else if (!selected.contains(row)) {
                return null;
            }
        }
        return selected;
    }

    /**
     * Gives "generation id" for a playing stream, or an empty string when the stream is not
     * playing or either field is empty.
     */
    static String replayPair(JSONObject voiceStream) {
        if (voiceStream == null || !voiceStream.optString("status").equals("playing")) return "";
        String generation = voiceStream.optString("generation");
        String id = voiceStream.optString("id");
        if (generation.isEmpty() || id.isEmpty()) return "";
        return generation + " " + id;
    }

    /**
     * #rrggbb is made opaque by OR-ing in full alpha, and #aarrggbb is used as given. Parsing as
     * long lets eight hex digits exceed int range before the cast. Other lengths, a missing '#' or
     * bad hex return fallback. Example: "#ff0000" becomes 0xffff0000.
     */
    static int color(String value, int fallback) {
        try {
            if (value.length() == 7 && value.charAt(0) == '#')
                return 0xff000000 | (int) Long.parseLong(value.substring(1), 16);
            if (value.length() == 9 && value.charAt(0) == '#')
                return (int) Long.parseLong(value.substring(1), 16);
        } catch (NumberFormatException ignored) {}
        return fallback;
    }

    /**
     * Requires six hex digits from prefix in the lowercase set, since the caller lowercased the
     * tag; too short or any other character yields null.
     */
    private static Integer nativeHex(String tag, int prefix) {
        if (tag.length() < prefix + 6) return null;
        for (int i = prefix; i < prefix + 6; i++) {
            if ("0123456789abcdef".indexOf(tag.charAt(i)) < 0) return null;
        }
        return color("#" + tag.substring(prefix, prefix + 6), 0);
    }

    static List<Run> runs(Row row) {
        return runs(row.text, row.italic, row.color);
    }

    /**
     * Scans once, buffering plain characters and flushing them as a Run whenever a colour, shadow
     * or reset marker is consumed, so each run keeps the style it started with. Colour and shadow
     * changes push the previous value onto stacks; a reset restores each stack's bottom entry.
     */
    static List<Run> runs(String rawText, boolean initiallyItalic, int activeColor) {
        ArrayList<Run> result = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int base = activeColor;
        int baseShadow = 0xff000000;
        int color = base;
        int shadow = baseShadow;
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<Integer> shadows = new ArrayList<>();
        boolean italic = initiallyItalic;
        // Italic state at the start of the pending run; inline <i> tags stay in the run text.
        boolean runItalic = italic;
        // A fixed five-character prefix is dropped before scanning.
        int i = rawText.startsWith("＆ダミー＆") ? 5 : 0;
        while (i < rawText.length()) {
            char c = rawText.charAt(i);
            int close = c == '<' ? rawText.indexOf('>', i) : -1;
            int separator = close >= 0 ? rawText.indexOf('|', i) : -1;
            // A tag whose '|' comes before its '>' is copied verbatim through the first '>' after
            // the pipe and never changes style.
            if (separator > i && separator < close) {
                close = rawText.indexOf('>', separator);
                plain.append(rawText, i, close + 1);
                i = close + 1;
                continue;
            }
            int consume = 0;
            Integer nextColor = null;
            Integer nextShadow = null;
            boolean reset = false;
            // "@@x" is consumed as one unit so its trailing "@x" is not stripped; @i and @o also
            // stay in the text.
            if (rawText.startsWith("@@x", i)) {
                plain.append("@@x");
                i += 3;
                continue;
            } else if (rawText.startsWith("@i", i)) {
                plain.append("@i");
                i += 2;
                // Turning italic on here does not split the run; it reaches runItalic only at the
                // next flush.
                italic = true;
                continue;
            } else if (rawText.startsWith("@o", i)) {
                plain.append("@o");
                i += 2;
                continue;
            } else if (rawText.startsWith("@r", i)) {
                // @r splits the run and restores the outermost colour and shadow.
                consume = 2;
                reset = true;
            } else if (rawText.startsWith("@x", i) || rawText.startsWith("@z", i)) {
                i += 2;
                continue;
            } else if (i + 2 < rawText.length() && rawText.charAt(i) == '@' && rawText.charAt(i + 1) == 'a'
                    && (rawText.charAt(i + 2) == '1' || rawText.charAt(i + 2) == '2')) {
                i += 3;
                continue;
            } else if (i + 2 < rawText.length() && rawText.startsWith("@c", i)
                    && rawText.charAt(i + 2) >= '0' && rawText.charAt(i + 2) <= '9') {
                int value = rawText.charAt(i + 2) - '0';
                if (value <= 4)
                    nextColor = value == 0 ? -1 : value == 1 ? -65536 : -10197916;
                if (value >= 5 || value == 0)
                    nextShadow = value == 5 ? -16768702 : value == 6 ? -65536 : -16777216;
                consume = 3;
            } else if (close >= 0) {
                String tag = rawText.substring(i + 1, close).toLowerCase(Locale.ROOT);
                consume = close - i + 1;
                if (tag.startsWith("/i")) {
                    plain.append(rawText, i, close + 1);
                    i = close + 1;
                    italic = false;
                    continue;
                } else if (tag.startsWith("i")) {
                    plain.append(rawText, i, close + 1);
                    i = close + 1;
                    italic = true;
                    continue;
                } else if (tag.startsWith("fr")) {
                    reset = true;
                } else if (tag.startsWith("/c")) {
                    // With an empty stack nextColor stays null, so the tag only splits the run.
                    if (!colors.isEmpty()) nextColor = colors.remove(colors.size() - 1);
                } else if (tag.startsWith("sc")) {
                    // Malformed hex yields null, so the tag still splits the run but changes
                    // nothing.
                    nextShadow = nativeHex(tag, 2);
                } else if (tag.startsWith("c")) {
                    nextColor = nativeHex(tag, 1);
                } else {
                    i = close + 1;
                    continue;
                }
            }
            // Pending text is flushed with its starting italic state before the new style applies.
            if (consume > 0) {
                if (plain.length() > 0) {
                    result.add(new Run(plain.toString(), runItalic, color, shadow));
                    plain.setLength(0);
                }
                if (reset) {
                    // The first saved entry is the style before the first unreset change: base,
                    // then A, then B, then reset returns to base.
                    color = colors.isEmpty() ? base : colors.get(0);
                    shadow = shadows.isEmpty() ? baseShadow : shadows.get(0);
                    colors.clear();
                    shadows.clear();
                    italic = false;
                } else {
                    if (nextColor != null) {
                        // A closing tag must not push, or the value just popped would be saved
                        // again; every other colour change saves the current colour.
                        if (!rawText.startsWith("</", i)) colors.add(color);
                        color = nextColor;
                    }
                    if (nextShadow != null) {
                        shadows.add(shadow);
                        shadow = nextShadow;
                    }
                }
                // Italic changes from @i or <i> since the last flush take effect from here.
                runItalic = italic;
                i += consume;
                continue;
            }
            plain.append(c);
            i++;
        }
        if (plain.length() > 0) result.add(new Run(plain.toString(), runItalic, color, shadow));
        return result;
    }
}
