/*
 * Loads settlement assets during a resource reload. prepare reads the runtime settlement config,
 * then building and road asset JSON, then road profiles. It checks each definition against its
 * file id, its declared validation status, its structure NBT payloads, its content hash and the
 * shared road profiles, then builds a RuntimeAssetCatalog snapshot carrying readiness information.
 * Malformed or inconsistent definitions throw JsonParseException and fail the reload. Missing or
 * mismatching structure payloads and serialized drift become readiness blockers instead, which
 * disable materialization but keep the snapshot for analysis. apply publishes the snapshot and any
 * compiled catalog through RuntimeAssetCatalog.replaceAnalysis, then logs counts and timings.
 */
package de.quavero.settlements.runtime.asset;

import com.google.gson.JsonParseException;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.fml.ModList;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementConfiguration;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.SerializedDefinitionChecks;
import de.quavero.settlements.common.validation.ValidationIssue;
import de.quavero.settlements.common.validation.ValidationReport;
import de.quavero.settlements.runtime.compat.ModSuccession;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Prepared type parameter is the hand-off between the two reload phases: prepare builds one
 * off to the side, and apply makes it visible.
 */
public final class RuntimeAssetReloadListener extends SimplePreparableReloadListener<RuntimeAssetReloadListener.Prepared> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeAssetReloadListener.class);
    /**
     * Each converter maps a resource under its directory to an id without the folder and ".json";
     * for example, building/house.json in namespace b7_settlements becomes b7_settlements:house.
     */
    private static final FileToIdConverter BUILDINGS = FileToIdConverter.json("building");
    private static final FileToIdConverter ROADS = FileToIdConverter.json("road");
    private static final FileToIdConverter ROAD_PROFILES = FileToIdConverter.json("road_profile");
    private static final FileToIdConverter SETTLEMENT_CONFIG = FileToIdConverter.json("settlement_config");
    /**
     * Passed unchanged to CompiledWorldgenCatalog.compile whenever a ready snapshot is compiled.
     */
    private final CompiledWorldgenCatalog.CatalogCompatibility compatibility;
    /**
     * The three predicates are handed to RuntimeAssetReadiness.evaluate, which uses them to decide
     * whether asset dependencies, palette blocks and block entity types are present.
     */
    private final Predicate<String> loadedMod;
    private final Predicate<String> registeredBlock;
    private final Predicate<String> registeredBlockEntity;
    /**
     * Written at the end of prepare and read by apply for the timing log; it is volatile because
     * the reload framework may run the two phases on different threads.
     */
    private volatile long lastPrepareNanos;

    /**
     * Creates the default listener. Assets are analyzed during reload, but the compatibility is
     * analysis-only.
     */
    public RuntimeAssetReloadListener() {
        // Uses the analysis-only compatibility snapshot, with the mod and registry predicates from
        // the three-argument constructor below.
        this(CompiledWorldgenCatalog.CatalogCompatibility.analysisOnly());
    }

    /**
     * Compatibility constructor for callers that still pass a callback. The callback is required to
     * be non-null but is not used.
     */
    public RuntimeAssetReloadListener(Runnable afterSuccessfulApply) {
        this(CompiledWorldgenCatalog.CatalogCompatibility.analysisOnly());
        Objects.requireNonNull(afterSuccessfulApply, "afterSuccessfulApply");
    }

    /**
     * Creates a reload listener with the given compatibility snapshot.
     */
    public RuntimeAssetReloadListener(CompiledWorldgenCatalog.CatalogCompatibility compatibility) {
        // A mod id counts as loaded if ModList reports it loaded, or if any of its successors
        // listed by ModSuccession is loaded. Block and block entity ids are checked through
        // RuntimeStructureNbtValidator.
        this(
                compatibility,
                mod -> ModList.get().isLoaded(mod)
                        || ModSuccession.successorsOf(mod).stream().anyMatch(ModList.get()::isLoaded),
                RuntimeStructureNbtValidator::registeredBlock,
                RuntimeStructureNbtValidator::registeredBlockEntity
        );
    }

    /**
     * Package-private, so code in this package can supply its own predicates in place of the
     * ModList and registry lookups. Every argument must be non-null.
     */
    RuntimeAssetReloadListener(
            CompiledWorldgenCatalog.CatalogCompatibility compatibility,
            Predicate<String> loadedMod,
            Predicate<String> registeredBlock,
            Predicate<String> registeredBlockEntity
    ) {
        this.compatibility = Objects.requireNonNull(compatibility, "catalog compatibility");
        this.loadedMod = Objects.requireNonNull(loadedMod, "loaded mod predicate");
        this.registeredBlock = Objects.requireNonNull(registeredBlock, "registered block predicate");
        this.registeredBlockEntity = Objects.requireNonNull(registeredBlockEntity, "registered block entity predicate");
    }

    /**
     * Builds the full candidate without touching the published catalog. The steps are: config,
     * buildings, roads, profiles, cross-checks, readiness, and an optional compile. Any
     * JsonParseException thrown here aborts the reload before apply runs.
     */
    @Override
    protected Prepared prepare(ResourceManager manager, ProfilerFiller profiler) {
        long prepareStarted = System.nanoTime();
        Map<String, BuildingDefinition> buildings = new LinkedHashMap<>();
        Map<String, RoadDefinition> roads = new LinkedHashMap<>();
        Map<String, RoadModels.RoadProfile> profiles = new LinkedHashMap<>();
        Map<String, Set<String>> paletteBlockIds = new LinkedHashMap<>();
        Map<String, Set<String>> blockEntityTypeIds = new LinkedHashMap<>();
        Map<String, CompiledWorldgenCatalog.CatalogBlob> structureBlobs = new LinkedHashMap<>();
        Set<String> readinessProblems = new LinkedHashSet<>();
        // Loaded first because its roadProfile value feeds both the cross-reference check and the
        // dataset requirement below.
        RuntimeWorldgenConfiguration configuration = loadWorldgenConfiguration(manager);
        // Buildings and roads fill shared maps. structureBlobs is keyed by payload hash, so a
        // structure file used by several assets is stored only once.
        loadAssets(
                manager,
                BUILDINGS,
                AssetType.BUILDING,
                buildings,
                roads,
                paletteBlockIds,
                blockEntityTypeIds,
                readinessProblems,
                structureBlobs
        );
        loadAssets(
                manager,
                ROADS,
                AssetType.ROAD,
                buildings,
                roads,
                paletteBlockIds,
                blockEntityTypeIds,
                readinessProblems,
                structureBlobs
        );
        // Entries are sorted by resource id, so processing order, and therefore which file a
        // duplicate error names, does not depend on the map's iteration order.
        for (var resource : Bruecke2.listNamespace(ROAD_PROFILES, manager, "b7_settlements").entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            RoadModels.RoadProfile profile = read(resource.getValue(), RoadModels.RoadProfile.class, resource.getKey());
            validateRoadProfile(profile, ROAD_PROFILES.fileToId(resource.getKey()), resource.getKey());
            // A second profile with an id already seen fails the reload instead of replacing the
            // first.
            if (profiles.putIfAbsent(profile.profileId(), profile) != null) {
                throw new JsonParseException("duplicate road profile id " + profile.profileId());
            }
        }
        // Cross-references are checked only when all three datasets are non-empty and the
        // configured profile exists. Otherwise this check is skipped, and the key sets are handed
        // to requiringDatasets below instead.
        if (!buildings.isEmpty() && !roads.isEmpty() && !profiles.isEmpty()
                && profiles.containsKey(configuration.roadProfile())) {
            validateProfileReferences(buildings, roads, profiles, configuration);
        }

        var buildingDefinitions = buildings.values().stream()
                .map(AssetAdapters::building)
                .toList();
        var roadDefinitions = roads.values().stream()
                .map(AssetAdapters::road)
                .toList();

        // Buildings are entered first and roads after them, both keyed by canonical asset id,
        // giving the per-asset mod dependency lists for readiness.
        Map<String, List<String>> assetDependencies = new LinkedHashMap<>();
        buildings.forEach((assetId, definition) -> assetDependencies.put(assetId, definition.dependencyMods()));
        roads.forEach((assetId, definition) -> assetDependencies.put(assetId, definition.dependencyMods()));
        // The readiness result combines three things: registry and mod lookups, the blocker
        // strings gathered while loading, and the requirement that the buildings, roads and
        // profiles datasets, plus the configured profile, are present.
        RuntimeAssetReadiness assetReadiness = RuntimeAssetReadiness.evaluate(
                        assetDependencies,
                        paletteBlockIds,
                        blockEntityTypeIds,
                        loadedMod,
                        registeredBlock,
                        registeredBlockEntity
                )
                .withBlockingReasons(readinessProblems)
                .requiringDatasets(buildings.keySet(), roads.keySet(), profiles.keySet(), configuration.roadProfile());
        // Numbers the candidate one above the generation currently published for analysis.
        long nextGeneration = RuntimeAssetCatalog.get().analysisSnapshot().generation() + 1L;
        var snapshot = new RuntimeAssetCatalog.Snapshot(
                buildings,
                roads,
                profiles,
                buildingDefinitions,
                roadDefinitions,
                configuration,
                nextGeneration,
                assetReadiness
        );
        // A compiled catalog exists only when the snapshot is ready for materialization, which is
        // exactly the pairing the Prepared constructor enforces.
        CompiledWorldgenCatalog compiledCatalog = snapshot.materializationReady()
                ? CompiledWorldgenCatalog.compile(snapshot, structureBlobs.values(), compatibility)
                : null;
        // Measures the whole prepare phase. apply reads this value, since Prepared carries no
        // timing.
        lastPrepareNanos = System.nanoTime() - prepareStarted;
        return new Prepared(snapshot, compiledCatalog);
    }

    /**
     * The publishing phase. It swaps in the prepared snapshot and compiled catalog in one call,
     * then only logs.
     */
    @Override
    protected void apply(Prepared prepared, ResourceManager manager, ProfilerFiller profiler) {
        long applyStarted = System.nanoTime();
        var snapshot = prepared.runtimeAssets();
        RuntimeAssetCatalog.get().replaceAnalysis(snapshot, prepared.compiledCatalog());
        LOGGER.info(
                "Loaded {} buildings, {} roads and {} road profiles for DTC Settlements (generation {})",
                snapshot.buildingDefinitions().size(),
                snapshot.roadDefinitions().size(),
                snapshot.roadProfiles().size(),
                snapshot.generation()
        );
        // Nanoseconds are divided by 1,000,000.0 to give fractional milliseconds; for example,
        // 12,500,000 ns is logged as 12.5.
        LOGGER.info(
                "DTC datapack/asset phase timeline: parseValidateAndPrecomputeMs={}, analysisPublishMs={}, runtimeAssetReanalysisDuringWorldCreate=0",
                lastPrepareNanos / 1_000_000.0,
                (System.nanoTime() - applyStarted) / 1_000_000.0
        );
        // A snapshot that is not ready is still published, so analysis continues; each blocking
        // reason is logged on its own line after the count.
        if (!snapshot.materializationReady()) {
            LOGGER.warn(
                    "DTC runtime definitions remain available for analysis, but legacy materialization is disabled by {} asset-readiness blocker(s)",
                    snapshot.materializationReadiness().blockingReasons().size()
            );
            snapshot.materializationReadiness().blockingReasons()
                    .forEach(reason -> LOGGER.warn("DTC legacy asset-readiness blocker: {}", reason));
        }
        // Only a warning is logged here; this method changes nothing for the DISABLE mode.
        if (snapshot.worldgenConfiguration().vanillaVillageMode()
                == SettlementConfiguration.VanillaVillageMode.DISABLE) {
            LOGGER.warn("Vanilla village mode DISABLE requires a dedicated new-world datapack profile; runtime does not mutate vanilla registries or jars");
        }
    }

    /**
     * Looks up the fixed resource b7_settlements:settlement_config/runtime.json by its full
     * resource path. If the file is absent, the fallback configuration is used; if it is present
     * but unreadable or malformed, the reload fails through read.
     */
    private static RuntimeWorldgenConfiguration loadWorldgenConfiguration(ResourceManager manager) {
        var resource = Bruecke2.listNamespace(SETTLEMENT_CONFIG, manager, "b7_settlements")
                .get(Identifier.fromNamespaceAndPath("b7_settlements", "settlement_config/runtime.json"));
        return resource == null
                ? RuntimeWorldgenConfiguration.fallback()
                : read(resource, RuntimeWorldgenConfiguration.class,
                Identifier.fromNamespaceAndPath("b7_settlements", "settlement_config/runtime.json"));
    }

    /**
     * Reads and validates all assets of one type. Malformed definitions fail the reload; missing or
     * mismatching structure payloads are collected as readiness problems.
     */
    private static void loadAssets(
            ResourceManager manager,
            FileToIdConverter directory,
            AssetType expectedType,
            Map<String, BuildingDefinition> buildings,
            Map<String, RoadDefinition> roads,
            Map<String, Set<String>> paletteBlockIds,
            Map<String, Set<String>> blockEntityTypeIds,
            Set<String> readinessProblems,
            Map<String, CompiledWorldgenCatalog.CatalogBlob> structureBlobs
    ) {
        // Entries are sorted by resource id for a deterministic load order and deterministic
        // duplicate reporting.
        for (var resourceEntry : Bruecke2.listNamespace(directory, manager, "b7_settlements").entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList()) {
            Identifier resourceId = resourceEntry.getKey();
            AssetDocument document = readAsset(resourceEntry.getValue(), resourceId);
            AssetDefinition definition = document.definition();
            // A file in the building directory must decode to a BUILDING asset, and likewise for
            // roads, otherwise the reload fails.
            if (definition.assetType() != expectedType) {
                throw new JsonParseException(resourceId + " contains " + definition.assetType() + ", expected " + expectedType);
            }
            // Only the two VALID statuses are accepted; every other status fails the reload.
            if (definition.validationStatus() != ValidationStatus.VALID
                    && definition.validationStatus() != ValidationStatus.VALID_WITH_WARNINGS) {
                throw new JsonParseException(resourceId + " must be marked VALID or VALID_WITH_WARNINGS, not " + definition.validationStatus());
            }
            // The declared asset id, canonicalized, must equal the id derived from the file path.
            // For example, building/house.json in namespace b7_settlements must declare an id
            // whose canonical form is "b7_settlements:house".
            String canonical = AssetIds.parse(definition.assetId()).canonical();
            String expectedCanonical = directory.fileToId(resourceId).toString();
            if (!canonical.equals(expectedCanonical)) {
                throw new JsonParseException(resourceId + " declares " + canonical + " but canonical file ID is " + expectedCanonical);
            }
            // Throws when AssetValidation reports the definition as invalid; warnings are only
            // logged.
            validateDefinition(definition, resourceId);
            // Differences between the raw JSON bytes and the decoded definition do not fail the
            // reload; each one is recorded as a blocker naming the asset.
            SerializedDefinitionChecks.validate(document.sourceJson(), definition).forEach(issue ->
                    readinessProblems.add("asset " + definition.assetId()
                            + " serialized definition drift: " + formatIssue(issue)));
            // Structure payload problems are recorded as readiness problems instead of failing the reload.
            validateContentHash(
                    manager,
                    definition,
                    expectedType,
                    resourceId,
                    paletteBlockIds,
                    blockEntityTypeIds,
                    readinessProblems,
                    structureBlobs
            );
            // Stored only after every check above has passed, so a definition that failed a fatal
            // check never enters the maps. A repeated canonical id within the same type fails the
            // reload.
            if (definition instanceof BuildingDefinition building) {
                if (buildings.putIfAbsent(canonical, building) != null) {
                    throw duplicate(canonical);
                }
            } else if (definition instanceof RoadDefinition roadDefinition) {
                if (roads.putIfAbsent(canonical, roadDefinition) != null) {
                    throw duplicate(canonical);
                }
            }
        }
    }

    /**
     * An invalid report fails the reload, with all issues joined by "; "; the fallback text covers
     * an invalid report that has no issues. A valid report that has warnings logs every issue.
     */
    private static void validateDefinition(AssetDefinition definition, Identifier resourceId) {
        ValidationReport report = AssetValidation.validate(definition);
        if (!report.valid()) {
            String errors = report.issues().stream()
                    .map(RuntimeAssetReloadListener::formatIssue)
                    .reduce((left, right) -> left + "; " + right)
                    .orElse("unknown validation error");
            throw new JsonParseException(resourceId + " failed definition validation: " + errors);
        }
        if (report.warningCount() > 0L) {
            LOGGER.warn("{} loaded with definition warnings: {}", resourceId, report.issues().stream()
                    .map(RuntimeAssetReloadListener::formatIssue)
                    .toList());
        }
    }

    /**
     * Produces "code at path: message", the format used in both exceptions and readiness blockers.
     */
    private static String formatIssue(ValidationIssue issue) {
        return issue.code() + " at " + issue.path() + ": " + issue.message();
    }

    /**
     * Reads every structure part of one asset, records its palette and block entity ids, and
     * compares its size with the declared bounds. It then checks the declared content hash against
     * one computed from the definition and the part bytes. Only a duplicate bundle path is fatal;
     * every other problem becomes a readiness blocker.
     */
    private static void validateContentHash(
            ResourceManager manager,
            AssetDefinition definition,
            AssetType type,
            Identifier resourceId,
            Map<String, Set<String>> paletteBlockIds,
            Map<String, Set<String>> blockEntityTypeIds,
            Set<String> readinessProblems,
            Map<String, CompiledWorldgenCatalog.CatalogBlob> structureBlobs
    ) {
        // The prefix takes part in building each part's template id, with buildings and roads
        // using different prefixes.
        String prefix = type == AssetType.BUILDING ? "building" : "road";
        Map<String, byte[]> structures = new LinkedHashMap<>();
        Set<String> seenPaths = new LinkedHashSet<>();
        boolean allStructuresAvailable = true;
        for (var part : definition.structureParts()) {
            // Two parts with the same bundle path would overwrite each other in the structures map
            // used for hashing, so this is rejected outright.
            if (!seenPaths.add(part.bundlePath())) {
                throw new JsonParseException(resourceId + " declares duplicate structure path " + part.bundlePath());
            }
            // The template id is turned into the structure file location by placing it under
            // structure/ with a .nbt suffix; for example, ns:foo/bar becomes
            // ns:structure/foo/bar.nbt.
            Identifier templateId = Identifier.parse(AssetAdapters.templateId(definition.assetId(), prefix, part));
            Identifier structureId = Identifier.fromNamespaceAndPath(
                    templateId.getNamespace(),
                    "structure/" + templateId.getPath() + ".nbt"
            );
            var resource = manager.getResource(structureId).orElse(null);
            // A missing file marks the asset as not ready and skips to the next part, so all
            // missing parts are reported rather than only the first.
            if (resource == null) {
                readinessProblems.add("asset " + definition.assetId() + " references missing structure " + structureId);
                allStructuresAvailable = false;
                continue;
            }
            try (InputStream input = resource.open()) {
                byte[] bytes = input.readAllBytes();
                // Each blob is keyed by the lowercase hex SHA-256 of its bytes; identical payloads
                // from different assets collapse into one entry.
                CompiledWorldgenCatalog.CatalogBlob structureBlob = new CompiledWorldgenCatalog.CatalogBlob(sha256(bytes), bytes);
                var previousBlob = structureBlobs.putIfAbsent(structureBlob.sha256(), structureBlob);
                // The same hash with different bytes throws IllegalStateException. Because that is
                // a RuntimeException, the catch below records it as a readiness blocker rather
                // than failing the reload.
                if (previousBlob != null && !Arrays.equals(previousBlob.bytes(), bytes)) {
                    throw new IllegalStateException("SHA-256 collision in runtime structure payloads");
                }
                // Throws on an unreadable payload; that is caught below. On success it returns the
                // size and the ids found in the structure.
                var dimensions = RuntimeStructureNbtValidator.validate(bytes, structureId);
                // The sets are keyed by structure id and merged with computeIfAbsent, so a
                // structure shared by several parts or assets accumulates one set of ids.
                paletteBlockIds.computeIfAbsent(structureId.toString(), ignored -> new LinkedHashSet<>())
                        .addAll(dimensions.paletteBlockIds());
                blockEntityTypeIds.computeIfAbsent(structureId.toString(), ignored -> new LinkedHashSet<>())
                        .addAll(dimensions.blockEntityTypeIds());
                // Bounds are optional. When they are given, all three axes must match the NBT
                // size; a mismatch is a blocker, and it also suppresses the hash check below.
                if (part.bounds() != null) {
                    var declaredSize = part.bounds().dimensions();
                    if (dimensions.width() != declaredSize.width()
                            || dimensions.height() != declaredSize.height()
                            || dimensions.depth() != declaredSize.depth()) {
                        readinessProblems.add("structure " + structureId
                                + " size differs from declared part bounds");
                        allStructuresAvailable = false;
                    }
                }
                structures.put(part.bundlePath(), bytes);
            } catch (IOException | RuntimeException ex) {
                // Some exceptions carry no message, so the exception's simple class name is used
                // instead.
                String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                readinessProblems.add("structure " + structureId + " cannot be validated for " + resourceId + ": " + message);
                allStructuresAvailable = false;
            }
        }
        // A hash over a partial or inconsistent set of parts could not match, so the comparison is
        // skipped once any part has failed; the earlier blockers already explain why.
        if (!allStructuresAvailable) {
            return;
        }
        String actual;
        try {
            // The hash covers the definition together with the part bytes keyed by bundle path. An
            // IllegalArgumentException from the computation is recorded as an invalid payload.
            actual = ContentHash.compute(definition, structures);
        } catch (IllegalArgumentException ex) {
            readinessProblems.add("asset " + definition.assetId() + " has invalid structure payload: " + ex.getMessage());
            return;
        }
        if (!actual.equals(definition.contentHash())) {
            readinessProblems.add("asset " + definition.assetId() + " content_hash mismatch: declared "
                    + definition.contentHash() + ", computed " + actual);
        }
    }

    /**
     * Checks that the buildings, roads and settlement config agree with the loaded road profiles.
     * Any mismatch fails the reload.
     */
    private static void validateProfileReferences(Map<String, BuildingDefinition> buildings,
                                                  Map<String, RoadDefinition> roads,
                                                  Map<String, RoadModels.RoadProfile> profiles,
                                                  RuntimeWorldgenConfiguration configuration) {
        buildings.forEach((id, building) -> building.roadFrontages().forEach(connector -> {
            String profileId = connector.requiredRoadProfile();
            requireProfile(profiles, profileId, "building " + id + " connector " + connector.connectorId());
            var profile = profiles.get(profileId);
            // A connector's road surface, measured relative to the building's ground level, must
            // equal the profile's surfaceY. For example, roadSurfaceY 65 with groundLevel 64 gives
            // 1, so the profile's surfaceY must be 1.
            if (connector.roadSurfaceY() - building.groundLevel() != profile.surfaceY()) {
                throw new JsonParseException("building " + id + " connector " + connector.connectorId()
                        + " road surface does not match profile " + profileId);
            }
        }));
        roads.forEach((id, road) -> {
            requireProfile(profiles, road.roadProfile(), "road " + id);
            var profile = profiles.get(road.roadProfile());
            // The connectors from all four sides are checked alike. centerOffset must lie in [0,
            // gridCellSize); with a grid of 16, offsets 0 to 15 pass.
            Stream.of(road.connectorsNorth(), road.connectorsEast(), road.connectorsSouth(), road.connectorsWest())
                    .flatMap(List::stream)
                    .toList()
                    .forEach(connector -> {
                        if (connector.width() != profile.connectorWidth()
                                || connector.surfaceY() != profile.surfaceY()
                                || connector.centerOffset() < 0
                                || connector.centerOffset() >= profile.gridCellSize()) {
                            throw new JsonParseException("road " + id + " connector does not match profile " + profile.profileId());
                        }
                        // An edge signature is optional, but when present all five of its
                        // measurements must equal the profile's.
                        var edge = connector.edgeSignature();
                        if (edge != null && (edge.roadWidth() != profile.roadWidth()
                                || edge.sidewalkWidthLeft() != profile.sidewalkWidthLeft()
                                || edge.sidewalkWidthRight() != profile.sidewalkWidthRight()
                                || edge.curbHeight() != profile.curbHeight()
                                || edge.surfaceY() != profile.surfaceY())) {
                            throw new JsonParseException("road " + id + " edge does not match profile " + profile.profileId());
                        }
                    });
            // Applies only to roads made of exactly one part with declared bounds. The width and
            // depth must be whole profile cells; for example, 2 by 3 cells on a 16 grid require 32
            // by 48.
            if (road.structureParts().size() == 1 && road.structureParts().getFirst().bounds() != null) {
                var dimensions = road.structureParts().getFirst().bounds().dimensions();
                if (dimensions.width() != road.occupiedCellsX() * profile.gridCellSize()
                        || dimensions.depth() != road.occupiedCellsZ() * profile.gridCellSize()) {
                    throw new JsonParseException("road " + id + " dimensions do not match occupied profile grid cells");
                }
            }
        });
        requireProfile(profiles, configuration.roadProfile(), "settlement config");
    }

    /**
     * Rejects profile ids that are blank or do not match the pattern: a lowercase letter or digit
     * first, then lowercase letters, digits, '_', '.' or '-'. The id must also equal the file path
     * after the directory; road_profile/standard.json must declare "standard". Only the path is
     * compared, not the namespace.
     */
    private static void validateRoadProfile(RoadModels.RoadProfile profile,
                                            Identifier fileId,
                                            Identifier resourceId) {
        if (profile.profileId().isBlank() || !profile.profileId().matches("[a-z0-9][a-z0-9_.-]*")) {
            throw new JsonParseException("invalid road profile id in " + resourceId);
        }
        if (!profile.profileId().equals(fileId.getPath())) {
            throw new JsonParseException(resourceId + " declares profile " + profile.profileId()
                    + " but canonical file ID is " + fileId.getPath());
        }
        // Sizes must be positive or non-negative as listed, and the connector may not be wider
        // than the road. Road plus both sidewalks must fit in one grid cell; for example, 8 + 3 +
        // 3 = 14 fits a 16 cell, while 8 + 5 + 5 = 18 does not.
        boolean dimensionsAreValid = profile.gridCellSize() > 0
                && profile.roadWidth() > 0
                && profile.connectorWidth() > 0
                && profile.sidewalkWidthLeft() >= 0
                && profile.sidewalkWidthRight() >= 0
                && profile.curbHeight() >= 0
                && profile.lotSetback() >= 0
                && profile.connectorWidth() <= profile.roadWidth()
                && profile.roadWidth() + profile.sidewalkWidthLeft() + profile.sidewalkWidthRight() <= profile.gridCellSize();
        if (!dimensionsAreValid) {
            throw new JsonParseException("invalid road profile dimensions in " + resourceId);
        }
    }

    /**
     * Throws with the owner text, so the error names which building connector, road or config
     * referred to the missing profile.
     */
    private static void requireProfile(Map<String, RoadModels.RoadProfile> profiles, String profileId, String owner) {
        if (!profiles.containsKey(profileId)) {
            throw new JsonParseException(owner + " references unknown road profile " + profileId);
        }
    }

    private static JsonParseException duplicate(String id) {
        return new JsonParseException("duplicate asset id " + id);
    }

    /**
     * Keeps the raw bytes next to the decoded definition so the serialized drift check can compare
     * them. Any read or decode failure becomes a JsonParseException naming the resource and its
     * source pack.
     */
    private static AssetDocument readAsset(Resource resource, Identifier id) {
        try (InputStream input = resource.open()) {
            byte[] source = input.readAllBytes();
            return new AssetDocument(DtcJson.decodeAssetDefinition(source), source);
        } catch (IOException | RuntimeException ex) {
            throw new JsonParseException("Cannot load " + id + " from " + resource.sourcePackId(), ex);
        }
    }

    /**
     * Reads the whole resource as text before decoding it with DtcJson. Read and decode failures
     * are wrapped like those in readAsset.
     */
    private static <T> T read(Resource resource, Class<T> type, Identifier id) {
        try (Reader reader = resource.openAsReader()) {
            return DtcJson.fromJson(readFully(reader), type);
        } catch (IOException | RuntimeException ex) {
            throw new JsonParseException("Cannot load " + id + " from " + resource.sourcePackId(), ex);
        }
    }

    private static String readFully(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        // Appends chunks of up to 4096 chars until read returns -1 at end of stream.
        for (int length; (length = reader.read(buffer)) >= 0; ) {
            builder.append(buffer, 0, length);
        }
        return builder.toString();
    }

    private static String sha256(byte[] bytes) {
        try {
            // Gives 64 lowercase hex characters. If the JVM has no SHA-256 provider, this becomes
            // an IllegalStateException.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 is unavailable", ex);
        }
    }

    /**
     * Holds the decoded definition and the raw file bytes.
     */
    private record AssetDocument(AssetDefinition definition, byte[] sourceJson) {
        private AssetDocument {
            // The array is cloned on the way in and again on the way out (below), so no caller can
            // share or change the stored bytes.
            sourceJson = sourceJson.clone();
        }

        @Override
        public byte[] sourceJson() {
            return sourceJson.clone();
        }
    }

    /** A fully parsed generation candidate that has not yet become visible. */
    public record Prepared(
            RuntimeAssetCatalog.Snapshot runtimeAssets,
            CompiledWorldgenCatalog compiledCatalog
    ) {
        /**
         * A non-null snapshot is required. A compiled catalog must be present exactly when the
         * snapshot is ready for materialization; a catalog with an unready snapshot, or a ready
         * snapshot without one, throws.
         */
        public Prepared {
            runtimeAssets = Objects.requireNonNull(runtimeAssets, "runtime assets");
            if (runtimeAssets.materializationReady() != (compiledCatalog != null)) {
                throw new IllegalArgumentException("compiled runtime catalog must exist exactly for a ready analysis");
            }
        }
    }
}
