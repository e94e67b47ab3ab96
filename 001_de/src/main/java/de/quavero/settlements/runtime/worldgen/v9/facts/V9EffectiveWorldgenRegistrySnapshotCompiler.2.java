package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

import org.slf4j.Logger;

/**
 * Captures a frozen loader tail into one bounded registry snapshot.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * This is a private sentinel. Only reference identity can match it, since Object.equals is
     * identity.
     */
    private static final Object NO_EFFECTIVE_MODIFIER_IDENTITY = new Object();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These ids count as relevant in addition to RELEVANT_DATA_PACK_REGISTRY_IDS.
     */
    private static final Set<String> OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS = Set.of(
            "lithostitched:fast_noise_config");
    private static final Map<String, String> STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS = Map.of(
            "dtc", "dtc_lostcities");
    /**
     * This is computed once during class initialization. An exception thrown there fails
     * initialization of the whole class.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT =
            computeStaticEncoderManifestRoot();

    private record Candidate(SnapshotDocument document, CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits, long modeledOwnedPeakBytes) {
        /**
         * Only the document and evidence are checked. The work and byte counts are taken as given.
         */
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic {
            // The marker is bounded once here, so every diagnostic passed out stays within the
            // detail bound.
            stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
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

    /**
     * A captured result is always READY with reason NONE, an empty detail and a present source.
     */
    private static final class PromotionCaptured implements PromotionResult {
        private final PromotedSource source;

        private PromotionCaptured(PromotedSource source) {
            this.source = Objects.requireNonNull(source, "promoted registry source");
        }

        @Override
        public Status status() {
            return Status.READY;
        }

        @Override
        public Reason reason() {
            return Reason.NONE;
        }

        @Override
        public Optional<PromotedSource> source() {
            return Optional.of(source);
        }

        @Override
        public String detail() {
            return "";
        }
    }

    private static final class PromotionInvalid implements PromotionResult {
        private final Reason reason;
        private final String detail;

        private PromotionInvalid(Reason reason, String detail) {
            // Failure results reject a reason that requireFailureReason does not accept, and they
            // bound the detail.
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
        public Optional<PromotedSource> source() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    private static final class PromotionResourceUnknown implements PromotionResult {
        private final Reason reason;
        private final String detail;

        private PromotionResourceUnknown(Reason reason, String detail) {
            this.reason = requireFailureReason(reason);
            this.detail = boundedDetail(detail);
        }

        @Override
        public Status status() {
            return Status.RESOURCE_UNKNOWN;
        }

        @Override
        public Reason reason() {
            return reason;
        }

        @Override
        public Optional<PromotedSource> source() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    sealed interface PromotionResult permits PromotionCaptured, PromotionResourceUnknown, PromotionInvalid {
        Status status();

        Reason reason();

        Optional<PromotedSource> source();

        String detail();
    }

    /**
     * Only STATIC registries contribute to the required implementation mod ids.
     */
    enum RegistryKind {
        DATA_PACK,
        STATIC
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
     * Each call gets a fresh context, so a diagnostic marker reflects only this capture.
     * ArithmeticException is caught before the general RuntimeException clause. Moving that clause
     * up would turn overflow into a logged SOURCE_FAILURE.
     */
    static PromotionResult captureForPromotion(RegistryAccess.Frozen frozen) {
        if (frozen == null) {
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "the loader tail must expose its exact frozen registry access");
        }
        CaptureContext context = new CaptureContext();
        try {
            Candidate candidate = new LiveCompilation(frozen, context).compile();
            return new PromotionCaptured(new PromotedSource(candidate));
        } catch (StructuralFailure failure) {
            return new PromotionInvalid(failure.reason(), failure.getMessage());
        } catch (UnknownFailure failure) {
            return new PromotionResourceUnknown(failure.reason(), failure.getMessage());
        } catch (V9BoundedCanonicalOps.LimitExceededException failure) {
            return new PromotionResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED, captureLimitDetail(context, failure));
        } catch (V9BoundedCanonicalOps.InvalidEncodingException failure) {
            return new PromotionInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "registry codec produced malformed canonical data");
        } catch (ArithmeticException failure) {
            return new PromotionResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capture counters overflowed exact representation");
        } catch (RuntimeException failure) {
            CaptureDiagnostic diagnostic = context.diagnose(failure);
            LOGGER.error("V9_EFFECTIVE_REGISTRY_SOURCE_FAILURE {}", diagnostic.stableMarker(), failure);
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, diagnostic.stableMarker());
        }
    }

    static PromotionResult diagnoseUnexpectedForContract(CapturePhase phase, CaptureCoordinates coordinates,
            Runnable operation) {
        // Entering the phase first lets the diagnosis report it. A normal return is itself treated
        // as a malformed request.
        Objects.requireNonNull(operation, "diagnostic operation");
        CaptureContext context = new CaptureContext();
        context.enter(phase, coordinates);
        try {
            operation.run();
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "diagnostic operation completed without an unexpected source failure");
        } catch (RuntimeException failure) {
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, context.diagnose(failure).stableMarker());
        }
    }

    private static String captureLimitDetail(CaptureContext context,
            V9BoundedCanonicalOps.LimitExceededException failure) {
        CaptureDiagnostic diagnostic = context.diagnose(failure);
        // The detail is bounded after concatenation, so a long marker cannot push it past the
        // bound.
        return boundedDetail("bounded canonical registry capture exhausted " + failure.dimension()
                + " limit=" + failure.limit()
                + " attempted=" + failure.attempted() + " " + diagnostic.stableMarker());
    }

    static Object noEffectiveModifierIdentityForContract() {
        return NO_EFFECTIVE_MODIFIER_IDENTITY;
    }

    static boolean isRelevantDataPackRegistryForContract(String registryId) {
        return registryId != null
                && (RELEVANT_DATA_PACK_REGISTRY_IDS.contains(registryId)
                        || OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS.contains(registryId));
    }

    /**
     * A relevant id maps to NONE or CODEC_FAILURE depending on codec availability. A non-relevant
     * id like "minecraft:worldgen/foo" maps to UNSUPPORTED_REGISTRY. Any other id is ignored with
     * NONE.
     */
    static Reason descriptorCodecReasonForContract(String registryId, boolean codecAvailable) {
        if (isRelevantDataPackRegistryForContract(registryId)) {
            return codecAvailable ? Reason.NONE : Reason.CODEC_FAILURE;
        }
        return isPotentialWorldgenRegistryId(registryId) ? Reason.UNSUPPORTED_REGISTRY : Reason.NONE;
    }

    private static boolean isPotentialWorldgenRegistryId(String registryId) {
        // The prefix covers every worldgen subregistry. The two dimension ids must match exactly.
        return registryId != null
                && (registryId.startsWith("minecraft:worldgen/")
                        || "minecraft:dimension".equals(registryId)
                        || "minecraft:dimension_type".equals(registryId));
    }

    static boolean isRequiredWorldgenStaticRegistryForContract(String registryId) {
        return registryId != null && REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS.contains(registryId);
    }

    static Optional<StaticEncoderKind> staticEncoderKindForContract(String registryId) {
        // Block, fluid and sound-event ids are matched before the required set, so they always get
        // their dedicated encoder. Other required ids get IMPLEMENTATION_DISPATCH. Null or other
        // ids get none.
        if ("minecraft:block".equals(registryId)) {
            return Optional.of(StaticEncoderKind.BLOCK_STATES);
        }
        if ("minecraft:fluid".equals(registryId)) {
            return Optional.of(StaticEncoderKind.FLUID_STATES);
        }
        if ("minecraft:sound_event".equals(registryId)) {
            return Optional.of(StaticEncoderKind.SOUND_EVENT_DIRECT);
        }
        return registryId != null && REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS.contains(registryId)
                ? Optional.of(StaticEncoderKind.IMPLEMENTATION_DISPATCH) : Optional.empty();
    }

    static String staticEncoderManifestRootForContract() {
        return STATIC_ENCODER_MANIFEST_ROOT;
    }

    static Optional<String> staticValueSemanticDescriptorForContract(String registryId, Object value) {
        Optional<StaticEncoderKind> kind = staticEncoderKindForContract(registryId);
        // A null value or an id with no encoder gives empty. A value of the wrong type for its
        // kind still throws IllegalArgumentException.
        return !kind.isEmpty() && value != null
                ? Optional.of(staticValueSemanticDescriptor(registryId, kind.orElseThrow(), value))
                : Optional.empty();
    }

    /**
     * Only STATIC registries count here, and null registry entries are skipped. A null value list,
     * a null value or an unparseable stable id throws. The result is an immutable copy.
     */
    static Set<String> requiredImplementationModIdsForContract(SnapshotDocument document) {
        Objects.requireNonNull(document, "immutable registry document");
        Set<String> modIds = new HashSet<>();
        if (document.registries() == null) {
            throw new IllegalArgumentException("registry document list is absent");
        }
        for (RegistryDocument registry : document.registries()) {
            if (registry != null && registry.kind() == RegistryKind.STATIC) {
                if (registry.values() == null) {
                    throw new IllegalArgumentException("static registry value list is absent");
                }
                for (ValueDocument value : registry.values()) {
                    Identifier stableId = value == null ? null : Identifier.tryParse(value.stableId());
                    if (stableId == null) {
                        throw new IllegalArgumentException("static registry value has no stable identifier");
                    }
                    String namespace = stableId.getNamespace();
                    // Vanilla and NeoForge namespaces need no separate implementation mod.
                    if (!namespace.equals("minecraft") && !namespace.equals("neoforge")) {
                        modIds.add(implementationModIdForNamespaceForContract(namespace));
                    }
                }
            }
        }
        return Set.copyOf(modIds);
    }

    static String implementationModIdForNamespaceForContract(String namespace) {
        Objects.requireNonNull(namespace, "static registry namespace");
        // Unmapped namespaces map to themselves: "dtc" gives "dtc_lostcities", while "foo" gives
        // "foo".
        return STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS.getOrDefault(namespace, namespace);
    }

    // Builds a NUL-separated descriptor of a static value's kind-specific schema.
    private static String staticValueSemanticDescriptor(String registryId, StaticEncoderKind kind, Object value) {
        // The header carries the encoder revision hash, so the descriptor changes whenever that
        // hash changes, even if the value does not.
        String header = "DTC-V9-STATIC-VALUE\0FORMAT-1\0registry=" + registryId + "\0kind=" + kind.name()
                + "\0encoder=" + kind.revisionHash();
        return switch (kind) {
            case BLOCK_STATES -> {
                if (value instanceof Block block) {
                    yield header + stateSchemaDescriptor(block.getClass().getName(), block.getStateDefinition(),
                            block.defaultBlockState());
                }
                throw new IllegalArgumentException("block registry contains a non-block implementation");
            }
            case FLUID_STATES -> {
                if (value instanceof Fluid fluid) {
                    yield header + stateSchemaDescriptor(fluid.getClass().getName(), fluid.getStateDefinition(),
                            fluid.defaultFluidState());
                }
                throw new IllegalArgumentException("fluid registry contains a non-fluid implementation");
            }
            case SOUND_EVENT_DIRECT -> {
                if (value instanceof SoundEvent event) {
                    // The hex float keeps the range exact, so 16.0f is written as "0x1.0p4". A
                    // sound event with no fixed range is written as "VARIABLE".
                    yield header + "\0location=" + event.location() + "\0fixedRange="
                            + event.fixedRange().map(Float::toHexString).orElse("VARIABLE");
                }
                throw new IllegalArgumentException("sound-event registry contains a non-sound-event value");
            }
            // The dispatch kind yields only the header, which depends on registry id and kind
            // alone. Every value of one such registry therefore gets the same descriptor.
            case IMPLEMENTATION_DISPATCH -> header;
        };
    }

    // Properties and their values are sorted by name so the descriptor is independent of declaration order.
    private static String stateSchemaDescriptor(String className, StateDefinition<?, ?> definition,
            StateHolder<?, ?> holder) {
        // The properties are copied before sorting so the definition's own list is left untouched.
        // A block with one property "age" (values 0..2, default 0) adds
        // "\0properties=1\0property.age=0,1,2\0default.age=0".
        List<Property<?>> properties = new ArrayList<>(definition.getProperties());
        properties.sort(Comparator.comparing(Property::getName));
        StringBuilder builder = new StringBuilder().append("\0class=").append(className).append("\0properties=")
                .append(properties.size());
        for (Property<?> property : properties) {
            List<String> valueNames = new ArrayList<>();
            property.getAllValues().forEach(value -> valueNames.add(value.valueName()));
            // Value names sort as strings, not numbers. Values 0..15 become
            // "0,1,10,11,...,15,2,...,9".
            valueNames.sort(String::compareTo);
            builder.append("\0property.").append(property.getName()).append('=').append(String.join(",", valueNames))
                    .append("\0default.").append(property.getName()).append('=')
                    .append(property.value(holder).valueName());
        }
        return builder.toString();
    }

    private static Optional<Codec<?>> explicitStaticValueEncoder(String registryId) {
        Optional<StaticEncoderKind> encoderKind = staticEncoderKindForContract(registryId);
        if (encoderKind.isEmpty()) {
            return Optional.empty();
        }
        StaticEncoderKind kind = encoderKind.orElseThrow();
        if (kind == StaticEncoderKind.SOUND_EVENT_DIRECT) {
            return Optional.of(SoundEvent.DIRECT_CODEC);
        }
        // Decoding returns the stored text unchanged. Only encoding turns a value into its
        // semantic descriptor.
        return Optional.of(Codec.STRING.xmap(text -> text,
                value -> staticValueSemanticDescriptor(registryId, kind, value)));
    }

    /**
     * Null sets count as missing. Extra captured registries are allowed.
     */
    static Reason registrySetCompletenessReasonForContract(Set<String> required, Set<String> captured) {
        return required != null && captured != null && captured.containsAll(required)
                ? Reason.NONE : Reason.MISSING_REGISTRY;
    }

    static Status captureRejectionStatusForContract(
            V9RuntimeLoadGenerationCoordinator.RegistryCaptureRejection rejection) {
        // The switch is exhaustive, so a new rejection constant will not compile until it is
        // mapped here.
        return switch (Objects.requireNonNull(rejection, "registry capture rejection")) {
            case NO_ACTIVE_SESSION, INVALIDATED_SESSION, INVALIDATED_GENERATION -> Status.RESOURCE_UNKNOWN;
            case FOREIGN_PORT, FOREIGN_LEASE, CAPTURE_ALREADY_STARTED, LEASE_ALREADY_FINISHED -> Status.INVALID;
        };
    }

    static Reason unavailableReasonForContract(RequiredLiveAuthority authority) {
        return switch (Objects.requireNonNull(authority, "required live authority")) {
            case STATIC_VALUE_ENCODER -> Reason.STATIC_VALUE_AUTHORITY_UNAVAILABLE;
            case INDEPENDENT_ALIAS_ISSUER -> Reason.ALIAS_AUTHORITY_UNAVAILABLE;
            case RESOLVED_TAGS -> Reason.TAG_AUTHORITY_UNAVAILABLE;
            case REGISTERED_DATA_MAPS -> Reason.DATA_MAP_AUTHORITY_UNAVAILABLE;
            case EFFECTIVE_MODIFIERS -> Reason.EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE;
            case POST_FINISH_CURRENT_GENERATION -> Reason.CURRENT_GENERATION_RECHECK_UNAVAILABLE;
        };
    }

    static Reason publicationBoundaryReasonForContract(CurrentGenerationRecheck recheck) {
        return switch (Objects.requireNonNull(recheck, "current-generation recheck")) {
            case CURRENT -> Reason.NONE;
            case DRIFTED -> Reason.CAPTURE_DRIFT;
            case UNAVAILABLE -> unavailableReasonForContract(RequiredLiveAuthority.POST_FINISH_CURRENT_GENERATION);
        };
    }

    /**
     * Only CURRENT is READY. Both DRIFTED and UNAVAILABLE give RESOURCE_UNKNOWN.
     */
    static Status publicationBoundaryStatusForContract(CurrentGenerationRecheck recheck) {
        return Objects.requireNonNull(recheck, "current-generation recheck") == CurrentGenerationRecheck.CURRENT
                ? Status.READY : Status.RESOURCE_UNKNOWN;
    }

    static CanonicalResult canonicalizeForContract(SnapshotDocument document) {
        // A fresh ops instance per call keeps limit counters from carrying over between documents.
        return new Canonicalizer(new V9BoundedCanonicalOps(DOCUMENT_CANONICAL_LIMITS)).canonicalize(document);
    }

    static SemanticView semanticViewForContract(SnapshotDocument document) {
        // The document is canonicalized first, and failure throws instead of returning a status.
        if (canonicalizeForContract(document).status() != CanonicalStatus.READY) {
            throw new IllegalArgumentException("semantic view requires a valid canonical registry document");
        }
        return new SemanticView(document);
    }

    static BudgetStatus budgetForContract(long ownedPeakBytes, long logicalWorkUnits, long maxOwnedPeakBytes,
            long maxLogicalWorkUnits) {
        // Any negative input reports overflow. Memory is checked before work, so exceeding both
        // reports memory. A value equal to its limit is accepted.
        if (ownedPeakBytes >= 0L && logicalWorkUnits >= 0L && maxOwnedPeakBytes >= 0L && maxLogicalWorkUnits >= 0L) {
            if (ownedPeakBytes > maxOwnedPeakBytes) {
                return BudgetStatus.RESOURCE_UNKNOWN_MEMORY;
            }
            return logicalWorkUnits > maxLogicalWorkUnits ? BudgetStatus.RESOURCE_UNKNOWN_WORK : BudgetStatus.ACCEPTED;
        }
        return BudgetStatus.RESOURCE_UNKNOWN_OVERFLOW;
    }

    private static Map<Identifier, DataMapType<?, ?>> dataMapsFor(
            Map<ResourceKey<Registry<?>>, Map<Identifier, DataMapType<?, ?>>> dataMaps,
            ResourceKey<? extends Registry<?>> registryKey) {
        // An absent registry yields an empty map, never null.
        return dataMaps.getOrDefault(registryKey, Map.of());
    }

    // Compares each descriptor key with the one directly before it.
    private static void requireUniqueDescriptorKeys(List<RegistryDataLoader.RegistryData<?>> descriptors)
            throws StructuralFailure {
        // The first key is compared with null and never matches. A key counts as a duplicate only
        // when it directly follows the same key, so [A, A] is rejected while [A, B, A] passes this
        // check.
        ResourceKey<?> previous = null;
        for (RegistryDataLoader.RegistryData<?> descriptor : descriptors) {
            if (descriptor.key().equals(previous)) {
                throw new StructuralFailure(Reason.DUPLICATE_REGISTRY, "data-pack registry descriptor is duplicated");
            }
            previous = descriptor.key();
        }
    }

    /**
     * Drift is a StructuralFailure, so captureForPromotion reports it as INVALID.
     */
    private static StructuralFailure drift(String message) {
        return new StructuralFailure(Reason.CAPTURE_DRIFT, message);
    }

    /**
     * This goes through UnknownFailure, so captureForPromotion reports it as RESOURCE_UNKNOWN.
     */
    private static UnknownFailure unavailable(RequiredLiveAuthority authority, String message) {
        return UnknownFailure.source(unavailableReasonForContract(authority), message);
    }

    private static boolean requiresEffectiveModifierRoot(String registryId) {
        // Both the worldgen-prefixed and the bare biome and structure ids match.
        return "minecraft:worldgen/biome".equals(registryId) || "minecraft:worldgen/structure".equals(registryId)
                || "minecraft:biome".equals(registryId) || "minecraft:structure".equals(registryId);
    }

    private static boolean validText(String text) {
        // The text must be non-empty, at most 16384 characters, and parseable as an Identifier.
        return text != null && !text.isEmpty() && text.length() <= 16384 && Identifier.tryParse(text) != null;
    }

    private static boolean validImplementationClassName(String className) {
        // Allowed are letters, digits, '.', '$' and '_', using Unicode letters and digits, within
        // 1..512 characters. "a.b.C$Inner" passes, "a/b" fails.
        if (className != null && !className.isBlank() && className.length() <= 512) {
            for (int i = 0; i < className.length(); i++) {
                char character = className.charAt(i);
                if (character != '.' && character != '$' && character != '_'
                        && !Character.isLetterOrDigit(character)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static String normalizeDiagnosticIdentifier(String text) {
        // Null or blank gives "NONE" and unparseable text gives "UNAVAILABLE". Otherwise the
        // parsed form is returned, so "stone" becomes "minecraft:stone".
        if (text != null && !text.isBlank()) {
            Identifier identifier = Identifier.tryParse(text);
            return identifier == null ? "UNAVAILABLE" : identifier.toString();
        }
        return "NONE";
    }
}
