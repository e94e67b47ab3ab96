/*
 * Passes each CompoundTag returned by CatalogLoader's readExactNbtFrame through
 * LegacyBedStructureNbt.forCatalogValidation, together with the template id.
 */
package de.calsator.world.port262.mixin;

import com.ixnovik.cities.catalog.CatalogLoader;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.calsator.world.port262.LegacyBedStructureNbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = CatalogLoader.class, remap = false)
public abstract class CatalogLegacyBedMixin {
    /**
     * require = 1 makes mixin application fail if this target method is not found; the original
     * return value comes first, followed by the target's own arguments.
     */
    @ModifyReturnValue(method = "readExactNbtFrame([BLnet/minecraft/resources/Identifier;)Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), require = 1)
    private static CompoundTag b7$legacyBedSchema(
        CompoundTag tag,
        byte[] payload,
        Identifier templateId
    ) {
        return LegacyBedStructureNbt.forCatalogValidation(tag, templateId);
    }
}
