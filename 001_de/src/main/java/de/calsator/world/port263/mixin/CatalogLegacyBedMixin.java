/*
 * Intercepts the catalog loader's exact-frame NBT reader and replaces its returned compound tag
 * with whatever LegacyBedStructureNbt.forCatalogValidation produces for that tag and its resource
 * path.
 */
package de.calsator.world.port263.mixin;

import com.ixnovik.cities.catalog.CatalogLoader;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.calsator.world.port263.LegacyBedStructureNbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * remap = false stops Mixin from remapping member names on this target, so the method descriptor
 * below must match the loader class exactly as written.
 */
@Mixin(value = CatalogLoader.class, remap = false)
public abstract class CatalogLegacyBedMixin
{
    // Every NBT tag read by the catalog loader passes through the legacy bed structure check.
    @ModifyReturnValue(method = "readExactNbtFrame([BLnet/minecraft/resources/Identifier;)Lnet/minecraft/nbt/CompoundTag;",
            at = @At("RETURN"), require = 1)
    private static CompoundTag b7$legacyBedSchema(CompoundTag tag, byte[] bytes, Identifier path)
    {
        // The value returned here becomes the loader's result, and require = 1 makes Mixin fail at
        // load if no injection point is found.
        return LegacyBedStructureNbt.forCatalogValidation(tag, path);
    }
}
