/*
 * Runs noise-based terrain generation locked to one generator version and one preset, and requires
 * a DtcMacroBiomeSource as its biome source. createState binds the world seed into that biome
 * source once, before the superclass builds the structure state. createStructures refuses to run
 * until a pilot policy is published, runs the normal structure starts, then invalidates starts
 * that touch the policy's effect envelope. applyBiomeDecoration can suppress all features for a
 * chunk, or add phase-four decor after the normal decoration. SemanticDescriptor turns generator
 * and biome-source identity into a canonical text and hashes it into one root string.
 */
package de.quavero.settlements.runtime.worldgen.biome.source;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorWorldgen;
import de.quavero.settlements.runtime.worldgen.v10.CityWorldV10Versions;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotPolicyUnavailableException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;
import de.quavero.settlements.runtime.worldgen.v9.facts.V10PilotRegionAuthority;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Terrain noise and feature placement come from NoiseBasedChunkGenerator; this subclass only adds
 * the seed binding, the policy gates and the structure filtering.
 */
public final class DtcCityWorldV10ChunkGenerator extends NoiseBasedChunkGenerator {
    public static final int GENERATOR_VERSION = 10;
    public static final String GENERATOR_ID = "b7_settlements:city_world_v10_noise_v1";

    /**
     * An invalid preset fails decoding with a DataResult error, not an exception. The constructor
     * checks the same literal, so decoded and hand-built generators accept exactly one preset.
     */
    private static final Codec<String> PRESET_CODEC = Codec.STRING.validate(value ->
        "dtc:dtc_city_normal".equals(value)
            ? DataResult.success(value)
            : DataResult.error(() -> "unsupported city-world-v10 preset identity"));
    /**
     * generator_version uses intRange(10, 10), so only 10 decodes. A biome_source of another type
     * passes decoding but then reaches requireMacroSource, which throws IllegalArgumentException
     * instead of returning a DataResult error.
     */
    public static final MapCodec<DtcCityWorldV10ChunkGenerator> CODEC =
        RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source")
                .forGetter(generator -> generator.macroBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings")
                .forGetter(NoiseBasedChunkGenerator::generatorSettings),
            Codec.intRange(GENERATOR_VERSION, GENERATOR_VERSION).fieldOf("generator_version")
                .forGetter(DtcCityWorldV10ChunkGenerator::generatorVersion),
            PRESET_CODEC.fieldOf("preset_id")
                .forGetter(DtcCityWorldV10ChunkGenerator::presetId)
        ).apply(instance, DtcCityWorldV10ChunkGenerator::new));

    /**
     * This is the same object handed to the superclass, kept with its concrete type so seed
     * binding and descriptors reach it without casting.
     */
    private final DtcMacroBiomeSource macroBiomeSource;
    private final int generatorVersion;
    private final String presetId;
    /**
     * Written only in createState under the instance lock, and read only when worldSeedBound is
     * true; the separate flag lets seed 0 count as a real binding.
     */
    private long boundWorldSeed;
    private boolean worldSeedBound;

    public DtcCityWorldV10ChunkGenerator(
        BiomeSource biomeSource,
        Holder<NoiseGeneratorSettings> settings
    ) {
        // Fills in the only accepted version and preset, so this constructor fails only on a wrong
        // biome source.
        this(biomeSource, settings, GENERATOR_VERSION, "dtc:dtc_city_normal");
    }

    private DtcCityWorldV10ChunkGenerator(
        BiomeSource biomeSource,
        Holder<NoiseGeneratorSettings> settings,
        int generatorVersion,
        String presetId
    ) {
        // requireMacroSource runs as a super argument, so a wrong biome source is rejected before
        // the superclass is built.
        super(requireMacroSource(biomeSource), settings);
        if (generatorVersion != GENERATOR_VERSION) {
            throw new IllegalArgumentException("unsupported city-world-v10 generator version");
        }
        if (!"dtc:dtc_city_normal".equals(presetId)) {
            throw new IllegalArgumentException("unsupported city-world-v10 preset identity");
        }
        this.macroBiomeSource = (DtcMacroBiomeSource) biomeSource;
        this.generatorVersion = generatorVersion;
        this.presetId = presetId;
    }

    public int generatorVersion() {
        return generatorVersion;
    }

    public String presetId() {
        return presetId;
    }

    public SemanticDescriptor semanticDescriptor() {
        // Only registry-keyed settings have a key; inline settings make this throw
        // IllegalStateException. The key's identifier text becomes part of the hashed descriptor
        // root.
        String settingsId = generatorSettings().unwrapKey()
            .map(key -> key.identifier().toString())
            .orElseThrow(() -> new IllegalStateException(
                "city-world-v10 noise settings must be registry-keyed"));
        return new SemanticDescriptor(GENERATOR_ID, generatorVersion, presetId,
            CityWorldV10Versions.SEMANTIC_ROOT, settingsId, macroBiomeSource.semanticDescriptor());
    }

    public Optional<ZoneLayoutSnapshot> boundZoneLayoutSnapshot() {
        return macroBiomeSource.boundSnapshot();
    }

    public OptionalLong boundWorldSeed() {
        // Reads the seed held by the macro biome source, not this class's boundWorldSeed field.
        return macroBiomeSource.boundSeed();
    }

    public DtcMacroBiomeSource macroBiomeSource() {
        return macroBiomeSource;
    }

    public Optional<V10PilotRegionPolicy.Ready> boundPilotPolicy() {
        return V10PilotRegionAuthority.boundPilotPolicy(this);
    }

    @Override
    public void applyBiomeDecoration(
        WorldGenLevel level,
        ChunkAccess chunk,
        StructureManager structureManager
    ) {
        // try-with-resources closes the access after vanilla decoration and decor finish, and also
        // when either throws. When features are suppressed, the chunk gets neither vanilla
        // features nor phase-four decor.
        try (V10PilotRegionAuthority.DecorationAccess access =
                 V10PilotRegionAuthority.openDecorationSource(this, level, chunk)) {
            if (access.suppressesFeatures()) return;
            super.applyBiomeDecoration(level, chunk, structureManager);
            // Phase-four decor needs a WorldGenRegion; other WorldGenLevel implementations get
            // only vanilla decoration.
            if (level instanceof WorldGenRegion region) {
                PhaseFourDecorWorldgen.place(region, chunk, this, structureManager);
            }
        }
    }

    /**
     * STRUCTURE_STARTS stage interceptor.
     *
     * Runs the normal structure placement via {@code super.createStructures},
     * then replaces every valid start stored in this chunk whose bounding box
     * intersects the structure-effect envelope with
     * {@link StructureStart#INVALID_START}.
     */
    @Override
    public void createStructures(
        RegistryAccess registryAccess,
        ChunkGeneratorStructureState state,
        StructureManager structureManager,
        ChunkAccess centerChunk,
        StructureTemplateManager structureTemplateManager,
        ResourceKey<Level> level
    ) {
        // Fails before any placement, so a chunk never gets structure starts that were not
        // filtered by a policy.
        if (!V10PilotRegionAuthority.hasPublishedPolicy(this)) {
            throw new V10PilotPolicyUnavailableException(
                V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                "V10 worldgen cannot run before level-bound policy publication");
        }
        // Checked here because state.getLevelSeed() and centerChunk are used immediately below.
        if (state == null || structureManager == null || centerChunk == null) {
            throw new V10PilotPolicyUnavailableException(
                V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                "V10 STRUCTURE_STARTS requires complete engine inputs");
        }
        try (V10PilotRegionAuthority.StructureAccess access =
                 V10PilotRegionAuthority.openStructureSource(
                     this, level, state.getLevelSeed(), centerChunk)) {
            super.createStructures(registryAccess, state, structureManager, centerChunk,
                structureTemplateManager, level);
            // The loop runs over a copy, so the writes setStartForStructure makes to the chunk's
            // starts do not touch the map being iterated. The LinkedHashMap keeps the chunk's own
            // order.
            Map<Structure, StructureStart>
                starts = new LinkedHashMap<>(centerChunk.getAllStarts());
            // The bottom section of the chunk is the position that setStartForStructure is given
            // for every replaced start.
            SectionPos section =
                SectionPos.bottomOf(centerChunk);
            for (var entry : starts.entrySet()) {
                StructureStart start = entry.getValue();
                // A valid start whose bounding box meets the envelope becomes INVALID_START, and
                // the structure stays recorded as an invalid start for this chunk. Null starts,
                // already-invalid starts and starts outside the envelope are left unchanged.
                if (start != null && start.isValid()
                    && access.intersectsEffectEnvelope(start.getBoundingBox())) {
                    structureManager.setStartForStructure(
                        section, entry.getKey(), StructureStart.INVALID_START, centerChunk);
                }
            }
        }
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        // The codec is taken from the runtime registry entry rather than from the CODEC field.
        return RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.get();
    }

    @Override
    public ChunkGeneratorStructureState createState(
        HolderLookup<StructureSet>
            structureSets,
        RandomState randomState,
        long levelSeed
    ) {
        // The lock makes the seed check and the binding atomic across threads. For example, a
        // first call with seed 42 binds it, a repeat with 42 binds it again, and a later call with
        // 7 throws before bindSeed is reached.
        synchronized (this) {
            if (worldSeedBound && boundWorldSeed != levelSeed) {
                throw new IllegalStateException(
                    "city-world-v10 generator cannot change its world seed");
            }
            macroBiomeSource.bindSeed(levelSeed);
            boundWorldSeed = levelSeed;
            worldSeedBound = true;
        }
        // The vanilla state is built outside the lock, after the seed is bound, so the biome
        // source already has its seed when placement state is created.
        return super.createState(structureSets, randomState, levelSeed);
    }

    private static DtcMacroBiomeSource requireMacroSource(BiomeSource biomeSource) {
        if (biomeSource instanceof DtcMacroBiomeSource macroSource) return macroSource;
        throw new IllegalArgumentException(
            "city-world-v10 generator requires the pinned DTC macro biome source");
    }

    /**
     * Immutable; the root hash is computed once in the constructor from the fields stored before
     * it.
     */
    public static final class SemanticDescriptor {
        private final String generatorId;
        private final int generatorVersion;
        private final String presetId;
        private final String semanticRoot;
        private final String noiseSettingsId;
        private final DtcMacroBiomeSource.SemanticDescriptor biomeSource;
        private final String descriptorRoot;

        private SemanticDescriptor(
            String generatorId,
            int generatorVersion,
            String presetId,
            String semanticRoot,
            String noiseSettingsId,
            DtcMacroBiomeSource.SemanticDescriptor biomeSource
        ) {
            this.generatorId = generatorId;
            this.generatorVersion = generatorVersion;
            this.presetId = presetId;
            this.semanticRoot = semanticRoot;
            this.noiseSettingsId = noiseSettingsId;
            this.biomeSource = biomeSource;
            this.descriptorRoot = descriptorRoot(generatorId, generatorVersion, presetId,
                semanticRoot, noiseSettingsId, biomeSource);
        }

        private static String descriptorRoot(
            String generatorId,
            int generatorVersion,
            String presetId,
            String semanticRoot,
            String noiseSettingsId,
            DtcMacroBiomeSource.SemanticDescriptor biomeSource
        ) {
            // Starts with a fixed header line and ends each value with a newline, so adjacent
            // values cannot run together. The 1024 capacity is only a sizing hint.
            StringBuilder canonical = new StringBuilder(1024)
                .append("DTC-V10-GENERATOR-DESCRIPTOR-V1\n")
                .append(generatorId).append('\n')
                .append(generatorVersion).append('\n')
                .append(presetId).append('\n')
                .append(semanticRoot).append('\n')
                .append(noiseSettingsId).append('\n')
                .append(biomeSource.biomeSourceId()).append('\n');
            // Biome ids are appended in the order the source supplies them, so that order changes
            // the root.
            for (String biomeId : biomeSource.orderedBiomeIds()) {
                canonical.append(biomeId).append('\n');
            }
            // The native biome id order is part of the descriptor: a permutation
            // of the same ids yields a different root.
            canonical.append(biomeSource.nativeBiomeSourceClass()).append('\n');
            for (String biomeId : biomeSource.orderedNativeBiomeIds()) {
                canonical.append(biomeId).append('\n');
            }
            // Progression hash, layout version and city clearance are included too, so a change in
            // any of them gives a different root even when every id matches.
            canonical.append(biomeSource.progressionHash()).append('\n')
                .append(biomeSource.layoutVersion()).append('\n')
                .append(biomeSource.cityClearanceBlocks()).append('\n');
            // The text is encoded as UTF-8 before hashing, so the root does not depend on the
            // platform's default charset.
            return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        }

        public String generatorId() { return generatorId; }
        public int generatorVersion() { return generatorVersion; }
        public String presetId() { return presetId; }
        public String semanticRoot() { return semanticRoot; }
        public String noiseSettingsId() { return noiseSettingsId; }
        public DtcMacroBiomeSource.SemanticDescriptor biomeSource() { return biomeSource; }
        /**
         * The root holds the generator id, version, preset, semantic root and settings id as well
         * as the biome-source fields, so comparing roots compares all of them at once.
         */
        public String descriptorRoot() { return descriptorRoot; }
    }
}
