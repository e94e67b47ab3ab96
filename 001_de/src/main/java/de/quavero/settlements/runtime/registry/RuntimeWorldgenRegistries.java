/*
 * Registers the mod's worldgen codecs under the b7_settlements namespace. Five deferred registers,
 * one per registry kind, each receive named entries whose suppliers hand back a codec held on the
 * target class. The holder constants are built during class initialisation, so every entry is
 * queued before register attaches the five registers to the mod event bus. The codec fields are
 * read only when a supplier is invoked.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.world.StructureModifier;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.compat.AddDtcBiomesStructureModifier;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.quavero.settlements.runtime.worldgen.compat.WallAttachedEntityAnchorProcessor;
import de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

public final class RuntimeWorldgenRegistries {
    /**
     * All five registers share one namespace, so every entry below is keyed as b7_settlements plus
     * its registered name. Changing the namespace or a name changes the key that data files must
     * use to find the codec.
     */
    public static final DeferredRegister<MapCodec<? extends StructurePlacement>> STRUCTURE_PLACEMENT_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PLACEMENT, "b7_settlements");
    public static final DeferredRegister<MapCodec<? extends StructureProcessor>> STRUCTURE_PROCESSORS =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PROCESSOR, "b7_settlements");
    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(BuiltInRegistries.BIOME_SOURCE, "b7_settlements");
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(BuiltInRegistries.CHUNK_GENERATOR, "b7_settlements");
    /**
     * Unlike the other four, this register targets the NeoForgeRegistries structure-modifier
     * serializer registry rather than a BuiltInRegistries one.
     */
    public static final DeferredRegister<MapCodec<? extends StructureModifier>> STRUCTURE_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.STRUCTURE_MODIFIER_SERIALIZERS, "b7_settlements");

    /**
     * Each holder is typed by its registry's wildcard codec type and by the concrete codec type,
     * so callers get the specific codec back without a cast.
     */
    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<CityAwareRandomSpreadStructurePlacement>>
            CITY_AWARE_RANDOM_SPREAD = STRUCTURE_PLACEMENT_TYPES.register(
            "city_aware_random_spread", () -> CityAwareRandomSpreadStructurePlacement.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<FoundationSupportProcessor>>
            FOUNDATION_SUPPORT = STRUCTURE_PROCESSORS.register(
            "foundation_support", () -> FoundationSupportProcessor.MAP_CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<WallAttachedEntityAnchorProcessor>>
            WALL_ATTACHED_ENTITY_ANCHOR = STRUCTURE_PROCESSORS.register(
            "wall_attached_entity_anchor", () -> WallAttachedEntityAnchorProcessor.MAP_CODEC);

    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<DtcMacroBiomeSource>>
            MACRO_ZONE_BIOME_SOURCE = BIOME_SOURCES.register(
            "macro_zones", () -> DtcMacroBiomeSource.CODEC);

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DtcCityWorldV10ChunkGenerator>>
            CITY_WORLD_V10_CHUNK_GENERATOR = CHUNK_GENERATORS.register(
            "city_world_v10_noise_v1", () -> DtcCityWorldV10ChunkGenerator.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructureModifier>, MapCodec<AddDtcBiomesStructureModifier>>
            ADD_DTC_BIOMES = STRUCTURE_MODIFIERS.register(
            "add_dtc_biomes", () -> AddDtcBiomesStructureModifier.CODEC);

    /**
     * The private constructor keeps the class from being instantiated; it only exposes static
     * registers, holders and register.
     */
    private RuntimeWorldgenRegistries() {
    }

    /**
     * Attaches the five registers to the given bus in declaration order. Calling it triggers class
     * initialisation first, so all six holders above already exist by the time any register is
     * attached.
     */
    public static void register(IEventBus modEventBus) {
        STRUCTURE_PLACEMENT_TYPES.register(modEventBus);
        STRUCTURE_PROCESSORS.register(modEventBus);
        BIOME_SOURCES.register(modEventBus);
        CHUNK_GENERATORS.register(modEventBus);
        STRUCTURE_MODIFIERS.register(modEventBus);
    }
}
