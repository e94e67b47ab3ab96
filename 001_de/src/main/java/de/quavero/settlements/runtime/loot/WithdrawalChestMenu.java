package de.quavero.settlements.runtime.loot;

import de.morau.dtccore.api.ConfirmedItemReceipt;
import de.quavero.settlements.runtime.registry.RuntimeMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A withdrawal-only window onto a loot container.
 *
 * <p>{@link WithdrawalSlot} refuses placement and {@link #quickMoveStack}
 * moves nothing toward the chest, while taking the contents stays allowed.
 * Server-side withdrawals are observed before and after each click and
 * reported as confirmed item receipts.
 */
public final class WithdrawalChestMenu extends AbstractContainerMenu {

    /** Number of loot slots, laid out in a single row. */
    static final int LOOT_SLOTS = 9;

    /** First player-inventory slot index — everything below is the chest. */
    private static final int PLAYER_SLOT_START = LOOT_SLOTS;

    private final Container container;

    /**
     * Client-side constructor: the loot is backed by an empty container that
     * is filled as the menu syncs.
     */
    public WithdrawalChestMenu(int containerId, Inventory inv) {
        this(containerId, inv, new SimpleContainer(LOOT_SLOTS));
    }

    /**
     * @param lootContainer the container whose contents the loot slots show
     */
    WithdrawalChestMenu(int containerId, Inventory inv, Container lootContainer) {
        super(RuntimeMenus.WITHDRAWAL_LOOT.get(), containerId);
        // This throws if the container has fewer than LOOT_SLOTS slots, so every loot slot index
        // below is in range.
        checkContainerSize(lootContainer, LOOT_SLOTS);
        this.container = lootContainer;
        // Paired with stopOpen in removed, so each opened menu closes its container once.
        lootContainer.startOpen(inv.player);

        for (int i = 0; i < LOOT_SLOTS; i++) {
            // Slots are 18 pixels apart starting at x 8, so slot 8 sits at x 152.
            addSlot(new WithdrawalSlot(lootContainer, i, 8 + i * 18, 18));
        }
        addStandardInventorySlots(inv, 8, 49);
    }

    @Override
    public boolean stillValid(Player player) {
        return this.container.stillValid(player);
    }

    /**
     * Performs the click and reports any items the player confirmably gained
     * from the chest through it.
     */
    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        // The snapshot must be taken before super.clicked so the later capture can be compared
        // against it. It is null for inputs the proof does not treat as receipts, and then nothing
        // is reported.
        final WithdrawalAcquisitionProof.Snapshot before = WithdrawalAcquisitionProof.isReceiptInput(containerInput, slotIndex)
                ? receiptSnapshot(player) : null;
        super.clicked(slotIndex, buttonNum, containerInput, player);
        emitConfirmedWithdrawal(player, before);
    }

    /**
     * Shift-click OUT of the chest only; shift-clicking from the player
     * inventory moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int quickMovedSlotIndex) {
        if (!stillValid(player)) return ItemStack.EMPTY;
        if (quickMovedSlotIndex < 0 || quickMovedSlotIndex >= this.slots.size()) return ItemStack.EMPTY;
        // Indices from PLAYER_SLOT_START up are player slots. Refusing them here is what keeps
        // shift-clicks from moving anything into the chest.
        if (quickMovedSlotIndex >= PLAYER_SLOT_START) return ItemStack.EMPTY;
        Slot slot = this.slots.get(quickMovedSlotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // This moves into the player range starting from its last slot. The stack is shrunk in
        // place by however much fit.
        if (!this.moveItemStackTo(stack, PLAYER_SLOT_START, this.slots.size(), true)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears the slot. A partly moved one only marks the container
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }

    /**
     * Server-side menu buttons: 0 sorts the loot, 1 withdraws every stack
     * matching an item already in the player's inventory, 2 withdraws
     * everything. Transfers go through {@link #quickMoveStack}.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only a server player looking at this menu with an empty cursor may press buttons 0 to 2.
        if (!(player instanceof ServerPlayer) || player.containerMenu != this
                || !stillValid(player) || !getCarried().isEmpty() || id < 0 || id > 2) return false;
        final WithdrawalAcquisitionProof.Snapshot before = WithdrawalAcquisitionProof.isReceiptButton(id)
                ? receiptSnapshot(player) : null;
        if (id == 0) {
            // Returning here happens before any change, so no receipt is emitted.
            if (!(container instanceof ReorderableLoot reorderable)) return false;
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < LOOT_SLOTS; i++) stacks.add(container.getItem(i).copy());
            // Sort order is non-empty stacks first, because false sorts before true, then by item
            // id text. The hash is a tiebreak that keeps identical items with the same components
            // next to each other.
            stacks.sort(Comparator
                    .comparing(ItemStack::isEmpty)
                    .thenComparing(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())
                    .thenComparingInt(ItemStack::hashItemAndComponents));
            reorderable.reorder(stacks);
        } else {
            // These are copies taken before any withdrawal, so matching is always against the
            // inventory as it was before the button press.
            List<ItemStack> playerRecipes = new ArrayList<>();
            for (int i = PLAYER_SLOT_START; i < slots.size(); i++) {
                if (slots.get(i).hasItem()) playerRecipes.add(slots.get(i).getItem().copy());
            }
            // Validity is rechecked for each slot, so the loop stops as soon as the player can no
            // longer use the chest.
            for (int visualSlot = 0; visualSlot < LOOT_SLOTS && stillValid(player); visualSlot++) {
                ItemStack stack = ((Slot) slots.get(visualSlot)).getItem();
                if (id == 2 || playerRecipes.stream()
                        .anyMatch(recipe -> ItemStack.isSameItemSameComponents(recipe, stack))) {
                    quickMoveStack(player, visualSlot);
                }
            }
        }
        // Both menus are resynced in full because the moves happened on the server only.
        broadcastFullState();
        player.inventoryMenu.broadcastFullState();
        emitConfirmedWithdrawal(player, before);
        return true;
    }

    /**
     * Captures chest, inventory and cursor state for a server player viewing
     * this menu; null otherwise or if capturing fails.
     */
    private WithdrawalAcquisitionProof.Snapshot receiptSnapshot(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.containerMenu != this) return null;
        try {
            if (!stillValid(serverPlayer)) return null;
            return WithdrawalAcquisitionProof.capture(container, serverPlayer.getInventory(), getCarried());
        } catch(RuntimeException | LinkageError ignored) {}
        return null;
    }

    private void emitConfirmedWithdrawal(Player player, WithdrawalAcquisitionProof.Snapshot before) {
        if (before == null || !(player instanceof ServerPlayer serverPlayer)
                || serverPlayer.containerMenu != this) return;
        try {
            WithdrawalAcquisitionProof.Snapshot after = WithdrawalAcquisitionProof.capture(
                    container, serverPlayer.getInventory(), getCarried());
            for (WithdrawalAcquisitionProof.Gain gain : WithdrawalAcquisitionProof.confirmed(before, after)) {
                ConfirmedItemReceipt.confirmedPlayerAcquisition(serverPlayer, gain.prototype(), gain.count());
            }
        } catch(RuntimeException | LinkageError ignored) {}
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.container.stopOpen(player);
    }

    /** A loot container that can be rewritten in a given slot order. */
    interface ReorderableLoot {
        void reorder(List<ItemStack> stacks);
    }

    /** A window onto the loot that refuses every placement. */
    private static final class WithdrawalSlot extends Slot {
        private WithdrawalSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
