// Stand-in for the game's class (see README: stubs/): a generator that fills chunks from the settings' final
// density (solid where positive, the default fluid below sea level, air above) and caps them with a simple surface.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(instance, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    private BlockState stateAt(int x, int y, int z) {
        NoiseGeneratorSettings value = settings.value();
        // Density comes straight from the settings' router at this one block, and the random state
        // goes unused; the game samples the seeded router held by RandomState over interpolated
        // noise cells and asks the aquifer for fluids.
        double density = value.noiseRouter().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z));
        if (density > 0.0) return value.defaultBlock();
        return y < value.seaLevel() ? value.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunk.getPos().getMinBlockX() + x;
                int worldZ = chunk.getPos().getMinBlockZ() + z;
                for (int y = noise.minY(); y < noise.minY() + noise.height(); y++) {
                    BlockState state = stateAt(worldX, y, worldZ);
                    if (!state.isAir()) chunk.setBlockState(pos.set(worldX, y, worldZ), state, 0);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The same fill as fillFromNoise, for callers that go through the region-aware entry. */
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion region,
            Set<Holder<Biome>> availableBiomes) {
        return fillFromNoise(blender, randomState, structureManager, chunk);
    }

    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, Blender blender, Object unused) {
        // The context, random state, biome manager and blender go unused here; the game runs the
        // random state's surface system with the settings' surface rules.
        new SurfaceSystem(settings.value().defaultBlock(), getSeaLevel()).buildSurface(chunk);
    }

    /** Carving is not modelled. */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk) {
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    /** The first Y above the highest block the heightmap type counts. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        for (int y = noise.minY() + noise.height() - 1; y >= noise.minY(); y--) {
            if (type.isOpaque().test(stateAt(x, y, z))) return y + 1;
        }
        return noise.minY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        BlockState[] states = new BlockState[noise.height()];
        for (int i = 0; i < states.length; i++) states[i] = stateAt(x, noise.minY() + i, z);
        return new NoiseColumn(noise.minY(), states);
    }
}
