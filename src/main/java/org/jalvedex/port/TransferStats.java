/*
 * Keeps received and unpacked byte counters that never go backwards, and a receive rate sampled
 * over windows of at least 500; now is in milliseconds, as the 1000 factor in the rate implies.
 */
package org.jalvedex.port;

/** Tracks received and unpacked byte counts and a sampled receive rate. */
final class TransferStats {
    private long sampleTime;
    private long sampleBytes;
    private double rate;
    private long lastTraffic;
    long received;
    long unpacked;

    void reset(long now) {
        sampleTime = now;
        sampleBytes = 0L;
        received = unpacked = 0L;
        rate = 0d;
        lastTraffic = now;
    }

    void update(long now, long downloaded, long verified) {
        final long oldReceived = received;
        received = Math.max(received, downloaded);
        unpacked = Math.max(unpacked, verified);
        if (received > oldReceived) lastTraffic = now;
        final long elapsed = now - sampleTime;
        if (elapsed >= 500) {
            rate = (received - sampleBytes) * 1000d / elapsed;
            sampleTime = now;
            sampleBytes = received;
        }
    }

    double bytesPerSecond(long now) {
        // Reports 0 once no new received bytes have arrived for over 3000 ms.
        return now - lastTraffic > 3000 ? 0d : rate;
    }

    static float overall(float fraction, long baseline,
                         long offset, long total) {
        // Maps a partial fraction onto a whole transfer: fraction 0.5, total 1000, offset 200,
        // baseline 100 gives (500+200-100)/1000 = 0.6. The result is clamped to 0 to 1; it is NaN
        // if fraction is not finite or total is not positive.
        if (!Float.isFinite(fraction) || total <= 0L) return Float.NaN;
        final double current = fraction * total;
        return (float) Math.max(0d,
                Math.min(1d, (current + offset - baseline) / total));
    }
}
