/*
 * Verifies, in one game test, that the loaded settlements runtime matches the shipped content and
 * worldgen contract. The asset catalog snapshot and the published analysis epoch are read once and
 * compared against fixed counts and against each other. Then a chain of static helpers checks
 * shared pinned contexts across dimensions, registry entries, codec round trips, copied template
 * pools, the production world preset and the macro biome layout. Each helper fails through a
 * `helper` assertion or an uncaught exception, so any single mismatch fails the whole test.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeBiomeProfile;
import de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement;
import de.quavero.settlements.runtime.worldgen.placement.FoundationTerrainFilter;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBiomeTags;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBlockTags;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A function-based game test instance whose overridden `run` carries all the checks, instead of
 * the test function handed to the superclass.
 */
final class RuntimeAssertionsGameTestInstance extends FunctionGameTestInstance {
    /**
     * Number of building definitions the snapshot must hold. `run` also requires the planner
     * projection and the compiled epoch to report this same count.
     */
    static final int EXPECTED_BUILDING_JSON_COUNT = 41;
    /**
     * Used twice in `assertCatalog`: once as the total number of building structure parts and once
     * as the number of distinct part template IDs. Both must equal it, so no two parts may share a
     * template ID.
     */
    static final int EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT = 111;

    /**
     * `ALWAYS_PASS` only satisfies the superclass constructor. `run` is overridden without calling
     * `super`, so that function never decides the outcome.
     */
    RuntimeAssertionsGameTestInstance(final TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(final GameTestHelper helper) {
        // Every check runs inside the criterion given to `succeedIf`. The test passes only when
        // the whole block completes without a thrown assertion or exception.
        helper.succeedIf(() -> {
            // The snapshot is captured once and reused by the later comparisons and by
            // `assertCatalog`, so all checks see one consistent catalog state.
            final RuntimeAssetCatalog.Snapshot snapshot = RuntimeAssetCatalog.get().snapshot();
            helper.assertTrue(
                    snapshot.materializationReady(), "runtime asset snapshot must be materialization-ready");
            helper.assertValueEqual(
                    snapshot.buildingDefinitions().size(),
                    EXPECTED_BUILDING_JSON_COUNT,
                    "production building JSON count must remain hash-bound");
            // Comparing sizes ties the planner list to the definition map. Together with the fixed
            // count above, a missing or extra projection fails here.
            helper.assertValueEqual(
                    snapshot.plannerBuildings().size(),
                    snapshot.buildingDefinitions().size(),
                    "every building needs exactly one planner projection");
            // A missing candidate epoch throws `IllegalStateException` out of the criterion, which
            // fails the test before any epoch field is read.
            final DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get()
                    .state()
                    .candidate()
                    .orElseThrow(() -> new IllegalStateException("no atomic runtime catalog epoch was published"));
            helper.assertTrue(
                    epoch.catalog().worldgenReady(),
                    "compiled worldgen catalog must be payload-complete");
            assertPinnedCatalogAcrossDimensions(helper);
            // The compiled epoch's building count must agree with the live snapshot. With the
            // earlier check, both must therefore equal 41.
            helper.assertValueEqual(
                    epoch.catalog().buildingCount(),
                    snapshot.buildingDefinitions().size(),
                    "compiled and live building counts must match");
            helper.assertValueEqual(
                    snapshot.roadDefinitions().size(), 5, "production road definition count");
            helper.assertValueEqual(
                    snapshot.roadProfiles().size(), 1, "production road profile count");
            // Each registry supplier is called and checked for null. All six must resolve for the
            // single assertion to pass, and the message does not say which one is missing.
            helper.assertTrue(
                    RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.get() != null
                            && RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.get() != null
                            && RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.get() != null
                            && RuntimeWorldgenRegistries.FOUNDATION_SUPPORT.get() != null
                            && RuntimeWorldgenRegistries.WALL_ATTACHED_ENTITY_ANCHOR.get() != null
                            && RuntimeWorldgenRegistries.ADD_DTC_BIOMES.get() != null,
                    "current V10 and bounded outside-POI codecs must be registered");
            // The helpers run in a fixed order, and the first failing assertion stops the rest.
            // `assertCatalog` runs last and reuses the snapshot taken above.
            assertStaticBlocks(helper);
            assertPlacementCodec(helper);
            assertFoundationProcessor(helper);
            assertCompatibilityPools(helper);
            assertProductionPreset(helper);
            assertCanonicalBiomes(helper);
            assertOldFeatureWritersAbsent(helper);
            assertV10BiomeContract(helper);
            assertCatalog(helper, snapshot);
        });
    }

    /**
     * Confirms that the overworld and one other loaded dimension resolve the identical pinned
     * worldgen context and bundle. Comparisons use `==`, so equal but distinct copies would fail.
     */
    private static void assertPinnedCatalogAcrossDimensions(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerLevel overworld = level.getServer().overworld();
        ServerLevel otherLevel = null;
        // Takes the first level that is not the overworld, in the order `getAllLevels` yields
        // them. Only that one extra dimension is compared.
        for (final ServerLevel candidateLevel : level.getServer().getAllLevels()) {
            if (candidateLevel != overworld) {
                otherLevel = candidateLevel;
                break;
            }
        }
        // A server with only the overworld loaded fails here, because the identity checks below
        // need a second level.
        helper.assertTrue(otherLevel != null,
                "runtime pin test requires a loaded second dimension");
        final PinnedWorldgenContexts contexts = PinnedWorldgenContexts.get();
        final PinnedWorldgenContext context = contexts.require(overworld);
        helper.assertTrue(context == contexts.require(otherLevel),
                "all dimensions of one server must resolve the same pinned worldgen context");
        // `context` returns an `Optional`. `orElseThrow` makes an empty lookup for the second
        // dimension fail the test rather than compare against null.
        helper.assertTrue(
                contexts.context(otherLevel).orElseThrow() == context,
                "optional context lookup must use the server-level fallback");
        // Checks that the gameplay-side facade returns the same bundle object the pinned context
        // holds, not merely an equal one.
        helper.assertTrue(
                RuntimeCatalogContexts.get().require(otherLevel) == context.bundle(),
                "runtime gameplay facade must expose the same pinned bundle in every dimension");
    }

    private static void assertStaticBlocks(final GameTestHelper helper) {
        // Only the default block state of each of the nine custom landscape blocks is checked, and
        // each must report no block entity. All nine are folded into one assertion.
        helper.assertTrue(
                !RuntimeBlocks.RUBBLE.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.FOREST_PINE_LOG.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.FOREST_PINE_NEEDLES.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.CHARRED_LOG.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.FROST_PINE_LOG.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.FROST_PINE_NEEDLES.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.MUTATED_LOG.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.MUTATED_FOLIAGE.get().defaultBlockState().hasBlockEntity()
                && !RuntimeBlocks.DRY_SHRUB.get().defaultBlockState().hasBlockEntity(),
                "landscape blocks must remain static and tick-free");
    }

    /**
     * Checks the size of the surface biome tag, then builds a macro biome source from the ten DTC
     * biomes and tests that its zone layout can be bound only once with a given value.
     */
    private static void assertCanonicalBiomes(final GameTestHelper helper) {
        final Registry<Biome> registry = helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME);
        // The tag lookup must exist (`orElseThrow`) and hold exactly ten entries. This matches the
        // ten references listed below.
        helper.assertValueEqual(
                registry.get(TagKey.create(Registries.BIOME, DtcSettlements.id("phase_three_surface")))
                        .orElseThrow()
                        .size(),
                10,
                "canonical DTC biome count");
        // The list order matters, because the constructor below takes the ten biomes positionally
        // by index 0 to 9. Each region contributes its lowland first and then its second biome.
        final List<Holder.Reference<Biome>> biomes = List.of(
                ref(registry, "start_forest/open_lowland"),
                ref(registry, "start_forest/pine_meadow"),
                ref(registry, "burnt_forest/ash_lowland"),
                ref(registry, "burnt_forest/charred_woodland"),
                ref(registry, "desert/pale_sand_lowland"),
                ref(registry, "desert/sandstone_flats"),
                ref(registry, "snow/frozen_lowland"),
                ref(registry, "snow/pine_woodland"),
                ref(registry, "radioactive/rubble_lowland"),
                ref(registry, "radioactive/dead_woodland"));
        // The overworld multi-noise preset is looked up from the level's registries and passed as
        // the first argument. `orElseThrow` fails the test if that parameter list is absent.
        final DtcMacroBiomeSource source = new DtcMacroBiomeSource(
                MultiNoiseBiomeSource.createFromPreset(helper.getLevel().registryAccess()
                        .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .get(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
                        .orElseThrow()),
                biomes.get(0), biomes.get(1), biomes.get(2), biomes.get(3), biomes.get(4),
                biomes.get(5), biomes.get(6), biomes.get(7), biomes.get(8), biomes.get(9),
                BiomeProgressionCatalog.get().snapshot().definitionHash(), 2, 1024);
        // A fixed seed keeps the bound layout reproducible between runs, so the recentering
        // offsets below always act on the same origin.
        final long seed = 4923634287415742293L;
        source.bindSeed(seed);
        // After `bindSeed`, `boundSnapshot` must already be present; `orElseThrow` turns an
        // unbound source into a failure.
        final ZoneLayoutSnapshot snapshot = source.boundSnapshot().orElseThrow();
        // Shifts the origin by +16 on x and -16 on z. The same resulting object is bound twice, so
        // the second call tests rebinding an identical snapshot.
        final ZoneLayoutSnapshot recentered = TraderAnchorPlanner.recenter(
                seed, snapshot, snapshot.origin().x() + 16, snapshot.origin().z() - 16);
        // Re-binding the same snapshot is accepted; a different one must be rejected.
        source.bindInitializationSnapshot(seed, recentered);
        source.bindInitializationSnapshot(seed, recentered);
        // Stays false unless the third bind throws `IllegalStateException`. Any other exception
        // type escapes and fails the test from outside this check.
        boolean threw = false;
        try {
            // Shifting x by +32 instead of +16 yields a different layout for the same seed, which
            // the source is expected to refuse after the earlier binding.
            source.bindInitializationSnapshot(seed, TraderAnchorPlanner.recenter(
                    seed, snapshot, snapshot.origin().x() + 32, snapshot.origin().z() - 16));
        } catch (final IllegalStateException expected) {
            threw = true;
        }
        helper.assertTrue(threw, "final macro layout must be single-assignment immutable");
    }

    /**
     * Resolves a DTC-namespaced biome reference by path. An unregistered path throws from
     * `orElseThrow` and fails the test.
     */
    private static Holder.Reference<Biome> ref(final Registry<Biome> registry, final String path) {
        return registry.get(DtcSettlements.id(path)).orElseThrow();
    }

    /**
     * Each of the seven IDs must be absent from both the configured-feature and the placed-feature
     * registries. A leftover entry in either registry fails with a message naming the path.
     */
    private static void assertOldFeatureWritersAbsent(final GameTestHelper helper) {
        for (final String path : List.of(
                "city_content", "city_terrain", "city_vegetation_baseline",
                "phase_three_surface", "phase_three_vegetation",
                "phase_four_static_decor", "phase_five_loot_decor")) {
            helper.assertTrue(helper.getLevel().registryAccess()
                            .lookupOrThrow(Registries.FEATURE)
                            .get(DtcSettlements.id(path)).isEmpty(),
                    "obsolete configured feature must be absent: " + path);
            helper.assertTrue(helper.getLevel().registryAccess()
                            .lookupOrThrow(Registries.PLACED_FEATURE)
                            .get(DtcSettlements.id(path)).isEmpty(),
                    "obsolete placed feature must be absent: " + path);
        }
    }

    /**
     * Checks that the enum-defined biome IDs, the lowland tag, a few vanilla biomes and a block
     * tag are all present in the loaded registries.
     */
    private static void assertV10BiomeContract(final GameTestHelper helper) {
        final Registry<Biome> registry = helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME);
        // `Set.copyOf` removes duplicates. The size check therefore requires ten distinct biome
        // IDs across the enum values, not merely ten values.
        final Set<Identifier> biomeIds = Set.copyOf(Stream.of(PhaseThreeBiomeProfile.values())
                .map(PhaseThreeBiomeProfile::biomeId)
                .toList());
        helper.assertValueEqual(biomeIds.size(), 10,
                "V10 must define exactly ten PhaseThreeBiomeProfile IDs");
        for (final Identifier identifier : biomeIds) {
            helper.assertTrue(registry.get(identifier).isPresent(),
                    "V10 PhaseThreeBiomeProfile must be registered: " + identifier);
            // Round trip from ID back to profile. A registered ID that `forBiome` cannot map fails
            // even though the registry lookup succeeded.
            helper.assertTrue(PhaseThreeBiomeProfile.forBiome(identifier) != null,
                    "registered V10 biome must resolve to its profile: " + identifier);
        }
        final Set<Identifier> lowlandIds = Set.of(
                DtcSettlements.id("start_forest/open_lowland"),
                DtcSettlements.id("burnt_forest/ash_lowland"),
                DtcSettlements.id("desert/pale_sand_lowland"),
                DtcSettlements.id("snow/frozen_lowland"),
                DtcSettlements.id("radioactive/rubble_lowland"));
        // Only tag members whose key is in the `b7_settlements` namespace are compared, so biomes
        // from other namespaces in the tag are ignored. Holders without a key are dropped by the
        // empty stream from `unwrapKey`.
        helper.assertValueEqual(
                Set.copyOf(registry.get(DtcBiomeTags.CITY_OPEN_LOWLAND).orElseThrow().stream()
                        .flatMap(holder -> holder.unwrapKey().stream())
                        .map(key -> key.identifier())
                        .filter(namespacedId -> "b7_settlements".equals(namespacedId.getNamespace()))
                        .toList()),
                lowlandIds,
                "CITY_OPEN_LOWLAND must contain exactly the five commissioned DTC lowlands");
        // These vanilla biomes must still be registered alongside the DTC ones.
        for (final String path : List.of("plains", "forest", "desert", "snowy_plains", "ocean")) {
            helper.assertTrue(
                    registry.get(Identifier.fromNamespaceAndPath("minecraft", path)).isPresent(),
                    "vanilla biome must remain registered: minecraft:" + path);
        }
        // Membership checks on default states of three vanilla blocks. They pass only if the block
        // tag has been loaded on the server with these entries.
        helper.assertTrue(
                Blocks.OAK_LOG.defaultBlockState().is(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE)
                        && Blocks.OAK_LEAVES.defaultBlockState()
                                .is(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE)
                        && Blocks.VINE.defaultBlockState().is(DtcBlockTags.NATURAL_VEGETATION_CLEARABLE),
                "natural vegetation clearance tag must be server-loaded");
    }

