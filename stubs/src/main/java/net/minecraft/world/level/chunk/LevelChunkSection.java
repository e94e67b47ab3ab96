// Stand-in for the game's class (see README: stubs/): a 16x16x16 cube of block states with its 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * useLocks is ignored here; the game takes the container's locked write path only when it is
     * true.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public void recalcBlockCounts() {
        int[] count = {0};
        states.getAll(state -> {
            if (!state.isAir()) count[0]++;
        });
        nonEmptyBlockCount = count[0];
    }

    /** True when some block state of the section matches. */
    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) {
        // Every block is tested here, so the answer is exact; the game tests only its palette,
        // which may still list states no longer placed.
        boolean[] found = {false};
        states.getAll(state -> {
            if (!found[0] && predicate.test(state)) found[0] = true;
        });
        return found[0];
    }

    public void acquire() {
        states.acquire();
    }

    public void release() {
        states.release();
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Fills the 4x4x4 biomes from the resolver, given the section's quart origin. */
    public void fillBiomesFromNoise(ChunkAccess.SampledBiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        PalettedContainer<Holder<Biome>> filled = biomes.copy();
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    filled.set(x, y, z, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
                }
            }
        }
        biomes = filled;
    }
}
