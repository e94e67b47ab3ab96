// Stand-in for the core mod b7_core (see README: stubs/): quality tiers on damageable items. A tier
// is stored in b7_core:tool_tier, scales the item's durability and, for brawling weapons, sets the
// swing cycle.
package de.morau.dtccore.tier;

import de.morau.dtccore.item.TieredBrawlingItem;
import de.morau.dtccore.registry.ModDataComponents;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.SwingAnimationType;

public final class TieredToolSystem {
    private TieredToolSystem() {
    }

    /** Present for items that take a tier: every damageable item. */
    public static Optional<Item> resolve(Item item) {
        return item != null && new ItemStack(item).getMaxDamage() > 0 ? Optional.of(item) : Optional.empty();
    }

    public static Optional<Item> resolve(ItemStack stack) {
        return stack == null || stack.isEmpty() ? Optional.empty() : resolve(stack.getItem());
    }

    /** Sets tier 1..6 (0 clears it) with the matching durability and, for brawling items, swing cycle. */
    public static void setTier(ItemStack stack, int tier) {
        if (resolve(stack).isEmpty()) {
            return;
        }
        if (tier == 0) {
            stack.remove(ModDataComponents.TOOL_TIER.get());
            return;
        }
        ToolTier toolTier = ToolTier.byNumber(tier);
        stack.set(ModDataComponents.TOOL_TIER.get(), tier);
        int base = stack.getPrototype().getOrDefault(DataComponents.MAX_DAMAGE, 0);
        if (base > 0) {
            stack.set(DataComponents.MAX_DAMAGE, Math.max(1, (int) Math.round(base * toolTier.durabilityMultiplier())));
        }
        if ((Object) stack.getItem() instanceof TieredBrawlingItem) {
            stack.set(DataComponents.ATTACK_ANIMATION,
                    new SwingAnimation(SwingAnimationType.NONE, brawlingCycleTicks(stack, toolTier)));
        }
    }

    /** Ticks of one swing: 12 at tier 1, one tick less per tier. */
    public static int brawlingCycleTicks(ItemStack stack, ToolTier tier) {
        return Math.max(4, 13 - tier.number());
    }

    /** Rewrites brawling weapons whose swing cycle no longer matches their tier; returns the count. */
    public static int normalizeLegacyBrawlingInventory(ServerPlayer player) {
        int changed = 0;
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || !((Object) stack.getItem() instanceof TieredBrawlingItem)) {
                continue;
            }
            int tier = stack.getOrDefault(ModDataComponents.TOOL_TIER.get(), 0);
            if (tier < 1 || tier > 6) {
                continue;
            }
            SwingAnimation expected = new SwingAnimation(SwingAnimationType.NONE,
                    brawlingCycleTicks(stack, ToolTier.byNumber(tier)));
            if (!expected.equals(stack.get(DataComponents.ATTACK_ANIMATION))) {
                stack.set(DataComponents.ATTACK_ANIMATION, expected);
                changed++;
            }
        }
        return changed;
    }
}
