/*
 * Tracks whether a drag is moving forward (x increasing) or back, flipping only after the pointer
 * retreats four touch slops from the furthest point reached in the current direction.
 */
package org.jalvedex.port;

/** Tracks drag direction with hysteresis so small reversals are ignored. */
final class DragIntent {
    private float extreme;
    private float slop;
    private boolean forward = true;

    void start(float x, float touchSlopPx) { extreme = x; slop = touchSlopPx * 4f; forward = true; }
    void move(float x) {
        if (forward) {
            if (x > extreme) { extreme = x; return; }
            if (!(extreme - x >= slop)) return;
            forward = false; extreme = x;
        } else {
            if (x < extreme) { extreme = x; return; }
            if (!(x - extreme >= slop)) return;
            forward = true; extreme = x;
        }
    }
    boolean forward() { return forward; }
}
