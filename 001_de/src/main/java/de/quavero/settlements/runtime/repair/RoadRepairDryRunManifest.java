/*
 * An immutable dry-run road-repair report, normalized on construction so that equal content
 * produces equal fields. The compact constructor sorts, dedupes or copies lists, and the nested
 * snapshots replace nulls with empty values. It then rejects any manifest that claims provenance,
 * an apply command, world interaction or planned mutations, so only a report with no world effect
 * can exist. The JSON, string and hash forms all derive from `canonicalJsonBytes`.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.api.BlockBox;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record RoadRepairDryRunManifest(
        int schemaVersion,
        String operation,
        UUID requestedSettlementUuid,
        Outcome outcome,
        String reason,
        boolean exactRoadBlockProvenanceAvailable,
        boolean applyCommandAvailable,
        boolean worldCopyRequired,
        int blockMutationsPerformed,
        int chunkLoadsPerformed,
        int chunkTicketsCreated,
        SettlementSnapshot settlement,
        List<PoiSnapshot> pois,
        List<Finding> findings,
        List<String> protectedContent,
        List<BlockMutation> plannedBlockMutations
) {
    /**
     * The constructor rejects any other value.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final String OPERATION = "DTC_LEGACY_ROAD_REPAIR_DRY_RUN";
    /**
     * POIs are ordered by UUID. Findings are ordered by code, then subject, then detail, so output
     * does not depend on the order the service discovered them in.
     */
    private static final Comparator<PoiSnapshot> POI_ORDER = Comparator.comparing(PoiSnapshot::poiUuid);
    private static final Comparator<Finding> FINDING_ORDER = Comparator.comparing(Finding::code)
            .thenComparing(Finding::subject).thenComparing(Finding::detail);

    /**
     * Normalization runs before the safety checks, so a null `plannedBlockMutations` becomes empty
     * and passes.
     */
    public RoadRepairDryRunManifest {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) throw new IllegalArgumentException("unsupported road-repair manifest schema");
        if (!OPERATION.equals(operation)) throw new IllegalArgumentException("road-repair manifest operation must be dry-run");
        Objects.requireNonNull(requestedSettlementUuid, "requestedSettlementUuid");
        Objects.requireNonNull(outcome, "outcome");
        reason = requireText(reason, "reason");
        pois = pois == null ? List.of() : pois.stream().sorted(POI_ORDER).toList();
        findings = findings == null ? List.of() : findings.stream().sorted(FINDING_ORDER).toList();
        // Entries are trimmed before deduplication, so " ROADS" and "ROADS" collapse to one; a
        // null entry would throw on trim.
        protectedContent = protectedContent == null ? List.of() : protectedContent.stream()
                .map(String::trim).distinct().sorted().toList();
        plannedBlockMutations = plannedBlockMutations == null ? List.of() : List.copyOf(plannedBlockMutations);
        // These checks together ensure only the values written by the service's `manifest` helper
        // can construct a record.
        if (exactRoadBlockProvenanceAvailable)
            throw new IllegalArgumentException("schema 1 cannot prove exact legacy road-block provenance");
        if (applyCommandAvailable) throw new IllegalArgumentException("legacy road repair apply is intentionally unavailable");
        if (!worldCopyRequired) throw new IllegalArgumentException("legacy road repair always requires a world copy");
        if (blockMutationsPerformed != 0 || chunkLoadsPerformed != 0 || chunkTicketsCreated != 0)
            throw new IllegalArgumentException("dry-run counters must prove zero world interaction");
        if (!plannedBlockMutations.isEmpty())
            throw new IllegalArgumentException("mutations cannot be planned without exact block provenance");
    }

    public byte[] canonicalJsonBytes() { return DtcJson.toJsonBytes(this); }
    public String canonicalJson() { return new String(canonicalJsonBytes(), StandardCharsets.UTF_8); }
    /**
     * A lowercase hex SHA-256 of the same bytes the writer stores on disk, so it can be checked
     * against the saved file.
     */
    public String sha256() {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonicalJsonBytes())); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException("SHA-256 is unavailable", exception); }
    }
    /**
     * Rejects null or blank text and stores the trimmed value.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(field + " is required");
        return value.trim();
    }

    public enum Outcome { UNKNOWN_SETTLEMENT, INDEX_INCONSISTENT, NO_BLOCK_PROVENANCE }

    public record SettlementSnapshot(UUID settlementUuid, String size, String dimension, BlockBox worldBounds,
                                     long generationSeed, List<UUID> poiUuids, UUID traderPoiUuid) {
        /**
         * Null POI UUIDs are dropped and the rest sorted, but duplicates are kept, unlike the
         * service's lookup list.
         */
        public SettlementSnapshot {
            Objects.requireNonNull(settlementUuid, "settlementUuid");
            size = size == null ? "" : size;
            dimension = dimension == null ? "" : dimension;
            poiUuids = poiUuids == null ? List.of() : poiUuids.stream()
                    .filter(Objects::nonNull).sorted().toList();
        }
    }

    public record PoiSnapshot(UUID poiUuid, String buildingId, String dimension, BlockBox worldBounds,
                              BlockBox propertyBounds, BlockBox missionBounds, boolean rallyAnchorPresent,
                              boolean traderAnchorPresent, List<String> missionCapabilities, long generationSeed) {
        /**
         * Capabilities are trimmed, null-filtered, deduplicated and sorted.
         */
        public PoiSnapshot {
            Objects.requireNonNull(poiUuid, "poiUuid");
            buildingId = buildingId == null ? "" : buildingId;
            dimension = dimension == null ? "" : dimension;
            missionCapabilities = missionCapabilities == null ? List.of() : missionCapabilities.stream()
                    .filter(Objects::nonNull).map(String::trim).distinct().sorted().toList();
        }
    }

    public record Finding(String code, String subject, String detail) {
        /**
         * All three fields must be non-blank, so a blank detail passed by the service's `finding`
         * helper would throw here.
         */
        public Finding { code = requireText(code, "finding code"); subject = requireText(subject, "finding subject"); detail = requireText(detail, "finding detail"); }
    }

    /** Always empty in schema 1 manifests. */
    public record BlockMutation(String dimension, int x, int y, int z, String expectedBlock,
                                String replacementBlock, String provenanceReceiptId) {}
}
