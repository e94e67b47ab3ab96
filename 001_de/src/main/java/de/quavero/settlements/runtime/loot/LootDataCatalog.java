package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Objects;

/**
 * Immutable volatile publication point.  Readers never mutate the snapshot; reload publishes a
 * fully validated replacement or fails before modifying the catalog.
 */
public final class LootDataCatalog {
    private static final LootDataSnapshot BOOTSTRAP = LootDataSnapshot.empty();
    private static final LootDataCatalog INSTANCE = new LootDataCatalog();
    /**
     * Holds the last validated result of replace, which can differ from what snapshot() serves.
     */
    private volatile LootDataSnapshot analysis = BOOTSTRAP;

    private LootDataCatalog() {
    }

    public static LootDataCatalog get() {
        return INSTANCE;
    }

    /** Runtime view resolved through the live analysis epoch. */
    public LootDataSnapshot snapshot() {
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        // Until a live epoch exists, readers get the empty bootstrap snapshot.
        return live == null ? BOOTSTRAP : live.bundle().lootData();
    }

    public LootDataSnapshot analysisSnapshot() {
        return analysis;
    }

    /** Replace the catalog only after validation succeeds. */
    public synchronized LootDataSnapshot replace(
        LootDataParser.Documents documents,
        LootDataValidator.RegistryView registry
    ) {
        Objects.requireNonNull(documents, "documents");
        Objects.requireNonNull(registry, "registry");
        // Validation runs before the assignment, so if it throws, the current snapshot and
        // generation stay as they were. Synchronization makes each successful replace raise the
        // generation by exactly one.
        LootDataSnapshot replacement =
            LootDataValidator.validate(documents, registry, analysis.generation() + 1L);
        analysis = replacement;
        return replacement;
    }
}
