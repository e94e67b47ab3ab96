package de.quavero.settlements.runtime.mixin;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.PatchedDataComponentMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives the vending sale scope the patch object of a component map; a replaced patch means the
 * stack's components changed.
 */
@Mixin(PatchedDataComponentMap.class)
public interface VendingPatchProofAccessor {
    @Accessor("patch")
    Reference2ObjectMap<DataComponentType<?>, Optional<?>> dtcVendingPatch();
}
