package de.quavero.settlements.runtime.mixin.v9;

import java.nio.file.Path;

import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives access to the root folder of a path-based pack.
 */
@Mixin(PathPackResources.class)
public interface V9PathPackResourcesAccessor {
    @Accessor("root")
    Path dtcSettlements$v9Root();
}
