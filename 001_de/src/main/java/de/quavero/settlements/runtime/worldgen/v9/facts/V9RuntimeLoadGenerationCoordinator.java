package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/**
 * Exact-generation control plane for runtime load generations.
 *
 * <p>A dimension may be claimed only for the exact committed runtime server
 * and ReloadableServerResources pair. The initial loader tail may publish
 * generation G1 only; later successful exact loader generations advance the
 * monotone generation counter.</p>
 */
final class V9RuntimeLoadGenerationCoordinator {

    /**
     * Written as a four-byte int into both canonical encodings, so changing it changes every
     * generation root and dimension capability root computed from then on.
     */
    public static final int CANONICAL_FORMAT_VERSION = 8;

    /**
     * HexFormat.of() produces lowercase hex digits, which is the only form requireSha256 accepts
     * when a receipt or port is built from a root made by sha256.
     */
    private static final HexFormat HEX = HexFormat.of();
    /** Digest of the empty payload, used as the authority revision in canonical roots. */
    public static final String AUTHORITY_REVISION_HASH = sha256Text("");
    /**
     * Leading domain text of the generation root encoding; it differs from DIMENSION_DOMAIN, so a
     * generation root and a capability root hash differently prefixed bytes even when their
     * numeric fields are equal.
     */
    private static final String GENERATION_DOMAIN =
            "DTC-V9-RUNTIME-LOAD-GENERATION-CAPABILITY";
    /**
     * Leading domain text of the dimension capability root encoding.
     */
    private static final String DIMENSION_DOMAIN =
            "DTC-V9-RUNTIME-DIMENSION-CLAIM-CAPABILITY";
    /**
     * Marker whose identity decides production authority; its class and the StateMachine
     * constructor that accepts it are private, so only this file can pass it in.
     */
    private static final ProductionIssuanceKey PRODUCTION_ISSUANCE_KEY =
            new ProductionIssuanceKey();

    /**
     * Created at class initialisation; get returns it, and retainedListener accepts a listener
     * only if that listener's coordinator is this very object.
     */
    private static final V9RuntimeLoadGenerationCoordinator INSTANCE =
            new V9RuntimeLoadGenerationCoordinator();
    /**
     * The one state machine whose commits go through the epoch store and the registry and pack
     * lock captures; isProductionAuthority checks both the key and that it is this field.
     */
    private final StateMachine stateMachine =
            new StateMachine(PRODUCTION_ISSUANCE_KEY);

    /**
     * Private so INSTANCE stays the only coordinator, which the identity comparison in
     * retainedListener depends on.
     */
    private V9RuntimeLoadGenerationCoordinator() {}

    static V9RuntimeLoadGenerationCoordinator get() {
        return INSTANCE;
    }

    /**
     * Returns the new session ordinal, one above the last one ever issued, e.g. 1 for the first
     * call; an open session is replaced, so calling it twice without endServerSession discards the
     * earlier session's publication and claims.
     */
    long beginServerSession() {
        return stateMachine.beginServerSession();
    }

    /**
     * Clears the session but keeps the last ordinal, so anything issued in it is rejected as
     * NO_ACTIVE_SESSION now and as INVALIDATED_SESSION once a later session begins.
     */
    void endServerSession() {
        stateMachine.endServerSession();
    }

    /**
     * Opens a new reload attempt for these resources and binds it into the returned listener.
     * Opening it makes every earlier attempt of the session stale, so a stage prepared by an older
     * listener can no longer commit. Throws IllegalStateException when no session is active.
     */
    V9RuntimeLoadGenerationReloadListener createReloadListener(
            ReloadableServerResources serverResources
    ) {
        Objects.requireNonNull(serverResources, "reloadable server resources");
        // The attempt carries the resources object by identity; commitExact later requires the
        // successful event to report this same object.
        final ReloadAttempt attempt = stateMachine.openReload(
                serverResources
        );
        return new V9RuntimeLoadGenerationReloadListener(
                this,
                serverResources,
                attempt
        );
    }

