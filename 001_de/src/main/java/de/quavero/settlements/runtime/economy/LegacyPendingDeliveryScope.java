/*
 * Keeps a per-thread stack of delivery scopes in a ThreadLocal so a delivery can check, between
 * its steps, that no other delivery started on the same thread and that its own scope is still
 * open. open pushes a scope and marks both the covered scope and the new one invalid, so a nested
 * run fails every verify call. close pops the scope again. The delivery service opens it in
 * try-with-resources and gates each step on verify.
 */
package de.quavero.settlements.runtime.economy;

import java.util.function.BooleanSupplier;

/** Thread-bound scope for one legacy pending delivery; opening a nested scope invalidates the outer one. */
final class LegacyPendingDeliveryScope implements AutoCloseable {

    private static final ThreadLocal<LegacyPendingDeliveryScope> ACTIVE = new ThreadLocal<>();

    private final LegacyPendingDeliveryScope previous;
    private boolean invalid;
    private boolean closed;

    private LegacyPendingDeliveryScope(LegacyPendingDeliveryScope previous) {
        this.previous = previous;
        // A scope opened over another starts invalid, so neither the outer run nor the inner run
        // can pass current().
        this.invalid = previous != null;
    }

    static LegacyPendingDeliveryScope open() {
        LegacyPendingDeliveryScope previous = ACTIVE.get();
        if (previous != null) {
            previous.invalid = true;
        }
        LegacyPendingDeliveryScope next = new LegacyPendingDeliveryScope(previous);
        ACTIVE.set(next);
        return next;
    }

    boolean current() {
        return !invalid && !closed && ACTIVE.get() == this;
    }

    /**
     * current() is checked before and after the supplier, so a scope opened or closed inside the
     * supplier still makes the result false.
     */
    boolean verify(BooleanSupplier context) {
        return current() && context.getAsBoolean() && current();
    }

    boolean verify(BooleanSupplier read, BooleanSupplier registeredOwners) {
        return current() && read.getAsBoolean()
                && current() && registeredOwners.getAsBoolean() && current();
    }

    static boolean same(Object player, Object currentPlayer, Object connection,
            Object currentConnection, Object level, Object currentLevel, Object inventory,
            Object currentInventory, int tick, int currentTick, boolean alive,
            boolean removed, boolean disconnected, boolean thread) {
        return player != null && player == currentPlayer
                && connection != null && connection == currentConnection
                && level != null && level == currentLevel
                && inventory != null && inventory == currentInventory
                && tick == currentTick && alive && !removed && !disconnected && thread;
    }

    @Override
    public void close() {
        // A second close changes nothing.
        if (closed) {
            return;
        }
        // When another scope became active after this one, the thread's slot is left alone and
        // this scope is only marked invalid.
        if (ACTIVE.get() != this) {
            invalid = true;
        } else if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
        closed = true;
    }
}
