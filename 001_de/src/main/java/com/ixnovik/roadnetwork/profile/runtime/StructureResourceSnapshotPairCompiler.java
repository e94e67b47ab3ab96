/*
 * Combines the two listener statuses into one result, checking in a fixed order. Any failure wins
 * over a reload in progress, which wins over not loaded. Then the generations must match, and
 * every connection's template must exist. Only when all checks pass does it return READY with both
 * snapshots.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;

import java.util.Optional;

/**
 * Pairs the profile and template statuses. The pair is READY only when both listeners are ready
 * from the same reload and every template a profile names exists.
 */
public final class StructureResourceSnapshotPairCompiler {
    public StructureResourceSnapshotPairResult compile(
            StructureProfileReloadListener.Status profiles,
            ReusableStructureTemplateReloadListener.Status templates) {
        if ("FAILED".equals(profiles.state()) || "FAILED".equals(templates.state())) {
            // The two failure texts are joined as they are; one of them is empty when only one
            // listener failed.
            return StructureResourceSnapshotPairResult.unavailable(StructureResourceSnapshotPairResult.Outcome.FAILED,
                    profiles.failure() + templates.failure());
        }
        if ("RELOADING".equals(profiles.state()) || "RELOADING".equals(templates.state())) {
            return StructureResourceSnapshotPairResult.unavailable(
                    StructureResourceSnapshotPairResult.Outcome.RELOADING, "");
        }
        // Reached for NOT_LOADED, or for a READY state that carries no snapshot.
        if (!profiles.ready() || !templates.ready()) {
            return StructureResourceSnapshotPairResult.unavailable(
                    StructureResourceSnapshotPairResult.Outcome.NOT_LOADED, "");
        }
        // Both listeners begin a reload together, so their generations advance in step.
        if (profiles.generation() != templates.generation()) {
            return StructureResourceSnapshotPairResult.unavailable(
                    StructureResourceSnapshotPairResult.Outcome.GENERATION_MISMATCH,
                    profiles.generation() + "!=" + templates.generation());
        }
        // Cannot be empty here, since both statuses passed ready().
        VerifiedStructureProfileSnapshot profileSnapshot = profiles.snapshot().orElseThrow();
        VerifiedReusableStructureTemplateSnapshot templateSnapshot = templates.snapshot().orElseThrow();
        // The first missing template ends the check; when several are missing, the map's
        // unspecified iteration order decides which one is reported.
        for (VerifiedStructureProfileSnapshot.Profile profile : profileSnapshot.profiles().values()) {
            for (VerifiedStructureProfileSnapshot.Connection connection : profile.connections()) {
                if (templateSnapshot.template(connection.template()).isEmpty()) {
                    return StructureResourceSnapshotPairResult.unavailable(
                            StructureResourceSnapshotPairResult.Outcome.MISSING_TEMPLATE,
                            profile.structureId() + " -> " + connection.template());
                }
            }
        }
        return new StructureResourceSnapshotPairResult(StructureResourceSnapshotPairResult.Outcome.READY,
                Optional.of(profileSnapshot), Optional.of(templateSnapshot), "");
    }
}
