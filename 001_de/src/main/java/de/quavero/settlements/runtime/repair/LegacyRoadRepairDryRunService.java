/*
 * Builds a read-only report for one settlement by looking the settlement and each POI it
 * references up in a supplied index, checking the records and turning every problem into a
 * finding. `inspect` is the only entry point. It resolves the settlement, runs
 * `validateSettlement`, then looks up, validates and snapshots each distinct non-null POI UUID in
 * sorted order. Index exceptions and absent records become findings instead of propagating. Every
 * result goes through `manifest`, which fixes the counters and flags to the only values the
 * manifest record accepts.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class LegacyRoadRepairDryRunService {
    /**
     * Copied into every manifest. The manifest constructor trims, dedupes and sorts it, so the
     * order here has no effect on output.
     */
    private static final List<String> PROTECTED_CONTENT = List.of(
            "BUILDINGS", "DECORATION", "FOREIGN_MOD_BLOCKS", "LOOT_NODES", "PLAYER_BLOCKS", "UNKNOWN_ORIGIN_BLOCKS");

    /**
     * Null arguments throw, but any failure inside the index becomes a finding. The result is
     * `UNKNOWN_SETTLEMENT` when there is no record, `INDEX_INCONSISTENT` when any finding exists,
     * and `NO_BLOCK_PROVENANCE` otherwise.
     */
    public RoadRepairDryRunManifest inspect(UUID settlementUuid, ReadOnlyIndex index) {
        Objects.requireNonNull(settlementUuid, "settlementUuid");
        Objects.requireNonNull(index, "index");
        Optional<SettlementRecord> lookup;
        // A null Optional from the index makes `requireNonNull` throw inside the try. That is
        // caught as a RuntimeException and reported like a thrown lookup failure, with no
        // settlement snapshot.
        try { lookup = Objects.requireNonNull(index.settlement(settlementUuid), "settlement lookup returned null"); }
        catch (RuntimeException exception) {
            return inconsistent(settlementUuid, null, List.of(), List.of(finding("SETTLEMENT_LOOKUP_FAILED", settlementUuid.toString(), stableFailure(exception))));
        }
        // An unknown UUID is reported with no settlement snapshot and no POIs.
        if (lookup.isEmpty()) return manifest(settlementUuid, RoadRepairDryRunManifest.Outcome.UNKNOWN_SETTLEMENT,
                "The requested UUID is not present in the DTC settlement index.", null, List.of(),
                List.of(finding("UNKNOWN_SETTLEMENT", settlementUuid.toString(), "No registered DTC settlement matches the requested UUID.")));
        SettlementRecord settlement = lookup.orElseThrow();
        List<RoadRepairDryRunManifest.Finding> findings = new ArrayList<>();
        validateSettlement(settlementUuid, settlement, findings);
        // Nulls and repeats are dropped here so each POI is looked up once. `validateSettlement`
        // still reports them, so they still force `INDEX_INCONSISTENT`. Example: [b, null, a, b]
        // gives lookups a then b, plus findings `NULL_POI_REFERENCE` and `DUPLICATE_POI_REFERENCE`
        // for b.
        List<UUID> requestedPoiIds = settlement.poiUuids() == null ? List.of() : settlement.poiUuids().stream()
                .filter(Objects::nonNull).distinct().sorted().toList();
        List<RoadRepairDryRunManifest.PoiSnapshot> poiSnapshots = new ArrayList<>();
        for (UUID poiUuid : requestedPoiIds) {
            Optional<PoiRecord> poiLookup;
            try { poiLookup = Objects.requireNonNull(index.poi(poiUuid), "POI lookup returned null"); }
            catch (RuntimeException exception) { findings.add(finding("POI_LOOKUP_FAILED", poiUuid.toString(), stableFailure(exception))); continue; }
            if (poiLookup.isEmpty()) { findings.add(finding("MISSING_POI", poiUuid.toString(), "The settlement references a POI absent from the DTC index.")); continue; }
            PoiRecord poi = poiLookup.orElseThrow();
            // A POI is snapshotted even when it produced findings, so an inconsistent manifest
            // still shows its metadata.
            validatePoi(settlement, poiUuid, poi, findings);
            poiSnapshots.add(snapshot(poiUuid, poi));
        }
        // Built after validation, so even a failing settlement is reported with its recorded
        // fields.
        RoadRepairDryRunManifest.SettlementSnapshot settlementSnapshot = snapshot(settlementUuid, settlement);
        // A single finding from the settlement or any POI is enough to fail closed.
        if (!findings.isEmpty()) return inconsistent(settlementUuid, settlementSnapshot, poiSnapshots, findings);
        // Even fully consistent metadata yields no plan, only a single `NO_BLOCK_PROVENANCE`
        // finding keyed by the settlement UUID.
        return manifest(settlementUuid, RoadRepairDryRunManifest.Outcome.NO_BLOCK_PROVENANCE,
                "Persisted legacy metadata contains no exact per-block DTC road provenance receipt; no safe automatic road mutation can be derived.",
                settlementSnapshot, poiSnapshots,
                List.of(finding("NO_BLOCK_PROVENANCE", settlementUuid.toString(),
                        "Settlement and POI metadata were validated, but material, bounds or structure counts do not prove ownership of any existing road block.")));
    }

    /**
     * `settlement` is null when the settlement lookup itself failed.
     */
    private static RoadRepairDryRunManifest inconsistent(UUID settlementUuid, RoadRepairDryRunManifest.SettlementSnapshot settlement,
            List<RoadRepairDryRunManifest.PoiSnapshot> pois, List<RoadRepairDryRunManifest.Finding> findings) {
        return manifest(settlementUuid, RoadRepairDryRunManifest.Outcome.INDEX_INCONSISTENT,
                "Settlement/POI metadata failed closed; no repair can be proposed.", settlement, pois, findings);
    }

    /**
     * Passes false for provenance and apply, true for world copy, zero for all three counters and
     * an empty mutation list. The record constructor throws IllegalArgumentException for any other
     * value.
     */
    private static RoadRepairDryRunManifest manifest(UUID settlementUuid, RoadRepairDryRunManifest.Outcome outcome, String reason,
            RoadRepairDryRunManifest.SettlementSnapshot settlement, List<RoadRepairDryRunManifest.PoiSnapshot> pois,
            List<RoadRepairDryRunManifest.Finding> findings) {
        return new RoadRepairDryRunManifest(RoadRepairDryRunManifest.CURRENT_SCHEMA_VERSION, RoadRepairDryRunManifest.OPERATION,
                settlementUuid, outcome, reason, false, false, true, 0, 0, 0, settlement, pois,
                findings, PROTECTED_CONTENT, List.of());
    }

    /**
     * Runs every check and appends to `findings` rather than stopping at the first problem.
     * Subjects are the requested UUID except for duplicate and trader findings, which name the
     * offending POI.
     */
    private static void validateSettlement(UUID requestedUuid, SettlementRecord settlement, List<RoadRepairDryRunManifest.Finding> findings) {
        // A record with a null UUID counts as a mismatch.
        if (settlement.settlementUuid() == null || !requestedUuid.equals(settlement.settlementUuid()))
            findings.add(finding("SETTLEMENT_UUID_MISMATCH", requestedUuid.toString(), "The indexed record does not carry the requested settlement UUID."));
        if (settlement.size() == null) findings.add(finding("MISSING_SETTLEMENT_SIZE", requestedUuid.toString(), "Settlement size is absent."));
        if (settlement.dimension() == null || settlement.dimension().isBlank()) findings.add(finding("MISSING_DIMENSION", requestedUuid.toString(), "Settlement dimension is absent."));
        if (settlement.worldBounds() == null) findings.add(finding("MISSING_SETTLEMENT_BOUNDS", requestedUuid.toString(), "Settlement bounds are absent."));
        if (settlement.poiUuids() == null) findings.add(finding("MISSING_POI_LIST", requestedUuid.toString(), "Settlement POI list is absent."));
        else {
            // `add` returns false on a repeat, so a UUID listed three times yields two
            // `DUPLICATE_POI_REFERENCE` findings.
            Set<UUID> unique = new HashSet<>();
            for (UUID poiUuid : settlement.poiUuids()) {
                if (poiUuid == null) findings.add(finding("NULL_POI_REFERENCE", requestedUuid.toString(), "Settlement POI list contains a null UUID."));
                else if (!unique.add(poiUuid)) findings.add(finding("DUPLICATE_POI_REFERENCE", poiUuid.toString(), "Settlement POI list contains the UUID more than once."));
            }
            // A null trader UUID is allowed; the check only runs when a POI list exists.
            if (settlement.traderPoiUuid() != null && !unique.contains(settlement.traderPoiUuid()))
                findings.add(finding("TRADER_POI_NOT_LISTED", settlement.traderPoiUuid().toString(), "The trader POI is not part of the settlement POI list."));
        }
    }

    /**
     * Compares the POI against the settlement record's own fields rather than the requested UUID.
     */
    private static void validatePoi(SettlementRecord settlement, UUID requestedPoiUuid, PoiRecord poi,
            List<RoadRepairDryRunManifest.Finding> findings) {
        String subject = requestedPoiUuid.toString();
        if (poi.poiUuid() == null || !requestedPoiUuid.equals(poi.poiUuid())) findings.add(finding("POI_UUID_MISMATCH", subject, "The indexed POI record carries a different UUID."));
        // A null on the POI side is always a mismatch, even if the settlement field is also null.
        if (poi.settlementUuid() == null || !Objects.equals(settlement.settlementUuid(), poi.settlementUuid()))
            findings.add(finding("POI_SETTLEMENT_MISMATCH", subject, "The POI belongs to a different settlement."));
        if (poi.buildingId() == null || poi.buildingId().isBlank()) findings.add(finding("MISSING_BUILDING_ID", subject, "The POI building ID is absent."));
        // Plain string equality, so dimensions differing only in case or whitespace mismatch.
        if (poi.dimension() == null || !Objects.equals(settlement.dimension(), poi.dimension()))
            findings.add(finding("POI_DIMENSION_MISMATCH", subject, "The POI dimension differs from its settlement."));
        if (poi.worldBounds() == null || poi.propertyBounds() == null || poi.missionBounds() == null)
            findings.add(finding("MISSING_POI_BOUNDS", subject, "World, property and mission bounds are all required."));
        // Containment is skipped when either box is null; the missing box is already reported by
        // the settlement or POI bounds check.
        if (settlement.worldBounds() != null && poi.worldBounds() != null && !contains(settlement.worldBounds(), poi.worldBounds()))
            findings.add(finding("POI_OUTSIDE_SETTLEMENT", subject, "The POI world bounds extend beyond the registered settlement bounds."));
        // Example: tiers 2..2 pass, 3..2 fail, and a minimum of 0 fails.
        if (poi.minimumTier() < 1 || poi.maximumTier() < poi.minimumTier())
            findings.add(finding("INVALID_POI_TIER", subject, "The POI tier interval is invalid."));
        // A trader anchor is required only on the POI the settlement names as its trader.
        if (settlement.traderPoiUuid() != null && settlement.traderPoiUuid().equals(requestedPoiUuid) && poi.traderAnchor() == null)
            findings.add(finding("MISSING_TRADER_ANCHOR", subject, "The registered trader POI has no trader anchor."));
    }

    /**
     * Inclusive on all six faces, so equal boxes pass. Example: outer x 0..15 contains inner 0..15
     * but not 0..16.
     */
    private static boolean contains(BlockBox outer, BlockBox inner) {
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minY() >= outer.minY() && inner.maxY() <= outer.maxY()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /**
     * Falls back to the requested UUID when the record's UUID is null, satisfying the snapshot's
     * non-null rule. A null size becomes an empty string; otherwise the enum name is used.
     */
    private static RoadRepairDryRunManifest.SettlementSnapshot snapshot(UUID requestedUuid, SettlementRecord settlement) {
        return new RoadRepairDryRunManifest.SettlementSnapshot(
                settlement.settlementUuid() == null ? requestedUuid : settlement.settlementUuid(),
                settlement.size() == null ? "" : settlement.size().name(), settlement.dimension(), settlement.worldBounds(),
                settlement.generationSeed(), settlement.poiUuids(), settlement.traderPoiUuid());
    }

    /**
     * Rally anchors are reduced to a presence flag, and an empty list counts as absent.
     */
    private static RoadRepairDryRunManifest.PoiSnapshot snapshot(UUID requestedPoiUuid, PoiRecord poi) {
        return new RoadRepairDryRunManifest.PoiSnapshot(
                poi.poiUuid() == null ? requestedPoiUuid : poi.poiUuid(), poi.buildingId(), poi.dimension(),
                poi.worldBounds(), poi.propertyBounds(), poi.missionBounds(),
                poi.rallyAnchors() != null && !poi.rallyAnchors().isEmpty(), poi.traderAnchor() != null,
                poi.missionCapabilities(), poi.generationSeed());
    }

    private static RoadRepairDryRunManifest.Finding finding(String code, String subject, String detail) {
        return new RoadRepairDryRunManifest.Finding(code, subject, detail);
    }

    /**
     * Uses only the simple class name and any non-blank message, for example
     * "NullPointerException: POI lookup returned null", so no stack trace enters the manifest.
     */
    private static String stableFailure(RuntimeException exception) {
        String message = exception.getMessage();
        return exception.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Implementations signal absence with an empty Optional. A null return or a thrown
     * RuntimeException is turned into a finding by `inspect`.
     */
    public interface ReadOnlyIndex {
        Optional<SettlementRecord> settlement(UUID settlementUuid);
        Optional<PoiRecord> poi(UUID poiUuid);
    }
}
