/*
 * Models the outcome of compiling an effective worldgen registry snapshot. A sealed result type
 * reports one of three statuses, and an Invalid result carries a checked failure reason and a
 * bounded detail string but no evidence. Checked exception types carry a failure reason out of
 * compilation steps. An ordered phase enum, a diagnostic marker, a data-map document record and an
 * evidence holder describe what was captured.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    /**
     * Each Result reports exactly one of these; an Invalid result always reports INVALID.
     */
    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Sealed to exactly three implementations, so a switch over Result can be exhaustive without a
     * default branch.
     */
    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();

        Reason reason();

        /**
         * Empty when there is nothing to prove; Invalid always returns empty here.
         */
        Optional<Evidence> evidence();

        String detail();
    }

    /**
     * The constructor is private, so only the enclosing class creates these, and both values are
     * checked or bounded once at construction.
     */
    static final class Invalid implements Result {
        private final Reason reason;
        private final String detail;

        private Invalid(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public Status status() {
            return Status.INVALID;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<Evidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Checked so callers must handle it; the unknown flag records which factory built it, true
     * from unknown(...) and false from invalid(...).
     */
    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

        private CanonicalProblem(Reason reason, boolean unknown, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
            this.unknown = unknown;
        }

        private static CanonicalProblem invalid(Reason reason, String message) {
            return new CanonicalProblem(reason, false, message);
        }

        private static CanonicalProblem unknown(Reason reason, String message) {
            return new CanonicalProblem(reason, true, message);
        }
    }

    /**
     * Built only through the source factory or the private constructor, both of which pass the
     * reason through requireFailureReason.
     */
    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }

    /**
     * Has no factory, so it is created with the private constructor inside the enclosing class.
     */
    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() {
            return reason;
        }
    }

    /**
     * Constants run in declaration order from COMPILATION_START to COMPILATION_COMPLETE, so
     * ordinal() follows that sequence.
     */
    enum CapturePhase {
        COMPILATION_START,
        DATA_PACK_DESCRIPTOR_DISCOVERY,
        DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC,
        EFFECTIVE_BIOME_MODIFIER,
        EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE,
        ALIAS_JOURNAL_CAPTURE,
        DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC,
        STATIC_REGISTRY_DISCOVERY,
        STATIC_VALUE_ENCODING,
        CANONICALIZATION,
        EXACT_SOURCE_REVALIDATION,
        COMPILATION_COMPLETE
    }

    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic {
            // The null check runs before boundedDetail, so a null marker fails with a
            // NullPointerException naming the stable diagnostic marker.
            stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
        }
    }

    record DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent, int declaredValueCount,
                           List<DataMapValueDocument> values) {
        DataMapDocument {
            // A null list stays null rather than becoming empty. A non-null list is copied into an
            // unmodifiable one, and List.copyOf rejects null elements. declaredValueCount is not
            // compared with the list size here.
            values = values == null ? null : List.copyOf(values);
        }
    }

    /**
     * Each of the four parts must be present: the root must pass requireSha256 and the other three
     * are rejected when null, so an Evidence is never partly filled.
     */
    static final class Evidence {
        private final String registrySnapshotRoot;
        private final SemanticView semanticView;
        private final Capability capability;
        private final Receipt receipt;

        private Evidence(String registrySnapshotRoot, SemanticView semanticView, Capability capability,
                Receipt receipt) {
            this.registrySnapshotRoot = requireSha256(registrySnapshotRoot);
            this.semanticView = Objects.requireNonNull(semanticView, "immutable registry semantic view");
            this.capability = Objects.requireNonNull(capability, "registry capability");
            this.receipt = Objects.requireNonNull(receipt, "registry receipt");
        }

        String registrySnapshotRoot() {
            return registrySnapshotRoot;
        }

        SemanticView semanticView() {
            return semanticView;
        }

        Capability capability() {
            return capability;
        }

        Receipt receipt() {
            return receipt;
        }
    }
}
