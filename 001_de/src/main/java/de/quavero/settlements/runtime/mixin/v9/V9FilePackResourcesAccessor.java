/*
 * Gives read access to a FilePackResources' shared zip access object and its path prefix string
 * through Mixin-generated getters.
 */
package de.quavero.settlements.runtime.mixin.v9;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FilePackResources.class)
public interface V9FilePackResourcesAccessor {
    @Accessor("zipFileAccess")
    FilePackResources.SharedZipFileAccess dtcSettlements$v9ZipFileAccess();

    @Accessor("prefix")
    String dtcSettlements$v9Prefix();
}
