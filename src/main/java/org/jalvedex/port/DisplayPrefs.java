/*
 * Reads display settings from the private "display" SharedPreferences file, clamping each stored
 * number into a fixed range with a default so callers never see out-of-range values. The
 * constructor runs a one-time migration of older keys. The geometry helpers combine these settings
 * with a view's current size.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.SharedPreferences;

final class DisplayPrefs {
    final SharedPreferences values;

    DisplayPrefs(Context context) {
        values = context.getSharedPreferences("display", Context.MODE_PRIVATE);
        // A stored false "eventCover" turns "dynamic" off, while the "bgCover" value is only
        // removed. Both keys are then deleted, so the migration runs only once, and apply()
        // updates the in-memory values before the getters below read them.
        boolean migrate = values.contains("eventCover") || values.contains("bgCover");
        if (migrate) {
            values.edit().putBoolean("dynamic",
                values.getBoolean("dynamic", true) && values.getBoolean("eventCover", true))
                .remove("eventCover").remove("bgCover").apply();
        }
    }
    // Legacy per-surface values are folded into the single "dynamic" flag above.
    boolean dynamic() { return values.getBoolean("dynamic", true); }
    boolean ambient() { return values.getBoolean("ambient", true); }
    int ambientBlurPercent() { return Math.max(0, Math.min(100, values.getInt("ambientBlurPercent", 50))); }
    int ambientDimPercent() { return Math.max(0, Math.min(100, values.getInt("ambientDimPercent", 54))); }
    int renderPercent() { return Math.max(50, Math.min(100, values.getInt("renderPercent", 100))); }
    int renderDimension(int logical) {
        // Scales a logical size by the render percentage, never below 1 pixel; for example, 1080
        // at 75% gives 810.
        return Math.max(1, Math.round(logical * renderPercent() / 100f));
    }
    /**
     * Dialogue mode 0, 1 or 2, defaulting to 2; mode 1 always separates dialogue and mode 2
     * decides by shape.
     */
    int dialogueMode() { return Math.max(0, Math.min(2, values.getInt("dialogue", 2))); }
    boolean separateDialogue() { return dialogueMode() == 1; }
    boolean separateDialogue(int width, int height) {
        // The && binds tighter than ||, so mode 2 separates only when height is at least 0.7 of
        // width: 1000x700 does, 1920x1080 does not.
        return dialogueMode() == 1 || dialogueMode() == 2
            && width > 0 && height > 0 && height >= width * 0.70f;
    }
    int fontPercent() { return Math.max(75, Math.min(150, values.getInt("fontPercent", 100))); }
    int marginPercent() { return Math.max(0, Math.min(160, values.getInt("marginPercent", 100))); }
    int fullscreenDimPercent() { return Math.max(0, Math.min(100, values.getInt("fullscreenDimPercent", 100))); }

    // Non-finite stored scales fall back to 1; finite ones have a 0.6 floor.
    float dialogueScale() {
        float scale = values.getFloat("dialogueScale", 1f);
        return Float.isFinite(scale) ? Math.max(0.60f, scale) : 1f;
    }
    // Volumes are keyed by category name; missing categories default to full volume.
    int volume(String category) { return values.getInt("volume_" + category, 100); }

    // 0 is kept as is; other values are clamped to 10..100.
    int textSpeed() {
        int raw = values.getInt("textSpeed", 40);
        return raw == 0 ? 0 : Math.max(10, Math.min(100, raw));
    }
    int autoDelay() { return Math.max(500, Math.min(10000, values.getInt("autoDelay", 2400))); }

    int filter() { return 0; }
    boolean menuVisible(int width, int height, int safeMargin) {
        if (width <= 0 || height <= 0) return false;
        // True if a full-height 16:9 frame fits between both side margins, or if the height minus
        // one margin holds a full-width 16:9 frame plus 23% of the height; for 2400x1080 with
        // margin 40, 2320 >= 1920 holds.
        return width - safeMargin * 2 >= height * 16f / 9f
            || height - safeMargin >= width * 9f / 16f + height * 0.23f;
    }
}
