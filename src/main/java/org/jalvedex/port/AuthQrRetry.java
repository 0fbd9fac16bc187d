/*
 * Limits automatic QR sign-in retries. start opens a 300-second window, and retry grants at most
 * three retries within it, only in the qr or connecting phase and only for the disconnected or
 * interrupted errors.
 */
package org.jalvedex.port;

final class AuthQrRetry {
    static final String INTERRUPTED = "STEAM_REQUEST_INTERRUPTED";
    static final String DISCONNECTED = "STEAM_DISCONNECTED";

    private long deadline;
    private int retries;

    void start(long nowMs) {
        deadline = nowMs + 300_000;
        retries = 0;
    }

    void clear() {
        deadline = 0;
        retries = 0;
    }

    boolean retry(long nowMs, String phase, String error) {
        if (!phase.equals("qr") && !phase.equals("connecting")) return false;
        if (deadline <= nowMs || retries >= 3) return false;
        if (!DISCONNECTED.equals(error) && !INTERRUPTED.equals(error)) return false;
        retries++;
        return true;
    }
}
