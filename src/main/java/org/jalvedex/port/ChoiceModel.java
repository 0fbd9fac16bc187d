/*
 * Validates a JSON choice description into an immutable model, and turns a chosen ordinal into a
 * reply string. The constructor checks the top-level fields, then builds one Item per array entry
 * through the shared integer, positive and asset checks. The first violation throws
 * IllegalArgumentException, so no partial model escapes. The wik164 profile adds a fixed 1920x1080
 * canvas, exactly 14 items and per-item geometry; text161 items carry only an ordinal, a label and
 * an enabled flag.
 */
package org.jalvedex.port;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChoiceModel {
    final String revision;
    final String profile;
    final String coordinateUnits;
    final List<Item> items;

    /**
     * The revision must be a String of 1 to 128 printable ASCII characters with no space, so the
     * space that payload puts before the ordinal is an unambiguous separator.
     */
    private ChoiceModel(JSONObject o) {
        Object rev = o.opt("revision");
        if (!(rev instanceof String) || !rev.toString().matches("[!-~]{1,128}"))
            throw new IllegalArgumentException("Invalid choice revision");
        revision = rev.toString();
        profile = o.optString("profile");
        boolean wik = profile.equals("wik164");
        if (!wik && !profile.equals("text161"))
            throw new IllegalArgumentException("Unsupported choice profile");
        // Both profiles require initialFocus to be present and equal to -1; a missing or
        // non-integer value throws inside integer first.
        if (integer(o, "initialFocus") != -1)
            throw new IllegalArgumentException("Unsupported initial choice focus");
        coordinateUnits = o.optString("coordinateUnits");
        if (wik && (!coordinateUnits.equals("parent-canvas-pixels")
                || integer(o, "canvasWidth") != 1920 || integer(o, "canvasHeight") != 1080
                || integer(o, "monoState") != 0 || integer(o, "colorState") != 1))
            throw new IllegalArgumentException("Unsupported WIK coordinate space");
        // Any list needs 1 to 4096 entries; wik164 needs exactly 14.
        JSONArray array = o.optJSONArray("items");
        if (array == null || array.length() == 0 || array.length() > 4096
                || (wik && array.length() != 14))
            throw new IllegalArgumentException("Invalid choice count");
        List<Item> parsed = new ArrayList<Item>();
        HashSet<Integer> priorities = new HashSet<Integer>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) throw new IllegalArgumentException("Invalid choice item");
            Item parsedItem = new Item(item, wik);
            // Ordinals must equal array positions, so items.get(n).ordinal == n, which lets
            // payload and the session index by ordinal.
            if (parsedItem.ordinal != index)
                throw new IllegalArgumentException("Unordered choice ordinal");
            // With 14 items, distinct priorities in 0..13 form a permutation of 0..13; a repeat
            // makes add return false.
            if (wik && (parsedItem.priority < 0 || parsedItem.priority >= 14
                    || !priorities.add(parsedItem.priority)))
                throw new IllegalArgumentException("Invalid WIK priority");
            parsed.add(parsedItem);
        }
        items = Collections.unmodifiableList(parsed);
    }

    /**
     * A null value yields null, which the session treats as no choice.
     */
    static ChoiceModel parse(JSONObject value) {
        return value == null ? null : new ChoiceModel(value);
    }

    /**
     * For revision "r7" and ordinal 3 the result is "r7 3"; only the list bounds are checked here,
     * not the item's enabled flag.
     */
    String payload(int ordinal) {
        if (ordinal < 0 || ordinal >= items.size())
            throw new IllegalArgumentException("Choice ordinal outside list");
        return revision + " " + ordinal;
    }

    /**
     * Accepts any finite, whole JSON Number within int range: 3.0 gives 3, while 2.5, NaN or 3e10
     * throw, and a numeric string throws because it is not a Number.
     */
    private static int integer(JSONObject o, String key) {
        Object value = o.opt(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException("Missing choice integer " + key);
        double number = ((Number)value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid choice integer " + key);
        return (int)number;
    }

    private static int positive(JSONObject o, String key) {
        int value = integer(o, key);
        if (value <= 0 || value > 32768)
            throw new IllegalArgumentException("Invalid choice extent " + key);
        return value;
    }

    /**
     * Paths must be relative, use only letters, digits, underscore, dot, slash or hyphen, and
     * contain no ".." segment: "a/b.png" passes, while "a/../b.png" throws.
     */
    private static String asset(JSONObject o, String key) {
        Object value = o.opt(key);
        if (!(value instanceof String))
            throw new IllegalArgumentException("Missing choice image");
        String text = value.toString();
        if (text.isEmpty() || !text.matches("[A-Za-z0-9_./-]+") || text.startsWith("/")
                || Arrays.asList(text.split("/")).contains(".."))
            throw new IllegalArgumentException("Invalid choice image");
        return text;
    }

    // Number of grid columns (1..7) that fit the width at the given density.
    static int columns(int width, float density) {
        int panel = 176;
        int gutter = 8;
        // Each column takes a 176 px panel plus an 8 px gutter, and one extra gutter is added
        // because the last column has none; density is floored at 0.1. For example, width 1080 at
        // density 3 gives (360 + 8) / 184 = 2, while 1920 at density 1 gives 10.47, which is
        // capped at 7.
        return Math.max(1, Math.min(7,
                (int)Math.floor((width / Math.max(0.1f, density) + gutter) / (panel + gutter))));
    }

    /**
     * Outside wik164, every geometry field is 0 and both image paths are empty.
     */
    static final class Item {
        final int ordinal;
        final String label;
        final boolean enabled;
        final String image;
        final String colorImage;
        final int x;
        final int y;
        final int width;
        final int height;
        final int priority;
        final int hitMode;
        final int anchorX;
        final int anchorY;
        final int sourceWidth;
        final int sourceHeight;

        Item(JSONObject o, boolean wik) {
            ordinal = ChoiceModel.integer(o, "ordinal");
            Object labelValue = o.opt("label");
            Object enabledValue = o.opt("enabled");
            if (!(labelValue instanceof String) || !(enabledValue instanceof Boolean))
                throw new IllegalArgumentException("Invalid choice label/enable");
            label = (String)labelValue;
            enabled = (Boolean)enabledValue;
            if (wik) {
                image = ChoiceModel.asset(o, "image");
                colorImage = ChoiceModel.asset(o, "colorImage");
                x = ChoiceModel.integer(o, "x");
                y = ChoiceModel.integer(o, "y");
                width = ChoiceModel.positive(o, "width");
                height = ChoiceModel.positive(o, "height");
                priority = ChoiceModel.integer(o, "priority");
                hitMode = ChoiceModel.integer(o, "hitMode");
                anchorX = ChoiceModel.integer(o, "anchorX");
                anchorY = ChoiceModel.integer(o, "anchorY");
                sourceWidth = ChoiceModel.positive(o, "sourceWidth");
                sourceHeight = ChoiceModel.positive(o, "sourceHeight");
                // wik164 accepts only enabled items with hitMode 1 and an anchor at 0,0; other
                // values parse but then throw.
                if (!enabled || hitMode != 1 || anchorX != 0 || anchorY != 0)
                    throw new IllegalArgumentException("Unsupported WIK choice profile");
            } else {
                image = "";
                colorImage = "";
                x = y = width = height = priority = hitMode = anchorX = anchorY = 0;
                sourceWidth = sourceHeight = 0;
            }
        }
    }
}
