/*
 * Issues one pilot region policy per server session for a single V10 worldgen dimension and keeps
 * that policy frozen until the session ends. beginServerSession opens a session.
 * captureInitialWorlds or publishRegisteredLevel then validate the server and level on the server
 * thread and hand off to publishGeneration. That method claims the dimension through the load
 * coordinator, holds a publication lease, issues the policy through a one-shot permit, wraps it in
 * an Epoch, commits that epoch into GENERATIONS and then freezes SESSION with a hashed receipt.
 * Worldgen callers pin the current epoch, so its payload is cleaned only after the last pin
 * closes, while the reload hooks compare live server identities against the frozen capture and
 * either demand a restart or poison the session. GENERATIONS, SESSION and ORDER are static and
 * shared by every caller; session and publication methods are synchronized on the class, while
 * lookup and hotpath methods rely on the atomic cells instead.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.v10.CityWorldV10Versions;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotPolicyUnavailableException;
import de.quavero.settlements.runtime.worldgen.v10.V10PilotRegionPolicy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Creates and issues the Gate 0A pilot policy from loader and engine evidence.
 */
public final class V10PilotRegionAuthority {
    /**
     * Package-visible bound of one V10 dimension; captureInitialWorlds applies the same limit by
     * returning DIMENSION_LIMIT when two or more levels select the V10 generator.
     */
    static final int HARD_MAX_V10_DIMENSIONS = 1;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds the single published epoch. It is empty until publishGeneration commits and again
     * after clear, which retires the epoch so its payload is cleaned once no pin holds it.
     */
    private static final EpochCell<ActiveGeneration> GENERATIONS = new EpochCell<>();
    /**
     * Session state shared by publication, hotpath and reload hooks: STOPPED, then BOOTSTRAP after
     * begin, then V10_ACTIVE_FROZEN after the first successful freeze, with a separate sticky
     * poison flag beside the state.
     */
    private static final SessionFreezeCell<FrozenSession> SESSION = new SessionFreezeCell<>();
    /**
     * One increasing counter shared by policy publications and protected consumers, so a
     * consumer's order can be compared with the order its epoch was published at; it is reset to
     * zero only when a session begins.
     */
    private static final AtomicLong ORDER = new AtomicLong();

    /**
     * Latched to the first server that passes validateServerRequest in this session; later
     * requests from any other server instance are rejected as WRONG_SERVER.
     */
    private static MinecraftServer serverIdentity;
    /**
     * Last CaptureSummary passed through remember; cleared whenever a session begins or ends.
     */
    private static CaptureSummary latestSummary;

    private V10PilotRegionAuthority() {}

    /** Starts one bounded session before the commit cell can contain a V10 epoch. */
    static synchronized void beginServerSession() {
        // The epoch cell is emptied before the session check, so even when begin fails no epoch
        // from an earlier session stays published; the cleared epoch is retired.
        GENERATIONS.clear();
        if (!SESSION.begin()) {
            throw new IllegalStateException("V10 bootstrap session was already active");
        }
        // Per-session identity and counter restart from scratch, so the next validated server is
        // latched anew and publication orders start again at one.
        serverIdentity = null;
        latestSummary = null;
        ORDER.set(0L);
    }

    /** Retires the active generation and accepts a fresh server session only after this crossing. */
    static synchronized void endServerSession() {
        // Retiring happens before the session returns to STOPPED; hotpath callers that still hold
        // pins keep the payload alive until their pins close, after which cleanup runs. stop also
        // clears any poison.
        GENERATIONS.clear();
        SESSION.stop();
        serverIdentity = null;
        latestSummary = null;
    }

