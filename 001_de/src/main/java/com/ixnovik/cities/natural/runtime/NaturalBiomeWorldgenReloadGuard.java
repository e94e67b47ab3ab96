/*
 * Acts as a datapack reload listener that, in the prepare phase, computes the SHA-256 root of the
 * staged biome/worldgen data and throws if it is incompatible with the root persisted for the
 * bound natural-city state, so rejection happens before apply runs. Verification is skipped when
 * no server is present or the lifecycle status is not READY. Before comparing, prepare runs the
 * lifecycle's native-generation check and, unless the overworld generator is a DtcV4ChunkGenerator
 * requiring a city plan, loads legacy root compatibility from the staged resources. The static
 * methods hold the comparison logic and take an injected root factory and compatibility predicate.
 */
package com.ixnovik.cities.natural.runtime;

import de.calsator.neofab.Bruecke2;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Rejects root-changing datapack reloads during preparation, before they apply. */
public final class NaturalBiomeWorldgenReloadGuard extends SimplePreparableReloadListener<NaturalBiomeWorldgenReloadGuard.Verification> {
    /**
     * Matches exactly 64 lowercase hex characters; uppercase digests or ones with a prefix fail.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final Supplier<MinecraftServer> activeServer;
    private final NaturalCityPlanningLifecycle lifecycle;
    /**
     * The package-private constructor accepts another factory; the public one computes roots with
     * NaturalBiomeCandidateRoot.sha256.
     */
    private final CandidateRootFactory roots;

    public NaturalBiomeWorldgenReloadGuard(Supplier<MinecraftServer> activeServer, NaturalCityPlanningLifecycle lifecycle) {
        this(activeServer, lifecycle, (server, provider, resources) ->
                NaturalBiomeCandidateRoot.sha256(server, provider, resources));
    }

    NaturalBiomeWorldgenReloadGuard(
            Supplier<MinecraftServer> activeServer,
            NaturalCityPlanningLifecycle lifecycle,
            CandidateRootFactory roots
    ) {
        this.activeServer = Objects.requireNonNull(activeServer, "active server supplier");
        this.lifecycle = Objects.requireNonNull(lifecycle, "natural-city lifecycle");
        this.roots = Objects.requireNonNull(roots, "candidate-root factory");
    }

    @Override
    protected Verification prepare(ResourceManager resources, ProfilerFiller profiler) {
        Objects.requireNonNull(resources, "resource manager");
        Objects.requireNonNull(profiler, "profiler");
        var server = activeServer.get();
        // With no server there is no persisted root to compare, so the reload goes through
        // unchecked.
        if (server == null) {
            return Verification.skipped();
        }
        var result = lifecycle.requireBound(server);
        // Only a READY bound state carries a persisted root; any other status skips the check.
        if (result.status() != NaturalCityPlanningStatus.READY) {
            return Verification.skipped();
        }
        // The persisted root is read before any staged-data check, so a missing field fails first.
        var persistedRoot = result.requireField().biomeWorldgenRootSha256();
        // Any exception thrown here aborts prepare, and with it the reload, before a candidate
        // root is computed.
        lifecycle.verifyNativeGeneration(server, resources);
        // Both the type test and requiresCity Plan must hold; any other generator counts as non-V4
        // terrain.
        var v4TerrainActive = server.overworld().getChunkSource().getGenerator()
                instanceof DtcV4ChunkGenerator generator && generator.requiresCityPlan();
        if (!v4TerrainActive) {
            LegacyNaturalBiomeWorldgenRootCompatibility.load(resources);
        }
        // The lifecycle's compatibility predicate replaces plain equality, so an old and a new
        // root may be accepted as matching.
        return verifyCandidate(persistedRoot, server, Bruecke2.registryLookup(this), resources, roots,
                lifecycle.boundWorldgenRootCompatibility(server));
    }

    @Override
    protected void apply(Verification verification, ResourceManager resources, ProfilerFiller profiler) {
        // All rejection happened in prepare; the result is only null-checked here and nothing is
        // applied.
        Objects.requireNonNull(verification, "verification");
    }

    static void requireExactRoot(String persistedRoot, String candidateRoot) {
        requireCompatibleRoot(persistedRoot, candidateRoot, String::equals);
    }

    static void requireCompatibleRoot(
            String persistedRoot,
            String candidateRoot,
            BiPredicate<String, String> compatibility
    ) {
        // Both roots are checked for format before the predicate runs, so a predicate only ever
        // sees valid lowercase digests.
        var persisted = requireSha256(persistedRoot, "persisted");
        var candidate = requireSha256(candidateRoot, "staged reload candidate");
        // A null predicate throws only after both roots have passed the format check.
        if (!Objects.requireNonNull(compatibility, "root compatibility").test(persisted, candidate)) {
            throw new IllegalStateException("Datapack reload rejected before apply: staged biome/worldgen SHA-256 root "
                    + "differs from the persisted natural-city root; expected=" + persisted
                    + ", candidate=" + candidate);
        }
    }

    static Verification verifyCandidate(
            String persistedRoot,
            MinecraftServer server,
            HolderLookup.Provider provider,
            ResourceManager resources,
            CandidateRootFactory roots
    ) {
        // Exact-equality variant: any byte difference between the two digests rejects the reload.
        return verifyCandidate(persistedRoot, server, provider, resources, roots, String::equals);
    }

    static Verification verifyCandidate(
            String persistedRoot,
            MinecraftServer server,
            HolderLookup.Provider provider,
            ResourceManager resources,
            CandidateRootFactory roots,
            BiPredicate<String, String> compatibility
    ) {
        Objects.requireNonNull(resources, "candidate resource manager");
        Objects.requireNonNull(roots, "candidate-root factory");
        // Server and provider are passed to the factory without null checks of their own.
        var candidateRoot = roots.sha256(server, provider, resources);
        requireCompatibleRoot(persistedRoot, candidateRoot, compatibility);
        return Verification.verified(candidateRoot);
    }

    private static String requireSha256(String value, String label) {
        if (value == null || !SHA256.matcher(value).matches()) {
            throw new IllegalStateException(label + " biome/worldgen root is not a lowercase SHA-256 digest");
        }
        return value;
    }

    /**
     * Invariant: checked is true exactly when a root is present, so (true, null) and (false, root)
     * both throw.
     */
    record Verification(boolean checked, String rootSha256) {
        Verification {
            if (checked != (rootSha256 != null)) {
                throw new IllegalArgumentException("Exactly checked reload verifications carry a root");
            }
        }

        static Verification skipped() {
            return new Verification(false, null);
        }

        static Verification verified(String rootSha256) {
            return new Verification(true, rootSha256);
        }
    }

    @FunctionalInterface
    interface CandidateRootFactory {
        String sha256(
                MinecraftServer server,
                HolderLookup.Provider provider,
                ResourceManager resources
        );
    }
}
