/*
 * Keeps biome progression snapshots in one process-wide instance. replace validates a definition,
 * checks its color source, indexes its zones by id, hashes its encoded form and stores the result
 * as the analysis snapshot with the next generation number. snapshot reads the live epoch's
 * progression from the epoch store instead, so the two getters can return different snapshots.
 * Snapshot answers zone, tier color, threshold and layout-hash questions for one definition.
 */
package de.quavero.settlements.runtime.progression;

import de.morau.dtccore.api.TierPaletteApi;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.progression.BiomeProgressionCodec;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.common.progression.BiomeProgressionValidator;
import de.quavero.settlements.common.validation.ValidationIssue;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class BiomeProgressionCatalog {
    /**
     * Accepted by acceptsLayoutHash alongside each snapshot's own definition hash.
     */
    public static final String LEGACY_LAYOUT_HASH =
        "8ec27cbb36f01b77458a96ad2a11db5e4ad0f6b15729cc800a1703e2e8b15a9c";
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final BiomeProgressionCatalog INSTANCE = new BiomeProgressionCatalog();
    /**
     * Volatile so readers of analysisSnapshot see the last snapshot assigned by replace without
     * taking the lock.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private BiomeProgressionCatalog() {
    }

    public static BiomeProgressionCatalog get() {
        return INSTANCE;
    }

    /** Returns the live epoch's progression, or the empty bootstrap snapshot when none is live. */
    public Snapshot snapshot() {
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live == null ? BOOTSTRAP : live.bundle().biomeProgression();
    }

    /** Returns the most recently validated analysis candidate. */
    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Synchronized because the new generation is read from the previous analysis snapshot and
     * written back; the bootstrap has generation 0, so the first successful replace yields 1 and
     * loaded() becomes true.
     */
    public synchronized Snapshot replace(BiomeProgressionDefinition definition) {
        Objects.requireNonNull(definition, "biome progression definition");
        List<ValidationIssue> issues = BiomeProgressionValidator.validate(definition);
        if (!issues.isEmpty()) {
            // Only the first issue is put in the message; nothing is stored when validation fails.
            throw new IllegalArgumentException("invalid biome progression: " + issues.getFirst());
        }
        verifyCoreTierPalette(definition);
        EnumMap<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition> zones =
            new EnumMap<>(BiomeProgressionDefinition.ZoneId.class);
        // EnumMap.put keeps the last zone when an id repeats.
        for (BiomeProgressionDefinition.ZoneDefinition zone : definition.zones()) zones.put(zone.zoneId(), zone);
        // The SHA-256 of the encoded definition becomes definitionHash, which acceptsLayoutHash
        // compares against.
        String definitionHash = Hashing.sha256(BiomeProgressionCodec.encodeBytes(definition));
        analysis = new Snapshot(
            definition,
            Map.copyOf(zones),
            definitionHash,
            analysis.generation() + 1L
        );
        return analysis;
    }

    private static void verifyCoreTierPalette(BiomeProgressionDefinition definition) {
        if (!"b7_core:tool_tier".equals(definition.colorContract().source())) {
            throw new IllegalArgumentException("progression color source is not the Core tier palette");
        }
    }

    public record Snapshot(
        BiomeProgressionDefinition definition,
        Map<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition> zones,
        String definitionHash,
        long generation
    ) {
        private static Snapshot empty() {
            // Null definition with generation 0; loaded() is false, so missionThresholds returns
            // an empty list instead of touching the definition, and zone() throws for every id.
            return new Snapshot(null, Map.of(), "", 0L);
        }

        public boolean loaded() {
            return generation > 0L;
        }

        public BiomeProgressionDefinition.ZoneDefinition zone(BiomeProgressionDefinition.ZoneId id) {
            BiomeProgressionDefinition.ZoneDefinition zone = zones.get(Objects.requireNonNull(id, "zone id"));
            // A missing zone fails loudly rather than returning null, so tierArgb always has a
            // tier to look up.
            if (zone == null) throw new IllegalStateException("progression zone is unavailable: " + id);
            return zone;
        }

        public int tierArgb(BiomeProgressionDefinition.ZoneId id) {
            return TierPaletteApi.argbColor(zone(id).tier());
        }

        public List<Integer> missionThresholds() {
            if (!loaded()) return List.of();
            // Thresholds follow the order of definition.zones(), not the zone-id order of the map.
            return definition.zones().stream()
                .map(BiomeProgressionDefinition.ZoneDefinition::missionThreshold)
                .toList();
        }

        /** Accepts the current definition hash or the known legacy layout hash; a missing value is rejected. */
        public boolean acceptsLayoutHash(String layoutHash) {
            return definitionHash.equals(layoutHash) || LEGACY_LAYOUT_HASH.equals(layoutHash);
        }
    }
}
