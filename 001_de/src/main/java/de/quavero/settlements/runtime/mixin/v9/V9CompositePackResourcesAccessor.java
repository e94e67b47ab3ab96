/*
 * Exposes two private fields of OverlayedPackResources through Mixin-generated getters: the
 * primary pack's metadata resources and the list of stacked pack resources.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.util.List;

import net.minecraft.server.packs.OverlayedPackResources;
import net.minecraft.server.packs.PackMetadataResources;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(OverlayedPackResources.class)
public interface V9CompositePackResourcesAccessor {
    @Accessor("primaryPackMetadataResources")
    PackMetadataResources dtcSettlements$v9PrimaryPackResources();

    @Accessor("packResourcesStack")
    List<PackResources> dtcSettlements$v9PackResourcesStack();
}
