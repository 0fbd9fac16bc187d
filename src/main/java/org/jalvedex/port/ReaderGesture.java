package org.jalvedex.port;

/**
 * Decides whether a touch on the reading screen opens a reader pull: a drag down opens history,
 * up settings, left save slots and right load slots. A drag that starts on the dialogue panel
 * first spends what the panel can still scroll that way, so the panel's own scroll wins until
 * its end.
 */
final class ReaderGesture {
    private final DragIntent intent = new DragIntent();
    private boolean active;
    private boolean claimed;
    private float startX;
    private float startY;
    private float density;
    private float backlog;
    private float forward;
    private float slop;
    // 0 undecided, 1 vertical, 2 horizontal.
    private int axis;
    private int action;
    private float reveal;

    void start(float x, float y, float density, float backlogBudget, float forwardBudget, boolean eligible) {
        startX = x;
        startY = y;
        this.density = density;
        backlog = backlogBudget;
        forward = forwardBudget;
        slop = 8 * density;
        active = eligible;
        claimed = false;
        axis = 0;
        action = 0;
        reveal = 0;
    }

    /** Returns 5 while the gesture drives a pull, else 0. */
    int move(float x, float y) {
        if (!active) return 0;
        float dx = x - startX;
        float dy = y - startY;
        if (axis == 0) {
            if (Math.hypot(dx, dy) <= slop) return 0;
            axis = Math.abs(dy) >= Math.abs(dx) ? 1 : 2;
        }
        if (action == 0) {
            int candidate = axis == 1 ? (dy > 0 ? 1 : 2) : (dx < 0 ? 3 : 4);
            if (travel(candidate, dx, dy) <= slop) return 0;
            action = candidate;
            claimed = true;
            intent.start(0, slop);
        }
        reveal = Math.max(0, travel(action, dx, dy) - slop);
        intent.move(reveal);
        return 5;
    }

    /** Finger travel towards the pull, less the panel scroll left that way. */
    private float travel(int pull, float dx, float dy) {
        float[] toward = offset(pull, 0, 1, 1);
        float budget = pull == 1 ? backlog : pull == 2 ? forward : 0;
        return -(dx * toward[0] + dy * toward[1]) - budget;
    }

    float reveal() {
        return reveal;
    }

    int action() {
        return action;
    }

    /** A pull commits past 64 dp unless the finger has turned back by the DragIntent threshold. */
    boolean committed() {
        return action != 0 && reveal >= 64 * density && intent.forward();
    }

    boolean claimed() {
        return claimed;
    }

    /** Only a press that has not moved becomes a long press; it then owns the rest of the touch. */
    boolean longPress() {
        if (!active || axis != 0) return false;
        active = false;
        claimed = true;
        return true;
    }

    void cancel() {
        active = false;
        claimed = false;
        reveal = 0;
    }

    /**
     * Translation of a pulled surface, which rests beyond the edge it comes from: history above,
     * settings below, save slots right and load slots left. A reveal of the full size gives 0.
     */
    static float[] offset(int action, float reveal, float width, float height) {
        float x = action == 3 ? 1 : action == 4 ? -1 : 0;
        float y = action == 1 ? -1 : action == 2 ? 1 : 0;
        float size = x != 0 ? width : height;
        float hidden = size - Math.max(0, Math.min(size, reveal));
        return new float[] {x * hidden, y * hidden};
    }
}
