/*
 * Lets a caller claim a return ticket for the scene now observed and redeem it once, provided
 * nothing changed in between. observe and invalidate advance epoch and drop the pending ticket;
 * claim issues a ticket only when none is pending and none was sent for this scene. consume
 * accepts only the pending ticket, for the same scene and epoch, with bridge on and the four
 * values unchanged. Every method synchronizes on the instance.
 */
package org.jalvedex.port;

/**
 * Holds at most one pending return ticket for the currently observed scene.
 *
 * <p>A new scene or an invalidation bumps the epoch, so tickets claimed
 * earlier are refused by {@link #consume}.
 */
final class MainHaltReturn {
    static final class Ticket {
        final Object scene;
        final long epoch;
        final long version;
        final String module;
        final long instructions;
        final long pc;

        Ticket(
                Object scene,
                long epoch,
                long version,
                String module,
                long instructions,
                long pc
        ) {
            this.scene = scene;
            this.epoch = epoch;
            this.version = version;
            this.module = module;
            this.instructions = instructions;
            this.pc = pc;
        }

        /**
         * All four must equal the values captured at claim; module is never null here because
         * claim refuses a null module.
         */
        boolean matches(
                long version,
                String module,
                long instructions,
                long pc
        ) {
            return this.version == version
                    && this.module.equals(module)
                    && this.instructions == instructions
                    && this.pc == pc;
        }
    }

    /**
     * Compared by identity, so an equal but distinct scene object counts as a new scene.
     */
    private Object current;
    private long epoch;
    private Ticket pending;
    /**
     * Set by a successful consume and cleared only when observe sees a new scene; invalidate
     * leaves it, so a scene gets at most one successful send.
     */
    private boolean sent;

    synchronized void observe(Object scene) {
        if (current == scene) return;
        current = scene;
        epoch++;
        pending = null;
        sent = false;
    }

    synchronized void invalidate() {
        epoch++;
        pending = null;
    }

    synchronized Ticket claim(
            Object scene,
            boolean bridge,
            long version,
            String module,
            long instructions,
            long pc
    ) {
        // Bridge off, a scene other than current, negative numbers or a null or empty module all
        // get null.
        if (!bridge || scene == null || scene != current
                || pending != null || sent || version < 0
                || module == null || module.isEmpty()
                || instructions < 0 || pc < 0) return null;
        pending = new Ticket(
                scene,
                epoch,
                version,
                module,
                instructions,
                pc
        );
        return pending;
    }

    synchronized boolean consume(
            Ticket ticket,
            boolean bridge,
            long version,
            String module,
            long instructions,
            long pc
    ) {
        if (ticket == null || ticket != pending || current != ticket.scene
                || ticket.epoch != epoch) {
            return false;
        }
        // Cleared before the bridge and value checks, so a ticket gets one redemption attempt;
        // after a mismatch nothing is pending and claim may issue a new ticket.
        pending = null;
        if (!bridge || !ticket.matches(
                version,
                module,
                instructions,
                pc
        )) {
            return false;
        }
        sent = true;
        return true;
    }
}
