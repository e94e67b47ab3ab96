/*
 * Stages an item sale as a full before-and-after picture of an inventory's item list and applies
 * it only if nothing touched the inventory in between. prepare seals every slot and the offhand,
 * and builds the after list with the sale stack reduced and the payout merged into matching
 * stacks, then into empty slots. notifyChanges routes each changed slot through inventory.setItem
 * while the scope is registered in a thread-local, and the hooks enterSetItem, deferOwnStore and
 * leaveSetItem record whether that store was the expected one. originalCurrent re-verifies the
 * seals before commit writes the after values.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.mixin.VendingItemStackProofAccessor;
import de.quavero.settlements.runtime.mixin.VendingPatchProofAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * AutoCloseable so a try-with-resources block marks the scope closed, after which notifyChanges
 * and originalCurrent return false and commit throws.
 */
public final class VendingSaleInventoryScope implements AutoCloseable {
    /** Implemented on the inventory to expose its item list, selected slot and change hook. */
    public interface Access {
        net.minecraft.core.NonNullList<ItemStack> dtcVendingItems();
        int dtcVendingSelected();
        void dtcVendingChanged();
    }

    /**
     * Identity proof for one stack: the stack object, a copy of its contents, and its count,
     * component map object and patch object at capture time.
     */
    private static final class Seal {
        private final ItemStack original;
        private final ItemStack copy;
        private final int count;
        private final PatchedDataComponentMap components;
        private final Object patch;

        private Seal(ItemStack original, ItemStack copy, int count,
                PatchedDataComponentMap components, Object patch) {
            this.original = original;
            this.copy = copy;
            this.count = count;
            this.components = components;
            this.patch = patch;
        }

        /**
         * Returns null when the stack or its component map lacks the accessor interfaces, and
         * callers treat a missing proof as failure.
         */
        static Seal capture(ItemStack value) {
            if (!((Object) value instanceof VendingItemStackProofAccessor stackAccess)) return null;
            ItemStack copy = value.copy();
            Object componentBacking = stackAccess.dtcVendingComponents();
            if (!(componentBacking instanceof PatchedDataComponentMap components)
                    || !(componentBacking instanceof VendingPatchProofAccessor patchAccess)) return null;
            components.copy();
            return new Seal(value, copy, stackAccess.dtcVendingCount(), components,
                    patchAccess.dtcVendingPatch());
        }

        /**
         * Compares by reference, so a replaced component map or patch, or a changed count, breaks
         * the seal even if the contents look equal.
         */
        boolean current() {
            VendingItemStackProofAccessor stackAccess = (VendingItemStackProofAccessor) (Object) original;
            return stackAccess.dtcVendingCount() == count
                    && stackAccess.dtcVendingComponents() == components
                    && ((VendingPatchProofAccessor) (Object) components).dtcVendingPatch() == patch;
        }
    }

    /**
     * Only one scope per thread can be registered; prepare and notifyChanges refuse to run while
     * another is registered.
     */
    private static final ThreadLocal<VendingSaleInventoryScope> ACTIVE = new ThreadLocal<>();

    private final Inventory inventory;
    private final Access access;
    private final net.minecraft.core.NonNullList<ItemStack> items;
    private final List<Seal> before;
    private final Seal offhand;
    private final List<ItemStack> after;
    /**
     * Seals on the staged after stacks, checked in originalCurrent so the staged values cannot be
     * altered between notification and commit.
     */
    private final List<Seal> preparedValues;
    private final int saleSlot;
    private final int remaining;
    private final ItemStack original;
    /**
     * Nesting depth of setItem calls on this inventory during notification; any depth above 1
     * invalidates the scope.
     */
    private int depth;
    /**
     * Slot and value that notifyChanges is currently storing; deferOwnStore intercepts only a
     * store matching both.
     */
    private int intendedSlot = -1;
    private ItemStack intendedValue;
    private boolean intercepted;
    private boolean invalidated;
    private boolean notified;
    private boolean committed;
    private boolean closed;

    private VendingSaleInventoryScope(Inventory inventory, Access access, List<Seal> before,
            Seal offhand, List<ItemStack> after, int saleSlot, ItemStack original, int remaining) {
        this.inventory = inventory;
        this.access = access;
        this.items = access.dtcVendingItems();
        this.before = before;
        this.offhand = offhand;
        this.after = after;
        // A missing proof here throws, since a constructor cannot return null as prepare does.
        this.preparedValues = new ArrayList<>(after.size());
        for (ItemStack value : after) {
            Seal seal = Seal.capture(value);
            if (seal == null) throw new IllegalStateException("required prepared-value proof missing");
            preparedValues.add(seal);
        }
        this.saleSlot = saleSlot;
        this.original = original;
        this.remaining = remaining;
    }

