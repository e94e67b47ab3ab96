package de.quavero.settlements.runtime.index;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.mission.BuriedSearchSite;
import de.quavero.settlements.runtime.mission.MissionSleeperThreatJson;
import de.quavero.settlements.runtime.mission.MissionSleeperThreatPlan;
import de.quavero.settlements.runtime.mission.StoredBlockSnapshot;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderSpawnState;
import de.quavero.settlements.runtime.planner.DeterministicRandom;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationDescriptor;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationKey;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationState;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class SettlementIndexSavedData extends SavedData {
    private static final int BUCKET_SIZE = 512;
    private static final int MAX_QUERY_RADIUS = 65_536;
    private static final int MAX_REQUIRED_TRADER_SAFEZONES = 4_096;
    private static final String SLEEPER_ANCHOR_RECEIPT_PREFIX =
            "\u0000dtc-sleeper-anchor-v1:";

    private static final Map<String, String>
            APPROVED_EMPTY_LOOT_BOOTSTRAP_HASHES = Map.of(
            "b7_settlements:haendler1",
            "b3221591fcb4abec38bdc10f6c05f71b9c5878a6"
                    + "156b674c0d3215a8f395afe2",
            "b7_settlements:haus1",
            "262291f5b6b692501f070676f06c8fbc"
                    + "75f7aa0ea00ca3b2ca3df6341df37853",
            "b7_settlements:haus2",
            "43114efdb03df3fac78f0f455f861897"
                    + "b8c62f4451da8940839287a748265c7a");

    private static final Codec<SettlementIndexSavedData> CODEC =
            Codec.either(Codec.STRING, Codec.BYTE_BUFFER)
                    .xmap(
                            payload -> payload.map(
                                    SettlementIndexSavedData::decodeForStorage,
                                    SettlementIndexSavedData::decodeUtf8Storage),
                            index -> Either.right(ByteBuffer.wrap(
                                    index.encodeForStorageBytes())));

    public static final SavedDataType<SettlementIndexSavedData> TYPE = new SavedDataType<>(
            DtcSettlements.id("settlement_index"), SettlementIndexSavedData::new,
            CODEC, null);

    private final Map<UUID, SettlementRecord> settlements = new LinkedHashMap<>();
    private final Map<UUID, PoiRecord> pois = new LinkedHashMap<>();
    private final Map<UUID, UUID> reservations = new HashMap<>();
    private final Map<UUID, FetchAssignment> fetchAssignments = new HashMap<>();
    private final Map<String, StoredBlockSnapshot> blockSnapshots = new HashMap<>();
    private final Map<UUID, TraderSpawnState> traderStates = new HashMap<>();
    private final Map<UUID, Set<String>> activatedSleeperGroups = new HashMap<>();
    private final Map<UUID, MissionProgress> missionProgress = new HashMap<>();
    private final Map<UUID, MissionSleeperThreatPlan> sleeperThreatPlans =
            new HashMap<>();
    private final Map<UUID, Integer> settlementStructurePartCounts =
            new HashMap<>();
    private final Map<LegacyPartMigrationKey, LegacyPartMigrationState>
            legacyPartMigrations = new HashMap<>();
    private final Map<UUID, String> requiredTraderSafezones =
            new HashMap<>();
    private transient SpatialIndex settlementBuckets = new SpatialIndex();
    private transient SpatialIndex poiBuckets = new SpatialIndex();
    private transient SpatialIndex propertyBuckets = new SpatialIndex();
    private transient Map<Identifier, PropertyChunkIndex> propertiesByDimensionChunk =
            new HashMap<>();
    private transient Map<TraderChunkKey, Set<UUID>> traderSettlementsByAnchorChunk =
            new HashMap<>();
    private transient Map<LootChunkKey, Map<Long, LootNodeLookup>> lootNodesByChunk =
            new HashMap<>();
    private transient MacroPlanTraderChain.Chain macroPlanTraderChain;

    public SettlementIndexSavedData() {
    }

    private SettlementIndexSavedData(Persistence persistence) {
        safe(persistence.settlements()).forEach(record ->
                settlements.put(record.settlementUuid(), record));
        safe(persistence.pois()).forEach(record -> pois.put(record.poiUuid(), record));
        safe(persistence.reservations()).forEach(record ->
                reservations.put(record.poiUuid(), record.questUuid()));
        safe(persistence.fetchAssignments()).forEach(record ->
                fetchAssignments.put(record.questUuid(), record));
        safe(persistence.blockSnapshots()).forEach(record ->
                blockSnapshots.put(record.leaseId(), record));
        safe(persistence.traderStates()).forEach(record ->
                traderStates.put(record.settlementUuid(), record));
        safe(persistence.missionGroups()).forEach(record ->
                activatedSleeperGroups.put(record.questUuid(), new HashSet<>(safe(record.groups()))));
        safe(persistence.missions()).forEach(record ->
                missionProgress.put(record.questUuid(), record));
        safe(persistence.structureStats()).forEach(record ->
                settlementStructurePartCounts.put(record.settlementUuid(),
                        record.structurePartCount()));
        safe(persistence.legacyPartMigrations()).forEach(record ->
                legacyPartMigrations.put(record.key(), record));
        List<RequiredTraderSafezone> required =
                safe(persistence.requiredTraderSafezones());
        if (required.size() > MAX_REQUIRED_TRADER_SAFEZONES) {
            throw new IllegalArgumentException(
                    "required trader safezone limit exceeded");
        }
        for (RequiredTraderSafezone requirement : required) {
            Objects.requireNonNull(requirement, "required trader safezone");
            UUID site = requirement.settlementUuid();
            UUID trader = ExternalCapitalRegistration
                    .stableTraderPoiUuid(requirement.stableOccurrenceId());
            SettlementRecord capital = settlements.get(site);
            PoiRecord poi = pois.get(trader);
            if (capital == null || capital.poiUuids() == null
                    || !capital.poiUuids().contains(trader)
                    || new HashSet<>(capital.poiUuids()).size()
                    != capital.poiUuids().size()) {
                throw new IllegalArgumentException(
                        "required safezone capital is absent or inconsistent");
            }
            validateExternalCapital(site, trader,
                    new SettlementRecord(site, capital.size(), capital.dimension(),
                            capital.worldBounds(), capital.generationSeed(),
                            List.of(trader), capital.traderPoiUuid(),
                            capital.roadPlan()),
                    Objects.requireNonNull(poi, "required safezone trader"));
            if (requiredTraderSafezones.putIfAbsent(site,
                    requirement.stableOccurrenceId()) != null) {
                throw new IllegalArgumentException("duplicate required trader safezone");
            }
        }
        for (MissionSleeperThreatPlan plan : safe(
                persistence.missionThreatPlans())) {
            MissionProgress progress = missionProgress.get(plan.missionId());
            if (progress == null
                    || progress.phase() == MissionPhase.OFFERED
                    || progress.phase().terminal()
                    || !progress.poiUuid().equals(plan.poiId())
                    || progress.revision() < plan.missionRevision()
                    || !plan.matchesPoi(pois.get(plan.poiId()))
                    || sleeperThreatPlans.putIfAbsent(plan.missionId(), plan) != null) {
                throw new IllegalArgumentException(
                        "Stored mission threat plan has no matching mission/POI");
            }
        }
        rebuildSpatialIndex();
    }

    public static SettlementIndexSavedData get(MinecraftServer server) {
        return getOrCreate(server.getDataStorage(), server.getWorldPath(LevelResource.DATA));
    }

    static SettlementIndexSavedData getOrCreate(SavedDataStorage storage, Path folder) {
        SettlementIndexSavedData existing = storage.get(TYPE);
        if (existing != null) return existing;
        Path file = TYPE.id().withSuffix(".dat").resolveAgainst(folder);
        if (!Files.notExists(file, LinkOption.NOFOLLOW_LINKS))
            throw new IllegalStateException(
                    "settlement index exists or is inaccessible but could not be loaded; explicit recovery required: "
                    + file);
        return storage.computeIfAbsent(TYPE);
    }

    public synchronized boolean requiresTraderSafezone(UUID settlementUuid) {
        return requiredTraderSafezones.containsKey(
                Objects.requireNonNull(settlementUuid, "settlement UUID"));
    }

    public synchronized void registerSettlement(SettlementRecord settlement) {
        SettlementRecord previous = settlements.putIfAbsent(settlement.settlementUuid(), settlement);
        if (previous != null && !previous.equals(settlement)) {
            throw new IllegalStateException("settlement UUID already has different data: "
                    + settlement.settlementUuid());
        }
        if (previous == null) {
            addBounds(settlementBuckets, settlement.dimension(), settlement.worldBounds(),
                    settlement.settlementUuid());
            rebuildMacroPlanTraderChain();
            setDirty();
        }
    }

    public synchronized void registerPoi(PoiRecord poi) {
        PoiRecord previous = pois.get(poi.poiUuid());
        if (previous != null && !previous.equals(poi)) {
            throw new IllegalStateException("POI UUID already has different data: "
                    + poi.poiUuid());
        }
        if (previous == null) {
            validateLootNodes(poi);
            ensureLootPositionsAvailable(poi, lootNodesByChunk);
            pois.put(poi.poiUuid(), poi);
            addBounds(poiBuckets, poi.dimension(), poi.missionBounds(), poi.poiUuid());
            addBounds(propertyBuckets, poi.dimension(), poi.propertyBounds(), poi.poiUuid());
            addPropertyBounds(poi);
            addTraderAnchorChunk(poi);
            addLootNodes(poi, lootNodesByChunk);
            rebuildMacroPlanTraderChain();
            setDirty();
        }
    }

    public synchronized ExternalMissionPoiRegistration registerExternalMissionPoi(
            UUID settlementUuid, String stablePoiId, PoiRecord poi) {
        return registerExternalMissionPoi(settlementUuid, null, stablePoiId, poi, false);
    }

    /** Registers a mission POI bound to the settlement's canonical trader; it may lie outside the settlement bounds. */
    public synchronized ExternalMissionPoiRegistration
            registerExternalRegionalMissionPoi(UUID settlementUuid,
                    UUID canonicalTraderPoiUuid, String stablePoiId,
                    PoiRecord poi) {
        Objects.requireNonNull(canonicalTraderPoiUuid,
                "canonical trader POI UUID");
        return registerExternalMissionPoi(settlementUuid,
                canonicalTraderPoiUuid, stablePoiId, poi, true);
    }

    private ExternalMissionPoiRegistration registerExternalMissionPoi(
            UUID settlementUuid, UUID canonicalTraderPoiUuid, String stablePoiId,
            PoiRecord poi, boolean regional) {
        Objects.requireNonNull(settlementUuid, "settlement UUID");
        Objects.requireNonNull(poi, "POI");
        UUID poiUuid = ExternalMissionPoiRegistration.stablePoiUuid(settlementUuid,
                stablePoiId);
        if (!poiUuid.equals(poi.poiUuid())) {
            throw new IllegalArgumentException(
                    "POI UUID does not match its stable external ID: " + stablePoiId);
        }

        SettlementRecord settlement = settlements.get(settlementUuid);
        if (settlement == null)
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        if (regional) {
            validateCanonicalTraderAssignment(settlement, canonicalTraderPoiUuid);
        }
        validateExternalMissionPoi(settlement, poi, !regional);
        List<UUID> existingMembers = settlement.poiUuids();
        if (new HashSet<>(existingMembers).size() != existingMembers.size()) {
            throw new IllegalStateException(
                    "settlement contains duplicate POI memberships: " + settlementUuid);
        }
        boolean contains = existingMembers.contains(poiUuid);
        boolean elsewhere = settlements.values().stream()
                .filter(other -> !other.settlementUuid().equals(settlementUuid))
                .anyMatch(other -> other.poiUuids().contains(poiUuid));
        if (elsewhere) {
            throw new IllegalStateException(
                    "POI UUID is already a member of another settlement: " + poiUuid);
        }

        PoiRecord existingPoi = pois.get(poiUuid);
        if (existingPoi == null && !contains) {
            List<UUID> updatedMembers = new ArrayList<>(existingMembers);
            updatedMembers.add(poiUuid);
            SettlementRecord updatedSettlement = new SettlementRecord(
                    settlement.settlementUuid(), settlement.size(), settlement.dimension(),
                    settlement.worldBounds(), settlement.generationSeed(),
                    updatedMembers, settlement.traderPoiUuid(), settlement.roadPlan());

            Map<UUID, SettlementRecord> settlementsAfter = new LinkedHashMap<>(settlements);
            settlementsAfter.put(settlementUuid, updatedSettlement);
            Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(pois);
            poisAfter.put(poiUuid, poi);
            DerivedIndexes indexes = buildDerivedIndexes(settlementsAfter.values(),
                    poisAfter.values());

            settlements.put(settlementUuid, updatedSettlement);
            pois.put(poiUuid, poi);
            installDerivedIndexes(indexes);
            setDirty();
            return new ExternalMissionPoiRegistration(poiUuid,
                    ExternalMissionPoiRegistration.Outcome.REGISTERED);
        }
        if (existingPoi != null && existingPoi.equals(poi) && contains) {
            return new ExternalMissionPoiRegistration(poiUuid,
                    ExternalMissionPoiRegistration.Outcome.ALREADY_REGISTERED);
        }
        throw new IllegalStateException(
                "external POI has conflicting or partial prior state: " + poiUuid);
    }

    private void validateCanonicalTraderAssignment(
            SettlementRecord settlement, UUID traderPoiUuid) {
        if (!traderPoiUuid.equals(settlement.traderPoiUuid())) {
            throw new IllegalArgumentException(
                    "regional mission POI trader is not the settlement's canonical trader");
        }
        if (settlement.poiUuids().stream().filter(traderPoiUuid::equals).count() != 1) {
            throw new IllegalStateException(
                    "canonical trader POI must have exactly one settlement membership");
        }
        PoiRecord traderPoi = pois.get(traderPoiUuid);
        boolean valid = traderPoi != null
                && traderPoiUuid.equals(traderPoi.poiUuid())
                && settlement.settlementUuid().equals(traderPoi.settlementUuid())
                && Objects.equals(settlement.dimension(), traderPoi.dimension())
                && traderPoi.traderAnchor() != null
                && traderPoi.traderAnchor().position() != null
                && Objects.equals(traderPoi.dimension(),
                traderPoi.traderAnchor().position().dimension())
                && Objects.equals(traderPoi.buildingId(),
                traderPoi.traderAnchor().buildingId())
                && traderPoi.worldBounds() != null
                && traderPoi.worldBounds().contains(
                traderPoi.traderAnchor().position().blockPos());
        if (!valid) {
            throw new IllegalStateException(
                    "canonical trader POI is absent or inconsistent with its settlement");
        }
    }

    private static void validateExternalMissionPoi(
            SettlementRecord settlement, PoiRecord poi,
            boolean requireSettlementContainment) {
        if (!settlement.settlementUuid().equals(poi.settlementUuid()))
            throw new IllegalArgumentException("external POI belongs to another settlement");
        if (poi.dimension() == null || poi.dimension().isBlank()
                || !settlement.dimension().equals(poi.dimension())) {
            throw new IllegalArgumentException("external POI dimension differs from settlement");
        }
        if (poi.buildingId() == null || poi.buildingId().isBlank())
            throw new IllegalArgumentException("external POI building ID is required");
        Objects.requireNonNull(poi.worldBounds(), "external POI world bounds");
        Objects.requireNonNull(poi.propertyBounds(), "external POI property bounds");
        Objects.requireNonNull(poi.missionBounds(), "external POI mission bounds");
        if (poi.traderAnchor() != null || poi.missionTier() == null) {
            throw new IllegalArgumentException("external POI must be a tiered mission POI, not a trader POI");
        }
        if (requireSettlementContainment
                && !contains(settlement.worldBounds(), poi.worldBounds())) {
            throw new IllegalArgumentException("external POI lies outside settlement bounds");
        }
        Identifier.parse(poi.dimension());
        validateLootNodes(poi);
    }

    private static boolean contains(BlockBox outer, BlockBox inner) {
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minY() >= outer.minY() && inner.maxY() <= outer.maxY()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /** Registers an external CITY capital together with its single trader POI. */
    public synchronized ExternalCapitalRegistration registerExternalCapital(
            String stableOccurrenceId, SettlementRecord capital, PoiRecord traderPoi) {
        return registerExternalCapital(stableOccurrenceId, capital, traderPoi, false);
    }

    /** Registers a capital and records that it requires a trader safezone. */
    public synchronized ExternalCapitalRegistration
            registerExternalCapitalRequiringSafezone(String stableOccurrenceId,
                    SettlementRecord capital, PoiRecord traderPoi) {
        return registerExternalCapital(stableOccurrenceId, capital, traderPoi, true);
    }

    private ExternalCapitalRegistration registerExternalCapital(
            String stableOccurrenceId, SettlementRecord capital, PoiRecord traderPoi,
            boolean requireSafezone) {
        Objects.requireNonNull(capital, "capital");
        Objects.requireNonNull(traderPoi, "trader POI");
        UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(stableOccurrenceId);
        UUID traderPoiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(stableOccurrenceId);
        validateExternalCapital(settlementUuid, traderPoiUuid, capital, traderPoi);
        String requiredOccurrenceId =
                requiredTraderSafezones.get(settlementUuid);
        if (requiredOccurrenceId != null
                && !requiredOccurrenceId.equals(stableOccurrenceId)) {
            throw new IllegalStateException(
                    "required safezone occurrence differs from persisted identity");
        }
        if (requireSafezone && requiredOccurrenceId == null
                && requiredTraderSafezones.size()
                >= MAX_REQUIRED_TRADER_SAFEZONES) {
            throw new IllegalStateException(
                    "required trader safezone limit exceeded");
        }

        SettlementRecord existingCapital = settlements.get(settlementUuid);
        PoiRecord existingTraderPoi = pois.get(traderPoiUuid);
        boolean traderUsedElsewhere = settlements.values().stream()
                .filter(other -> !other.settlementUuid().equals(settlementUuid))
                .anyMatch(other -> other.poiUuids().contains(traderPoiUuid));
        boolean capitalHasOtherPoi = pois.values().stream()
                .anyMatch(other -> other.settlementUuid().equals(settlementUuid)
                        && !other.poiUuid().equals(traderPoiUuid));
        boolean capitalMemberConflict = existingCapital != null
                && existingCapital.poiUuids().stream().anyMatch(poiUuid -> {
                    PoiRecord member = pois.get(poiUuid);
                    return member == null || !settlementUuid.equals(member.settlementUuid());
                });
        if (existingCapital == null && existingTraderPoi == null && !traderUsedElsewhere
                && !capitalHasOtherPoi) {
            Map<UUID, SettlementRecord> settlementsAfter = new LinkedHashMap<>(settlements);
            settlementsAfter.put(settlementUuid, capital);
            Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(pois);
            poisAfter.put(traderPoiUuid, traderPoi);
            DerivedIndexes indexes = buildDerivedIndexes(settlementsAfter.values(),
                    poisAfter.values());
            settlements.put(settlementUuid, capital);
            pois.put(traderPoiUuid, traderPoi);
            if (requireSafezone) {
                requiredTraderSafezones.put(settlementUuid, stableOccurrenceId);
            }
            installDerivedIndexes(indexes);
            setDirty();
            return new ExternalCapitalRegistration(settlementUuid, traderPoiUuid,
                    ExternalCapitalRegistration.Outcome.REGISTERED);
        }
        if (!traderUsedElsewhere && !capitalMemberConflict
                && sameExternalCapitalBase(existingCapital, capital, traderPoiUuid)
                && traderPoi.equals(existingTraderPoi)) {
            if (requireSafezone && requiredOccurrenceId == null) {
                requiredTraderSafezones.put(settlementUuid, stableOccurrenceId);
                setDirty();
            }
            return new ExternalCapitalRegistration(settlementUuid, traderPoiUuid,
                    ExternalCapitalRegistration.Outcome.ALREADY_REGISTERED);
        }
        throw new IllegalStateException(
                "external capital has conflicting or partial prior state: "
                        + stableOccurrenceId);
    }

    private static boolean sameExternalCapitalBase(
            SettlementRecord persisted, SettlementRecord supplied, UUID expectedTraderPoiUuid) {
        return persisted != null
                && persisted.settlementUuid().equals(supplied.settlementUuid())
                && persisted.size() == supplied.size()
                && persisted.dimension().equals(supplied.dimension())
                && persisted.worldBounds().equals(supplied.worldBounds())
                && persisted.generationSeed() == supplied.generationSeed()
                && Objects.equals(persisted.traderPoiUuid(), supplied.traderPoiUuid())
                && Objects.equals(persisted.roadPlan(), supplied.roadPlan())
                && new HashSet<>(persisted.poiUuids()).size() == persisted.poiUuids().size()
                && persisted.poiUuids().contains(expectedTraderPoiUuid);
    }

    private static void validateExternalCapital(
            UUID settlementUuid, UUID traderPoiUuid, SettlementRecord capital, PoiRecord traderPoi) {
        if (!settlementUuid.equals(capital.settlementUuid()))
            throw new IllegalArgumentException("capital UUID does not match its stable occurrence ID");
        if (capital.size() != SettlementSize.CITY)
            throw new IllegalArgumentException("external capital must have CITY size");
        if (!capital.poiUuids().equals(List.of(traderPoiUuid))
                || !traderPoiUuid.equals(capital.traderPoiUuid())) {
            throw new IllegalArgumentException("external capital must contain exactly its one stable trader POI");
        }
        if (!traderPoiUuid.equals(traderPoi.poiUuid())
                || !settlementUuid.equals(traderPoi.settlementUuid())) {
            throw new IllegalArgumentException("trader POI identity differs from external capital");
        }
        if (capital.dimension() == null || capital.dimension().isBlank()
                || !capital.dimension().equals(traderPoi.dimension())) {
            throw new IllegalArgumentException("trader POI dimension differs from external capital");
        }
        Objects.requireNonNull(capital.worldBounds(), "capital bounds");
        Objects.requireNonNull(traderPoi.worldBounds(), "trader world bounds");
        Objects.requireNonNull(traderPoi.propertyBounds(), "trader property bounds");
        Objects.requireNonNull(traderPoi.missionBounds(), "trader mission bounds");
        if (!contains(capital.worldBounds(), traderPoi.worldBounds())) {
            throw new IllegalArgumentException("trader POI lies outside external capital bounds");
        }
        if (traderPoi.traderAnchor() == null || traderPoi.missionTier() != null) {
            throw new IllegalArgumentException("external capital POI must be a trader POI");
        }
        if (!traderPoi.buildingId().equals(traderPoi.traderAnchor().buildingId())
                || !traderPoi.dimension().equals(traderPoi.traderAnchor().position().dimension())
                || !traderPoi.worldBounds().contains(traderPoi.traderAnchor().position().blockPos())) {
            throw new IllegalArgumentException("external trader anchor differs from its POI");
        }
        Identifier.parse(capital.dimension());
        validateLootNodes(traderPoi);
    }

    /** Restores generated settlement metadata, keeping the loot nodes of already persisted POIs. */
    public synchronized boolean restoreGeneratedCityMetadata(
            SettlementRecord restoredSettlement, List<PoiRecord> restoredPois,
            int structurePartCount) {
        validateGeneratedCityMetadata(restoredSettlement, restoredPois, structurePartCount);
        if (structurePartCount < 0)
            throw new IllegalArgumentException("structure part count must not be negative");
        Set<UUID> restoredPoiIds = new HashSet<>();
        for (PoiRecord poi : restoredPois) {
            if (!restoredSettlement.settlementUuid().equals(poi.settlementUuid()))
                throw new IllegalArgumentException("restored POI belongs to another settlement: " + poi.poiUuid());
            if (!restoredPoiIds.add(poi.poiUuid())) {
                throw new IllegalArgumentException("duplicate restored POI: " + poi.poiUuid());
            }
        }
        if (!restoredPoiIds.equals(new HashSet<>(restoredSettlement.poiUuids()))) {
            throw new IllegalArgumentException("restored settlement/POI ID sets differ");
        }
        if (restoredSettlement.traderPoiUuid() != null
                && !restoredPoiIds.contains(restoredSettlement.traderPoiUuid())) {
            throw new IllegalArgumentException("restored trader POI is not part of the settlement");
        }
        SettlementRecord previousSettlement = settlements.get(restoredSettlement.settlementUuid());
        if (previousSettlement != null)
            validateRestoredSettlementIdentity(previousSettlement, restoredSettlement);
        for (PoiRecord restoredPoi : restoredPois) {
            PoiRecord previousPoi = pois.get(restoredPoi.poiUuid());
            if (previousPoi != null) validateRestoredPoiIdentity(previousPoi, restoredPoi);
            validateLootNodes(restoredPoi);
        }
        List<PoiRecord> effectiveRestoredPois = restoredPois.stream()
                .map(candidate -> {
                    PoiRecord previous = pois.get(candidate.poiUuid());
                    return previous == null ? candidate
                            : candidate.withLootNodes(previous.lootNodes());
                })
                .toList();
        Map<UUID, PoiRecord> prospectivePois = new LinkedHashMap<>(pois);
        effectiveRestoredPois.forEach(candidate -> prospectivePois.put(candidate.poiUuid(),
                candidate));
        buildLootNodeIndex(prospectivePois.values());

        boolean changed = !restoredSettlement.equals(previousSettlement)
                || !Integer.valueOf(structurePartCount).equals(
                settlementStructurePartCounts.get(restoredSettlement.settlementUuid()));
        settlements.put(restoredSettlement.settlementUuid(), restoredSettlement);
        for (PoiRecord restoredPoi : effectiveRestoredPois)
            changed |= !restoredPoi.equals(pois.put(restoredPoi.poiUuid(), restoredPoi));
        settlementStructurePartCounts.put(restoredSettlement.settlementUuid(), structurePartCount);
        if (changed) {
            rebuildSpatialIndex();
            setDirty();
        }
        return changed;
    }

    /** Checks all generated-metadata invariants without making a transactional change. */
    public synchronized void validateGeneratedCityMetadata(
            SettlementRecord restoredSettlement, List<PoiRecord> restoredPois,
            int structurePartCount) {
        Objects.requireNonNull(restoredSettlement, "restored settlement");
        restoredPois = restoredPois == null ? List.of() : List.copyOf(restoredPois);
        if (structurePartCount < 0)
            throw new IllegalArgumentException("structure part count must not be negative");
        Set<UUID> restoredPoiIds = new HashSet<>();
        for (PoiRecord poi : restoredPois) {
            if (!restoredSettlement.settlementUuid().equals(poi.settlementUuid()))
                throw new IllegalArgumentException("restored POI belongs to another settlement: " + poi.poiUuid());
            if (!restoredPoiIds.add(poi.poiUuid())) {
                throw new IllegalArgumentException("duplicate restored POI: " + poi.poiUuid());
            }
        }
        if (!restoredPoiIds.equals(new HashSet<>(restoredSettlement.poiUuids()))) {
            throw new IllegalArgumentException("restored settlement/POI ID sets differ");
        }
        if (restoredSettlement.traderPoiUuid() != null
                && !restoredPoiIds.contains(restoredSettlement.traderPoiUuid())) {
            throw new IllegalArgumentException("restored trader POI is not part of the settlement");
        }
        SettlementRecord previousSettlement = settlements.get(restoredSettlement.settlementUuid());

        if (previousSettlement != null)
            validateRestoredSettlementIdentity(previousSettlement, restoredSettlement);
        List<PoiRecord> effectiveRestoredPois = new ArrayList<>(restoredPois.size());
        for (PoiRecord restoredPoi : restoredPois) {
            PoiRecord previousPoi = pois.get(restoredPoi.poiUuid());
            if (previousPoi != null) validateRestoredPoiIdentity(previousPoi, restoredPoi);
            validateLootNodes(restoredPoi);
            effectiveRestoredPois.add(previousPoi == null ? restoredPoi
                    : restoredPoi.withLootNodes(previousPoi.lootNodes()));
        }

        Map<UUID, PoiRecord> prospectivePois = new LinkedHashMap<>(pois);
        effectiveRestoredPois.forEach(candidate -> prospectivePois.put(candidate.poiUuid(), candidate));
        buildLootNodeIndex(prospectivePois.values());
    }

    /** Verifies that every persisted value already equals the regenerated value. */
    public synchronized void verifyExactGeneratedCityMetadata(
            SettlementRecord expectedSettlement, List<PoiRecord> expectedPois,
            int expectedStructurePartCount) {
        validateGeneratedCityMetadata(expectedSettlement, expectedPois,
                expectedStructurePartCount);
        SettlementRecord actualSettlement = settlements.get(expectedSettlement.settlementUuid());
        if (!Objects.equals(expectedSettlement, actualSettlement)) {
            throw new IllegalStateException(
                    "persisted generated settlement is absent or changed: "
                            + expectedSettlement.settlementUuid());
        }
        if (!Integer.valueOf(expectedStructurePartCount).equals(
                settlementStructurePartCounts.get(expectedSettlement.settlementUuid()))) {
            throw new IllegalStateException(
                    "persisted generated structure-part count changed: "
                            + expectedSettlement.settlementUuid());
        }
        for (PoiRecord expectedPoi : expectedPois) {
            if (!Objects.equals(expectedPoi, pois.get(expectedPoi.poiUuid()))) {
                throw new IllegalStateException(
                        "persisted generated POI is absent or changed: "
                                + expectedPoi.poiUuid());
            }
        }
    }

    private static void validateRestoredSettlementIdentity(
            SettlementRecord previous, SettlementRecord restored) {
        if (previous.size() != restored.size()
                || !previous.dimension().equals(restored.dimension())
                || previous.generationSeed() != restored.generationSeed()
                || !previous.poiUuids().equals(restored.poiUuids())
                || !Objects.equals(previous.traderPoiUuid(), restored.traderPoiUuid())) {
            throw new IllegalStateException(
                    "persisted start settlement identity changed: "
                            + restored.settlementUuid());
        }
    }

    private static void validateRestoredPoiIdentity(
            PoiRecord previous, PoiRecord restored) {
        if (!previous.settlementUuid().equals(restored.settlementUuid())
                || !previous.buildingId().equals(restored.buildingId())
                || !previous.dimension().equals(restored.dimension())
                || previous.generationSeed() != restored.generationSeed()) {
            throw new IllegalStateException(
                    "persisted start POI identity changed: " + restored.poiUuid());
        }
    }

    public synchronized void registerStructurePartCount(UUID settlementUuid, int structurePartCount) {
        if (structurePartCount < 0)
            throw new IllegalArgumentException("structure part count must not be negative");
        if (!settlements.containsKey(settlementUuid))
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        Integer previous = settlementStructurePartCounts.putIfAbsent(settlementUuid, structurePartCount);
        if (previous != null && previous != structurePartCount) {
            throw new IllegalStateException("settlement structure part count changed for "
                    + settlementUuid + ": " + previous + " -> " + structurePartCount);
        }
        if (previous == null) {
            setDirty();
        }
    }

    public synchronized List<SettlementRecord> findSettlements(String dimension, BlockPos position,
                                                               int radius) {
        validateRadius(radius);
        long radiusSquared = (long) radius * radius;
        return settlementBuckets.query(dimension, position, radius).candidateIds().stream()
                .map(settlements::get)
                .filter(record -> record != null && record.worldBounds().horizontalDistanceSquared(position)
                        <= radiusSquared)
                .sorted(Comparator.comparingLong((SettlementRecord record) ->
                        record.worldBounds().horizontalDistanceSquared(position))
                        .thenComparing(SettlementRecord::settlementUuid))
                .toList();
    }

    public synchronized List<PoiRecord> findPois(String dimension, BlockPos position, int radius,
                                                 int tier) {
        validateRadius(radius);
        long radiusSquared = (long) radius * radius;
        return poiBuckets.query(dimension, position, radius).candidateIds().stream()
                .map(pois::get)
                .filter(record -> record != null && record.supportsTier(tier))
                .filter(record -> record.missionBounds().horizontalDistanceSquared(position)
                        <= radiusSquared)
                .sorted(Comparator.comparingLong((PoiRecord record) ->
                        record.missionBounds().horizontalDistanceSquared(position))
                        .thenComparing(PoiRecord::poiUuid))
                .toList();
    }

    public synchronized boolean hasPropertyAt(Identifier dimension, BlockPos position) {
        PropertyChunkIndex chunks = propertiesByDimensionChunk.get(dimension);
        if (chunks == null) {
            return false;
        }

        PropertyBucket bucket = chunks.get(packChunk(Math.floorDiv(position.getX(), 16),
                Math.floorDiv(position.getZ(), 16)));
        return bucket != null && bucket.contains(position);
    }

    public synchronized Optional<PoiRecord> propertyAt(String dimension, BlockPos pos) {
        if (dimension == null || dimension.isBlank() || pos == null) {
            return Optional.empty();
        }

        return propertyBuckets.query(dimension, pos, 0).candidateIds().stream()
                .map(pois::get)
                .filter(record -> record != null && record.propertyBounds().contains(pos))
                .sorted(Comparator.comparing(PoiRecord::poiUuid))
                .findFirst();
    }

    synchronized SpatialQueryStats poiSpatialQueryStats(String dimension, BlockPos position, int radius) {
        validateRadius(radius);
        return poiBuckets.query(dimension, position, radius).stats();
    }

    public synchronized Optional<SettlementRecord> settlement(UUID id) {
        return Optional.ofNullable(settlements.get(id));
    }

    public synchronized Optional<RoadPlanDescriptor> roadPlan(UUID settlementUuid) {
        SettlementRecord settlement = settlements.get(settlementUuid);
        return settlement == null ? Optional.empty() : Optional.ofNullable(settlement.roadPlan());
    }

    public synchronized Optional<PoiRecord> poi(UUID id) {
        return Optional.ofNullable(pois.get(id));
    }

    public synchronized Optional<LootNodeLookup> lootNodeAt(String dimension, BlockPos position) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
        if (position == null) {
            throw new IllegalArgumentException("position is required");
        }

        long chunk = packChunk(Math.floorDiv(position.getX(), 16),
                Math.floorDiv(position.getZ(), 16));
        return Optional.ofNullable(lootNodesByChunk.getOrDefault(new LootChunkKey(dimension, chunk), Map.of())
                .get(position.asLong()));
    }

    public synchronized List<LootNodeLookup> lootNodesInChunk(String dimension, ChunkPos chunkPos) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
        if (chunkPos == null) {
            throw new IllegalArgumentException("chunk position is required");
        }

        Map<String, LootNodeLookup> unique = new HashMap<>();
        lootNodesByChunk.getOrDefault(new LootChunkKey(dimension, chunkPos.pack()), Map.of())
                .values()
                .forEach(lookup -> unique.putIfAbsent(lookup.node().stableKey(), lookup));
        return unique.values().stream()
                .sorted(Comparator.comparing(lookup -> lookup.node().stableKey()))
                .toList();
    }

    public synchronized int lootNodeCount() {
        return (int) pois.values().stream()
                .flatMap(poi -> poi.lootNodes().stream())
                .count();
    }

    /**
     * Populates ordinary persisted POIs from their loaded definitions and reports partial failures.
     * A failure for one POI leaves that POI unchanged; all successful migrations save together.
     */
    public synchronized LootNodeMigrationReport migrateLegacyLootNodes(
            Map<String, BuildingDefinition> definitions,
            Predicate<WorldLootNode> tombstoneIfUnopened) {
        if (definitions == null) {
            throw new IllegalArgumentException("building definitions are required");
        }
        if (tombstoneIfUnopened == null) {
            throw new IllegalArgumentException("newly-free-node tombstoner is required");
        }
        Map<String, BuildingDefinition> definitionsById = new HashMap<>();
        definitions.values().forEach(definition -> {
            if (definition == null)
                throw new IllegalArgumentException("null building definition");
            String id = AssetIds.parse(definition.assetId()).canonical();
            BuildingDefinition previous = definitionsById.putIfAbsent(id, definition);
            if (previous != null && !previous.equals(definition)) {
                throw new IllegalArgumentException("conflicting definitions for " + id);
            }
        });

        int inspected = 0;
        int migrated = 0;
        int alreadyPopulated = 0;
        int missingDefinition = 0;
        int withoutNodes = 0;
        int tombstoned = 0;
        Map<UUID, String> failures = new LinkedHashMap<>();
        PoiMetadataBuilder builder = new PoiMetadataBuilder();
        for (PoiRecord existing : new ArrayList<>(pois.values())) {
            inspected++;
            BuildingDefinition definition;
            try {
                definition = definitionsById.get(
                        AssetIds.parse(existing.buildingId()).canonical());
            } catch (IllegalArgumentException ex) {
                failures.put(existing.poiUuid(), failureMessage(ex));
                continue;
            }
            if (definition == null) {
                missingDefinition++;
                continue;
            }
            if (definition.lootNodes().isEmpty()) {
                withoutNodes++;
                continue;
            }
            try {
                PoiRecord updated = builder.migrateLootNodes(existing, definition);
                if (updated.lootNodes().equals(existing.lootNodes())) {
                    alreadyPopulated++;
                    continue;
                }
                if (existing.lootNodes().isEmpty()) {
                    String approvedHash = APPROVED_EMPTY_LOOT_BOOTSTRAP_HASHES
                            .get(AssetIds.parse(definition.assetId()).canonical());
                    if (!definition.contentHash().equals(approvedHash)) {
                        throw new IllegalStateException("empty-node bootstrap requires an "
                                + "explicitly approved asset revision");
                    }
                } else if (!sameLootNodeGeometry(existing.lootNodes(),
                        updated.lootNodes())) {
                    throw new IllegalStateException(
                            "loot-node geometry changed; explicit reviewed migration is required");
                }
                validateLootNodes(updated);
                Map<UUID, PoiRecord> poisAfter = new LinkedHashMap<>(pois);
                poisAfter.put(updated.poiUuid(), updated);
                Map<LootChunkKey, Map<Long, LootNodeLookup>> newIndex =
                        buildLootNodeIndex(poisAfter.values());
                List<WorldLootNode> newlyFree = newlyFreeNodes(existing, updated);
                for (WorldLootNode node : newlyFree) {
                    if (!tombstoneIfUnopened.test(node)) {
                        throw new IllegalStateException(
                                "could not tombstone newly introduced free-loot node "
                                        + node.stableKey());
                    }
                }
                pois.put(updated.poiUuid(), updated);
                lootNodesByChunk.clear();
                lootNodesByChunk.putAll(newIndex);
                migrated++;
                tombstoned += newlyFree.size();
            } catch (RuntimeException ex) {
                failures.put(existing.poiUuid(), failureMessage(ex));
            }
        }
        if (migrated > 0)
            setDirty();
        return new LootNodeMigrationReport(inspected, migrated, alreadyPopulated,
                missingDefinition, withoutNodes, tombstoned, failures);
    }

    private static List<WorldLootNode> newlyFreeNodes(
            PoiRecord existing, PoiRecord updated) {
        Map<String, WorldLootNode> existingById = new HashMap<>();
        existing.lootNodes().forEach(node -> existingById.put(node.localNodeId(), node));
        return updated.lootNodes().stream()
                .filter(node -> node.mode() == LootNodeMode.FREE_LOOT)
                .filter(node -> {
                    WorldLootNode old = existingById.get(node.localNodeId());
                    return old == null || old.mode() != LootNodeMode.FREE_LOOT;
                })
                .toList();
    }

    /**
     * Compares the definition-derived identity and placement of already persisted nodes with a
     * migration candidate. Non-locational policy may legitimately change; location/kind must not.
     */
    private static boolean sameLootNodeGeometry(
            List<WorldLootNode> existing, List<WorldLootNode> updated) {
        if (existing.size() != updated.size()) {
            return false;
        }
        Map<String, WorldLootNode> updatedById = new HashMap<>();
        for (WorldLootNode node : updated) {
            updatedById.put(node.localNodeId(), node);
        }
        for (WorldLootNode before : existing) {
            WorldLootNode after = updatedById.get(before.localNodeId());
            if (after == null || !before.assetId().equals(after.assetId())
                    || !before.anchor().equals(after.anchor())
                    || !before.componentPositions().equals(after.componentPositions())
                    || before.quarterTurnsClockwise()
                    != after.quarterTurnsClockwise()
                    || before.mirror() != after.mirror()
                    || before.groupingRule() != after.groupingRule()) {
                return false;
            }
        }
        return true;
    }

    public synchronized Optional<WorldTraderAnchor> traderAnchor(UUID uuid) {
        SettlementRecord record = settlements.get(uuid);
        if (record == null || record.traderPoiUuid() == null) {
            return Optional.empty();
        }
        PoiRecord traderPoi = pois.get(record.traderPoiUuid());
        return traderPoi == null || !uuid.equals(traderPoi.settlementUuid())
                ? Optional.empty()
                : Optional.ofNullable(traderPoi.traderAnchor());
    }

    public synchronized Optional<MacroPlanTraderChain.Chain> macroPlanTraderChain() {
        return Optional.ofNullable(macroPlanTraderChain);
    }

    public synchronized List<UUID> traderSettlementIdsInChunk(String dimension, ChunkPos chunkPos) {
        return traderSettlementsByAnchorChunk
                .getOrDefault(new TraderChunkKey(dimension, chunkPos.pack()), Set.of())
                .stream()
                .sorted()
                .toList();
    }

    public synchronized boolean reserve(UUID poiUuid, UUID questUuid) {
        if (!pois.containsKey(poiUuid))
            return false;
        UUID owner = reservations.get(poiUuid);
        if (owner != null)
            return owner.equals(questUuid);
        reservations.put(poiUuid, questUuid);
        setDirty();
        return true;
    }

    public synchronized boolean ownsObjectiveLease(UUID poiUuid, UUID questUuid) {
        if (poiUuid == null || questUuid == null
                || !questUuid.equals(reservations.get(poiUuid))) {
            return false;
        }
        MissionProgress progress = missionProgress.get(questUuid);
        return progress != null && progress.poiUuid().equals(poiUuid)
                && progress.phase() == MissionPhase.OBJECTIVE_ACTIVE;
    }

    public synchronized boolean release(UUID poiUuid, UUID questUuid) {
        if (!questUuid.equals(reservations.get(poiUuid)))
            return false;
        reservations.remove(poiUuid);
        setDirty();
        return true;
    }

    public synchronized Optional<FetchAssignment> fetchAssignment(UUID questUuid) {
        return Optional.ofNullable(fetchAssignments.get(questUuid));
    }

    /** Clears the quest's fetch assignment only if it targets the given POI. */
    public synchronized boolean clearFetchAssignment(UUID questUuid, UUID poiUuid) {
        FetchAssignment assignment = fetchAssignments.get(questUuid);
        if (assignment == null || !assignment.poiUuid().equals(poiUuid)) {
            return false;
        }
        fetchAssignments.remove(questUuid);
        setDirty();
        return true;
    }

    public synchronized Optional<FetchAssignment> selectFetch(UUID poiUuid, UUID questUuid,
                                                              int tier, Predicate<WorldFetchCandidate> validity) {
        FetchAssignment existing = fetchAssignments.get(questUuid);
        if (existing != null) {
            return existing.poiUuid().equals(poiUuid) ? Optional.of(existing) : Optional.empty();
        }
        if (!reserve(poiUuid, questUuid))
            return Optional.empty();

        PoiRecord poi = pois.get(poiUuid);
        if (poi == null)
            return Optional.empty();

        List<WorldFetchCandidate> allValid = poi.fetchCandidates().stream()
                .filter(candidate -> candidate.supportsTier(tier))
                .filter(validity)
                .sorted(Comparator.comparing(WorldFetchCandidate::candidateId))
                .toList();
        if (allValid.isEmpty()) {
            release(poiUuid, questUuid);
            return Optional.empty();
        }

        int bestPriority = allValid.stream()
                .mapToInt(WorldFetchCandidate::fallbackPriority)
                .min()
                .orElseThrow();
        List<WorldFetchCandidate> candidates = allValid.stream()
                .filter(candidate -> candidate.fallbackPriority() == bestPriority)
                .toList();

        long seed = DeterministicRandom.derive(poi.generationSeed(),
                questUuid.getMostSignificantBits() ^ questUuid.getLeastSignificantBits());
        DeterministicRandom random = new DeterministicRandom(seed);
        long total = candidates.stream()
                .mapToLong(candidate -> scaledWeight(candidate.weight()))
                .sum();
        long roll = Long.remainderUnsigned(random.nextLong(), total);
        WorldFetchCandidate selected = candidates.getFirst();
        for (WorldFetchCandidate candidate : candidates) {
            roll -= scaledWeight(candidate.weight());
            if (roll < 0L) {
                selected = candidate;
                break;
            }
        }

        FetchAssignment assignment = new FetchAssignment(questUuid, poiUuid, selected.candidateId(),
                selected.position(), seed);
        fetchAssignments.put(questUuid, assignment);
        setDirty();
        return Optional.of(assignment);
    }

    public synchronized boolean storeBlockSnapshot(StoredBlockSnapshot snapshot) {
        StoredBlockSnapshot existing = blockSnapshots.get(snapshot.leaseId());
        if (existing != null)
            return existing.equals(snapshot);
        boolean positionUsed = blockSnapshots.values().stream()
                .anyMatch(item -> item.position().equals(snapshot.position()));
        if (positionUsed)
            return false;
        blockSnapshots.put(snapshot.leaseId(), snapshot);
        setDirty();
        return true;
    }

    public synchronized Optional<StoredBlockSnapshot> blockSnapshot(String leaseId) {
        return Optional.ofNullable(blockSnapshots.get(leaseId));
    }

    public synchronized List<String> blockSnapshotLeaseIds(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            throw new IllegalArgumentException("block snapshot lease prefix is required");
        }
        return blockSnapshots.keySet().stream()
                .filter(leaseId -> leaseId.startsWith(prefix))
                .sorted()
                .toList();
    }

    /** Removes a stored block snapshot; returns false if none existed for the lease. */
    public synchronized boolean removeBlockSnapshot(String leaseId) {
        if (blockSnapshots.remove(leaseId) == null)
            return false;
        setDirty();
        return true;
    }

    public synchronized TraderSpawnState traderState(UUID settlementUuid) {
        return traderStates.getOrDefault(settlementUuid,
                new TraderSpawnState(settlementUuid, false, false, null));
    }

    /** Creates a migration state, or marks an existing one as mismatched if the descriptor differs. */
    public synchronized LegacyPartMigrationState ensureLegacyPartMigration(
            LegacyPartMigrationDescriptor descriptor, boolean nativeWorldgenAvailable) {
        if (!settlements.containsKey(descriptor.key().settlementUuid())) {
            throw new IllegalArgumentException("unknown settlement "
                    + descriptor.key().settlementUuid());
        }
        LegacyPartMigrationState previous = legacyPartMigrations.get(descriptor.key());
        if (previous == null) {
            LegacyPartMigrationState created = nativeWorldgenAvailable
                    ? LegacyPartMigrationState.nativeWorldgen(descriptor)
                    : LegacyPartMigrationState.pending(descriptor);
            legacyPartMigrations.put(descriptor.key(), created);
            setDirty();
            return created;
        }
        if (previous.matches(descriptor)) {
            return previous;
        }

        LegacyPartMigrationState rejected = previous.markAssetMismatch();
        if (!rejected.equals(previous)) {
            legacyPartMigrations.put(descriptor.key(), rejected);
            setDirty();
        }
        return rejected;
    }

    public synchronized Optional<LegacyPartMigrationState> legacyPartMigration(
            LegacyPartMigrationKey key) {
        return Optional.ofNullable(legacyPartMigrations.get(key));
    }

    public synchronized LegacyPartMigrationState recordLegacyPartSliceComplete(
            LegacyPartMigrationKey key, long chunkSlice) {
        LegacyPartMigrationState previous = requiredLegacyPartMigration(key);
        LegacyPartMigrationState updated = previous.recordSliceComplete(chunkSlice);
        if (!updated.equals(previous)) {
            legacyPartMigrations.put(key, updated);
            setDirty();
        }
        return updated;
    }

    public synchronized LegacyPartMigrationState recordLegacyPartSliceConflict(
            LegacyPartMigrationKey key, long chunkSlice, WorldPoint position) {
        LegacyPartMigrationState previous = requiredLegacyPartMigration(key);
        LegacyPartMigrationState updated = previous.recordConflict(chunkSlice, position);
        if (!updated.equals(previous)) {
            legacyPartMigrations.put(key, updated);
            setDirty();
        }
        return updated;
    }

    public synchronized LegacyPartMigrationState markLegacyPartAssetMismatch(
            LegacyPartMigrationKey key) {
        LegacyPartMigrationState previous = requiredLegacyPartMigration(key);
        LegacyPartMigrationState updated = previous.markAssetMismatch();
        if (!updated.equals(previous)) {
            legacyPartMigrations.put(key, updated);
            setDirty();
        }
        return updated;
    }

    /** False only while the start trader house's legacy part is pending or has an asset mismatch. */
    public synchronized boolean traderEnvironmentMaterialized(UUID settlementUuid) {
        LegacyPartMigrationState migration = legacyPartMigrations.get(
                new LegacyPartMigrationKey(settlementUuid, "b7_settlements:legacy/haendler1_part_1_v1"));
        return migration == null
                || migration.status() == LegacyPartMigrationStatus.MIGRATED
                || migration.status() == LegacyPartMigrationStatus.NATIVE_WORLDGEN
                || migration.status() == LegacyPartMigrationStatus.PENDING_CONFLICT;
    }

    public synchronized List<LegacyPartMigrationState> legacyPartMigrations() {
        return legacyPartMigrations.values().stream()
                .sorted(Comparator.comparing(LegacyPartMigrationState::key))
                .toList();
    }

    public synchronized LegacyPartMigrationCounts legacyPartMigrationCounts() {
        long pending = legacyPartMigrations.values().stream()
                .filter(state -> state.status() == LegacyPartMigrationStatus.PENDING)
                .count();
        long pendingConflict = legacyPartMigrations.values().stream()
                .filter(state -> state.status()
                        == LegacyPartMigrationStatus.PENDING_CONFLICT)
                .count();
        long migrated = legacyPartMigrations.values().stream()
                .filter(state -> state.status() == LegacyPartMigrationStatus.MIGRATED)
                .count();
        long nativeWorldgen = legacyPartMigrations.values().stream()
                .filter(state -> state.status() == LegacyPartMigrationStatus.NATIVE_WORLDGEN)
                .count();
        long assetMismatch = legacyPartMigrations.values().stream()
                .filter(state -> state.status() == LegacyPartMigrationStatus.ASSET_MISMATCH)
                .count();
        return new LegacyPartMigrationCounts(pending, pendingConflict, migrated,
                nativeWorldgen, assetMismatch);
    }

    private LegacyPartMigrationState requiredLegacyPartMigration(LegacyPartMigrationKey key) {
        LegacyPartMigrationState state = legacyPartMigrations.get(key);
        if (state == null) {
            throw new IllegalArgumentException("unknown legacy part migration " + key);
        }
        return state;
    }

    public synchronized TraderSpawnState markTraderActivated(UUID settlementUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        TraderSpawnState previous = traderState(settlementUuid);
        if (previous.activated()) {
            return previous;
        }
        TraderSpawnState updated = new TraderSpawnState(settlementUuid, true,
                previous.spawned(), previous.entityUuid());
        traderStates.put(settlementUuid, updated);
        setDirty();
        return updated;
    }

    /** Reserves the trader entity UUID; fails if a different entity is already reserved. */
    public synchronized boolean reserveTraderEntity(UUID settlementUuid, UUID entityUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (entityUuid == null) {
            throw new IllegalArgumentException("trader entity UUID is required");
        }

        TraderSpawnState previous = traderState(settlementUuid);
        if (previous.entityUuid() != null && !previous.entityUuid().equals(entityUuid)) {
            return false;
        }
        TraderSpawnState reserved = new TraderSpawnState(settlementUuid, true,
                previous.spawned(), entityUuid);
        if (reserved.equals(previous)) {
            return true;
        }
        traderStates.put(settlementUuid, reserved);
        setDirty();
        return true;
    }

    /**
     * Rebinds a spawned trader with a legacy entity UUID to its deterministic UUID and marks it
     * as not spawned. Returns false when the stored state does not match the legacy trader.
     */
    public synchronized boolean migrateLegacyTraderEntity(
            UUID settlementUuid, UUID legacyTraderUuid, UUID deterministicTraderUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (legacyTraderUuid == null || deterministicTraderUuid == null) {
            throw new IllegalArgumentException(
                    "legacy and deterministic trader UUIDs are required");
        }
        if (!TraderIdentity.entityUuid(settlementUuid).equals(deterministicTraderUuid)
                || legacyTraderUuid.equals(deterministicTraderUuid)) {
            return false;
        }

        TraderSpawnState state = traderStates.get(settlementUuid);
        if (state == null || !state.activated() || !state.spawned()
                || !legacyTraderUuid.equals(state.entityUuid())) {
            return false;
        }
        traderStates.put(settlementUuid, new TraderSpawnState(settlementUuid,
                true, false, deterministicTraderUuid));
        setDirty();
        return true;
    }

    public synchronized TraderSpawnState markTraderSpawned(UUID settlementUuid, UUID entityUuid) {
        if (!settlements.containsKey(settlementUuid)) {
            throw new IllegalArgumentException("unknown settlement " + settlementUuid);
        }
        if (entityUuid == null) {
            throw new IllegalArgumentException("trader entity UUID is required");
        }
        TraderSpawnState previous = traderStates.get(settlementUuid);
        if (previous != null && previous.entityUuid() != null && !previous.entityUuid().equals(entityUuid)) {
            throw new IllegalStateException("trader entity UUID changed for " + settlementUuid);
        }
        TraderSpawnState updated = new TraderSpawnState(settlementUuid, true, true, entityUuid);
        if (updated.equals(previous))
            return previous;
        traderStates.put(settlementUuid, updated);
        setDirty();
        return updated;
    }

    public synchronized Set<String> activateSleeperGroups(UUID questUuid, Collection<String> groups) {
        if (groups.stream().anyMatch(SettlementIndexSavedData::isSleeperAnchorReceipt)) {
            throw new IllegalArgumentException("internal sleeper receipt namespace is reserved");
        }
        Set<String> active = activatedSleeperGroups.computeIfAbsent(questUuid, ignored -> new HashSet<>());
        Set<String> newlyActivated = new HashSet<>();
        for (String group : groups) {
            if (group == null || group.isBlank()) {
                continue;
            }
            if (active.add(group))
                newlyActivated.add(group);
        }
        if (!newlyActivated.isEmpty())
            setDirty();
        return Set.copyOf(newlyActivated);
    }

    public synchronized Set<String> activatedSleeperGroups(UUID questUuid) {
        Set<String> groups = new HashSet<>(activatedSleeperGroups.getOrDefault(questUuid, Set.of()));
        groups.removeIf(SettlementIndexSavedData::isSleeperAnchorReceipt);
        return Set.copyOf(groups);
    }

    public synchronized boolean hasSleeperAnchorReceipt(
            UUID poiUuid, UUID questUuid, String groupId, String anchorId) {
        return ownsObjectiveLease(poiUuid, questUuid)
                && isIndexedSleeperAnchor(poiUuid, groupId, anchorId)
                && activatedSleeperGroups.getOrDefault(questUuid, Set.of())
                .contains(sleeperAnchorReceipt(poiUuid, groupId, anchorId));
    }

    /**
     * Records a receipt for an indexed sleeper anchor while the quest holds the POI's objective
     * lease. Recording an existing receipt again still succeeds.
     */
    public synchronized boolean recordSleeperAnchorReceipt(
            UUID poiUuid, UUID questUuid, String groupId, String anchorId) {
        if (!ownsObjectiveLease(poiUuid, questUuid)
                || !isIndexedSleeperAnchor(poiUuid, groupId, anchorId)) {
            return false;
        }
        if (activatedSleeperGroups.computeIfAbsent(
                questUuid, ignored -> new HashSet<>())
                .add(sleeperAnchorReceipt(poiUuid, groupId, anchorId))) {
            setDirty();
        }
        return true;
    }

    public synchronized void clearMissionActivation(UUID questUuid) {
        if (activatedSleeperGroups.remove(questUuid) != null) {
            setDirty();
        }
    }

    private static String sleeperAnchorReceipt(
            UUID poiUuid, String groupId, String anchorId) {
        if (poiUuid == null || groupId == null || anchorId == null) {
            throw new IllegalArgumentException("sleeper receipt identity is required");
        }
        return SLEEPER_ANCHOR_RECEIPT_PREFIX + UUID.nameUUIDFromBytes((poiUuid + ":"
                + groupId.length() + ":" + groupId + ":" + anchorId.length()
                + ":" + anchorId).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isSleeperAnchorReceipt(String value) {
        return value != null && value.startsWith(SLEEPER_ANCHOR_RECEIPT_PREFIX);
    }

    private boolean isIndexedSleeperAnchor(UUID poiUuid, String groupId, String anchorId) {
        PoiRecord poi = pois.get(poiUuid);
        return poi != null && poi.sleeperAnchors().stream()
                .anyMatch(anchor -> Objects.equals(groupId, anchor.groupId())
                        && Objects.equals(anchorId, anchor.anchorId()));
    }

    public synchronized Optional<MissionProgress> offerMission(UUID poiUuid, UUID questUuid,
                                                               String capability) {
        MissionProgress progress = missionProgress.get(questUuid);
        if (progress == null) {
            PoiRecord record = pois.get(poiUuid);
            if (record == null || capability == null || !record.supportsCapability(capability)) {
                return Optional.empty();
            }
            MissionProgress offered = new MissionProgress(questUuid, poiUuid, capability,
                    MissionPhase.OFFERED, 1L);
            missionProgress.put(questUuid, offered);
            setDirty();
            return Optional.of(offered);
        }
        return progress.poiUuid().equals(poiUuid) && progress.capability().equals(capability)
                ? Optional.of(progress)
                : Optional.empty();
    }

    public synchronized Optional<MissionProgress> missionProgress(UUID questUuid) {
        return Optional.ofNullable(missionProgress.get(questUuid));
    }

    public synchronized Optional<MissionSleeperThreatPlan> sleeperThreatPlan(UUID questUuid) {
        return Optional.ofNullable(sleeperThreatPlans.get(questUuid));
    }

    /** Stores one immutable final plan only while its original start revision still owns the POI. */
    public synchronized boolean recordSleeperThreatPlan(MissionSleeperThreatPlan plan) {
        Objects.requireNonNull(plan);
        MissionProgress progress = missionProgress.get(plan.missionId());
        if (progress == null || progress.phase() != MissionPhase.STARTED
                || !progress.poiUuid().equals(plan.poiId())
                || progress.revision() != plan.missionRevision()
                || !plan.missionId().equals(reservations.get(plan.poiId()))
                || !activatedSleeperGroups.getOrDefault(plan.missionId(), Set.of()).isEmpty()
                || !plan.matchesPoi(pois.get(plan.poiId()))) {
            return false;
        }
        MissionSleeperThreatPlan existing = sleeperThreatPlans.get(plan.missionId());
        if (existing != null) return existing.equals(plan);
        sleeperThreatPlans.put(plan.missionId(), plan);
        setDirty();
        return true;
    }

    public synchronized boolean transitionMission(UUID questUuid, MissionPhase expected,
                                                  MissionPhase target) {
        MissionProgress current = missionProgress.get(questUuid);
        if (current == null || current.phase() != expected || !expected.canTransitionTo(target)) {
            return false;
        }
        if (target == MissionPhase.STARTED && !reserve(current.poiUuid(), questUuid)) {
            return false;
        }
        MissionProgress advanced = current.advance(target);
        missionProgress.put(questUuid, advanced);
        if (target.terminal()) {
            if (questUuid.equals(reservations.get(current.poiUuid()))) {
                reservations.remove(current.poiUuid());
            }
            fetchAssignments.remove(questUuid);
            activatedSleeperGroups.remove(questUuid);
            sleeperThreatPlans.remove(questUuid);
        }
        setDirty();
        return true;
    }

    public synchronized int settlementCount() {
        return settlements.size();
    }

    public synchronized int poiCount() {
        return pois.size();
    }

    /** Sum of the recorded structure part counts of all settlements. */
    public synchronized long generatedStructurePartCount() {
        return settlementStructurePartCounts.values().stream()
                .mapToLong(Integer::longValue)
                .sum();
    }

    String encodeForStorage() {
        synchronized (this) {
            List<Reservation> savedReservations = reservations.entrySet().stream()
                    .map(entry -> new Reservation(entry.getKey(), entry.getValue()))
                    .toList();
            return DtcJson.toJson(new Persistence(List.copyOf(settlements.values()),
                    List.copyOf(pois.values()), savedReservations,
                    List.copyOf(fetchAssignments.values()),
                    List.copyOf(blockSnapshots.values()), List.copyOf(traderStates.values()),
                    activatedSleeperGroups.entrySet().stream()
                            .map(entry -> new MissionGroups(entry.getKey(),
                                    entry.getValue().stream().sorted().toList()))
                            .toList(),
                    missionProgress.values().stream()
                            .sorted(Comparator.comparing(MissionProgress::questUuid))
                            .toList(),
                    settlementStructurePartCounts.entrySet().stream()
                            .map(entry -> new SettlementStructureStats(entry.getKey(),
                                    entry.getValue()))
                            .sorted(Comparator.comparing(SettlementStructureStats::settlementUuid))
                            .toList(),
                    legacyPartMigrations.values().stream()
                            .sorted(Comparator.comparing(LegacyPartMigrationState::key))
                            .toList(),
                    requiredTraderSafezones.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .map(entry -> new RequiredTraderSafezone(
                                    entry.getValue(), entry.getKey()))
                            .toList(),
                    // Sorted so map iteration order cannot influence the saved document.
                    sleeperThreatPlans.values().stream()
                            .sorted(Comparator.comparing(
                                    MissionSleeperThreatPlan::missionId))
                            .toList()));
        }
    }

    private byte[] encodeForStorageBytes() {
        return encodeForStorage().getBytes(StandardCharsets.UTF_8);
    }

    static SettlementIndexSavedData decodeForStorage(String json) {
        JsonElement document = JsonParser.parseString(json);
        if (!document.isJsonObject()) {
            throw new IllegalArgumentException(
                    "settlement index root must be a JSON object");
        }
        if (document.getAsJsonObject().has("required_trader_safezones")
                && !document.getAsJsonObject().get(
                "required_trader_safezones").isJsonArray()) {
            throw new IllegalArgumentException(
                    "required_trader_safezones must be an array when present");
        }
        List<MissionSleeperThreatPlan> validatedPlans = document.getAsJsonObject()
                .has("mission_threat_plans")
                ? MissionSleeperThreatJson.readPlans(document.getAsJsonObject()
                .get("mission_threat_plans")) : List.of();
        Persistence persistence = DtcJson.fromJson(json, Persistence.class);
        if (persistence == null) {
            throw new IllegalArgumentException("settlement index object could not be decoded");
        }
        if (!safe(persistence.missionThreatPlans()).equals(validatedPlans)) {
            throw new IllegalArgumentException(
                    "Mission threat-plan decoding differs from strict subformat");
        }
        return new SettlementIndexSavedData(persistence);
    }

    private static SettlementIndexSavedData decodeUtf8Storage(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return decodeForStorage(new String(bytes, StandardCharsets.UTF_8));
    }

    private void rebuildSpatialIndex() {
        installDerivedIndexes(buildDerivedIndexes(settlements.values(), pois.values()));
    }

    private void rebuildMacroPlanTraderChain() {
        macroPlanTraderChain = buildMacroPlanTraderChain(
                settlements.values(), pois.values()).orElse(null);
    }

    private static DerivedIndexes buildDerivedIndexes(
            Collection<SettlementRecord> settlementRecords, Collection<PoiRecord> poiRecords) {
        SpatialIndex newSettlementBuckets = new SpatialIndex();
        SpatialIndex newPoiBuckets = new SpatialIndex();
        SpatialIndex newPropertyBuckets = new SpatialIndex();
        Map<Identifier, PropertyChunkIndex> newPropertiesByDimensionChunk = new HashMap<>();
        Map<TraderChunkKey, Set<UUID>> newTraderSettlementsByAnchorChunk = new HashMap<>();
        settlementRecords.forEach(record ->
                addBounds(newSettlementBuckets, record.dimension(), record.worldBounds(),
                        record.settlementUuid()));
        poiRecords.forEach(record -> {
            addBounds(newPoiBuckets, record.dimension(), record.missionBounds(), record.poiUuid());
            addBounds(newPropertyBuckets, record.dimension(), record.propertyBounds(), record.poiUuid());
            addPropertyBounds(record, newPropertiesByDimensionChunk);
            addTraderAnchorChunk(record, newTraderSettlementsByAnchorChunk);
            validateLootNodes(record);
        });
        return new DerivedIndexes(newSettlementBuckets, newPoiBuckets, newPropertyBuckets,
                newPropertiesByDimensionChunk, newTraderSettlementsByAnchorChunk,
                buildLootNodeIndex(poiRecords),
                buildMacroPlanTraderChain(settlementRecords, poiRecords));
    }

    private void installDerivedIndexes(DerivedIndexes rebuilt) {
        settlementBuckets = rebuilt.settlementBuckets();
        poiBuckets = rebuilt.poiBuckets();
        propertyBuckets = rebuilt.propertyBuckets();
        propertiesByDimensionChunk = rebuilt.propertiesByDimensionChunk();
        traderSettlementsByAnchorChunk = rebuilt.traderSettlementsByAnchorChunk();
        lootNodesByChunk = rebuilt.lootNodesByChunk();
        macroPlanTraderChain = rebuilt.macroPlanTraderChain().orElse(null);
    }

    private static Optional<MacroPlanTraderChain.Chain> buildMacroPlanTraderChain(
            Collection<SettlementRecord> settlementRecords, Collection<PoiRecord> poiRecords) {
        String prefix = "dtc_macro_plan_tier_";
        Map<UUID, SettlementRecord> settlementsById = new HashMap<>();
        for (SettlementRecord record : settlementRecords) {
            if (settlementsById.put(record.settlementUuid(), record) != null) {
                return Optional.empty();
            }
        }
        Map<Integer, MacroPlanTraderChain.Trader> tradersByTier = new HashMap<>();
        for (PoiRecord poi : poiRecords) {
            WorldTraderAnchor anchor = poi.traderAnchor();
            if (anchor == null || anchor.traderRole() == null
                    || !anchor.traderRole().startsWith(prefix)) {
                continue;
            }

            int tier;
            try {
                tier = Integer.parseInt(anchor.traderRole().substring(prefix.length()));
            } catch (NumberFormatException ignored) {
                return Optional.empty();
            }
            if (tier < 1 || tier > 5
                    || !(prefix + tier).equals(anchor.traderRole())) {
                return Optional.empty();
            }
            SettlementRecord settlement = settlementsById.get(poi.settlementUuid());
            if (settlement == null
                    || poi.poiUuid() == null
                    || anchor.position() == null
                    || settlement.worldBounds() == null
                    || poi.worldBounds() == null
                    || !poi.poiUuid().equals(settlement.traderPoiUuid())
                    || settlement.poiUuids().stream()
                    .filter(poi.poiUuid()::equals)
                    .count() != 1
                    || !Objects.equals(settlement.dimension(), poi.dimension())
                    || !Objects.equals(poi.dimension(), anchor.position().dimension())
                    || !Objects.equals(poi.buildingId(), anchor.buildingId())
                    || !contains(settlement.worldBounds(), poi.worldBounds())
                    || !poi.worldBounds().contains(anchor.position().blockPos())
                    || anchor.intendedArea() != null && (
                    !Objects.equals(poi.dimension(), anchor.intendedArea().dimension())
                            || !contains(poi.worldBounds(), anchor.intendedArea().bounds())
                            || !anchor.intendedArea().contains(anchor.position()))) {
                return Optional.empty();
            }
            MacroPlanTraderChain.Trader trader;
            try {
                trader = new MacroPlanTraderChain.Trader(tier,
                        settlement.settlementUuid(), poi.poiUuid(),
                        TraderIdentity.entityUuid(settlement.settlementUuid()), anchor);
            } catch (IllegalArgumentException | NullPointerException ignored) {
                return Optional.empty();
            }
            if (tradersByTier.putIfAbsent(tier, trader) != null) {
                return Optional.empty();
            }
        }
        if (tradersByTier.size() != 5) {
            return Optional.empty();
        }
        try {
            return Optional.of(new MacroPlanTraderChain.Chain(
                    IntStream.rangeClosed(1, 5)
                            .mapToObj(tradersByTier::get)
                            .toList()));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private void addPropertyBounds(PoiRecord poi) {
        addPropertyBounds(poi, propertiesByDimensionChunk);
    }

    private static void addPropertyBounds(PoiRecord poi,
                                          Map<Identifier, PropertyChunkIndex> index) {
        Identifier dimension = Identifier.parse(poi.dimension());
        PropertyChunkIndex chunks = index.computeIfAbsent(dimension,
                ignored -> new PropertyChunkIndex());
        BlockBox bounds = poi.propertyBounds();
        int minChunkX = Math.floorDiv(bounds.minX(), 16);
        int maxChunkX = Math.floorDiv(bounds.maxX(), 16);
        int minChunkZ = Math.floorDiv(bounds.minZ(), 16);
        int maxChunkZ = Math.floorDiv(bounds.maxZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(packChunk(chunkX, chunkZ), bounds);
            }
        }
    }

    private void addTraderAnchorChunk(PoiRecord poi) {
        addTraderAnchorChunk(poi, traderSettlementsByAnchorChunk);
    }

    private static void addTraderAnchorChunk(PoiRecord record,
                                             Map<TraderChunkKey, Set<UUID>> index) {
        if (record.traderAnchor() != null) {
            WorldPoint point = record.traderAnchor().position();
            long chunk = packChunk(Math.floorDiv(point.x(), 16),
                    Math.floorDiv(point.z(), 16));
            index.computeIfAbsent(new TraderChunkKey(record.dimension(), chunk),
                    ignored -> new HashSet<>()).add(record.settlementUuid());
        }
    }

    private static Map<LootChunkKey, Map<Long, LootNodeLookup>> buildLootNodeIndex(
            Collection<PoiRecord> records) {
        Map<LootChunkKey, Map<Long, LootNodeLookup>> result = new HashMap<>();
        for (PoiRecord poi : records) {
            validateLootNodes(poi);
            ensureLootPositionsAvailable(poi, result);
            addLootNodes(poi, result);
        }
        return result;
    }

    private static void validateLootNodes(PoiRecord poi) {
        Set<String> localIds = new HashSet<>();
        for (WorldLootNode node : poi.lootNodes()) {
            if (!poi.poiUuid().equals(node.poiUuid())) {
                throw new IllegalArgumentException(
                        "loot node belongs to another POI: " + node.stableKey());
            }
            if (!localIds.add(node.localNodeId())) {
                throw new IllegalArgumentException(
                        "duplicate local loot node ID in POI " + poi.poiUuid() + ": "
                                + node.localNodeId());
            }
            if (!poi.buildingId().equals(node.assetId())) {
                throw new IllegalArgumentException(
                        "loot node asset differs from POI building: " + node.stableKey());
            }
            if (!poi.dimension().equals(node.anchor().dimension())) {
                throw new IllegalArgumentException(
                        "loot node dimension differs from POI: " + node.stableKey());
            }
            if (node.componentPositions().stream()
                    .anyMatch(position -> !poi.worldBounds().contains(position.blockPos()))) {
                throw new IllegalArgumentException("loot node component lies outside POI bounds: "
                        + node.stableKey());
            }
        }
    }

    private static void ensureLootPositionsAvailable(
            PoiRecord poi, Map<LootChunkKey, Map<Long, LootNodeLookup>> index) {
        Map<PositionKey, String> candidatePositions = new HashMap<>();
        for (WorldLootNode node : poi.lootNodes()) {
            for (WorldPoint position : node.componentPositions()) {
                PositionKey key = new PositionKey(position.dimension(), position.blockPos().asLong());
                String previousNode = candidatePositions.putIfAbsent(key, node.stableKey());
                if (previousNode != null && !previousNode.equals(node.stableKey())) {
                    throw new IllegalStateException("loot nodes overlap at " + position
                            + ": " + previousNode + " and " + node.stableKey());
                }

                long chunk = packChunk(Math.floorDiv(position.x(), 16),
                        Math.floorDiv(position.z(), 16));
                LootNodeLookup occupied = index.getOrDefault(
                        new LootChunkKey(position.dimension(), chunk), Map.of())
                        .get(position.blockPos().asLong());
                if (occupied != null && !occupied.node().stableKey().equals(node.stableKey())) {
                    throw new IllegalStateException("loot position already belongs to "
                            + occupied.node().stableKey() + ": " + position);
                }
            }
        }
    }

    private static void addLootNodes(PoiRecord poi, Map<LootChunkKey, Map<Long, LootNodeLookup>> index) {
        for (WorldLootNode node : poi.lootNodes()) {
            LootNodeLookup lookup = new LootNodeLookup(poi.settlementUuid(), poi.poiUuid(), node);
            for (WorldPoint position : node.componentPositions()) {
                long chunk = packChunk(Math.floorDiv(position.x(), 16),
                        Math.floorDiv(position.z(), 16));
                index.computeIfAbsent(new LootChunkKey(position.dimension(), chunk),
                        ignored -> new HashMap<>()).put(position.blockPos().asLong(), lookup);
            }
        }
    }

    private static String failureMessage(RuntimeException exception) {
        String message = exception.getMessage();
        return exception.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message);
    }

    private static void addBounds(SpatialIndex index, String dimension, BlockBox bounds, UUID id) {
        index.addBounds(dimension, bounds, id);
    }

    private static void validateRadius(int radius) {
        if (radius < 0 || radius > MAX_QUERY_RADIUS) {
            throw new IllegalArgumentException("radius must be 0..65536");
        }
    }

    private static long scaledWeight(double weight) {
        if (!Double.isFinite(weight) || weight <= 0.0) {
            return 1L;
        }
        return Math.max(1L, Math.min(1_000_000_000L, Math.round(weight * 1_000.0D)));
    }

    private static long packChunk(int chunkX, int chunkZ) {
        return (chunkX & 0xffff_ffffL) | ((chunkZ & 0xffff_ffffL) << 32);
    }

    private static <T> List<T> safe(List<T> list) {
        return list == null ? List.of() : list;
    }

    public synchronized List<PoiRecord> wildernessMissionPois() {
        return pois.values().stream().filter(BuriedSearchSite::wilderness).toList();
    }

    public synchronized Optional<MissionProgress> wildernessMissionProgress(UUID poiUuid) {
        return missionProgress.values().stream()
                .filter(progress -> progress.poiUuid().equals(poiUuid))
                .findFirst();
    }

    /** Deletes an unreserved wilderness POI whose mission, if any, is terminal. */
    public synchronized boolean retireWildernessPoi(UUID poiUuid) {
        if (!BuriedSearchSite.wilderness(pois.get(poiUuid))
                || reservations.containsKey(poiUuid)
                || wildernessMissionProgress(poiUuid)
                .filter(progress -> !progress.phase().terminal())
                .isPresent()) {
            return false;
        }
        pois.remove(poiUuid);
        rebuildSpatialIndex();
        setDirty();
        return true;
    }

    private record DerivedIndexes(
            SpatialIndex settlementBuckets, SpatialIndex poiBuckets,
            SpatialIndex propertyBuckets,
            Map<Identifier, PropertyChunkIndex> propertiesByDimensionChunk,
            Map<TraderChunkKey, Set<UUID>> traderSettlementsByAnchorChunk,
            Map<LootChunkKey, Map<Long, LootNodeLookup>> lootNodesByChunk,
            Optional<MacroPlanTraderChain.Chain> macroPlanTraderChain) {
    }

    private static final class PropertyChunkIndex {
        private static final float LOAD_FACTOR = 0.65F;
        private long[] keys = new long[16];
        private PropertyBucket[] values = new PropertyBucket[16];
        private int mask = 15;
        private int resizeAt = 10;
        private int size;

        PropertyBucket get(long key) {
            int slot = slot(key, mask);
            PropertyBucket bucket;
            while ((bucket = values[slot]) != null) {
                if (keys[slot] == key) {
                    return bucket;
                }
                slot = (slot + 1) & mask;
            }
            return null;
        }

        void add(long key, BlockBox bounds) {
            if (size + 1 > resizeAt) {
                resize(keys.length << 1);
            }
            int slot = slot(key, mask);
            PropertyBucket value;
            while ((value = values[slot]) != null) {
                if (keys[slot] == key) {
                    value.add(bounds);
                    return;
                }
                slot = (slot + 1) & mask;
            }
            keys[slot] = key;
            PropertyBucket bucket = new PropertyBucket();
            bucket.add(bounds);
            values[slot] = bucket;
            size++;
        }

        private void resize(int newCapacity) {
            long[] oldKeys = keys;
            PropertyBucket[] oldValues = values;
            keys = new long[newCapacity];
            values = new PropertyBucket[newCapacity];
            mask = newCapacity - 1;
            resizeAt = Math.max(1, (int) (newCapacity * LOAD_FACTOR));
            for (int i = 0; i < oldValues.length; i++) {
                PropertyBucket bucket = oldValues[i];
                if (bucket == null) {
                    continue;
                }
                long key = oldKeys[i];
                int slot = slot(key, mask);
                while (values[slot] != null) {
                    slot = (slot + 1) & mask;
                }
                keys[slot] = key;
                values[slot] = bucket;
            }
        }

        private static int slot(long key, int mask) {
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51afd7ed558ccdL;
            mixed ^= mixed >>> 33;
            mixed *= 0xc4ceb9fe1a85ec53L;
            mixed ^= mixed >>> 33;
            return (int) mixed & mask;
        }
    }

    private static final class PropertyBucket {
        private BlockBox[] bounds = new BlockBox[2];
        private int size;

        void add(BlockBox value) {
            if (size == bounds.length) {
                BlockBox[] expanded = new BlockBox[bounds.length << 1];
                System.arraycopy(bounds, 0, expanded, 0, bounds.length);
                bounds = expanded;
            }
            bounds[size++] = value;
        }

        boolean contains(BlockPos position) {
            for (int i = 0; i < size; i++) {
                if (bounds[i].contains(position)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class SpatialIndex {
        private final Map<String, NavigableMap<Integer, NavigableMap<Integer, Set<UUID>>>> dimensions =
                new HashMap<>();

        void clear() {
            dimensions.clear();
        }

        void addBounds(String dimension, BlockBox bounds, UUID id) {
            int minX = Math.floorDiv(bounds.minX(), BUCKET_SIZE);
            int maxX = Math.floorDiv(bounds.maxX(), BUCKET_SIZE);
            int minZ = Math.floorDiv(bounds.minZ(), BUCKET_SIZE);
            int maxZ = Math.floorDiv(bounds.maxZ(), BUCKET_SIZE);
            NavigableMap<Integer, NavigableMap<Integer, Set<UUID>>> columns =
                    dimensions.computeIfAbsent(dimension, ignored -> new TreeMap<>());
            for (int x = minX; x <= maxX; x++) {
                NavigableMap<Integer, Set<UUID>> buckets =
                        columns.computeIfAbsent(x, ignored -> new TreeMap<>());
                for (int z = minZ; z <= maxZ; z++) {
                    buckets.computeIfAbsent(z, ignored -> new HashSet<>()).add(id);
                }
            }
        }

        SpatialQuery query(String dimension, BlockPos position, int radius) {
            int minX = Math.floorDiv(position.getX() - radius, BUCKET_SIZE);
            int maxX = Math.floorDiv(position.getX() + radius, BUCKET_SIZE);
            int minZ = Math.floorDiv(position.getZ() - radius, BUCKET_SIZE);
            int maxZ = Math.floorDiv(position.getZ() + radius, BUCKET_SIZE);
            long cartesian = (minX > maxX ? 0L : (long) maxX - minX + 1L)
                    * (minZ > maxZ ? 0L : (long) maxZ - minZ + 1L);
            if (cartesian == 0L) {
                return new SpatialQuery(Set.of(), new SpatialQueryStats(0L, 0, 0));
            }

            NavigableMap<Integer, NavigableMap<Integer, Set<UUID>>> columns = dimensions.get(dimension);
            if (columns == null || columns.isEmpty()) {
                return new SpatialQuery(Set.of(), new SpatialQueryStats(cartesian, 0, 0));
            }

            Set<UUID> ids = new HashSet<>();
            int columnVisits = 0;
            int bucketVisits = 0;
            for (NavigableMap<Integer, Set<UUID>> buckets
                    : columns.subMap(minX, true, maxX, true).values()) {
                columnVisits++;
                for (Set<UUID> bucketIds : buckets.subMap(minZ, true, maxZ, true).values()) {
                    bucketVisits++;
                    ids.addAll(bucketIds);
                }
            }
            return new SpatialQuery(ids,
                    new SpatialQueryStats(cartesian, columnVisits, bucketVisits));
        }
    }

    private record SpatialQuery(Set<UUID> candidateIds, SpatialQueryStats stats) {
    }

    record SpatialQueryStats(long cartesianBucketCount, int occupiedColumnVisits,
                                     int occupiedBucketVisits) {
    }

    private record TraderChunkKey(String dimension, long chunk) {
    }

    private record LootChunkKey(String dimension, long chunk) {
    }

    private record PositionKey(String dimension, long position) {
    }

    private record Reservation(UUID poiUuid, UUID questUuid) {
    }

    private record Persistence(List<SettlementRecord> settlements,
                               List<PoiRecord> pois,
                               List<Reservation> reservations,
                               List<FetchAssignment> fetchAssignments,
                               List<StoredBlockSnapshot> blockSnapshots,
                               List<TraderSpawnState> traderStates,
                               List<MissionGroups> missionGroups,
                               List<MissionProgress> missions,
                               List<SettlementStructureStats> structureStats,
                               List<LegacyPartMigrationState> legacyPartMigrations,
                               List<RequiredTraderSafezone>
                                       requiredTraderSafezones,
                               List<MissionSleeperThreatPlan>
                                       missionThreatPlans) {
    }

    /** Persisted marker that an external capital requires a trader safezone. */
    private record RequiredTraderSafezone(
            String stableOccurrenceId, UUID settlementUuid) {
        private RequiredTraderSafezone {
            if (!ExternalCapitalRegistration.stableSettlementUuid(
                    stableOccurrenceId).equals(settlementUuid)) {
                throw new IllegalArgumentException(
                        "required safezone identity differs from external capital");
            }
        }
    }

    private record MissionGroups(UUID questUuid, List<String> groups) {
    }

    private record SettlementStructureStats(UUID settlementUuid, int structurePartCount) {
        private SettlementStructureStats {
            if (structurePartCount < 0) {
                throw new IllegalArgumentException("negative structure part count");
            }
        }
    }

    public record LegacyPartMigrationCounts(long pending, long conflicts,
                                            long migrated,
                                            long nativeWorldgen,
                                            long assetMismatch) {
    }

    public record LootNodeMigrationReport(int inspected, int migrated, int alreadyPopulated,
                                          int missingDefinition, int definitionsWithoutNodes,
                                          int tombstonedNewlyFreeNodes,
                                          Map<UUID, String> failures) {
        public LootNodeMigrationReport {
            failures = Collections.unmodifiableMap(new LinkedHashMap<>(failures));
        }
    }
}
