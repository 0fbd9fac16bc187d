/*
 * Loads the ui-text.json catalogue once into two maps and returns text in the current language.
 * text(String) needs refresh to have loaded it first; the Context overloads load it on demand.
 * messages are looked up by key and aliases by source string, both pointing to the same
 * five-language array, whose column follows language. refreshTree walks a view tree and
 * retranslates text it recognises.
 */
package org.jalvedex.port;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Localized text for the native UI, read from the ui-text.json catalogue. */
final class UiText {
    /**
     * messages maps key to [en, ja, ko, zh-Hans, zh-Hant]. aliases maps each source string
     * to the same array.
     */
    private static final Map<String, String[]> messages = new HashMap<>();
    private static final Map<String, String[]> aliases = new HashMap<>();
    private static volatile boolean loaded;
    private static volatile String language = "en";

    private UiText() {}

    /**
     * Loading is attempted until it succeeds; every call re-reads the effective language and
     * returns whether it changed.
     */
    static synchronized boolean refresh(Context context) {
        if (!loaded) {
            try (InputStream in = context.getAssets().open("ui-text.json")) {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] block = new byte[8192];
                int read;
                while ((read = in.read(block)) != -1) {
                    // Checked before writing, so the buffer never grows past 2,097,152 bytes.
                    if (buffer.size() > 2_097_152 - read) {
                        throw new IllegalStateException("UI catalogue budget");
                    }
                    buffer.write(block, 0, read);
                }
                JSONObject catalogue = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                if (catalogue.getInt("schema") != 1) {
                    throw new IllegalStateException("Unknown UI catalogue");
                }
                final JSONArray rows = catalogue.getJSONArray("messages");
                for (int row = 0; row < rows.length(); ++row) {
                    JSONArray item = rows.getJSONArray(row);
                    // Each row is key, sources array, then en, ja, ko, zh-Hans and zh-Hant, so
                    // exactly 7 entries.
                    if (item.length() != 7) throw new IllegalStateException("Invalid UI catalogue row");
                    final String key = item.getString(0);
                    final String[] values = new String[5];
                    for (int column = 0; column < values.length; ++column) {
                        values[column] = item.getString(column + 2);
                    }
                    if (messages.put(key, values) != null) {
                        throw new IllegalStateException("Duplicate UI key: " + key);
                    }
                    final JSONArray sources = item.getJSONArray(1);
                    for (int current = 0; current < sources.length(); ++current) {
                        final String text = sources.getString(current);
                        // A source string may belong to only one row; duplicate keys or sources
                        // abort the whole load.
                        if (aliases.put(text, values) != null) {
                            throw new IllegalStateException("Duplicate UI source: " + text);
                        }
                    }
                }
                loaded = true;
            } catch (Exception failure) {
                // Any failure empties both maps and leaves loaded false, so no partial catalogue
                // is used and the next call retries.
                messages.clear();
                aliases.clear();
                throw new IllegalStateException("Cannot read UI language catalogue", failure);
            }
        }
        final String current = GameLanguage.effective(context);
        final boolean changed = !current.equals(language);
        language = current;
        return changed;
    }

    static String language() { return language; }

    static String text(String source) {
        if (!loaded) throw new IllegalStateException("UI catalogue has not been loaded");
        final String[] translations = aliases.get(source);
        // Unknown sources are returned unchanged rather than failing.
        return translations == null ? source : translations[column()];
    }

    private static int column() {
        // Any language other than the four listed falls back to column 0, English.
        switch (language) {
            case "ja": return 1;
            case "ko": return 2;
            case "zh-Hans": return 3;
            case "zh-Hant": return 4;
            default: return 0;
        }
    }

    static String text(Context context, String source) {
        if (!loaded) refresh(context);
        return text(source);
    }

    static String key(Context context, String key) {
        if (!loaded) refresh(context);
        final String[] values = messages.get(key);
        // Unlike text, an unknown key throws.
        if (values == null) throw new IllegalArgumentException("Unknown UI text key: " + key);
        return values[column()];
    }

    static String format(Context context, String key, Object... arguments) {
        final String pattern = key(context, key);
        // Formats with the UI language's locale, so numbers follow that language.
        return String.format(Locale.forLanguageTag(language), pattern, arguments);
    }

    static void refreshTree(View view) {
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            text.setTextLocale(Locale.forLanguageTag(language));
            final String value = text.getText().toString();
            final String translated = knownTranslation(value);
            if (!value.equals(translated)) text.setText(translated);
        }
        final CharSequence description = view.getContentDescription();
        if (description != null) {
            view.setContentDescription(knownTranslation(description.toString()));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); ++index) {
                refreshTree(group.getChildAt(index));
            }
        }
    }

    /**
     * Tries the source aliases first, then every translation in every column, so text already
     * shown in one language maps to the current one; a Japanese string becomes its row's Korean
     * entry after switching to ko. Unmatched text stays as is.
     */
    private static String knownTranslation(String value) {
        final String[] row = aliases.get(value);
        if (row != null) return row[column()];
        for (final String[] translations : messages.values()) {
            for (final String translated : translations) {
                if (translated.equals(value)) return translations[column()];
            }
        }
        return value;
    }
}
