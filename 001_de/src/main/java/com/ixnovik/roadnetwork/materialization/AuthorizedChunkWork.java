/*
 * authorize turns a slice's writes into writes with resolved materials and records the two root
 * hashes it was checked against. The two AuthorizedFor checks later confirm that the same bundle
 * and slice are still in hand by comparing every write in order and both roots.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.List;
import java.util.Objects;

/**
 * The resolved writes that a slice may perform, parallel to the slice's writes, bound to the slice
 * root and the archive preflight root it was authorized against.
 */
public record AuthorizedChunkWork(
        String sliceRootSha256,
        String archivePreflightRootSha256,
        List<ResolvedBlockWrite> writes,
        boolean surfaceClassified,
        boolean vehicleGeometryVerified
) {
    public AuthorizedChunkWork {
        Objects.requireNonNull(sliceRootSha256, "sliceRootSha256");
        Objects.requireNonNull(archivePreflightRootSha256, "archivePreflightRootSha256");
        writes = List.copyOf(writes);
    }

    /**
     * Resolves each slice write through the bundle's material palette. A write whose role has no
     * palette entry makes the whole authorization fail.
     */
    public static AuthorizedChunkWork authorize(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        // Order is kept, so resolved write i belongs to slice write i, which boundTo relies on.
        List<ResolvedBlockWrite> resolved = slice.writes().stream()
                .map(write -> new ResolvedBlockWrite(write, bundle.materialPalette().materialFor(write)))
                .toList();
        // surfaceClassified is always true when built here, while vehicleGeometryVerified copies
        // the slice's vehicleCapable flag.
        return new AuthorizedChunkWork(slice.rootSha256(), bundle.archivePreflight().rootSha256(),
                resolved, true, slice.vehicleCapable());
    }

    public boolean surfaceClassificationAuthorizedFor(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        return surfaceClassified && boundTo(bundle, slice);
    }

    public boolean vehicleGeometryAuthorizedFor(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        return vehicleGeometryVerified && boundTo(bundle, slice);
    }

    private boolean boundTo(VerifiedRoadPlanBundle bundle, PreparedChunkSlice slice) {
        // A null input or a different number of writes fails at once, before any write or hash is
        // compared.
        if (bundle == null || slice == null || writes.size() != slice.writes().size()) {
            return false;
        }
        for (int index = 0; index < writes.size(); index++) {
            // Record equality compares coordinates, phase, role and variant, so a slice with the
            // same writes in another order fails the check.
            if (!writes.get(index).write().equals(slice.writes().get(index))) {
                return false;
            }
        }
        // Both roots must also match, so an identical write list checked against a bundle whose
        // archive preflight root has changed is rejected.
        return sliceRootSha256.equals(slice.rootSha256())
                && archivePreflightRootSha256.equals(bundle.archivePreflight().rootSha256());
    }
}
