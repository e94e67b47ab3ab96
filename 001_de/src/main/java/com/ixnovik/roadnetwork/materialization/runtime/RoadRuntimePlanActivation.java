/*
 * Admits a committed road plan to a running level and makes it the current binding for that
 * level's dimension. activate first requires the manifest's world seed and dimension to equal the
 * level's. It then binds through the shared RoadRuntimePlanBinding, passes the same request to the
 * production revision assembler, and logs the plan root with its slice count. activateNative first
 * registers each reopened chunk demand with the structure target registry and then runs the same
 * activation. Both return empty for a null level or request and for a refused plan.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Turns a committed road plan into the level's current binding. A plan made for another world seed
 * or dimension is refused.
 */
public final class RoadRuntimePlanActivation {
    private static final Logger LOGGER = LogUtils.getLogger();

    private RoadRuntimePlanActivation() {
    }

    /** A committed plan with the cities data it was made against. */
    public record Request(
            VerifiedRoadPlanBundle bundle,
            String citiesIndexRootSha256,
            List<VerifiedFlatGatewayProfile> cityGateways,
            Map<VerifiedFlatGatewayProfile, CityRoadGatewayContractV1> contracts,
            Map<ChunkKey, PreparedChunkWorkPackage.ProtectionMask> protectionMasks,
            boolean citySideReady
    ) {
        /**
         * The bundle and cities root must be present. The collections are kept as unmodifiable
         * copies, so later changes to the caller's list or maps never reach the binding. The
         * copies reject null collections and null elements.
         */
        public Request {
            Objects.requireNonNull(bundle, "bundle");
            Objects.requireNonNull(citiesIndexRootSha256, "citiesIndexRootSha256");
            cityGateways = List.copyOf(cityGateways);
            contracts = Map.copyOf(contracts);
            protectionMasks = Map.copyOf(protectionMasks);
        }
    }

    /** A committed plan together with the native demand each chunk reopens to. */
    public record NativeRequest(Request request, List<ReopenedNativeCurrentChunkDemand> demands) {
        public NativeRequest {
            Objects.requireNonNull(request, "request");
            demands = List.copyOf(demands);
        }
    }

    /**
     * Returns the binding that is now current for the level's dimension, or empty when nothing was
     * bound.
     */
    public static Optional<RoadRuntimePlanBinding.Binding> activate(ServerLevel level, Request request) {
        if (level == null || request == null) {
            return Optional.empty();
        }
        VerifiedRoadPlanBundle.Manifest manifest = request.bundle().manifest();
        String dimension = level.dimension().identifier().toString();
        // Both must match. A plan with manifest seed 42 offered to a level with seed 43 is logged
        // and refused before any state changes, and so is a plan for another dimension.
        if (manifest.worldSeed() != level.getSeed() || !dimension.equals(manifest.dimension())) {
            LOGGER.warn("DTC Road Network plan for {} (seed {}) refused in {}", manifest.dimension(),
                    manifest.worldSeed(), dimension);
            return Optional.empty();
        }
        // Binding replaces any earlier binding of the same dimension, so the previous plan's
        // binding fails requireCurrent from here on.
        RoadRuntimePlanBinding.Binding binding = RoadRuntimePlanBinding.INSTANCE.bind(level,
                new RoadRuntimePlanBinding.Binding(level.getServer(), level.dimension(), request.bundle(),
                        new RoadRuntimePlanBinding.CitiesIndex(request.citiesIndexRootSha256()),
                        request.cityGateways(), request.contracts(), request.protectionMasks(),
                        request.citySideReady()));
        // Runs only after the binding is in place, and receives the same request.
        ProductionCurrentRoadPlanRevisionAssembler.INSTANCE.commit(level, request);
        LOGGER.info("DTC Road Network plan {} bound to {} ({} chunk slices)",
                request.bundle().chunkArchive().planRootSha256(), dimension,
                request.bundle().chunkArchive().slices().size());
        return Optional.of(binding);
    }

    /** Registers the native demands first, so the chunks reopen to them, then activates the plan. */
    public static Optional<RoadRuntimePlanBinding.Binding> activateNative(ServerLevel level, NativeRequest request) {
        if (level == null || request == null) {
            return Optional.empty();
        }
        // Demands are registered before activation, in the order they were given.
        for (ReopenedNativeCurrentChunkDemand demand : request.demands()) {
            CurrentChunkStructureTargetRegistry.INSTANCE.register(level, demand);
        }
        return activate(level, request.request());
    }
}
