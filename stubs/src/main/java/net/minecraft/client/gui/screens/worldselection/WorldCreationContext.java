// Stand-in for the game's class (see README: stubs/): the settings a new world is created from.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public record WorldCreationContext(WorldOptions options, Registry<LevelStem> datapackDimensions,
        WorldDimensions selectedDimensions, RegistryAccess worldgenLoadContext,
        WorldDataConfiguration dataConfiguration) {
}
