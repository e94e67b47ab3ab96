package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import de.calsator.neofab.neoforge.registries.DataPackRegistriesHooks;
import de.calsator.neofab.neoforge.registries.RegistryManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;

import org.slf4j.Logger;

/**
 * Builds one snapshot of the effective worldgen registries. It reads the live data-pack
 * descriptors and built-in registries, canonicalizes the result, and then re-reads every live
 * source and requires it to be unchanged. A failure in the capture itself is thrown as
 * UnknownFailure; a malformed source or any drift is thrown as StructuralFailure.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fixed limits for the single V9BoundedCanonicalOps created per compilation. The last two
     * values are 128 × 1024 × 1024 = 134,217,728, the same number compile uses for its final caps.
     */
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    262_144L,
                    8L * 1024L * 1024L,
                    512L * 1024L,
                    128,
                    128L * 1024L * 1024L,
                    128L * 1024L * 1024L);

    /**
     * compile enters these in its own order, not declaration order: data-map capture comes before
     * descriptor discovery.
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

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    /**
     * Any value other than ACCEPTED ends compile with CAPTURE_LIMIT_EXHAUSTED, and the status name
     * goes into the message.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    private record CapturedRegistry(
            RegistryDocument document,
            RegistryObservation observation) {}

    private record Candidate(
            SnapshotDocument document,
            CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes) {

        /**
         * Only the document and evidence are required; the two counters are taken as given.
         */
        private Candidate {
            document = Objects.requireNonNull(document, "immutable registry document");

            canonicalEvidence = Objects.requireNonNull(
                    canonicalEvidence,
                    "canonical registry evidence");
        }
    }

    record SnapshotDocument(
            int declaredRegistryCount,
            List<RegistryDocument> registries,
            int declaredReferencedRegistryCount,
            List<String> referencedRegistryIds) {

        /**
         * Shorthand for a document with no referenced registries: the declared count is 0 and the
         * list is empty.
         */
        SnapshotDocument(
                int declaredRegistryCount,
                List<RegistryDocument> registries) {

            this(declaredRegistryCount, registries, 0, List.of());
        }

        /**
         * Copying means later changes to the caller's lists do not reach the document. A null list
         * stays null instead of being rejected here. List.copyOf still throws NullPointerException
         * on a null element.
         */
        SnapshotDocument {
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds =
                    referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
        }
    }

    /**
     * Exactly three outcomes. compile maps CanonicalInvalid to StructuralFailure,
     * CanonicalResourceUnknown to UnknownFailure, and otherwise expects evidence to be present.
     */
    sealed interface CanonicalResult
            permits CanonicalReady,
                    CanonicalResourceUnknown,
                    CanonicalInvalid {

        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    static final class CanonicalResourceUnknown
            implements CanonicalResult {

        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(
                Reason reason,
                String detail) {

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

    static final class CanonicalInvalid
            implements CanonicalResult {

        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(
                Reason reason,
                String detail) {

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

    /**
     * One compilation's working state. observations, codecRegistryLookups and the counters only
     * grow, so each instance serves a single compile call.
     */
    private static final class LiveCompilation {

        private final CaptureContext captureContext = new CaptureContext();

        private final CaptureBudget budget = new CaptureBudget();

        private final List<RegistryObservation> observations =
                new ArrayList<>();

        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups =
                new HashSet<>();

        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

        private Candidate compile()
                throws StructuralFailure,
                        UnknownFailure {

            // The data-map table is read once here, and revalidation later requires the very same
            // instance.
            captureContext.enter(
                    CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                    CaptureCoordinates.EMPTY);

            var dataMaps =
                    RegistryManager.getDataMaps();

            if (dataMaps == null) {
                throw unavailable(
                        RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                        "registered data-map table is unavailable");
            }

            List<RegistryDataLoader.RegistryData<?>> descriptors =
                    new ArrayList<>();

            Set<String> relevantDescriptorIds = new HashSet<>();

            captureContext.enter(
                    CapturePhase.DATA_PACK_DESCRIPTOR_DISCOVERY,
                    CaptureCoordinates.EMPTY);

            // The stream is closed by try-with-resources even when a failure is thrown
            // mid-iteration.
            try (var descriptorStream =
                         DataPackRegistriesHooks.getWorldRegistriesWithDimensions()) {

                if (descriptorStream == null) {
                    throw UnknownFailure.source(
                            Reason.SOURCE_FAILURE,
                            "data-pack registry descriptor stream is unavailable");
                }

                for (var iterator = descriptorStream.iterator();
                     iterator.hasNext();) {

                    // Charged before each element is pulled, so every descriptor read counts,
                    // including ones later skipped.
                    budget.chargeWorkBeforeOperation();

                    RegistryDataLoader.RegistryData<?> descriptor =
                            iterator.next();

                    // A null descriptor or key is treated as a malformed source, not as an
                    // unavailable one.
                    if (descriptor == null || descriptor.key() == null) {
                        throw new StructuralFailure(
                                Reason.MALFORMED_CANONICAL_SOURCE,
                                "a data-pack registry descriptor is malformed");
                    }

                    String registryId =
                            descriptor.key().identifier().toString();

                    captureContext.enter(
                            CapturePhase.DATA_PACK_DESCRIPTOR_DISCOVERY,
                            new CaptureCoordinates(
                                    registryId,
                                    "",
                                    "",
                                    "",
                                    diagnosticTypeName(
                                            descriptor.elementCodec()),
                                    ""));

                    // Runs before the relevance filter, so every descriptor passes this check.
                    // Which ids count as unsupported is up to the contract function.
                    Reason unsupportedReason =
                            descriptorCodecReasonForContract(
                                    registryId,
                                    descriptor.elementCodec() != null);

                    if (unsupportedReason != Reason.NONE) {
                        throw UnknownFailure.source(
                                unsupportedReason,
                                "a relevant worldgen registry lacks a supported explicit codec");
                    }

                    if (!isRelevantDataPackRegistryForContract(registryId)) {
                        continue;
                    }

                    // Retention is charged only for descriptors that pass the relevance filter.
                    budget.chargeRegistryBeforeRetention();
                    relevantDescriptorIds.add(registryId);
                    descriptors.add(descriptor);
                }
            }

            // One work unit per required id, covering the completeness check that follows.
            for (String requiredId : RELEVANT_DATA_PACK_REGISTRY_IDS) {
                budget.chargeWorkBeforeOperation();
            }

            if (registrySetCompletenessReasonForContract(
                    RELEVANT_DATA_PACK_REGISTRY_IDS,
                    relevantDescriptorIds) != Reason.NONE) {
                throw UnknownFailure.source(
                        Reason.MISSING_REGISTRY,
                        "committed reload generation lacks a required worldgen registry");
            }

            // Sorting by identifier makes the document order independent of stream order, and it
            // happens before the duplicate check.
            budget.chargeSortBeforeOperation(descriptors.size());
            descriptors.sort(Comparator.comparing(
                    descriptor -> descriptor.key().identifier()));
            requireUniqueDescriptorKeys(descriptors);

            List<RegistryDocument> registries = new ArrayList<>();

            Set<ResourceKey<? extends Registry<?>>> capturedKeys =
                    new HashSet<>();

            for (RegistryDataLoader.RegistryData<?> descriptor : descriptors) {

                CapturedRegistry captured =
                        captureDynamicUnchecked(
                                descriptor,
                                dataMapsFor(dataMaps, descriptor.key()));

                registries.add(captured.document());
                observations.add(captured.observation());
                capturedKeys.add(descriptor.key());
            }

            // These are registries that captured codecs look up but the data-pack descriptors did
            // not supply; the static pass below picks them up.
            Set<ResourceKey<? extends Registry<?>>> missingKeys =
                    new HashSet<>(codecRegistryLookups);
            missingKeys.removeAll(capturedKeys);

            List<Registry<?>> staticRegistries = new ArrayList<>();
            Set<String> capturedRequiredStaticIds = new HashSet<>();

            captureContext.enter(
                    CapturePhase.STATIC_REGISTRY_DISCOVERY,
                    CaptureCoordinates.EMPTY);

            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                budget.chargeWorkBeforeOperation();

                if (registry == null) {
                    throw new StructuralFailure(
                            Reason.MALFORMED_CANONICAL_SOURCE,
                            "root registry contains a null static registry");
                }

                String registryId = registry.key().identifier().toString();
                captureContext.enter(
                        CapturePhase.STATIC_REGISTRY_DISCOVERY,
                        new CaptureCoordinates(
                                registryId,
                                "",
                                "",
                                "",
                                diagnosticTypeName(registry),
                                ""));

                boolean required =
                        isRequiredWorldgenStaticRegistryForContract(registryId);

                // A static registry is kept if it is required or if it fills a codec lookup the
                // dynamic pass left open.
                if (!missingKeys.contains(registry.key())
                        && !required) {
                    continue;
                }

                budget.chargeRegistryBeforeRetention();

                if (required) {
                    capturedRequiredStaticIds.add(registryId);
                }

                staticRegistries.add(registry);
            }

            for (String requiredId : REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS) {
                budget.chargeWorkBeforeOperation();
            }

            if (registrySetCompletenessReasonForContract(
                    REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS,
                    capturedRequiredStaticIds)
                    != Reason.NONE) {
                // The absent ids are sorted so the message is the same from run to run.
                Set<String> absent =
                        new HashSet<>(
                                REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS);
                absent.removeAll(capturedRequiredStaticIds);
                throw UnknownFailure.source(
                        Reason.MISSING_REGISTRY,
                        "runtime lacks an explicitly required static worldgen registry: "
                                + absent.stream().sorted().toList());
            }

            // Static registries are sorted among themselves and appended after the dynamic ones,
            // so the full registry list is ordered in two blocks, not globally.
            budget.chargeSortBeforeOperation(staticRegistries.size());
            staticRegistries.sort(Comparator.comparing(
                    registry -> registry.key().identifier()));

            for (Registry<?> registry : staticRegistries) {

                CapturedRegistry captured =
                        captureStaticUnchecked(
                                registry,
                                dataMapsFor(dataMaps, registry.key()));

                registries.add(captured.document());
                observations.add(captured.observation());
                capturedKeys.add(registry.key());
            }

            // A data map that targets a relevant or codec-referenced registry must have that
            // registry captured; otherwise its values would be left out of the snapshot.
            for (ResourceKey<? extends Registry<?>> liveKey : dataMaps.keySet()) {
                budget.chargeWorkBeforeOperation();

                if (liveKey == null) {
                    throw new StructuralFailure(
                            Reason.MALFORMED_CANONICAL_SOURCE,
                            "registered data-map table contains a null registry key");
                }

                boolean relevant =
                        isRelevantDataPackRegistryForContract(
                                liveKey.identifier().toString())
                                || codecRegistryLookups.contains(liveKey);

                if (relevant
                        && !capturedKeys.contains(liveKey)) {
                    throw UnknownFailure.source(
                            Reason.UNSUPPORTED_REGISTRY,
                            "registered data map targets an uncaptured registry: "
                                    + liveKey.identifier());
                }
            }

            List<String> registryReferences =
                    new ArrayList<>(codecRegistryLookups.size());

            // codecRegistryLookups is a HashSet with no defined order, which is why the references
            // are sorted afterwards.
            for (ResourceKey<? extends Registry<?>> referenced : codecRegistryLookups) {
                budget.chargeWorkBeforeOperation();

                if (!capturedKeys.contains(referenced)) {
                    throw new StructuralFailure(
                            Reason.UNKNOWN_HOLDER,
                            "registry codec references an uncaptured holder registry: "
                                    + referenced.identifier());
                }

                registryReferences.add(
                        retainIdentifier(referenced.identifier()));
            }

            budget.chargeSortBeforeOperation(registryReferences.size());
            registryReferences.sort(String::compareTo);

            // Both declared counts equal the sizes of the lists passed with them.
            SnapshotDocument document =
                    new SnapshotDocument(
                            registries.size(),
                            registries,
                            registryReferences.size(),
                            registryReferences);

            captureContext.enter(
                    CapturePhase.CANONICALIZATION,
                    CaptureCoordinates.EMPTY);

            // The document is charged before any canonical work starts.
            budget.chargeCanonicalDocumentBeforeOperation(document);

            V9BoundedCanonicalOps ops =
                    new V9BoundedCanonicalOps(
                            DOCUMENT_CANONICAL_LIMITS);

            CanonicalResult canonical =
                    new Canonicalizer(ops).canonicalize(document);

            // After these two checks only a ready result remains. orElseThrow assumes it carries
            // evidence and throws NoSuchElementException if it does not.
            if (canonical instanceof CanonicalInvalid invalid) {
                throw new StructuralFailure(
                        invalid.reason(),
                        invalid.detail());
            }

            if (canonical instanceof CanonicalResourceUnknown unknown) {
                throw UnknownFailure.source(
                        unknown.reason(),
                        unknown.detail());
            }

            CanonicalEvidence evidence =
                    canonical.evidence().orElseThrow();

            // The usage the ops instance sealed must equal the metrics inside the evidence
            // exactly; any difference means usage moved after the evidence was produced.
            V9BoundedCanonicalOps.UsageMetrics independentContextMetrics =
                    ops.sealUsage();

            if (independentContextMetrics.logicalWorkUnits()
                    != evidence.metrics().logicalWorkUnits()
                    || independentContextMetrics.modeledOwnedPeakBytes()
                    != evidence.metrics().modeledOwnedPeakBytes()) {
                throw new StructuralFailure(
                        Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical document metrics changed before sealing");
            }

            recordCanonicalUsage(evidence.metrics());

            // From here on every check re-reads a live source and compares it with what was
            // captured. Any difference is CAPTURE_DRIFT, thrown as StructuralFailure.
            captureContext.beginExactRevalidation();

            for (RegistryObservation observation : observations) {
                observation.validateExact(this);
            }

            // registryReferences was built from this set, so a size change means validateExact
            // added a lookup.
            if (codecRegistryLookups.size() != registryReferences.size()) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "registry codec holder closure changed during validation");
            }

            validateDescriptorSetExact(descriptors);
            validateStaticRegistrySetExact(staticRegistries);

            var currentDataMaps =
                    RegistryManager.getDataMaps();

            // This is a reference comparison; an equal but replaced table still counts as drift.
            if (currentDataMaps != dataMaps) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "registered data-map table identity changed during capture");
            }

            // Same rule as the earlier data-map pass, but an uncaptured relevant registry now
            // counts as drift rather than as unsupported.
            for (ResourceKey<? extends Registry<?>> liveKey : currentDataMaps.keySet()) {
                budget.chargeWorkBeforeOperation();

                if (liveKey == null) {
                    throw new StructuralFailure(
                            Reason.CAPTURE_DRIFT,
                            "registered data-map registry became null during capture");
                }

                boolean relevant =
                        isRelevantDataPackRegistryForContract(
                                liveKey.identifier().toString())
                                || codecRegistryLookups.contains(liveKey);

                if (relevant
                        && !capturedKeys.contains(liveKey)) {
                    throw new StructuralFailure(
                            Reason.CAPTURE_DRIFT,
                            "an uncaptured data-map registry appeared during capture");
                }
            }

            // Totals add a fixed overhead to the canonical and capture usage.
            long logicalWorkUnits =
                    Math.addExact(Math.addExact(
                            canonicalLogicalWorkUnits,
                            budget.logicalWorkUnits()),
                            4096L);

            // addExact throws ArithmeticException on long overflow instead of wrapping. For
            // example, canonical 1,000,000 plus capture 2,000,000 plus 16,384 gives 3,016,384
            // bytes.
            long modeledOwnedPeakBytes =
                    Math.addExact(
                            Math.addExact(
                                    canonicalModeledOwnedPeakBytes,
                                    budget.modeledOwnedPeakBytes()),
                            16384L);

            // Both caps are 134,217,728 (128 × 1024 × 1024) and match the values logged below.
            BudgetStatus capStatus =
                    budgetForContract(
                            modeledOwnedPeakBytes,
                            logicalWorkUnits,
                            134217728L,
                            134217728L);

            if (capStatus != BudgetStatus.ACCEPTED) {
                throw UnknownFailure.source(
                        Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "effective registry snapshot exhausted fixed "
                                + capStatus);
            }

            LOGGER.info(
                    "V9_EFFECTIVE_REGISTRY_SNAPSHOT_CAPTURED format={} registries={} values={} referencedRegistries={} logicalWork={} logicalWorkCap={} modeledOwnedPeakBytes={} modeledOwnedPeakCap={}",
                    7,
                    registries.size(),
                    budget.valueCount(),
                    registryReferences.size(),
                    logicalWorkUnits,
                    134217728L,
                    modeledOwnedPeakBytes,
                    134217728L
            );
            // Completion is marked only after every revalidation and the cap check have passed.
            captureContext.complete();

            return new Candidate(
                    document,
                    evidence,
                    logicalWorkUnits,
                    modeledOwnedPeakBytes);
        }

        /**
         * Re-reads the descriptor stream. Each relevant live descriptor must be the same object,
         * with the same codec, as the one accepted earlier, and every accepted descriptor must be
         * seen again.
         */
        private void validateDescriptorSetExact(
                List<RegistryDataLoader.RegistryData<?>> acceptedDescriptors)
                throws StructuralFailure,
                        UnknownFailure {

            Map<ResourceKey<?>, RegistryDataLoader.RegistryData<?>> expected =
                    new HashMap<>();

            for (RegistryDataLoader.RegistryData<?> accepted : acceptedDescriptors) {
                expected.put(accepted.key(), accepted);
            }

            try (var descriptorStream =
                         DataPackRegistriesHooks.getWorldRegistriesWithDimensions()) {

                if (descriptorStream == null) {
                    throw new StructuralFailure(
                            Reason.CAPTURE_DRIFT,
                            "data-pack registry descriptor source became unavailable");
                }

                for (var iterator = descriptorStream.iterator();
                     iterator.hasNext();) {
                    budget.chargeWorkBeforeOperation();

                    RegistryDataLoader.RegistryData<?> live =
                            iterator.next();

                    // The live read repeats the capture-time checks, but any failure is now
                    // reported as drift.
                    if (live == null || live.key() == null) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor became null");
                    }

                    String registryId =
                            live.key().identifier().toString();

                    Reason unsupportedReason =
                            descriptorCodecReasonForContract(
                                    registryId,
                                    live.elementCodec() != null);

                    if (unsupportedReason != Reason.NONE) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "relevant worldgen registry support changed during capture");
                    }

                    if (!isRelevantDataPackRegistryForContract(registryId)) {
                        continue;
                    }

                    // Removing the entry means a second live descriptor with the same key finds
                    // nothing and fails as changed.
                    RegistryDataLoader.RegistryData<?> accepted =
                            expected.remove(live.key());

                    if (accepted == null) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor changed during capture");
                    }

                    // This compares identity, not equality; an equal but rebuilt descriptor or
                    // codec is still drift.
                    if (live != accepted
                            || live.elementCodec() != accepted.elementCodec()) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor changed during capture");
                    }
                }
            }

            // An accepted descriptor that the live stream no longer lists leaves an entry behind.
            if (!expected.isEmpty()) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "data-pack registry descriptor set was truncated during capture");
            }
        }

        /**
         * Re-walks the built-in root registry. Every accepted registry must be the same instance,
         * and no required registry may appear outside the accepted set. Extra registries that are
         * not required are ignored.
         */
        private void validateStaticRegistrySetExact(
                List<Registry<?>> acceptedRegistries)
                throws StructuralFailure,
                        UnknownFailure {

            Map<ResourceKey<?>, Registry<?>> expected = new HashMap<>();

            for (Registry<?> accepted : acceptedRegistries) {
                expected.put(accepted.key(), accepted);
            }

            for (Registry<?> live : BuiltInRegistries.REGISTRY) {
                budget.chargeWorkBeforeOperation();

                if (live == null) {
                    throw new StructuralFailure(
                            Reason.CAPTURE_DRIFT,
                            "static registry membership became malformed during capture");
                }

                boolean accepted = expected.containsKey(live.key());

                // compile always accepts required registries, so finding one outside the accepted
                // set means membership changed.
                if (!accepted) {
                    if (isRequiredWorldgenStaticRegistryForContract(
                            live.key().identifier().toString())) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "relevant static registry membership changed during capture");
                    }
                    continue;
                }

                Registry<?> acceptedRegistry = expected.remove(live.key());

                // The key matched, so the instance must too; a replaced registry under the same
                // key is drift.
                if (acceptedRegistry != live) {
                    throw new StructuralFailure(
                            Reason.CAPTURE_DRIFT,
                            "captured static registry identity changed during capture");
                }
            }

            if (!expected.isEmpty()) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "static registry membership was truncated during capture");
            }
        }
    }

}
