package org.jalvedex.port;

/**
 * The voice gain of a history replay clip whose snapshot names no actorGainPercent. Every actor
 * (0 to 14) replays at full gain; the row volume and the voice preference still apply.
 */
final class HistoryActorGain {
    private HistoryActorGain() {}

    static int defaultPercent(int actorId) {
        return 100;
    }
}
