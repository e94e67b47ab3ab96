package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.worldgen.v9.persistence.V9ReloadCatalogArchiveCapture;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Stages one validated DTC analysis epoch per reload ResourceManager and
 * publishes it only when the stage is committed.
 */
public final class DtcAnalysisEpochStore {

    /** Diagnostic reason recorded for an analysis-only legacy-epoch disposition. */
    public static final String ANALYSIS_ONLY_LEGACY_EPOCH_UNAVAILABLE =
            "analysis_only_legacy_epoch_unavailable";

    /**
     * One store per class loader. Every method that reads or changes the maps or the state is
     * synchronized on this instance.
     */
    private static final DtcAnalysisEpochStore INSTANCE = new DtcAnalysisEpochStore();

    /**
     * Every write to this reference happens under this instance's lock. The compare-and-set in
     * publishValidated therefore succeeds on its first pass.
     */
    private final AtomicReference<State> state =
            new AtomicReference<>(State.empty("not_loaded"));
    /**
     * Identity keys: two reload managers that are equal but distinct objects never share a stage,
     * and the managers' equals and hashCode are never consulted.
     */
    private final Map<Object, StagedEpoch> stagedByResourceManager =
            new IdentityHashMap<>();
    /**
     * The owner-to-stage entry must agree with StagedEpoch.initialRuntimeOwnerIdentity. Every path
     * that drops one side also drops or checks the other.
     */
    private final Map<Object, StagedEpoch> initialRuntimeStageByOwner =
            new IdentityHashMap<>();
    private final Map<Object, LegacyEpochUnavailable> unavailableByResourceManager =
            new IdentityHashMap<>();

    /** Returns the shared DTC analysis-epoch store. */
    public static DtcAnalysisEpochStore get() {
        return INSTANCE;
    }

    /**
     * Returns the latest analysis attempt and the most recently promoted DTC
     * analysis epoch. A rejected attempt deliberately leaves the epoch untouched.
     */
    public synchronized State state() {
        return state.get();
    }

    /**
     * Starts a fresh server session. All identity-scoped stages, initial runtime
     * owners and analysis-only dispositions from the prior session are revoked.
     */
    public synchronized void beginServerSession() {
        // Back-references are cleared before the stage map is emptied. A StagedEpoch still held by
        // a caller then has no owner and no current entry, so every later lookup, bind or commit
        // with it fails.
        clearInitialRuntimeOwners();
        stagedByResourceManager.clear();
        unavailableByResourceManager.clear();
        state.set(State.empty("server_session_not_loaded"));
    }

    /** Revokes identity-scoped DTC authority when this server session stops. */
    public synchronized void endServerSession() {
        clearInitialRuntimeOwners();
        stagedByResourceManager.clear();
        unavailableByResourceManager.clear();
        state.set(State.empty("server_session_stopped"));
    }

    /**
     * Marks a reload manager as analysis-only: no DTC epoch can be staged for it.
     * A rejected analysis attempt is recorded while the live candidate is kept.
     * A repeated disposition for the same manager, or one for a manager that
     * already has a stage, fails.
     */
    synchronized LegacyEpochUnavailable markLegacyEpochUnavailable(
            Object resourceManager, long runtimeAssetGeneration, int blockingReasonCount) {
        Objects.requireNonNull(resourceManager, "reload ResourceManager identity");
        if (runtimeAssetGeneration < 1L) {
            throw new IllegalArgumentException(
                    "analysis-only runtime asset generation must be positive");
        }
        if (blockingReasonCount < 1) {
            throw new IllegalArgumentException(
                    "analysis-only legacy epoch requires at least one readiness blocker");
        }
        // A manager holds at most one disposition, either a stage or an analysis-only mark, never
        // both.
        if (stagedByResourceManager.containsKey(resourceManager)
                || unavailableByResourceManager.containsKey(resourceManager)) {
            throw new IllegalStateException(
                    "this reload ResourceManager already has a DTC legacy-epoch disposition");
        }
        // The record constructor repeats the range checks, but the messages above are the ones
        // that surface.
        LegacyEpochUnavailable unavailable = new LegacyEpochUnavailable(
                runtimeAssetGeneration,
                blockingReasonCount);
        unavailableByResourceManager.put(resourceManager, unavailable);
        // The attempt is recorded as rejected with no hash, and the live epoch carries over
        // unchanged.
        state.updateAndGet(current -> new State(
                new AnalysisAttempt(null, false,
                        ANALYSIS_ONLY_LEGACY_EPOCH_UNAVAILABLE),
                current.liveCandidate()));
        return unavailable;
    }

