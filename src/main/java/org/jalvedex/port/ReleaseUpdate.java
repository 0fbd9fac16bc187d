/*
 * Turns GitHub release JSON into the release tag, its version without a leading "v", the first APK
 * asset's download URL, size and optional digest, and the release page link. parse refuses
 * anything that fails its checks by throwing. newerThan compares the parsed version with an
 * installed version name, one dotted number at a time.
 */
package org.jalvedex.port;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The newest release as the GitHub releases API describes it, with its one APK asset. */
final class ReleaseUpdate {
    final String tag, version, url, page, digest;
    final long size;

    private ReleaseUpdate(String tag, String url, String page, String digest, long size) {
        this.tag = tag;
        // "v1.2.3" becomes "1.2.3"; a tag without the prefix is kept as it is.
        this.version = tag.startsWith("v") ? tag.substring(1) : tag;
        this.url = url;
        this.page = page;
        this.digest = digest;
        this.size = size;
    }

    /** Refuses a release without a numeric version, an HTTPS APK, a positive size or a valid digest. */
    static ReleaseUpdate parse(String releaseJson) throws JSONException {
        JSONObject release = new JSONObject(releaseJson);
        JSONArray assets = release.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            // Only the first asset whose name ends in .apk, in any letter case, is examined; if it
            // fails the checks, later APKs are never tried.
            if (!asset.getString("name").toLowerCase(java.util.Locale.ROOT).endsWith(".apk")) continue;
            // A JSON null digest and a missing one both become "", which the check below accepts
            // as no digest.
            String digest = asset.isNull("digest") ? "" : asset.optString("digest", "");
            ReleaseUpdate update = new ReleaseUpdate(release.getString("tag_name"),
                    asset.getString("browser_download_url"), release.optString("html_url", ""),
                    digest, asset.getLong("size"));
            // Called only to refuse a bad version: a part that is not an integer, such as
            // "1.2-beta" or an empty tag, throws NumberFormatException.
            parts(update.version);
            if (update.size <= 0 || !update.url.startsWith("https://")
                    || !(digest.isEmpty() || digest.matches("sha256:[0-9a-f]{64}")))
                throw new IllegalArgumentException("Invalid release asset");
            return update;
        }
        throw new IllegalArgumentException("Release has no APK");
    }

    private static int[] parts(String version) {
        String[] text = version.split("\\.");
        int[] values = new int[text.length];
        // Each dotted part must parse as an int; "1..2" has an empty part and throws.
        for (int i = 0; i < text.length; i++) values[i] = Integer.parseInt(text[i]);
        return values;
    }

    /** Compares dotted numbers: 1.10 is newer than 1.9, and 1.0.1 than 1.0. */
    boolean newerThan(String installedVersionName) {
        int[] mine = parts(version), installed = parts(installedVersionName);
        for (int i = 0; i < Math.max(mine.length, installed.length); i++) {
            // Missing parts count as 0, so 1.0 and 1.0.0 are equal and neither is newer. For 1.10
            // against 1.9, the second parts 10 and 9 decide.
            int a = i < mine.length ? mine[i] : 0, b = i < installed.length ? installed[i] : 0;
            if (a != b) return a > b;
        }
        return false;
    }
}
