package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    /**
     * The journal snapshot is kept with the documents, and the document list is copied so it
     * cannot change afterwards.
     */
    private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            documents = List.copyOf(documents);
        }
    }

    /**
     * The two-argument form treats the direct target as the terminal.
     */
    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        AliasDocument(String fromId, String toId) {
            this(fromId, toId, toId);
        }
    }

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

    private record CapturedRegistry(RegistryDocument document, RegistryObservation observation) {}

    /**
     * The root Optional must be non-null. The identity is kept for later comparison.
     */
    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation { root = Objects.requireNonNull(root, "effective modifier root"); }
    }

    enum RegistryKind { DATA_PACK, STATIC }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    /**
     * This failure always carries a reason that has passed requireFailureReason.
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
     * This holds the live tag, its key and its holder order next to the document, for identity
     * checks after capture.
     */
    private record TagObservation(HolderSet.Named<?> exactTag, TagKey<?> exactKey, List<Object> exactHolders,
            TagDocument document) {
        // Confirms that the live tag is still the very instance, key and holder order seen at capture.
        private void validateExact(HolderSet.Named<?> tag) throws StructuralFailure {
            // These are reference comparisons on purpose. A new tag instance with equal contents
            // still counts as drift, because the capture must describe exactly the objects that
            // were read.
            if (tag != exactTag || tag.key() != exactKey || tag.size() != exactHolders.size()) {
                throw drift("resolved tag identity changed during capture");
            }
            // The size was already matched above, so the index cannot run past exactHolders while
            // the tag iterates normally.
            int index = 0;
            for (Holder<?> holder : tag) {
                if (holder != exactHolders.get(index++)) {
                    throw drift("resolved tag holder order changed during capture");
                }
            }
        }
    }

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

    record ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot,
            String implementationClassName) {
        ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }

        ValueDocument {
            // A null root passes through as null. A present root must pass the SHA-256 check.
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }
    }

    /**
     * This is one capture pass over a frozen registry access. The budget and the set of captured
     * registries belong to this pass only.
     */
    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        /**
         * Identity keys are used so that two distinct registries that compare equal are still
         * tracked separately.
         */
        private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();

        /**
         * The wildcard registry data is bound to a type variable by the call to captureDynamic.
         */
        private <T> CapturedRegistry captureDynamicUnchecked(RegistryDataLoader.RegistryData<?> registryData, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            return captureDynamic(registryData, dataMapTypes);
        }

        private <T> CapturedRegistry captureDynamic(RegistryDataLoader.RegistryData<T> registryData, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            String registryId = registryData.key().identifier().toString();
            // The phase is entered before the lookup, so a missing registry is reported as a
            // lookup failure.
            captureContext.enter(CapturePhase.DYNAMIC_REGISTRY_LOOKUP, new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registryData.elementCodec()), ""));
            Registry<T> registry = registryAccess.lookup(registryData.key())
                    .orElseThrow(() -> UnknownFailure.source(Reason.MISSING_REGISTRY, "committed registry access lacks " + registryData.key().identifier()));
            return captureRegistry(RegistryKind.DATA_PACK, registry, registryData.elementCodec(), dataMapTypes);
        }

        private CapturedRegistry captureStaticUnchecked(Registry<?> registry, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            String registryId = registry.key().identifier().toString();
            String staticEncoderKind = staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE");
            captureContext.enter(CapturePhase.STATIC_REGISTRY_DISCOVERY, new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), staticEncoderKind));
            // Static registries have no fallback encoder. Without an explicit one, the capture
            // fails as an unavailable authority.
            Codec<?> encoder = explicitStaticValueEncoder(registry.key()).orElseThrow(() -> unavailable(
                    RequiredLiveAuthority.STATIC_VALUE_ENCODER,
                    "static registry values have no complete value authority: " + registryId));
            return captureStaticWithExplicitEncoder(registry, encoder, dataMapTypes);
        }

        private Optional<Codec<?>> explicitStaticValueEncoder(ResourceKey<? extends Registry<?>> key) {
            Objects.requireNonNull(key, "static registry key");
            return V9EffectiveWorldgenRegistrySnapshotCompiler.explicitStaticValueEncoder(key.identifier().toString());
        }

        private <T> CapturedRegistry captureStaticWithExplicitEncoder(Registry<?> registry, Codec<?> encoder, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            // These casts are unchecked. They hold only if the encoder found for this registry key
            // encodes that registry's element type.
            @SuppressWarnings("unchecked")
            Registry<T> typed = (Registry<T>) registry;
            @SuppressWarnings("unchecked")
            Codec<T> elementCodec = (Codec<T>) encoder;
            return captureRegistry(RegistryKind.STATIC, typed, elementCodec, dataMapTypes);
        }

        private <T> CapturedRegistry captureRegistry(RegistryKind registryKind, Registry<T> registry, Codec<T> elementCodec, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            String registryId = registry.key().identifier().toString();
            CapturePhase valuePhase = registryKind == RegistryKind.DATA_PACK ? CapturePhase.DYNAMIC_VALUE_CODEC : CapturePhase.STATIC_VALUE_ENCODING;
            String staticEncoderKind = registryKind == RegistryKind.STATIC ? staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE") : "";
            // The registry is marked before any key is read. Passing the same instance a second
            // time fails even if the first capture threw partway through.
            if (capturedRegistries.put(registry, Boolean.TRUE) != null) {
                throw new StructuralFailure(Reason.DUPLICATE_REGISTRY, "the same registry identity appears more than once");
            }
            List<ResourceKey<T>> keys = boundedSortedKeys(registry);
            // Capacity is checked once before the four per-key lists are allocated with that size.
            budget.requireValueCapacityBeforeAllocation(keys.size());
            ArrayList<ValueDocument> values = new ArrayList<>(keys.size());
            ArrayList<T> capturedValues = new ArrayList<>(keys.size());
            ArrayList<Integer> numericalIds = new ArrayList<>(keys.size());
            ArrayList<Object> effectiveRoots = new ArrayList<>(keys.size());
            HashSet<Integer> capturedNumericalIds = new HashSet<>();
            for (ResourceKey<T> key : keys) {
                captureContext.enter(valuePhase, new CaptureCoordinates(registryId, key.identifier().toString(), "", "", diagnosticTypeName(elementCodec), staticEncoderKind));
                // The budget is charged before the value is retained, so an exhausted budget fails
                // before any more state is held.
                budget.chargeValueBeforeRetention();
                T value = registry.getValue(key);
                // The key was listed a moment earlier, so a missing value means the registry
                // changed mid-capture.
                if (value == null) {
                    throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry key lost its value during capture");
                }
                int numericalId = registry.getId(value);
                // A negative ID is treated as absent. A repeated ID within one registry is
                // rejected too.
                if (numericalId < 0 || !capturedNumericalIds.add(numericalId)) {
                    throw new StructuralFailure(Reason.DUPLICATE_NUMERICAL_ID, "registry numerical IDs are absent or duplicated");
                }
                // This is checked per value, so a registry with no keys is captured without this
                // check.
                if (elementCodec == null) {
                    throw UnknownFailure.source(Reason.CODEC_FAILURE, "captured registry value has no explicit element codec");
                }
                String codecRoot = encodeRoot(elementCodec, value, registryId, key.identifier().toString());
                EffectiveObservation effectiveRoot = effectiveRoot(registry.key(), value);
                // The context is re-entered with the value's runtime type, so a failure while
                // building the document names the concrete class.
                captureContext.enter(valuePhase, new CaptureCoordinates(registryId, key.identifier().toString(), "", "", diagnosticTypeName(value), staticEncoderKind));
                // These four lists grow in lockstep, so index i of each one describes keys.get(i).
                values.add(new ValueDocument(retainIdentifier(key.identifier()), numericalId, codecRoot, effectiveRoot.root(), stableImplementationClassName(value)));
                capturedValues.add(value);
                numericalIds.add(numericalId);
                effectiveRoots.add(effectiveRoot.identity());
            }
            List<TagObservation> tagObservations = captureTags(registry);
            List<TagDocument> tags = tagObservations.stream().map(TagObservation::document).toList();
            AliasCapture aliases = captureAliases(registry, keys);
            List<DataMapObservation> dataMapObservations = captureDataMaps(registry, dataMapTypes);
            var dataMaps = dataMapObservations.stream().map(observation -> observation.document).toList();
            RegistryDocument document = new RegistryDocument(registryKind, retainIdentifier(registry.key().identifier()), capturedDefaultKey(registry), Bruecke2.doesSync(registry),
                            Bruecke2.maxId(registry), values.size(), values, tags.size(), tags, aliases.documents().size(), aliases.documents(), dataMaps.size(), dataMaps);
            // The observation keeps the live objects next to the document so that later phases can
            // check that they are unchanged.
            RegistryObservation observation = new RegistryObservation(registry, elementCodec, keys, capturedValues, numericalIds, effectiveRoots, tagObservations, aliases, dataMapTypes, dataMapObservations, document);
            return new CapturedRegistry(document, observation);
        }

        private <T> List<ResourceKey<T>> boundedSortedKeys(Registry<T> registry) throws StructuralFailure, UnknownFailure {
            int size = registry.size();
            // At most 100000 registry values may be captured across the whole compilation.
            if (size < 0 || size > 100_000 - budget.valueCount()) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED, "registry values exceed the fixed source cap");
            }
            budget.requireValueCapacityBeforeAllocation(size);
            ArrayList<ResourceKey<T>> keys = new ArrayList<>(size);
            for (ResourceKey<T> key : registry.registryKeySet()) {
                budget.chargeWorkBeforeOperation();
                if (key == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE, "registry contains a null key");
                }
                keys.add(key);
            }
            // A key set count that differs from size() means the registry is inconsistent or
            // changed while it was being read.
            if (keys.size() != size) {
                throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry size and key set differ");
            }
            budget.chargeSortBeforeOperation(keys.size());
            // Keys are sorted by identifier so the document order does not depend on registry
            // insertion order. Sorting also makes the duplicate check below a single adjacent
            // pass.
            keys.sort(Comparator.comparing(ResourceKey::identifier));
            for (int index = 1; index < keys.size(); index++) {
                if (keys.get(index - 1).identifier().equals(keys.get(index).identifier())) {
                    throw new StructuralFailure(Reason.DUPLICATE_VALUE, "registry contains a duplicate key");
                }
            }
            return List.copyOf(keys);
        }

        private <T> List<TagObservation> captureTags(Registry<T> registry) throws StructuralFailure, UnknownFailure {
            String registryId = registry.key().identifier().toString();
            captureContext.enter(CapturePhase.RESOLVED_TAG_CAPTURE, new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), ""));
            ArrayList<HolderSet.Named<T>> tags = new ArrayList<>();
            Stream<HolderSet.Named<T>> tagStream = registry.getTags();
            // A null stream is rejected rather than read as an empty tag set.
            if (tagStream == null) {
                throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "resolved registry tag source is unavailable");
            }
            // The stream is closed on both normal and failing exit.
            try (Stream<HolderSet.Named<T>> stream = tagStream) {
                var iterator = stream.iterator();
                while (iterator.hasNext()) {
                    budget.chargeTagBeforeRetention();
                    HolderSet.Named<T> tag = iterator.next();
                    if (tag == null || !tag.isBound()) {
                        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry tag is null or unresolved");
                    }
                    tags.add(tag);
                }
            } catch (IllegalStateException exception) {
                throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "registry tags are not completely resolved at capture");
            }
            budget.chargeSortBeforeOperation(tags.size());
            // Tags are sorted by location so that duplicates become adjacent and the output does
            // not depend on stream order.
            tags.sort(Comparator.comparing(tag -> tag.key().location()));
            ArrayList<TagObservation> observations = new ArrayList<>(tags.size());
            String previousTag = null;
            for (HolderSet.Named<T> tag : tags) {
                String tagId = retainIdentifier(tag.key().location());
                captureContext.enter(CapturePhase.RESOLVED_TAG_CAPTURE, new CaptureCoordinates(registryId, "", tagId, "", diagnosticTypeName(tag), ""));
                if (tagId.equals(previousTag)) {
                    throw new StructuralFailure(Reason.DUPLICATE_TAG, "registry contains a duplicate resolved tag");
                }
                previousTag = tagId;
                budget.requireTagMemberCapacityBeforeAllocation(tag.size());
                ArrayList<Holder<T>> members = new ArrayList<>(tag.size());
                ArrayList<String> memberIds = new ArrayList<>(tag.size());
                HashSet<String> seen = new HashSet<>();
                for (Holder<T> holder : tag) {
                    budget.chargeTagMemberBeforeRetention();
                    ResourceKey<T> key = holder == null ? null : holder.unwrapKey().orElse(null);
                    // A member must be a reference holder whose key belongs to this registry, and
                    // it must be the very holder the registry returns for that key. Direct holders
                    // have no key and are rejected here.
                    if (key == null || !key.isFor(registry.key()) || registry.get(key).orElse(null) != holder) {
                        throw new StructuralFailure(Reason.UNKNOWN_HOLDER, "resolved tag contains a foreign or direct holder");
                    }
                    String memberId = retainIdentifier(key.identifier());
                    if (!seen.add(memberId)) {
                        throw new StructuralFailure(Reason.DUPLICATE_TAG_MEMBER, "resolved tag contains a duplicate holder");
                    }
                    members.add(holder);
                    memberIds.add(memberId);
                }
                TagDocument document = new TagDocument(tagId, memberIds.size(), memberIds);
                // Members stay in tag iteration order rather than sorted order, because
                // validateExact later compares that order holder by holder.
                observations.add(new TagObservation(tag, tag.key(), List.copyOf(members), document));
            }
            return List.copyOf(observations);
        }

        private AliasCapture captureAliases(Registry<?> registry, List<? extends ResourceKey<?>> keys) throws StructuralFailure, UnknownFailure {
            captureContext.enter(CapturePhase.ALIAS_JOURNAL_CAPTURE, new CaptureCoordinates(registry.key().identifier().toString(), "", "", "", diagnosticTypeName(registry), ""));
            // Aliases are captured only from mapped registries that also implement the journal
            // port. Anything else is an unavailable authority.
            if (!(registry instanceof MappedRegistry<?>) || !(registry instanceof V9RegistryAliasJournalPort port)) {
                throw unavailable(RequiredLiveAuthority.INDEPENDENT_ALIAS_ISSUER, "registry aliases lack the loader-installed mutation journal");
            }
            V9RegistryAliasJournalHooks.Snapshot source;
            try {
                source = port.dtcSettlements$v9AliasJournalSnapshot();
            } catch (RuntimeException exception) {
                throw unavailable(RequiredLiveAuthority.INDEPENDENT_ALIAS_ISSUER, "registry alias journal could not issue a snapshot");
            }
            // The snapshot must belong to this exact registry instance and carry a non-negative
            // mutation ordinal.
            if (source == null || source.registryIdentity() != registry || source.mutationOrdinal() < 0) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT, "registry alias journal identity is stale or malformed");
            }
            List<V9RegistryAliasJournalHooks.Edge> edges = source.edges();
            if (edges == null) {
                throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry alias journal is truncated");
            }
            budget.requireAliasCapacityBeforeAllocation(edges.size());
            // Key IDs are passed to alias resolution together with the edges.
            HashSet<String> keyIds = new HashSet<>(keys.size());
            for (ResourceKey<?> key : keys) {
                budget.chargeWorkBeforeOperation();
                keyIds.add(key.identifier().toString());
            }
            HashMap<String, String> edgeMap = new HashMap<>();
            for (V9RegistryAliasJournalHooks.Edge edge : edges) {
                budget.chargeAliasBeforeRetention();
                if (edge == null || edge.from() == null || edge.to() == null) {
                    throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry alias journal contains a null edge");
                }
                String from = retainIdentifier(edge.from());
                String to = retainIdentifier(edge.to());
                // Repeating an identical edge is tolerated. For example, a->b twice is kept once,
                // but a->b followed by a->c fails.
                String previous = edgeMap.putIfAbsent(from, to);
                if (previous != null && !previous.equals(to)) {
                    throw new StructuralFailure(Reason.DUPLICATE_ALIAS, "registry alias journal contains conflicting edges");
                }
            }
            Map<String, String> terminals;
            try {
                terminals = resolveAliasGraph(edgeMap, keyIds);
            } catch (AliasGraphFailure exception) {
                throw new StructuralFailure(exception.reason, exception.getMessage());
            }
            ArrayList<AliasDocument> documents = new ArrayList<>(edgeMap.size());
            for (Map.Entry<String, String> edge : edgeMap.entrySet()) {
                documents.add(new AliasDocument(edge.getKey(), edge.getValue(), terminals.get(edge.getKey())));
            }
            budget.chargeSortBeforeOperation(documents.size());
            // edgeMap is a HashMap with no defined order, so sorting by source ID makes the alias
            // output deterministic.
            documents.sort(Comparator.comparing(AliasDocument::fromId));
            return new AliasCapture(source, documents);
        }
    }
}
