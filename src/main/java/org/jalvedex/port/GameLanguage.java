/*
 * Resolves the active game edition and the display language, both read from private shared
 * preferences with fallbacks. edition() takes a stored activeEdition of korean or vanilla and
 * otherwise derives it from the package name. preference() and effective() pass that edition and
 * the stored display language through LanguagePolicy, and localized() wraps a context in the
 * resolved locale.
 */
package org.jalvedex.port;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** The active edition and the display language chosen in settings, resolved through LanguagePolicy. */
final class GameLanguage {
    private GameLanguage() {}

    /** The activated edition, else the one this package ships. */
    static String edition(Context context) {
        String stored = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
                .getString("activeEdition", null);
        // Any other stored value falls through to the package-based default, including null when
        // nothing was saved.
        if ("korean".equals(stored) || "vanilla".equals(stored)) return stored;
        return LanguagePolicy.koreanPackage(context.getPackageName()) ? "korean" : "vanilla";
    }

    static boolean korean(Context context) {
        return edition(context).equals("korean");
    }

    private static String stored(Context context) {
        return context.getSharedPreferences("display", Context.MODE_PRIVATE)
                .getString("language", LanguagePolicy.AUTO);
    }

    static String preference(Context context) {
        return LanguagePolicy.preference(korean(context), stored(context));
    }

    /** The system locale, not the context's, which localized() overrides. */
    static String effective(Context context) {
        Locale system = Resources.getSystem().getConfiguration().getLocales().get(0);
        return LanguagePolicy.resolve(korean(context), stored(context), system);
    }

    /**
     * commit writes synchronously and returns whether the value was stored, so the caller learns
     * of a failed save.
     */
    static boolean save(Context context, String code) {
        return context.getSharedPreferences("display", Context.MODE_PRIVATE)
                .edit().putString("language", code).commit();
    }

    static Context localized(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(effective(base)));
        return base.createConfigurationContext(config);
    }
}
