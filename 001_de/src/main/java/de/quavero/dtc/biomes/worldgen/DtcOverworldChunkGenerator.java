/*
 * Wraps the vanilla noise-based Overworld generator so that it accepts only a DtcMacroBiomeSource.
 * The generator binds that source to the level seed before structure state is built. The
 * constructor rejects any other biome source, and createState forwards to the parent only after
 * bindSeed has run. Land lookups made after createState therefore find a binding.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Noise-based Overworld generator that requires the DTC macro biome source and binds it to the level seed. */
public final class DtcOverworldChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * Encodes the biome source as biome_source and the noise settings as settings; decoding goes
     * through the checking constructor.
     */
    public static final MapCodec<DtcOverworldChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.macroBiomeSource),
                    NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
            ).apply(instance, DtcOverworldChunkGenerator::new));

    private final DtcMacroBiomeSource macroBiomeSource;

    public DtcOverworldChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        // The check runs as the super call's argument, so a wrong biome source fails before the
        // parent constructor runs, and the cast below cannot fail after it.
        super(requireMacroSource(biomeSource), settings);
        this.macroBiomeSource = (DtcMacroBiomeSource) biomeSource;
    }

    public DtcMacroBiomeSource macroBiomeSource() {
        return macroBiomeSource;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return DtcBiomeRegistries.OVERWORLD_NOISE.get();
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets,
            RandomState randomState,
            long levelSeed) {
        // Binding comes first: a repeat createState with the same seed leaves the source as is,
        // while a different seed throws before any structure state is created.
        macroBiomeSource.bindSeed(levelSeed);
        return super.createState(structureSets, randomState, levelSeed);
    }

    private static DtcMacroBiomeSource requireMacroSource(BiomeSource biomeSource) {
        if (biomeSource instanceof DtcMacroBiomeSource macroSource) {
            return macroSource;
        }
        throw new IllegalArgumentException("DTC Overworld generator requires b7_biomes:macro_regions");
    }
}
