// Stand-in for the game's record (see README: stubs/): makes the block and biome containers of new chunk sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record PalettedContainerFactory(BlockState defaultBlockState, Holder<Biome> defaultBiome) {
    /** Air for blocks; plains (from the registries when present) for biomes. */
    public static PalettedContainerFactory create(RegistryAccess registries) {
        Holder<Biome> plains = (registries == null ? java.util.Optional.<Holder<Biome>>empty() : registries.lookup(Registries.BIOME).flatMap(registry -> registry.get(Biomes.PLAINS)))
                .<Holder<Biome>>map(holder -> holder)
                .orElseGet(() -> Holder.direct(Biome.PLACEHOLDER));
        return new PalettedContainerFactory(Blocks.AIR.defaultBlockState(), plains);
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(16, defaultBlockState);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(4, defaultBiome);
    }
}
