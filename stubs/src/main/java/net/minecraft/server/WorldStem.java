// Stand-in for the game's record (see README: stubs/): what a world is opened with.
package net.minecraft.server;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelDataAndDimensions;

public record WorldStem(ResourceManager resourceManager, ReloadableServerResources dataPackResources,
                        LayeredRegistryAccess<RegistryLayer> registries,
                        LevelDataAndDimensions.WorldDataAndGenSettings worldDataAndGenSettings) {
}
