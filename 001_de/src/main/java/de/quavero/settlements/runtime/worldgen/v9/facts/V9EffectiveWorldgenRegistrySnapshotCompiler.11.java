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

    enum Status { READY, RESOURCE_UNKNOWN, INVALID }

    /**
     * Failure results never carry evidence. The reason must pass requireFailureReason and the
     * detail is passed through boundedDetail.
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
        @Override public Optional<Evidence> evidence() { return Optional.empty(); }
        @Override public String detail() { return detail; }
    }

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

    /**
     * Only these three result types exist, so a switch over them covers every case.
     */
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
            // The root must pass requireSha256, or the evidence cannot be built.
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

    static final class SemanticView {
        private final SnapshotDocument document;
        private SemanticView(SnapshotDocument document) {
            this.document = Objects.requireNonNull(document, "immutable registry document");
        }
        boolean containsRegistry(String registryId) { return registry(registryId).isPresent(); }
        /**
         * A null ID or an unknown registry gives empty. If several values share a stable ID, the
         * first one wins.
         */
        Optional<String> valueRoot(String registryId, String valueId) {
            return valueId == null ? Optional.empty()
                    : registry(registryId).flatMap(document -> document.values().stream()
                            .filter(value -> valueId.equals(value.stableId())).map(ValueDocument::codecRoot).findFirst());
        }
        Set<String> valueIds(String registryId) {
            // Duplicate stable IDs collapse here without error.
            return registry(registryId).map(document -> document.values().stream().map(ValueDocument::stableId)
                    .collect(Collectors.toUnmodifiableSet())).orElseGet(Set::of);
        }
        Map<String, String> implementationClasses(String registryId) {
            // toUnmodifiableMap throws IllegalStateException if two values share a stable ID.
            return registry(registryId).map(document -> document.values().stream().collect(Collectors
                    .toUnmodifiableMap(ValueDocument::stableId, ValueDocument::implementationClassName))).orElseGet(Map::of);
        }
        /**
         * If registry IDs repeat, the first matching document wins.
         */
        private Optional<RegistryDocument> registry(String registryId) {
            return registryId == null ? Optional.empty() : document.registries().stream()
                    .filter(document -> registryId.equals(document.registryId())).findFirst();
        }
    }

    record SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries,
            int declaredReferencedRegistryCount, List<String> referencedRegistryIds) {
        /**
         * Use this for a snapshot that declares no referenced registries.
         */
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }
        /**
         * Null lists stay null and other lists are copied unmodifiable. List.copyOf throws on null
         * elements.
         */
        SnapshotDocument {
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
         * Computed once when the enum loads, so any edit to the contract string changes the
         * revision hash.
         */
        StaticEncoderKind(String contract) { revisionHash = V9EffectiveWorldgenRegistrySnapshotCompiler.sha256Text(contract); }
        String revisionHash() { return revisionHash; }
    }

    record ValueDocument(String stableId, int numericalId, String codecRoot,
            Optional<String> effectiveModifierRoot, String implementationClassName) {
        /**
         * Values built this way get the implementation class name "contract.Value".
         */
        ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }
        ValueDocument {
            // A null optional stays null. A present root must pass requireSha256.
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            // Checked after the default is applied, so both constructors enforce it.
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }
    }

    record TagDocument(String tagId, int declaredMemberCount, List<String> orderedMemberIds) {
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation {
            // The root optional must be present as an object, though it may be empty. The identity
            // may be null.
            root = Objects.requireNonNull(root, "effective modifier root");
        }
    }

    private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            // Copying throws on a null list or null elements and keeps the capture unmodifiable.
            documents = List.copyOf(documents);
        }
    }

    private static final class RegistryObservation {
        private final Registry<?> registry;
        private final Codec<?> elementCodec;
        private final List<? extends ResourceKey<?>> keys;
        private final List<Object> valueIdentities;
        private final List<Integer> numericalIds;
        private final List<Object> effectiveIdentities;
        private final List<TagObservation> tags;
        private final AliasCapture aliases;
        private final Map<Identifier, DataMapType<?, ?>> exactDataMapTypes;
        private final List<DataMapObservation> dataMaps;
        private final RegistryDocument document;

        private RegistryObservation(Registry<?> registry, Codec<?> elementCodec, List<? extends ResourceKey<?>> keys,
                List<Object> valueIdentities, List<Integer> numericalIds, List<Object> effectiveIdentities,
                List<TagObservation> tags, AliasCapture aliases, Map<Identifier, DataMapType<?, ?>> exactDataMapTypes,
                List<DataMapObservation> dataMaps, RegistryDocument document) {
            this.registry = registry;
            this.elementCodec = elementCodec;
            this.keys = keys;
            // List.copyOf rejects null elements, so captured values and effective identities can
            // never be null.
            this.valueIdentities = List.copyOf(valueIdentities);
            this.numericalIds = List.copyOf(numericalIds);
            this.effectiveIdentities = List.copyOf(effectiveIdentities);
            this.tags = tags;
            this.aliases = aliases;
            this.exactDataMapTypes = exactDataMapTypes;
            this.dataMaps = dataMaps;
            this.document = document;
        }

        // Re-reads the live registry and fails with drift when anything differs from what was captured.
        @SuppressWarnings({"rawtypes", "unchecked"})
        private void validateExact(LiveCompilation compilation) throws StructuralFailure, UnknownFailure {
            Registry registry = this.registry;
            // Every configuration fact must match the captured document. A defaulted registry that
            // has lost its default key counts as drift even before the key comparison runs.
            if (registry.size() != keys.size() || Bruecke2.doesSync(registry) != document.sync()
                    || Bruecke2.maxId(registry) != document.maximumNumericalId()
                    || (registry instanceof DefaultedRegistry && currentDefaultKey(registry).isEmpty())
                    || !currentDefaultKey(registry).equals(document.defaultKey())) {
                throw drift("registry size or configuration changed during capture");
            }

            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                ResourceKey key = keys.get(i);
                Object value = registry.getValue(key);
                // Identity is compared by reference, not equals, so an equal but newly created
                // value still counts as a change. The boxed numerical ID is unboxed so the
                // comparison is by value.
                if (value != valueIdentities.get(i) || registry.getId(value) != numericalIds.get(i).intValue()) {
                    throw drift("registry identity or numerical ID changed during capture");
                }
                // Values in the document are read by the same index as keys, so both lists must
                // keep capture order.
                ValueDocument valueDocument = (ValueDocument) document.values().get(i);
                // The value is encoded again and compared by root, which catches changes made in
                // place to an object that is still the same instance.
                String liveRoot = compilation.encodeRootUnchecked(elementCodec, value, document.registryId(),
                        key.identifier().toString());
                if (!liveRoot.equals(valueDocument.codecRoot())) {
                    throw drift("registry codec value changed during capture");
                }
                EffectiveObservation effective = compilation.effectiveRootUnchecked(registry.key(), value);
                // The effective identity is compared by reference and the optional root by equals.
                // An absent root must stay absent.
                if (effective.identity() != effectiveIdentities.get(i)
                        || !effective.root().equals(valueDocument.effectiveModifierRoot())) {
                    throw drift("effective biome/structure modifier changed during capture");
                }
            }

            // The sort is charged before sorting, so a budget overrun fails before any work is
            // done.
            compilation.budget.chargeSortBeforeOperation(tags.size());
            Stream<HolderSet.Named<?>> liveTags = registry.getTags();
            if (liveTags == null) {
                throw drift("resolved tags became unavailable during capture");
            }
            List<HolderSet.Named<?>> sortedTags;
            // Closing the stream here releases it on every path. An IllegalStateException while
            // reading it is reported as drift instead of escaping.
            try (Stream<HolderSet.Named<?>> stream = liveTags) {
                // Sorting by tag location lines live tags up with the captured list. The captured
                // tags must be stored in this same order for index i to match.
                sortedTags = stream.sorted(Comparator.comparing(named -> named.key().location())).toList();
            } catch (IllegalStateException e) {
                throw drift("resolved tags became unavailable during capture");
            }
            // Counts are compared first, so the indexed loop below cannot run past either list or
            // miss extra live tags.
            if (sortedTags.size() != tags.size()) {
                throw drift("resolved tag set changed during capture");
            }
            compilation.budget.chargeWorkBeforeOperations(sortedTags.size());
            for (int i = 0; i < tags.size(); i++) {
                TagObservation tag = tags.get(i);
                // Each tag is also charged for its holders, because checking one tag walks all of
                // them.
                compilation.budget.chargeWorkBeforeOperations(tag.exactHolders().size());
                tag.validateExact(sortedTags.get(i));
            }

            AliasCapture capture = compilation.captureAliases(registry, keys);
            // Matching documents are not enough. The journal revision and mutation ordinal must
            // also be unchanged.
            if (!capture.documents().equals(aliases.documents())
                    || !capture.source().revision().equals(aliases.source().revision())
                    || capture.source().mutationOrdinal() != aliases.source().mutationOrdinal()) {
                throw drift("registry aliases changed during capture");
            }

            Map<ResourceKey<Registry<?>>, Map<Identifier, DataMapType<?, ?>>> registeredDataMaps = RegistryManager.getDataMaps();
            if (registeredDataMaps == null) {
                throw drift("registered data-map table became unavailable during capture");
            }
            Map<Identifier, DataMapType<?, ?>> liveTypes = dataMapsFor(registeredDataMaps, registry.key());
            // Both the captured and the live type tables must have one entry per observed data
            // map. With the per-type lookups below, this catches added as well as removed types.
            if (exactDataMapTypes.size() != dataMaps.size() || liveTypes.size() != dataMaps.size()) {
                throw drift("registered data-map type set changed during capture");
            }
            for (DataMapObservation dataMap : dataMaps) {
                compilation.budget.chargeWorkBeforeOperation();
                // tryParse gives null for a malformed ID, and that is treated as drift rather than
                // thrown.
                Identifier typeId = Identifier.tryParse(dataMap.document.typeId());
                if (typeId == null || exactDataMapTypes.get(typeId) != dataMap.type
                        || liveTypes.get(typeId) != dataMap.type) {
                    throw drift("registered data-map type identity changed during capture");
                }
                dataMap.validateExact(compilation);
            }
        }
    }

    private record TagObservation(HolderSet.Named<?> exactTag, TagKey<?> exactKey, List<Object> exactHolders,
            TagDocument document) {
        // The live tag must be the same object, with the same key and the same holders in the same order.
        private void validateExact(HolderSet.Named<?> named) throws StructuralFailure {
            // The key is compared by reference too. Size is checked first so the indexed lookup
            // below stays in range.
            if (named != exactTag || named.key() != exactKey || named.size() != exactHolders.size()) {
                throw drift("resolved tag identity changed during capture");
            }
            int index = 0;
            for (Holder<?> holder : named) {
                if (holder != exactHolders.get(index++)) {
                    throw drift("resolved tag holder order changed during capture");
                }
            }
        }
    }

    /**
     * The reason must pass requireFailureReason, so an unknown-resource failure always carries a
     * failure reason.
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

    private static final class StructuralFailure extends Exception {
        private final Reason reason;
        /**
         * A structural failure carries a reason that passed requireFailureReason.
         */
        private StructuralFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }
        private Reason reason() { return reason; }
    }

}
