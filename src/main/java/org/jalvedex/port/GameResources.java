package org.jalvedex.port;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

/**
 * The installed game's files by app-facing path, in the language the engine currently shows. The
 * language is switched on the GL thread and read from others.
 */
final class GameResources {
    private final SteamResources steam;
    private volatile String language;

    GameResources(Context context, File root) throws Exception {
        steam = new SteamResources(context, root);
        language = GameLanguage.effective(context);
    }

    static boolean available(Context context, File root) {
        try {
            return SteamResources.available(root) && SteamResources.sourceAvailable(context, root);
        } catch (Exception unreadable) {
            return false;
        }
    }

    GameAsset file(String name) {
        try {
            return steam.file(name, language);
        } catch (IOException missing) {
            throw new UncheckedIOException(missing);
        }
    }

    Collection<String> imageFiles() { return steam.imageFiles(); }

    String language() { return language; }

    void setLanguage(String value) { language = value; }
}