    static VendingSaleInventoryScope prepare(Inventory inventory, int selected, ItemStack original,
            int quantity, ItemStack money, int payout) {
        // Only a plain Inventory with a plain NonNullList is accepted, and the selected slot must
        // still hold the exact original stack object.
        if (ACTIVE.get() != null || !(inventory instanceof Access access)
                || inventory.getClass() != Inventory.class || quantity <= 0 || payout <= 0) return null;
        net.minecraft.core.NonNullList<ItemStack> items = access.dtcVendingItems();
        if (items.getClass() != net.minecraft.core.NonNullList.class
                || selected < 0 || selected >= items.size() || items.get(selected) != original) return null;
        List<Seal> before = new ArrayList<>(items.size());
        List<ItemStack> after = new ArrayList<>(items.size());
        for (ItemStack value : items) {
            Seal seal = Seal.capture(value);
            if (seal == null) return null;
            before.add(seal);
            after.add(seal.copy);
        }
        // The offhand is read through getItem apart from the item list and sealed, so offhand
        // changes also invalidate the scope.
        Seal offhand = Seal.capture(inventory.getItem(40));
        if (offhand == null) return null;
        int remaining = before.get(selected).count - quantity;
        if (remaining < 0) return null;
        // Selling 5 from a stack of 12 stages a copy of 7; selling all 12 stages an empty stack.
        after.set(selected, before.get(selected).copy.copyWithCount(remaining));

        int pending = payout;
        // Pass 0 tops up stackable stacks matching the money item, and pass 1 fills empty slots.
        // With payout 100, max 64 and one money stack of 50, 14 goes onto that stack, then 64 and
        // 22 go into two empty slots.
        for (int pass = 0; pass < 2 && pending > 0; pass++) {
            for (int slot = 0; slot < after.size() && pending > 0; slot++) {
                ItemStack value = after.get(slot);
                boolean empty = value.isEmpty();
                if (pass == 0
                        ? (empty || !ItemStack.isSameItemSameComponents(value, money) || !value.isStackable())
                        : !empty) continue;
                int currentCount = empty ? 0 : value.getCount();
                ItemStack source = empty ? money : value;
                int max = source.getMaxStackSize();
                if (max < 1) return null;
                int delta = currentCount >= max ? 0 : Math.min(pending, max - currentCount);
                if (delta <= 0) continue;
                after.set(slot, source.copyWithCount(currentCount + delta));
                pending -= delta;
            }
        }
        // A payout that does not fit completely aborts the plan.
        if (pending != 0) return null;
        return new VendingSaleInventoryScope(inventory, access, before, offhand, after,
                selected, original, remaining);
    }

    /**
     * Each changed slot is stored through setItem so the inventory's own hooks run; the store
     * counts only if deferOwnStore intercepted it and no reentrant call occurred. The finally
     * block clears the target and the thread-local even when a store fails.
     */
    boolean notifyChanges() {
        if (closed || notified || ACTIVE.get() != null) return false;
        ACTIVE.set(this);
        try {
            for (int slot = 0; slot < after.size(); slot++) {
                if (ItemStack.matches(before.get(slot).copy, after.get(slot))) continue;
                intendedSlot = slot;
                intendedValue = after.get(slot);
                intercepted = false;
                inventory.setItem(slot, intendedValue);
                if (!intercepted || invalidated) return false;
            }
            notified = true;
            return true;
        } finally {
            intendedSlot = -1;
            intendedValue = null;
            ACTIVE.remove();
        }
    }

    /**
     * Requires completed notification with nothing invalidated. Every slot must then hold the same
     * object as before with an unbroken seal, every staged value must be untouched, and the
     * offhand must pass the same test.
     */
    boolean originalCurrent(int selected) {
        if (closed || !notified || invalidated || committed || access.dtcVendingItems() != items
                || access.dtcVendingSelected() != selected
                || items.size() != before.size() || items.get(saleSlot) != original) return false;
        ItemStack currentOffhand = inventory.getItem(40);
        for (int index = 0; index < before.size(); index++) {
            if (items.get(index) != before.get(index).original || !before.get(index).current()) return false;
        }
        for (Seal expected : preparedValues) {
            if (!expected.current()) return false;
        }
        return currentOffhand == offhand.original && offhand.current();
    }

    void commit() {
        if (closed || !notified || invalidated || committed) {
            throw new IllegalStateException("sale scope not ready");
        }
        // Set before writing, so a second commit call throws even if this one fails.
        committed = true;
        try {
            /* The sale stack is shrunk in place; its slot is only replaced once it has been emptied. */
            original.setCount(remaining);
            for (int slot = 0; slot < after.size(); slot++) {
                if (slot == saleSlot && remaining > 0) continue;
                // Slots whose staged value is still the untouched copy are not written.
                if (after.get(slot) != before.get(slot).copy) items.set(slot, after.get(slot));
            }
            access.dtcVendingChanged();
        } catch (RuntimeException | LinkageError unexpectedCommitFailure) {
            /* Stop counted deliveries for this inventory before rethrowing; its contents can no longer
             * be trusted as before/after delivery evidence. */
            CountedInventoryDelivery.stop(inventory);
            throw unexpectedCommitFailure;
        }
    }

    /**
     * Called when setItem starts; returns a token, to be handed to leaveSetItem, only for the
     * registered scope's own inventory.
     */
    public static Object enterSetItem(Inventory inventory) {
        VendingSaleInventoryScope scope = ACTIVE.get();
        if (scope == null || scope.inventory != inventory) return null;
        scope.depth++;
        /* Reentrant setItem calls invalidate the scope. */
        if (scope.depth != 1) scope.invalidated = true;
        return scope;
    }

    public static void leaveSetItem(Object token) {
        if (token instanceof VendingSaleInventoryScope scope) scope.depth--;
    }

    /**
     * Returning true defers the caller's own store, but only for the exact slot and value object
     * notifyChanges is storing at depth 1; notifyChanges checks the intercepted flag afterwards.
     */
    public static boolean deferOwnStore(Inventory inventory, int slot, ItemStack value) {
        VendingSaleInventoryScope scope = ACTIVE.get();
        if (scope == null || scope.inventory != inventory || scope.depth != 1
                || scope.intendedSlot != slot || scope.intendedValue != value) return false;
        scope.intercepted = true;
        return true;
    }

    @Override public void close() {
        // Clears the registration only if this scope owns it, leaving another scope's registration
        // in place.
        if (ACTIVE.get() == this) ACTIVE.remove();
        closed = true;
    }
}
