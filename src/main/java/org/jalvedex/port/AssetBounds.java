/*
 * Checks asset request paths and byte ranges. A path passes only if it is relative, has no
 * backslash, colon, control character, or empty, "." or ".." segment, and is either exactly
 * assets.json or under one of the listed top folders.
 */
package org.jalvedex.port;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** 資産パスと読み取り範囲の検査。 */
final class AssetBounds {
    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList(
            "audio", "fonts", "images", "meta", "scripts", "text", "video"));

    static boolean safe(String request) {
        if (request.isEmpty() || request.startsWith("/") || request.indexOf('\\') >= 0
                || request.indexOf(':') >= 0) {
            return false;
        }
        for (int i = 0; i < request.length(); i++) {
            if (request.charAt(i) < 0x20) return false;
        }
        // The -1 limit keeps trailing empty segments, so "images/" fails.
        for (String part : request.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        int split = request.indexOf('/');
        return request.equals("assets.json")
                || (split > 0 && FOLDERS.contains(request.substring(0, split)));
    }

    static boolean range(long start, long length, long total) {
        // Comparing against total - start avoids overflow in start + length.
        return start >= 0 && length >= 0 && start <= total
                && length <= total - start;
    }
}
