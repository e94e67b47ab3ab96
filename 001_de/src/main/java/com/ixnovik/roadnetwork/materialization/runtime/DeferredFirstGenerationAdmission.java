/*
 * Holds the manifest root and generation context recorded when road work was claimed for a chunk.
 * It later tests whether a given bundle, context and slice are the ones the claim was made with.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.Objects;

/**
 * Road work is admitted to a chunk only in the generation that first produced it. The admission
 * names the plan (by manifest root) and the generation context it was claimed in.
 */
final class DeferredFirstGenerationAdmission {
    private final String manifestRootSha256;
    private final ChunkMaterializationContext context;

    DeferredFirstGenerationAdmission(String manifestRootSha256, ChunkMaterializationContext context) {
        this.manifestRootSha256 = Objects.requireNonNull(manifestRootSha256, "manifestRootSha256");
        this.context = Objects.requireNonNull(context, "context");
    }

    boolean claimedFor(VerifiedRoadPlanBundle bundle, ChunkMaterializationContext generationContext,
                       PreparedChunkSlice slice) {
        // Every condition must hold: a null bundle, another manifest root or seed, a different or
        // non-first-generation context, or a slice the context does not match all give false.
        return bundle != null
                && manifestRootSha256.equals(bundle.manifest().rootSha256())
                && context.equals(generationContext)
                && context.firstGeneration()
                && context.worldSeed() == bundle.manifest().worldSeed()
                && context.matches(slice);
    }
}
