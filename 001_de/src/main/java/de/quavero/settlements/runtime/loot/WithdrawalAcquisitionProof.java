/*
 * Checks that a withdrawal from a nine-slot loot container moved items only into the player's own
 * holdings. capture freezes copies of the loot slots and the player's custody slots. confirmed
 * compares a before and an after snapshot and reports gains per item kind only if each kind left
 * the loot in exactly the amount the player gained. isReceiptInput and isReceiptButton decide
 * which clicks count as receipts.
 */
package de.quavero.settlements.runtime.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

final class WithdrawalAcquisitionProof {
    private static final int CUSTODY_SLOTS = 38;

    private WithdrawalAcquisitionProof() {
    }

    /**
     * Negative slots never count. PICKUP_ALL counts for any other slot, while PICKUP and
     * QUICK_MOVE count only for slots 0 to 8, the loot slots that capture reads.
     */
    static boolean isReceiptInput(ContainerInput input, int slotIndex) {
        return slotIndex >= 0 && (input == ContainerInput.PICKUP_ALL
            || slotIndex < 9 && (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE));
    }

    static boolean isReceiptButton(int action) {
        return action == 1 || action == 2;
    }

    static Snapshot capture(Container loot, Inventory inventory, ItemStack carried) {
        // The first nine container slots form the loot side of the snapshot.
        List<ItemStack> source = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            source.add(loot.getItem(index));
        }
        // Custody: the 36 main inventory slots, the offhand slot (40) and the carried stack.
        List<ItemStack> owned = new ArrayList<>(CUSTODY_SLOTS);
        for (int index = 0; index < 36; index++) {
            owned.add(inventory.getItem(index));
        }
        owned.add(inventory.getItem(40));
        owned.add(carried);
        return snapshot(source, owned);
    }

    static Snapshot snapshot(List<ItemStack> loot, List<ItemStack> custody) {
        // Copies each stack so later changes to the live stacks cannot alter the snapshot.
        return new Snapshot(copy(loot), copy(custody));
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        List<ItemStack> frozen = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            frozen.add(stack.copy());
        }
        return List.copyOf(frozen);
    }

    static List<Gain> confirmed(Snapshot before, Snapshot after) {
        // Snapshots of the wrong shape yield no gains rather than a partial answer.
        if (before == null || after == null
            || before.loot().size() != 9 || after.loot().size() != before.loot().size()
            || before.custody().size() != CUSTODY_SLOTS
            || after.custody().size() != before.custody().size()) {
            return List.of();
        }
        // Collects the distinct item kinds, matched by item and components and ignoring count,
        // across all four lists. A kind present only on one side is therefore still checked.
        List<ItemStack> kinds = new ArrayList<>();
        for (List<ItemStack> group : List.of(before.loot(), after.loot(),
            before.custody(), after.custody())) {
            for (ItemStack stack : group) {
                if (!stack.isEmpty() && kinds.stream()
                    .noneMatch(known -> ItemStack.isSameItemSameComponents(known, stack))) {
                    kinds.add(stack);
                }
            }
        }
        List<Gain> gains = new ArrayList<>();
        for (ItemStack kind : kinds) {
            // Totals are summed over all slots as longs, so splitting or merging stacks does not
            // matter. Example: the loot holds 5 apples before and 2 after, and custody holds 0
            // before and 3 after. The loss of 3 equals the gain of 3, giving Gain(apple, 3).
            long sourceLoss = count(before.loot(), kind) - count(after.loot(), kind);
            long custodyGain = count(after.custody(), kind) - count(before.custody(), kind);
            // One mismatched kind empties the whole result. Examples are custody rising by 4 while
            // the loot lost 3, or the loot growing. The upper bound guards the int cast below.
            if (sourceLoss < 0L || custodyGain != sourceLoss
                || sourceLoss > Integer.MAX_VALUE) {
                return List.of();
            }
            if (sourceLoss > 0L) {
                // The prototype is a copy with count 1; the amount is carried separately.
                gains.add(new Gain(kind.copyWithCount(1), (int) sourceLoss));
            }
        }
        return List.copyOf(gains);
    }

    private static long count(List<ItemStack> stacks, ItemStack kind) {
        long total = 0L;
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, kind)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    record Gain(ItemStack prototype, int count) {
    }

    record Snapshot(List<ItemStack> loot, List<ItemStack> custody) {
    }
}
