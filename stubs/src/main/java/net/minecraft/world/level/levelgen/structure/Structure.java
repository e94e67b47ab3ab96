// Stand-in for the game's class (see README: stubs/): a structure type with its settings; its generation is
// not modelled (findGenerationPoint yields nothing unless a subclass says otherwise).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** Written as {"type": id, ...}; structure types are not registered here, so this codec only fails. */
    public static final Codec<Structure> DIRECT_CODEC = Codec.STRING.dispatch("type",
            structure -> structure.getClass().getSimpleName(),
            type -> { throw new IllegalArgumentException("No structure types are registered: " + type); });

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() {
        return settings.spawnOverrides();
    }

    public TerrainAdjustment terrainAdaptation() {
        return settings.terrainAdaptation();
    }

    /** Spawn overrides are kept in memory but not read from or written to JSON here. */
    public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides,
            GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
        /**
         * An unknown step name makes valueOf throw out of decoding, and an unknown
         * terrain_adaptation throws from byName the same way, unlike the game's enum codecs, which
         * return a decode error instead.
         */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Biome.LIST_CODEC.fieldOf("biomes")
                        .forGetter(StructureSettings::biomes),
                Codec.STRING.xmap(name -> GenerationStep.Decoration.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                        step -> step.name().toLowerCase(java.util.Locale.ROOT)).fieldOf("step")
                        .forGetter(StructureSettings::step),
                Codec.STRING.xmap(TerrainAdjustment::byName, TerrainAdjustment::getSerializedName)
                        .optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                        .forGetter(StructureSettings::terrainAdaptation)
        ).apply(instance, (biomes, step, adaptation) -> new StructureSettings(biomes, Map.of(), step, adaptation)));
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor) {
    }
}
