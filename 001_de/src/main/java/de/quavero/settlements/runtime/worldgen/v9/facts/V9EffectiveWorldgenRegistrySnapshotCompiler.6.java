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

    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Sealed, so Ready, ResourceUnknown and Invalid are the only possible result kinds.
     */
    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();

        Reason reason();

        Optional<Evidence> evidence();

        String detail();
    }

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
            // An invalid result never carries evidence.
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

        /**
         * The unknown flag records which factory created the problem, separating unknown outcomes
         * from invalid ones.
         */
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
     * Unchecked, so it can pass through callbacks that declare no checked exceptions.
     */
    private static final class CodecFailure extends RuntimeException {
        private CodecFailure(String message) {
            super(message);
        }
    }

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

    record CaptureCoordinates(String registryId, String valueId, String tagId,
                              String dataMapId, String componentClass,
                              String staticEncoderType) {
        /**
         * Built through the compact constructor, so even the empty coordinates are normalized like
         * any other instance.
         */
        private static final CaptureCoordinates EMPTY = new CaptureCoordinates("", "", "", "", "", "");

        CaptureCoordinates {
            registryId = normalizeDiagnosticIdentifier(registryId);
            valueId = normalizeDiagnosticIdentifier(valueId);
            tagId = normalizeDiagnosticIdentifier(tagId);
            dataMapId = normalizeDiagnosticIdentifier(dataMapId);
            componentClass = normalizeDiagnosticComponent(componentClass);
            staticEncoderType = normalizeDiagnosticEncoder(staticEncoderType);
        }

        /**
         * Copies every other coordinate and replaces only the component class.
         */
        private CaptureCoordinates withComponent(String componentClass) {
            return new CaptureCoordinates(registryId, valueId, tagId, dataMapId, componentClass, staticEncoderType);
        }
    }

    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic {
            stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
        }
    }

    enum CurrentGenerationRecheck {
        CURRENT,
        DRIFTED,
        UNAVAILABLE
    }

    private record CapturedRegistry(RegistryDocument document, RegistryObservation observation) {}

    private static final class Counters {
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;

        private void registry() throws CanonicalProblem {
            registryCount = increment(registryCount, 1 << 10);
        }

        private void value() throws CanonicalProblem {
            valueCount = increment(valueCount, 100_000);
        }

        private void tag() throws CanonicalProblem {
            tagCount = increment(tagCount, 100_000);
        }

        private void tagMember() throws CanonicalProblem {
            tagMemberCount = increment(tagMemberCount, 250_000);
        }

        private void alias() throws CanonicalProblem {
            aliasCount = increment(aliasCount, 100_000);
        }

        private void dataMap() throws CanonicalProblem {
            dataMapTypeCount = increment(dataMapTypeCount, 32_768);
        }

        private void dataMapValue() throws CanonicalProblem {
            dataMapValueCount = increment(dataMapValueCount, 250_000);
        }

        /**
         * At most `limit` increments succeed per counter; the next call throws before adding, so
         * Math.addExact can never overflow here. For example, registry() accepts 1 << 10 = 1024
         * registries and the 1025th call fails. Exceeding a cap is reported through the unknown
         * factory, not as invalid input.
         */
        private static int increment(int current, int limit) throws CanonicalProblem {
            if (current >= limit) {
                throw CanonicalProblem.unknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "canonical registry source exceeds a fixed count cap");
            }
            return Math.addExact(current, 1);
        }
    }

    record DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent, int declaredValueCount,
                           List<DataMapValueDocument> values) {
        DataMapDocument {
            // A null list stays null; any other list is replaced by an immutable copy, which
            // List.copyOf rejects if it holds a null element.
            values = values == null ? null : List.copyOf(values);
        }
    }

    private static final class DataMapObservation {
        private final Registry<?> registry;
        private final DataMapType<?, ?> type;
        private final Map<?, ?> exactMap;
        private final List<? extends ResourceKey<?>> keys;
        private final List<Object> valueIdentities;
        private final DataMapDocument document;

        private DataMapObservation(Registry<?> registry, DataMapType<?, ?> type, Map<?, ?> exactMap,
                List<? extends ResourceKey<?>> keys, List<Object> valueIdentities, DataMapDocument document) {
            this.registry = registry;
            this.type = type;
            this.exactMap = exactMap;
            this.keys = keys;
            this.valueIdentities = valueIdentities;
            this.document = document;
        }

        // Re-reads the registered data map and reports drift if the descriptor, map identity,
        // any value identity or any encoded value differs from what was captured.
        private void validateExact(LiveCompilation compilation) throws StructuralFailure, UnknownFailure {
            // The descriptor must still name this registry, the recorded type id, the recorded
            // sync flag and the same presence or absence of a network codec.
            if (!(type.registryKey().equals(registry.key()) && type.id().toString().equals(document.typeId())
                    && type.mandatorySync() == document.mandatorySync()
                    && (type.networkCodec() != null) == document.networkCodecPresent())) {
                throw drift("registered data-map descriptor changed during capture");
            }
            Map<?, ?> map = Bruecke2.datenkarteKarte(registry, type);
            // Sizes must match first. Only a non-empty map must also be the very instance captured
            // earlier, so an empty map may be a new object.
            if (map == null || map.size() != keys.size() || !(map.isEmpty() || map == exactMap)) {
                throw drift("effective data-map identity changed during capture");
            }
            // Work for every key is charged before any lookup or encoding starts.
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int index = 0; index < keys.size(); index++) {
                Object value = map.get(keys.get(index));
                // Compared by reference: the live value must be the same object seen at capture,
                // not merely an equal one.
                if (value != valueIdentities.get(index)) {
                    throw drift("effective data-map value changed during capture");
                }
                // The value is also re-encoded, so a change inside a captured object still counts
                // as drift even when its identity has not changed.
                if (!compilation.encodeRootUnchecked(type.codec(), value)
                        .equals(document.values().get(index).valueRoot())) {
                    throw drift("effective data-map codec value changed during capture");
                }
            }
            // Checked only after every value has matched, so a receipt that declares a different
            // count than the keys actually captured is still rejected.
            if (document.declaredValueCount() != keys.size()) {
                throw drift("effective data-map receipt truncated during capture");
            }
        }
    }

    record DataMapValueDocument(String ownerStableId, String valueRoot) {}

    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation {
            // The Optional itself must be non-null, but it may be empty.
            root = Objects.requireNonNull(root, "effective modifier root");
        }
    }

    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        /**
         * A new budget for each compilation, so charges never carry over from one compilation to
         * another.
         */
        private final CaptureBudget budget = new CaptureBudget();
        private final List<RegistryObservation> observations = new ArrayList<>();
        /**
         * Keyed by object identity, so two distinct registry instances stay separate entries even
         * if they compare equal.
         */
        private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups = new HashSet<>();
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

        private LiveCompilation(RegistryAccess.Frozen registryAccess, CaptureContext captureContext)
                throws StructuralFailure {
            this.registryAccess = Objects.requireNonNull(registryAccess, "frozen registry access");
            this.captureContext = Objects.requireNonNull(captureContext, "per-compilation capture context");
            // Every compilation begins by entering the start phase with empty coordinates, and
            // that step can fail with StructuralFailure.
            this.captureContext.enter(CapturePhase.COMPILATION_START, CaptureCoordinates.EMPTY);
        }
    }

    static final class Evidence {
        private final String registrySnapshotRoot;
        private final SemanticView semanticView;
        private final Capability capability;
        private final Receipt receipt;

        private Evidence(String registrySnapshotRoot, SemanticView semanticView, Capability capability,
                Receipt receipt) {
            // The snapshot root has to pass requireSha256, and every other part must be non-null.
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
