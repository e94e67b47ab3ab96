/*
 * Keeps one road plan binding per dimension for a single running server and answers which binding
 * is current. Activation calls bind, which forgets every binding of an earlier server before
 * storing the new one. Readers call current, and a Binding proves it is still current with
 * requireCurrent, which compares by identity so that a replaced binding fails at once. revoke
 * clears everything when its server stops. The Binding also supplies what a chunk writer needs: a
 * chunk's work package and marker, the first external gateways, and their contracts. The map and
 * the server field are only touched inside synchronized methods.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The road plan bound to each level of the running server. A binding stays current until it is
 * replaced or the server is revoked; every write checks that its binding is still current.
 */
public final class RoadRuntimePlanBinding {
    public static final RoadRuntimePlanBinding INSTANCE = new RoadRuntimePlanBinding();

    /**
     * Keyed by dimension. It holds bindings of one server only, the one stored in the field below.
     */
    private final Map<ResourceKey<Level>, Binding> bindings = new HashMap<>();
    /**
     * Null before the first bind and after revoke, so current then returns empty for every level.
     */
    private MinecraftServer server;

    private RoadRuntimePlanBinding() {
    }

    /** The cities index the plan was made against, by its canonical root. */
    public record CitiesIndex(String canonicalRootSha256) {
        public CitiesIndex {
            Objects.requireNonNull(canonicalRootSha256, "canonicalRootSha256");
        }
    }

    /**
     * A plan bound to one level: the bundle, the cities index, the city gateways with the contracts
     * the cities side offered for them, and the protection mask of each chunk.
     */
    public static final class Binding {
        private final MinecraftServer server;
        private final ResourceKey<Level> dimension;
        private final VerifiedRoadPlanBundle bundle;
        private final CitiesIndex index;
        private final List<VerifiedFlatGatewayProfile> cityGateways;
        private final Map<VerifiedFlatGatewayProfile, CityRoadGatewayContractV1> contracts;
        private final Map<ChunkKey, PreparedChunkWorkPackage.ProtectionMask> protectionMasks;
        private final boolean ready;

        /**
         * Package-private, so bindings are only made inside this package. The collections are kept
         * as unmodifiable copies.
         */
        Binding(MinecraftServer server, ResourceKey<Level> dimension, VerifiedRoadPlanBundle bundle, CitiesIndex index,
                List<VerifiedFlatGatewayProfile> cityGateways,
                Map<VerifiedFlatGatewayProfile, CityRoadGatewayContractV1> contracts,
                Map<ChunkKey, PreparedChunkWorkPackage.ProtectionMask> protectionMasks, boolean ready) {
            this.server = Objects.requireNonNull(server, "server");
            this.dimension = Objects.requireNonNull(dimension, "dimension");
            this.bundle = Objects.requireNonNull(bundle, "bundle");
            this.index = Objects.requireNonNull(index, "index");
            this.cityGateways = List.copyOf(cityGateways);
            this.contracts = Map.copyOf(contracts);
            this.protectionMasks = Map.copyOf(protectionMasks);
            this.ready = ready;
        }

        public VerifiedRoadPlanBundle bundle() {
            return bundle;
        }

        public CitiesIndex index() {
            return index;
        }

        public List<VerifiedFlatGatewayProfile> cityGateways() {
            return cityGateways;
        }

        /** Whether the cities side declared its gateways ready when the plan was activated. */
        public boolean ready() {
            return ready;
        }

        /**
         * Filters the gateways in list order. A chunk without first external gateways yields an
         * empty list.
         */
        public List<VerifiedFlatGatewayProfile> firstExternalProfilesIn(ChunkKey chunk) {
            return cityGateways.stream()
                    .filter(profile -> profile.firstExternal() && profile.chunk().equals(chunk))
                    .toList();
        }

        /**
         * Looked up by the profile's own equality. Empty when no contract was supplied for that
         * profile.
         */
        public Optional<CityRoadGatewayContractV1> exactContract(VerifiedFlatGatewayProfile profile) {
            return Optional.ofNullable(contracts.get(profile));
        }

        /** True while this binding is the one bound to the level's dimension on the level's server. */
        public boolean requireCurrent(ServerLevel level) {
            // Compares by identity. It returns false for a separately bound binding of the same
            // dimension, for a binding from another server, and for any binding after revoke.
            return level != null && level.getServer() == server && INSTANCE.current(level).orElse(null) == this;
        }

        /** The slice and protection mask of a chunk, when the plan has road work there. */
        Optional<PreparedChunkWorkPackage> workPackage(ChunkKey chunk) {
            // Both parts are required. A chunk with a slice but no protection mask, or a mask but
            // no slice, has no work package.
            Optional<PreparedChunkSlice> slice = bundle.chunkArchive().slice(chunk);
            PreparedChunkWorkPackage.ProtectionMask mask = protectionMasks.get(chunk);
            if (slice.isEmpty() || mask == null) {
                return Optional.empty();
            }
            return Optional.of(new PreparedChunkWorkPackage(slice.get(), mask));
        }

        /** The marker a chunk carries for this plan's slice. */
        DeferredCurrentChunkMarkerCodec.Marker markerFor(PreparedChunkSlice slice) {
            // The marker ties the chunk to the world identity, cities index, whole plan and slice
            // roots, so a change in any of these roots yields a different marker.
            return new DeferredCurrentChunkMarkerCodec.Marker(
                    slice.dimension(), slice.chunk().x(), slice.chunk().z(),
                    bundle.manifest().worldIdentityRootSha256(),
                    index.canonicalRootSha256(),
                    bundle.chunkArchive().planRootSha256(),
                    slice.rootSha256());
        }

        ResourceKey<Level> dimension() {
            return dimension;
        }
    }

    synchronized Binding bind(ServerLevel level, Binding binding) {
        // A level from a new server drops every binding of the old server before the new binding
        // is stored.
        if (server != null && server != level.getServer()) {
            bindings.clear();
        }
        server = level.getServer();
        // Replaces any binding of the same dimension, and the old binding then fails
        // requireCurrent.
        bindings.put(level.dimension(), binding);
        return binding;
    }

    public synchronized Optional<Binding> current(ServerLevel level) {
        if (level == null || server != level.getServer()) {
            return Optional.empty();
        }
        return Optional.ofNullable(bindings.get(level.dimension()));
    }

    /** Drops every binding of the server; its chunks are never written again through them. */
    public synchronized void revoke(MinecraftServer stopped) {
        // A stop of any other server leaves the bindings untouched.
        if (server == stopped) {
            bindings.clear();
            server = null;
        }
    }
}
