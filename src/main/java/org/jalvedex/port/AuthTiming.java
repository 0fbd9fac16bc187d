/*
 * Converts a poll interval in seconds to milliseconds, rounded up and clamped to 1,000 through
 * 300,000. Non-positive or non-finite input gives 5,000.
 */
package org.jalvedex.port;

final class AuthTiming {
    private AuthTiming() {}

    static long pollMillis(float seconds) {
        if (seconds <= 0 || !Float.isFinite(seconds)) return 5_000;
        return Math.max(1_000, (long) Math.ceil(Math.min(seconds, 300) * 1_000.0));
    }
}
