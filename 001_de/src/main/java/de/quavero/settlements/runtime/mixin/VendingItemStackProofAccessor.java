package de.quavero.settlements.runtime.mixin;

import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives the vending sale scope the raw count and component map of a stack, so it can prove that a
 * sold stack was not changed in place.
 */
@Mixin(ItemStack.class)
public interface VendingItemStackProofAccessor {
    @Accessor("count")
    int dtcVendingCount();

    @Accessor("components")
    PatchedDataComponentMap dtcVendingComponents();
}
