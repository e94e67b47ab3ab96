/*
 * Decides whether a world uses exactly the shipped pack and worldgen setup, so the client can drop
 * experimental-settings prompts and badges for it. Live settings go through matches, which
 * requires acceptsConfig plus an overworld on the DTC v4 generator, stock Nether and End, and
 * optionally the prologue town stem. Saved worlds go through markKnownSummary, which repeats the
 * same shape test on the raw world_gen_settings.dat NBT and records passing summaries in a weak
 * map. hidePackLifecycleBadge only reads that map, so it returns true for a summary only after
 * markKnownSummary has marked it.
 */
package de.calsator.world.port262.client;

import com.mojang.serialization.Lifecycle;

import de.calsator.neofab.zusatz.Zusatz;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.storage.LevelSummary;

/** Limits pack-lifecycle presentation changes to the complete shipped profile. */
public final class ManagedWorldPresentation {
    /**
     * Whitelist of enabled pack ids; any enabled pack outside this set makes acceptsConfig fail.
     */
    private static final Set<String> SHIPPED_PACKS = Set.of(
            "vanilla", "mod_data",
            "mod/b7_butcher:compat/b7_core", "mod/b7_butcher:compat/b7_survival",
            "mod/b7_butcher:compat/b7_gear", "mod/b7_butcher:compat/b7_loot");
    private static final ResourceKey<NoiseGeneratorSettings> DTC_NOISE =
            ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.fromNamespaceAndPath("b7_biomes", "dtc_overworld_v4"));
    private static final Identifier TOWN_ID = Identifier.fromNamespaceAndPath("b7_prologue", "town");
    private static final ResourceKey<LevelStem> TOWN_STEM = ResourceKey.create(Registries.LEVEL_STEM, TOWN_ID);
    private static final ResourceKey<DimensionType> TOWN_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE, TOWN_ID);
    private static final ResourceKey<Biome> TOWN_BIOME = ResourceKey.create(Registries.BIOME, TOWN_ID);
    /**
     * The only accepted dimension key sets: the three stock stems alone, or those plus the town
     * stem; the string sets mirror them for saved NBT keys.
     */
    private static final Set<ResourceKey<LevelStem>> STEMS_WITH_TOWN = Set.of(
            LevelStem.OVERWORLD, LevelStem.NETHER, LevelStem.END, TOWN_STEM);
    private static final Set<String> STEM_NAMES_WITH_TOWN = Set.of(
            "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end", "b7_prologue:town");
    private static final Set<ResourceKey<LevelStem>> STEMS =
            Set.of(LevelStem.OVERWORLD, LevelStem.NETHER, LevelStem.END);
    private static final Set<String> STEM_NAMES = Set.of(
            "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    /**
     * Weak keys let a summary fall out once nothing else holds it; the synchronized wrapper guards
     * the WeakHashMap against concurrent put and lookup.
     */
    private static final Map<LevelSummary, Boolean> MANAGED_SUMMARIES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * 512 << 10 = 524288 bytes, used both as the on-disk size limit and as the NBT reader's
     * accounting budget.
     */
    private static final long MAX_WORLDGEN_NBT = 512L << 10;

    private ManagedWorldPresentation() {
    }

    /**
     * Requires non-experimental feature flags, vanilla enabled, and every enabled pack in
     * SHIPPED_PACKS; for example vanilla plus mod_data passes, while vanilla plus any unlisted
     * pack fails, and null data is rejected.
     */
    public static boolean acceptsConfig(WorldDataConfiguration data) {
        return data != null && !FeatureFlags.isExperimental(data.enabledFeatures())
                && data.dataPacks().getEnabled().contains("vanilla")
                && SHIPPED_PACKS.containsAll(data.dataPacks().getEnabled());
    }

    public static boolean matches(WorldDimensions dimensions, WorldDataConfiguration data) {
        if (!acceptsConfig(data)) return false;
        Map<ResourceKey<LevelStem>, LevelStem> all = dimensions.dimensions();
        // The key set must equal STEMS exactly, or equal STEMS_WITH_TOWN with a town stem that
        // passes shippedTown; any extra or missing stem rejects.
        if (!all.keySet().equals(STEMS) && (!all.keySet().equals(STEMS_WITH_TOWN)
                || !shippedTown(all.get(TOWN_STEM)))) return false;
        // Both accepted key sets contain the overworld, so this lookup cannot return null.
        LevelStem overworld = all.get(LevelStem.OVERWORLD);
        // standard runs before each biome-source cast, so the Nether and End generators are
        // already known to be plain NoiseBasedChunkGenerator instances.
        return overworld.type().is(BuiltinDimensionTypes.OVERWORLD)
                && overworld.generator() instanceof DtcV4ChunkGenerator generator
                && generator.getBiomeSource() instanceof DtcV4BiomeSource
                && generator.generatorSettings().is(DTC_NOISE)
                && standard(all.get(LevelStem.NETHER), BuiltinDimensionTypes.NETHER, NoiseGeneratorSettings.NETHER)
                && all.get(LevelStem.NETHER).generator().getBiomeSource() instanceof MultiNoiseBiomeSource nether
                && nether.stable(MultiNoiseBiomeSourceParameterLists.NETHER)
                && standard(all.get(LevelStem.END), BuiltinDimensionTypes.END, NoiseGeneratorSettings.END)
                && all.get(LevelStem.END).generator().getBiomeSource() instanceof TheEndBiomeSource;
    }

    /**
     * The town stem needs the town dimension type, a generator whose data-fixer type name equals
     * the town id, and a fixed biome source holding exactly one biome, the town biome.
     */
    private static boolean shippedTown(LevelStem town) {
        if (!town.type().is(TOWN_TYPE)
                || town.generator().getTypeNameForDataFixer().filter(TOWN_ID::equals).isEmpty()
                || !(town.generator().getBiomeSource() instanceof FixedBiomeSource fixed)) return false;
        Set<Holder<Biome>> biomes = fixed.possibleBiomes();
        return biomes.size() == 1 && biomes.iterator().next().is(TOWN_BIOME);
    }

    private static boolean standard(LevelStem stem, ResourceKey<DimensionType> type,
            ResourceKey<NoiseGeneratorSettings> settings) {
        // Exact class comparison rejects subclasses of NoiseBasedChunkGenerator as well as
        // unrelated generators.
        return stem.type().is(type) && stem.generator().getClass() == NoiseBasedChunkGenerator.class
                && ((NoiseBasedChunkGenerator) stem.generator()).generatorSettings().is(settings);
    }

    /** Classifies one already-parsed summary from its fixed pack profile and its saved world-gen settings. */
    public static void markKnownSummary(LevelSummary summary, Path worldDirectory) {
        // Leaves the summary unmarked when it is null, lacks settings, is flagged experimental,
        // needs conversion or file fixing, is locked, has a lifecycle other than experimental, or
        // fails acceptsConfig.
        if (summary == null || summary.getSettings() == null || summary.isExperimental()
                || summary.requiresManualConversion() || summary.requiresFileFixing()
                || summary.isLocked() || Zusatz.getLifecycle(summary.getSettings()) != Lifecycle.experimental()
                || !acceptsConfig(summary.getSettings().dataConfiguration())) return;
        // The disk read runs only after all in-memory checks pass.
        if (!matchesSavedDimensions(worldDirectory)) return;
        MANAGED_SUMMARIES.put(summary, Boolean.TRUE);
    }

    /** Suppresses only the pack badge for already verified summaries. */
    public static boolean hidePackLifecycleBadge(LevelSummary summary) {
        return MANAGED_SUMMARIES.containsKey(summary);
    }

    private static boolean matchesSavedDimensions(Path world) {
        Path store = world.resolve("data").resolve("minecraft").resolve("world_gen_settings.dat");
        try {
            // Rejects a missing file, a symlink, a file over the cap, or a path whose real
            // location differs from its normalized absolute form, which catches links in parent
            // directories.
            if (!Files.isRegularFile(store, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(store) > MAX_WORLDGEN_NBT
                    || !store.toRealPath().equals(store.toAbsolutePath().normalize())) return false;
            // The accounter enforces the same cap while decompressing, so a small file that
            // inflates past 512 KiB throws and is treated as no match.
            CompoundTag root = NbtIo.readCompressed(store, NbtAccounter.create(MAX_WORLDGEN_NBT))
                    .getCompoundOrEmpty("data");
            // Saved worlds with legacy customized options are excluded, like the
            // isOldCustomizedWorld checks on live settings.
            if (root.contains("legacy_custom_options")) return false;
            CompoundTag dimensions = root.getCompoundOrEmpty("dimensions");
            // Same key-set rule as matches, applied to the saved NBT key strings.
            if (!dimensions.keySet().equals(STEM_NAMES) && (!dimensions.keySet().equals(STEM_NAMES_WITH_TOWN)
                    || !shippedSavedTown(dimensions.getCompoundOrEmpty("b7_prologue:town")))) return false;
            CompoundTag over = dimensions.getCompoundOrEmpty("minecraft:overworld");
            CompoundTag og = over.getCompoundOrEmpty("generator");
            // Absent fields default to the empty string, so a missing value fails its equality
            // test instead of throwing.
            return over.getStringOr("type", "").equals("minecraft:overworld")
                    && og.getStringOr("type", "").equals("b7_biomes:overworld_noise_v4")
                    && og.getStringOr("settings", "").equals("b7_biomes:dtc_overworld_v4")
                    && og.getCompoundOrEmpty("biome_source").getStringOr("type", "").equals("b7_biomes:macro_regions_v4")
                    && standardSaved(dimensions, "minecraft:the_nether", "minecraft:nether", "minecraft:multi_noise", "minecraft:nether")
                    && standardSaved(dimensions, "minecraft:the_end", "minecraft:end", "minecraft:the_end", "");
        } catch (IOException | RuntimeException exception) {
            // Any read or parse failure leaves the world unclassified.
            return false;
        }
    }

    private static boolean shippedSavedTown(CompoundTag track) {
        CompoundTag generator = track.getCompoundOrEmpty("generator");
        CompoundTag biome = generator.getCompoundOrEmpty("biome_source");
        // Saved form of shippedTown: the dimension type, generator type and fixed biome must all
        // name the town id.
        return track.getStringOr("type", "").equals("b7_prologue:town")
                && generator.getStringOr("type", "").equals("b7_prologue:town")
                && biome.getStringOr("type", "").equals("minecraft:fixed")
                && biome.getStringOr("biome", "").equals("b7_prologue:town");
    }

    /**
     * Checks one stock saved stem: its dimension type equals its key, its generator is
     * minecraft:noise with the given settings, and its biome source has the given type and preset.
     * The End passes an empty preset, which only the absent-field default matches.
     */
    private static boolean standardSaved(CompoundTag dimensions, String track,
            String type, String generatorType, String preset) {
        CompoundTag data = dimensions.getCompoundOrEmpty(track);
        CompoundTag generator = data.getCompoundOrEmpty("generator");
        CompoundTag biome = generator.getCompoundOrEmpty("biome_source");
        return data.getStringOr("type", "").equals(track)
                && generator.getStringOr("type", "").equals("minecraft:noise")
                && generator.getStringOr("settings", "").equals(type)
                && biome.getStringOr("type", "").equals(generatorType)
                && biome.getStringOr("preset", "").equals(preset);
    }
}