    /**
     * Matches the tags-updated notification against the listener retained by the same resources.
     * Every mismatch invalidates the published generation rather than just returning, so no
     * dimension can be claimed for a reload whose tags were not accepted by its exact listener.
     */
    void observeTagsApplied(TagsUpdatedEvent.ServerDataLoad event) {
        // A missing event or missing resources cannot be matched to any listener and is treated as
        // an unmatched successful reload.
        if (event == null || event.getServerResources() == null) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return;
        }
        final ReloadableServerResources eventResources =
                event.getServerResources();
        // Only frozen registry access is handed to the listener; any other registry view
        // invalidates instead.
        if (!(event.getRegistries()
                instanceof RegistryAccess.Frozen frozenRegistries)) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return;
        }
        final V9RuntimeLoadGenerationReloadListener retained =
                retainedListener(eventResources);
        // Invalidates when no listener is retained for these resources or the listener declines
        // the observation; what the listener accepts is decided by its own observeTagsApplied.
        if (!(retained != null
                && retained.observeTagsApplied(frozenRegistries))) {
            stateMachine.invalidateUntrustedSuccessfulReload();
        }
    }

    /**
     * Loader-tail entry for the first reload of a session: it can publish only generation G1 and
     * is the only path that accepts a stage built on a ResourceManager other than the one passed
     * here.
     */
    CommitResult finishObservedReload(
            ReloadableServerResources exactResources,
            Object exactResourceManager
    ) {
        return finishObservedReloadExact(
                exactResources,
                exactResourceManager,
                true
        );
    }

    /**
     * Loader-tail entry for each later reload: the stage must have been built on this exact
     * ResourceManager, and the commit publishes the next generation after the current one.
     */
    CommitResult finishObservedSubsequentReload(
            ReloadableServerResources exactResources,
            Object exactResourceManager
    ) {
        return finishObservedReloadExact(
                exactResources,
                exactResourceManager,
                false
        );
    }

    /**
     * Unlike the precondition checks inside the state machine, each early return here invalidates
     * the current generation first, so a loader tail that cannot be tied to its listener, tags
     * observation or manager leaves nothing claimable.
     */
    private CommitResult finishObservedReloadExact(
            ReloadableServerResources exactResources,
            Object exactResourceManager,
            boolean requireInitialG1
    ) {
        // The manager arrives as Object; null or anything that is not a ResourceManager counts as
        // a malformed event.
        if (exactResources == null
                || !(exactResourceManager instanceof ResourceManager)) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(
                    CommitPhase.PRECONDITION,
                    CommitRejection.MALFORMED_EVENT,
                    "exact reloadable resources and resource manager are required at the loader tail"
            );
        }
        // The listener must be the one this coordinator created for exactly these resources;
        // otherwise retainedListener yields null.
        final V9RuntimeLoadGenerationReloadListener retained =
                retainedListener(exactResources);
        if (retained == null) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(
                    CommitPhase.PRECONDITION,
                    CommitRejection.WRONG_RETAINED_LISTENER,
                    "the loader tail does not retain the exact v9 listener"
            );
        }
        final V9RuntimeLoadGenerationReloadListener.TagsObservation observation =
                retained.tagsObservation();
        // A null observation means the listener accepted no tags event for this reload, so there
        // are no frozen registries to commit.
        if (observation == null) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(
                    CommitPhase.STAGE,
                    CommitRejection.STAGE_NOT_APPLIED,
                    "the loader tail has no exact successful tag observation"
            );
        }
        // The stage is taken from the tags observation, so registries and stage come from the same
        // accepted event.
        final StageResult observedStage = observation.stageResult();
        // Compared by reference: a handoff is any case where the manager the stage was built on is
        // not the same object the loader tail now reports.
        final boolean initialManagerHandoff =
                observedStage.resourceManager()
                != (ResourceManager) exactResourceManager;
        // Example: a later reload whose stage was built on manager A while the tail reports
        // manager B is rejected and invalidated here, before the state machine sees it.
        if (initialManagerHandoff && !requireInitialG1) {
            stateMachine.invalidateUntrustedSuccessfulReload();
            return CommitResult.rejected(
                    CommitPhase.PRECONDITION,
                    CommitRejection.WRONG_RELOAD_RESOURCES,
                    "only the initial Create World loader tail may hand off its staged ResourceManager identity"
            );
        }
        // The initial path passes the tail's manager as the current one, so the published
        // generation records that manager; the later path lets the state machine take the stage's
        // manager, which the check above has shown to be the same object.
        return requireInitialG1
                ? stateMachine.commitExactInitialG1(
                        exactResources,
                        observation.registries(),
                        retained,
                        observedStage,
                        (ResourceManager) exactResourceManager
                )
                : stateMachine.commitExact(
                        exactResources,
                        observation.registries(),
                        retained,
                        observedStage
                );
    }

    /**
     * Builds a read-only diagnostic snapshot of the initial promotion; it changes no state,
     * accepts null inputs and reports missing parts as NONE, NOT_APPLIED or false.
     */
    InitialPromotionObservation inspectInitialPromotion(
            ReloadableServerResources exactResources,
            Object exactResourceManager
    ) {
        // No resources means no listener lookup; null then propagates to tags and stage below.
        final V9RuntimeLoadGenerationReloadListener retained =
                exactResources == null ? null : retainedListener(exactResources);
        final V9RuntimeLoadGenerationReloadListener.TagsObservation tags =
                retained == null ? null : retained.tagsObservation();
        // Prefers the stage recorded with the accepted tags observation and falls back to the
        // listener's applied stage when no tags were observed.
        final StageResult stage = tags != null
                ? tags.stageResult()
                : retained == null ? null : retained.appliedStage();
        // Diagnostic ordinals only; (0, 0) when no session is active.
        final SessionAttemptDiagnostic currentIdentity =
                stateMachine.currentSessionAttemptForDiagnostics();
        final DtcAnalysisEpochStore epochStore = DtcAnalysisEpochStore.get();
        // Because && binds tighter than ||, this reads: the manager is a ResourceManager and
        // either an epoch is staged for it directly, or a stage exists and an epoch is staged for
        // the exact resources together with the stage's manager. A null exactResources always
        // leads to a null stage, so the second lookup never receives it.
        final boolean stagedCatalogEpochPresent =
                exactResourceManager instanceof ResourceManager manager
                && (epochStore.stagedForPromotion(manager).isPresent()
                || stage != null
                && epochStore.stagedForInitialRuntimeOwner(
                        exactResources,
                        stage.resourceManager()
                ).isPresent());
        // The identity strings come from identityOf and can repeat for distinct objects, so they
        // describe rather than prove which instances were seen.
        return new InitialPromotionObservation(
                currentIdentity.sessionOrdinal(),
                currentIdentity.reloadAttemptOrdinal(),
                identityOf(retained),
                identityOf(exactResources),
                identityOf(exactResourceManager),
                identityOf(exactResources),
                tags != null,
                identityOf(tags == null ? null : tags.registries()),
                stage == null
                        ? StageStatus.NOT_APPLIED
                        : stage.status(),
                stagedCatalogEpochPresent
        );
    }

    /**
     * Lets callers outside the commit path drop the published generation; the counter advances,
     * and claims, capabilities, ports and leases tied to the old generation stop validating.
     */
    void invalidateSuccessfulTail() {
        stateMachine.invalidateUntrustedSuccessfulReload();
    }

    /**
     * Class name plus identity hash in unsigned hex, e.g. a hash of -1 prints as ffffffff; null
     * prints as NONE, so callers never get a null string back.
     */
    private static String identityOf(Object value) {
        if (value == null) {
            return "NONE";
        }
        return value.getClass().getName()
                + "@"
                + Integer.toUnsignedString(System.identityHashCode(value), 16);
    }

    /**
     * Looks up the listener that Bruecke2.gehaltenerListener reports for these resources under KEY
     * and keeps it only if this coordinator created it for exactly these resources; a missing or
     * different listener yields null.
     */
    private V9RuntimeLoadGenerationReloadListener retainedListener(
            ReloadableServerResources resources
    ) {
        try {
            final V9RuntimeLoadGenerationReloadListener retained =
                    (V9RuntimeLoadGenerationReloadListener) Bruecke2.gehaltenerListener(
                            resources,
                            V9RuntimeLoadGenerationReloadListener.KEY
                    );
            // Both checks are by identity: a listener from another coordinator, or one bound to
            // equal but different resources, is treated as absent.
            if (retained == null
                    || retained.coordinator() != this
                    || retained.ownerResources() != resources) {
                return null;
            }
            return retained;
        } catch (IllegalArgumentException | ClassCastException missingOrWrongListener) {
            return null;
        }
    }

    /**
     * Only load events whose level is a ServerLevel are accepted; null events and client levels
     * are rejected without touching state.
     */
    ClaimResult claim(LevelEvent.Load event) {
        if (event == null || !(event.getLevel() instanceof ServerLevel level)) {
            return ClaimResult.rejected(
                    ClaimRejection.NOT_A_SERVER_LEVEL,
                    "a server-side LevelEvent.Load is required"
            );
        }
        return claim(level);
    }

    /**
     * Reads the server's current reloadable resources and asks the state machine for a one-shot
     * claim of this level's dimension against them.
     */
    ClaimResult claim(ServerLevel level) {
        if (level == null) {
            return ClaimResult.rejected(
                    ClaimRejection.NOT_A_SERVER_LEVEL,
                    "a concrete server level is required"
            );
        }
        // The server object is the identity that the first claim binds into the session and every
        // capability.
        final MinecraftServer server = level.getServer();
        if (server == null) {
            return ClaimResult.rejected(
                    ClaimRejection.WRONG_SERVER,
                    "the server level has no owning MinecraftServer"
            );
        }
        // The cast assumes Bruecke2.serverResources returns the server's ReloadableResources
        // record; its managers and resource manager are compared by identity with the published
        // generation.
        final MinecraftServer.ReloadableResources currentResources =
                (MinecraftServer.ReloadableResources) Bruecke2.serverResources(server);
        // A server with no current managers cannot be matched to a committed generation; this is
        // reported as unknown rather than rejected.
        if (currentResources == null
                || currentResources.managers() == null
                || currentResources.resourceManager() == null) {
            return ClaimResult.resourceUnknown(
                    "the server has no current reloadable managers identity"
            );
        }
        return stateMachine.claimExact(
                server,
                currentResources.managers(),
                currentResources.resourceManager(),
                level.dimension()
        );
    }

    /**
     * Checks an issued capability against the server's current resources without changing state or
     * taking the lock, so the answer may be outdated by the time the caller acts;
     * acquireDimensionPublicationLease keeps it valid until the lease is closed.
     */
    ValidationResult validateCurrent(
            DimensionClaimCapability capability,
            ServerLevel level
    ) {
        // Both inputs are needed because the capability is matched against the level's own server
        // and dimension.
        if (capability == null || level == null) {
            return ValidationResult.rejected(
                    ValidationRejection.MALFORMED_REQUEST,
                    "a private-issued capability and concrete server level are required"
            );
        }
        final MinecraftServer server = level.getServer();
        final MinecraftServer.ReloadableResources currentResources =
                (MinecraftServer.ReloadableResources) Bruecke2.serverResources(server);
        // No current managers means there is nothing to compare the capability's published
        // resources with, so it is rejected rather than unknown.
        if (currentResources == null
                || currentResources.managers() == null
                || currentResources.resourceManager() == null) {
            return ValidationResult.rejected(
                    ValidationRejection.WRONG_RELOAD_RESOURCES,
                    "the server has no exact current reload managers identity"
            );
        }
        return stateMachine.validateExact(
                capability,
                server,
                currentResources.managers(),
                currentResources.resourceManager(),
                level.dimension()
        );
    }

    /**
     * Must be called on the server's own thread; the returned lease holds a read lock that only
     * the taking thread can release, so it must be closed on that same thread. Empty means an
     * input is missing, the thread is wrong or the capability is not current.
     */
    Optional<DimensionPublicationLease> acquireDimensionPublicationLease(
            DimensionClaimCapability capability,
            ServerLevel level
    ) {
        if (capability == null || level == null) {
            return Optional.empty();
        }
        final MinecraftServer server = level.getServer();
        // isSameThread ties the lease to the server thread, which is therefore also the thread
        // that has to close it.
        if (server == null || !server.isSameThread()) {
            return Optional.empty();
        }
        final MinecraftServer.ReloadableResources current =
                (MinecraftServer.ReloadableResources) Bruecke2.serverResources(server);
        if (current == null
                || current.managers() == null
                || current.resourceManager() == null) {
            return Optional.empty();
        }
        // Validation and lease creation both happen under the read lock inside the state machine,
        // so the capability cannot go stale between the check and the lease.
        return stateMachine.acquireDimensionPublicationLeaseExact(
                capability,
                server,
                current.managers(),
                current.resourceManager(),
                level.dimension()
        );
    }

    /**
     * Records what the listener applied for its attempt; missing attempt, listener or manager
     * produce an unbound invalid stage, which commit rejects without advancing the counter.
     */
    StageResult stage(
            ReloadAttempt attempt,
            Object retainedListener,
            ResourceManager resourceManager,
            V9SelectedPackManifestCompiler.Result rawDiagnostic
    ) {
        return stateMachine.stage(
                attempt,
                retainedListener,
                resourceManager,
                rawDiagnostic
        );
    }

    /**
     * Builds a failed stage that still carries its attempt, listener and manager, each required to
     * be non-null, so committing it reaches reservation and invalidates the current generation
     * once.
     */
    StageResult invalidStage(
            ReloadAttempt attempt,
            Object retainedListener,
            ResourceManager resourceManager,
            String detail
    ) {
        return InvalidStage.contextual(
                attempt,
                retainedListener,
                resourceManager,
                detail
        );
    }

    /**
     * Stage for a listener that has applied nothing; committing it on the initial path advances
     * the generation and reports STAGE_NOT_APPLIED, while paths that take the manager from the
     * stage reject it as malformed because it has none.
     */
    StageResult notAppliedStage(
            ReloadAttempt attempt,
            Object retainedListener
    ) {
        return new NotAppliedStage(attempt, retainedListener);
    }

    /**
     * Empty marker type; only its identity matters.
     */
    private static final class ProductionIssuanceKey {}

    /**
     * Owns the state snapshot and the publication lock. Each transition builds a new State and
     * installs it by compare-and-set, retrying from a fresh read when another thread replaced the
     * state first.
     */
    static final class StateMachine {
        /**
         * Starts with no session and last ordinal 0, so the first beginServerSession returns 1.
         */
        private final AtomicReference<State> state = new AtomicReference<>(
                new State(0L, null)
        );
        /**
         * Fair mode: once a writer (commit, invalidation or session change) is queued, newly
         * requested read locks wait behind it, so a stream of new leases cannot hold off a pending
         * generation change; leases already open still delay it until they close.
         */
        private final ReentrantReadWriteLock publicationLock =
                new ReentrantReadWriteLock(true);
        /**
         * Null for machines built by the no-arg constructor; such machines publish with no
         * promoted source or pack lock and never call the epoch store.
         */
        private final ProductionIssuanceKey productionIssuanceKey;

        /**
         * Package-visible constructor for a non-production state machine: its commits skip the
         * catalog epoch, registry snapshot and pack lock steps.
         */
        StateMachine() {
            this(null);
        }

        /**
         * Private so only this file can pass the production key.
         */
        private StateMachine(ProductionIssuanceKey productionIssuanceKey) {
            this.productionIssuanceKey = productionIssuanceKey;
        }

        /** Only the singleton's state machine, built with the private key, acts as production authority. */
        private boolean isProductionAuthority() {
            return productionIssuanceKey == PRODUCTION_ISSUANCE_KEY
                    && INSTANCE.stateMachine == this;
        }

        /**
         * Holds the write lock so no publication lease is open while the session is replaced; the
         * CAS loop is still needed because openReload and claimExact change state without the
         * lock.
         */
        long beginServerSession() {
            final Lock write = publicationLock.writeLock();
            write.lock();
            try {
                for (;;) {
                    final State current = state.get();
                    final long sessionOrdinal;
                    try {
                        // At Long.MAX_VALUE sessions this throws instead of wrapping around to a
                        // negative or repeated ordinal.
                        sessionOrdinal = Math.addExact(
                                current.lastSessionOrdinal(),
                                1L
                        );
                    } catch (ArithmeticException exhausted) {
                        throw new IllegalStateException(
                                "v9 runtime session ordinal exhausted",
                                exhausted
                        );
                    }
                    // Fresh session: attempt and generation counters at 0, no bound server,
                    // nothing published and no claims.
                    final Session session = Session.initial(sessionOrdinal);
                    final State replacement =
                            new State(sessionOrdinal, session);
                    // The previous session, if any, is simply replaced; capabilities and ports
                    // from it fail validation through their session ordinal.
                    if (state.compareAndSet(current, replacement)) {
                        return sessionOrdinal;
                    }
                }
            } finally {
                write.unlock();
            }
        }

        /**
         * Does nothing when no session is active. Holding the write lock makes it wait for open
         * leases.
         */
        void endServerSession() {
            final Lock write = publicationLock.writeLock();
            write.lock();
            try {
                for (;;) {
                    final State current = state.get();
                    if (current.session() == null) {
                        return;
                    }
                    // lastSessionOrdinal is kept so the next session gets a higher ordinal than
                    // any before it.
                    final State replacement =
                            new State(current.lastSessionOrdinal(), null);
                    if (state.compareAndSet(current, replacement)) {
                        return;
                    }
                }
            } finally {
                write.unlock();
            }
        }

        /**
         * Lock-free read of one snapshot; null when there is no session or nothing is published.
         */
        ResourceManager publishedResourceManagerForTests() {
            final State current = state.get();
            final Session session = current.session();
            final PublishedGeneration published =
                    session == null ? null : session.published();
            return published == null ? null : published.resourceManager();
        }

        /**
         * Advances the generation by one and drops the published record and claims, keeping the
         * session and its attempt ordinals. A stage for the latest attempt can therefore still
         * commit afterwards as the following generation, though not as G1, because the counter has
         * left 0. With no session it does nothing.
         */
        void invalidateUntrustedSuccessfulReload() {
            final Lock write = publicationLock.writeLock();
            write.lock();
            try {
                for (;;) {
                    final State current = state.get();
                    final Session session = current.session();
                    if (session == null) {
                        return;
                    }
                    final long nextGeneration;
                    try {
                        // Example: generation 3 with a publication becomes generation 4 with none,
                        // so capabilities from generation 3 fail with INVALIDATED_GENERATION.
                        nextGeneration = Math.addExact(
                                session.loadGeneration(),
                                1L
                        );
                    } catch (ArithmeticException exhausted) {
                        // At Long.MAX_VALUE the counter cannot advance, so the whole session is
                        // ended instead; a lost CAS re-reads and tries again.
                        if (state.compareAndSet(
                                current,
                                new State(current.lastSessionOrdinal(), null)
                        )) {
                            return;
                        }
                        continue;
                    }
                    final State replacement = new State(
                            current.lastSessionOrdinal(),
                            session.withInvalidated(nextGeneration)
                    );
                    if (state.compareAndSet(current, replacement)) {
                        return;
                    }
                }
            } finally {
                write.unlock();
            }
        }

        /**
         * Runs without the write lock; only the CAS orders it against other transitions, and it
         * does not wait for open leases.
         */
        ReloadAttempt openReload(Object ownerResources) {
            Objects.requireNonNull(ownerResources, "reload resources identity");
            for (;;) {
                final State current = state.get();
                final Session session = current.session();
                // Listeners can only be registered inside a session, because the attempt must
                // carry a session ordinal that precheckCommit can match.
                if (session == null) {
                    throw new IllegalStateException(
                            "begin the v9 runtime server session before registering reload listeners"
                    );
                }
                final long attemptOrdinal;
                try {
                    attemptOrdinal = Math.addExact(
                            session.lastAttemptOrdinal(),
                            1L
                    );
                } catch (ArithmeticException exhausted) {
                    throw new IllegalStateException(
                            "v9 runtime reload-attempt ordinal exhausted",
                            exhausted
                    );
                }
                // Example: the third call in session 2 returns attempt (2, 3); from then on
                // precheckCommit accepts only that attempt in session 2.
                final ReloadAttempt attempt = new ReloadAttempt(
                        session.sessionOrdinal(),
                        attemptOrdinal,
                        ownerResources
                );
                // Both attempt ordinal fields of the session are set to the new value.
                final Session replacementSession =
                        session.withLatestAttempt(attemptOrdinal);
                final State replacement = new State(
                        current.lastSessionOrdinal(),
                        replacementSession
                );
                if (state.compareAndSet(current, replacement)) {
                    return attempt;
                }
            }
        }

        /**
         * The raw diagnostic is converted into a status that is stored with the generation but
         * never decides whether the commit succeeds.
         */
        StageResult stage(
                ReloadAttempt attempt,
                Object retainedListener,
                ResourceManager resourceManager,
                V9SelectedPackManifestCompiler.Result rawDiagnostic
        ) {
            // Any missing piece yields a stage without an attempt, which commitExact rejects as a
            // stage failure before reservation, leaving the counter unchanged.
            if (attempt == null
                    || retainedListener == null
                    || resourceManager == null) {
                return InvalidStage.unbound(
                        "the exact attempt, listener and manager are required"
                );
            }
            return new AppliedStage(
                    attempt,
                    retainedListener,
                    resourceManager,
                    RawDiagnosticStatus.from(rawDiagnostic)
            );
        }

        /**
         * Later-reload commit: the stage's own manager is used as the current one, so no manager
         * handoff can happen on this path.
         */
        CommitResult commitExact(
                Object eventResources,
                RegistryAccess.Frozen exactRegistries,
                Object retainedListener,
                StageResult stageResult
        ) {
            return commitExact(
                    eventResources,
                    exactRegistries,
                    retainedListener,
                    stageResult,
                    false
            );
        }

        /**
         * Initial commit that also uses the stage's manager as the current one, so it can publish
         * only G1 and never performs a handoff.
         */
        CommitResult commitExactInitialG1(
                Object eventResources,
                RegistryAccess.Frozen exactRegistries,
                Object retainedListener,
                StageResult stageResult
        ) {
            return commitExact(
                    eventResources,
                    exactRegistries,
                    retainedListener,
                    stageResult,
                    true,
                    stageResult == null ? null : stageResult.resourceManager()
            );
        }

        /**
         * Initial commit with an explicit current manager; a manager different from the stage's is
         * the only case in which a handoff is allowed.
         */
        CommitResult commitExactInitialG1(
                Object eventResources,
                RegistryAccess.Frozen exactRegistries,
                Object retainedListener,
                StageResult stageResult,
                ResourceManager currentResourceManager
        ) {
            return commitExact(
                    eventResources,
                    exactRegistries,
                    retainedListener,
                    stageResult,
                    true,
                    currentResourceManager
            );
        }

        /**
         * Takes the current manager from the stage, or null for a null stage, which the full
         * overload then rejects as malformed.
         */
        private CommitResult commitExact(
                Object eventResources,
                RegistryAccess.Frozen exactRegistries,
                Object retainedListener,
                StageResult stageResult,
                boolean requireInitialG1
        ) {
            return commitExact(
                    eventResources,
                    exactRegistries,
                    retainedListener,
                    stageResult,
                    requireInitialG1,
                    stageResult == null ? null : stageResult.resourceManager()
            );
        }

        /**
         * Runs entirely under the write lock, including the registry snapshot and pack lock
         * captures, so no lease is open and no other commit, invalidation or session change can
         * run. openReload and claimExact can still change state meanwhile, which is why
         * publication re-checks in a CAS loop. Each call ends in one of three ways: rejected with
         * state untouched, invalidated (counter advanced, nothing published) with a rejection or
         * unknown reason, or committed.
         */
        private CommitResult commitExact(
                Object eventResources,
                RegistryAccess.Frozen exactRegistries,
                Object retainedListener,
                StageResult stageResult,
                boolean requireInitialG1,
                ResourceManager currentResourceManager
        ) {
            // The lock is taken outside the try that ends in unlock.
            final Lock write = publicationLock.writeLock();
            // These three are declared outside the try so the finally block can discard a staged
            // epoch that was looked up but never committed.
            DtcAnalysisEpochStore productionEpochStore = null;
            DtcAnalysisEpochStore.StagedEpoch productionStagedEpoch = null;
            boolean productionEpochCommitted = false;
            write.lock();
            try {
                // These early rejections leave the state untouched; only failures after
                // reservation advance the counter.
                if (eventResources == null
                        || exactRegistries == null
                        || retainedListener == null
                        || stageResult == null
                        || currentResourceManager == null) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.MALFORMED_EVENT,
                            "exact event resources, frozen registries, listener and stage are required"
                    );
                }
                final ReloadAttempt attempt = stageResult.attempt();
                // Only an unbound invalid stage has no attempt, since not-applied stages require
                // one and stage() never builds an applied stage without one.
                if (attempt == null) {
                    return CommitResult.rejected(
                            CommitPhase.STAGE,
                            stageResult instanceof NotAppliedStage
                                    ? CommitRejection.STAGE_NOT_APPLIED
                                    : CommitRejection.STAGE_INVALID,
                            stageResult.detail()
                    );
                }
                // Identity check: the stage must have been opened for the same resources object
                // the event reports, not merely an equal one.
                if (attempt.ownerResources() != eventResources) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.WRONG_RELOAD_RESOURCES,
                            "the successful event is not for the stage's exact resources"
                    );
                }
                // Example: stage built on manager A, current manager B: that is a handoff,
                // accepted only when requireInitialG1 is set.
                final boolean initialManagerHandoff =
                        stageResult.resourceManager()
                        != currentResourceManager;
                if (initialManagerHandoff && !requireInitialG1) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.WRONG_RELOAD_RESOURCES,
                            "a ResourceManager handoff is valid only for the initial G1 commit"
                    );
                }
                // The event must return the very listener the stage was produced by.
                if (stageResult.retainedListener() != retainedListener) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            CommitRejection.WRONG_RETAINED_LISTENER,
                            "the successful event did not return the stage's exact retained listener"
                    );
                }
                // Checked before reservation, so a stage whose attempt is already superseded is
                // rejected without using up its one-shot reservation.
                final State beforeReservation = state.get();
                final Optional<CommitRejection> precheck = precheckCommit(
                        beforeReservation,
                        attempt
                );
                if (precheck.isPresent()) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            precheck.orElseThrow(),
                            "the staged reload attempt is not current"
                    );
                }
                // For G1 the session must still be at generation 0 with nothing published; a
                // single earlier invalidation or commit is enough to fail this.
                final CommitResult initialG1Failure = initialG1Failure(
                        beforeReservation,
                        requireInitialG1
                );
                if (initialG1Failure != null) {
                    return initialG1Failure;
                }
                // Each stage object can be reserved once; a second commit with the same stage,
                // even after a failed first one, is rejected here without state changes.
                if (!stageResult.reserve()) {
                    return CommitResult.rejected(
                            CommitPhase.STAGE,
                            CommitRejection.ALREADY_COMMITTED,
                            "the exact stage was already reserved by another commit"
                    );
                }
                // A current stage that was not applied or is invalid still consumes a generation:
                // the counter advances, the published record is dropped and the stage's own status
                // is reported.
                if (!(stageResult instanceof AppliedStage applied)) {
                    for (;;) {
                        final State current = state.get();
                        // Re-checked on every retry because openReload or another transition may
                        // have replaced the state since the first check.
                        final Optional<CommitRejection> rejection =
                                precheckCommit(current, attempt);
                        if (rejection.isPresent()) {
                            return CommitResult.rejected(
                                    CommitPhase.PRECONDITION,
                                    rejection.orElseThrow(),
                                    "the failed stage became stale before invalidation"
                            );
                        }
                        final Session session = current.session();
                        final long nextGeneration;
                        try {
                            nextGeneration = Math.addExact(
                                    session.loadGeneration(),
                                    1L
                            );
                        } catch (ArithmeticException exhausted) {
                            // Counter exhausted: the session ends and the caller receives
                            // RESOURCE_UNKNOWN rather than a rejection; a lost CAS retries.
                            if (state.compareAndSet(
                                    current,
                                    new State(
                                            current.lastSessionOrdinal(),
                                            null
                                    )
                            )) {
                                return CommitResult.resourceUnknown(
                                        CommitPhase.GENERATION_COUNTER,
                                        CommitUnknownReason.MONOTONE_GENERATION_EXHAUSTED,
                                        "the monotone runtime load-generation counter is exhausted"
                                );
                            }
                            continue;
                        }
                        // After this swap no capability, port or lease from the previous
                        // generation validates.
                        final State replacement = new State(
                                current.lastSessionOrdinal(),
                                session.withInvalidated(nextGeneration)
                        );
                        if (state.compareAndSet(current, replacement)) {
                            return CommitResult.rejected(
                                    CommitPhase.STAGE,
                                    stageResult instanceof NotAppliedStage
                                            ? CommitRejection.STAGE_NOT_APPLIED
                                            : CommitRejection.STAGE_INVALID,
                                    stageResult.detail()
                            );
                        }
                    }
                }

                // Both stay null for non-production machines and are stored in the port as they
                // are.
                final V9EffectiveWorldgenRegistrySnapshotCompiler
                        .PromotedSource promotedSource;
                final V9DtcPackLockCompiler.DtcPackLock packLock;
                // Production work is done only by the singleton's state machine.
                final boolean productionIssuanceAuthority =
                        isProductionAuthority();
                productionEpochStore = productionIssuanceAuthority
                        ? DtcAnalysisEpochStore.get()
                        : null;
                // A handoff looks the epoch up by the exact resources owner together with the
                // stage's manager, any other commit by the stage's manager alone; an empty result
                // becomes null.
                productionStagedEpoch = productionIssuanceAuthority
                        ? (initialManagerHandoff
                                ? productionEpochStore
                                        .stagedForInitialRuntimeOwner(
                                                eventResources,
                                                applied.resourceManager()
                                        )
                                : productionEpochStore
                                        .stagedForPromotion(
                                                applied.resourceManager()
                                        )
                                  ).orElse(null)
                        : null;
                if (productionIssuanceAuthority) {
                    // No staged epoch invalidates the generation; for a handoff the cause is
                    // reported as a resources mismatch, otherwise as a missing catalog epoch.
                    if (productionStagedEpoch == null) {
                        return invalidateSemanticFailure(
                                attempt,
                                initialManagerHandoff
                                        ? CommitPhase.PRECONDITION
                                        : CommitPhase.CATALOG_EPOCH,
                                initialManagerHandoff
                                        ? CommitRejection.WRONG_RELOAD_RESOURCES
                                        : CommitRejection.MISSING_STAGED_CATALOG_EPOCH,
                                null,
                                initialManagerHandoff
                                        ? "the initial Create World manager handoff is not bound to the exact ReloadableServerResources owner"
                                        : "the successful loader generation has no exact staged DTC catalog epoch"
                        );
                    }
                    // Captures the promotion source from the frozen registries; INVALID is
                    // reported as a rejection, any other status that is not READY, or an empty
                    // source, as RESOURCE_UNKNOWN, both after invalidation.
                    final V9EffectiveWorldgenRegistrySnapshotCompiler
                            .PromotionResult promotion =
                            V9EffectiveWorldgenRegistrySnapshotCompiler
                                    .captureForPromotion(exactRegistries);
                    if (promotion.status()
                            != V9EffectiveWorldgenRegistrySnapshotCompiler
                                    .Status.READY
                            || promotion.source().isEmpty()) {
                        return invalidatePromotionFailure(attempt, promotion);
                    }
                    promotedSource =
                            (V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource)
                                    promotion.source().orElseThrow();
                    // The pack lock is computed from the promoted source and the staged epoch,
                    // tying it to the same data this generation will publish.
                    final V9DtcPackLockCompiler.ProductionResult lockResult =
                            V9DtcPackLockCompiler.captureForPromotion(
                                    promotedSource,
                                    productionStagedEpoch
                            );
                    // Same mapping as for the registry snapshot: INVALID rejects, other statuses
                    // that are not READY or an empty lock report PACK_LOCK_UNAVAILABLE.
                    if (lockResult.status()
                            != V9DtcPackLockCompiler.Status.READY
                            || lockResult.packLock().isEmpty()) {
                        return invalidateSemanticFailure(
                                attempt,
                                CommitPhase.PACK_LOCK_PROMOTION,
                                lockResult.status()
                                        == V9DtcPackLockCompiler.Status.INVALID
                                        ? CommitRejection.PACK_LOCK_INVALID
                                        : null,
                                lockResult.status()
                                        == V9DtcPackLockCompiler.Status.INVALID
                                        ? null
                                        : CommitUnknownReason.PACK_LOCK_UNAVAILABLE,
                                lockResult.detail()
                        );
                    }
                    packLock = (V9DtcPackLockCompiler.DtcPackLock)
                            lockResult.packLock().orElseThrow();
                } else {
                    promotedSource = null;
                    packLock = null;
                }

                // Publication loop: every retry re-reads the state and repeats the staleness and
                // G1 checks, because the captures above ran while openReload or claimExact could
                // change state.
                for (;;) {
                    final State current = state.get();
                    final Optional<CommitRejection> rejection =
                            precheckCommit(current, attempt);
                    if (rejection.isPresent()) {
                        return CommitResult.rejected(
                                CommitPhase.PRECONDITION,
                                rejection.orElseThrow(),
                                "the staged reload attempt became stale before publication"
                        );
                    }
                    final CommitResult recheckedInitialG1Failure =
                            initialG1Failure(current, requireInitialG1);
                    if (recheckedInitialG1Failure != null) {
                        return recheckedInitialG1Failure;
                    }
                    final Session session = current.session();
                    final long nextGeneration;
                    try {
                        // Example: generation 0 becomes 1 on the first commit of a session,
                        // generation 4 becomes 5 on a later one.
                        nextGeneration = Math.addExact(
                                session.loadGeneration(),
                                1L
                        );
                    } catch (ArithmeticException exhausted) {
                        // As in the invalidation paths, an exhausted counter ends the session
                        // instead of publishing.
                        if (state.compareAndSet(
                                current,
                                new State(current.lastSessionOrdinal(), null)
                        )) {
                            return CommitResult.resourceUnknown(
                                    CommitPhase.GENERATION_COUNTER,
                                    CommitUnknownReason.MONOTONE_GENERATION_EXHAUSTED,
                                    "the monotone runtime load-generation counter is exhausted"
                            );
                        }
                        continue;
                    }
                    // With requireInitialG1 the only publishable value is 1, i.e. the counter must
                    // still be 0 when the publication is built.
                    if (requireInitialG1 && nextGeneration != 1L) {
                        return CommitResult.rejected(
                                CommitPhase.INITIAL_G1_PRECONDITION,
                                CommitRejection.INITIAL_G1_NOT_AVAILABLE,
                                "the initial loader tail can publish exactly generation G1 only"
                        );
                    }
                    // The root hashes session, new generation and attempt ordinals, e.g. (1, 1, 1)
                    // for the first commit of the first session; generationRoot shows the byte
                    // layout.
                    final String generationRoot = generationRoot(
                            session.sessionOrdinal(),
                            nextGeneration,
                            attempt.attemptOrdinal()
                    );
                    // Port, receipt and published record carry the same ordinals, status and root;
                    // the receipt constructor throws if they disagree, and validateRegistryPort
                    // later compares them.
                    final RegistryCapturePort registryPort =
                            new RegistryCapturePort(
                                    this,
                                    promotedSource,
                                    packLock,
                                    session.sessionOrdinal(),
                                    nextGeneration,
                                    attempt.attemptOrdinal(),
                                    applied.rawDiagnosticStatus(),
                                    generationRoot
                            );
                    final LoadGenerationReceipt receipt =
                            new LoadGenerationReceipt(
                                    session.sessionOrdinal(),
                                    nextGeneration,
                                    attempt.attemptOrdinal(),
                                    applied.rawDiagnosticStatus(),
                                    generationRoot,
                                    registryPort
                            );
                    final PublishedGeneration published =
                            new PublishedGeneration(
                                    attempt,
                                    eventResources,
                                    currentResourceManager,
                                    applied.rawDiagnosticStatus(),
                                    receipt,
                                    registryPort
                            );
                    // withPublished sets the new generation and clears the claimed dimensions, so
                    // each dimension must be claimed again for it; the bound server is kept.
                    final Session replacementSession =
                            session.withPublished(nextGeneration, published);
                    final State replacement = new State(
                            current.lastSessionOrdinal(),
                            replacementSession
                    );
                    final boolean publicationCompareAndSwap;
                    // In production the state CAS is passed to the epoch store's
                    // commitPromotedAtomically together with the staged epoch, so the swap happens
                    // inside that call; a false result makes the loop retry.
                    if (productionIssuanceAuthority) {
                        try {
                            publicationCompareAndSwap =
                                    productionEpochStore
                                            .commitPromotedAtomically(
                                                    productionStagedEpoch,
                                                    () -> state.compareAndSet(
                                                            current,
                                                            replacement
                                                    )
                                            );
                        } catch (RuntimeException staleOrForeignStage) {
                            // A runtime exception is classified by looking the staged epoch up
                            // again: a different or missing current epoch means it went stale,
                            // otherwise the atomic commit itself failed; both invalidate the
                            // generation.
                            final DtcAnalysisEpochStore.StagedEpoch currentEpoch =
                                    initialManagerHandoff
                                            ? productionEpochStore
                                                    .stagedForInitialRuntimeOwner(
                                                            eventResources,
                                                            applied.resourceManager()
                                                    ).orElse(null)
                                            : productionEpochStore
                                                    .stagedForPromotion(
                                                            applied.resourceManager()
                                                    ).orElse(null);
                            final boolean stagedEpochStale =
                                    currentEpoch != productionStagedEpoch;
                            return invalidateSemanticFailure(
                                    attempt,
                                    CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                                    stagedEpochStale
                                            ? CommitRejection.STALE_STAGED_CATALOG_EPOCH
                                            : CommitRejection.ATOMIC_EPOCH_AND_GENERATION_COMMIT_FAILED,
                                    null,
                                    stagedEpochStale
                                            ? "the staged DTC catalog epoch became stale before the atomic commit"
                                            : "the staged DTC catalog epoch could not be committed atomically"
                            );
                        }
                        // Only a true result marks the epoch as committed; otherwise the finally
                        // block discards it when the method exits.
                        if (publicationCompareAndSwap) {
                            productionEpochCommitted = true;
                        }
                    } else {
                        // Non-production machines publish by the plain CAS.
                        publicationCompareAndSwap =
                                state.compareAndSet(current, replacement);
                    }
                    // A lost CAS falls through to the next iteration with a fresh state.
                    if (publicationCompareAndSwap) {
                        return CommitResult.committed(receipt);
                    }
                }
            } finally {
                // Runs before the unlock, so a staged epoch that was looked up but not committed,
                // on any early return or exception after the lookup, is discarded while other
                // commits are still excluded.
                if (productionStagedEpoch != null
                        && !productionEpochCommitted) {
                    productionEpochStore.discardStaged(productionStagedEpoch);
                }
                write.unlock();
            }
        }

        /**
         * Returns null when the check does not apply or passes. Example: a fresh session
         * (generation 0, nothing published) passes; after one invalidation (generation 1) or a
         * committed G1 it fails with INITIAL_G1_NOT_AVAILABLE.
         */
        private static CommitResult initialG1Failure(
                State current,
                boolean requireInitialG1
        ) {
            if (!requireInitialG1) {
                return null;
            }
            final Session session = current.session();
            if (session == null
                    || session.loadGeneration() != 0L
                    || session.published() != null) {
                return CommitResult.rejected(
                        CommitPhase.INITIAL_G1_PRECONDITION,
                        CommitRejection.INITIAL_G1_NOT_AVAILABLE,
                        "the initial loader tail requires an unadvanced session with no publication"
                );
            }
            return null;
        }

        /**
         * INVALID maps to a rejection and every other failing status to RESOURCE_UNKNOWN;
         * invalidateSemanticFailure receives exactly one of the two.
         */
        private CommitResult invalidatePromotionFailure(
                ReloadAttempt attempt,
                V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult
                        promotion
        ) {
            return invalidateSemanticFailure(
                    attempt,
                    CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                    promotion.status()
                            == V9EffectiveWorldgenRegistrySnapshotCompiler
                                    .Status.INVALID
                            ? CommitRejection.REGISTRY_SNAPSHOT_INVALID
                            : null,
                    promotion.status()
                            == V9EffectiveWorldgenRegistrySnapshotCompiler
                                    .Status.INVALID
                            ? null
                            : CommitUnknownReason.REGISTRY_SNAPSHOT_UNAVAILABLE,
                    promotion.detail()
            );
        }

        /**
         * Advances the counter past a generation whose semantic capture failed and returns one
         * typed outcome. If the attempt became stale meanwhile, nothing is invalidated and a
         * precondition rejection is returned, leaving the newer attempt's state alone.
         */
        private CommitResult invalidateSemanticFailure(
                ReloadAttempt attempt,
                CommitPhase phase,
                CommitRejection invalidReason,
                CommitUnknownReason unknownReason,
                String detail
        ) {
            Objects.requireNonNull(phase, "semantic failure phase");
            // Exactly one reason must be set: (PACK_LOCK_INVALID, null) rejects, (null,
            // PACK_LOCK_UNAVAILABLE) reports RESOURCE_UNKNOWN, and two nulls or two values throw.
            if ((invalidReason == null) == (unknownReason == null)) {
                throw new IllegalArgumentException(
                        "semantic failure requires exactly one typed reason"
                );
            }
            for (;;) {
                final State current = state.get();
                final Optional<CommitRejection> rejection =
                        precheckCommit(current, attempt);
                if (rejection.isPresent()) {
                    return CommitResult.rejected(
                            CommitPhase.PRECONDITION,
                            rejection.orElseThrow(),
                            "the semantic capture became stale before invalidation"
                    );
                }
                final Session session = current.session();
                final long nextGeneration;
                try {
                    nextGeneration = Math.addExact(
                            session.loadGeneration(),
                            1L
                    );
                } catch (ArithmeticException exhausted) {
                    if (state.compareAndSet(
                            current,
                            new State(current.lastSessionOrdinal(), null)
                    )) {
                        return CommitResult.resourceUnknown(
                                CommitPhase.GENERATION_COUNTER,
                                CommitUnknownReason.MONOTONE_GENERATION_EXHAUSTED,
                                "the monotone runtime load-generation counter is exhausted"
                        );
                    }
                    continue;
                }
                // Same transition as invalidateUntrustedSuccessfulReload: next generation, nothing
                // published, claims cleared.
                final State replacement = new State(
                        current.lastSessionOrdinal(),
                        session.withInvalidated(nextGeneration)
                );
                if (state.compareAndSet(current, replacement)) {
                    return invalidReason != null
                            ? CommitResult.rejected(
                                    phase,
                                    invalidReason,
                                    detail
                            )
                            : CommitResult.resourceUnknown(
                                    phase,
                                    unknownReason,
                                    detail
                            );
                }
            }
        }

        /**
         * One-shot claim of a dimension for the published generation: binds the server on the
         * first claim, records the dimension and returns a capability carrying the generation's
         * receipt data and port. Runs without the publication lock, ordered only by the CAS.
         */
        ClaimResult claimExact(
                Object serverIdentity,
                Object currentManagers,
                ResourceManager currentResourceManager,
                ResourceKey<Level> dimension
        ) {
            // A missing value is a definite rejection, not an unknown.
            if (serverIdentity == null
                    || currentManagers == null
                    || currentResourceManager == null
                    || dimension == null) {
                return ClaimResult.rejected(
                        ClaimRejection.MALFORMED_REQUEST,
                        "exact server, managers, resource manager and dimension are required"
                );
            }
            for (;;) {
                final State current = state.get();
                final Session session = current.session();
                if (session == null) {
                    return ClaimResult.resourceUnknown(
                            "there is no active v9 runtime server session"
                    );
                }
                // A fresh session and a session whose last generation was invalidated both have
                // nothing published; both answer RESOURCE_UNKNOWN.
                final PublishedGeneration published = session.published();
                if (published == null) {
                    return ClaimResult.resourceUnknown(
                            "no successful runtime load generation has been committed"
                    );
                }
                // The managers object and the resource manager must be the very instances the
                // generation was committed with; equal but different objects are rejected.
                if (published.ownerResources() != currentManagers
                        || published.resourceManager()
                        != currentResourceManager) {
                    return ClaimResult.rejected(
                            ClaimRejection.WRONG_RELOAD_RESOURCES,
                            "the server's current managers are not the committed exact identity"
                    );
                }
                // The first successful claim binds the session to its server, and that binding
                // survives later generations until the session ends.
                if (session.boundServer() != null
                        && session.boundServer() != serverIdentity) {
                    return ClaimResult.rejected(
                            ClaimRejection.WRONG_SERVER,
                            "the active session is already bound to a different server identity"
                    );
                }
                // Claims are cleared on each publication or invalidation, so each dimension can be
                // claimed once per generation.
                if (containsDimension(session.claimedDimensions(), dimension)) {
                    return ClaimResult.rejected(
                            ClaimRejection.ALREADY_CLAIMED,
                            "this server/dimension one-shot was already consumed in the session"
                    );
                }
                // Built before the CAS; if the CAS loses, this capability is dropped and a new one
                // is built from the new state.
                final DimensionClaimCapability capability =
                        DimensionClaimCapability.create(
                                serverIdentity,
                                dimension,
                                published.receipt(),
                                published.registryCapturePort()
                        );
                // Copied into a new list and frozen with List.copyOf, so the session's list is
                // never changed in place and older snapshots stay as they were.
                final List<ResourceKey<Level>> claims =
                        new ArrayList<>(session.claimedDimensions());
                claims.add(dimension);
                final Session replacementSession = session.withClaim(
                        serverIdentity,
                        List.copyOf(claims)
                );
                final State replacement = new State(
                        current.lastSessionOrdinal(),
                        replacementSession
                );
                if (state.compareAndSet(current, replacement)) {
                    return ClaimResult.claimed(capability);
                }
            }
        }

        /**
         * Pure check of one snapshot, in order: session present, same session, same generation,
         * same bound server, same dimension, same published resources and port. Example: a
         * capability from generation 3 fails with INVALIDATED_GENERATION once generation 4 is
         * published or generation 3 is invalidated. The claimed-dimension list is not consulted,
         * so a capability stays valid for its whole generation.
         */
        ValidationResult validateExact(
                DimensionClaimCapability capability,
                Object serverIdentity,
                Object currentManagers,
                ResourceManager currentResourceManager,
                ResourceKey<Level> dimension
        ) {
            if (capability == null
                    || serverIdentity == null
                    || currentManagers == null
                    || currentResourceManager == null
                    || dimension == null) {
                return ValidationResult.rejected(
                        ValidationRejection.MALFORMED_REQUEST,
                        "exact capability, server, managers, resource manager and dimension are required"
                );
            }
            // One plain read with no CAS; callers that need the answer to hold go through the
            // lease method, which calls this under the read lock.
            final State current = state.get();
            final Session session = current.session();
            if (session == null) {
                return ValidationResult.rejected(
                        ValidationRejection.NO_ACTIVE_SESSION,
                        "the capability's server session has ended"
                );
            }
            // A capability from an ended session fails here once a later session has begun.
            if (session.sessionOrdinal() != capability.sessionOrdinal()) {
                return ValidationResult.rejected(
                        ValidationRejection.INVALIDATED_SESSION,
                        "a later server session invalidated the capability"
                );
            }
            if (session.loadGeneration() != capability.loadGeneration()) {
                return ValidationResult.rejected(
                        ValidationRejection.INVALIDATED_GENERATION,
                        "a later committed load generation invalidated the capability"
                );
            }
            // The server must match both the capability and the session's binding, by identity.
            if (capability.serverIdentity() != serverIdentity
                    || session.boundServer() != serverIdentity) {
                return ValidationResult.rejected(
                        ValidationRejection.WRONG_SERVER,
                        "the capability is bound to a different server identity"
                );
            }
            // Dimensions are compared by equals, unlike the identity checks on server and
            // resources.
            if (!capability.dimension().equals(dimension)) {
                return ValidationResult.rejected(
                        ValidationRejection.WRONG_DIMENSION,
                        "the capability is bound to a different dimension"
                );
            }
            // Published record, managers, resource manager and port must all be the same objects
            // as at claim time.
            final PublishedGeneration published = session.published();
            if (published == null
                    || published.ownerResources() != currentManagers
                    || published.resourceManager()
                            != currentResourceManager
                    || capability.registryCapturePort()
                            != published.registryCapturePort()) {
                return ValidationResult.rejected(
                        ValidationRejection.WRONG_RELOAD_RESOURCES,
                        "the capability is not bound to the current exact reload resources"
                );
            }
            return ValidationResult.current(capability);
        }

        /**
         * Validates under the read lock and, on success, hands that read lock over to the lease,
         * so no commit, invalidation or session change can run until the lease is closed. The
         * retained flag lets the finally release the lock on every other exit, including
         * exceptions.
         */
        Optional<DimensionPublicationLease>
                acquireDimensionPublicationLeaseExact(
                        DimensionClaimCapability capability,
                        Object serverIdentity,
                        Object currentManagers,
                        ResourceManager currentResourceManager,
                        ResourceKey<Level> dimension
                ) {
            final Lock read = publicationLock.readLock();
            read.lock();
            boolean retained = false;
            try {
                final ValidationResult validation = validateExact(
                        capability,
                        serverIdentity,
                        currentManagers,
                        currentResourceManager,
                        dimension
                );
                // Beyond CURRENT, the validated capability must be this exact object and its port
                // must belong to this state machine, so no lease is issued for a capability from
                // another instance.
                if (validation.status() != ValidationStatus.CURRENT
                        || validation.capability().isEmpty()
                        || validation.capability().orElseThrow()
                                != capability
                        || capability.registryCapturePort()
                                .ownerStateMachine() != this) {
                    return Optional.empty();
                }
                final DimensionPublicationLease lease =
                        new DimensionPublicationLease(
                                this,
                                capability,
                                serverIdentity,
                                dimension,
                                read
                        );
                // From here the lease owns the read lock, and only its close releases it.
                retained = true;
                return Optional.of(lease);
            } finally {
                if (!retained) {
                    read.unlock();
                }
            }
        }

        /**
         * Returns 0 both when no session exists and when the session has not advanced its counter
         * yet.
         */
        long currentLoadGeneration() {
            final Session session = state.get().session();
            return session == null ? 0L : session.loadGeneration();
        }

        /**
         * (0, 0) when no session is active.
         */
        SessionAttemptDiagnostic currentSessionAttemptForDiagnostics() {
            final Session session = state.get().session();
            return session == null
                    ? new SessionAttemptDiagnostic(0L, 0L)
                    : new SessionAttemptDiagnostic(
                            session.sessionOrdinal(),
                            session.latestAttemptOrdinal()
                    );
        }

        /**
         * Starts the one registry capture a port allows, and only while it is still the published
         * generation's port. State is checked twice, before and after the one-shot flag is taken,
         * and each check is confirmed by a compare-and-set of the state with itself.
         */
        RegistryCaptureStartResult beginRegistryCaptureExact(
                RegistryCapturePort port
        ) {
            // Ports from another state machine are rejected before any state is read.
            if (port == null || port.ownerStateMachine() != this) {
                return RegistryCaptureStartResult.rejected(
                        RegistryCaptureRejection.FOREIGN_PORT,
                        "the registry port was not issued by this load-generation authority"
                );
            }
            for (;;) {
                final State current = state.get();
                final Optional<RegistryCaptureRejection> rejection =
                        validateRegistryPort(current, port);
                if (rejection.isPresent()) {
                    return RegistryCaptureStartResult.rejected(
                            rejection.orElseThrow(),
                            "the registry port is no longer the exact current generation"
                    );
                }
                // Setting the state to itself succeeds only if no transition replaced the snapshot
                // since it was read, so the check above held at that moment; otherwise the loop
                // re-reads.
                if (!state.compareAndSet(current, current)) {
                    continue;
                }
                // Taken before the second check, so if the generation changes in between, the
                // port's single capture is used up and later calls get CAPTURE_ALREADY_STARTED.
                if (!port.startCaptureOnce()) {
                    return RegistryCaptureStartResult.rejected(
                            RegistryCaptureRejection.CAPTURE_ALREADY_STARTED,
                            "the generation's registry capture one-shot was already consumed"
                    );
                }
                for (;;) {
                    final State leaseState = state.get();
                    final Optional<RegistryCaptureRejection> leaseRejection =
                            validateRegistryPort(leaseState, port);
                    if (leaseRejection.isPresent()) {
                        return RegistryCaptureStartResult.rejected(
                                leaseRejection.orElseThrow(),
                                "the registry generation changed while its capture lease started"
                        );
                    }
                    // The second self-CAS confirms the generation did not change between taking
                    // the one-shot and issuing the lease.
                    if (state.compareAndSet(leaseState, leaseState)) {
                        return RegistryCaptureStartResult.started(
                                new RegistryCaptureLease(
                                        this,
                                        port,
                                        port.promotedSource(),
                                        port.sessionOrdinal(),
                                        port.loadGeneration(),
                                        port.generationRoot()
                                )
                        );
                    }
                }
            }
        }

        /**
         * The lease must be the one issued for this port, field by field, and its finish flag is
         * consumed before the state check; a lease whose generation changed during capture is
         * therefore rejected now and as already finished afterwards.
         */
        RegistryCaptureValidation finishRegistryCaptureExact(
                RegistryCapturePort port,
                RegistryCaptureLease lease
        ) {
            if (port == null
                    || lease == null
                    || port.ownerStateMachine() != this
                    || lease.ownerStateMachine() != this
                    || lease.registryCapturePort() != port
                    || lease.promotedSource() != port.promotedSource()
                    || lease.sessionOrdinal() != port.sessionOrdinal()
                    || lease.loadGeneration() != port.loadGeneration()
                    || !lease.generationRoot().equals(port.generationRoot())) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.FOREIGN_LEASE,
                        "the capture lease is not the exact lease issued for this port"
                );
            }
            // A second finish of the same lease is rejected whatever the state.
            if (!lease.finishOnce()) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.LEASE_ALREADY_FINISHED,
                        "the registry capture lease is one-shot"
                );
            }
            for (;;) {
                final State current = state.get();
                final Optional<RegistryCaptureRejection> rejection =
                        validateRegistryPort(current, port);
                if (rejection.isPresent()) {
                    return RegistryCaptureValidation.rejected(
                            rejection.orElseThrow(),
                            "the registry generation changed during capture"
                    );
                }
                // Self-CAS confirms the snapshot validated above was still current at that moment.
                if (state.compareAndSet(current, current)) {
                    return RegistryCaptureValidation.current(
                            new RegistryCaptureCompletion(
                                    port,
                                    lease,
                                    port.sessionOrdinal(),
                                    port.loadGeneration(),
                                    port.generationRoot()
                            )
                    );
                }
            }
        }

        /**
         * Re-checks a completion against current state without consuming anything, so it can be
         * called any number of times; the lease must already be finished.
         */
        RegistryCaptureValidation revalidateRegistryCaptureCompletionExact(
                RegistryCaptureCompletion completion
        ) {
            // Null parts count as not coordinator-issued and are rejected as a foreign lease.
            if (completion == null
                    || completion.registryCapturePort() == null
                    || completion.lease() == null) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.FOREIGN_LEASE,
                        "a coordinator-issued registry capture completion is required"
                );
            }
            final RegistryCapturePort port =
                    completion.registryCapturePort();
            final RegistryCaptureLease lease = completion.lease();
            // Port, lease and completion must agree on owner, ordinals and root, and the lease
            // must have finished.
            if (port.ownerStateMachine() != this
                    || lease.ownerStateMachine() != this
                    || lease.registryCapturePort() != port
                    || !lease.isFinished()
                    || completion.sessionOrdinal() != port.sessionOrdinal()
                    || completion.loadGeneration() != port.loadGeneration()
                    || !completion.generationRoot()
                            .equals(port.generationRoot())) {
                return RegistryCaptureValidation.rejected(
                        RegistryCaptureRejection.FOREIGN_LEASE,
                        "the completion is not the exact finished lease for this port"
                );
            }
            for (;;) {
                final State current = state.get();
                final Optional<RegistryCaptureRejection> rejection =
                        validateRegistryPort(current, port);
                if (rejection.isPresent()) {
                    return RegistryCaptureValidation.rejected(
                            rejection.orElseThrow(),
                            "the registry generation changed after capture finished"
                    );
                }
                if (state.compareAndSet(current, current)) {
                    return RegistryCaptureValidation.current(completion);
                }
            }
        }

        /**
         * Same scheme as the dimension lease: revalidate under the read lock and pass the lock to
         * the lease on success, releasing it in the finally otherwise.
         */
        Optional<RegistryPublicationLease>
                acquireRegistryPublicationLeaseExact(
                        RegistryCaptureCompletion completion
                ) {
            final Lock read = publicationLock.readLock();
            read.lock();
            boolean retained = false;
            try {
                final RegistryCaptureValidation validation =
                        revalidateRegistryCaptureCompletionExact(completion);
                // The revalidated completion must be the same object as the one passed in.
                if (validation.status() != RegistryCaptureStatus.CURRENT
                        || validation.completion().isEmpty()
                        || validation.completion().orElseThrow()
                                != completion) {
                    return Optional.empty();
                }
                final RegistryPublicationLease lease =
                        new RegistryPublicationLease(
                                this,
                                completion,
                                read
                        );
                retained = true;
                return Optional.of(lease);
            } finally {
                if (!retained) {
                    read.unlock();
                }
            }
        }

        /**
         * A port is current only while its session and generation are active and the published
         * record and its receipt refer to this very port with the same attempt ordinal, diagnostic
         * status and root.
         */
        private Optional<RegistryCaptureRejection> validateRegistryPort(
                State current,
                RegistryCapturePort port
        ) {
            final Session session = current.session();
            if (session == null) {
                return Optional.of(
                        RegistryCaptureRejection.NO_ACTIVE_SESSION
                );
            }
            if (session.sessionOrdinal() != port.sessionOrdinal()) {
                return Optional.of(
                        RegistryCaptureRejection.INVALIDATED_SESSION
                );
            }
            if (session.loadGeneration() != port.loadGeneration()) {
                return Optional.of(
                        RegistryCaptureRejection.INVALIDATED_GENERATION
                );
            }
            final PublishedGeneration published = session.published();
            // Nothing published, or a publication for another port, both report
            // INVALIDATED_GENERATION.
            if (published == null
                    || published.registryCapturePort() != port
                    || published.attempt().attemptOrdinal()
                            != port.reloadAttemptOrdinal()
                    || published.rawDiagnosticStatus()
                            != port.rawDiagnosticStatus()
                    || published.receipt().registryCapturePort() != port
                    || !published.receipt().generationRoot().equals(
                            port.generationRoot()
                    )) {
                return Optional.of(
                        RegistryCaptureRejection.INVALIDATED_GENERATION
                );
            }
            return Optional.empty();
        }

        /**
         * An attempt is current only if its session is active and no newer attempt has been
         * opened, e.g. attempt (1, 2) becomes stale as soon as openReload hands out (1, 3).
         */
        private static Optional<CommitRejection> precheckCommit(
                State state,
                ReloadAttempt attempt
        ) {
            final Session session = state.session();
            if (session == null) {
                return Optional.of(CommitRejection.NO_ACTIVE_SESSION);
            }
            if (session.sessionOrdinal() != attempt.sessionOrdinal()
                    || session.latestAttemptOrdinal()
                    != attempt.attemptOrdinal()) {
                return Optional.of(CommitRejection.STALE_RELOAD_ATTEMPT);
            }
            return Optional.empty();
        }

        /**
         * Linear equals scan; the list holds one entry per dimension claimed in the current
         * generation.
         */
        private static boolean containsDimension(
                List<ResourceKey<Level>> dimensions,
                ResourceKey<Level> requested
        ) {
            for (final ResourceKey<Level> dimension : dimensions) {
                if (dimension.equals(requested)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Immutable snapshot; lastSessionOrdinal outlives sessions, so session ordinals never repeat
     * within the process unless beginServerSession throws at exhaustion.
     */
    private record State(
            long lastSessionOrdinal,
            Session session
    ) {}

    /**
     * Immutable per-session record; each with method returns a changed copy. Both attempt ordinal
     * fields are set together by withLatestAttempt.
     */
    private record Session(
            long sessionOrdinal,
            long lastAttemptOrdinal,
            long latestAttemptOrdinal,
            long loadGeneration,
            Object boundServer,
            PublishedGeneration published,
            List<ResourceKey<Level>> claimedDimensions
    ) {
        /**
         * Counters start at 0, so the first attempt is 1 and the first published generation is G1.
         */
        private static Session initial(long sessionOrdinal) {
            return new Session(
                    sessionOrdinal,
                    0L,
                    0L,
                    0L,
                    null,
                    null,
                    List.of()
            );
        }

        /**
         * Changes only the attempt ordinals; generation, publication and claims stay.
         */
        private Session withLatestAttempt(long attemptOrdinal) {
            return new Session(
                    sessionOrdinal,
                    attemptOrdinal,
                    attemptOrdinal,
                    loadGeneration,
                    boundServer,
                    published,
                    claimedDimensions
            );
        }

        /**
         * Sets the generation and published record and resets the claims; attempt ordinals and the
         * bound server carry over.
         */
        private Session withPublished(
                long generation,
                PublishedGeneration replacement
        ) {
            return new Session(
                    sessionOrdinal,
                    lastAttemptOrdinal,
                    latestAttemptOrdinal,
                    generation,
                    boundServer,
                    replacement,
                    List.of()
            );
        }

        /**
         * Like withPublished but with nothing published, so claims, validation and registry ports
         * fail until the next commit.
         */
        private Session withInvalidated(long generation) {
            return new Session(
                    sessionOrdinal,
                    lastAttemptOrdinal,
                    latestAttemptOrdinal,
                    generation,
                    boundServer,
                    null,
                    List.of()
            );
        }

        /**
         * Records the server binding and the new claim list; generation and published record stay.
         */
        private Session withClaim(
                Object server,
                List<ResourceKey<Level>> claims
        ) {
            return new Session(
                    sessionOrdinal,
                    lastAttemptOrdinal,
                    latestAttemptOrdinal,
                    loadGeneration,
                    server,
                    published,
                    claims
            );
        }
    }

    /**
     * Immutable ticket issued by openReload; its constructor is private, so only this file creates
     * attempts, and ownerResources is compared by identity at commit.
     */
    static final class ReloadAttempt {
        private final long sessionOrdinal;
        private final long attemptOrdinal;
        private final Object ownerResources;

        private ReloadAttempt(
                long sessionOrdinal,
                long attemptOrdinal,
                Object ownerResources
        ) {
            this.sessionOrdinal = sessionOrdinal;
            this.attemptOrdinal = attemptOrdinal;
            this.ownerResources = ownerResources;
        }

        long sessionOrdinal() {
            return sessionOrdinal;
        }

        long attemptOrdinal() {
            return attemptOrdinal;
        }

        Object ownerResources() {
            return ownerResources;
        }
    }

    /**
     * Result of a listener's apply step; the three permitted classes cover applied, invalid and
     * not applied.
     */
    sealed interface StageResult
            permits AppliedStage, InvalidStage, NotAppliedStage {
        StageStatus status();

        String detail();

        ReloadAttempt attempt();

        Object retainedListener();

        ResourceManager resourceManager();

        RawDiagnosticStatus rawDiagnosticStatus();

        /**
         * One-shot per stage object, taken by commitExact before any state change, so each stage
         * leads to at most one publication or invalidation.
         */
        boolean reserve();
    }

    /**
     * Successful stage; stage() builds it only with non-null attempt, listener and manager, and
     * its constructor requires a diagnostic status.
     */
    private static final class AppliedStage implements StageResult {
        private final ReloadAttempt attempt;
        private final Object retainedListener;
        private final ResourceManager resourceManager;
        private final RawDiagnosticStatus rawDiagnosticStatus;
        /**
         * Starts false; the first reserve sets it and every later call returns false.
         */
        private final AtomicBoolean reserved = new AtomicBoolean();

        private AppliedStage(
                ReloadAttempt attempt,
                Object retainedListener,
                ResourceManager resourceManager,
                RawDiagnosticStatus rawDiagnosticStatus
        ) {
            this.attempt = attempt;
            this.retainedListener = retainedListener;
            this.resourceManager = resourceManager;
            this.rawDiagnosticStatus = Objects.requireNonNull(
                    rawDiagnosticStatus,
                    "raw pack diagnostic status"
            );
        }

        @Override
        public StageStatus status() {
            return StageStatus.APPLIED;
        }

        @Override
        public String detail() {
            return "exact retained reload listener applied for successful promotion";
        }

        @Override
        public ReloadAttempt attempt() {
            return attempt;
        }

        @Override
        public Object retainedListener() {
            return retainedListener;
        }

        @Override
        public ResourceManager resourceManager() {
            return resourceManager;
        }

        @Override
        public RawDiagnosticStatus rawDiagnosticStatus() {
            return rawDiagnosticStatus;
        }

        @Override
        public boolean reserve() {
            return reserved.compareAndSet(false, true);
        }
    }

    /**
     * Failed stage; carries an attempt, listener and manager when built by contextual and all
     * nulls when built by unbound.
     */
    private static final class InvalidStage implements StageResult {
        private final ReloadAttempt attempt;
        private final Object retainedListener;
        private final ResourceManager resourceManager;
        private final String detail;
        private final AtomicBoolean reserved = new AtomicBoolean();

        private InvalidStage(
                ReloadAttempt attempt,
                Object retainedListener,
                ResourceManager resourceManager,
                String detail
        ) {
            this.attempt = attempt;
            this.retainedListener = retainedListener;
            this.resourceManager = resourceManager;
            this.detail = Objects.requireNonNull(
                    detail,
                    "invalid stage detail"
            );
        }

        /**
         * All three values must be non-null, so committing this stage reaches reservation and
         * invalidates the generation.
         */
        private static InvalidStage contextual(
                ReloadAttempt attempt,
                Object retainedListener,
                ResourceManager resourceManager,
                String detail
        ) {
            return new InvalidStage(
                    Objects.requireNonNull(
                            attempt,
                            "invalid stage attempt"
                    ),
                    Objects.requireNonNull(
                            retainedListener,
                            "invalid stage listener"
                    ),
                    Objects.requireNonNull(
                            resourceManager,
                            "invalid stage resource manager"
                    ),
                    detail
            );
        }

        /**
         * With no attempt, commitExact rejects this stage before reservation and leaves the
         * counter unchanged.
         */
        private static InvalidStage unbound(String detail) {
            return new InvalidStage(null, null, null, detail);
        }

        @Override
        public StageStatus status() {
            return StageStatus.INVALID;
        }

        @Override
        public String detail() {
            return detail;
        }

        @Override
        public ReloadAttempt attempt() {
            return attempt;
        }

        @Override
        public Object retainedListener() {
            return retainedListener;
        }

        @Override
        public ResourceManager resourceManager() {
            return resourceManager;
        }

        @Override
        public RawDiagnosticStatus rawDiagnosticStatus() {
            // Failed stages carry no diagnostic.
            return RawDiagnosticStatus.UNAVAILABLE;
        }

        @Override
        public boolean reserve() {
            return reserved.compareAndSet(false, true);
        }
    }

    /**
     * Stage for a listener that has applied nothing; attempt and listener are required, a manager
     * is not held.
     */
    private static final class NotAppliedStage implements StageResult {
        private final ReloadAttempt attempt;
        private final Object retainedListener;
        private final AtomicBoolean reserved = new AtomicBoolean();

        private NotAppliedStage(
                ReloadAttempt attempt,
                Object retainedListener
        ) {
            this.attempt = Objects.requireNonNull(attempt, "not-applied attempt");
            this.retainedListener = Objects.requireNonNull(
                    retainedListener,
                    "not-applied retained listener"
            );
        }

        @Override
        public StageStatus status() {
            return StageStatus.NOT_APPLIED;
        }

        @Override
        public String detail() {
            return "the reload listener has not applied its prepared stage";
        }

        @Override
        public ReloadAttempt attempt() {
            return attempt;
        }

        @Override
        public Object retainedListener() {
            return retainedListener;
        }

        /**
         * Null, so commit overloads that take the current manager from the stage reject this stage
         * as malformed.
         */
        @Override
        public ResourceManager resourceManager() {
            return null;
        }

        @Override
        public RawDiagnosticStatus rawDiagnosticStatus() {
            return RawDiagnosticStatus.UNAVAILABLE;
        }

        @Override
        public boolean reserve() {
            return reserved.compareAndSet(false, true);
        }
    }

    /**
     * What a commit installed: the attempt, the resources object and ResourceManager that claims
     * and validation compare by identity with the server's current ones, the diagnostic status,
     * the receipt and the port.
     */
    private record PublishedGeneration(
            ReloadAttempt attempt,
            Object ownerResources,
            ResourceManager resourceManager,
            RawDiagnosticStatus rawDiagnosticStatus,
            LoadGenerationReceipt receipt,
            RegistryCapturePort registryCapturePort
    ) {}

    public enum StageStatus {
        NOT_APPLIED,
        APPLIED,
        INVALID
    }

    /**
     * The raw selected-pack fingerprint is diagnostic only; neither absence
     * nor a fingerprint exception toggles the generation decision.
     */
    public enum RawDiagnosticStatus {
        UNAVAILABLE,
        READY,
        RESOURCE_UNKNOWN,
        INVALID;

        /**
         * Maps the compiler's status one to one; a null result, a null status or any runtime
         * exception while reading it becomes UNAVAILABLE, so the diagnostic never fails a stage.
         */
        private static RawDiagnosticStatus from(
                V9SelectedPackManifestCompiler.Result diagnostic
        ) {
            if (diagnostic == null) {
                return UNAVAILABLE;
            }
            // The catch covers only reading the status; the mapping itself cannot throw.
            try {
                final V9SelectedPackManifestCompiler.Status status =
                        diagnostic.status();
                if (status == null) {
                    return UNAVAILABLE;
                }
                return switch (status) {
                    case READY -> READY;
                    case RESOURCE_UNKNOWN -> RESOURCE_UNKNOWN;
                    case INVALID -> INVALID;
                };
            } catch (RuntimeException malformedDiagnostic) {
                return UNAVAILABLE;
            }
        }
    }

    /**
     * Diagnostic record filled by inspectInitialPromotion.
     */
    record InitialPromotionObservation(
            long sessionOrdinal,
            long reloadAttemptOrdinal,
            String retainedListenerIdentity,
            String reloadableResourcesIdentity,
            String resourceManagerIdentity,
            String managersIdentity,
            boolean tagsObserved,
            String frozenRegistriesIdentity,
            StageStatus appliedStageStatus,
            boolean stagedCatalogEpochPresent
    ) {
        /**
         * The identity strings can never be null when built by inspectInitialPromotion, because
         * identityOf maps null to NONE.
         */
        InitialPromotionObservation {
            Objects.requireNonNull(
                    retainedListenerIdentity,
                    "retained listener identity"
            );
            Objects.requireNonNull(
                    reloadableResourcesIdentity,
                    "reloadable resources identity"
            );
            Objects.requireNonNull(
                    resourceManagerIdentity,
                    "resource manager identity"
            );
            Objects.requireNonNull(
                    managersIdentity,
                    "managers identity"
            );
            Objects.requireNonNull(
                    frozenRegistriesIdentity,
                    "frozen registries identity"
            );
            Objects.requireNonNull(
                    appliedStageStatus,
                    "applied stage status"
            );
        }
    }

    /** Issuance-independent diagnostic identity; never an authentication token. */
    record SessionAttemptDiagnostic(
            long sessionOrdinal,
            long reloadAttemptOrdinal
    ) {}

    /**
     * Which of the three result classes a commit produced.
     */
    public enum CommitStatus {
        COMMITTED,
        RESOURCE_UNKNOWN,
        REJECTED
    }

    /**
     * Where a commit ended; COMMITTED is the phase Committed always reports.
     */
    public enum CommitPhase {
        PRECONDITION,
        INITIAL_G1_PRECONDITION,
        STAGE,
        CATALOG_EPOCH,
        REGISTRY_SNAPSHOT_PROMOTION,
        PACK_LOCK_PROMOTION,
        GENERATION_COUNTER,
        ATOMIC_EPOCH_AND_GENERATION_COMMIT,
        COMMITTED,
        COMMITTED_RECEIPT_VALIDATION
    }

    /**
     * Outcomes reported as RESOURCE_UNKNOWN rather than rejected: capture results that were
     * neither READY nor INVALID, and counter exhaustion, which also ends the session.
     */
    public enum CommitUnknownReason {
        REGISTRY_SNAPSHOT_UNAVAILABLE,
        PACK_LOCK_UNAVAILABLE,
        MONOTONE_GENERATION_EXHAUSTED
    }

    /**
     * Definite reasons a commit did not publish; the phase stored with it tells which check
     * failed.
     */
    public enum CommitRejection {
        MALFORMED_EVENT,
        REGISTRY_NOT_FROZEN,
        WRONG_RELOAD_RESOURCES,
        WRONG_RETAINED_LISTENER,
        STAGE_NOT_APPLIED,
        STAGE_INVALID,
        MISSING_STAGED_CATALOG_EPOCH,
        STALE_STAGED_CATALOG_EPOCH,
        INITIAL_G1_NOT_AVAILABLE,
        MALFORMED_COMMITTED_RECEIPT,
        REGISTRY_SNAPSHOT_INVALID,
        PACK_LOCK_INVALID,
        ATOMIC_EPOCH_AND_GENERATION_COMMIT_FAILED,
        SEMANTIC_CAPTURE_INVALID,
        STALE_RELOAD_ATTEMPT,
        ALREADY_COMMITTED,
        NO_ACTIVE_SESSION
    }

    /**
     * Exactly one of receipt, unknown reason or rejection is present, depending on which permitted
     * class was returned.
     */
    public sealed interface CommitResult
            permits Committed, CommitResourceUnknown, CommitRejected {
        CommitStatus status();

        CommitPhase phase();

        Optional<CommitUnknownReason> unknownReason();

        Optional<LoadGenerationReceipt> receipt();

        Optional<RegistryCapturePort> registryCapturePort();

        Optional<CommitRejection> rejection();

        String detail();

        /**
         * The factories are private to the interface, so only code in this file creates commit
         * results.
         */
        private static CommitResult committed(LoadGenerationReceipt receipt) {
            return new Committed(receipt);
        }

        private static CommitResult resourceUnknown(
                CommitPhase phase,
                CommitUnknownReason reason,
                String detail
        ) {
            return new CommitResourceUnknown(phase, reason, detail);
        }

        private static CommitResult rejected(
                CommitRejection rejection,
                String detail
        ) {
            return new CommitRejected(
                    CommitPhase.PRECONDITION,
                    rejection,
                    detail
            );
        }

        private static CommitResult rejected(
                CommitPhase phase,
                CommitRejection rejection,
                String detail
        ) {
            return new CommitRejected(phase, rejection, detail);
        }
    }

    /**
     * Constructor requires a receipt, so receipt() is never empty.
     */
    public static final class Committed implements CommitResult {
        private final LoadGenerationReceipt receipt;

        private Committed(LoadGenerationReceipt receipt) {
            this.receipt = Objects.requireNonNull(
                    receipt,
                    "load-generation receipt"
            );
        }

        @Override
        public CommitStatus status() {
            return CommitStatus.COMMITTED;
        }

        @Override
        public CommitPhase phase() {
            return CommitPhase.COMMITTED;
        }

        @Override
        public Optional<CommitUnknownReason> unknownReason() {
            return Optional.empty();
        }

        @Override
        public Optional<LoadGenerationReceipt> receipt() {
            return Optional.of(receipt);
        }

        /**
         * Read from the receipt, so receipt and port always refer to the same generation.
         */
        @Override
        public Optional<RegistryCapturePort> registryCapturePort() {
            return Optional.of(receipt.registryCapturePort());
        }

        @Override
        public Optional<CommitRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return "exact successful reload generation committed";
        }
    }

    /**
     * Phase, reason and detail are all required by the constructor.
     */
    public static final class CommitResourceUnknown implements CommitResult {
        private final CommitPhase phase;
        private final CommitUnknownReason reason;
        private final String detail;

        private CommitResourceUnknown(
                CommitPhase phase,
                CommitUnknownReason reason,
                String detail
        ) {
            this.phase = Objects.requireNonNull(phase, "commit resource phase");
            this.reason = Objects.requireNonNull(reason, "commit resource reason");
            this.detail = Objects.requireNonNull(
                    detail,
                    "commit resource detail"
            );
        }

        @Override
        public CommitStatus status() {
            return CommitStatus.RESOURCE_UNKNOWN;
        }

        @Override
        public CommitPhase phase() {
            return phase;
        }

        @Override
        public Optional<CommitUnknownReason> unknownReason() {
            return Optional.of(reason);
        }

        @Override
        public Optional<LoadGenerationReceipt> receipt() {
            return Optional.empty();
        }

        @Override
        public Optional<RegistryCapturePort> registryCapturePort() {
            return Optional.empty();
        }

        @Override
        public Optional<CommitRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Phase, rejection and detail are all required by the constructor.
     */
    public static final class CommitRejected implements CommitResult {
        private final CommitPhase phase;
        private final CommitRejection rejection;
        private final String detail;

        private CommitRejected(
                CommitPhase phase,
                CommitRejection rejection,
                String detail
        ) {
            this.phase = Objects.requireNonNull(phase, "commit rejection phase");
            this.rejection = Objects.requireNonNull(
                    rejection,
                    "commit rejection"
            );
            this.detail = Objects.requireNonNull(
                    detail,
                    "commit rejection detail"
            );
        }

        @Override
        public CommitStatus status() {
            return CommitStatus.REJECTED;
        }

        @Override
        public CommitPhase phase() {
            return phase;
        }

        @Override
        public Optional<CommitUnknownReason> unknownReason() {
            return Optional.empty();
        }

        @Override
        public Optional<LoadGenerationReceipt> receipt() {
            return Optional.empty();
        }

        @Override
        public Optional<RegistryCapturePort> registryCapturePort() {
            return Optional.empty();
        }

        @Override
        public Optional<CommitRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Public record of one published generation. The constructor requires positive ordinals, a
     * 64-digit lowercase hex root and a port carrying the same ordinals, status and root, so a
     * receipt and its port always describe the same generation.
     */
    public static final class LoadGenerationReceipt {
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final RawDiagnosticStatus rawDiagnosticStatus;
        private final String generationRoot;
        private final RegistryCapturePort registryCapturePort;

        private LoadGenerationReceipt(
                long sessionOrdinal,
                long loadGeneration,
                long reloadAttemptOrdinal,
                RawDiagnosticStatus rawDiagnosticStatus,
                String generationRoot,
                RegistryCapturePort registryCapturePort
        ) {
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.rawDiagnosticStatus = Objects.requireNonNull(
                    rawDiagnosticStatus,
                    "raw pack diagnostic status"
            );
            // Rejects any root that is not exactly 64 lowercase hex digits.
            this.generationRoot = requireSha256(
                    generationRoot,
                    "load-generation root"
            );
            this.registryCapturePort = Objects.requireNonNull(
                    registryCapturePort,
                    "registry capture port"
            );
            // Example: generation 0 fails here, since the first published generation is 1.
            if (sessionOrdinal < 1L
                    || loadGeneration < 1L
                    || reloadAttemptOrdinal < 1L
                    || registryCapturePort.sessionOrdinal() != sessionOrdinal
                    || registryCapturePort.loadGeneration()
                            != loadGeneration
                    || registryCapturePort.reloadAttemptOrdinal()
                            != reloadAttemptOrdinal
                    || registryCapturePort.rawDiagnosticStatus()
                            != rawDiagnosticStatus
                    || !registryCapturePort.generationRoot().equals(
                            generationRoot
                    )) {
                throw new IllegalArgumentException(
                        "load-generation receipt is not exactly bound to its port"
                );
            }
        }

        public long sessionOrdinal() {
            return sessionOrdinal;
        }

        public long loadGeneration() {
            return loadGeneration;
        }

        public long reloadAttemptOrdinal() {
            return reloadAttemptOrdinal;
        }

        public RawDiagnosticStatus rawDiagnosticStatus() {
            return rawDiagnosticStatus;
        }

        public String generationRoot() {
            return generationRoot;
        }

        public RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }
    }

    /**
     * Handle for the single registry capture of one published generation. It carries the promoted
     * source and pack lock captured at commit and forwards begin and finish to the state machine
     * that issued it, which checks it against current state each time.
     */
    public static final class RegistryCapturePort {
        private final StateMachine ownerStateMachine;
        private final V9EffectiveWorldgenRegistrySnapshotCompiler
                .PromotedSource promotedSource;
        private final V9DtcPackLockCompiler.DtcPackLock packLock;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final RawDiagnosticStatus rawDiagnosticStatus;
        private final String generationRoot;
        /**
         * One-shot flag set by the first begin that passes the first state check; never reset.
         */
        private final AtomicBoolean captureStarted = new AtomicBoolean();

        private RegistryCapturePort(
                StateMachine ownerStateMachine,
                V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource
                        promotedSource,
                V9DtcPackLockCompiler.DtcPackLock packLock,
                long sessionOrdinal,
                long loadGeneration,
                long reloadAttemptOrdinal,
                RawDiagnosticStatus rawDiagnosticStatus,
                String generationRoot
        ) {
            this.ownerStateMachine = Objects.requireNonNull(
                    ownerStateMachine,
                    "load-generation state machine"
            );
            // Null for ports from non-production state machines.
            this.promotedSource = promotedSource;
            this.packLock = packLock;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.rawDiagnosticStatus = Objects.requireNonNull(
                    rawDiagnosticStatus,
                    "raw pack diagnostic status"
            );
            this.generationRoot = requireSha256(
                    generationRoot,
                    "load-generation root"
            );
            // Ordinals start at 1, so a port can never stand for an unadvanced session.
            if (sessionOrdinal < 1L
                    || loadGeneration < 1L
                    || reloadAttemptOrdinal < 1L) {
                throw new IllegalArgumentException(
                        "registry capture port generation ordinals must be positive"
                );
            }
        }

        V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource
                promotedSource() {
            return promotedSource;
        }

        V9DtcPackLockCompiler.DtcPackLock packLock() {
            return packLock;
        }

        StateMachine ownerStateMachine() {
            return ownerStateMachine;
        }

        /**
         * True only for ports issued by the singleton's production state machine.
         */
        boolean productionIssued() {
            return ownerStateMachine.isProductionAuthority();
        }

        private boolean startCaptureOnce() {
            return captureStarted.compareAndSet(false, true);
        }

        public long sessionOrdinal() {
            return sessionOrdinal;
        }

        public long loadGeneration() {
            return loadGeneration;
        }

        public long reloadAttemptOrdinal() {
            return reloadAttemptOrdinal;
        }

        public RawDiagnosticStatus rawDiagnosticStatus() {
            return rawDiagnosticStatus;
        }

        public String generationRoot() {
            return generationRoot;
        }

        /**
         * Each call goes through the state checks again; only the first one that passes takes the
         * capture.
         */
        RegistryCaptureStartResult beginRegistryCapture() {
            return ownerStateMachine.beginRegistryCaptureExact(this);
        }

        RegistryCaptureValidation finishRegistryCaptureExact(
                RegistryCaptureLease lease
        ) {
            return ownerStateMachine.finishRegistryCaptureExact(this, lease);
        }
    }

    /**
     * STARTED is returned by begin, CURRENT by finish and revalidation, REJECTED by all three.
     */
    enum RegistryCaptureStatus {
        STARTED,
        CURRENT,
        REJECTED
    }

    /**
     * The FOREIGN values cover ports and leases not issued by this state machine or not matching
     * field by field; the session and generation values come from validateRegistryPort.
     */
    enum RegistryCaptureRejection {
        FOREIGN_PORT,
        FOREIGN_LEASE,
        NO_ACTIVE_SESSION,
        INVALIDATED_SESSION,
        INVALIDATED_GENERATION,
        CAPTURE_ALREADY_STARTED,
        LEASE_ALREADY_FINISHED
    }

    /**
     * A started result always carries a lease; a rejected one carries a reason and detail.
     */
    sealed interface RegistryCaptureStartResult
            permits RegistryCaptureStarted, RegistryCaptureStartRejected {
        RegistryCaptureStatus status();

        Optional<RegistryCaptureLease> lease();

        Optional<RegistryCaptureRejection> rejection();

        String detail();

        private static RegistryCaptureStartResult started(
                RegistryCaptureLease lease
        ) {
            return new RegistryCaptureStarted(lease);
        }

        private static RegistryCaptureStartResult rejected(
                RegistryCaptureRejection rejection,
                String detail
        ) {
            return new RegistryCaptureStartRejected(rejection, detail);
        }
    }

    /**
     * Constructor requires a lease, so lease() is never empty.
     */
    private static final class RegistryCaptureStarted
            implements RegistryCaptureStartResult {
        private final RegistryCaptureLease lease;

        private RegistryCaptureStarted(RegistryCaptureLease lease) {
            this.lease = Objects.requireNonNull(
                    lease,
                    "registry capture lease"
            );
        }

        @Override
        public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.STARTED;
        }

        @Override
        public Optional<RegistryCaptureLease> lease() {
            return Optional.of(lease);
        }

        @Override
        public Optional<RegistryCaptureRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return "exact current registry capture lease started";
        }
    }

    private static final class RegistryCaptureStartRejected
            implements RegistryCaptureStartResult {
        private final RegistryCaptureRejection rejection;
        private final String detail;

        private RegistryCaptureStartRejected(
                RegistryCaptureRejection rejection,
                String detail
        ) {
            this.rejection = Objects.requireNonNull(
                    rejection,
                    "registry capture rejection"
            );
            this.detail = Objects.requireNonNull(
                    detail,
                    "registry capture rejection detail"
            );
        }

        @Override
        public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.REJECTED;
        }

        @Override
        public Optional<RegistryCaptureLease> lease() {
            return Optional.empty();
        }

        @Override
        public Optional<RegistryCaptureRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Copy of the port's fields at begin time plus a one-shot finished flag;
     * finishRegistryCaptureExact compares each copied field back against the port.
     */
    static final class RegistryCaptureLease {
        private final StateMachine ownerStateMachine;
        private final RegistryCapturePort registryCapturePort;
        private final V9EffectiveWorldgenRegistrySnapshotCompiler
                .PromotedSource promotedSource;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;
        /**
         * Set once by finishOnce; revalidation accepts only leases whose flag is already set.
         */
        private final AtomicBoolean finished = new AtomicBoolean();

        private RegistryCaptureLease(
                StateMachine ownerStateMachine,
                RegistryCapturePort registryCapturePort,
                V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource
                        promotedSource,
                long sessionOrdinal,
                long loadGeneration,
                String generationRoot
        ) {
            this.ownerStateMachine = ownerStateMachine;
            this.registryCapturePort = registryCapturePort;
            this.promotedSource = promotedSource;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
        }

        StateMachine ownerStateMachine() { return ownerStateMachine; }

        RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }

        V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource
                promotedSource() {
            return promotedSource;
        }

        long sessionOrdinal() { return sessionOrdinal; }

        long loadGeneration() { return loadGeneration; }

        String generationRoot() { return generationRoot; }

        /**
         * True only for the first caller.
         */
        private boolean finishOnce() { return finished.compareAndSet(false, true); }

        private boolean isFinished() { return finished.get(); }
    }

    /**
     * A CURRENT result always carries the completion; a rejected one carries a reason and detail.
     */
    sealed interface RegistryCaptureValidation
            permits RegistryCaptureCurrent, RegistryCaptureValidationRejected {
        RegistryCaptureStatus status();

        Optional<RegistryCaptureCompletion> completion();

        Optional<RegistryCaptureRejection> rejection();

        String detail();

        private static RegistryCaptureValidation current(
                RegistryCaptureCompletion completion
        ) {
            return new RegistryCaptureCurrent(completion);
        }

        private static RegistryCaptureValidation rejected(
                RegistryCaptureRejection rejection,
                String detail
        ) {
            return new RegistryCaptureValidationRejected(
                    rejection,
                    detail
            );
        }
    }

    /**
     * Constructor requires a completion, so completion() is never empty.
     */
    private static final class RegistryCaptureCurrent
            implements RegistryCaptureValidation {
        private final RegistryCaptureCompletion completion;

        private RegistryCaptureCurrent(
                RegistryCaptureCompletion completion
        ) {
            this.completion = Objects.requireNonNull(
                    completion,
                    "registry capture completion"
            );
        }

        @Override
        public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.CURRENT;
        }

        @Override
        public Optional<RegistryCaptureCompletion> completion() {
            return Optional.of(completion);
        }

        @Override
        public Optional<RegistryCaptureRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return "registry capture ended against the exact current generation";
        }
    }

    private static final class RegistryCaptureValidationRejected
            implements RegistryCaptureValidation {
        private final RegistryCaptureRejection rejection;
        private final String detail;

        private RegistryCaptureValidationRejected(
                RegistryCaptureRejection rejection,
                String detail
        ) {
            this.rejection = Objects.requireNonNull(
                    rejection,
                    "registry capture rejection"
            );
            this.detail = Objects.requireNonNull(
                    detail,
                    "registry capture rejection detail"
            );
        }

        @Override
        public RegistryCaptureStatus status() {
            return RegistryCaptureStatus.REJECTED;
        }

        @Override
        public Optional<RegistryCaptureCompletion> completion() {
            return Optional.empty();
        }

        @Override
        public Optional<RegistryCaptureRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /** A resource-free continuation authority for one exact capture lease. */
    static final class RegistryCaptureCompletion {
        /**
         * Built only after the lease's finish flag was consumed and the port was still current.
         */
        private final RegistryCapturePort registryCapturePort;
        private final RegistryCaptureLease lease;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;

        private RegistryCaptureCompletion(
                RegistryCapturePort registryCapturePort,
                RegistryCaptureLease lease,
                long sessionOrdinal,
                long loadGeneration,
                String generationRoot
        ) {
            this.registryCapturePort = registryCapturePort;
            this.lease = lease;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
        }

        RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }

        RegistryCaptureLease lease() { return lease; }

        long sessionOrdinal() { return sessionOrdinal; }

        long loadGeneration() { return loadGeneration; }

        String generationRoot() { return generationRoot; }

        /**
         * Can be called any number of times; it consumes nothing.
         */
        RegistryCaptureValidation revalidateCurrent() {
            return registryCapturePort.ownerStateMachine()
                    .revalidateRegistryCaptureCompletionExact(this);
        }

        /**
         * The returned lease holds the publication read lock and must be closed on the thread that
         * called this.
         */
        Optional<RegistryPublicationLease> acquirePublicationLease() {
            return registryCapturePort.ownerStateMachine()
                    .acquireRegistryPublicationLeaseExact(this);
        }
    }

    /**
     * One-shot, thread-bound read lease for an exact registry source. It keeps
     * the fair promotion/invalidation write lock excluded until close.
     */
    static final class RegistryPublicationLease implements AutoCloseable {
        /**
         * Used by binds to tie the lease to the state machine that issued the completion.
         */
        private final StateMachine ownerStateMachine;
        private final RegistryCaptureCompletion completion;
        private final Lock readLock;
        private final Thread ownerThread;
        private final AtomicBoolean closed = new AtomicBoolean();

        private RegistryPublicationLease(
                StateMachine ownerStateMachine,
                RegistryCaptureCompletion completion,
                Lock readLock
        ) {
            this.ownerStateMachine = Objects.requireNonNull(
                    ownerStateMachine,
                    "publication state machine"
            );
            this.completion = Objects.requireNonNull(
                    completion,
                    "registry capture completion"
            );
            this.readLock = Objects.requireNonNull(
                    readLock,
                    "publication read lock"
            );
            // Recorded because read-lock holds of a ReentrantReadWriteLock belong to a thread:
            // unlocking from another thread does not release this thread's hold and throws
            // IllegalMonitorStateException.
            this.ownerThread = Thread.currentThread();
        }

        /**
         * True while open and only for this exact completion object from the same state machine.
         */
        boolean binds(RegistryCaptureCompletion expected) {
            return !closed.get()
                    && expected == completion
                    && completion.registryCapturePort()
                            .ownerStateMachine() == ownerStateMachine;
        }

        /**
         * A close from the wrong thread throws and leaves the lease open; a repeated close on the
         * right thread does nothing, so the read lock is released exactly once.
         */
        @Override
        public void close() {
            if (Thread.currentThread() != ownerThread) {
                throw new IllegalStateException(
                        "registry publication lease must close on its issuing thread"
                );
            }
            // The flag flips before the unlock, so only one close can reach it.
            if (closed.compareAndSet(false, true)) {
                readLock.unlock();
            }
        }
    }

    /**
     * One-shot, thread-bound read lease for publishing one dimension of the
     * still-exact generation.
     */
    static final class DimensionPublicationLease implements AutoCloseable {
        /**
         * Compared with the capability's port owner in binds.
         */
        private final StateMachine ownerStateMachine;
        private final DimensionClaimCapability capability;
        private final Object serverIdentity;
        private final ResourceKey<Level> dimension;
        private final Lock readLock;
        private final Thread ownerThread;
        private final AtomicBoolean closed = new AtomicBoolean();

        private DimensionPublicationLease(
                StateMachine ownerStateMachine,
                DimensionClaimCapability capability,
                Object serverIdentity,
                ResourceKey<Level> dimension,
                Lock readLock
        ) {
            this.ownerStateMachine = Objects.requireNonNull(
                    ownerStateMachine,
                    "dimension publication state machine"
            );
            this.capability = Objects.requireNonNull(
                    capability,
                    "dimension claim capability"
            );
            this.serverIdentity = Objects.requireNonNull(
                    serverIdentity,
                    "dimension publication server"
            );
            this.dimension = Objects.requireNonNull(
                    dimension,
                    "dimension publication key"
            );
            this.readLock = Objects.requireNonNull(
                    readLock,
                    "dimension publication read lock"
            );
            this.ownerThread = Thread.currentThread();
        }

        /**
         * Capability and server are compared by identity, the dimension by equals; a closed lease
         * never binds.
         */
        boolean binds(
                DimensionClaimCapability expectedCapability,
                Object expectedServer,
                ResourceKey<Level> expectedDimension
        ) {
            return !closed.get()
                    && expectedCapability == capability
                    && expectedServer == serverIdentity
                    && dimension.equals(expectedDimension)
                    && capability.registryCapturePort()
                            .ownerStateMachine() == ownerStateMachine;
        }

        /**
         * Same rules as the registry lease: issuing thread only, and the read lock is released
         * once.
         */
        @Override
        public void close() {
            if (Thread.currentThread() != ownerThread) {
                throw new IllegalStateException(
                        "dimension publication lease must close on its issuing thread"
                );
            }
            if (closed.compareAndSet(false, true)) {
                readLock.unlock();
            }
        }
    }

    /**
     * RESOURCE_UNKNOWN means a claim could not be judged yet, as opposed to a definite rejection.
     */
    public enum ClaimStatus {
        CLAIMED,
        RESOURCE_UNKNOWN,
        REJECTED
    }

    public enum ClaimRejection {
        MALFORMED_REQUEST,
        NOT_A_SERVER_LEVEL,
        WRONG_SERVER,
        WRONG_RELOAD_RESOURCES,
        ALREADY_CLAIMED
    }

    /**
     * Unknown covers no session, nothing published and no current managers; the rejection reasons
     * cover everything else that blocks a claim.
     */
    public sealed interface ClaimResult
            permits Claimed, ClaimResourceUnknown, ClaimRejected {
        ClaimStatus status();

        Optional<DimensionClaimCapability> capability();

        Optional<ClaimRejection> rejection();

        String detail();

        private static ClaimResult claimed(DimensionClaimCapability capability) {
            return new Claimed(capability);
        }

        private static ClaimResult resourceUnknown(String detail) {
            return new ClaimResourceUnknown(detail);
        }

        private static ClaimResult rejected(
                ClaimRejection rejection,
                String detail
        ) {
            return new ClaimRejected(rejection, detail);
        }
    }

    public static final class Claimed implements ClaimResult {
        private final DimensionClaimCapability capability;

        private Claimed(DimensionClaimCapability capability) {
            this.capability = Objects.requireNonNull(
                    capability,
                    "dimension claim capability"
            );
        }

        @Override
        public ClaimStatus status() {
            return ClaimStatus.CLAIMED;
        }

        @Override
        public Optional<DimensionClaimCapability> capability() {
            return Optional.of(capability);
        }

        @Override
        public Optional<ClaimRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return "exact current server/dimension one-shot claimed";
        }
    }

    public static final class ClaimResourceUnknown implements ClaimResult {
        private final String detail;

        private ClaimResourceUnknown(String detail) {
            this.detail = Objects.requireNonNull(
                    detail,
                    "claim resource detail"
            );
        }

        @Override
        public ClaimStatus status() {
            return ClaimStatus.RESOURCE_UNKNOWN;
        }

        @Override
        public Optional<DimensionClaimCapability> capability() {
            return Optional.empty();
        }

        @Override
        public Optional<ClaimRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    public static final class ClaimRejected implements ClaimResult {
        private final ClaimRejection rejection;
        private final String detail;

        private ClaimRejected(
                ClaimRejection rejection,
                String detail
        ) {
            this.rejection = Objects.requireNonNull(
                    rejection,
                    "claim rejection"
            );
            this.detail = Objects.requireNonNull(
                    detail,
                    "claim rejection detail"
            );
        }

        @Override
        public ClaimStatus status() {
            return ClaimStatus.REJECTED;
        }

        @Override
        public Optional<DimensionClaimCapability> capability() {
            return Optional.empty();
        }

        @Override
        public Optional<ClaimRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Proof of one successful claim: binds a server object, a dimension, and the session,
     * generation, root and port of the generation it was claimed in. Only the private create
     * factory builds it, and validateExact checks each bound value against current state.
     */
    public static final class DimensionClaimCapability {
        private final Object serverIdentity;
        private final ResourceKey<Level> dimension;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final String generationRoot;
        private final String capabilityRoot;
        private final RegistryCapturePort registryCapturePort;

        private DimensionClaimCapability(
                Object serverIdentity,
                ResourceKey<Level> dimension,
                long sessionOrdinal,
                long loadGeneration,
                String generationRoot,
                String capabilityRoot,
                RegistryCapturePort registryCapturePort
        ) {
            this.serverIdentity = serverIdentity;
            this.dimension = dimension;
            this.sessionOrdinal = sessionOrdinal;
            this.loadGeneration = loadGeneration;
            this.generationRoot = generationRoot;
            this.capabilityRoot = capabilityRoot;
            this.registryCapturePort = registryCapturePort;
        }

        /**
         * Ordinals and generation root are copied from the receipt, and the port is the same
         * object the receipt refers to.
         */
        private static DimensionClaimCapability create(
                Object serverIdentity,
                ResourceKey<Level> dimension,
                LoadGenerationReceipt receipt,
                RegistryCapturePort registryCapturePort
        ) {
            // The capability root hashes the generation root together with the dimension, so two
            // dimensions claimed in the same generation get different roots.
            final String capabilityRoot = dimensionCapabilityRoot(
                    receipt.generationRoot(),
                    receipt.sessionOrdinal(),
                    receipt.loadGeneration(),
                    dimension
            );
            return new DimensionClaimCapability(
                    serverIdentity,
                    dimension,
                    receipt.sessionOrdinal(),
                    receipt.loadGeneration(),
                    receipt.generationRoot(),
                    capabilityRoot,
                    registryCapturePort
            );
        }

        /**
         * Private accessor: the bound server is compared only inside this file and never handed
         * out.
         */
        private Object serverIdentity() { return serverIdentity; }

        public ResourceKey<Level> dimension() { return dimension; }

        public long sessionOrdinal() { return sessionOrdinal; }

        public long loadGeneration() { return loadGeneration; }

        public String generationRoot() { return generationRoot; }

        public String capabilityRoot() { return capabilityRoot; }

        public RegistryCapturePort registryCapturePort() {
            return registryCapturePort;
        }
    }

    /**
     * CURRENT results carry the capability back; REJECTED results carry a reason.
     */
    public enum ValidationStatus {
        CURRENT,
        REJECTED
    }

    public enum ValidationRejection {
        MALFORMED_REQUEST,
        NO_ACTIVE_SESSION,
        INVALIDATED_SESSION,
        INVALIDATED_GENERATION,
        WRONG_SERVER,
        WRONG_DIMENSION,
        WRONG_RELOAD_RESOURCES
    }

    /**
     * A CURRENT result always carries the validated capability, which the lease method compares by
     * identity with the one passed in.
     */
    public sealed interface ValidationResult
            permits CurrentValidation, ValidationRejected {
        ValidationStatus status();

        Optional<DimensionClaimCapability> capability();

        Optional<ValidationRejection> rejection();

        String detail();

        private static ValidationResult current(
                DimensionClaimCapability capability
        ) {
            return new CurrentValidation(capability);
        }

        private static ValidationResult rejected(
                ValidationRejection rejection,
                String detail
        ) {
            return new ValidationRejected(rejection, detail);
        }
    }

    public static final class CurrentValidation implements ValidationResult {
        private final DimensionClaimCapability capability;

        private CurrentValidation(DimensionClaimCapability capability) {
            this.capability = Objects.requireNonNull(
                    capability,
                    "current dimension capability"
            );
        }

        @Override
        public ValidationStatus status() {
            return ValidationStatus.CURRENT;
        }

        @Override
        public Optional<DimensionClaimCapability> capability() {
            return Optional.of(capability);
        }

        @Override
        public Optional<ValidationRejection> rejection() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return "dimension claim remains bound to the current exact generation";
        }
    }

    public static final class ValidationRejected implements ValidationResult {
        private final ValidationRejection rejection;
        private final String detail;

        private ValidationRejected(
                ValidationRejection rejection,
                String detail
        ) {
            this.rejection = Objects.requireNonNull(
                    rejection,
                    "validation rejection"
            );
            this.detail = Objects.requireNonNull(
                    detail,
                    "validation rejection detail"
            );
        }

        @Override
        public ValidationStatus status() {
            return ValidationStatus.REJECTED;
        }

        @Override
        public Optional<DimensionClaimCapability> capability() {
            return Optional.empty();
        }

        @Override
        public Optional<ValidationRejection> rejection() {
            return Optional.of(rejection);
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Hashes a length-prefixed canonical encoding: domain text, format version, authority revision
     * text, then session, generation and attempt ordinals as 8-byte big-endian longs. With the
     * 41-character domain and the 64-character revision digest that is 45 + 4 + 68 + 24 = 141
     * bytes, inside the 384-byte initial buffer.
     */
    private static String generationRoot(
            long sessionOrdinal,
            long loadGeneration,
            long attemptOrdinal
    ) {
        try {
            final ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream(384);
            // The stream is closed before toByteArray reads the buffer, so every field is
            // included.
            try (DataOutputStream output =
                    new DataOutputStream(bytes)) {
                writeText(output, GENERATION_DOMAIN);
                output.writeInt(CANONICAL_FORMAT_VERSION);
                writeText(output, AUTHORITY_REVISION_HASH);
                output.writeLong(sessionOrdinal);
                output.writeLong(loadGeneration);
                output.writeLong(attemptOrdinal);
            }
            return sha256(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(
                    "in-memory generation encoding failed",
                    impossible
            );
        }
    }

    /**
     * Same scheme with its own domain, adding the generation root and the dimension's identifier
     * text. For a 19-byte identifier that is 45 + 4 + 68 + 68 + 16 + 23 = 224 bytes, within the
     * 320-byte initial size; longer identifiers just grow the buffer.
     */
    private static String dimensionCapabilityRoot(
            String generationRoot,
            long sessionOrdinal,
            long loadGeneration,
            ResourceKey<Level> dimension
    ) {
        try {
            final ByteArrayOutputStream bytes =
                    new ByteArrayOutputStream(320);
            try (DataOutputStream output =
                    new DataOutputStream(bytes)) {
                writeText(output, DIMENSION_DOMAIN);
                output.writeInt(CANONICAL_FORMAT_VERSION);
                writeText(output, AUTHORITY_REVISION_HASH);
                writeText(output, generationRoot);
                output.writeLong(sessionOrdinal);
                output.writeLong(loadGeneration);
                // The dimension enters by its identifier text, so equal keys always yield the same
                // capability root.
                writeText(output, dimension.identifier().toString());
            }
            return sha256(bytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(
                    "in-memory dimension encoding failed",
                    impossible
            );
        }
    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes, e.g. "ab" becomes 00 00 00 02 61 62; the
     * prefix keeps adjacent text fields from running together, so different field splits never
     * produce the same bytes. Null text throws.
     */
    private static void writeText(
            DataOutputStream output,
            String value
    ) throws IOException {
        final byte[] encoded =
                Objects.requireNonNull(value, "canonical text")
                        .getBytes(StandardCharsets.UTF_8);
        output.writeInt(encoded.length);
        output.write(encoded);
    }

    /**
     * Accepts exactly 64 characters from 0-9 and a-f; an uppercase digest of the right length is
     * still rejected.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label);
        if (value.length() != 64) {
            throw new IllegalArgumentException(label + " must be SHA-256");
        }
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            if ((character < '0' || character > '9')
                    && (character < 'a' || character > 'f')) {
                throw new IllegalArgumentException(
                        label + " must be lowercase hexadecimal"
                );
            }
        }
        return value;
    }

    /**
     * Text is hashed as its UTF-8 bytes.
     */
    private static String sha256Text(String value) {
        return sha256(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A fresh MessageDigest per call, so concurrent callers share no digest state; Java platforms
     * are required to provide SHA-256, hence the unchecked rethrow.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
