/*
 * Carries the outcome of pairing the two snapshots together with a detail text. The constructor
 * ties READY to having both snapshots present.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;

import java.util.Optional;

/**
 * The two structure snapshots taken together. Both are present only when the outcome is READY.
 */
public record StructureResourceSnapshotPairResult(
        Outcome outcome,
        Optional<VerifiedStructureProfileSnapshot> profiles,
        Optional<VerifiedReusableStructureTemplateSnapshot> templates,
        String detail
) {
    public StructureResourceSnapshotPairResult {
        // For example, READY with only profiles present gives true != false and throws. A
        // non-READY outcome throws only when both snapshots are present.
        if ((outcome == Outcome.READY) != (profiles.isPresent() && templates.isPresent())) {
            throw new IllegalArgumentException("READY pairs carry both snapshots, others none");
        }
    }

    public enum Outcome {
        READY,
        NOT_LOADED,
        RELOADING,
        FAILED,
        GENERATION_MISMATCH,
        MISSING_TEMPLATE
    }

    static StructureResourceSnapshotPairResult unavailable(Outcome outcome, String detail) {
        // Every non-READY result from the compiler goes through here with both snapshots empty.
        return new StructureResourceSnapshotPairResult(outcome, Optional.empty(), Optional.empty(), detail);
    }
}
