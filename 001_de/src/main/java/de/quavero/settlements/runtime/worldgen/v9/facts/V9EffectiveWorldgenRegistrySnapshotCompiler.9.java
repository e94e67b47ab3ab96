package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo;
import de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.levelgen.structure.Structure;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /** Default canonical encoding limits for a single registry value. */
    private static final V9BoundedCanonicalOps.Limits VALUE_CANONICAL_LIMITS = new V9BoundedCanonicalOps.Limits(16_384L,
            524_288L, 32_768L, 128, 134_217_728L, 134_217_728L);

    /**
     * One compilation owns a single budget and a single set of referenced registries, which every
     * encoding session in it shares.
     */
    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups = new HashSet<>();
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

        /**
         * A defaulted registry must report a default key; any other registry may have none and
         * yields empty. A present key that does not parse as an identifier fails, and a valid one
         * is charged to the budget.
         */
        private Optional<String> capturedDefaultKey(Registry<?> registry) throws StructuralFailure, UnknownFailure {
            Optional<String> key = currentDefaultKey(registry);
            if (registry instanceof DefaultedRegistry && key.isEmpty()) {
                throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "defaulted registry has no default key");
            }
            if (key.isPresent()) {
                Identifier identifier = Identifier.tryParse(key.orElseThrow());
                if (identifier == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                            "defaulted registry has a malformed default key");
                }
                return Optional.of(retainIdentifier(identifier));
            }
            return Optional.empty();
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private <T> List<DataMapObservation> captureDataMaps(Registry<T> registry,
                Map<Identifier, DataMapType<?, ?>> descriptors) throws StructuralFailure, UnknownFailure {
            // The context is entered before the null check so an unavailable descriptor source is
            // reported with this registry's coordinates.
            captureContext.enter(CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                    new CaptureCoordinates(registry.key().identifier().toString(), "", "", "",
                            diagnosticTypeName(registry), ""));
            if (descriptors == null) {
                throw unavailable(RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                        "registered data-map descriptors are unavailable");
            }
            List<Map.Entry<Identifier, DataMapType<?, ?>>> entries = new ArrayList<>();
            // Capacity is checked before the list grows, and the sort is charged before it runs,
            // so an oversized descriptor set fails without being copied or sorted.
            budget.requireDataMapCapacityBeforeAllocation(descriptors.size());
            entries.addAll(descriptors.entrySet());
            budget.chargeSortBeforeOperation(entries.size());
            entries.sort(Map.Entry.comparingByKey());
            List<DataMapObservation> observations = new ArrayList<>(entries.size());
            for (Map.Entry<Identifier, DataMapType<?, ?>> entry : entries) {
                // Re-entered per descriptor so any failure below names the data-map type being
                // captured.
                captureContext.enter(CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                        new CaptureCoordinates(registry.key().identifier().toString(), "", "",
                                entry.getKey().toString(), diagnosticTypeName(entry.getValue()), ""));
                budget.chargeDataMapBeforeRetention();
                DataMapType<?, ?> type = entry.getValue();
                // A descriptor must belong to this registry, carry the same id as its map key and
                // have a codec. Any mismatch fails the whole capture.
                if (type == null || !type.registryKey().equals(registry.key()) || !type.id().equals(entry.getKey())
                        || type.codec() == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                            "registered data-map descriptor does not match its registry");
                }
                Map values = Bruecke2.datenkarteKarte(registry, type);
                if (values == null) {
                    throw unavailable(RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                            "effective data-map value source is unavailable");
                }
                budget.requireDataMapValueCapacityBeforeAllocation(values.size());
                List<ResourceKey<?>> owners = new ArrayList<>(values.keySet());
                budget.chargeSortBeforeOperation(owners.size());
                // Owners are ordered by identifier so the document order and its hashes do not
                // depend on the map's iteration order.
                owners.sort(Comparator.comparing(ResourceKey::identifier));
                List<DataMapValueDocument> documentValues = new ArrayList<>(owners.size());
                List<Object> liveValues = new ArrayList<>(owners.size());
                String previous = null;
                Codec<Object> codec = (Codec<Object>) type.codec();
                for (ResourceKey<?> owner : owners) {
                    captureContext.enter(CapturePhase.DATA_MAP_VALUE_CODEC,
                            new CaptureCoordinates(registry.key().identifier().toString(),
                                    owner.identifier().toString(), "", type.id().toString(),
                                    diagnosticTypeName(type.codec()), ""));
                    // Each value is charged before anything about it is retained.
                    budget.chargeDataMapValueBeforeRetention();
                    if (owner == null || !owner.isFor(registry.key())
                            || registry.getValue((ResourceKey<T>) owner) == null) {
                        throw new StructuralFailure(Reason.UNKNOWN_HOLDER,
                                "data-map value targets an unknown registry holder");
                    }
                    String ownerId = retainIdentifier(owner.identifier());
                    // Owners are sorted, so a duplicate always follows its twin directly.
                    if (ownerId.equals(previous)) {
                        throw new StructuralFailure(Reason.DUPLICATE_DATA_MAP_VALUE,
                                "data-map contains a duplicate owner");
                    }
                    previous = ownerId;
                    Object value = values.get(owner);
                    if (value == null) {
                        throw new StructuralFailure(Reason.TRUNCATED_SOURCE,
                                "data-map contains a null effective value");
                    }
                    // Each value is hashed in its own session with the default limits.
                    documentValues.add(new DataMapValueDocument(ownerId, encodeRoot(codec, value)));
                    liveValues.add(value);
                }
                // The declared count is always the number of encoded values, since every owner
                // either adds one document or throws.
                DataMapDocument document = new DataMapDocument(retainIdentifier(type.id()), type.mandatorySync(),
                        type.networkCodec() != null, documentValues.size(), documentValues);
                // The observation keeps the live map itself alongside immutable copies of the
                // sorted owners and their values, in matching order.
                observations.add(new DataMapObservation(registry, type, values, List.copyOf(owners),
                        List.copyOf(liveValues), document));
            }
            return List.copyOf(observations);
        }

        /**
         * Hashes the effective (modified) value of a biome or structure; values of other
         * registries have no effective modifier root.
         */
        private <T> EffectiveObservation effectiveRoot(ResourceKey<? extends Registry<T>> registry, T value)
                throws UnknownFailure {
            // Only biome and structure values have an effective modifier root; every other
            // registry gets an empty root.
            if (registry.equals(Registries.BIOME)) {
                captureContext.rephase(CapturePhase.EFFECTIVE_BIOME_MODIFIER,
                        diagnosticTypeName(value));
                if (!(value instanceof Biome biome)) {
                    throw UnknownFailure.source(Reason.CODEC_FAILURE, "biome registry contains a non-biome value");
                }
                ModifiableBiomeInfo source = (ModifiableBiomeInfo) Bruecke2.biomInfo(biome);
                ModifiableBiomeInfo.BiomeInfo effective = source == null ? null : source.get();
                // The phase is set again once the effective info is resolved, so diagnostics name
                // its type rather than the raw value's. A missing info source is treated the same
                // as a missing effective value.
                captureContext.rephase(CapturePhase.EFFECTIVE_BIOME_MODIFIER,
                        diagnosticTypeName(effective));
                if (effective == null) {
                    throw unavailable(RequiredLiveAuthority.EFFECTIVE_MODIFIERS,
                            "effective biome modifier source is unavailable");
                }
                // All four biome fields are encoded in one session, so the value limits apply to
                // their combined size. The field keys are part of the hashed map.
                EncodingSession session = new EncodingSession();
                V9BoundedCanonicalOps.Node root = session.ops.createMap(Stream.of(
                        field(session.ops, "climate", encodeNode(session, Biome.ClimateSettings.CODEC.codec(),
                                effective.climateSettings())),
                        field(session.ops, "effects", encodeNode(session, BiomeSpecialEffects.CODEC,
                                effective.effects())),
                        field(session.ops, "generation", encodeNode(session,
                                BiomeGenerationSettings.CODEC.codec(), effective.generationSettings())),
                        field(session.ops, "attributes", encodeNode(session, EnvironmentAttributeMap.CODEC,
                                effective.attributes()))));
                return new EffectiveObservation(Optional.of(finishEncodingSession(session, root).sha256()),
                        effective);
            }
            if (registry.equals(Registries.STRUCTURE)) {
                captureContext.rephase(CapturePhase.EFFECTIVE_STRUCTURE_MODIFIER,
                        diagnosticTypeName(value));
                if (!(value instanceof Structure structure)) {
                    throw UnknownFailure.source(Reason.CODEC_FAILURE,
                            "structure registry contains a non-structure value");
                }
                ModifiableStructureInfo source = (ModifiableStructureInfo) Bruecke2.strukturInfo(structure);
                ModifiableStructureInfo.StructureInfo effective = source == null ? null : source.get();
                captureContext.rephase(CapturePhase.EFFECTIVE_STRUCTURE_MODIFIER,
                        diagnosticTypeName(effective));
                if (effective == null) {
                    throw unavailable(RequiredLiveAuthority.EFFECTIVE_MODIFIERS,
                            "effective structure modifier source is unavailable");
                }
                // Structures hash only their effective settings, in a fresh session with the
                // default limits.
                return new EffectiveObservation(Optional.of(encodeRoot(
                        Structure.StructureSettings.CODEC.codec(), effective.structureSettings())), effective);
            }
            return new EffectiveObservation(Optional.empty(), noEffectiveModifierIdentityForContract());
        }

        private <T> String encodeRoot(Codec<T> codec, T value) throws UnknownFailure {
            EncodingSession session = new EncodingSession();
            V9BoundedCanonicalOps.Node root = encodeNode(session, codec, value);
            return finishEncodingSession(session, root).sha256();
        }

        /**
         * Same as the default overload, except the limits are chosen per registry.
         */
        private <T> String encodeRoot(Codec<T> codec, T value, String registryId,
                String voxelWorldgenRegistryId) throws UnknownFailure {
            EncodingSession session = new EncodingSession(valueCanonicalLimitsForContract(registryId,
                    voxelWorldgenRegistryId));
            V9BoundedCanonicalOps.Node root = encodeNode(session, codec, value);
            return finishEncodingSession(session, root).sha256();
        }

        /** Charges the identifier's length to the budget before returning its string form. */
        private String retainIdentifier(Identifier identifier) throws UnknownFailure {
            Objects.requireNonNull(identifier, "registry identifier");
            // Namespace length plus path length plus one for the separator, in chars. For example,
            // "minecraft:plains" charges 9 + 6 + 1 = 16. addExact turns an int overflow into an
            // ArithmeticException instead of a wrapped charge.
            int bytes = Math.addExact(Math.addExact(identifier.getNamespace().length(), identifier.getPath().length()), 1);
            budget.chargeIdentifierBeforeRetention(bytes);
            return identifier.toString();
        }

        @SuppressWarnings("unchecked")
        private String encodeRootUnchecked(Codec<?> codec, Object value) throws UnknownFailure {
            return encodeRoot((Codec<Object>) codec, value);
        }

        @SuppressWarnings("unchecked")
        private String encodeRootUnchecked(Codec<?> codec, Object value, String registryId,
                String voxelWorldgenRegistryId) throws UnknownFailure {
            return encodeRoot((Codec<Object>) codec, value, registryId, voxelWorldgenRegistryId);
        }

        @SuppressWarnings("unchecked")
        private EffectiveObservation effectiveRootUnchecked(ResourceKey<? extends Registry<?>> registry,
                Object value) throws UnknownFailure {
            return effectiveRoot((ResourceKey<? extends Registry<Object>>) registry, value);
        }

        private <T> V9BoundedCanonicalOps.Node encodeNode(EncodingSession session, Codec<T> codec, T value)
                throws UnknownFailure {
            // A null codec or value is rejected before the codec charge, so it costs nothing from
            // the budget.
            if (codec == null || value == null) {
                throw UnknownFailure.source(Reason.CODEC_FAILURE,
                        "effective registry value has no concrete codec or value");
            }
            // The charge happens before encoding, so an exhausted budget stops the codec from
            // running at all.
            budget.chargeCodecBeforeOperation();
            try {
                // Registry lookups made inside the codec cannot throw the checked UnknownFailure,
                // so they tunnel it through RegistryLookupRuntimeFailure. It is unwrapped here so
                // the original reason survives.
                return codec.encodeStart(session.registryOps, value)
                        .getOrThrow(message -> new CodecFailure(message));
            } catch (RegistryLookupRuntimeFailure exception) {
                throw exception.failure();
            } catch (CodecFailure exception) {
                throw UnknownFailure.source(Reason.CODEC_FAILURE,
                        "effective registry codec rejected its installed value");
            }
        }

        private V9BoundedCanonicalOps.HashMetrics finishEncodingSession(EncodingSession session,
                V9BoundedCanonicalOps.Node root) throws UnknownFailure {
            // The hash metrics from finish must equal the sealed usage. Any difference means the
            // ops recorded work between finishing and sealing, and the result is refused rather
            // than charged.
            V9BoundedCanonicalOps.HashMetrics metrics = session.ops.finish(root);
            V9BoundedCanonicalOps.UsageMetrics sealedUsage = session.ops.sealUsage();
            if (sealedUsage.logicalWorkUnits() != metrics.logicalWorkUnits()
                    || sealedUsage.modeledOwnedPeakBytes() != metrics.modeledOwnedPeakBytes()) {
                throw UnknownFailure.source(Reason.CODEC_FAILURE, "registry codec metrics changed before sealing");
            }
            recordCanonicalUsage(metrics);
            return metrics;
        }

        /**
         * Logical work is summed across encoding sessions, but the peak is the maximum over them
         * because each session is finished before the next one starts. Both totals also add the
         * budget's own counters plus fixed headroom of 4,096 work units and 16,384 bytes. For
         * example, prior work 1,000, this session 500 and budget work 200 give 1,500 + 200 + 4,096
         * = 5,796 against the cap.
         */
        private void recordCanonicalUsage(V9BoundedCanonicalOps.HashMetrics metrics) throws UnknownFailure {
            long logicalWork = Math.addExact(canonicalLogicalWorkUnits, metrics.logicalWorkUnits());
            long peak = Math.max(canonicalModeledOwnedPeakBytes, metrics.modeledOwnedPeakBytes());
            long totalLogicalWork = Math.addExact(logicalWork,
                    Math.addExact(budget.logicalWorkUnits(), 4_096L));
            long totalPeak = Math.addExact(peak,
                    Math.addExact(budget.modeledOwnedPeakBytes(), 16_384L));
            BudgetStatus status = budgetForContract(totalPeak, totalLogicalWork,
                    134_217_728L, 134_217_728L);
            if (status != BudgetStatus.ACCEPTED) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED, boundedDetail("registry codec exhausted fixed "
                        + status + " logicalWork=" + totalLogicalWork + " logicalWorkCap=134217728"
                        + " modeledOwnedPeakBytes=" + totalPeak + " modeledOwnedPeakCap=134217728 "
                        + captureContext.locationMarker()));
            }
            // The running totals move only after the status is accepted, so a rejected session
            // leaves them unchanged.
            canonicalLogicalWorkUnits = logicalWork;
            canonicalModeledOwnedPeakBytes = peak;
        }

        private static Pair<V9BoundedCanonicalOps.Node, V9BoundedCanonicalOps.Node> field(
                V9BoundedCanonicalOps ops, String key, V9BoundedCanonicalOps.Node value) {
            return Pair.of(ops.createString(key), value);
        }

        /** Fresh canonical ops with registry lookups tracked against this compilation's budget. */
        private final class EncodingSession {
            private final V9BoundedCanonicalOps ops;
            private final RegistryOps<V9BoundedCanonicalOps.Node> registryOps;

            private EncodingSession() {
                this(VALUE_CANONICAL_LIMITS);
            }

            private EncodingSession(V9BoundedCanonicalOps.Limits limits) {
                ops = new V9BoundedCanonicalOps(limits);
                RegistryOps.RegistryInfoLookup lookup = new TrackingRegistryInfoLookup();
                registryOps = RegistryOps.create(ops, lookup);
            }
        }

        private final class TrackingRegistryInfoLookup implements RegistryOps.RegistryInfoLookup {
            @Override
            public <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
                try {
                    budget.chargeRegistryLookupBeforeOperation();
                    if (!codecRegistryLookups.contains(registry)) {
                        budget.chargeReferencedRegistryBeforeRetention();
                        codecRegistryLookups.add(registry);
                    }
                    // This map call only widens the lookup to the HolderGetter return type.
                    return registryAccess.lookup(registry).map(access -> access);
                } catch (UnknownFailure exception) {
                    throw new RegistryLookupRuntimeFailure(exception);
                }
            }

            @Override
            public <T> Optional<HolderLookup<T>> fullLookup(ResourceKey<? extends Registry<? extends T>> registry) {
                try {
                    budget.chargeRegistryLookupBeforeOperation();
                    if (!codecRegistryLookups.contains(registry)) {
                        budget.chargeReferencedRegistryBeforeRetention();
                        codecRegistryLookups.add(registry);
                    }
                    return registryAccess.lookup(registry).map(lookup -> lookup);
                } catch (UnknownFailure exception) {
                    throw new RegistryLookupRuntimeFailure(exception);
                }
            }
        }
    }

    /**
     * The root may be empty but never null; identity may be null.
     */
    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation(Optional<String> root, Object identity) {
            this.root = Objects.requireNonNull(root, "effective modifier root");
            this.identity = identity;
        }
    }

    record DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent, int declaredValueCount,
                           List<DataMapValueDocument> values) {
        DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent, int declaredValueCount,
                        List<DataMapValueDocument> values) {
            // A null values list stays null. Otherwise it is copied, so later changes to the
            // caller's list do not reach the record.
            List<DataMapValueDocument> valueDocuments = values == null ? null : List.copyOf(values);
            this.typeId = typeId;
            this.mandatorySync = mandatorySync;
            this.networkCodecPresent = networkCodecPresent;
            this.declaredValueCount = declaredValueCount;
            this.values = valueDocuments;
        }
    }

    record DataMapValueDocument(String ownerStableId, String valueRoot) {}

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
     * Marks codec rejections so the encoder can tell them apart from other runtime exceptions.
     */
    private static final class CodecFailure extends RuntimeException {
        private CodecFailure(String message) {
            super(message);
        }
    }

    /**
     * Unchecked carrier that lets an UnknownFailure leave a registry lookup called from inside a
     * codec.
     */
    private static final class RegistryLookupRuntimeFailure extends RuntimeException {
        private final UnknownFailure failure;

        private RegistryLookupRuntimeFailure(UnknownFailure failure) {
            super(failure);
            this.failure = failure;
        }

        private UnknownFailure failure() {
            return failure;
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

    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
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

}