    /**
     * Checks that all road connectors share one edge signature, that every building uses the
     * configured road profile, and that every building and road template part can be found.
     */
    private static void assertCatalog(
            final GameTestHelper helper, final RuntimeAssetCatalog.Snapshot snapshot) {
        // The road profile ID comes from the worldgen configuration. A configuration naming an
        // unknown profile fails at `orElseThrow`.
        final RoadModels.RoadProfile profile = snapshot.roadProfile(
                        snapshot.worldgenConfiguration().roadProfile())
                .orElseThrow();
        // Gathers connector edge signatures from all four sides of every road definition.
        // Connectors with a null signature are filtered out rather than failing.
        final List<RoadModels.RoadEdgeSignature> connectorEdgeSignatures = snapshot.roadDefinitions().values().stream()
                .flatMap(roadDefinition -> Stream.of(
                        roadDefinition.connectorsNorth(),
                        roadDefinition.connectorsEast(),
                        roadDefinition.connectorsSouth(),
                        roadDefinition.connectorsWest()))
                .flatMap(Collection::stream)
                .map(connector -> connector.edgeSignature())
                .filter(Objects::nonNull)
                .toList();
        helper.assertTrue(!connectorEdgeSignatures.isEmpty(), "road connectors need edge signatures");
        // Every signature is compared with the first one. This is reached only after the emptiness
        // assertion above has passed, so `getFirst` always has an element.
        helper.assertTrue(connectorEdgeSignatures.stream()
                .allMatch(connectorEdgeSignatures.getFirst()::equals),
                "all road edges must share one compatible signature");
        // A building without road frontage fails the first assertion before its profile is read.
        for (final BuildingDefinition definition : snapshot.buildingDefinitions().values()) {
            helper.assertTrue(
                    definition.roadFrontage() != null,
                    "building needs a road connector: " + definition.buildingId());
            helper.assertValueEqual(
                    definition.roadFrontage().requiredRoadProfile(),
                    profile.profileId(),
                    "building road profile");
        }
        // Part template IDs are collected across all planner buildings without deduplication. A
        // building with three parts adds three entries.
        final List<String> partIds = snapshot.plannerBuildings().stream()
                .flatMap(asset -> asset.structureParts().stream())
                .map(part -> part.templateId())
                .toList();
        helper.assertValueEqual(
                partIds.size(),
                EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT,
                "production building NBT part count must remain hash-bound");
        // If two parts anywhere shared one template ID, the list size could still be 111 while the
        // distinct count would be 110, so this check fails.
        helper.assertValueEqual(
                partIds.stream().distinct().count(),
                (long) EXPECTED_DISTINCT_BUILDING_NBT_PART_COUNT,
                "every production building NBT part ID must be distinct");
        final StructureTemplateManager structureTemplateManager =
                helper.getLevel().getStructureTemplateManager();
        // Each building part ID is parsed and looked up through the template cache using the
        // level's template manager. A malformed ID throws from `Identifier.parse`, and a missing
        // template fails with its ID.
        snapshot.plannerBuildings().stream()
                .flatMap(asset -> asset.structureParts().stream())
                .forEach(part -> helper.assertTrue(
                        StructureTemplateCache.get()
                                .find(structureTemplateManager, Identifier.parse(part.templateId()))
                                .isPresent(),
                        "missing building template " + part.templateId()));
        // Same lookup for road parts. Unlike the building parts, road parts have no count or
        // uniqueness check.
        snapshot.plannerRoads().stream()
                .flatMap(asset -> asset.structureParts().stream())
                .forEach(part -> helper.assertTrue(
                        StructureTemplateCache.get()
                                .find(structureTemplateManager, Identifier.parse(part.templateId()))
                                .isPresent(),
                        "missing road template " + part.templateId()));
    }

