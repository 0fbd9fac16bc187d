/*
 * Tracks one choice from arrival to answer. state installs a model by revision, presented marks it
 * as on screen, begin issues a single pending Request, and complete clears that request. Selection
 * is possible only while unblocked, with shown equal to current and nothing pending. shown
 * survives state(null) until close.
 */
package org.jalvedex.port;

final class ChoiceSession {
    private ChoiceModel current;
    private ChoiceModel shown;
    private Request pending;
    private boolean blocked;

    /**
     * A model with the same revision counts as unchanged even if its items differ; any real change
     * discards the pending request.
     */
    boolean state(ChoiceModel next) {
        if (current == null ? next == null : next != null && current.revision.equals(next.revision))
            return false;
        current = next;
        pending = null;
        return true;
    }

    boolean presented(String revision) {
        String active = current == null ? "" : current.revision;
        if (!active.equals(revision) || shown == current) return false;
        shown = current;
        return true;
    }

    boolean active() { return current != null || shown != null; }
    boolean waiting() { return current != null; }
    ChoiceModel shown() { return shown; }

    boolean blocked(boolean value) {
        if (blocked == value) return false;
        blocked = value;
        return true;
    }

    boolean enabled() {
        return !blocked && current != null && shown == current && pending == null;
    }

    Request begin(int ordinal) {
        if (!enabled() || ordinal < 0 || ordinal >= current.items.size()
                || !current.items.get(ordinal).enabled) return null;
        pending = new Request(current, ordinal);
        return pending;
    }

    boolean complete(Request request) {
        // The identity checks reject a stale request after a newer model arrives or after close.
        if (pending != request || current != request.model) return false;
        pending = null;
        return true;
    }

    void close() {
        shown = null;
        current = null;
        pending = null;
        // The session is left blocked, so enabled stays false until blocked(false) is called.
        blocked = true;
    }

    static final class Request {
        final ChoiceModel model;
        final int ordinal;

        Request(ChoiceModel model, int ordinal) {
            this.model = model;
            this.ordinal = ordinal;
        }

        String payload() { return model.payload(ordinal); }
    }
}
