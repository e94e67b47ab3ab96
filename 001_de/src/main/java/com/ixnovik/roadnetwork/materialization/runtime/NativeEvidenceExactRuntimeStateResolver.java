/*
 * Turns a plan material string into the game's block state for it, as a list that is empty or
 * holds exactly one default state. Callers such as the purpose gate treat any size other than one
 * as unresolved. The resolver stays tied to the evidence it was built with, and re-checks that
 * evidence's active flag on every call. Once that evidence goes inactive, every lookup comes back
 * empty.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Resolves a plan material (a block id) to the exact block state the game has registered for it.
 * An unknown or malformed id resolves to nothing, so no write can use it. Resolution is tied to the
 * evidence scope it was made for.
 */
final class NativeEvidenceExactRuntimeStateResolver {
    private final ScopedVerifiedNativeChunkEvidence nativeEvidence;

    /**
     * The ownership, work and authorized-work arguments are only null-checked; the construction
     * fails if any of them is missing.
     */
    NativeEvidenceExactRuntimeStateResolver(ScopedVerifiedNativeChunkEvidence nativeEvidence,
                                            CurrentChunkOwnershipEvidenceGate.Result ownership,
                                            PreparedChunkWorkPackage work,
                                            AuthorizedChunkWork authorizedWork,
                                            ReopenedNativeCurrentChunkDemand nativeDemand) {
        this.nativeEvidence = Objects.requireNonNull(nativeEvidence, "nativeEvidence");
        Objects.requireNonNull(ownership, "ownership");
        Objects.requireNonNull(work, "work");
        Objects.requireNonNull(authorizedWork, "authorizedWork");
    }

    List<AuthorizedCurrentChunkPatchAdapter.ExactState> replacement(String material) {
        // A null material or inactive evidence yields an empty list rather than throwing.
        if (material == null || !nativeEvidence.active()) {
            return List.of();
        }
        Identifier id = Identifier.tryParse(material);
        if (id == null) {
            return List.of();
        }
        // Only the block's default state is returned, so a material string never selects
        // block-state properties.
        return BuiltInRegistries.BLOCK.getOptional(id)
                .map(block -> List.of(new AuthorizedCurrentChunkPatchAdapter.ExactState(block.defaultBlockState())))
                .orElse(List.of());
    }
}
