/*
 * Chooses the game language for one of two editions. A package name selects the Korean or the
 * other edition, a stored preference is kept only if that edition offers it, and otherwise the
 * system locale decides, with a fixed fallback per edition. The result is then turned into a slot
 * index and a file suffix.
 */
package org.jalvedex.port;

import java.util.Arrays;
import java.util.Locale;

final class LanguagePolicy {
    static final String AUTO = "auto";

    /**
     * Index-aligned with labels; "auto" comes first in both editions.
     */
    static String[] choices(boolean korean) {
        return korean ? new String[]{AUTO, "ko", "ja", "zh-Hans", "zh-Hant"}
                : new String[]{AUTO, "ja", "en", "zh-Hans", "zh-Hant"};
    }

    static String[] labels(boolean korean) {
        return korean ? new String[]{"Auto", "한", "日", "简", "繁"}
                : new String[]{"Auto", "日", "En", "简", "繁"};
    }

    /**
     * Unknown package names throw rather than fall back to an edition.
     */
    static boolean koreanPackage(String packageName) {
        if ("org.jalvedex.port.kr".equals(packageName)) return true;
        if ("org.jalvedex.port".equals(packageName)
                || "org.jalvedex.port.unofficial".equals(packageName)) return false;
        throw new IllegalArgumentException("Unknown game edition: " + packageName);
    }

    /**
     * A stored value outside this edition's choices, null included, reads as AUTO.
     */
    static String preference(boolean korean, String stored) {
        return Arrays.asList(choices(korean)).contains(stored) ? stored : AUTO;
    }

    static String resolve(boolean korean, String stored, Locale system) {
        String explicit = preference(korean, stored);
        if (!AUTO.equals(explicit)) return explicit;
        String language = system == null ? "" : system.getLanguage();
        // Chinese picks a script: an explicit Hant or Hans script wins, otherwise the regions TW,
        // HK or MO mean Traditional; e.g. zh_TW gives "zh-Hant", zh_SG gives "zh-Hans".
        if ("zh".equals(language)) {
            String script = system.getScript();
            String region = system.getCountry();
            language = "Hant".equalsIgnoreCase(script) ||
                    (!"Hans".equalsIgnoreCase(script) && (
                            "TW".equalsIgnoreCase(region) || "HK".equalsIgnoreCase(region)
                                    || "MO".equalsIgnoreCase(region)
                    )) ? "zh-Hant" : "zh-Hans";
        }
        // Languages the edition doesn't offer fall back: "fr", or "en" in the Korean edition,
        // gives "ko" there; a null locale gives "" and falls back as well.
        return AUTO.equals(language) || !Arrays.asList(choices(korean)).contains(language)
                ? korean ? "ko" : "en" : language;
    }

    static int slot(String resolved) {
        switch (resolved) {
            case "ja": return 0;
            case "ko":
            // Korean and English share slot 1, so both map to suffix "en".
            case "en": return 1;
            case "zh-Hans": return 2;
            case "zh-Hant": return 3;
            default: throw new IllegalArgumentException("Unsupported game language: " + resolved);
        }
    }

    static String suffix(String resolved) {
        return new String[]{"ja", "en", "zc", "zt"}[slot(resolved)];
    }

    private LanguagePolicy() {}
}