    /** Returns the active analysis-only legacy-epoch disposition, if one exists. */
    public synchronized Optional<LegacyEpochUnavailable> legacyEpochUnavailable(
            Object resourceManager) {
        if (resourceManager == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(unavailableByResourceManager.get(resourceManager));
    }

    /** Removes and returns the analysis-only legacy-epoch disposition, if one exists. */
    public synchronized Optional<LegacyEpochUnavailable> consumeLegacyEpochUnavailable(
            Object resourceManager) {
        if (resourceManager == null) {
            return Optional.empty();
        }
        // After removal the manager has no disposition, so stageForPromotion accepts it again.
        return Optional.ofNullable(unavailableByResourceManager.remove(resourceManager));
    }

    /**
     * Validates a candidate and stages it for the reload manager without publishing
     * it. A null {@code faultInjector} means no fault injection.
     */
    public synchronized StagedEpoch stageForPromotion(
            Object resourceManager,
            DtcReloadCandidate candidate,
            FaultInjector faultInjector) {
        Objects.requireNonNull(resourceManager, "reload ResourceManager identity");
        Objects.requireNonNull(candidate, "reload candidate");
        if (stagedByResourceManager.containsKey(resourceManager)) {
            throw new IllegalStateException(
                    "this reload ResourceManager already has a staged DTC epoch");
        }
        if (unavailableByResourceManager.containsKey(resourceManager)) {
            throw new IllegalStateException(
                    "this reload ResourceManager is analysis-only "
                            + "and cannot stage a DTC epoch");
        }
        // Validation runs before the put, so a rejected candidate leaves no stage but does leave a
        // rejected attempt in the state.
        validateCandidate(candidate, faultInjector);
        StagedEpoch staged = new StagedEpoch(resourceManager, candidate);
        stagedByResourceManager.put(resourceManager, staged);
        return staged;
    }

    /**
     * Stages one reload candidate and binds it to an initial runtime owner. If the
     * binding fails, the new stage is removed again.
     */
    public synchronized StagedEpoch stageForPromotionAndBindInitialRuntimeOwner(
            Object resourceManager,
            Object initialRuntimeOwner,
            DtcReloadCandidate candidate,
            FaultInjector faultInjector) {
        StagedEpoch staged = stageForPromotion(
                resourceManager, candidate, faultInjector);
        // If stageForPromotion throws, no stage exists yet and there is nothing to undo. Under the
        // lock the entry removed below is always the one just staged.
        try {
            return bindInitialRuntimeOwner(initialRuntimeOwner, staged);
        } catch (RuntimeException | Error failure) {
            stagedByResourceManager.remove(resourceManager);
            throw failure;
        }
    }

    /**
     * Attaches a current, uncommitted stage to an initial runtime owner. Re-binding
     * the same owner to the same stage is idempotent; binding the stage to another
     * owner, or the owner to another stage, is rejected.
     */
    public synchronized StagedEpoch bindInitialRuntimeOwner(
            Object initialRuntimeOwner, StagedEpoch staged) {
        Objects.requireNonNull(initialRuntimeOwner, "initial runtime owner identity");
        Objects.requireNonNull(staged, "staged DTC epoch");
        StagedEpoch current = stagedByResourceManager.get(staged.resourceManagerIdentity());
        // Only the stage that is current for its manager and not yet committed can gain an owner.
        if (current != staged || staged.committed) {
            throw initialRuntimeOwnerFailure(
                    InitialRuntimeOwnerFailure.FOREIGN_OR_STALE_STAGE);
        }
        Object previousOwner = staged.initialRuntimeOwnerIdentity;
        if (previousOwner != null) {
            // Re-binding is accepted only when both sides of the binding still name each other.
            if (previousOwner != initialRuntimeOwner
                    || initialRuntimeStageByOwner.get(initialRuntimeOwner) != staged) {
                throw initialRuntimeOwnerFailure(
                        InitialRuntimeOwnerFailure.STAGE_REBOUND);
            }
            return staged;
        }
        StagedEpoch previousStage =
                initialRuntimeStageByOwner.get(initialRuntimeOwner);
        // One owner holds at most one stage at a time.
        if (previousStage != null && previousStage != staged) {
            throw initialRuntimeOwnerFailure(
                    InitialRuntimeOwnerFailure.OWNER_REBOUND);
        }
        initialRuntimeStageByOwner.put(initialRuntimeOwner, staged);
        staged.initialRuntimeOwnerIdentity = initialRuntimeOwner;
        return staged;
    }

    /** Returns a staged epoch only while it still owns that exact reload manager. */
    public synchronized Optional<StagedEpoch> stagedForPromotion(Object resourceManager) {
        if (resourceManager == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(stagedByResourceManager.get(resourceManager));
    }

    /**
     * Resolves the stage bound to the owner only when it is still current and belongs
     * to the expected reload manager. A stale binding is dropped.
     */
    public synchronized Optional<StagedEpoch> stagedForInitialRuntimeOwner(
            Object initialRuntimeOwner, Object expectedReloadResourceManager) {
        if (initialRuntimeOwner == null || expectedReloadResourceManager == null) {
            return Optional.empty();
        }
        StagedEpoch staged =
                initialRuntimeStageByOwner.get(initialRuntimeOwner);
        if (staged == null) {
            return Optional.empty();
        }
        StagedEpoch current =
                stagedByResourceManager.get(staged.resourceManagerIdentity());
        // A stale binding is removed on both sides, so the owner can be bound to a new stage
        // afterwards.
        if (current != staged
                || staged.committed
                || staged.initialRuntimeOwnerIdentity != initialRuntimeOwner) {
            initialRuntimeStageByOwner.remove(initialRuntimeOwner);
            staged.initialRuntimeOwnerIdentity = null;
            return Optional.empty();
        }
        // A manager mismatch returns empty but keeps the binding, because the binding itself is
        // still current.
        return staged.resourceManagerIdentity() == expectedReloadResourceManager
                ? Optional.of(staged)
                : Optional.empty();
    }

    /** Returns the runtime bundle of the epoch staged for the reload manager, if any. */
    public synchronized Optional<DtcRuntimeCatalogBundle> stagedRuntimeBundle(
            Object resourceManager) {
        if (resourceManager == null) {
            return Optional.empty();
        }
        StagedEpoch staged = stagedByResourceManager.get(resourceManager);
        return staged == null
                ? Optional.empty()
                : Optional.of(staged.candidate().bundle());
    }

    /**
     * Returns the runtime bundle bound to the exact owner, or fails when that stage
     * has since been consumed or revoked.
     */
    public synchronized DtcRuntimeCatalogBundle requireRuntimeBundleForInitialOwner(
            Object initialRuntimeOwner) {
        Objects.requireNonNull(initialRuntimeOwner, "initial runtime owner identity");
        StagedEpoch staged =
                initialRuntimeStageByOwner.get(initialRuntimeOwner);
        if (staged == null) {
            throw initialRuntimeOwnerFailure(
                    InitialRuntimeOwnerFailure.UNAVAILABLE);
        }
        StagedEpoch current =
                stagedByResourceManager.get(staged.resourceManagerIdentity());
        if (current != staged || staged.committed
                || staged.initialRuntimeOwnerIdentity != initialRuntimeOwner) {
            // The stale binding is dropped before the failure is thrown, the same way as in
            // stagedForInitialRuntimeOwner.
            initialRuntimeStageByOwner.remove(initialRuntimeOwner);
            staged.initialRuntimeOwnerIdentity = null;
            throw initialRuntimeOwnerFailure(
                    InitialRuntimeOwnerFailure.FOREIGN_OR_STALE_STAGE);
        }
        return staged.candidate().bundle();
    }

    /** Removes the stage and its owner binding if it is still current for its reload manager. */
    public synchronized boolean discardStaged(StagedEpoch staged) {
        if (staged == null) {
            return false;
        }
        StagedEpoch current = stagedByResourceManager.get(staged.resourceManagerIdentity());
        // A stage that was replaced or consumed is left alone. A late discard can never remove a
        // newer stage of the same manager.
        if (current != staged) {
            return false;
        }
        stagedByResourceManager.remove(staged.resourceManagerIdentity());
        removeInitialRuntimeOwner(staged);
        return true;
    }

    /** Publishes the exact current stage and consumes it, returning the live epoch. */
    public synchronized DtcAnalysisEpoch commitPromoted(StagedEpoch staged) {
        Objects.requireNonNull(staged, "staged DTC epoch");
        StagedEpoch current = stagedByResourceManager.get(staged.resourceManagerIdentity());
        if (current != staged || staged.committed) {
            throw new IllegalStateException(
                    "DTC epoch stage is stale, foreign or already consumed");
        }
        // Publishing comes first. If it throws, for example on sequence overflow, the stage stays
        // current and uncommitted.
        DtcAnalysisEpoch committed = publishValidated(staged.candidate());
        staged.committed = true;
        stagedByResourceManager.remove(staged.resourceManagerIdentity());
        removeInitialRuntimeOwner(staged);
        return committed;
    }

    /**
     * Publishes the stage and runs the caller's external publication while this store
     * lock is held. If that publication fails or returns false, the prior state is
     * restored and the stage is left in place.
     */
    public synchronized boolean commitPromotedAtomically(
            StagedEpoch staged, BooleanSupplier exactExternalPublication) {
        Objects.requireNonNull(staged, "staged DTC epoch");
        Objects.requireNonNull(exactExternalPublication, "exact external publication");
        StagedEpoch current = stagedByResourceManager.get(staged.resourceManagerIdentity());
        if (current != staged || staged.committed) {
            throw new IllegalStateException(
                    "DTC epoch stage is stale, foreign or already consumed");
        }
        // The snapshot covers both the attempt and the live epoch. On failure both are restored,
        // so a failed external publication leaves no recorded attempt.
        State prior = state.get();
        boolean externallyPublished;
        try {
            publishValidated(staged.candidate());
            // The supplier runs while this lock is held. Calls back into this store from the same
            // thread re-enter the lock. A thread that waits on another thread which needs this
            // store will block.
            externallyPublished = exactExternalPublication.getAsBoolean();
        } catch (RuntimeException | Error failure) {
            state.set(prior);
            throw failure;
        }
        // The stage stays in place, so the same StagedEpoch can be committed again.
        if (!externallyPublished) {
            state.set(prior);
            return false;
        }
        staged.committed = true;
        stagedByResourceManager.remove(staged.resourceManagerIdentity());
        removeInitialRuntimeOwner(staged);
        return true;
    }

    private void clearInitialRuntimeOwners() {
        // Back-references are cleared before the map is emptied, so no stage keeps pointing at a
        // dropped owner.
        for (StagedEpoch staged : initialRuntimeStageByOwner.values()) {
            staged.initialRuntimeOwnerIdentity = null;
        }
        initialRuntimeStageByOwner.clear();
    }

    private void removeInitialRuntimeOwner(StagedEpoch staged) {
        Object owner = staged.initialRuntimeOwnerIdentity;
        // The entry is removed only if it still names this stage, so a different binding of the
        // same owner is kept.
        if (owner != null && initialRuntimeStageByOwner.get(owner) == staged) {
            initialRuntimeStageByOwner.remove(owner);
        }
        staged.initialRuntimeOwnerIdentity = null;
    }

    private static InitialRuntimeOwnerException initialRuntimeOwnerFailure(
            InitialRuntimeOwnerFailure failure) {
        return new InitialRuntimeOwnerException(failure);
    }

    private void validateCandidate(DtcReloadCandidate candidate, FaultInjector faultInjector) {
        // A null injector is treated as the no-op hook.
        FaultInjector injector = faultInjector == null ? FaultInjector.NONE : faultInjector;
        try {
            candidate.requireWorldgenReady();
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                // The hook runs once per family, in enum declaration order, before the archive
                // check. A RuntimeException from it is recorded and rethrown like any real
                // validation failure.
                injector.beforeFamilyCommit(family);
            }
            // Building the v9 archive capture validates the candidate; the capture itself is discarded.
            V9ReloadCatalogArchiveCapture.create(
                    candidate.epochHash(),
                    candidate.catalog(),
                    candidate.familySources(),
                    candidate.catalogAuthorityBindings());
        } catch (RuntimeException exception) {
            // Only RuntimeExceptions are recorded. An Error propagates and leaves the state
            // untouched.
            recordRejected(exception);
            throw exception;
        }
    }

    private DtcAnalysisEpoch publishValidated(DtcReloadCandidate candidate) {
        String epochHash = candidate.epochHash();
        while (true) {
            State current = state.get();
            // An identical epoch hash does not create a new epoch. The existing epoch is returned
            // and its sequence is kept. The new candidate's bundle is not used in that case.
            if (current.liveCandidate() != null
                    && current.liveCandidate().epochHash().equals(epochHash)) {
                State repeated = new State(
                        new AnalysisAttempt(epochHash, true, "unchanged"),
                        current.liveCandidate());
                if (state.compareAndSet(current, repeated)) {
                    return current.liveCandidate();
                }
                continue;
            }
            // Sequences start at 1 and rise by one per new hash, so a live epoch with sequence 4
            // is replaced by sequence 5. At Long.MAX_VALUE, incrementExact throws
            // ArithmeticException instead of wrapping.
            long sequence = current.liveCandidate() == null
                    ? 1L
                    : Math.incrementExact(current.liveCandidate().sequence());
            DtcAnalysisEpoch replacement = new DtcAnalysisEpoch(
                    sequence,
                    epochHash,
                    candidate.catalog(),
                    candidate.bundle(),
                    candidate.familySources(),
                    candidate.catalogAuthorityBindings());
            State next = new State(
                    new AnalysisAttempt(epochHash, true, "published"),
                    replacement);
            if (state.compareAndSet(current, next)) {
                return replacement;
            }
        }
    }

    private void recordRejected(RuntimeException exception) {
        // A rejection without a message records the simple class name, for example
        // "NullPointerException".
        String detail = exception.getMessage() == null
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
        state.updateAndGet(current -> new State(
                new AnalysisAttempt(null, false, detail),
                current.liveCandidate()));
    }

    /** Last DTC analysis attempt plus the currently promoted analysis epoch. */
    public record State(AnalysisAttempt lastAnalysisAttempt, DtcAnalysisEpoch liveCandidate) {

        /**
         * An empty state carries no hash, is not accepted, stores the reason as its detail, and
         * has no live epoch.
         */
        private static State empty(String detail) {
            return new State(new AnalysisAttempt(null, false, detail), null);
        }

        public Optional<DtcAnalysisEpoch> candidate() {
            return Optional.ofNullable(liveCandidate);
        }
    }

    /** Latest DTC promotion result; rejection details never clear the retained candidate. */
    public record AnalysisAttempt(String candidateHash, boolean accepted, String detail) {}

    /**
     * Analysis-only disposition of a reload manager. It is not a staged candidate
     * or a DTC analysis epoch.
     */
    public record LegacyEpochUnavailable(
            long runtimeAssetGeneration, int blockingReasonCount) {
        public LegacyEpochUnavailable {
            // These ranges match the store's own checks, so the record cannot be built in an
            // invalid state elsewhere.
            if (runtimeAssetGeneration < 1L || blockingReasonCount < 1) {
                throw new IllegalArgumentException(
                        "invalid analysis-only legacy-epoch-unavailable state");
            }
        }
    }

    /** Hook invoked for each catalog family while a candidate is validated. */
    @FunctionalInterface
    public interface FaultInjector {
        /**
         * No-op hook. Validation with it behaves as if no injector were given.
         */
        FaultInjector NONE = family -> {
        };

        void beforeFamilyCommit(DtcCatalogFamily family);
    }

    /** Owner/stage binding failures, each with a diagnostic code. */
    public enum InitialRuntimeOwnerFailure {
        UNAVAILABLE("INITIAL_RUNTIME_CATALOG_STAGE_UNAVAILABLE"),
        FOREIGN_OR_STALE_STAGE("INITIAL_RUNTIME_CATALOG_OWNER_FOREIGN_OR_STALE_STAGE"),
        OWNER_REBOUND("INITIAL_RUNTIME_CATALOG_OWNER_REBOUND"),
        STAGE_REBOUND("INITIAL_RUNTIME_CATALOG_STAGE_REBOUND");

        private final String diagnosticCode;

        InitialRuntimeOwnerFailure(String diagnosticCode) {
            this.diagnosticCode = diagnosticCode;
        }

        public String diagnosticCode() {
            return diagnosticCode;
        }
    }

    /** Typed initial-owner failure carrying its diagnostic code as message. */
    public static final class InitialRuntimeOwnerException
            extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final InitialRuntimeOwnerFailure failure;

        private InitialRuntimeOwnerException(
                InitialRuntimeOwnerFailure failure) {
            // The exception message is exactly the diagnostic code.
            super(failure.diagnosticCode());
            this.failure = Objects.requireNonNull(
                    failure, "initial runtime owner failure");
        }

        public InitialRuntimeOwnerFailure failure() {
            return failure;
        }
    }

