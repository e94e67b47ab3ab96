/*
 * Reads a FixedPathPackResources' list of root paths and its per-PackType path lists through
 * Mixin-generated getters, giving callers the directories the pack resolves resources from.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.FixedPathPackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FixedPathPackResources.class)
public interface V9VanillaPackResourcesAccessor {
    @Accessor("rootPaths")
    List<Path> dtcSettlements$v9RootPaths();

    @Accessor("pathsForType")
    Map<PackType, List<Path>> dtcSettlements$v9PathsForType();
}
