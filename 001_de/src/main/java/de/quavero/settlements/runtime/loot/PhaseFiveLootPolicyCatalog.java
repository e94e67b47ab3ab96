/*
 * Holds validated loot policy entries keyed by block ID as versioned, immutable snapshots in one
 * process-wide instance. replace checks a whole document and only then publishes it as the
 * analysis snapshot with the next generation number. snapshot() instead reads the policy held by
 * the live analysis epoch and falls back to an empty generation-0 snapshot when no live epoch
 * exists.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PhaseFiveLootPolicyCatalog {
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final PhaseFiveLootPolicyCatalog INSTANCE = new PhaseFiveLootPolicyCatalog();

    /**
     * Volatile so readers of analysisSnapshot see the latest replacement without locking; it is
     * written only inside the synchronized replace.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private PhaseFiveLootPolicyCatalog() {
    }

    public static PhaseFiveLootPolicyCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live == null ? BOOTSTRAP : live.bundle().phaseFiveLootPolicy();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Any failed check throws before the assignment, which leaves the previous snapshot in place.
     * The generation counts up from the previous one, so the first successful replace yields 1.
     */
    public synchronized Snapshot replace(Document document) {
        Objects.requireNonNull(document, "Phase-5 loot policy");
        if (document.schemaVersion() != 1) {
            throw new IllegalArgumentException("unsupported Phase-5 loot policy schema");
        }
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        // A document without an entries list publishes an empty map.
        for (Entry entry : document.entries() == null ? List.<Entry>of() : document.entries()) {
            Objects.requireNonNull(entry, "Phase-5 policy entry");
            // A block ID must already equal the canonical form AssetIds gives it, so two spellings
            // of one block cannot slip past the duplicate check as separate entries.
            if (!AssetIds.parse(entry.blockId()).canonical().equals(entry.blockId())) {
                throw new IllegalArgumentException("invalid Phase-5 block ID " + entry.blockId());
            }
            Objects.requireNonNull(entry.depletionPolicy(), "Phase-5 depletion policy");
            if (entry.honeyChancePercent() < 0 || entry.honeyChancePercent() > 100) {
                throw new IllegalArgumentException("invalid Phase-5 honey chance");
            }
            if (entries.putIfAbsent(entry.blockId(), entry) != null) {
                throw new IllegalArgumentException("duplicate Phase-5 block policy " + entry.blockId());
            }
        }
        // Map.copyOf makes the published map immutable; its iteration order does not follow
        // document order.
        analysis = new Snapshot(Map.copyOf(entries), analysis.generation() + 1L);
        return analysis;
    }

    public record Document(int schemaVersion, List<Entry> entries) {
    }

    public record Entry(String blockId, PhaseFiveLootChunkData.DepletionPolicy depletionPolicy,
                        int honeyChancePercent) {
    }

    public record Snapshot(Map<String, Entry> byBlockId, long generation) {
        private static Snapshot empty() {
            return new Snapshot(Map.of(), 0L);
        }
    }
}