    /** A validated candidate staged for one reload ResourceManager, opaque until commit. */
    public static final class StagedEpoch {
        private final Object resourceManagerIdentity;
        private final DtcReloadCandidate candidate;
        private final String epochHash;
        private final Map<DtcCatalogFamily, String> familyFingerprints;
        /**
         * Mutable state, read and written only inside the store's synchronized methods.
         */
        private Object initialRuntimeOwnerIdentity;
        private boolean committed;

        private StagedEpoch(Object resourceManagerIdentity, DtcReloadCandidate candidate) {
            this.resourceManagerIdentity = Objects.requireNonNull(
                    resourceManagerIdentity, "reload ResourceManager identity");
            this.candidate = Objects.requireNonNull(candidate, "reload candidate");
            // The hash is computed once at staging. DtcReloadCandidate.epochHash recomputes it on
            // every call.
            this.epochHash = candidate.epochHash();
            // An unmodifiable copy is taken at staging. Map.copyOf throws on null keys or values.
            this.familyFingerprints = Map.copyOf(candidate.familyFingerprints());
        }

        private Object resourceManagerIdentity() {
            return resourceManagerIdentity;
        }

        private DtcReloadCandidate candidate() {
            return candidate;
        }

        public String epochHash() {
            return epochHash;
        }

        /**
         * These two hashes are read through the catalog on each call and are not captured at
         * staging.
         */
        public String catalogHash() {
            return candidate.catalog().catalogHash();
        }

        public String sourceCatalogHash() {
            return candidate.catalog().sourceCatalogHash();
        }

        public Map<DtcCatalogFamily, String> familyFingerprints() {
            return familyFingerprints;
        }
    }
}
