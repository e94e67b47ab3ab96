/*
 * Inserts a counted amount of one item into an abstract slot container as a transaction, with
 * Slots adapting any inventory type. insert() snapshots every slot, plans the insertion on copies,
 * writes only the slots that differ, reads each one back and recounts the gain. If any step fails,
 * all slots are rewritten from the snapshot. When that restoration cannot be verified, the
 * inventory identity is blocked from later deliveries, and entries in the blocked set are never
 * removed.
 */
package de.quavero.settlements.runtime.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Inventory delivery transaction: every slot is staged, written and read back, and restored
 * on failure.
 */
final class CountedInventoryDelivery {
    private CountedInventoryDelivery() {}
    /** Inventories whose restoration after a failed delivery could not be confirmed. */
    private static final Set<Object> UNCERTAIN = Collections.newSetFromMap(new IdentityHashMap<>());

    static boolean available(Object inventoryIdentity) {
        Objects.requireNonNull(inventoryIdentity, "inventory identity");
        synchronized (UNCERTAIN) { return !UNCERTAIN.contains(inventoryIdentity); }
    }

    static void stop(Object inventoryIdentity) {
        synchronized (UNCERTAIN) { UNCERTAIN.add(inventoryIdentity); }
    }

    interface Slots<T> {
        int size();
        T get(int index);
        void set(int index, T value);
        T copy(T value);
        T withCount(T value, int count);
        int count(T value);
        int capacity(T value);
        boolean canMerge(T target, T source);
        /**
         * Used for every readback check, comparing a live value with its staged or snapshot value.
         */
        boolean same(T exact, T expected);
        void changed();
    }

    record Result(int inserted, int remainder) {
        Result {
            if (inserted < 0 || remainder < 0) throw new IllegalArgumentException("negative delivery result");
        }
    }

    /**
     * Returns how many items went in and how many did not fit. A request that fits nowhere returns
     * zero inserted with the full remainder, without writing anything.
     */
    static <T> Result insert(Slots<T> slots, Object inventoryIdentity, T prototype, int requested) {
        if (!available(inventoryIdentity))
            throw new IllegalStateException("inventory delivery stopped after unconfirmed restoration");
        if (requested < 0) throw new IllegalArgumentException("negative delivery");
        if (requested == 0) return new Result(0, 0);
        if (slots.count(prototype) <= 0) throw new IllegalArgumentException("empty delivery prototype");

        int size = slots.size();
        List<T> before = new ArrayList<>(size);
        List<T> staged = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            T value = slots.copy(slots.get(index));
            // Each slot is copied twice so that the before list stays intact while the staged
            // copies are modified.
            if (slots.count(value) < 0) throw new IllegalArgumentException("negative slot count");
            before.add(value);
            staged.add(slots.copy(value));
        }

        // First pass merges into matching stacks, second pass fills empty slots.
        int remaining = requested;
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int index = 0; index < size && remaining > 0; index++) {
                T value = staged.get(index);
                int count = slots.count(value);
                boolean empty = count == 0;
                // Pass 0 takes only non-empty slots that accept the prototype, and pass 1 takes
                // only empty ones. Example: with 20 requested, capacity 16, slot 0 holding 10
                // matching items and slot 2 empty, pass 0 raises slot 0 to 16 and leaves 14, then
                // pass 1 puts 14 into slot 2.
                if (pass == 0 ? empty || !slots.canMerge(value, prototype) : !empty) continue;
                T template = empty ? prototype : value;
                // An empty slot takes its limit from the prototype, while an occupied slot takes
                // it from its own stack.
                int slotLimit = slots.capacity(template);
                if (slotLimit < 1) throw new IllegalArgumentException("invalid slot capacity");
                int space = count >= slotLimit ? 0 : Math.min(remaining, slotLimit - count);
                if (space <= 0) continue;
                staged.set(index, slots.withCount(template, count + space));
                remaining -= space;
            }
        }

        // Confirms that the live slots still equal the snapshot before anything is written.
        verify(slots, before);
        if (remaining == requested) return new Result(0, requested);
        try {
            for (int index = 0; index < size; index++) if (!slots.same(before.get(index), staged.get(index))) {
                slots.set(index, slots.copy(staged.get(index)));
                // Each written slot is read back at once, so a silently rejected write aborts the
                // delivery.
                if (!slots.same(slots.get(index), staged.get(index)))
                    throw new IllegalStateException("delivery slot readback mismatch: " + index);
            }
            slots.changed();
            verify(slots, staged);
            int inserted = 0;
            // The actual gain is recounted from the live slots with overflow checks and must match
            // the planned amount.
            for (int index = 0; index < size; index++) inserted = Math.addExact(
                    inserted, slots.count(slots.get(index)) - slots.count(before.get(index)));
            if (inserted != requested - remaining)
                throw new IllegalStateException("delivery count mismatch");
            return new Result(inserted, requested - inserted);
        } catch (RuntimeException failure) {
            RuntimeException restoreFailure = null;
            // Every slot is restored even if some fail, and the first failure collects the later
            // ones as suppressed exceptions.
            for (int index = 0; index < size; index++) try {
                slots.set(index, slots.copy(before.get(index)));
                if (!slots.same(slots.get(index), before.get(index)))
                    throw new IllegalStateException("delivery restore readback mismatch: " + index);
            } catch (RuntimeException exception) {
                if (restoreFailure == null) restoreFailure = exception;
                else restoreFailure.addSuppressed(exception);
            }
            try {
                slots.changed();
                verify(slots, before);
            } catch (RuntimeException exception) {
                if (restoreFailure == null) restoreFailure = exception;
                else restoreFailure.addSuppressed(exception);
            }
            // Block further deliveries to an inventory whose restoration could not be confirmed.
            if (restoreFailure != null) stop(inventoryIdentity);
            // The original failure is the cause in both cases, and the message says whether
            // restoration was verified.
            IllegalStateException rejected = new IllegalStateException(restoreFailure == null
                    ? "delivery failed; inventory restoration verified"
                    : "delivery failed; inventory restoration UNCONFIRMED", failure);
            if (restoreFailure != null) rejected.addSuppressed(restoreFailure);
            throw rejected;
        }
    }

    /**
     * Throws when the slot count has changed or when any slot differs from the snapshot.
     */
    private static <T> void verify(Slots<T> slots, List<T> snapshot) {
        if (slots.size() != snapshot.size()) throw new IllegalStateException("inventory layout changed");
        for (int index = 0; index < snapshot.size(); index++)
            if (!slots.same(slots.get(index), snapshot.get(index)))
                throw new IllegalStateException("inventory readback mismatch: " + index);
    }
}
