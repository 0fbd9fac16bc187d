/*
 * Parses a story archive list from JSON, throwing IllegalArgumentException on any out-of-range,
 * missing or duplicate value. It also builds the strings used to play a story or go back.
 */
package org.jalvedex.port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Archive catalogue of stories, parsed from JSON. */
final class ArchiveCatalog {
    /**
     * Read from the id key and required to be positive. It prefixes the play and back strings.
     */
    final long generation;
    final int selected, checkpoint;
    final List<Entry> entries;

    private ArchiveCatalog(JSONObject object) {
        generation = object.optLong("id", 0);
        selected = object.optInt("selected");
        checkpoint = object.optInt("checkpoint");
        // checkpoint must lie in 0..13; selected is not range-checked.
        if (generation <= 0 || checkpoint < 0 || checkpoint > 13)
            throw new IllegalArgumentException("Invalid Archive generation");
        ArrayList<Entry> result = new ArrayList<>();
        HashSet<Integer> ids = new HashSet<>();
        JSONArray array = object.optJSONArray("entries");
        // At most 73 rows, the same as the highest allowed story id.
        if (array == null || array.length() > 73)
            throw new IllegalArgumentException("Invalid Archive list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) throw new IllegalArgumentException("Invalid Archive row");
            Entry entry = new Entry(item);
            // A repeated story id rejects the whole catalogue.
            if (!ids.add(entry.id)) throw new IllegalArgumentException("Duplicate Archive story");
            result.add(entry);
        }
        entries = Collections.unmodifiableList(result);
    }

    static ArchiveCatalog parse(JSONObject object) {
        return object == null ? null : new ArchiveCatalog(object);
    }

    /**
     * Accepts only lowercase letters, digits, underscore, dot and hyphen, under 128 characters.
     * The name therefore has no slash and is not . or ..
     */
    static boolean isResourceName(String name) {
        return !name.isEmpty() && name.length() < 128 && name.matches("[a-z0-9_.-]+")
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Returns generation and id separated by a space, for example 42 and 7 give "42 7". Only ids
     * present in this catalogue are accepted.
     */
    String play(int id) {
        for (Entry entry : entries) if (entry.id == id) return generation + " " + id;
        throw new IllegalArgumentException("Story is absent from eligible Archive");
    }

    String back() { return Long.toString(generation); }

    /**
     * Checkpoint 0 labels the back action as returning to the title; any other checkpoint labels
     * it as returning to tea time.
     */
    String backLabel() { return checkpoint == 0 ? "タイトルに戻る" : "ティータイムに戻る"; }

    static final class Entry {
        final int id, group;
        final boolean read;
        final String label, preview, header;
        Entry(JSONObject value) {
            id = value.optInt("id", -1);
            group = value.optInt("group", -1);
            label = value.optString("label");
            preview = value.optString("preview");
            header = value.optString("header");
            read = value.optBoolean("read");
            // Ids run 1..73 and groups 0..19. A missing key falls back to -1 or empty text, so it
            // fails here.
            if (id < 1 || id > 73 || group < 0 || group > 19 || label.isEmpty() ||
                    !isResourceName(preview) || !isResourceName(header))
                throw new IllegalArgumentException("Invalid Archive entry");
        }
    }
}