    /** Captures the registered levels and publishes the single V10 dimension, if any. */
    static synchronized CaptureSummary captureInitialWorlds(MinecraftServer server) {
        // A non-null result is an early refusal (null server, stopped or poisoned session, wrong
        // thread, foreign server) and is returned without being remembered.
        CaptureSummary requestFailure = validateServerRequest(server);
        if (requestFailure != null) {
            return requestFailure;
        }
        boolean anyLevel;
        List<ServerLevel> v10Levels;
        // The level set is copied into a list first, so a failure while iterating the server's
        // levels is reported as SOURCE_FAILURE instead of escaping.
        try {
            ArrayList<ServerLevel> all = new ArrayList<>();
            for (ServerLevel level : server.getAllLevels()) {
                all.add(level);
            }
            anyLevel = !all.isEmpty();
            v10Levels = collectV10Levels(all);
        } catch (RuntimeException sourceFailure) {
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SOURCE_FAILURE,
                    "the server level set could not be read"));
        }
        // No levels yet means registration has not finished; this deferral is returned but not
        // remembered, so a later call can still publish.
        if (!anyLevel) {
            return CaptureSummary.deferred("the committed loader generation is waiting for registered levels");
        }
        // Example: a server whose levels all use other generators yields an empty match list, so
        // the result is NOT_APPLICABLE and nothing is claimed or published.
        if (v10Levels.isEmpty()) {
            return remember(CaptureSummary.notApplicable("the registered levels select no V10 generator"));
        }
        // Two or more V10 levels are refused outright; nothing is claimed or published in that
        // case.
        if (v10Levels.size() != 1) {
            return remember(CaptureSummary.invalid(
                    Reason.DIMENSION_LIMIT,
                    "Gate 0A permits exactly one V10 dimension"));
        }
        // The single match is the only entry of the sorted list.
        return publishGeneration(v10Levels.getFirst());
    }

    /** Publishes from the concrete server-owned level instance after registration. */
    static synchronized CaptureSummary publishRegisteredLevel(ServerLevel level) {
        // Null is reported as a malformed request before the server is derived from the level.
        if (level == null) {
            return CaptureSummary.invalid(Reason.MALFORMED_REQUEST, "a concrete registered ServerLevel is required");
        }
        // The server is taken from the level itself, so the identity and thread checks apply to
        // the level's own server.
        MinecraftServer server = level.getServer();
        CaptureSummary requestFailure = validateServerRequest(server);
        if (requestFailure != null) {
            return requestFailure;
        }
        // Identity comparison: the level passed in must be the very instance the server has
        // registered for its dimension, not an equal or different one.
        if (server.getLevel(level.dimension()) != level) {
            return CaptureSummary.invalid(
                    Reason.WRONG_LEVEL_REGISTRATION,
                    "the level-load seam does not expose the exact registered level");
        }
        // Only the overworld can carry the pilot; other dimensions are skipped without touching
        // the session or remembering a result.
        if (!Level.OVERWORLD.equals(level.dimension())) {
            return CaptureSummary.notApplicable("non-overworld levels are outside Gate 0A");
        }
        // An overworld with another generator is recorded as NOT_APPLICABLE and publishes nothing.
        if (!(level.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator)) {
            return remember(CaptureSummary.notApplicable(
                    "the real registered overworld does not select the V10 generator"));
        }
        return publishGeneration(level);
    }

    /** Returns the live-reload rejection while a V10 session is frozen; empty otherwise. */
    static Optional<V10LiveReloadRejectedException> rejectLiveReloadIfFrozen(MinecraftServer server) {
        // Outside a frozen V10 session the reload is not rejected, and an empty result is
        // returned.
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN) {
            return Optional.empty();
        }
        // Once poisoned, the session stays rejected with a drift reason; the identity comparison
        // below is not repeated.
        if (SESSION.poisoned()) {
            return Optional.of(V10LiveReloadRejectedException.sessionDrift(
                    "the frozen V10 session was already poisoned"));
        }
        // When the server, resources, packs, level, generator, policy and coordinator claim all
        // still match the frozen capture, the reload is refused only because a restart is
        // required.
        FrozenSession frozen = SESSION.frozenValue();
        if (frozen != null && frozen.isCurrent(server, GENERATIONS.current())) {
            return Optional.of(V10LiveReloadRejectedException.restartRequired());
        }
        // Any mismatch, including a missing frozen value, poisons the session so publication and
        // hotpath calls fail from now on, then reports drift.
        SESSION.poison("active loader, pack, generator, policy, or generation identity drifted");
        return Optional.of(V10LiveReloadRejectedException.sessionDrift(
                "active loader, pack, generator, policy, or generation identity drifted"));
    }

    /**
     * Poisons the session and throws when a frozen V10 session reaches the reload apply tail.
     */
    static void rejectUnexpectedReloadTail(
            MinecraftServer server,
            ReloadableServerResources resources) {
        // Outside a frozen session the apply tail proceeds untouched.
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN) {
            return;
        }
        FrozenSession frozen = SESSION.frozenValue();
        // Both branches poison and throw. The detail only tells apart a tail whose server or
        // resources differ from the frozen ones from a tail that carries the frozen server and the
        // same managers object captured at freeze time.
        String detail = frozen == null
                || frozen.server != server
                || frozen.registryAccessIdentity != resources
                        ? "the reload apply tail exposed foreign V10 session identities"
                        : "a frozen V10 session reached the forbidden reload apply tail";
        SESSION.poison(detail);
        throw V10LiveReloadRejectedException.sessionDrift(detail);
    }

    /**
     * Verifies on the server thread that a V10 overworld enters level preparation with its frozen
     * session and its current published policy.
     */
    static void requireReadyAtPrepareLevels(MinecraftServer server) {
        // Must run on the server thread of a non-null server; otherwise this throws before any
        // session state is read.
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("V10 prepare-level guard requires the exact server thread");
        }
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("prepareLevels started without a registered overworld");
        }
        // A non-V10 overworld needs no guard and returns quietly; the pattern binds the generator
        // for the checks below.
        if (!(overworld.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator generator)) {
            return;
        }
        // Each failure below throws IllegalStateException, so level preparation cannot continue
        // with a V10 overworld that lacks a frozen, unpoisoned session.
        FrozenSession frozen = SESSION.frozenValue();
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN
                || SESSION.poisoned()
                || frozen == null) {
            throw new IllegalStateException("V10 prepareLevels started without its frozen bootstrap session");
        }
        // The published epoch must be bound to this generator instance, the overworld's dimension
        // id and its seed.
        Epoch<ActiveGeneration> current = GENERATIONS.current();
        if (current == null
                || !current.binds(generator, overworld.dimension().identifier().toString(), overworld.getSeed())) {
            throw new IllegalStateException("V10 prepareLevels started without its exact published policy");
        }
        // Drift in the frozen identities poisons the session before throwing, which also disables
        // later hotpath calls.
        if (!frozen.isCurrent(server, current)) {
            SESSION.poison("prepareLevels observed V10 bootstrap identity drift");
            throw new IllegalStateException("V10 prepareLevels session is stale against its bootstrap receipt");
        }
        // The coordinator must still report this exact claim capability as current for the
        // overworld; a different capability instance counts as stale.
        ActiveGeneration active = current.value();
        V9RuntimeLoadGenerationCoordinator.ValidationResult validation = active.coordinator.validateCurrent(
                active.capability,
                overworld);
        if (validation.status() != V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                || validation.capability().orElse(null) != active.capability) {
            throw new IllegalStateException("V10 prepareLevels policy is stale against the current load generation");
        }
        LOGGER.info("V10_PREPARE_LEVELS_GUARD_READY loadGeneration={} policyRoot={} order={}",
                current.loadGeneration,
                active.policy().policyRoot(),
                current.publicationOrder);
    }

    /** Returns the exactly matching runtime policy, if current. */
    public static Optional<V10PilotRegionPolicy.Ready> boundPilotPolicy(DtcCityWorldV10ChunkGenerator generator) {
        // Returns empty instead of throwing on any mismatch: a null generator, a poisoned or
        // unfrozen session, or a frozen session bound to another generator instance.
        FrozenSession frozen = SESSION.frozenValue();
        if (generator == null
                || SESSION.poisoned()
                || SESSION.state() != SessionState.V10_ACTIVE_FROZEN
                || frozen == null
                || frozen.generator != generator) {
            return Optional.empty();
        }
        EpochPin<ActiveGeneration> pin;
        // Retries while the epoch it read is replaced or retired between the read and the pin; it
        // returns empty once no epoch for this generator is current.
        while (true) {
            Epoch<ActiveGeneration> current = GENERATIONS.current();
            if (current == null || current.generatorIdentity() != generator) {
                return Optional.empty();
            }
            pin = GENERATIONS.tryPin(current);
            if (pin != null) {
                break;
            }
        }
        // The pin is held only while the policy reference is read; policy() throws if the epoch
        // payload was already cleaned.
        try {
            return Optional.of(pin.value().policy());
        } finally {
            pin.close();
        }
    }

    /**
     * Lock-free check that a frozen, unpoisoned session exists whose receipt epoch is the
     * published one and belongs to this generator instance; nothing is pinned.
     */
    public static boolean hasPublishedPolicy(DtcCityWorldV10ChunkGenerator generator) {
        FrozenSession frozen = SESSION.frozenValue();
        Epoch<ActiveGeneration> current = GENERATIONS.current();
        return generator != null
                && !SESSION.poisoned()
                && SESSION.state() == SessionState.V10_ACTIVE_FROZEN
                && frozen != null
                && current == frozen.epoch
                && current.generatorIdentity() == generator;
    }

    /** Opens the current source bridge only from the live engine-owned FEATURES region. */
    public static DecorationAccess openDecorationSource(
            DtcCityWorldV10ChunkGenerator generator,
            Object level,
            ChunkAccess sourceChunk) {
        // Fails with SESSION_DRIFT when poisoned or MISSING_POLICY when not frozen, before the
        // arguments are even checked.
        requireFrozenSessionForHotpath("FEATURES");
        // The level must be a WorldGenRegion; any other level type, or a null chunk, is refused as
        // SOURCE_REGION_MISMATCH.
        if (!(level instanceof WorldGenRegion region) || sourceChunk == null) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.SOURCE_REGION_MISMATCH,
                    "V10 FEATURES requires the exact engine-owned WorldGenRegion and source chunk");
        }
        // The source chunk must be the centre of its region, compared by chunk position.
        ChunkPos center = region.getCenter();
        if (!center.equals(sourceChunk.getPos())) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.CENTER_MISMATCH,
                    "V10 FEATURES source and WorldGenRegion center differ");
        }
        // Dimension and seed come from the region's backing level, so a region from another world
        // fails the epoch checks in pinCurrent.
        EpochPin<ActiveGeneration> pin = pinCurrent(
                generator,
                region.getLevel().dimension(),
                region.getLevel().getSeed());
        // Tracks whether ownership of the pin moved into the returned DecorationAccess; if any
        // step throws first, the finally block closes the pin so the epoch is not held open.
        boolean retained = false;
        try {
            ActiveGeneration active = pin.value();
            V10PilotRegionPolicy.Ready policy = active.policy();
            // Guards against a payload whose bound policy was cleared or replaced, even though the
            // epoch itself is pinned.
            if (!active.binds(policy)) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy is not bound to this immutable epoch");
            }
            // Throws GENERATION_STALE when this consumer's order does not come after the epoch's
            // publication order.
            markProtectedConsumer(pin, "FEATURES", sourceChunk.getPos());
            // The suppression flag is computed once here from the chunk's x and z, so the returned
            // access never reads the policy again.
            DecorationAccess access = new DecorationAccess(
                    pin,
                    policy.geometry().suppressesFeaturesAt(sourceChunk.getPos().x(), sourceChunk.getPos().z()));
            retained = true;
            return access;
        } finally {
            if (!retained) {
                pin.close();
            }
        }
    }

    /** Opens the authoritative structure query through the same immutable generation pin. */
    public static StructureAccess openStructureSource(
            DtcCityWorldV10ChunkGenerator generator,
            ResourceKey<Level> dimension,
            long worldSeed,
            ChunkAccess sourceChunk) {
        // Same pin-and-transfer shape as openDecorationSource, but dimension and seed come from
        // the caller instead of a WorldGenRegion, and no centre check is made.
        requireFrozenSessionForHotpath("STRUCTURE_STARTS");
        if (dimension == null || sourceChunk == null) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 STRUCTURE_STARTS requires a dimension and source chunk");
        }
        EpochPin<ActiveGeneration> pin = pinCurrent(generator, dimension, worldSeed);
        boolean retained = false;
        try {
            ActiveGeneration active = pin.value();
            V10PilotRegionPolicy.Ready policy = active.policy();
            if (!active.binds(policy)) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy is not bound to this immutable epoch");
            }
            // The returned access holds the pin, so the epoch's cleanup cannot run until that
            // access is closed.
            markProtectedConsumer(pin, "STRUCTURE_STARTS", sourceChunk.getPos());
            StructureAccess access = new StructureAccess(pin, policy.geometry());
            retained = true;
            return access;
        } finally {
            if (!retained) {
                pin.close();
            }
        }
    }

    /**
     * Called only from the synchronized capture methods, after each has checked that the level's
     * generator is the V10 class, so the cast holds and publication runs under the class lock.
     */
    private static CaptureSummary publishGeneration(ServerLevel level) {
        DtcCityWorldV10ChunkGenerator generator =
                (DtcCityWorldV10ChunkGenerator) level.getChunkSource().getGenerator();
        V9RuntimeLoadGenerationCoordinator coordinator = V9RuntimeLoadGenerationCoordinator.get();
        // Fast path: when the current epoch already matches this generator, dimension and seed,
        // and both the claim and the frozen session are still current, the same policy is reported
        // READY without claiming again.
        Epoch<ActiveGeneration> existing = GENERATIONS.current();
        if (existing != null
                && existing.binds(generator, level.dimension().identifier().toString(), level.getSeed())) {
            ActiveGeneration active = existing.value();
            FrozenSession frozen = SESSION.frozenValue();
            V9RuntimeLoadGenerationCoordinator.ValidationResult validation =
                    coordinator.validateCurrent(active.capability, level);
            if (validation.status() == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                    && validation.capability().orElse(null) == active.capability
                    && frozen != null
                    && frozen.isCurrent(level.getServer(), existing)) {
                return remember(CaptureSummary.ready(active.policy(), "identical generation publication is idempotent"));
            }
        }
        // A frozen session never accepts a different publication; the attempt poisons it, which
        // disables the hotpath for the rest of the session.
        if (SESSION.state() == SessionState.V10_ACTIVE_FROZEN) {
            SESSION.poison("a second V10 publication attempted to replace the frozen bootstrap");
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SESSION_FROZEN,
                    "the V10 bootstrap policy is immutable for this server session"));
        }
        // Only an unpoisoned BOOTSTRAP session may issue; this refusal also covers a STOPPED
        // session.
        if (SESSION.state() != SessionState.BOOTSTRAP || SESSION.poisoned()) {
            return remember(CaptureSummary.resourceUnknown(
                    Reason.SESSION_DRIFT,
                    "the V10 bootstrap session cannot issue a policy"));
        }
        // A claim that throws is reported as SOURCE_FAILURE without being remembered; no epoch
        // exists yet, so there is nothing to retire.
        V9RuntimeLoadGenerationCoordinator.ClaimResult claim;
        try {
            claim = coordinator.claim(level);
        } catch (RuntimeException sourceFailure) {
            return CaptureSummary.resourceUnknown(
                    Reason.SOURCE_FAILURE,
                    "the loader-owned V10 dimension claim failed");
        }
        // A failed claim falls back to the published epoch: if the coordinator says
        // ALREADY_CLAIMED and the current epoch has this generator, dimension and seed with a
        // claim the coordinator still calls current, the result is READY.
        if (claim.status() != V9RuntimeLoadGenerationCoordinator.ClaimStatus.CLAIMED
                || claim.capability().isEmpty()) {
            Epoch<ActiveGeneration> raced = GENERATIONS.current();
            if (claim.rejection().orElse(null)
                            == V9RuntimeLoadGenerationCoordinator.ClaimRejection.ALREADY_CLAIMED
                    && raced != null
                    && raced.binds(generator, level.dimension().identifier().toString(), level.getSeed())) {
                V9RuntimeLoadGenerationCoordinator.ValidationResult raceValidation =
                        coordinator.validateCurrent(raced.value().capability, level);
                if (raceValidation.status() == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT) {
                    return remember(CaptureSummary.ready(raced.value().policy(), "concurrent identical publication is idempotent"));
                }
            }
            // Otherwise REJECTED maps to INVALID and every other unclaimed outcome maps to
            // RESOURCE_UNKNOWN, both carrying the coordinator's detail.
            return claim.status() == V9RuntimeLoadGenerationCoordinator.ClaimStatus.REJECTED
                    ? CaptureSummary.invalid(Reason.DIMENSION_CLAIM_REJECTED, claim.detail())
                    : CaptureSummary.resourceUnknown(Reason.DIMENSION_CLAIM_UNAVAILABLE, claim.detail());
        }
        // The lease ties this claim capability to the level; an empty lease means the generation
        // moved and nothing is issued.
        V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability = claim.capability().orElseThrow();
        Optional<V9RuntimeLoadGenerationCoordinator.DimensionPublicationLease> lease =
                coordinator.acquireDimensionPublicationLease(capability, level);
        if (lease.isEmpty()) {
            // The exact dimension generation changed before a lease was taken; no policy was issued.
            return CaptureSummary.resourceUnknown(
                    Reason.GENERATION_DRIFT,
                    "the exact V10 dimension generation changed before publication");
        }
        // candidate and published drive the finally block: a built epoch that was neither
        // published nor left current is retired, which runs its cleanup when no pin holds it.
        Epoch<ActiveGeneration> candidate = null;
        FrozenSession frozenCandidate = null;
        boolean published = false;
        try {
            // Try-with-resources closes the lease on every return and throw inside, before the
            // outer finally runs.
            try (V9RuntimeLoadGenerationCoordinator.DimensionPublicationLease guard = lease.orElseThrow()) {
                // The lease must bind this capability, server and dimension.
                if (!guard.binds(capability, level.getServer(), level.dimension())) {
                    return CaptureSummary.invalid(
                            Reason.FOREIGN_LEASE,
                            "the publication lease does not bind the exact V10 level");
                }
                // The generator must carry a bound seed equal to the level's seed and a bound zone
                // layout snapshot; a missing value or a seed mismatch stops issuance.
                if (generator.boundWorldSeed().isEmpty()
                        || generator.boundWorldSeed().orElseThrow() != level.getSeed()
                        || generator.boundZoneLayoutSnapshot().isEmpty()) {
                    return CaptureSummary.resourceUnknown(
                            Reason.GENERATOR_BINDING_INCOMPLETE,
                            "the V10 generator seed and macro layout are not bound");
                }
                // The generator's version, id, preset id and semantic root must all be accepted by
                // CityWorldV10Versions as the current V10 identity.
                DtcCityWorldV10ChunkGenerator.SemanticDescriptor descriptor = generator.semanticDescriptor();
                if (!CityWorldV10Versions.isCurrentGeneratorIdentity(
                        descriptor.generatorVersion(),
                        descriptor.generatorId(),
                        descriptor.presetId(),
                        descriptor.semanticRoot())) {
                    return CaptureSummary.invalid(Reason.WRONG_GENERATOR, "the concrete generator does not carry the V10 identity");
                }
                // The pack lock comes from the claim's capture port and must both exist and be
                // production-issued.
                V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port = capability.registryCapturePort();
                V9DtcPackLockCompiler.DtcPackLock packLock = port.packLock();
                if (packLock == null || !port.productionIssued()) {
                    return CaptureSummary.resourceUnknown(
                            Reason.PACK_LOCK_UNAVAILABLE,
                            "the V10 generation has no production-issued PackLock");
                }
                // The active generation is created before the policy because the issuance values
                // carry it, and bindPolicy later checks that the policy points back at this exact
                // instance.
                ActiveGeneration active = new ActiveGeneration(generator, level.dimension(), level.getSeed(), capability, coordinator);
                Issuance permit = new Issuance(new IssuanceValues(
                        level.getSeed(),
                        level.dimension().identifier().toString(),
                        descriptor.descriptorRoot(),
                        capability.loadGeneration(),
                        port.reloadAttemptOrdinal(),
                        capability.generationRoot(),
                        packLock.packLockRoot(),
                        active));
                // Issuance hands out its values only once through consumeForPolicy; bindPolicy
                // then requires the issued policy to name this active generation and accepts only
                // the first binding.
                V10PilotRegionPolicy.Ready policy = V10PilotRegionPolicy.issue(permit);
                active.bindPolicy(policy);
                // Publication order is drawn from the shared counter after issuance, so consumer
                // orders drawn later in the session are larger. Example: the first publication
                // gets 1 and the first FEATURES consumer then gets 2.
                long publicationOrder = ORDER.incrementAndGet();
                // The epoch records the server as session identity and the policy root as its
                // semantic root; its cleanup clears the active generation's policy, capability and
                // coordinator.
                candidate = Epoch.production(
                        level.getServer(),
                        generator,
                        level.dimension().identifier().toString(),
                        level.getSeed(),
                        capability.loadGeneration(),
                        port.reloadAttemptOrdinal(),
                        capability.generationRoot(),
                        policy.policyRoot(),
                        publicationOrder,
                        active,
                        active::cleanup);
                // The frozen session and its receipt are captured before the commit; capture
                // throws if resources, packs, generator or policy changed, which lands in the
                // catch below as SOURCE_FAILURE and retires the candidate.
                frozenCandidate = FrozenSession.capture(
                        level,
                        generator,
                        candidate,
                        active,
                        policy,
                        packLock);
                // Publication is single-use and checked against the same generator instance; a
                // replay or a foreign generator throws WRONG_GENERATOR.
                Publication publication = new Publication(generator, candidate);
                PublishStatus status = publication.publishFor(generator);
                // For STALE, CONFLICT and FROZEN the cell has already retired the candidate, so
                // nothing stays alive through these exits.
                if (status == PublishStatus.STALE) {
                    return CaptureSummary.invalid(Reason.STALE_GENERATION, "an out-of-order V10 generation cannot replace the current policy");
                }
                if (status == PublishStatus.CONFLICT) {
                    return CaptureSummary.invalid(Reason.POLICY_CONFLICT, "the V10 generation conflicts with the current publication");
                }
                if (status == PublishStatus.FROZEN) {
                    return CaptureSummary.resourceUnknown(Reason.SESSION_FROZEN, "the V10 session rejected a generation replacement");
                }
                // The cell is read again after publishing because an IDEMPOTENT result leaves the
                // earlier epoch, not the candidate, in place.
                Epoch<ActiveGeneration> current = GENERATIONS.current();
                if (current == null) {
                    return CaptureSummary.resourceUnknown(Reason.SOURCE_FAILURE, "the V10 publication cell became empty during commit");
                }
                if (status == PublishStatus.PUBLISHED && current == candidate) {
                    // Freezing stores the captured session and its receipt root; any outcome other
                    // than FROZEN poisons the session and clears the just-published epoch, so no
                    // hotpath caller can pin it.
                    FreezeStatus freeze = SESSION.freeze(frozenCandidate, frozenCandidate.receipt.receiptRoot);
                    if (freeze != FreezeStatus.FROZEN) {
                        SESSION.poison("V10 policy publication could not freeze its session receipt");
                        GENERATIONS.clear();
                        return CaptureSummary.resourceUnknown(
                                Reason.SESSION_DRIFT,
                                "V10 policy publication could not freeze its session receipt");
                    }
                    published = true;
                } else if (status == PublishStatus.IDEMPOTENT) {
                    // An identical republish is accepted only if the frozen receipt already points
                    // at the epoch left current; otherwise the session is poisoned.
                    FrozenSession frozen = SESSION.frozenValue();
                    if (frozen == null || frozen.epoch != current) {
                        SESSION.poison("idempotent V10 publication lacked its exact frozen receipt");
                        return CaptureSummary.resourceUnknown(
                                Reason.SESSION_DRIFT,
                                "idempotent V10 publication lacked its exact frozen receipt");
                    }
                }
                // The logged and returned policy is read from the current epoch, which for an
                // idempotent result is the earlier one.
                V10PilotRegionPolicy.Ready committed = current.value().policy();
                FrozenSession committedSession = SESSION.frozenValue();
                LOGGER.info(
                        "V10_PILOT_POLICY_PUBLISHED generator={} dimension={} seed={} loadGeneration={} "
                                + "reloadAttempt={} generatorDescriptorRoot={} policyRoot={} P={} S={} E={} sessionReceipt={} "
                                + "sessionState={} publicationOrder={}",
                        "b7_settlements:city_world_v10_noise_v1",
                        committed.dimensionId(),
                        committed.worldSeed(),
                        committed.loadGeneration(),
                        committed.reloadAttemptOrdinal(),
                        committed.generatorDescriptorRoot(),
                        committed.policyRoot(),
                        committed.pilotTargets().size(),
                        committed.featureSources().size(),
                        committed.effectEnvelope().size(),
                        committedSession == null ? "missing" : committedSession.receipt.receiptRoot,
                        SESSION.state(),
                        current.publicationOrder());
                // Success results and the session-state refusals above are remembered; claim,
                // lease, binding and commit failures return without being remembered.
                return remember(CaptureSummary.ready(
                        committed,
                        status == PublishStatus.IDEMPOTENT
                                ? "identical generation publication is idempotent"
                                : "one complete V10 generation was atomically published"));
            }
        } catch (RuntimeException failure) {
            // Any runtime failure during issuance, capture or publication, including the one-shot
            // and binding checks, becomes SOURCE_FAILURE.
            return CaptureSummary.resourceUnknown(Reason.SOURCE_FAILURE, "V10 policy issuance failed before atomic publication");
        } finally {
            // Retiring a second time does no harm, because clean runs the cleanup at most once.
            if (candidate != null && !published && GENERATIONS.current() != candidate) {
                candidate.retire();
            }
        }
    }

    /**
     * Hotpath pin: verifies the frozen session, then loops until it pins the current epoch; each
     * mismatch throws a V10PilotPolicyUnavailableException with its own reason.
     */
    private static EpochPin<ActiveGeneration> pinCurrent(
            DtcCityWorldV10ChunkGenerator generator,
            ResourceKey<Level> dimension,
            long worldSeed) {
        requireFrozenSessionForHotpath("worldgen");
        if (generator == null || dimension == null) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.MALFORMED_SOURCE,
                    "V10 worldgen requires exact generator and dimension identities");
        }
        String dimensionId = dimension.identifier().toString();
        // Each pass reads the epoch and frozen session again, so a pin lost to a concurrent retire
        // is retried against the new state, and a cleared cell throws MISSING_POLICY.
        while (true) {
            Epoch<ActiveGeneration> current = GENERATIONS.current();
            FrozenSession frozen = SESSION.frozenValue();
            if (current == null) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                        "V10 worldgen has no active generation");
            }
            // A current epoch that is not the one in the frozen receipt poisons the session before
            // throwing.
            if (frozen == null || frozen.epoch != current) {
                SESSION.poison("the V10 hotpath epoch differs from its frozen session receipt");
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.SESSION_DRIFT,
                        "the V10 hotpath epoch differs from its frozen session receipt");
            }
            if (current.generatorIdentity() != generator) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "the V10 policy belongs to another generator instance");
            }
            if (!current.dimensionId().equals(dimensionId)) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.WRONG_DIMENSION,
                        "the V10 policy belongs to another dimension");
            }
            if (current.worldSeed() != worldSeed) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.SEED_MISMATCH,
                        "the V10 policy belongs to another world seed");
            }
            // A null pin means the epoch was replaced or retired between the read and the pin.
            EpochPin<ActiveGeneration> pin = GENERATIONS.tryPin(current);
            if (pin != null) {
                return pin;
            }
        }
    }

    /**
     * Checked in this order so a poisoned session reports SESSION_DRIFT even while its state is
     * still frozen.
     */
    private static void requireFrozenSessionForHotpath(String stage) {
        if (SESSION.poisoned()) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.SESSION_DRIFT,
                    "V10 " + stage + " is disabled after session identity drift");
        }
        if (SESSION.state() != SessionState.V10_ACTIVE_FROZEN || SESSION.frozenValue() == null) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.MISSING_POLICY,
                    "V10 " + stage + " has no frozen bootstrap policy");
        }
    }

    /**
     * Draws a fresh order from the shared counter and logs the first consumer of each active
     * generation once.
     */
    private static void markProtectedConsumer(
            EpochPin<ActiveGeneration> pin,
            String stage,
            ChunkPos chunk) {
        // Example: with publication order 5, a consumer in the same session draws 6 or higher and
        // passes; a draw of 5 or less throws GENERATION_STALE.
        long order = ORDER.incrementAndGet();
        if (order <= pin.publicationOrder()) {
            throw unavailable(
                    V10PilotPolicyUnavailableException.Reason.GENERATION_STALE,
                    "a protected V10 consumer preceded policy publication");
        }
        // markFirstConsumer is true for only one caller per active generation, so the start line
        // is logged once.
        if (pin.value().markFirstConsumer()) {
            LOGGER.info(
                    "V10_PROTECTED_CONSUMER_STARTED stage={} chunk={} loadGeneration={} policyRoot={} "
                            + "publicationOrder={} consumerOrder={}",
                    stage,
                    chunk,
                    pin.loadGeneration(),
                    pin.semanticRoot(),
                    pin.publicationOrder(),
                    order);
        }
    }

    /**
     * Returns null when the request may proceed; otherwise the first failing check decides the
     * result, in the order null server, stopped session, poison, wrong thread, foreign server.
     */
    private static CaptureSummary validateServerRequest(MinecraftServer server) {
        if (server == null) {
            return CaptureSummary.invalid(Reason.MALFORMED_REQUEST, "a concrete MinecraftServer is required");
        }
        if (SESSION.state() == SessionState.STOPPED) {
            return CaptureSummary.resourceUnknown(Reason.NO_ACTIVE_SESSION, "V10 pilot publication has no active loader session");
        }
        if (SESSION.poisoned()) {
            return CaptureSummary.resourceUnknown(
                    Reason.SESSION_DRIFT,
                    "V10 pilot publication is poisoned by session identity drift");
        }
        if (!server.isSameThread()) {
            return CaptureSummary.resourceUnknown(
                    Reason.WRONG_CAPTURE_THREAD,
                    "V10 pilot publication must run on the server thread");
        }
        // The first accepted server is latched here, so the latch is set only after the session
        // and thread checks have passed.
        if (serverIdentity == null) {
            serverIdentity = server;
        } else if (serverIdentity != server) {
            return CaptureSummary.invalid(Reason.WRONG_SERVER, "a different server attempted to reuse the V10 publication session");
        }
        return null;
    }

    /**
     * Filters by generator class and sorts by dimension id text, so the result does not depend on
     * the server's iteration order. Example: ids a:z and a:b come back as a:b then a:z.
     */
    private static List<ServerLevel> collectV10Levels(List<ServerLevel> levels) {
        ArrayList<ServerLevel> matches = new ArrayList<>();
        for (ServerLevel level : levels) {
            if (level.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator) {
                matches.add(level);
            }
        }
        matches.sort((left, right) ->
                left.dimension().identifier().toString().compareTo(right.dimension().identifier().toString()));
        return List.copyOf(matches);
    }

    /**
     * Records the summary as the latest outcome and returns it unchanged, so callers can wrap a
     * return expression.
     */
    private static CaptureSummary remember(CaptureSummary summary) {
        latestSummary = summary;
        return summary;
    }

    /**
     * Example: incomplete registration gives DEFERRED_WAITING_FOR_LEVELS whatever the flag;
     * complete registration with a V10 selection gives RESOURCE_UNKNOWN, and without one gives
     * NOT_APPLICABLE.
     */
    static Status classifyLevelAvailabilityForContract(
            boolean levelRegistrationComplete,
            boolean selectedV10) {
        if (!levelRegistrationComplete) {
            return Status.DEFERRED_WAITING_FOR_LEVELS;
        }
        return selectedV10 ? Status.RESOURCE_UNKNOWN : Status.NOT_APPLICABLE;
    }

    /**
     * Builds the exception without throwing it; each caller throws the result.
     */
    private static V10PilotPolicyUnavailableException unavailable(
            V10PilotPolicyUnavailableException.Reason reason,
            String detail) {
        return new V10PilotPolicyUnavailableException(reason, detail);
    }

    /** One-shot primitive bridge from the central issuer into policy construction. */
    public static final class Issuance {
        /**
         * Wraps the issuance values so they can be handed out only once.
         */
        private final IssuanceValues values;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Issuance(IssuanceValues values) {
            this.values = Objects.requireNonNull(values, "issuance values");
        }

        /**
         * compareAndSet lets exactly one caller receive the values, even under concurrency; every
         * later call throws.
         */
        public IssuanceValues consumeForPolicy() {
            if (!consumed.compareAndSet(false, true)) {
                throw new IllegalStateException("V10 policy issuance permit was already consumed");
            }
            return values;
        }
    }

    /** Primitive contract accepted only by the policy factory. */
    public record IssuanceValues(
            long worldSeed,
            String dimensionId,
            String generatorDescriptorRoot,
            long loadGeneration,
            long reloadAttemptOrdinal,
            String generationRoot,
            String packLockRoot,
            ActiveGeneration activeGeneration) {
        /**
         * Reference components must be non-null; seed, load generation and reload ordinal are not
         * range-checked here, though Epoch later requires the last two to be positive.
         */
        public IssuanceValues {
            Objects.requireNonNull(dimensionId, "dimension id");
            Objects.requireNonNull(generatorDescriptorRoot, "generator descriptor root");
            Objects.requireNonNull(generationRoot, "generation root");
            Objects.requireNonNull(packLockRoot, "pack-lock root");
            Objects.requireNonNull(activeGeneration, "active generation");
        }
    }

    /** One-shot atomic-publication envelope owned by one active generation. */
    public static final class Publication {
        private final DtcCityWorldV10ChunkGenerator generator;
        private final Epoch<ActiveGeneration> candidate;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Publication(DtcCityWorldV10ChunkGenerator generator, Epoch<ActiveGeneration> candidate) {
            this.generator = Objects.requireNonNull(generator, "publication generator");
            this.candidate = Objects.requireNonNull(candidate, "publication candidate");
        }

        /**
         * The generator is checked by identity before the one-shot flag, and because the test
         * short-circuits, a foreign generator throws without consuming the publication.
         */
        private PublishStatus publishFor(DtcCityWorldV10ChunkGenerator exactGenerator) {
            if (exactGenerator != generator || !consumed.compareAndSet(false, true)) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.WRONG_GENERATOR,
                        "foreign or replayed V10 publication");
            }
            // The cell decides the status and retires the candidate itself on every outcome other
            // than PUBLISHED.
            return GENERATIONS.publish(candidate);
        }
    }

    /** Dimension-bound active runtime payload retained only while this epoch is current or pinned. */
    public static final class ActiveGeneration {
        /**
         * Identity fields are final; the claim handles are not, because cleanup drops them once
         * the epoch is cleaned.
         */
        private final DtcCityWorldV10ChunkGenerator generator;
        private final ResourceKey<Level> dimension;
        private final long worldSeed;
        /**
         * Set to null by cleanup; reading through it afterwards fails, which isCurrent turns into
         * false through its catch.
         */
        private V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability;
        private V9RuntimeLoadGenerationCoordinator coordinator;
        /**
         * Holds exactly one issued policy; cleanup resets it to null, after which policy() throws
         * GENERATION_STALE.
         */
        private final AtomicReference<V10PilotRegionPolicy.Ready> boundPolicy = new AtomicReference<>();
        /**
         * Set once by the first protected consumer.
         */
        private final AtomicBoolean firstConsumer = new AtomicBoolean();

        private ActiveGeneration(
                DtcCityWorldV10ChunkGenerator generator,
                ResourceKey<Level> dimension,
                long worldSeed,
                V9RuntimeLoadGenerationCoordinator.DimensionClaimCapability capability,
                V9RuntimeLoadGenerationCoordinator coordinator) {
            this.generator = Objects.requireNonNull(generator, "V10 generator");
            this.dimension = Objects.requireNonNull(dimension, "V10 dimension");
            this.worldSeed = worldSeed;
            this.capability = Objects.requireNonNull(capability, "dimension capability");
            this.coordinator = Objects.requireNonNull(coordinator, "load coordinator");
        }

        /**
         * Refuses a null policy, a policy that names another active generation, or any second
         * binding.
         */
        private void bindPolicy(V10PilotRegionPolicy.Ready policy) {
            if (policy == null
                    || policy.activeGeneration() != this
                    || !boundPolicy.compareAndSet(null, policy)) {
                throw new IllegalStateException("V10 active generation accepts exactly one issued policy");
            }
        }

        /**
         * Reading after cleanup throws instead of returning null.
         */
        private V10PilotRegionPolicy.Ready policy() {
            V10PilotRegionPolicy.Ready current = boundPolicy.get();
            if (current == null) {
                throw unavailable(
                        V10PilotPolicyUnavailableException.Reason.GENERATION_STALE,
                        "the V10 generation payload was already cleaned");
            }
            return current;
        }

        /**
         * True only while the given policy is the bound one by identity and points back at this
         * generation; false after cleanup.
         */
        private boolean binds(V10PilotRegionPolicy.Ready policy) {
            return policy != null && policy == boundPolicy.get() && policy.activeGeneration() == this;
        }

        /**
         * Returns true for exactly one caller.
         */
        private boolean markFirstConsumer() {
            return firstConsumer.compareAndSet(false, true);
        }

        /**
         * Runs through Epoch.clean once the epoch is retired and unpinned.
         */
        private void cleanup() {
            boundPolicy.set(null);
            capability = null;
            coordinator = null;
        }
    }

    /** Stable primitive projection of the frozen session's exact P/S/E and pack identities. */
    static final class SessionReceipt {
        /**
         * Written into the canonical text, so a change of the format number changes the receipt
         * root.
         */
        private static final int FORMAT_VERSION = 1;
        /**
         * First length-prefixed field of the canonical text.
         */
        private static final String DOMAIN = "DTC-V10-SESSION-IMMUTABLE-WORLDGEN";

        private final long worldSeed;
        private final String dimensionId;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String packLockRoot;
        private final String generatorDescriptorRoot;
        private final String policyRoot;
        private final String pilotTargetsRoot;
        private final String featureSourcesRoot;
        private final String effectEnvelopeRoot;
        /**
         * Copy of the pack ids selected at freeze time; order matters because binds compares with
         * List.equals.
         */
        private final List<String> selectedPackIds;
        /**
         * SHA-256 of the canonical text that issue builds over all the other fields.
         */
        private final String receiptRoot;

        private SessionReceipt(
                long worldSeed,
                String dimensionId,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String packLockRoot,
                String generatorDescriptorRoot,
                String policyRoot,
                String pilotTargetsRoot,
                String featureSourcesRoot,
                String effectEnvelopeRoot,
                List<String> selectedPackIds,
                String receiptRoot) {
            this.worldSeed = worldSeed;
            this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            // Every root must be 64 lowercase hex characters; any other form throws
            // IllegalArgumentException.
            this.generationRoot = requireHash(generationRoot, "generation root");
            this.packLockRoot = requireHash(packLockRoot, "pack-lock root");
            this.generatorDescriptorRoot = requireHash(generatorDescriptorRoot, "generator descriptor root");
            this.policyRoot = requireHash(policyRoot, "policy root");
            this.pilotTargetsRoot = requireHash(pilotTargetsRoot, "pilot root");
            this.featureSourcesRoot = requireHash(featureSourcesRoot, "feature root");
            this.effectEnvelopeRoot = requireHash(effectEnvelopeRoot, "envelope root");
            this.selectedPackIds = List.copyOf(selectedPackIds);
            this.receiptRoot = requireHash(receiptRoot, "session receipt root");
        }

        /**
         * Builds a newline-separated canonical text in a fixed field order, then hashes its UTF-8
         * bytes; strings are length-prefixed through append and numbers are written as decimal
         * text.
         */
        private static SessionReceipt issue(
                V10PilotRegionPolicy.Ready policy,
                List<String> selectedPackIds) {
            Objects.requireNonNull(policy, "V10 bootstrap policy");
            List<String> packs = List.copyOf(selectedPackIds);
            // Each coordinate list is reduced to its own hash under a one-letter domain, and those
            // hashes enter the canonical text.
            String pilotRoot = coordinateRoot("P", policy.pilotTargets());
            String sourceRoot = coordinateRoot("S", policy.featureSources());
            String envelopeRoot = coordinateRoot("E", policy.effectEnvelope());
            StringBuilder canonical = new StringBuilder(1024);
            // Example of the start: the domain has 34 characters, so the text opens with
            // 34:DTC-V10-SESSION-IMMUTABLE-WORLDGEN and a newline, then 1 for the format version
            // and a newline.
            append(canonical, DOMAIN);
            canonical.append(FORMAT_VERSION).append('\n');
            canonical.append(policy.worldSeed()).append('\n');
            append(canonical, policy.dimensionId());
            canonical.append(policy.loadGeneration()).append('\n');
            canonical.append(policy.reloadAttemptOrdinal()).append('\n');
            append(canonical, policy.generationRoot());
            append(canonical, policy.packLockRoot());
            append(canonical, policy.generatorDescriptorRoot());
            append(canonical, policy.policyRoot());
            append(canonical, pilotRoot);
            append(canonical, sourceRoot);
            append(canonical, envelopeRoot);
            // The pack count precedes the pack ids, so the end of the list is fixed by the text
            // itself.
            canonical.append(packs.size()).append('\n');
            for (String pack : packs) {
                append(canonical, pack);
            }
            String receiptRoot = Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return new SessionReceipt(
                    policy.worldSeed(),
                    policy.dimensionId(),
                    policy.loadGeneration(),
                    policy.reloadAttemptOrdinal(),
                    policy.generationRoot(),
                    policy.packLockRoot(),
                    policy.generatorDescriptorRoot(),
                    policy.policyRoot(),
                    pilotRoot,
                    sourceRoot,
                    envelopeRoot,
                    packs,
                    receiptRoot);
        }

        /**
         * Recomputes the three coordinate roots from the policy and compares every field, with the
         * pack ids compared in order.
         */
        private boolean binds(
                V10PilotRegionPolicy.Ready policy,
                List<String> packs) {
            return policy != null
                    && worldSeed == policy.worldSeed()
                    && dimensionId.equals(policy.dimensionId())
                    && loadGeneration == policy.loadGeneration()
                    && reloadAttemptOrdinal == policy.reloadAttemptOrdinal()
                    && generationRoot.equals(policy.generationRoot())
                    && packLockRoot.equals(policy.packLockRoot())
                    && generatorDescriptorRoot.equals(policy.generatorDescriptorRoot())
                    && policyRoot.equals(policy.policyRoot())
                    && pilotTargetsRoot.equals(coordinateRoot("P", policy.pilotTargets()))
                    && featureSourcesRoot.equals(coordinateRoot("S", policy.featureSources()))
                    && effectEnvelopeRoot.equals(coordinateRoot("E", policy.effectEnvelope()))
                    && selectedPackIds.equals(packs);
        }

        /**
         * Example: coordinates (1,2) and (3,-4) under domain P give 17:DTC-V10-SESSION-P, then 2,
         * then 1,2 and 3,-4, each on its own line; the SHA-256 of those UTF-8 bytes is the root.
         */
        private static String coordinateRoot(
                String domain,
                List<V10PilotRegionPolicy.ChunkCoordinate> coordinates) {
            // Only a capacity hint; the builder grows if the estimate is too small.
            StringBuilder canonical = new StringBuilder(32 + coordinates.size() * 24);
            append(canonical, "DTC-V10-SESSION-" + domain);
            canonical.append(coordinates.size()).append('\n');
            for (V10PilotRegionPolicy.ChunkCoordinate coordinate : coordinates) {
                canonical.append(coordinate.x()).append(',').append(coordinate.z()).append('\n');
            }
            return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The length prefix keeps field boundaries unambiguous even when a value contains a
         * newline or colon; for example ab is written as 2:ab followed by a newline.
         */
        private static void append(StringBuilder target, String value) {
            Objects.requireNonNull(value, "canonical text");
            target.append(value.length()).append(':').append(value).append('\n');
        }

        /**
         * Same check as Epoch.requireHash: non-null and exactly 64 characters drawn from 0-9 and
         * a-f.
         */
        private static String requireHash(String value, String label) {
            Objects.requireNonNull(value, label);
            if (!value.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(label + " must be lowercase sha256");
            }
            return value;
        }
    }

    /** Immutable server, resource, pack, policy and receipt identities of the frozen V10 session. */
    private static final class FrozenSession {
        /**
         * All fields are captured once at freeze time and later compared by identity or equality
         * in isCurrent.
         */
        private final MinecraftServer server;
        private final ServerLevel level;
        private final DtcCityWorldV10ChunkGenerator generator;
        private final MinecraftServer.ReloadableResources reloadableResources;
        /**
         * The same resources object kept as a plain Object, so isCurrent can compare the uncast
         * serverResources result by identity.
         */
        private final Object reloadableResourcesIdentity;
        /**
         * The managers object of the captured resources; rejectUnexpectedReloadTail compares the
         * reload tail's resources against it.
         */
        private final Object registryAccessIdentity;
        private final Object resourceManagerIdentity;
        private final PackRepository packRepository;
        private final List<String> selectedPackIds;
        private final Epoch<ActiveGeneration> epoch;
        private final ActiveGeneration active;
        private final V10PilotRegionPolicy.Ready policy;
        private final SessionReceipt receipt;

        private FrozenSession(
                MinecraftServer server,
                ServerLevel level,
                DtcCityWorldV10ChunkGenerator generator,
                MinecraftServer.ReloadableResources reloadableResources,
                PackRepository packRepository,
                List<String> selectedPackIds,
                Epoch<ActiveGeneration> epoch,
                ActiveGeneration active,
                V10PilotRegionPolicy.Ready policy,
                SessionReceipt receipt) {
            this.server = server;
            this.level = level;
            this.generator = generator;
            this.reloadableResources = reloadableResources;
            this.reloadableResourcesIdentity = reloadableResources;
            this.registryAccessIdentity = reloadableResources.managers();
            this.resourceManagerIdentity = reloadableResources.resourceManager();
            this.packRepository = packRepository;
            this.selectedPackIds = List.copyOf(selectedPackIds);
            this.epoch = epoch;
            this.active = active;
            this.policy = policy;
            this.receipt = receipt;
        }

        /**
         * Throws IllegalStateException if any identity is missing or no longer matches; on success
         * it reads the selected pack ids and issues the receipt from them.
         */
        private static FrozenSession capture(
                ServerLevel level,
                DtcCityWorldV10ChunkGenerator generator,
                Epoch<ActiveGeneration> epoch,
                ActiveGeneration active,
                V10PilotRegionPolicy.Ready policy,
                V9DtcPackLockCompiler.DtcPackLock packLock) {
            MinecraftServer server = level.getServer();
            MinecraftServer.ReloadableResources resources =
                    (MinecraftServer.ReloadableResources) Bruecke2.serverResources(server);
            PackRepository packs = server.getPackRepository();
            if (resources == null
                    || resources.managers() == null
                    || resources.resourceManager() == null
                    || packs == null
                    || level.getChunkSource().getGenerator() != generator
                    || active.policy() != policy
                    || !policy.packLockRoot().equals(packLock.packLockRoot())) {
                throw new IllegalStateException("V10 bootstrap identities changed before session freeze");
            }
            // Selected pack ids are copied, so a later change to the repository's selection shows
            // up as a mismatch instead of altering this list.
            List<String> selected = List.copyOf(packs.getSelectedIds());
            SessionReceipt receipt = SessionReceipt.issue(policy, selected);
            return new FrozenSession(
                    server,
                    level,
                    generator,
                    resources,
                    packs,
                    selected,
                    epoch,
                    active,
                    policy,
                    receipt);
        }

        /**
         * True only if every captured identity is unchanged and the coordinator still calls this
         * claim current; any exception during the checks counts as not current.
         */
        private boolean isCurrent(
                MinecraftServer exactServer,
                Epoch<ActiveGeneration> exactEpoch) {
            try {
                // Server, epoch, payload, resources, managers, resource manager, pack repository,
                // pack selection, registered level and generator are compared by identity or list
                // equality, then the policy binding and the receipt are checked again.
                if (exactServer == null
                        || exactServer != server
                        || exactEpoch == null
                        || exactEpoch != epoch
                        || exactEpoch.value() != active
                        || Bruecke2.serverResources(exactServer) != reloadableResourcesIdentity
                        || (MinecraftServer.ReloadableResources)
                                        Bruecke2.serverResources(exactServer)
                                != reloadableResources
                        || reloadableResources.managers() != registryAccessIdentity
                        || reloadableResources.resourceManager() != resourceManagerIdentity
                        || exactServer.getPackRepository() != packRepository
                        || !List.copyOf(packRepository.getSelectedIds()).equals(selectedPackIds)
                        || exactServer.getLevel(level.dimension()) != level
                        || level.getChunkSource().getGenerator() != generator
                        || !active.binds(policy)
                        || !receipt.binds(policy, selectedPackIds)) {
                    return false;
                }
                // Last, the load coordinator must report the same capability instance as current
                // for the captured level.
                V9RuntimeLoadGenerationCoordinator.ValidationResult validation =
                        active.coordinator.validateCurrent(active.capability, level);
                return validation.status() == V9RuntimeLoadGenerationCoordinator.ValidationStatus.CURRENT
                        && validation.capability().orElse(null) == active.capability;
            } catch (RuntimeException drift) {
                // A failure here, such as a coordinator already cleared by cleanup, is treated as
                // drift.
                return false;
            }
        }
    }

    /**
     * STOPPED between sessions, BOOTSTRAP until a policy is frozen, V10_ACTIVE_FROZEN afterwards.
     */
    enum SessionState { BOOTSTRAP, V10_ACTIVE_FROZEN, STOPPED }

    /**
     * Result of freeze: FROZEN on first success, IDEMPOTENT for a repeat with the same value and
     * root, CONFLICT otherwise.
     */
    enum FreezeStatus { FROZEN, IDEMPOTENT, CONFLICT }

    /** Generation-independent session authority for live reload. */
    static final class SessionFreezeCell<T> {
        /**
         * State, frozen value and receipt root change together by swapping one immutable frame.
         */
        private final AtomicReference<SessionFrame<T>> frame = new AtomicReference<>(SessionFrame.stopped());
        /**
         * The first poison detail wins, and a non-null value means poisoned; only begin and stop
         * clear it.
         */
        private final AtomicReference<String> poison = new AtomicReference<>();

        /**
         * Moves STOPPED to BOOTSTRAP and clears any poison; returns false if a session is already
         * bootstrapping or frozen.
         */
        boolean begin() {
            while (true) {
                SessionFrame<T> observed = frame.get();
                if (observed.state != SessionState.STOPPED) {
                    return false;
                }
                if (frame.compareAndSet(observed, SessionFrame.bootstrap())) {
                    poison.set(null);
                    return true;
                }
            }
        }

        /**
         * Validates the receipt root format first; the loop retries only when another thread
         * swapped the frame in between.
         */
        FreezeStatus freeze(T value, String receiptRoot) {
            Objects.requireNonNull(value, "frozen V10 value");
            Epoch.requireHash(receiptRoot, "session receipt root");
            while (true) {
                SessionFrame<T> observed = frame.get();
                // Freezing again with the same value instance and root is IDEMPOTENT; anything
                // else against a frozen frame is CONFLICT.
                if (observed.state == SessionState.V10_ACTIVE_FROZEN) {
                    return observed.value == value && observed.receiptRoot.equals(receiptRoot)
                            ? FreezeStatus.IDEMPOTENT
                            : FreezeStatus.CONFLICT;
                }
                // A stopped or poisoned session cannot be frozen.
                if (observed.state != SessionState.BOOTSTRAP || poison.get() != null) {
                    return FreezeStatus.CONFLICT;
                }
                // The swap fails only if the frame changed since it was read, and the loop then
                // reads it again.
                SessionFrame<T> frozen = SessionFrame.frozen(value, receiptRoot);
                if (frame.compareAndSet(observed, frozen)) {
                    return FreezeStatus.FROZEN;
                }
            }
        }

        /** Poisoning before this exact read makes the subsequent rejection a fail-closed drift. */
        ReloadGuardStatus guard(T exactValue, String exactReceiptRoot) {
            SessionFrame<T> observed = frame.get();
            if (poison.get() != null) {
                return ReloadGuardStatus.DRIFT;
            }
            // A session that is not frozen allows the reload.
            if (observed.state != SessionState.V10_ACTIVE_FROZEN) {
                return ReloadGuardStatus.ALLOW;
            }
            // The same value instance and receipt root give a restart-required rejection; a
            // mismatch poisons the cell and reports DRIFT.
            if (observed.value == exactValue
                    && observed.receiptRoot.equals(exactReceiptRoot)) {
                return ReloadGuardStatus.REJECT_RESTART_REQUIRED;
            }
            poison("frozen session identity mismatch");
            return ReloadGuardStatus.DRIFT;
        }

        /**
         * compareAndSet keeps the first detail, so later poison calls leave it unchanged; a null
         * detail throws.
         */
        void poison(String detail) {
            poison.compareAndSet(null, Objects.requireNonNull(detail, "poison detail"));
        }

        boolean poisoned() {
            return poison.get() != null;
        }

        SessionState state() {
            return frame.get().state;
        }

        T frozenValue() {
            return frame.get().value;
        }

        String receiptRoot() {
            return frame.get().receiptRoot;
        }

        /**
         * Returns to STOPPED unconditionally and clears poison, so begin can start a fresh
         * session.
         */
        void stop() {
            frame.set(SessionFrame.stopped());
            poison.set(null);
        }
    }

    /**
     * Result of guard.
     */
    enum ReloadGuardStatus { ALLOW, REJECT_RESTART_REQUIRED, DRIFT }

    /**
     * Immutable triple that SessionFreezeCell swaps atomically as a whole.
     */
    private static final class SessionFrame<T> {
        private final SessionState state;
        private final T value;
        private final String receiptRoot;

        private SessionFrame(SessionState state, T value, String receiptRoot) {
            this.state = state;
            this.value = value;
            this.receiptRoot = receiptRoot;
        }

        private static <T> SessionFrame<T> stopped() {
            return new SessionFrame<>(SessionState.STOPPED, null, null);
        }

        private static <T> SessionFrame<T> bootstrap() {
            return new SessionFrame<>(SessionState.BOOTSTRAP, null, null);
        }

        private static <T> SessionFrame<T> frozen(T value, String receiptRoot) {
            return new SessionFrame<>(SessionState.V10_ACTIVE_FROZEN, value, receiptRoot);
        }
    }

    /** Single-owned FEATURES bridge preventing reloadable-payload cleanup before closure. */
    public static final class DecorationAccess implements AutoCloseable {
        /**
         * Pin owned by this access and released on close.
         */
        private final EpochPin<ActiveGeneration> pin;
        /**
         * Computed at open from the policy geometry for the source chunk.
         */
        private final boolean suppressesFeatures;
        private final AtomicBoolean closed = new AtomicBoolean();

        private DecorationAccess(EpochPin<ActiveGeneration> pin, boolean suppressesFeatures) {
            this.pin = pin;
            this.suppressesFeatures = suppressesFeatures;
        }

        public boolean suppressesFeatures() {
            return suppressesFeatures;
        }

        @Override
        public void close() {
            // Only the first close releases the pin, so the epoch's pin count drops by exactly
            // one.
            if (closed.compareAndSet(false, true)) {
                pin.close();
            }
        }
    }

    /** Single-owned STRUCTURE_STARTS bridge. */
    public static final class StructureAccess implements AutoCloseable {
        private final EpochPin<ActiveGeneration> pin;
        private final V10PilotRegionPolicy.Geometry geometry;
        private final AtomicBoolean closed = new AtomicBoolean();

        private StructureAccess(
                EpochPin<ActiveGeneration> pin,
                V10PilotRegionPolicy.Geometry geometry) {
            this.pin = pin;
            this.geometry = geometry;
        }

        /**
         * Answers from the geometry captured at open; a null box throws.
         */
        public boolean intersectsEffectEnvelope(BoundingBox box) {
            Objects.requireNonNull(box, "structure bounding box");
            return geometry.intersectsEffectEnvelopeBlocks(
                    box.minX(),
                    box.minY(),
                    box.minZ(),
                    box.maxX(),
                    box.maxY(),
                    box.maxZ());
        }

        @Override
        public void close() {
            // Only the first close releases the pin.
            if (closed.compareAndSet(false, true)) {
                pin.close();
            }
        }
    }

    /**
     * Results of EpochCell.publish.
     */
    enum PublishStatus { PUBLISHED, IDEMPOTENT, STALE, FROZEN, CONFLICT }

    /** Compare-and-publish cell with epoch-scoped payload pins. */
    static final class EpochCell<T> {
        /**
         * Null while nothing is published.
         */
        private final AtomicReference<Epoch<T>> current = new AtomicReference<>();

        /**
         * Lock-free compare-and-publish; every outcome other than PUBLISHED retires the candidate,
         * so callers need not clean a rejected candidate themselves.
         */
        PublishStatus publish(Epoch<T> candidate) {
            Objects.requireNonNull(candidate, "epoch candidate");
            while (true) {
                Epoch<T> observed = current.get();
                // An empty cell accepts the candidate; a lost race loops back to compare against
                // the winner.
                if (observed == null) {
                    if (current.compareAndSet(null, candidate)) {
                        return PublishStatus.PUBLISHED;
                    }
                    continue;
                }
                // A different session, generator instance, dimension or seed is a CONFLICT.
                if (!observed.sameOwner(candidate)) {
                    candidate.retire();
                    return PublishStatus.CONFLICT;
                }
                // Example: with generation 5 published, a candidate of generation 4 is STALE, 5 is
                // IDEMPOTENT if its reload ordinal and roots match and CONFLICT otherwise, and 6
                // is FROZEN.
                if (candidate.loadGeneration() < observed.loadGeneration()) {
                    candidate.retire();
                    return PublishStatus.STALE;
                }
                if (candidate.loadGeneration() == observed.loadGeneration()) {
                    PublishStatus result = observed.equivalent(candidate)
                            ? PublishStatus.IDEMPOTENT
                            : PublishStatus.CONFLICT;
                    candidate.retire();
                    return result;
                }
                // A newer generation never replaces the published epoch within one session.
                candidate.retire();
                return PublishStatus.FROZEN;
            }
        }

        /** Retry loop linearizes with current-pointer replacement before a pin is exposed. */
        EpochPin<T> pin(Object generator, String dimensionId, long worldSeed) {
            while (true) {
                Epoch<T> observed = current.get();
                if (observed == null) {
                    throw new IllegalStateException("no active epoch");
                }
                // A missing or mismatched epoch throws instead of returning null; only a lost pin
                // race retries.
                if (!observed.binds(generator, dimensionId, worldSeed)) {
                    throw new IllegalStateException("epoch identity mismatch");
                }
                EpochPin<T> pin = tryPin(observed);
                if (pin != null) {
                    return pin;
                }
            }
        }

        /**
         * Pins only if the observed epoch is current both before and after the pin count rises;
         * otherwise the pin is released and null tells the caller to read the cell again.
         */
        EpochPin<T> tryPin(Epoch<T> observed) {
            if (observed == null || current.get() != observed || !observed.tryPin()) {
                return null;
            }
            if (current.get() == observed) {
                return new EpochPin<>(observed);
            }
            // If this release brings the count to zero on a retired epoch, cleanup runs here.
            observed.release();
            return null;
        }

        Epoch<T> current() {
            return current.get();
        }

        boolean hasCurrent() {
            return current.get() != null;
        }

        /**
         * Detaching first means tryPin no longer sees the removed epoch as current; pins already
         * held keep the payload until they close.
         */
        void clear() {
            Epoch<T> observed = current.getAndSet(null);
            if (observed != null) {
                observed.retire();
            }
        }
    }

    /**
     * Immutable identity of one published generation plus a pin count; the cleanup runs once,
     * after the epoch is retired and its last pin is released.
     */
    static final class Epoch<T> {
        private final Object sessionIdentity;
        private final Object generatorIdentity;
        private final String dimensionId;
        private final long worldSeed;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final String generationRoot;
        private final String semanticRoot;
        /**
         * Value of the shared ORDER counter at publication, compared against consumer orders.
         */
        private final long publicationOrder;
        private final T value;
        private final Runnable cleanup;
        /**
         * Number of open pins; retired blocks new pins, and cleaned makes sure the cleanup runs
         * only once.
         */
        private final AtomicInteger pins = new AtomicInteger();
        private final AtomicBoolean retired = new AtomicBoolean();
        private final AtomicBoolean cleaned = new AtomicBoolean();

        private Epoch(
                Object sessionIdentity,
                Object generatorIdentity,
                String dimensionId,
                long worldSeed,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String semanticRoot,
                long publicationOrder,
                T value,
                Runnable cleanup) {
            this.sessionIdentity = Objects.requireNonNull(sessionIdentity, "epoch session identity");
            this.generatorIdentity = Objects.requireNonNull(generatorIdentity, "epoch generator identity");
            this.dimensionId = Objects.requireNonNull(dimensionId, "epoch dimension");
            // Zero or negative load generations and reload ordinals throw, so the generation
            // comparisons in publish only see positive values.
            if (loadGeneration <= 0L || reloadAttemptOrdinal <= 0L) {
                throw new IllegalArgumentException("epoch generation and reload attempt must be positive");
            }
            this.worldSeed = worldSeed;
            this.loadGeneration = loadGeneration;
            this.reloadAttemptOrdinal = reloadAttemptOrdinal;
            this.generationRoot = requireHash(generationRoot, "generation root");
            this.semanticRoot = requireHash(semanticRoot, "semantic root");
            this.publicationOrder = publicationOrder;
            this.value = Objects.requireNonNull(value, "epoch value");
            this.cleanup = Objects.requireNonNull(cleanup, "epoch cleanup");
        }

        /**
         * Factory used by publishGeneration; passes its arguments straight to the constructor.
         */
        private static <T> Epoch<T> production(
                Object sessionIdentity,
                Object generatorIdentity,
                String dimensionId,
                long worldSeed,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String semanticRoot,
                long publicationOrder,
                T value,
                Runnable cleanup) {
            return new Epoch<>(
                    sessionIdentity,
                    generatorIdentity,
                    dimensionId,
                    worldSeed,
                    loadGeneration,
                    reloadAttemptOrdinal,
                    generationRoot,
                    semanticRoot,
                    publicationOrder,
                    value,
                    cleanup);
        }

        static <T> Epoch<T> forContract(
                Object sessionIdentity,
                Object generatorIdentity,
                String dimensionId,
                long worldSeed,
                long loadGeneration,
                long reloadAttemptOrdinal,
                String generationRoot,
                String semanticRoot,
                T value) {
            // Uses the load generation as publication order and a no-op cleanup.
            return production(
                    sessionIdentity,
                    generatorIdentity,
                    dimensionId,
                    worldSeed,
                    loadGeneration,
                    reloadAttemptOrdinal,
                    generationRoot,
                    semanticRoot,
                    loadGeneration,
                    value,
                    () -> {});
        }

        /**
         * Identity comparison on the session and generator objects, value comparison on dimension
         * id and seed.
         */
        private boolean sameOwner(Epoch<?> other) {
            return sessionIdentity == other.sessionIdentity
                    && generatorIdentity == other.generatorIdentity
                    && dimensionId.equals(other.dimensionId)
                    && worldSeed == other.worldSeed;
        }

        /**
         * Same owner plus the same load generation, reload ordinal and both roots; publication
         * order and payload are not compared.
         */
        private boolean equivalent(Epoch<?> other) {
            return sameOwner(other)
                    && loadGeneration == other.loadGeneration
                    && reloadAttemptOrdinal == other.reloadAttemptOrdinal
                    && generationRoot.equals(other.generationRoot)
                    && semanticRoot.equals(other.semanticRoot);
        }

        /**
         * Matches the generator by identity and the dimension id and seed by value.
         */
        private boolean binds(Object generator, String exactDimension, long exactSeed) {
            return generatorIdentity == generator && dimensionId.equals(exactDimension) && worldSeed == exactSeed;
        }

        /**
         * Check, increment, check again: if retire sets the flag after the first check, either the
         * second check sees it and backs out, or retire sees a positive count and leaves cleanup
         * to the final release.
         */
        private boolean tryPin() {
            if (retired.get()) {
                return false;
            }
            pins.incrementAndGet();
            if (!retired.get()) {
                return true;
            }
            release();
            return false;
        }

        /**
         * Dropping below zero means more releases than pins, and throws.
         */
        private void release() {
            int remaining = pins.decrementAndGet();
            if (remaining < 0) {
                throw new IllegalStateException("V10 epoch pin underflow");
            }
            // The last release of a retired epoch runs the cleanup.
            if (remaining == 0 && retired.get()) {
                clean();
            }
        }

        /**
         * Sets the flag before reading the count, the reverse of tryPin's order, so one of the two
         * sides always sees the other's change.
         */
        private void retire() {
            retired.set(true);
            if (pins.get() == 0) {
                clean();
            }
        }

        /**
         * compareAndSet lets the cleanup run at most once even when retire and a final release
         * both arrive here.
         */
        private void clean() {
            if (cleaned.compareAndSet(false, true)) {
                cleanup.run();
            }
        }

        private static String requireHash(String value, String label) {
            Objects.requireNonNull(value, label);
            if (!value.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(label + " must be lowercase sha256");
            }
            return value;
        }

        Object generatorIdentity() { return generatorIdentity; }

        String dimensionId() { return dimensionId; }

        long worldSeed() { return worldSeed; }

        long loadGeneration() { return loadGeneration; }

        long reloadAttemptOrdinal() { return reloadAttemptOrdinal; }

        String semanticRoot() { return semanticRoot; }

        long publicationOrder() { return publicationOrder; }

        T value() { return value; }

        /**
         * Reports whether the cleanup has run.
         */
        boolean cleanedForContract() { return cleaned.get(); }
    }

    /**
     * Handle for one pin on an epoch; reads go through the epoch, and close releases the pin.
     */
    static final class EpochPin<T> implements AutoCloseable {
        private final Epoch<T> epoch;
        private final AtomicBoolean closed = new AtomicBoolean();

        private EpochPin(Epoch<T> epoch) {
            this.epoch = Objects.requireNonNull(epoch, "pinned epoch");
        }

        T value() { return epoch.value(); }

        long loadGeneration() { return epoch.loadGeneration(); }

        String semanticRoot() { return epoch.semanticRoot(); }

        long publicationOrder() { return epoch.publicationOrder(); }

        @Override
        public void close() {
            // Only the first close releases, so closing twice cannot underflow the count.
            if (closed.compareAndSet(false, true)) {
                epoch.release();
            }
        }
    }

    /**
     * Outcome categories of a capture; the factories below attach a policy only to READY.
     */
    enum Status { READY, DEFERRED_WAITING_FOR_LEVELS, NOT_APPLICABLE, RESOURCE_UNKNOWN, INVALID }

    /**
     * Detail for the non-ready outcomes; READY, DEFERRED_WAITING_FOR_LEVELS and NOT_APPLICABLE use
     * NONE.
     */
    enum Reason {
        NONE,
        MALFORMED_REQUEST,
        NO_ACTIVE_SESSION,
        WRONG_CAPTURE_THREAD,
        WRONG_SERVER,
        DIMENSION_LIMIT,
        WRONG_LEVEL_REGISTRATION,
        SOURCE_FAILURE,
        DIMENSION_CLAIM_REJECTED,
        DIMENSION_CLAIM_UNAVAILABLE,
        GENERATION_DRIFT,
        STALE_GENERATION,
        FOREIGN_LEASE,
        GENERATOR_BINDING_INCOMPLETE,
        WRONG_GENERATOR,
        PACK_LOCK_UNAVAILABLE,
        SESSION_FROZEN,
        SESSION_DRIFT,
        POLICY_CONFLICT
    }

    /** Outcome of a capture or publication attempt. */
    record CaptureSummary(
            Status status,
            Reason reason,
            String detail,
            Optional<V10PilotRegionPolicy.Ready> policy) {
        /**
         * Each factory pairs a status with its reason; only ready takes a policy, and Optional.of
         * throws if it is null.
         */
        private static CaptureSummary ready(V10PilotRegionPolicy.Ready policy, String detail) {
            return new CaptureSummary(Status.READY, Reason.NONE, detail, Optional.of(policy));
        }

        private static CaptureSummary deferred(String detail) {
            return new CaptureSummary(Status.DEFERRED_WAITING_FOR_LEVELS, Reason.NONE, detail, Optional.empty());
        }

        private static CaptureSummary notApplicable(String detail) {
            return new CaptureSummary(Status.NOT_APPLICABLE, Reason.NONE, detail, Optional.empty());
        }

        private static CaptureSummary resourceUnknown(Reason reason, String detail) {
            return new CaptureSummary(Status.RESOURCE_UNKNOWN, reason, detail, Optional.empty());
        }

        private static CaptureSummary invalid(Reason reason, String detail) {
            return new CaptureSummary(Status.INVALID, reason, detail, Optional.empty());
        }
    }
}
