/*
 * Declares the result, document and observation types used to compile an effective worldgen
 * registry snapshot. A compile outcome is a Result with status READY, RESOURCE_UNKNOWN or INVALID.
 * The two failure classes here carry a validated reason and a bounded detail and never carry
 * evidence, while Evidence bundles a SHA-256 root with the semantic view, capability and receipt.
 * The document records copy their lists when they are built, so later changes to a caller's list
 * don't reach them. The observation records keep the exact live objects seen during capture, and
 * TagObservation compares them by reference to detect drift, reporting problems through two
 * checked exceptions that each carry a validated reason.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.registries.RegistryManager;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    /**
     * Each Result implementation returns one fixed value from status(), so a status identifies
     * which kind of result it is.
     */
    enum Status { READY, RESOURCE_UNKNOWN, INVALID }

    /**
     * Reports a resource that could not be resolved, as opposed to malformed input; the
     * constructor runs the reason through requireFailureReason, so an unacceptable reason stops
     * the object from being built.
     */
    static final class ResourceUnknown implements Result {
        private final Reason reason;
        private final String detail;
        private ResourceUnknown(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }
        @Override public Status status() { return Status.RESOURCE_UNKNOWN; }
        @Override public Reason reason() { return reason; }
        /**
         * Failure results always return an empty Optional here, so callers must check status() or
         * the Optional before using evidence.
         */
        @Override public Optional<Evidence> evidence() { return Optional.empty(); }
        @Override public String detail() { return detail; }
    }

    /**
     * Same shape as ResourceUnknown, but it reports INVALID; the reason and detail checks are
     * identical.
     */
    static final class Invalid implements Result {
        private final Reason reason;
        private final String detail;
        private Invalid(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }
        @Override public Status status() { return Status.INVALID; }
        @Override public Reason reason() { return reason; }
        @Override public Optional<Evidence> evidence() { return Optional.empty(); }
        @Override public String detail() { return detail; }
    }

    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();
        Reason reason();
        Optional<Evidence> evidence();
        String detail();
    }

    static final class Evidence {
        private final String registrySnapshotRoot;
        private final SemanticView semanticView;
        private final Capability capability;
        private final Receipt receipt;
        private Evidence(String registrySnapshotRoot, SemanticView semanticView, Capability capability, Receipt receipt) {
            // The root must pass requireSha256 and the other three parts must be non-null, so an
            // Evidence instance only exists with all four present.
            this.registrySnapshotRoot = V9EffectiveWorldgenRegistrySnapshotCompiler.requireSha256(registrySnapshotRoot);
            this.semanticView = Objects.requireNonNull(semanticView, "immutable registry semantic view");
            this.capability = Objects.requireNonNull(capability, "registry capability");
            this.receipt = Objects.requireNonNull(receipt, "registry receipt");
        }
        String registrySnapshotRoot() { return registrySnapshotRoot; }
        SemanticView semanticView() { return semanticView; }
        Capability capability() { return capability; }
        Receipt receipt() { return receipt; }
    }

    record SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries,
            int declaredReferencedRegistryCount, List<String> referencedRegistryIds) {
        /**
         * Shorthand for a snapshot with no referenced registries: it passes a declared count of
         * zero and an empty id list.
         */
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }
        SnapshotDocument {
            // A null list is kept as null rather than turned into an empty list. A non-null list
            // becomes an unmodifiable copy, and List.copyOf throws NullPointerException if any
            // element is null.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER, INDEPENDENT_ALIAS_ISSUER, RESOLVED_TAGS, REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS, POST_FINISH_CURRENT_GENERATION
    }

    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");
        private final String revisionHash;
        /**
         * Each constant's hash is the SHA-256 text of its contract string, computed once when the
         * enum initializes, so editing a contract string changes its revision hash.
         */
        StaticEncoderKind(String contract) { revisionHash = V9EffectiveWorldgenRegistrySnapshotCompiler.sha256Text(contract); }
        String revisionHash() { return revisionHash; }
    }

    record ValueDocument(String stableId, int numericalId, String codecRoot,
            Optional<String> effectiveModifierRoot, String implementationClassName) {
        /**
         * The implementation class defaults to "contract.Value", which still has to pass
         * validImplementationClassName in the compact constructor.
         */
        ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }
        ValueDocument {
            // An empty Optional stays empty, a present root must pass requireSha256, and a null
            // Optional is left as null.
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }
    }

    record TagDocument(String tagId, int declaredMemberCount, List<String> orderedMemberIds) {
        TagDocument {
            // Null stays null, and a non-null list is copied so the member order recorded here
            // cannot change afterwards.
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation {
            // Only the root is required to be non-null; the identity object is not checked.
            root = Objects.requireNonNull(root, "effective modifier root");
        }
    }

    private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            // List.copyOf throws NullPointerException for a null list or a null element, and the
            // stored list cannot be modified.
            documents = List.copyOf(documents);
        }
    }

    private record TagObservation(HolderSet.Named<?> exactTag, TagKey<?> exactKey, List<Object> exactHolders,
            TagDocument document) {
        // The live tag must be the same object, with the same key and the same holders in the same order.
        private void validateExact(HolderSet.Named<?> named) throws StructuralFailure {
            // Uses reference comparison rather than equals, so an equal but newly created tag or
            // key still counts as drift. Checking the size first keeps the loop below from reading
            // past the end of exactHolders.
            if (named != exactTag || named.key() != exactKey || named.size() != exactHolders.size()) {
                throw drift("resolved tag identity changed during capture");
            }
            int index = 0;
            // Walks the live holders in iteration order and compares each one by position. For
            // example, a capture of [a, b] against a live tag of [b, a] fails at index 0.
            for (Holder<?> holder : named) {
                if (holder != exactHolders.get(index++)) {
                    throw drift("resolved tag holder order changed during capture");
                }
            }
        }
    }

    /**
     * Checked exception for a source that cannot be resolved during capture; the static source
     * factory only forwards to the constructor.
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
        private Reason reason() { return reason; }
    }

    /**
     * Checked exception for structural problems such as drift during capture; like UnknownFailure,
     * it checks its reason through requireFailureReason.
     */
    private static final class StructuralFailure extends Exception {
        private final Reason reason;
        private StructuralFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }
        private Reason reason() { return reason; }
    }

}