    /**
     * Decodes the production world preset and checks its overworld generator, the biome set it can
     * expose, and the trader anchors of its bound zone layout.
     */
    private static void assertProductionPreset(final GameTestHelper helper) {
        // Missing preset or missing overworld stem each fail at their `orElseThrow`.
        final LevelStem stem = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.WORLD_PRESET)
                .get(Identifier.parse("dtc:dtc_city_normal"))
                .orElseThrow()
                .value()
                .overworld()
                .orElseThrow();
        helper.assertTrue(stem.generator() instanceof DtcCityWorldV10ChunkGenerator,
                "DTC-Postapokalypse must decode the sole V10 generator");
        final DtcCityWorldV10ChunkGenerator generator = (DtcCityWorldV10ChunkGenerator) stem.generator();
        // Binds a fixed seed on the generator's own macro biome source from the registry. The
        // snapshot read next and the zone sampling for anchors both depend on this same seed.
        final long seed = 1592600066L;
        generator.macroBiomeSource().bindSeed(seed);
        final ZoneLayoutSnapshot snapshot = generator.boundZoneLayoutSnapshot().orElseThrow();
        // `size` is the number of native biome IDs the source delegates. For example, with 3
        // native IDs the source must expose 13 possible biomes, and exactly 3 of them must pass
        // `preservesNativeHydrology`.
        final int size = generator.macroBiomeSource().semanticDescriptor().orderedNativeBiomeIds().size();
        helper.assertValueEqual(generator.macroBiomeSource().possibleBiomes().size(), 10 + size,
                "production preset must expose ten DTC land biomes plus native hydrology");
        helper.assertValueEqual(generator.macroBiomeSource().possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                        .count(),
                (long) size,
                "production preset must expose only delegated native hydrology extras");
        helper.assertValueEqual(snapshot.traderAnchors().size(), 5,
                "production preset trader anchor count");
        // For each anchor, sampling the macro zone at its x and z with the same seed must
        // reproduce the zone stored on the anchor.
        snapshot.traderAnchors().forEach(anchor -> helper.assertValueEqual(
                MacroZoneSampler.sample(snapshot, seed, anchor.x(), anchor.z()), anchor.zone(),
                "trader anchor macro zone"));
    }

    /**
     * Encodes a placement without a filter to JSON and checks the field is left out, then
     * round-trips one with a filter and compares the decoded filter with the original.
     */
    private static void assertPlacementCodec(final GameTestHelper helper) {
        final CityAwareRandomSpreadStructurePlacement placement = placement(Optional.empty());
        helper.assertTrue(!CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                        .encodeStart(JsonOps.INSTANCE, placement).getOrThrow()
                        .getAsJsonObject()
                        .has("foundation_terrain_filter"),
                "unfiltered placement must omit foundation filter");
        // The five constructor arguments are arbitrary fixed test values. Only equality after the
        // round trip is checked.
        final FoundationTerrainFilter filter = new FoundationTerrainFilter(20, 26, 1, 1, 2);
        final JsonElement encodedFilter = CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                .encodeStart(JsonOps.INSTANCE, placement(Optional.of(filter))).getOrThrow();
        // The comparison is on `Optional` values, so it relies on the filter's `equals`.
        helper.assertValueEqual(
                CityAwareRandomSpreadStructurePlacement.CODEC.codec()
                        .parse(JsonOps.INSTANCE, encodedFilter).getOrThrow()
                        .foundationTerrainFilter(), Optional.of(filter),
                "placement codec roundtrip");
    }

    /**
     * Round-trips a foundation support processor through the dispatching processor codec and
     * checks which block states count as physical support.
     */
    private static void assertFoundationProcessor(final GameTestHelper helper) {
        final FoundationSupportProcessor processor = new FoundationSupportProcessor(
                Identifier.parse("survival_instinct:suburban_house"), 0, 6,
                Blocks.STONE.defaultBlockState());
        final JsonElement encoded = StructureProcessorType.SINGLE_CODEC
                .encodeStart(JsonOps.INSTANCE, processor)
                .getOrThrow();
        // The dispatch key written by `SINGLE_CODEC` must be the processor's registered type ID.
        // An unregistered or differently named type fails here.
        helper.assertValueEqual(
                encoded.getAsJsonObject().get("processor_type").getAsString(),
                "b7_settlements:foundation_support", "foundation processor registry id");
        helper.assertValueEqual(
                StructureProcessorType.SINGLE_CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow(),
                processor, "foundation processor codec roundtrip");
        // A chest, which has a block entity, and water, a fluid, must be rejected. Stone must be
        // accepted, so the predicate is not simply always false.
        helper.assertTrue(
                !FoundationSupportProcessor.isPhysicalSupport(Blocks.CHEST.defaultBlockState())
                        && !FoundationSupportProcessor.isPhysicalSupport(Blocks.WATER.defaultBlockState())
                        && FoundationSupportProcessor.isPhysicalSupport(Blocks.STONE.defaultBlockState()),
                "foundation support must reject block entities and fluids");
    }

    /**
     * Loads each copied template pool JSON from the classpath, decodes it with registry-aware ops,
     * and checks its single element, fallback, projection and processors.
     */
    private static void assertCompatibilityPools(final GameTestHelper helper) {
        // Pool name and template location name can differ; for example, pool `entitytower` must
        // point at template `horror_element_mod:entity_tower`.
        final List<PoolExpectation> expectations = List.of(
                new PoolExpectation("survival_instinct", "facility", "facility"),
                new PoolExpectation("survival_instinct", "suburban_house", "suburban_house"),
                new PoolExpectation("survival_instinct", "survivor_house", "survivor_house"),
                new PoolExpectation("horror_element_mod", "entitytower", "entity_tower"),
                new PoolExpectation("horror_element_mod", "fortified_church", "haunted_church"),
                new PoolExpectation("horror_element_mod", "labyrinth", "small_labyrinth"),
                new PoolExpectation("horror_element_mod", "psycho_house", "horror_fabric"),
                new PoolExpectation("horror_element_mod", "graveyard", "graveyard"),
                new PoolExpectation("horror_element_mod", "crucifiedsect", "crucified_sect"),
                new PoolExpectation("horror_element_mod", "villagertree", "villager_tree"));
        // Registry-aware ops are needed because the pool JSON names its fallback and processors by
        // registry ID, and plain `JsonOps` cannot resolve those.
        final RegistryOps<JsonElement> ops = helper.getLevel().registryAccess()
                .createSerializationContext(JsonOps.INSTANCE);
        for (final PoolExpectation expectation : expectations) {
            // The path starts with "/", so `getResourceAsStream` resolves it from the classpath
            // root, for example `/data/survival_instinct/worldgen/template_pool/facility.json`.
            final String path = "/data/" + expectation.modId() + "/worldgen/template_pool/"
                    + expectation.poolName() + ".json";
            try (final InputStream input = RuntimeAssertionsGameTestInstance.class
                    .getResourceAsStream(path)) {
                // A missing resource yields null, and this assertion fails before the reader is
                // built.
                helper.assertTrue(input != null, "missing copied pool " + path);
                final JsonElement poolJson = JsonParser.parseReader(new InputStreamReader(
                        input, StandardCharsets.UTF_8));
                final StructureTemplatePool pool = StructureTemplatePool.DIRECT_CODEC
                        .parse(ops, poolJson).getOrThrow();
                // `size` counts weighted entries. Exactly one is allowed, so the shuffle below has
                // only one possible first element.
                helper.assertValueEqual(pool.size(), 1, path + " weighted template count");
                helper.assertValueEqual(pool.getFallback().unwrapKey().orElseThrow().identifier(),
                        Identifier.parse("minecraft:empty"), path + " fallback");
                // A fixed random seed is used, but with a single entry the shuffled order cannot
                // vary.
                final StructurePoolElement first = pool.getShuffledTemplates(RandomSource.create(0L)).getFirst();
                helper.assertTrue(first instanceof SinglePoolElement,
                        path + " must remain a single pool element");
                final SinglePoolElement singleElement = (SinglePoolElement) first;
                helper.assertValueEqual(
                        singleElement.getTemplateLocation(), expectation.locationId(),
                        path + " template location");
                helper.assertValueEqual(singleElement.getProjection(),
                        StructureTemplatePool.Projection.RIGID, path + " projection");
                // Re-encodes the decoded pool and walks to the processor list of the first
                // element. Each processor entry must decode on its own, and an absent key along
                // this path raises an exception.
                for (final JsonElement processorJson : StructureTemplatePool.DIRECT_CODEC
                        .encodeStart(ops, pool).getOrThrow()
                        .getAsJsonObject()
                        .getAsJsonArray("elements")
                        .get(0)
                        .getAsJsonObject()
                        .getAsJsonObject("element")
                        .getAsJsonObject("processors")
                        .getAsJsonArray("processors")) {
                    helper.assertTrue(StructureProcessorType.SINGLE_CODEC
                            .parse(ops, processorJson)
                            .result()
                            .isPresent(), path + " processor must decode");
                }
            } catch (final Exception exception) {
                // Any exception inside the block, including parse and lookup failures, is rethrown
                // as an `AssertionError` naming the pool path, which ends the loop at the first
                // bad pool.
                throw new AssertionError("cannot decode copied pool " + path, exception);
            }
        }
    }

    /**
     * Builds a placement where every argument is a fixed test value except the filter, so the two
     * codec checks differ only in that field.
     */
    private static CityAwareRandomSpreadStructurePlacement placement(
            final Optional<FoundationTerrainFilter> filter) {
        return new CityAwareRandomSpreadStructurePlacement(
                Vec3i.ZERO, AbstractSpreadingStructurePlacement.FrequencyReductionMethod.DEFAULT, 1.0F, 974_272_307,
                Optional.empty(), 24, 16, RandomSpreadType.LINEAR,
                Identifier.parse("survival_instinct:suburban_house"), 64, 16, filter);
    }

    /**
     * One expected copied pool. The template location is built from the mod ID and a separate
     * location name, because some pools are named differently from their template.
     */
    private record PoolExpectation(String modId, String poolName, String locationName) {
        private Identifier locationId() {
            return Identifier.fromNamespaceAndPath(modId, locationName);
        }
    }
}
