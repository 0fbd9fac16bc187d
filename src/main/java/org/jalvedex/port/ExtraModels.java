/*
 * Parses JSON snapshots of the gallery and music screens into immutable objects, throwing
 * IllegalArgumentException as soon as any field breaks its fixed bounds. gallery() and music()
 * return null for null input and otherwise construct the models. Each model carries a positive
 * generation id, and its action strings start with that id so a command can be matched to the
 * snapshot it came from.
 */
package org.jalvedex.port;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validated immutable models for the Extra gallery and music screens. */
final class ExtraModels {
    /**
     * GROUPS bounds group ids, VARIANTS bounds both a group's count and variant indices, and
     * TRACKS is both the music row range and the exact catalog length.
     */
    static final int GROUPS = 420, VARIANTS = 37, TRACKS = 56;

    static final class Group {
        final int id, count; final String preview;
        Group(JSONObject json) {
            id = json.optInt("id", -1); count = json.optInt("count", -1);
            preview = json.optString("preview", "");
            // A group with count 0 must have an empty preview; any positive count needs a valid
            // resource name as its preview.
            if (id < 0 || id >= GROUPS || count < 0 || count > VARIANTS
                || count > 0 && !ArchiveCatalog.isResourceName(preview) || count == 0 && !preview.isEmpty())
                throw new IllegalArgumentException("Invalid gallery group");
        }
    }

    static final class Variant {
        final int index; final String name;
        Variant(JSONObject json) {
            index = json.optInt("index", -1); name = json.optString("name", "");
            if (index < 0 || index >= VARIANTS || !ArchiveCatalog.isResourceName(name))
                throw new IllegalArgumentException("Invalid gallery variant");
        }
    }

