/*
 * Server reload listener that compiles the selected-pack manifest from the reload's resource
 * manager during preparation, then hands that result to a coordinator during apply to be staged
 * for one reload attempt. At construction it is bound to one ReloadableServerResources and to an
 * attempt created for exactly that owner. Prepared carries the resource manager forward so apply
 * can confirm both phases saw the same one; on a mismatch, an invalid stage is recorded instead.
 * The first staged result and the first tags observation are each held in an AtomicReference and
 * can be set only once, and callers read them back through appliedStage and tagsObservation.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.neofab.neoforge.resource.ListenerKey;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Server reload listener of the v9 runtime load/generation contour.
 *
 * <p>{@code prepare} compiles the selected-pack manifest; {@code apply} stages
 * it with the coordinator, or records an invalid stage when both phases did
 * not receive the same resource manager.
 */
final class V9RuntimeLoadGenerationReloadListener
        extends SimplePreparableReloadListener<
                V9RuntimeLoadGenerationReloadListener.Prepared> {
    /**
     * Registration key under a fixed namespace and path.
     */
    static final ListenerKey<V9RuntimeLoadGenerationReloadListener> KEY =
            ListenerKey.create(Identifier.fromNamespaceAndPath(
                    "b7_settlements", "v9_runtime_load_generation"));

    private final V9RuntimeLoadGenerationCoordinator coordinator;
    private final ReloadableServerResources ownerResources;
    private final V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt;
    /**
     * Empty until apply runs; until then, appliedStage() substitutes a coordinator-built
     * not-applied result.
     */
    private final AtomicReference<V9RuntimeLoadGenerationCoordinator.StageResult>
            appliedStage = new AtomicReference<>();
    /**
     * Set at most once, by observeTagsApplied.
     */
    private final AtomicReference<TagsObservation> tagsObservation =
            new AtomicReference<>();

    V9RuntimeLoadGenerationReloadListener(
            V9RuntimeLoadGenerationCoordinator coordinator,
            ReloadableServerResources ownerResources,
            V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt) {
        this.coordinator = Objects.requireNonNull(
                coordinator, "runtime load-generation coordinator");
        this.ownerResources = Objects.requireNonNull(
                ownerResources, "reloadable server resources owner");
        this.attempt = Objects.requireNonNull(
                attempt, "runtime reload attempt");
        // The check uses identity, not equality: the attempt must refer to the very same owner
        // object, so a listener cannot be paired with an attempt built for another reload.
        if (attempt.ownerResources() != ownerResources) {
            throw new IllegalArgumentException("reload attempt is not bound to "
                    + "the exact listener owner resources");
        }
    }

    @Override
    protected Prepared prepare(
            ResourceManager manager, ProfilerFiller profiler) {
        Objects.requireNonNull(manager, "reload resource manager");
        // The manager is kept alongside the compiled result so apply can check, by identity, that
        // it receives the same one.
        return new Prepared(manager,
                V9SelectedPackManifestCompiler.compile(manager));
    }

    @Override
    protected void apply(
            Prepared prepared, ResourceManager manager,
            ProfilerFiller profiler) {
        Objects.requireNonNull(prepared, "prepared selected-pack stage");
        Objects.requireNonNull(manager, "reload resource manager");
        V9RuntimeLoadGenerationCoordinator.StageResult candidate;
        // The compiled manifest is not staged when the managers differ, because it was read from a
        // different manager than the one apply received.
        if (prepared.resourceManager() != manager) {
            candidate = coordinator.invalidStage(attempt, this, manager,
                    "prepare/apply did not receive the exact same "
                            + "ResourceManager identity");
        } else {
            candidate = coordinator.stage(
                    attempt, this, manager, prepared.manifestResult());
        }
        // Only the first applied stage is kept; later applies cannot overwrite it.
        appliedStage.compareAndSet(null, candidate);
    }

    V9RuntimeLoadGenerationCoordinator coordinator() {
        return coordinator;
    }

    ReloadableServerResources ownerResources() {
        return ownerResources;
    }

    V9RuntimeLoadGenerationCoordinator.ReloadAttempt attempt() {
        return attempt;
    }

    V9RuntimeLoadGenerationCoordinator.StageResult appliedStage() {
        V9RuntimeLoadGenerationCoordinator.StageResult stage =
                appliedStage.get();
        // Reading before any apply does not return null. The coordinator supplies a not-applied
        // result for this attempt and listener instead, and that result is not stored.
        return stage == null
                ? coordinator.notAppliedStage(attempt, this) : stage;
    }

    boolean observeTagsApplied(RegistryAccess.Frozen registries) {
        Objects.requireNonNull(registries, "frozen tag-update registries");
        // Only the first call records an observation and returns true; later calls return false
        // and leave it unchanged. The stage captured is whatever appliedStage() gives at that
        // moment, so observing before apply records the not-applied result.
        return tagsObservation.compareAndSet(null, new TagsObservation(
                registries, appliedStage()));
    }

    TagsObservation tagsObservation() {
        // Null until observeTagsApplied has succeeded once.
        return tagsObservation.get();
    }

    /** Pairs the selected-pack result with the resource manager it was read from. */
    record Prepared(
            ResourceManager resourceManager,
            V9SelectedPackManifestCompiler.Result manifestResult) {
        Prepared {
            // Both components are mandatory, so apply can rely on a non-null manager and manifest
            // result.
            Objects.requireNonNull(resourceManager, "prepared resource manager");
            Objects.requireNonNull(
                    manifestResult, "compiler-issued manifest result");
        }
    }

    /**
     * Records the frozen registries seen when tags were applied, together with
     * the stage applied by this listener.
     */
    record TagsObservation(
            RegistryAccess.Frozen registries,
            V9RuntimeLoadGenerationCoordinator.StageResult stageResult) {
        TagsObservation {
            // A null stage is rejected here; appliedStage() supplies the coordinator's not-applied
            // result rather than passing along an empty reference.
            Objects.requireNonNull(registries, "observed frozen registries");
            Objects.requireNonNull(stageResult, "observed reload stage");
        }
    }
}
