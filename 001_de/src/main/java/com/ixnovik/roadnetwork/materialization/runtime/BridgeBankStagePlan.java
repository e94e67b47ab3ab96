/*
 * Maps a slice's bridge-bank writes to staged phases and finds the chunks the bank touches. Each
 * bridge-bank write's WritePhase picks its phase. The result is at most one group per slice,
 * holding those claims and the spanned chunks, which the live barrier later requires to be loaded.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Splits a slice's bridge-bank writes into staged phases: the foundation below the bank first, then
 * the abutment cut, then the deck. The clearance above the road and the rest of the slice
 * (REMAINDER) come last and run once per slice; REMAINDER is last, so the slice counts as applied
 * only once the clearance stands.
 */
final class BridgeBankStagePlan {
    /**
     * Callers step through phases by this list, not by enum order; Phase declares REMAINDER before
     * CLEARANCE, but this list runs CLEARANCE first.
     */
    static final List<Phase> EXECUTION_ORDER =
            List.of(Phase.FOUNDATION, Phase.ABUTMENT, Phase.DECK, Phase.CLEARANCE, Phase.REMAINDER);

    private BridgeBankStagePlan() {
    }

    enum Phase {
        FOUNDATION,
        ABUTMENT,
        DECK,
        REMAINDER,
        CLEARANCE
    }

    record Claim(PreparedBlockWrite write, Phase phase) {
        Claim {
            Objects.requireNonNull(write, "write");
            Objects.requireNonNull(phase, "phase");
        }
    }

    /** One bank: its claims in this chunk and every chunk the bank reaches into. */
    record Group(String groupId, List<Claim> localClaims, Set<ChunkKey> spannedChunks) {
        Group {
            Objects.requireNonNull(groupId, "groupId");
            localClaims = List.copyOf(localClaims);
            spannedChunks = Set.copyOf(spannedChunks);
        }

        /**
         * Filters the stored claims on each call and keeps their order; a phase with no claims
         * gives an empty list.
         */
        List<Claim> claims(Phase phase) {
            return localClaims.stream().filter(claim -> claim.phase() == phase).toList();
        }
    }

    /**
     * The slice's bridge bank as one group, or no group when the slice has no bridge-bank writes.
     * The bank spans this chunk and each neighbouring chunk whose slice has bridge-bank writes too.
     */
    static List<Group> derive(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
                              PreparedChunkWorkPackage work) throws IOException {
        PreparedChunkSlice slice = work.slice();
        List<Claim> claims = new ArrayList<>();
        for (PreparedBlockWrite write : slice.writes()) {
            if (write.bridgeBank()) {
                // SUPPORT writes become FOUNDATION, EXCAVATE writes become ABUTMENT and SURFACE
                // writes become DECK; writes that are not bridge-bank writes get no claim.
                claims.add(new Claim(write, switch (write.phase()) {
                    case SUPPORT -> Phase.FOUNDATION;
                    case EXCAVATE -> Phase.ABUTMENT;
                    case SURFACE -> Phase.DECK;
                }));
            }
        }
        // With no bridge-bank writes there is no group, so no neighbour lookup is done.
        if (claims.isEmpty()) {
            return List.of();
        }
        Set<ChunkKey> spanned = new LinkedHashSet<>();
        spanned.add(slice.chunk());
        // Scans the 3 by 3 block of chunks around the slice. dx = dz = 0 is the slice's own chunk,
        // already added, and the linked set drops the repeat while keeping insertion order. A
        // neighbour counts only when the chunk archive has a slice for it with at least one
        // bridge-bank write.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkKey neighbour = new ChunkKey(slice.chunk().x() + dx, slice.chunk().z() + dz);
                binding.bundle().chunkArchive().slice(neighbour)
                        .filter(other -> other.writes().stream().anyMatch(PreparedBlockWrite::bridgeBank))
                        .ifPresent(other -> spanned.add(neighbour));
            }
        }
        // The group id is built from the chunk key's string form, so each chunk yields one id.
        return List.of(new Group("bank@" + slice.chunk(), claims, spanned));
    }
}