    static final class Gallery {
        final long id; final int group, variant, focus;
        final List<Group> groups; final List<Variant> variants;
        Gallery(JSONObject json) {
            id = generation(json); group = json.optInt("group", -1);
            variant = json.optInt("variant", -1); focus = json.optInt("focus", -1);
            // -1 means nothing is selected for that field.
            if (group < -1 || group >= GROUPS || variant < -1 || variant >= VARIANTS)
                throw new IllegalArgumentException("Invalid gallery selection");
            List<Group> rows = new ArrayList<>(); Set<Integer> identities = new HashSet<>();
            JSONArray groupArray = json.optJSONArray("groups");
            // Exactly 401 rows are required even though ids may range up to 419; ids must be
            // unique but need not be in order.
            if (groupArray == null || groupArray.length() != 401)
                throw new IllegalArgumentException("Incomplete gallery");
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject object = groupArray.optJSONObject(i);
                if (object == null) throw new IllegalArgumentException("Invalid gallery row");
                Group row = new Group(object);
                if (!identities.add(row.id)) throw new IllegalArgumentException("Duplicate gallery group");
                rows.add(row);
            }
            // The same set is cleared and reused to catch duplicate variant indices.
            groups = Collections.unmodifiableList(rows); List<Variant> variantRows = new ArrayList<>(); identities.clear();
            JSONArray variantArray = json.optJSONArray("variants");
            // Up to 37 variants may be supplied, and an empty list is allowed.
            if (variantArray == null || variantArray.length() > VARIANTS)
                throw new IllegalArgumentException("Invalid gallery variants");
            for (int i = 0; i < variantArray.length(); i++) {
                JSONObject object = variantArray.optJSONObject(i);
                if (object == null) throw new IllegalArgumentException("Invalid gallery variant row");
                Variant row = new Variant(object);
                if (!identities.add(row.index)) throw new IllegalArgumentException("Duplicate gallery variant");
                variantRows.add(row);
            }
            variants = Collections.unmodifiableList(variantRows);
            // With no group selected the variant must be -1. With a group selected, the chosen
            // variant must be among those supplied, and since indices are never negative, -1 fails
            // here.
            if (group < 0 && variant != -1 || group >= 0 && current() == null)
                throw new IllegalArgumentException("Gallery selection is locked or absent");
            // A selected group must list exactly as many variants as were supplied.
            if (group >= 0 && !groups.stream().anyMatch(row -> row.id == group && row.count == variants.size()))
                throw new IllegalArgumentException("Gallery selection group mismatch");
        }
        Variant current() {
            for (Variant row : variants) if (row.index == variant) return row;
            return null;
        }
        /**
         * For example, id 7 gives "7 next 3" when group 3 is selected, and "7 close" for a name
         * other than next or previous.
         */
        String action(String name) { return id + " " + name + (name.equals("next") || name.equals("previous") ? " " + group : ""); }
        String select(int index) { return id + " select " + index; }
    }

    static final class Track {
        final int row; final boolean unlocked; final String atlas; final int[] crop;
        Track(JSONObject json) {
            row = json.optInt("row", -1); unlocked = json.optBoolean("unlocked");
            atlas = json.optString("atlas", ""); JSONArray bounds = json.optJSONArray("crop");
            crop = new int[4];
            if (row < 0 || row >= TRACKS) throw new IllegalArgumentException("Invalid music row");
            if (unlocked) {
                if (!ArchiveCatalog.isResourceName(atlas) || bounds == null || bounds.length() != 4)
                    throw new IllegalArgumentException("Missing music label");
                for (int i = 0; i < 4; i++) crop[i] = bounds.optInt(i, -1);
                // A label crop is one 528x72 cell: x is 0 or 528, and y is a multiple of 72 from 0
                // to 936. For example, [528, 144, 528, 72] is the second column, third row.
                if ((crop[0] != 0 && crop[0] != 528) || crop[1] < 0 || crop[1] > 936 || crop[1] % 72 != 0
                    || crop[2] != 528 || crop[3] != 72)
                    throw new IllegalArgumentException("Invalid music label crop");
            } else if (!atlas.isEmpty() || bounds != null) {
                throw new IllegalArgumentException("Locked music label exposed");
            }
        }
    }

    static final class Music {
        final long id; final int row, selected; final String phase; final boolean repeat;
        final List<Track> tracks;
        Music(JSONObject json) {
            id = generation(json); row = json.optInt("row", -1); selected = json.optInt("selected", -1);
            repeat = json.optBoolean("repeat"); phase = json.optString("phase", "");
            // The phase must be one of the five listed names.
            if (row < -1 || row >= TRACKS || selected < -1 || selected >= TRACKS
                || !Arrays.asList("idle", "playing", "switching", "stopping", "closing").contains(phase))
                throw new IllegalArgumentException("Invalid music state");
            List<Track> rows = new ArrayList<>(); JSONArray array = json.optJSONArray("tracks");
            if (array == null || array.length() != TRACKS) throw new IllegalArgumentException("Incomplete music catalog");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) throw new IllegalArgumentException("Invalid music row");
                Track track = new Track(object);
                // Row numbers must equal their positions, so tracks.get(n).row is n.
                if (track.row != i) throw new IllegalArgumentException("Invalid music order");
                rows.add(track);
            }
            tracks = Collections.unmodifiableList(rows);
            // A playing row must be unlocked; -1 means none is active.
            if (row >= 0 && !tracks.get(row).unlocked)
                throw new IllegalArgumentException("Active music row is locked");
        }
        /**
         * Only "play" appends the selected row, for example "9 play 4"; play(int) instead names a
         * row and rejects locked ones.
         */
        String action(String name) { return id + " " + name + (name.equals("play") ? " " + selected : ""); }
        String play(int index) {
            if (index < 0 || index >= tracks.size() || !tracks.get(index).unlocked)
                throw new IllegalArgumentException("Music row is locked");
            return id + " play " + index;
        }
        boolean closing() { return phase.equals("closing"); }
    }

    static long generation(JSONObject json) {
        // A missing id reads as 0, so it is rejected by the positive check.
        long id = json.optLong("id", 0);
        if (id <= 0) throw new IllegalArgumentException("Invalid Extra generation");
        return id;
    }
    static Gallery gallery(JSONObject json) { return json == null ? null : new Gallery(json); }
    static Music music(JSONObject json) { return json == null ? null : new Music(json); }
    // Subtracts 24 dp of padding and fits between one and eight cells of the target width.
    static int columns(int paneWidth, float density, int targetDp) {
        // For example, a 1080 px pane at density 2.625 with a 160 dp target gives (1080 - 63) /
        // 420 = 2.42, or 2 columns.
        return Math.max(1, Math.min(8, (int) ((paneWidth - 24f * density) / (targetDp * density))));
    }
}
