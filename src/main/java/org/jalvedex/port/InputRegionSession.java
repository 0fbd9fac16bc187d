/*
 * Keeps the latest input-region state given to update, plus whether a pointer press is held, and
 * formats space-separated messages from it. update rejects older versions and drops a held press
 * when the generation, trigger or epoch changes. acknowledge sends a release or ready message once
 * per distinct prefix, and pointer reports only down and up transitions.
 */
package org.jalvedex.port;

/**
 * Tracks the input region state and the pointer gesture held against it, and builds the acknowledgement,
 * pointer and cancel messages for it.
 */
final class InputRegionSession {
  /**
   * held records that a down was sent without a matching up.
   */
  private boolean active, enabled, held, pending;
  /**
   * Starting at -1 lets any first update with a version of -1 or more through.
   */
  private long version = -1;
  private String generation = "0", request = "0", trigger = "0", epoch = "0", release = "0", sent = "";

  boolean update(long version, boolean active, boolean enabled, boolean pending, String generation, String request, String trigger, String epoch, String release) {
    // Equal versions are accepted, so the same state can be applied again.
    if (version < this.version) return false;
    if (!this.generation.equals(generation) || !this.trigger.equals(trigger) || !this.epoch.equals(epoch))
      held = false;
    this.version = version;
    this.active = active;
    this.enabled = enabled;
    this.pending = pending;
    this.generation = generation;
    this.request = request;
    this.trigger = trigger;
    this.epoch = epoch;
    this.release = release;
    return true;
  }

  boolean restricted() { return active; }
  boolean captures() { return active || enabled || pending; }
  boolean needsClose() { return pending; }

  String acknowledge(long version, boolean current, boolean visible, boolean releasePresent, int width, int height) {
    // An empty string means there is nothing to send.
    if (!current || version != this.version || !visible || width <= 0 || height <= 0) return "";
    String action, token;
    if (!release.equals("0")) {
      if (!releasePresent) return "";
      action = "inputJumpReleased";
      token = release;
    } else if (pending) {
      action = "inputUiReady";
      token = request;
    } else {
      return "";
    }
    String prefix = action + " " + generation + " " + token + " " + version;
    // Width and height are left out of the stored prefix, so a size change alone never resends the
    // same acknowledgement.
    if (prefix.equals(sent)) return "";
    sent = prefix;
    return prefix + " " + width + " " + height;
  }

  String pointer(boolean down, boolean sideCurrent) {
    if (!enabled || pending || trigger.equals("0")) return "";
    if (down) {
      if (held) return "";
      held = true;
    } else {
      if (!held) return "";
      held = false;
    }
    return generation + " " + trigger + " " + epoch + " " + (down ? 1 : 0) + " " + (sideCurrent ? 1 : 0);
  }

  String cancel() {
    // held is cleared even when the cancel message is empty.
    held = false;
    return enabled && !trigger.equals("0") ? generation + " " + trigger + " " + epoch : "";
  }
}
