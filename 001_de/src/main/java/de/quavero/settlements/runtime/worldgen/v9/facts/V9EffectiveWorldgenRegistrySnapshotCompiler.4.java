/*
 * Defines the outcome types for compiling an effective worldgen registry snapshot. A sealed
 * CanonicalResult has three states: ready, resource-unknown and invalid. Only the ready state
 * carries evidence, and it reports a NONE reason. The other two states carry a failure reason and
 * a detail string. CanonicalProblem and AliasGraphFailure are checked exceptions that carry a
 * Reason as they unwind; CanonicalProblem's unknown flag separates a resource or authority gap
 * from malformed input.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9BoundedCanonicalOps.Node;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Computed once during class initialization, so an exception thrown by
     * computeStaticEncoderManifestRoot surfaces as a class-initialization error on first use of
     * the class.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT = computeStaticEncoderManifestRoot();

    /**
     * The canonical constructor lets resolvedTerminalId differ from toId; under record equality,
     * AliasDocument("a", "b") equals new AliasDocument("a", "b", "b").
     */
    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        // A direct alias resolves to its own target.
        AliasDocument(String fromId, String toId) {
            this(fromId, toId, toId);
        }
    }

    private static final class AliasGraphFailure extends Exception {
        private final Reason reason;

        private AliasGraphFailure(Reason reason, String message) {
            super(message);
            // A null reason fails here with a NullPointerException naming the field, so every
            // constructed failure holds a reason.
            this.reason = Objects.requireNonNull(reason, "alias failure reason");
        }
    }

    /**
     * Besides ACCEPTED, each constant names a resource-unknown cause: memory, work or overflow.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    static final class CanonicalInvalid implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(Reason reason, String detail) {
            // Both failure result states pass their reason and detail through requireFailureReason
            // and boundedDetail.
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.INVALID;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    // Validation failure; "unknown" marks a resource/authority gap rather than malformed input.
    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

        private CanonicalProblem(Reason reason, boolean unknown, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
            this.unknown = unknown;
        }

        /**
         * These two factories are the only callers of the constructor, and each fixes the unknown
         * flag.
         */
        private static CanonicalProblem invalid(Reason reason, String message) {
            return new CanonicalProblem(reason, false, message);
        }

        private static CanonicalProblem unknown(Reason reason, String message) {
            return new CanonicalProblem(reason, true, message);
        }
    }

    static final class CanonicalReady implements CanonicalResult {
        private final CanonicalEvidence evidence;

        private CanonicalReady(CanonicalEvidence evidence) {
            this.evidence = evidence;
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.READY;
        }

        @Override
        public Reason reason() {
            // The ready state always reports Reason.NONE and an empty detail, so a caller can
            // branch on status alone.
            return Reason.NONE;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.of(evidence);
        }

        @Override
        public String detail() {
            return "";
        }
    }

    static final class CanonicalResourceUnknown implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public CanonicalStatus status() {
            return CanonicalStatus.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Sealing limits implementations to the three listed classes, so a switch over CanonicalResult
     * can be exhaustive without a default branch.
     */
    sealed interface CanonicalResult permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }
}
