/*
 * Turns a JSON timing object into an immutable, validated set of particle sprites for two
 * families, fall notes and focus lines. Each family also carries the resources it declares and a
 * pending revision. from reads both families through family, which adds to one shared sprite list
 * and one shared resource set and returns that family's revision, or "0" when nothing is pending.
 * The constructor sorts the sprites by priority and rejects any sprite whose resource is
 * undeclared. readyAck formats the frame number together with both revisions.
 */
package org.jalvedex.port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ParticleFrame {
    /**
     * A fall-note sprite must carry exactly this priority and a focus-line sprite the next one, so
     * sorting puts every fall note before every focus line.
     */
    static final int FALL_NOTE_PRIORITY = 22_576;
    static final int FOCUS_LINE_PRIORITY = 22_577;
    final List<Sprite> sprites;
    final Set<String> resources;
    final String fallPending;
    final String focusPending;
    /**
     * Both revisions are "0", so readyAck on this frame returns an empty string.
     */
    static final ParticleFrame EMPTY = new ParticleFrame(Collections.emptyList(), Collections.emptySet());

    ParticleFrame(List<Sprite> sprites, Set<String> resources) { this(sprites, resources, "0", "0"); }
    ParticleFrame(List<Sprite> sprites, Set<String> resources,
                  String fallPending, String focusPending) {
        for (String p : new String[]{fallPending, focusPending}) {
            // A revision is 1 to 20 decimal digits and stays a string, which is never parsed here.
            // Twenty digits can exceed the range of long.
            if (p == null || !p.matches("[0-9]{1,20}"))
                throw new IllegalArgumentException("Invalid particle pending revision");
        }
        this.fallPending = fallPending; this.focusPending = focusPending;
        ArrayList<Sprite> sorted = new ArrayList<>(sprites);
        // List.sort is stable, so sprites with equal priority keep their input order.
        sorted.sort(Comparator.comparingInt(s -> s.priority));
        this.sprites = Collections.unmodifiableList(sorted);
        this.resources = Collections.unmodifiableSet(new LinkedHashSet<>(resources));
        for (Sprite s : this.sprites) if (!this.resources.contains(s.resource))
            throw new IllegalArgumentException("Particle resource not declared");
    }

    static ParticleFrame from(JSONObject timing) {
        if (timing == null) return EMPTY;
        ArrayList<Sprite> sprites = new ArrayList<>();
        LinkedHashSet<String> resources = new LinkedHashSet<>();
        // Both families fill the same collections, so a resource named by both is stored once.
        String fallPending = family(timing.optJSONObject("fallNote"), FALL_NOTE_PRIORITY,
                sprites, resources);
        String focusPending = family(timing.optJSONObject("focusLine"), FOCUS_LINE_PRIORITY,
                sprites, resources);
        return new ParticleFrame(sprites, resources, fallPending, focusPending);
    }

    String readyAck(long frameNo) {
        // For frameNo 7 with revisions "12" and "0" the result is "7 12 0". A negative frame, or
        // two "0" revisions, gives "".
        if (frameNo < 0 || (fallPending.equals("0") && focusPending.equals("0"))) return "";
        return frameNo + " " + fallPending + " " + focusPending;
    }

    private static String family(JSONObject source, int expectedPriority, List<Sprite> sprites,
                                 Set<String> resources) {
        if (source == null) return "0";
        boolean active = source.optBoolean("active", false);
        boolean pending = source.optBoolean("pendingResource", false);
        // A family that is neither active nor waiting on a resource adds nothing, even if it lists
        // sprites or resources.
        if (!active && !pending) return "0";
        String revision = source.optString("revision", "");
        // A pending family needs a nonzero revision, because "0" is the value meaning nothing is
        // pending.
        if (!revision.matches("[0-9]{1,20}") || pending && revision.equals("0"))
            throw new IllegalArgumentException("Invalid particle revision");
        JSONArray familyResources = source.optJSONArray("resources");
        if (familyResources == null || familyResources.length() == 0)
            throw new IllegalArgumentException("Missing particle resources");
        Set<String> declared = new LinkedHashSet<>();
        for (int i = 0; i < familyResources.length(); i++) {
            String name = familyResources.optString(i, "");
            if (name.isEmpty()) throw new IllegalArgumentException("Empty particle resource");
            declared.add(name);
        }
        // Resources are registered before sprites are read, so a family with no sprites array
        // still declares them.
        resources.addAll(declared);
        JSONArray values = source.optJSONArray("sprites");
        // The revision is returned only while a resource is pending. A family that is active but
        // not pending reports "0", even when it has sprites.
        if (values == null) {
            if (pending) return revision;
            else return "0";
        }
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) throw new IllegalArgumentException("Invalid particle sprite");
            String resource = value.optString("resource", "");
            if (!declared.contains(resource)) throw new IllegalArgumentException("Undeclared family particle resource");
            // Sprite rejects any priority other than expectedPriority, which ties each sprite to
            // the family it was listed under.
            sprites.add(new Sprite(resource, array(value.optJSONArray("sourceRect"), 4),
                    array(value.optJSONArray("quad"), 8), integer(value, "opacity8"),
                    integer(value, "priority"), expectedPriority));
        }
        if (pending) return revision;
        else return "0";
    }

    private static int integer(JSONObject source, String key) {
        double value = source.optDouble(key, Double.NaN);
        // A missing key reads as NaN and fails. 3.5 fails the floor test, 255.0 passes, and values
        // outside the int range fail before the cast.
        if (!Double.isFinite(value) || value != Math.floor(value) || value < Integer.MIN_VALUE ||
                value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid particle " + key);
        }
        return (int) value;
    }

    private static float[] array(JSONArray source, int length) {
        if (source == null || source.length() != length)
            throw new IllegalArgumentException("Invalid particle geometry array");
        float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            // Missing entries become NaN, and numbers beyond float range become infinite after the
            // cast, so a value like 1e40 is rejected as well.
            result[i] = (float) source.optDouble(i, Double.NaN);
            if (!Float.isFinite(result[i])) throw new IllegalArgumentException("Nonfinite particle coordinate");
        }
        return result;
    }

    static final class Sprite {
        final String resource;
        final float[] source;
        final float[] quad;
        final int opacity8;
        final int priority;

        Sprite(String resource, float[] source, float[] quad,
               int opacity8, int priority, int expectedPriority) {
            if (resource == null || resource.isEmpty() || source == null || source.length != 4 ||
                    quad == null || quad.length != 8 || opacity8 < 0 || opacity8 > 255 ||
                    priority != expectedPriority || priority != FALL_NOTE_PRIORITY &&
                            priority != FOCUS_LINE_PRIORITY) {
                throw new IllegalArgumentException("Invalid particle sprite");
            }
            for (float value : source) if (!Float.isFinite(value))
                throw new IllegalArgumentException("Nonfinite particle source");
            for (float value : quad) if (!Float.isFinite(value))
                throw new IllegalArgumentException("Nonfinite particle quad");
            if (source[0] < 0 || source[1] < 0 || source[2] <= 0 || source[3] <= 0)
                throw new IllegalArgumentException("Invalid particle source extent");
            // The arrays are cloned, so later changes to the caller's arrays do not reach the
            // sprite.
            this.resource = resource; this.source = source.clone(); this.quad = quad.clone();
            this.opacity8 = opacity8; this.priority = priority;
        }
        /**
         * opacity8 128 gives about 0.502. inPriorityRange includes both bounds.
         */
        float alpha() { return opacity8 / 255f; }
        boolean inPriorityRange(int low, int high) { return priority >= low && priority <= high; }
    }
}
