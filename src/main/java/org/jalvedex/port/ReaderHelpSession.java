package org.jalvedex.port;

/** The gesture help is shown at most once a session, and never when it was hidden at launch. */
final class ReaderHelpSession {
    private boolean pending;

    ReaderHelpSession(boolean hiddenAtLaunch) {
        pending = !hiddenAtLaunch;
    }

    boolean take(boolean hiddenNow) {
        if (!pending || hiddenNow) return false;
        pending = false;
        return true;
    }
}
