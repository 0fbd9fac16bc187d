/*
 * Pure functions over the installation record JSON, where validate sets the rules: schema 1, the
 * expected appId, and for a ready record ownership, a safe root name, edition "vanilla" or
 * "korean", backend "steam" and no non-empty archive. confirm and activate copy the record by
 * reparsing its text, so the caller's object is left unmodified, and they validate before
 * returning.
 */
package org.jalvedex.port;

import java.io.IOException;

import org.json.JSONObject;

final class InstallationRecord {
    static final int APP_ID = 2052410;

    static JSONObject empty() throws Exception {
        // A record without "ready" skips every ready-only check, so this passes validate.
        return new JSONObject().put("schema", 1).put("appId", APP_ID).put("owned", false);
    }

    /**
     * Returns the same object unchanged on success, so callers can chain on it.
     */
    static JSONObject validate(JSONObject value) throws Exception {
        if (value.getInt("schema") != 1 || value.getInt("appId") != APP_ID)
            throw new IOException("Unsupported local installation record");
        if (value.optBoolean("ready")) {
            if (!value.optBoolean("owned"))
                throw new IOException("Installation is not activated");
            leaf(value.getString("root"));
            String edition = value.getString("edition");
            String backend = value.getString("backend");
            if ((!edition.equals("vanilla") && !edition.equals("korean"))
                        || !backend.equals("steam")) {
                throw new IOException("Invalid installed content profile");
            }
            if (!value.optString("archive").isEmpty()) {
                throw new IOException("Unsupported installed content profile");
            }
        }
        return value;
    }
    static boolean owned(JSONObject value) throws Exception {
        return validate(value).optBoolean("owned");
    }
    static boolean ready(JSONObject value) throws Exception {
        // Validation runs inside owned, so an invalid record throws instead of returning false.
        return owned(value) && value.optBoolean("ready");
    }
    static JSONObject confirm(JSONObject current, String steamId) throws Exception {
        validate(current);
        // A Steam identity must be 16 to 20 ASCII digits; null or any other text throws before the
        // record is copied.
        if (steamId == null || !steamId.matches("[0-9]{16,20}"))
            throw new IOException("Invalid Steam identity");
        return new JSONObject(current.toString())
                    .put("owned", true).put("steamId", steamId);
    }
    static JSONObject activate(JSONObject current, String root, String edition)
                throws Exception {
        if (!owned(current)) throw new IOException("Steam ownership has not been confirmed");
        JSONObject value = new JSONObject(current.toString())
                    .put("root", root).put("edition", edition).put("backend", "steam")
                    .put("ready", true);
        // validate rejects a ready record with a non-empty "archive", so the key is dropped before
        // the final check.
        value.remove("archive");
        return validate(value);
    }
    /**
     * Same name rule as Installation.child, without the file-system check, so a stored root can be
     * validated with no storage available.
     */
    static void leaf(String value) throws IOException {
        if (value == null || value.isEmpty() || value.equals(".") || value.equals("..")
                    || !value.matches("[a-zA-Z0-9_.-]+"))
            throw new IOException("Unsafe installation path");
    }
    private InstallationRecord() {}
}
