/*
 * Declares deferred registrations for two biome-source codecs and two chunk-generator codecs under
 * the mod namespace. The holders are static fields, so the entries are queued when the class
 * initialises. register must then run during mod construction so both registers are attached to
 * the mod bus. Each codec is supplied lazily through a lambda.
 */
package de.quavero.dtc.biomes;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.quavero.dtc.biomes.worldgen.DtcMacroBiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcOverworldChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class DtcBiomeRegistries
{
    /**
     * There is one deferred register per target registry, and each accepts entries only for its
     * own registry.
     */
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(BuiltInRegistries.BIOME_SOURCE, DtcBiomes.MOD_ID);

    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(BuiltInRegistries.CHUNK_GENERATOR, DtcBiomes.MOD_ID);

    /**
     * Registered as b7_biomes:macro_regions. That id is the type name data-driven dimension
     * definitions use to select this codec.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<DtcMacroBiomeSource>>
            MACRO_REGIONS = BIOME_SOURCES.register("macro_regions", () -> DtcMacroBiomeSource.CODEC);

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DtcOverworldChunkGenerator>>
            OVERWORLD_NOISE = CHUNK_GENERATORS.register("overworld_noise", () -> DtcOverworldChunkGenerator.CODEC);

    /**
     * The v4 source and generator sit beside the earlier pair under distinct ids, so data can
     * select either set.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<DtcV4BiomeSource>>
            MACRO_REGIONS_V4 = BIOME_SOURCES.register("macro_regions_v4", () -> DtcV4BiomeSource.CODEC);

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DtcV4ChunkGenerator>>
            OVERWORLD_NOISE_V4 = CHUNK_GENERATORS.register("overworld_noise_v4", () -> DtcV4ChunkGenerator.CODEC);

    private DtcBiomeRegistries()
    {
    }

    /**
     * Entries declared in the fields above reach their registries only after both registers are
     * attached here.
     */
    public static void register(final IEventBus modBus)
    {
        BIOME_SOURCES.register(modBus);
        CHUNK_GENERATORS.register(modBus);
    }
}
