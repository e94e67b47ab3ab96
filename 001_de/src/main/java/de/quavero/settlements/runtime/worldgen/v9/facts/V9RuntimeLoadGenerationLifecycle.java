/*
 * Bridges server lifecycle events to the load-generation coordinator and to
 * V10PilotRegionAuthority. install registers three bus listeners. The first reload-listener event
 * of a session begins a session in both, every such event adds the coordinator's retained reload
 * listener, tag-load events are forwarded while a session is active, and server stop ends the
 * session. Next, the initial modifier tail must run once on the server thread: it records the
 * server and either promotes the first generation through the coordinator or throws. Only after
 * that are reload apply tails checked and finished as subsequent reloads, with every outcome
 * logged as a single-line key=value marker.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitPhase;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitRejection;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitResult;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitStatus;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.LoadGenerationReceipt;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;

import org.slf4j.Logger;

/** Server lifecycle adapter for {@link V9RuntimeLoadGenerationCoordinator}. */
public final class V9RuntimeLoadGenerationLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final V9RuntimeLoadGenerationLifecycle INSTANCE =
            new V9RuntimeLoadGenerationLifecycle();
    /**
     * Guarded by the class lock taken by the synchronized install method.
     */
    private static boolean installed;

    private final V9RuntimeLoadGenerationCoordinator coordinator;
    /**
     * Set by the first reload-listener event and cleared on server stop; both transitions use
     * compareAndSet, so a session begins and ends once.
     */
    private final AtomicBoolean sessionActive = new AtomicBoolean();
    /**
     * Gates reload apply tails: until the initial tail has passed its preconditions, reload tails
     * return without calling the coordinator.
     */
    private final AtomicBoolean initialModifierTailReached = new AtomicBoolean();
    /**
     * Filled only by the initial tail, through compareAndExchange from null; reload tails use it
     * to check the thread and the live resources.
     */
    private final AtomicReference<MinecraftServer> currentServer = new AtomicReference<>();

    private V9RuntimeLoadGenerationLifecycle() {
        coordinator = V9RuntimeLoadGenerationCoordinator.get();
    }

    /** Installs the server lifecycle listeners on the NeoForge event bus. Repeated calls are no-ops. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        Bruecke.addListener(NeoForge.EVENT_BUS, INSTANCE::addReloadListeners, AddServerReloadListenersEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, INSTANCE::observeSuccessfulTags, TagsUpdatedEvent.ServerDataLoad.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, INSTANCE::endServerSession, ServerStoppedEvent.class);
        installed = true;
    }

    /** Called at the end of a reload apply. */
    static void onReloadApplyTail(ReloadableServerResources resources) {
        // These package-level entry points hand the call to the single instance, whose per-session
        // flags they share.
        INSTANCE.finishReloadApplyTail(resources);
    }

    /** Called at the initial modifier tail. */
    static void onInitialModifierTail(MinecraftServer server) {
        INSTANCE.finishInitialModifierTail(server);
    }

    private void addReloadListeners(final AddServerReloadListenersEvent event) {
        // Only the first event of a session begins it; later events, such as those from reloads,
        // go straight to adding the listener.
        if (sessionActive.compareAndSet(false, true)) {
            try {
                coordinator.beginServerSession();
                V10PilotRegionAuthority.beginServerSession();
                initialModifierTailReached.set(false);
                currentServer.set(null);
            } catch (RuntimeException failure) {
                V10PilotRegionAuthority.endServerSession();
                coordinator.endServerSession();
                sessionActive.set(false);
                throw failure;
            }
        }
        // Runs on every event, so each reload gets a fresh listener built from that event's server
        // resources.
        event.addRetainedListener(
                V9RuntimeLoadGenerationReloadListener.KEY,
                coordinator.createReloadListener(event.getServerResources()));
    }

    private void observeSuccessfulTags(final TagsUpdatedEvent.ServerDataLoad event) {
        if (sessionActive.get()) {
            coordinator.observeTagsApplied(event);
        }
    }

    private void finishReloadApplyTail(final ReloadableServerResources resources) {
        // Without a session or resources, the coordinator's last successful tail is invalidated
        // and nothing is promoted.
        if (!sessionActive.get() || resources == null) {
            coordinator.invalidateSuccessfulTail();
            return;
        }
        // Unlike the checks around it, this early return leaves the successful tail as it is.
        if (!initialModifierTailReached.get()) {
            // Reload tails before the initial modifier tail are ignored.
            return;
        }

        MinecraftServer server = currentServer.get();
        MinecraftServer.ReloadableResources current = server == null
                ? null : (MinecraftServer.ReloadableResources) Bruecke2.serverResources(server);
        // The tail is finished only if it runs on the recorded server's thread and the resources
        // passed in are, by identity, the managers the server currently holds; any other resources
        // lead to invalidation instead.
        if (server == null
                || !server.isSameThread()
                || current == null
                || current.managers() != resources) {
            coordinator.invalidateSuccessfulTail();
            return;
        }

        // Called after the identity checks and before the legacy epoch is consumed, so it only
        // sees tails for the live resources.
        V10PilotRegionAuthority.rejectUnexpectedReloadTail(server, resources);

        Optional<DtcAnalysisEpochStore.LegacyEpochUnavailable> legacyUnavailable =
                DtcAnalysisEpochStore.get().consumeLegacyEpochUnavailable(current.resourceManager());
        if (legacyUnavailable.isPresent()) {
            // Analysis-only epoch: skip the promotion and invalidate the tail.
            coordinator.invalidateSuccessfulTail();
            LOGGER.warn(subsequentAnalysisOnlyBypassMarker(legacyUnavailable.get()));
            return;
        }

        coordinator.finishObservedSubsequentReload(resources, current.resourceManager());
    }

    private void finishInitialModifierTail(final MinecraftServer server) {
        // Each precondition failure invalidates the successful tail and throws;
        // initialPreconditionFailure logs the marker before it builds the exception.
        if (!sessionActive.get()) {
            coordinator.invalidateSuccessfulTail();
            // No resources are known at this point, so the observation is taken with a null
            // managers value and a null resource manager.
            throw initialPreconditionFailure(CommitRejection.NO_ACTIVE_SESSION,
                    "the initial modifier tail has no active server session",
                    coordinator.inspectInitialPromotion(null, null));
        }
        if (server == null || !server.isSameThread()) {
            coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(CommitRejection.MALFORMED_EVENT,
                    "the initial modifier tail requires the concrete server thread",
                    coordinator.inspectInitialPromotion(null, null));
        }

        MinecraftServer.ReloadableResources current =
                (MinecraftServer.ReloadableResources) Bruecke2.serverResources(server);
        // The observation is taken before the server is recorded and before the commit, so its
        // ordinals can later be compared with those in the receipt.
        InitialPromotionObservation observation = coordinator.inspectInitialPromotion(
                current == null ? null : current.managers(), current == null ? null : current.resourceManager());
        // Returns the value held before the call: null on the first call, which also records this
        // server; this same server on a repeat; or a different server, which is rejected below.
        MinecraftServer previous = currentServer.compareAndExchange(null, server);
        if (current == null
                || current.managers() == null
                || current.resourceManager() == null
                || (previous != null && previous != server)) {
            coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(CommitRejection.MALFORMED_EVENT,
                    "the initial modifier tail does not expose one exact server/resources identity",
                    observation);
        }
        // A second call with valid inputs reaches this point and throws ALREADY_COMMITTED, without
        // invalidating the tail as the checks above do.
        if (!initialModifierTailReached.compareAndSet(false, true)) {
            throw initialPreconditionFailure(CommitRejection.ALREADY_COMMITTED,
                    "the initial modifier tail was invoked more than once",
                    observation);
        }

        Optional<DtcAnalysisEpochStore.LegacyEpochUnavailable> legacyUnavailable =
                DtcAnalysisEpochStore.get().consumeLegacyEpochUnavailable(current.resourceManager());
        // This return throws nothing and skips captureInitialWorlds, yet
        // initialModifierTailReached stays true, so later reload tails are still processed.
        if (legacyUnavailable.isPresent()) {
            // Analysis-only epoch: skip the promotion and invalidate the tail.
            coordinator.invalidateSuccessfulTail();
            LOGGER.warn(initialAnalysisOnlyBypassMarker(legacyUnavailable.get(), observation));
            return;
        }

        CommitResult commit = coordinator.finishObservedReload(current.managers(), current.resourceManager());
        // Only a committed result has its receipt checked; a validation failure is logged with its
        // own marker and rethrown wrapped, so the general marker below is not emitted.
        if (commit.status() == CommitStatus.COMMITTED) {
            try {
                validateCommittedInitialReceipt(commit, observation);
            } catch (RuntimeException malformedReceipt) {
                String invariantMarker = initialReceiptInvariantMarker(
                        commit, observation, malformedReceipt.getMessage());
                LOGGER.error(invariantMarker);
                throw new IllegalStateException(
                        "V9 initial G1 receipt invariant failed before level creation: "
                                + invariantMarker,
                        malformedReceipt);
            }
        }
        String marker = initialPromotionMarker(commit, observation);
        // Any status other than COMMITTED aborts before level creation; the same marker text is
        // logged and also embedded in the exception.
        if (commit.status() != CommitStatus.COMMITTED) {
            LOGGER.error(marker);
            throw initialPromotionFailure(commit, observation);
        }
        LOGGER.info(marker);
        // Reached only for a committed result whose receipt passed validation.
        V10PilotRegionAuthority.captureInitialWorlds(server);
    }

    private static void validateCommittedInitialReceipt(
            CommitResult commit, InitialPromotionObservation observation) {
        V9RuntimeLoadGenerationCoordinator.LoadGenerationReceipt receipt = commit.receipt()
                .orElseThrow(() -> new IllegalStateException(
                        "committed initial load promotion has no generation receipt"));
        // The receipt must be generation 1, carry the session and reload-attempt ordinals from the
        // pre-commit observation, and hold the same registry capture port object as the result; an
        // absent port on the result only matches a null port on the receipt.
        if (receipt.loadGeneration() != 1L
                || receipt.sessionOrdinal() != observation.sessionOrdinal()
                || receipt.reloadAttemptOrdinal() != observation.reloadAttemptOrdinal()
                || commit.registryCapturePort().orElse(null) != receipt.registryCapturePort()) {
            throw new IllegalStateException(
                    "committed initial load promotion receipt is not exactly bound to G1");
        }
    }

    private static IllegalStateException initialPromotionFailure(
            CommitResult commit, InitialPromotionObservation observation) {
        return new IllegalStateException("V9 initial load promotion failed before level creation: "
                + initialPromotionMarker(commit, observation));
    }

    private static IllegalStateException initialPreconditionFailure(CommitRejection rejection,
            String detail, InitialPromotionObservation observation) {
        String marker = initialPreconditionMarker(rejection, detail, observation);
        LOGGER.error(marker);
        return new IllegalStateException(
                "V9 initial load promotion failed before level creation: " + marker);
    }

    static String initialPreconditionMarker(CommitRejection rejection, String detail,
            InitialPromotionObservation observation) {
        // Precondition failures occur before any commit phase, so every phase field reads
        // NOT_REACHED and no generation is reported.
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=REJECTED phase=PRECONDITION"
                + " unknownReason=NONE rejection=" + rejection
                + " detail=" + sanitize(detail)
                + initialObservationFields(observation)
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_REACHED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    private static String initialReceiptInvariantMarker(CommitResult commit,
            InitialPromotionObservation observation, String detail) {
        LoadGenerationReceipt receipt = commit.receipt().orElse(null);
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=REJECTED"
                + " phase=" + CommitPhase.COMMITTED_RECEIPT_VALIDATION
                + " unknownReason=NONE rejection=" + CommitRejection.MALFORMED_COMMITTED_RECEIPT
                + " detail=" + sanitize(detail == null ? "unknown receipt invariant" : detail)
                + initialObservationFields(observation)
                + " registrySnapshot=READY packLock=READY dtcEpoch=READY coordinatorCas=READY"
                + " loadGeneration=" + (receipt == null ? "NONE" : receipt.loadGeneration())
                + " generationRoot=" + (receipt == null ? "NONE" : receipt.generationRoot());
    }

    static String initialPromotionMarker(
            CommitResult commit, InitialPromotionObservation observation) {
        LoadGenerationReceipt receipt = commit.receipt().orElse(null);
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=" + commit.status()
                + " phase=" + commit.phase()
                + " unknownReason=" + commit.unknownReason().map(Enum::name).orElse("NONE")
                + " rejection=" + commit.rejection().map(Enum::name).orElse("NONE")
                + " detail=" + sanitize(commit.detail())
                + initialObservationFields(observation)
                + " registrySnapshot=" + phaseOutcome(CommitPhase.REGISTRY_SNAPSHOT_PROMOTION, commit)
                + " packLock=" + phaseOutcome(CommitPhase.PACK_LOCK_PROMOTION, commit)
                + " dtcEpoch=" + phaseOutcome(CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT, commit)
                + " coordinatorCas=" + phaseOutcome(CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT, commit)
                + " loadGeneration=" + (receipt == null ? "NONE" : receipt.loadGeneration())
                + " generationRoot=" + (receipt == null ? "NONE" : receipt.generationRoot());
    }

    static String initialAnalysisOnlyBypassMarker(DtcAnalysisEpochStore.LegacyEpochUnavailable unavailable,
            InitialPromotionObservation observation) {
        // Reported as a bypass: dtcEpoch reads NOT_ISSUED rather than NOT_REACHED, and the
        // unavailable record supplies its asset generation and blocker count.
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=BYPASSED_ANALYSIS_ONLY"
                + " phase=CATALOG_EPOCH unknownReason=NONE rejection=NONE"
                + " detail=legacy_epoch_unavailable_for_analysis_only_runtime_assets"
                + initialObservationFields(observation)
                + " runtimeAssetGeneration=" + unavailable.runtimeAssetGeneration()
                + " readinessBlockers=" + unavailable.blockingReasonCount()
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_ISSUED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    static String subsequentAnalysisOnlyBypassMarker(DtcAnalysisEpochStore.LegacyEpochUnavailable unavailable) {
        return "V9_SUBSEQUENT_RELOAD_PROMOTION_RESULT status=BYPASSED_ANALYSIS_ONLY"
                + " phase=CATALOG_EPOCH unknownReason=NONE rejection=NONE"
                + " detail=legacy_epoch_unavailable_for_analysis_only_runtime_assets"
                + " runtimeAssetGeneration=" + unavailable.runtimeAssetGeneration()
                + " readinessBlockers=" + unavailable.blockingReasonCount()
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_ISSUED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    private static String initialObservationFields(InitialPromotionObservation observation) {
        return " session=" + observation.sessionOrdinal()
                + " reloadAttempt=" + observation.reloadAttemptOrdinal()
                + " retainedListener=" + observation.retainedListenerIdentity()
                + " reloadableResources=" + observation.reloadableResourcesIdentity()
                + " resourceManager=" + observation.resourceManagerIdentity()
                + " managers=" + observation.managersIdentity()
                + " tagsObserved=" + observation.tagsObserved()
                + " frozenRegistries=" + observation.frozenRegistriesIdentity()
                + " appliedStage=" + observation.appliedStageStatus()
                + " stagedCatalogEpoch=" + observation.stagedCatalogEpochPresent();
    }

    private static String phaseOutcome(CommitPhase phase, CommitResult commit) {
        // Phases are ranked by enum declaration order. For a result REJECTED at phase P, a phase
        // ranked before P reads READY, P itself reads REJECTED, and a phase ranked after P reads
        // NOT_REACHED; a COMMITTED result reads READY for every phase.
        if (commit.status() == CommitStatus.COMMITTED || commit.phase().ordinal() > phase.ordinal()) {
            return "READY";
        }
        if (commit.phase() != phase) {
            return "NOT_REACHED";
        }
        return commit.status().name();
    }

    private static String sanitize(String detail) {
        // Keeps each marker on one log line by replacing carriage returns and line feeds with
        // spaces; a null detail throws NullPointerException.
        return detail.replace('\r', ' ').replace('\n', ' ');
    }

    private void endServerSession(final ServerStoppedEvent event) {
        // Only the first stop of an active session resets state; a stop without a session, or a
        // repeated stop, does nothing.
        if (sessionActive.compareAndSet(true, false)) {
            currentServer.set(null);
            initialModifierTailReached.set(false);
            // Ends V10 before the coordinator, the reverse of the order in which
            // addReloadListeners begins them.
            V10PilotRegionAuthority.endServerSession();
            coordinator.endServerSession();
        }
    }
}
