package org.jalvedex.port;

import java.io.IOException;

import org.json.JSONObject;

/** Validates a staged download record so only its own staging directory is resumed. */
final class DownloadRecord {
    static String reusable(JSONObject record, String excludedSource) {
        if (record == null || record.optInt("schema") != 1) return null;
        if (record.optInt("appId") != 2052410) return null;
        String source = record.optString("source");
        // The source must be the prefix followed by 36 lowercase hex digits or hyphens. It must
        // also differ from excludedSource, so a record never resumes the directory being created
        // now.
        if (!source.matches("steam-download-[a-f0-9-]{36}") || source.equals(excludedSource)) return null;
        return source;
    }
    static JSONObject create(String source) throws Exception {
        JSONObject record = new JSONObject()
            .put("schema", 1).put("appId", 2052410).put("source", source);
        // No real prefix can equal "", so only the format check applies and a malformed source
        // throws rather than being stored.
        if (reusable(record, "") == null) throw new IOException("Invalid download staging directory");
        return record;
    }
    private DownloadRecord() {}
}
