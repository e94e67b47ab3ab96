/*
 * Captures the committed worldgen registry state as a canonical, hashed snapshot and later
 * re-verifies it before issuing evidence. captureForPromotion runs a LiveCompilation over a frozen
 * RegistryAccess: it records the relevant data-pack registries, the required static registries and
 * every registry a value codec looked up. Each value is hashed from its bounded canonical
 * encoding, alongside its tags, journal aliases, data-map values and biome or structure modifier
 * roots; the document is then canonicalized and every live source re-read for drift. compile(port)
 * re-canonicalizes that PromotedSource inside a capture lease and issues a Capability and Receipt
 * only under a publication lease.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import com.mojang.serialization.Codec;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import net.minecraft.core.DefaultedRegistry;
import com.mojang.datafixers.util.Pair;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9BoundedCanonicalOps.Node;
import java.util.stream.Stream;
import de.calsator.neofab.Bruecke2;
import java.util.IdentityHashMap;
import de.calsator.neofab.neoforge.registries.DataPackRegistriesHooks;
import de.calsator.neofab.neoforge.registries.RegistryManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.TagKey;
import de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo;
import de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.levelgen.structure.Structure;
import java.util.stream.Collectors;

/**
 * Holds only static members and nested types. The private constructor below prevents instances, so
 * callers use the static methods such as compile, captureForPromotion and the ...ForContract
 * helpers.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Written into the root node as formatVersion and into the capture log line, so changing it
     * changes every semantic root and, through it, every capability and receipt root.
     */
    static final int FORMAT_VERSION = 7;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * HexFormat.of() formats lowercase digits, which is what isSha256 requires; sha256Text depends
     * on this so that its output passes requireSha256.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Matches a drive letter, colon and backslash, case-insensitively, followed by a run of
     * non-whitespace, unless a letter, digit or underscore precedes it; for example "read
     * D:\packs\x.zip failed" becomes "read <path> failed".
     */
    private static final Pattern WINDOWS_ABSOLUTE_PATH = Pattern.compile("(?i)(?<![A-Za-z0-9_])[A-Z]:\\\\[^\\s]+");
    /**
     * Matches a slash not preceded by a word character, dot or dash, plus everything up to the
     * next whitespace. So " /srv/a.json" is masked, while the slash inside
     * "minecraft:worldgen/biome" follows a letter and is kept.
     */
    private static final Pattern UNIX_ABSOLUTE_PATH = Pattern.compile("(?<![A-Za-z0-9_.-])/(?:[^\\s]+)");
    private static final Pattern OBJECT_IDENTITY = Pattern.compile("@[0-9a-fA-F]{4,}");
    /**
     * Masks hexadecimal literals such as "0x7f3a" to "<hex>"; sanitizeDiagnosticMessage applies it
     * last, after path and identity masking.
     */
    private static final Pattern HEX_IDENTITY = Pattern.compile("0x[0-9a-fA-F]+");
    /**
     * Per-compilation count caps. CaptureBudget enforces them while live values are retained, and
     * Counters enforces the same numbers when a finished document is validated.
     */
    private static final int MAX_REGISTRIES = 1_024;
    private static final int MAX_VALUES = 100_000;
    private static final int MAX_TAGS = 100_000;
    private static final int MAX_TAG_MEMBERS = 250_000;
    private static final int MAX_ALIASES = 100_000;
    private static final int MAX_DATA_MAP_TYPES = 32_768;
    private static final int MAX_DATA_MAP_VALUES = 250_000;
    private static final int MAX_REFERENCED_REGISTRIES = 1_024;
    private static final int MAX_TEXT_UTF8_BYTES = 16_384;
    private static final long MODELED_BASE_BYTES = 131_072L;
    private static final long MODELED_REGISTRY_BYTES = 512L;
    private static final long MODELED_VALUE_BYTES = 1_024L;
    private static final long MODELED_TAG_BYTES = 256L;
    private static final long MODELED_TAG_MEMBER_BYTES = 96L;
    private static final long MODELED_ALIAS_BYTES = 160L;
    private static final long MODELED_DATA_MAP_BYTES = 320L;
    private static final long MODELED_DATA_MAP_VALUE_BYTES = 224L;
    private static final long MODELED_REFERENCED_REGISTRY_BYTES = 96L;
    /**
     * Fixed overhead added on top of measured usage whenever totals are checked, both in
     * recordCanonicalUsage and in the final totals of LiveCompilation.compile.
     */
    private static final long ISSUANCE_LOGICAL_WORK_UNITS = 4_096L;
    private static final long ISSUANCE_MODELED_OWNED_BYTES = 16_384L;
    /**
     * Both hard caps equal 134,217,728 (2^27), the same numbers as MAX_CAPTURE_LOGICAL_WORK_UNITS
     * and MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES. budgetForContract tests against them after
     * document canonicalization, after each codec session and for the final totals.
     */
    static final long HARD_MAX_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
    static final long HARD_MAX_LOGICAL_WORK_UNITS = 134_217_728L;
    /**
     * Limits for an ordinary registry value: 16,384 nodes, 512 KiB of UTF-8 and 32,768 container
     * entries.
     */
    static final long HARD_MAX_VALUE_CANONICAL_NODES = 16_384L;
    /**
     * The Overworld multi-noise parameter list gets 16 times the ordinary node budget (262,144)
     * and 2 MiB of UTF-8; valueCanonicalLimitsForContract selects it.
     */
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_NODES = 262_144L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_UTF8_BYTES =
            2L * 1024L * 1024L;
    static final long HARD_MAX_OVERWORLD_MULTI_NOISE_CONTAINER_ENTRIES = 262_144L;
    static final long HARD_MAX_VALUE_CANONICAL_UTF8_BYTES = 512L * 1024L;
    static final long HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES = 32_768L;
    /**
     * Whole-document limits used by the Canonicalizer: 262,144 nodes, 8 MiB of UTF-8 and 524,288
     * container entries. The document holds hashes and identifiers rather than encoded values, so
     * these bound how many entries it has.
     */
    static final long HARD_MAX_DOCUMENT_CANONICAL_NODES = 262_144L;
    static final long HARD_MAX_DOCUMENT_CANONICAL_UTF8_BYTES = 8L * 1024L * 1024L;
    static final long HARD_MAX_DOCUMENT_CANONICAL_CONTAINER_ENTRIES = 512L * 1024L;
    /**
     * Nesting depth shared by all three limit sets.
     */
    static final int HARD_MAX_CANONICAL_DEPTH = 128;
    /**
     * Each of these ids must be offered by the data-pack descriptor stream with an element codec;
     * if any is absent, compile fails with MISSING_REGISTRY.
     */
    private static final Set<String> RELEVANT_DATA_PACK_REGISTRY_IDS = Set.of(
            "minecraft:dimension_type",
            "minecraft:dimension",
            "minecraft:worldgen/biome",
            "minecraft:worldgen/carver",
            "minecraft:worldgen/feature",
            "minecraft:worldgen/placed_feature",
            "minecraft:worldgen/block_state_provider",
            "minecraft:worldgen/material_condition",
            "minecraft:worldgen/material_rule",
            "minecraft:worldgen/structure",
            "minecraft:worldgen/structure_set",
            "minecraft:worldgen/processor_list",
            "minecraft:worldgen/template_pool",
            "minecraft:worldgen/noise_settings",
            "minecraft:worldgen/noise",
            "minecraft:worldgen/density_function",
            "minecraft:worldgen/world_preset",
            "minecraft:worldgen/flat_level_generator_preset",
            "minecraft:worldgen/multi_noise_biome_source_parameter_list",
            "minecraft:world_clock",
            "minecraft:timeline");
    /**
     * Treated as relevant when present, but not part of the completeness check, so its absence is
     * not an error.
     */
    private static final Set<String> OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS = Set.of(
            "lithostitched:fast_noise_config");
    /**
     * Each id must exist in BuiltInRegistries.REGISTRY, or compile fails with MISSING_REGISTRY
     * listing the absent ids. The set also drives staticEncoderKindForContract and the static
     * encoder manifest root.
     */
    private static final Set<String> REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS = Set.of(
            "minecraft:block",
            "minecraft:fluid",
            "minecraft:sound_event",
            "minecraft:rule_test",
            "minecraft:rule_block_entity_modifier",
            "minecraft:pos_rule_test",
            "minecraft:float_provider_type",
            "minecraft:int_provider_type",
            "minecraft:height_provider_type",
            "minecraft:block_predicate_type",
            "minecraft:worldgen/carver_type",
            "minecraft:worldgen/feature_type",
            "minecraft:worldgen/structure_placement",
            "minecraft:worldgen/structure_piece",
            "minecraft:worldgen/structure_type",
            "minecraft:worldgen/placement_modifier_type",
            "minecraft:worldgen/block_state_provider_type",
            "minecraft:worldgen/foliage_placer_type",
            "minecraft:worldgen/trunk_placer_type",
            "minecraft:worldgen/root_placer_type",
            "minecraft:worldgen/tree_decorator_type",
            "minecraft:worldgen/feature_size_type",
            "minecraft:worldgen/biome_source",
            "minecraft:worldgen/chunk_generator",
            "minecraft:worldgen/material_condition_type",
            "minecraft:worldgen/material_rule_type",
            "minecraft:worldgen/density_function_type",
            "minecraft:worldgen/structure_processor",
            "minecraft:worldgen/structure_pool_element",
            "minecraft:worldgen/pool_alias_binding");
    /**
     * Consulted by implementationModIdForNamespaceForContract; a namespace without an entry is
     * taken as its own mod id.
     */
    private static final Map<String, String> STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS = Map.of(
            "dtc", "dtc_lostcities");
    /**
     * Computed during class initialization. Static fields initialize in textual order, so this
     * must stay below HEX and REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS, which
     * computeStaticEncoderManifestRoot reads.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT =
            computeStaticEncoderManifestRoot();

    /**
     * Sentinel identity for values outside the biome and structure registries. Revalidation
     * compares effective identities by reference, so the same object must come back on every call.
     */
    private static final Object NO_EFFECTIVE_MODIFIER_IDENTITY = new Object();

    // Bounds for canonically encoding a single registry value.
    private static final V9BoundedCanonicalOps.Limits VALUE_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_VALUE_CANONICAL_NODES,
                    HARD_MAX_VALUE_CANONICAL_UTF8_BYTES,
                    HARD_MAX_VALUE_CANONICAL_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    // Wider per-value budget reserved for the Overworld multi-noise biome-source
    // parameter list.
    private static final V9BoundedCanonicalOps.Limits OVERWORLD_MULTI_NOISE_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_NODES,
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CANONICAL_UTF8_BYTES,
                    HARD_MAX_OVERWORLD_MULTI_NOISE_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    /**
     * Limits for hashing the whole snapshot document, used by canonicalizeForContract and by
     * LiveCompilation.compile.
     */
    private static final V9BoundedCanonicalOps.Limits DOCUMENT_CANONICAL_LIMITS =
            new V9BoundedCanonicalOps.Limits(
                    HARD_MAX_DOCUMENT_CANONICAL_NODES,
                    HARD_MAX_DOCUMENT_CANONICAL_UTF8_BYTES,
                    HARD_MAX_DOCUMENT_CANONICAL_CONTAINER_ENTRIES,
                    HARD_MAX_CANONICAL_DEPTH,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                    HARD_MAX_LOGICAL_WORK_UNITS);
    /**
     * Hash of the static encoder manifest root. It enters the canonical root node and each
     * capability root, so changing any required static id or encoder kind changes both. It must
     * stay below STATIC_ENCODER_MANIFEST_ROOT because of initialization order.
     */
    private static final String AUTHORITY_REVISION_HASH = sha256Text(
            "" + STATIC_ENCODER_MANIFEST_ROOT
                    + "");

    /**
     * No instances; all mutable state lives in per-call objects such as LiveCompilation and
     * CaptureContext.
     */
    private V9EffectiveWorldgenRegistrySnapshotCompiler() {
    }

    /**
     * Selects the value-codec limits for a registry value: the Overworld multi-noise
     * parameter list gets its own wider limits, every other value the default ones.
     */
    static V9BoundedCanonicalOps.Limits valueCanonicalLimitsForContract(
            String registryId, String dimensionId) {
        // Callers pass the value's own identifier as the second argument. So within the
        // multi-noise parameter list registry, only the value keyed minecraft:overworld gets
        // 262,144 nodes and 2 MiB. Every other value, including other keys of that same registry,
        // gets 16,384 nodes and 512 KiB.
        return "minecraft:worldgen/multi_noise_biome_source_parameter_list".equals(registryId)
                && "minecraft:overworld".equals(dimensionId)
                ? OVERWORLD_MULTI_NOISE_CANONICAL_LIMITS
                : VALUE_CANONICAL_LIMITS;
    }

    /**
     * Turns a promoted capture into published evidence. It validates the port, opens a capture
     * lease, re-verifies the immutable document, closes the lease and confirms the generation is
     * still current, then issues capability and receipt under a publication lease. Each rejection
     * is returned as a result rather than thrown.
     */
    static Result compile(V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port) {
        // A missing port is a caller error, hence INVALID rather than RESOURCE_UNKNOWN.
        if (port == null) {
            return new Invalid(Reason.MALFORMED_REQUEST,
                    "a compiler-issued committed registry capture port is required");
        }
        // A port that was not production-issued is rejected before anything else on it is read.
        if (!port.productionIssued()) {
            return new Invalid(Reason.FORGED_GENERATION_PORT,
                    "only the private promoted reload lifecycle may issue a registry port");
        }
        // A missing source or lock means the generation is not ready, which is reported as
        // RESOURCE_UNKNOWN.
        PromotedSource source = port.promotedSource();
        if (source == null) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "the promoted generation has no immutable semantic source");
        }
        V9DtcPackLockCompiler.DtcPackLock lock = port.packLock();
        if (lock == null) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "the promoted generation has no immutable deployment lock");
        }
        // The lock's effective datapack root must equal the promoted source's semantic root; a
        // mismatch means the lock describes different registry content.
        if (!lock.effectiveDatapackRoot().equals(source.semanticRoot())) {
            return new Invalid(Reason.CAPTURE_DRIFT,
                    "the deployment lock and effective registry source disagree");
        }

        V9RuntimeLoadGenerationCoordinator.RegistryCaptureStartResult startResult;
        try {
            // Any runtime failure while starting is reported as drift instead of propagating.
            startResult = port.beginRegistryCapture();
        } catch (RuntimeException exception) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry capture port could not start an exact lease");
        }
        // Without a STARTED status and a lease there is nothing to close. A rejection that
        // captureRejectionStatusForContract classes as INVALID, such as a foreign port or a reused
        // lease, yields Invalid; any other rejection, or none at all, yields ResourceUnknown.
        if (startResult.status() != V9RuntimeLoadGenerationCoordinator.RegistryCaptureStatus.STARTED
                || startResult.lease().isEmpty()) {
            return startResult.rejection()
                    .map(V9EffectiveWorldgenRegistrySnapshotCompiler::captureRejectionStatusForContract)
                    .orElse(Status.RESOURCE_UNKNOWN) == Status.INVALID
                    ? new Invalid(Reason.CAPTURE_DRIFT,
                    "registry capture lease was structurally reused or foreign")
                    : new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry capture port is not the exact current committed generation");
        }
        // This exact lease instance is later compared by reference with the completion's lease.
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureLease lease = startResult.lease().orElseThrow();

        // Verification failures are stored instead of returned, so the lease always reaches
        // finishRegistryCaptureExact; returning from the try block would skip closing it.
        Candidate candidate = null;
        Result captureFailure = null;
        try {
            // Re-canonicalizes the stored document and compares it with the evidence recorded at
            // promotion; see PromotedSource.verifyImmutableDocument.
            candidate = source.verifyImmutableDocument();
        } catch (StructuralFailure failure) {
            captureFailure = new Invalid(failure.reason(), failure.getMessage());
        } catch (UnknownFailure failure) {
            captureFailure = new ResourceUnknown(failure.reason(), failure.getMessage());
        } catch (V9BoundedCanonicalOps.LimitExceededException exception) {
            captureFailure = new ResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                    "bounded canonical registry capture exhausted " + exception.dimension());
        } catch (V9BoundedCanonicalOps.InvalidEncodingException exception) {
            // Malformed canonical data from the codec layer is structural, hence INVALID.
            captureFailure = new Invalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "registry codec produced malformed canonical data");
        } catch (ArithmeticException exception) {
            captureFailure = new ResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capture counters overflowed exact representation");
        } catch (RuntimeException exception) {
            captureFailure = new ResourceUnknown(Reason.SOURCE_FAILURE,
                    "effective registry source failed before publication");
        }

        V9RuntimeLoadGenerationCoordinator.RegistryCaptureValidation validation;
        try {
            // Closes the lease and reports whether the registry source and reload generation
            // stayed current for the whole verification.
            validation = port.finishRegistryCaptureExact(lease);
        } catch (RuntimeException exception) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry capture lease could not be closed exactly");
        }
        // A changed or rejected generation takes precedence over a stored verification failure, so
        // drift is reported even when verification also failed.
        if (validation.status() != V9RuntimeLoadGenerationCoordinator.RegistryCaptureStatus.CURRENT
                || validation.completion().isEmpty()) {
            return validation.rejection()
                    .map(V9EffectiveWorldgenRegistrySnapshotCompiler::captureRejectionStatusForContract)
                    .orElse(Status.RESOURCE_UNKNOWN) == Status.INVALID
                    ? new Invalid(Reason.CAPTURE_DRIFT,
                    "registry capture completion was structurally reused or foreign")
                    : new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry source or reload generation changed during capture");
        }
        // Reached only after the lease is closed and the generation confirmed current, so a stored
        // verification failure is reported against a stable generation.
        if (captureFailure != null) {
            return captureFailure;
        }
        V9RuntimeLoadGenerationCoordinator.RegistryCaptureCompletion completion =
                validation.completion().orElseThrow();
        // The completion must bind this exact port and lease by reference and carry the port's
        // session ordinal, load generation and generation root; the reload attempt ordinal must be
        // at least 1. Any mismatch means the completion belongs to another capture.
        if (candidate == null
                || completion.registryCapturePort() != port
                || completion.lease() != lease
                || completion.sessionOrdinal() != port.sessionOrdinal()
                || completion.loadGeneration() != port.loadGeneration()
                || port.reloadAttemptOrdinal() < 1L
                || !completion.generationRoot().equals(port.generationRoot())) {
            return new Invalid(Reason.CAPTURE_DRIFT,
                    "registry completion does not bind the exact capture lease");
        }
        // Capability and receipt are issued only while the publication lease is held.
        Optional<V9RuntimeLoadGenerationCoordinator.RegistryPublicationLease> publicationLease;
        // A LinkageError maps to CURRENT_GENERATION_RECHECK_UNAVAILABLE; any other runtime failure
        // is treated as the generation having moved.
        try {
            publicationLease = completion.acquirePublicationLease();
        } catch (LinkageError error) {
            return new ResourceUnknown(Reason.CURRENT_GENERATION_RECHECK_UNAVAILABLE,
                    "atomic current-generation publication lease is unavailable");
        } catch (RuntimeException exception) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry generation changed after capture completion");
        }
        // An empty lease means the generation moved after completion but before publication.
        if (publicationLease.isEmpty()) {
            return new ResourceUnknown(Reason.CAPTURE_DRIFT,
                    "registry generation changed before atomic publication");
        }

        // Try-with-resources releases the publication lease on every path, including the
        // exceptions caught below, after the evidence is built.
        try (V9RuntimeLoadGenerationCoordinator.RegistryPublicationLease current =
                     publicationLease.orElseThrow()) {
            if (!current.binds(completion)) {
                return new Invalid(Reason.CAPTURE_DRIFT,
                        "publication lease does not bind the exact completion");
            }
            // The capability is issued first because the receipt hashes
            // capability.capabilityRoot(). Both constructors throw IllegalArgumentException on
            // out-of-range ordinals or totals, which is reported as INVALID.
            Capability capability = Capability.issue(port, lock, candidate);
            Receipt receipt = Receipt.issue(port, candidate, capability);
            Evidence evidence = new Evidence(
                    candidate.canonicalEvidence().semanticRoot(),
                    new SemanticView(candidate.document()),
                    capability,
                    receipt);
            return new Ready(evidence);
        } catch (ArithmeticException exception) {
            return new ResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capability counters overflowed exact representation");
        } catch (IllegalArgumentException argument) {
            return new Invalid(Reason.CAPTURE_DRIFT,
                    "registry capability inputs are not internally consistent");
        }
    }

    /**
     * Checked failure for structurally wrong input or observed drift; callers turn it into INVALID
     * results. Its reason may not be NONE.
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
     * Checked failure for missing authority, exhausted limits or unreadable sources; callers turn
     * it into RESOURCE_UNKNOWN results.
     */
    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        /**
         * Factory used throughout the capture code; it does the same as the constructor.
         */
        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }

    /**
     * A compiled document with its canonical evidence and the total work and modeled peak bytes
     * charged to produce it; the totals later go into the capability and receipt.
     */
    private record Candidate(
            SnapshotDocument document,
            CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes) {
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    /**
     * Outcome classes shared by Result, PromotionResult and the budget mapping. RESOURCE_UNKNOWN
     * covers missing authority, exhausted limits, overflow and generation changes; INVALID covers
     * malformed, duplicated or foreign input.
     */
    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Exactly three implementations; evidence is present only for Ready.
     */
    sealed interface Result permits Ready, ResourceUnknown, Invalid {
        Status status();

        Reason reason();

        Optional<Evidence> evidence();

        String detail();
    }

    /**
     * Built only at the end of compile, after capability and receipt were issued under the
     * publication lease; its reason is NONE and its detail empty.
     */
    static final class Ready implements Result {
        private final Evidence evidence;

        private Ready(Evidence evidence) {
            this.evidence = Objects.requireNonNull(evidence, "registry evidence");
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
        public Optional<Evidence> evidence() {
            return Optional.of(evidence);
        }

        @Override
        public String detail() {
            return "";
        }
    }

    /**
     * Failure result for indeterminate outcomes; the constructor rejects NONE and cuts detail to
     * 512 characters.
     */
    static final class ResourceUnknown implements Result {
        private final Reason reason;
        private final String detail;

        private ResourceUnknown(Reason reason, String detail) {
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
        public Optional<Evidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Failure result for structurally wrong input; same reason and detail rules as
     * ResourceUnknown.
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
     * Publishable artifact assembled by the compiler itself; it has no public
     * constructor.
     */
    static final class Evidence {
        /**
         * Lowercase 64-digit hex semantic root taken from the candidate's canonical evidence; the
         * constructor rejects any other form.
         */
        private final String registrySnapshotRoot;
        private final SemanticView semanticView;
        private final Capability capability;
        private final Receipt receipt;

        private Evidence(
                String snapshotRoot,
                SemanticView view,
                Capability capability,
                Receipt receipt) {
            registrySnapshotRoot = requireSha256(snapshotRoot);
            semanticView = Objects.requireNonNull(view, "immutable registry semantic view");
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

    /**
     * Wraps the one-line marker built by CaptureContext.diagnose, cut to 512 characters so it fits
     * into result details.
     */
    private record CaptureDiagnostic(String stableMarker) {
        private CaptureDiagnostic {
            stableMarker = boundedDetail(Objects.requireNonNull(stableMarker, "stable diagnostic marker"));
        }
    }

    /**
     * Stages of a live capture, recorded by CaptureContext.enter and printed as phase= in
     * diagnostics. During revalidation every stage is reported as EXACT_SOURCE_REVALIDATION.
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

    /**
     * Successful promotion result carrying the PromotedSource that compile later verifies.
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

    /**
     * Promotion failure for structurally wrong input; NONE is rejected and detail capped at 512
     * characters.
     */
    private static final class PromotionInvalid implements PromotionResult {
        private final Reason reason;
        private final String detail;

        private PromotionInvalid(Reason reason, String detail) {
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

    /**
     * Promotion failure for exhausted limits, missing authority, overflow or unexpected source
     * failures.
     */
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

    /**
     * Counterpart of Result for the promotion step, carrying a PromotedSource instead of Evidence.
     */
    sealed interface PromotionResult permits PromotionCaptured, PromotionResourceUnknown, PromotionInvalid {
        Status status();

        Reason reason();

        Optional<PromotedSource> source();

        String detail();
    }

    /**
     * Recorded on each RegistryDocument and written into its node; the canonicalizer orders
     * registries by id, then by this kind's name.
     */
    enum RegistryKind {
        DATA_PACK,
        STATIC
    }

    /**
     * Entry point for a reload that has reached its frozen registry access. It runs one
     * LiveCompilation, wraps the result in a PromotedSource, and maps every failure type to a
     * promotion result instead of throwing.
     */
    static PromotionResult captureForPromotion(RegistryAccess.Frozen frozen) {
        if (frozen == null) {
            return new PromotionInvalid(Reason.MALFORMED_REQUEST,
                    "the loader tail must expose its exact frozen registry access");
        }
        // The context is created here rather than inside LiveCompilation so the catch clauses
        // below can still read the phase and coordinates reached when the failure happened.
        CaptureContext context = new CaptureContext();
        try {
            Candidate candidate = new LiveCompilation(frozen, context).compile();
            // The PromotedSource constructor also derives the required mod ids, so a static value
            // without a parseable identifier surfaces here as an IllegalArgumentException and ends
            // in the RuntimeException branch.
            return new PromotionCaptured(new PromotedSource(candidate));
        } catch (StructuralFailure failure) {
            return new PromotionInvalid(failure.reason(), failure.getMessage());
        } catch (UnknownFailure failure) {
            return new PromotionResourceUnknown(failure.reason(), failure.getMessage());
        } catch (V9BoundedCanonicalOps.LimitExceededException failure) {
            // The detail names the exhausted dimension, its limit and the attempted amount,
            // followed by the location marker.
            return new PromotionResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED, captureLimitDetail(context, failure));
        } catch (V9BoundedCanonicalOps.InvalidEncodingException failure) {
            return new PromotionInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                    "registry codec produced malformed canonical data");
        } catch (ArithmeticException failure) {
            return new PromotionResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "registry capture counters overflowed exact representation");
        } catch (RuntimeException failure) {
            // Only this branch logs. The full exception goes to the log, while the returned detail
            // carries only the sanitized marker, so raw exception messages do not enter the
            // result.
            CaptureDiagnostic diagnostic = context.diagnose(failure);
            LOGGER.error("V9_EFFECTIVE_REGISTRY_SOURCE_FAILURE {}", diagnostic.stableMarker(), failure);
            return new PromotionResourceUnknown(Reason.SOURCE_FAILURE, diagnostic.stableMarker());
        }
    }

    /**
     * Runs an operation under a given phase and coordinates and reports how its unexpected failure
     * would be diagnosed. An operation that completes normally yields MALFORMED_REQUEST because
     * there was nothing to diagnose; only RuntimeException is caught.
     */
    static PromotionResult diagnoseUnexpectedForContract(CapturePhase phase, CaptureCoordinates coordinates,
            Runnable operation) {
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

    /**
     * Example detail: "bounded canonical registry capture exhausted <dimension> limit=16384
     * attempted=16385 phase=DYNAMIC_VALUE_CODEC registry=...", cut to 512 characters.
     */
    private static String captureLimitDetail(CaptureContext context,
            V9BoundedCanonicalOps.LimitExceededException failure) {
        CaptureDiagnostic diagnostic = context.diagnose(failure);
        return boundedDetail("bounded canonical registry capture exhausted " + failure.dimension()
                + " limit=" + failure.limit()
                + " attempted=" + failure.attempted() + " " + diagnostic.stableMarker());
    }

    /**
     * Exposes the sentinel so contract checks can compare against it by reference.
     */
    static Object noEffectiveModifierIdentityForContract() {
        return NO_EFFECTIVE_MODIFIER_IDENTITY;
    }

    /**
     * Returns false for null; otherwise checks membership in both the required and the optional
     * data-pack id sets.
     */
    static boolean isRelevantDataPackRegistryForContract(String registryId) {
        return registryId != null
                && (RELEVANT_DATA_PACK_REGISTRY_IDS.contains(registryId)
                        || OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS.contains(registryId));
    }

    /**
     * Classifies a data-pack descriptor. A relevant id gives NONE with a codec and CODEC_FAILURE
     * without one. An id in neither set that still looks like worldgen, such as
     * "minecraft:worldgen/new_thing", gives UNSUPPORTED_REGISTRY, which aborts capture. Any other
     * id gives NONE and is skipped.
     */
    static Reason descriptorCodecReasonForContract(String registryId, boolean codecAvailable) {
        if (isRelevantDataPackRegistryForContract(registryId)) {
            return codecAvailable ? Reason.NONE : Reason.CODEC_FAILURE;
        }
        return isPotentialWorldgenRegistryId(registryId) ? Reason.UNSUPPORTED_REGISTRY : Reason.NONE;
    }

    /**
     * Prefix test for worldgen-looking ids; dimension and dimension_type are named explicitly
     * because their ids lack the worldgen/ prefix.
     */
    private static boolean isPotentialWorldgenRegistryId(String registryId) {
        return registryId != null
                && (registryId.startsWith("minecraft:worldgen/")
                        || "minecraft:dimension".equals(registryId)
                        || "minecraft:dimension_type".equals(registryId));
    }

    /**
     * Returns false for null; otherwise checks membership in the required static id set.
     */
    static boolean isRequiredWorldgenStaticRegistryForContract(String registryId) {
        return registryId != null && REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS.contains(registryId);
    }

    /**
     * Block, fluid and sound_event get dedicated encoders. Every other required static id uses the
     * implementation-dispatch descriptor, and ids outside the required set get none. Because those
     * three are themselves required, every required id has a kind, which
     * computeStaticEncoderManifestRoot relies on.
     */
    static Optional<StaticEncoderKind> staticEncoderKindForContract(String registryId) {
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

    /**
     * Exposes the manifest root so contract checks can compare against it.
     */
    static String staticEncoderManifestRootForContract() {
        return STATIC_ENCODER_MANIFEST_ROOT;
    }

    /**
     * Empty for a null value or an id with no encoder kind; otherwise the same descriptor text the
     * static string codec emits.
     */
    static Optional<String> staticValueSemanticDescriptorForContract(String registryId, Object value) {
        Optional<StaticEncoderKind> kind = staticEncoderKindForContract(registryId);
        return !kind.isEmpty() && value != null
                ? Optional.of(staticValueSemanticDescriptor(registryId, kind.orElseThrow(), value))
                : Optional.empty();
    }

    /**
     * Walks only STATIC registries and collects the implementation mod id for every value
     * namespace other than minecraft and neoforge. For example, a static value "foo:bar" adds
     * "foo", and a namespace listed in STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS adds its mapped id.
     * Null registries are skipped, but an absent value list or an unparseable stable id throws
     * IllegalArgumentException.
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
        // Immutable copy; Set.copyOf gives no stable iteration order.
        return Set.copyOf(modIds);
    }

    /**
     * Unmapped namespaces are returned unchanged; a null namespace throws NullPointerException.
     */
    static String implementationModIdForNamespaceForContract(String namespace) {
        Objects.requireNonNull(namespace, "static registry namespace");
        return STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS.getOrDefault(namespace, namespace);
    }

    // Builds a NUL-separated descriptor of a static value's kind-specific schema.
    private static String staticValueSemanticDescriptor(String registryId, StaticEncoderKind kind, Object value) {
        // The header binds the registry id, the kind name and the kind's encoder revision hash.
        // Changing a kind or its domain string therefore changes every static descriptor, and with
        // it every static value's codec root.
        String header = "DTC-V9-STATIC-VALUE\0FORMAT-1\0registry=" + registryId + "\0kind=" + kind.name()
                + "\0encoder=" + kind.revisionHash();
        return switch (kind) {
            // Block and fluid descriptors record the implementation class and the full property
            // schema with defaults, not which block or fluid it is. Two values sharing class and
            // schema produce equal descriptors and are told apart by stable id in the value node.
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
            // A fixed range is written with Float.toHexString so the exact bits survive, for
            // example 16.0 becomes 0x1.0p4; a sound event without a fixed range is written as
            // VARIABLE.
            case SOUND_EVENT_DIRECT -> {
                if (value instanceof SoundEvent event) {
                    yield header + "\0location=" + event.location() + "\0fixedRange="
                            + event.fixedRange().map(Float::toHexString).orElse("VARIABLE");
                }
                throw new IllegalArgumentException("sound-event registry contains a non-sound-event value");
            }
            // Dispatch-encoded registries emit only the header, so all their values share one
            // codec root; what differs per value is the stable id, numerical id and implementation
            // class.
            case IMPLEMENTATION_DISPATCH -> header;
        };
    }

    // Properties and their values are sorted by name so the descriptor is independent of declaration order.
    private static String stateSchemaDescriptor(String className, StateDefinition<?, ?> definition,
            StateHolder<?, ?> holder) {
        // Copying into an ArrayList gives a sortable list separate from the definition's own
        // property collection.
        List<Property<?>> properties = new ArrayList<>(definition.getProperties());
        properties.sort(Comparator.comparing(Property::getName));
        StringBuilder builder = new StringBuilder().append("\0class=").append(className).append("\0properties=")
                .append(properties.size());
        for (Property<?> property : properties) {
            List<String> valueNames = new ArrayList<>();
            // Value names are sorted too; an axis property with values z, x, y and default y
            // yields "\0property.axis=x,y,z\0default.axis=y".
            property.getAllValues().forEach(value -> valueNames.add(value.valueName()));
            valueNames.sort(String::compareTo);
            builder.append("\0property.").append(property.getName()).append('=').append(String.join(",", valueNames))
                    .append("\0default.").append(property.getName()).append('=')
                    .append(property.value(holder).valueName());
        }
        return builder.toString();
    }

    /**
     * Sound events use their direct codec. Every other kind uses a string codec whose encode side
     * produces the semantic descriptor and whose decode side returns the text unchanged; the
     * capture code here only encodes with it. Empty when the id has no encoder kind.
     */
    private static Optional<Codec<?>> explicitStaticValueEncoder(String registryId) {
        Optional<StaticEncoderKind> encoderKind = staticEncoderKindForContract(registryId);
        if (encoderKind.isEmpty()) {
            return Optional.empty();
        }
        StaticEncoderKind kind = encoderKind.orElseThrow();
        if (kind == StaticEncoderKind.SOUND_EVENT_DIRECT) {
            return Optional.of(SoundEvent.DIRECT_CODEC);
        }
        return Optional.of(Codec.STRING.<Object>xmap(text -> text,
                value -> staticValueSemanticDescriptor(registryId, kind, value)));
    }

    /**
     * MISSING_REGISTRY when either set is null or any required id is absent from captured; extra
     * captured ids are allowed.
     */
    static Reason registrySetCompletenessReasonForContract(Set<String> required, Set<String> captured) {
        return required != null && captured != null && captured.containsAll(required)
                ? Reason.NONE : Reason.MISSING_REGISTRY;
    }

    /**
     * Session and generation invalidation are indeterminate, while a foreign port or lease, a
     * second capture start or a finished lease are structural misuse. A null rejection throws
     * NullPointerException.
     */
    static Status captureRejectionStatusForContract(
            V9RuntimeLoadGenerationCoordinator.RegistryCaptureRejection rejection) {
        return switch (Objects.requireNonNull(rejection, "registry capture rejection")) {
            case NO_ACTIVE_SESSION, INVALIDATED_SESSION, INVALIDATED_GENERATION -> Status.RESOURCE_UNKNOWN;
            case FOREIGN_PORT, FOREIGN_LEASE, CAPTURE_ALREADY_STARTED, LEASE_ALREADY_FINISHED -> Status.INVALID;
        };
    }

    /**
     * Each authority maps to its own unavailable reason, so a failure names which live source was
     * missing.
     */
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

    /**
     * CURRENT maps to NONE, DRIFTED to CAPTURE_DRIFT and UNAVAILABLE to
     * CURRENT_GENERATION_RECHECK_UNAVAILABLE.
     */
    static Reason publicationBoundaryReasonForContract(CurrentGenerationRecheck recheck) {
        return switch (Objects.requireNonNull(recheck, "current-generation recheck")) {
            case CURRENT -> Reason.NONE;
            case DRIFTED -> Reason.CAPTURE_DRIFT;
            case UNAVAILABLE -> unavailableReasonForContract(RequiredLiveAuthority.POST_FINISH_CURRENT_GENERATION);
        };
    }

    /**
     * Only CURRENT allows publication; both other outcomes are RESOURCE_UNKNOWN, never INVALID.
     */
    static Status publicationBoundaryStatusForContract(CurrentGenerationRecheck recheck) {
        return Objects.requireNonNull(recheck, "current-generation recheck") == CurrentGenerationRecheck.CURRENT
                ? Status.READY : Status.RESOURCE_UNKNOWN;
    }

    /**
     * Each call uses fresh ops with the document limits, so the result does not depend on earlier
     * calls.
     */
    static CanonicalResult canonicalizeForContract(SnapshotDocument document) {
        return new Canonicalizer(new V9BoundedCanonicalOps(DOCUMENT_CANONICAL_LIMITS)).canonicalize(document);
    }

    /**
     * The document is canonicalized only to check it; the view keeps the document itself, not the
     * canonical form.
     */
    static SemanticView semanticViewForContract(SnapshotDocument document) {
        if (canonicalizeForContract(document).status() != CanonicalStatus.READY) {
            throw new IllegalArgumentException("semantic view requires a valid canonical registry document");
        }
        return new SemanticView(document);
    }

    /**
     * Any negative input yields RESOURCE_UNKNOWN_OVERFLOW. Memory is checked before work, so when
     * both exceed, memory wins: (200, 10, 100, 100) gives MEMORY, (50, 200, 100, 100) gives WORK,
     * and values equal to their caps are accepted.
     */
    static BudgetStatus budgetForContract(long ownedPeakBytes, long logicalWorkUnits, long maxOwnedPeakBytes,
            long maxLogicalWorkUnits) {
        if (ownedPeakBytes >= 0L && logicalWorkUnits >= 0L && maxOwnedPeakBytes >= 0L && maxLogicalWorkUnits >= 0L) {
            if (ownedPeakBytes > maxOwnedPeakBytes) {
                return BudgetStatus.RESOURCE_UNKNOWN_MEMORY;
            }
            return logicalWorkUnits > maxLogicalWorkUnits ? BudgetStatus.RESOURCE_UNKNOWN_WORK : BudgetStatus.ACCEPTED;
        }
        return BudgetStatus.RESOURCE_UNKNOWN_OVERFLOW;
    }

    /**
     * A registry with no entry in the data-map table gets an empty map, so it captures zero data
     * maps instead of failing.
     */
    private static Map<Identifier, DataMapType<?, ?>> dataMapsFor(
            Map<ResourceKey<Registry<?>>, Map<Identifier, DataMapType<?, ?>>> dataMaps,
            ResourceKey<? extends Registry<?>> registryKey) {
        return dataMaps.getOrDefault(registryKey, Map.of());
    }

    // Compares each descriptor key with the one directly before it.
    private static void requireUniqueDescriptorKeys(List<RegistryDataLoader.RegistryData<?>> descriptors)
            throws StructuralFailure {
        // Precondition: descriptors are sorted by key identifier, which compile does right before
        // calling, so duplicates are adjacent. For keys a, b, b the second b equals previous and
        // throws DUPLICATE_REGISTRY.
        ResourceKey<?> previous = null;
        for (RegistryDataLoader.RegistryData<?> descriptor : descriptors) {
            if (descriptor.key().equals(previous)) {
                throw new StructuralFailure(Reason.DUPLICATE_REGISTRY, "data-pack registry descriptor is duplicated");
            }
            previous = descriptor.key();
        }
    }

    /**
     * Shorthand for a CAPTURE_DRIFT structural failure, used by the revalidation code.
     */
    private static StructuralFailure drift(String message) {
        return new StructuralFailure(Reason.CAPTURE_DRIFT, message);
    }

    /**
     * Maps a missing live authority to its dedicated RESOURCE_UNKNOWN reason.
     */
    private static UnknownFailure unavailable(RequiredLiveAuthority authority, String message) {
        return UnknownFailure.source(unavailableReasonForContract(authority), message);
    }

    /**
     * Values of these registries must carry an effective modifier root in the document; validation
     * reports EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE when one is empty.
     */
    private static boolean requiresEffectiveModifierRoot(String registryId) {
        return "minecraft:worldgen/biome".equals(registryId) || "minecraft:worldgen/structure".equals(registryId)
                || "minecraft:biome".equals(registryId) || "minecraft:structure".equals(registryId);
    }

    /**
     * Non-null, non-empty, at most 16,384 characters and parseable by Identifier.tryParse; every
     * id the canonicalizer accepts must pass this.
     */
    private static boolean validText(String text) {
        return text != null && !text.isEmpty() && text.length() <= 16384 && Identifier.tryParse(text) != null;
    }

    /**
     * Accepts 1 to 512 characters of letters, digits, '.', '$' and '_' and rejects blank text.
     * Names containing '/' or '[', such as array class names, fail, which
     * stableImplementationClassName then works around.
     */
    private static boolean validImplementationClassName(String className) {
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

    /**
     * Null or blank becomes NONE and unparseable text becomes UNAVAILABLE, so identifiers in a
     * marker are either parsed or replaced.
     */
    private static String normalizeDiagnosticIdentifier(String text) {
        if (text != null && !text.isBlank()) {
            Identifier identifier = Identifier.tryParse(text);
            return identifier == null ? "UNAVAILABLE" : identifier.toString();
        }
        return "NONE";
    }

    /**
     * Component values must look like class names; anything else becomes UNAVAILABLE.
     */
    private static String normalizeDiagnosticComponent(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        return validImplementationClassName(value) ? value : "UNAVAILABLE";
    }

    /**
     * Encoder tokens must be at most 64 characters of A-Z, 0-9 and '_', matching StaticEncoderKind
     * names such as BLOCK_STATES; the UNAVAILABLE fallback passed by callers also qualifies.
     */
    private static String normalizeDiagnosticEncoder(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        if (value.length() > 64) {
            return "UNAVAILABLE";
        }
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch != '_' && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
                return "UNAVAILABLE";
            }
        }
        return value;
    }

    /**
     * Null or non-conforming class names become UNAVAILABLE.
     */
    private static String diagnosticClassName(Class<?> type) {
        return type != null && validImplementationClassName(type.getName()) ? type.getName() : "UNAVAILABLE";
    }

    private static String diagnosticTypeName(Object value) {
        return value == null ? "UNAVAILABLE" : diagnosticClassName(value.getClass());
    }

    // Collapses whitespace runs, caps the length and masks paths and object identities.
    private static String sanitizeDiagnosticMessage(String text) {
        // Null, empty or whitespace-only messages become NONE.
        if (text == null || text.isBlank()) {
            return "NONE";
        }
        StringBuilder builder = new StringBuilder(Math.min(text.length(), 256));
        boolean lastWasSpace = false;
        // Whitespace and control characters collapse to a single space, and copying stops at 256
        // characters. Masking then runs on this capped text, so the replacements can change the
        // final length.
        for (int index = 0; index < text.length() && builder.length() < 256; index++) {
            char ch = text.charAt(index);
            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) {
                if (!lastWasSpace) {
                    builder.append(' ');
                    lastWasSpace = true;
                }
                continue;
            }
            builder.append(ch);
            lastWasSpace = false;
        }
        String sanitized = builder.toString().trim();
        // Windows paths are masked before Unix paths, then identity suffixes, and hex literals
        // last.
        sanitized = WINDOWS_ABSOLUTE_PATH.matcher(sanitized).replaceAll("<path>");
        sanitized = UNIX_ABSOLUTE_PATH.matcher(sanitized).replaceAll("<path>");
        sanitized = OBJECT_IDENTITY.matcher(sanitized).replaceAll("@<identity>");
        sanitized = HEX_IDENTITY.matcher(sanitized).replaceAll("<hex>");
        if (sanitized.isBlank()) {
            return "NONE";
        }
        return sanitized;
    }

    // Over-long tokens are truncated and suffixed with a short hash of the full text.
    private static String diagnosticToken(String text, int maxLength) {
        // Null or blank becomes NONE.
        String safe = text == null || text.isBlank() ? "NONE" : text;
        if (safe.length() <= maxLength) {
            return safe;
        }
        // Keeps maxLength minus 17 characters, a tilde and 16 hex digits of the full text's
        // SHA-256. With maxLength 48, a 60-character name becomes 31 characters + "~" + 16 digits
        // = 48. Callers pass 32 or 48, both above 17.
        return safe.substring(0, maxLength - 17) + "~" + sha256Text(safe).substring(0, 16);
    }

    /**
     * Hashes the exception class and the class#method of at most the top 8 frames, without line
     * numbers, and keeps 16 hex digits, so the same failure site gives the same signature even
     * when line numbers shift.
     */
    private static String diagnosticStackSignature(RuntimeException exception) {
        StringBuilder source = new StringBuilder();
        StackTraceElement[] frames = exception.getStackTrace();
        int maxFrames = Math.min(frames.length, 8);
        source.append(diagnosticClassName(exception.getClass()));
        source.append('\0');
        for (int index = 0; index < maxFrames; index++) {
            StackTraceElement frame = frames[index];
            source.append(frame.getClassName()).append('#').append(frame.getMethodName()).append(';');
        }
        return sha256Text(source.toString()).substring(0, 16);
    }


    /**
     * Prefers the value's own class name. When that fails validImplementationClassName, it falls
     * back to the alphabetically first valid interface, then to a valid superclass, each suffixed
     * with $LoaderGeneratedImplementation; a generated class implementing a.b.Rule records
     * "a.b.Rule$LoaderGeneratedImplementation". With no valid name it throws
     * IllegalArgumentException.
     */
    private static String stableImplementationClassName(Object value) {
        Class<?> type = Objects.requireNonNull(value, "registry implementation value").getClass();
        if (validImplementationClassName(type.getName())) {
            return type.getName();
        }
        ArrayList<String> interfaces = new ArrayList<>();
        for (Class<?> iface : type.getInterfaces()) {
            if (validImplementationClassName(iface.getName())) {
                interfaces.add(iface.getName());
            }
        }
        // Sorted so the fallback does not depend on getInterfaces order.
        interfaces.sort(String::compareTo);
        if (!interfaces.isEmpty()) {
            return interfaces.getFirst() + "$LoaderGeneratedImplementation";
        }
        Class<?> superclass = type.getSuperclass();
        if (superclass != null && validImplementationClassName(superclass.getName())) {
            return superclass.getName() + "$LoaderGeneratedImplementation";
        }
        throw new IllegalArgumentException("registry implementation has no stable class contract");
    }

    /**
     * Each kind's revisionHash is the SHA-256 of its domain string; the hash enters every static
     * descriptor and the manifest root.
     */
    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");

        private final String revisionHash;

        /**
         * The constants are built on first use of StaticEncoderKind, which happens while the outer
         * class computes STATIC_ENCODER_MANIFEST_ROOT; sha256Text needs HEX, which is already set
         * because it is declared earlier.
         */
        StaticEncoderKind(String domain) {
            revisionHash = sha256Text(domain);
        }

        String revisionHash() {
            return revisionHash;
        }
    }

    /**
     * Successful canonicalization carrying the evidence.
     */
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

    /**
     * Canonicalization failure for exhausted caps, overflow or a missing codec or modifier root;
     * NONE is rejected and detail capped at 512 characters.
     */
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
     * Canonicalization failure for a malformed, truncated or duplicated document; same reason and
     * detail rules.
     */
    static final class CanonicalInvalid implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(Reason reason, String detail) {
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
     * Result of Canonicalizer.canonicalize; compile and verifyImmutableDocument rethrow its
     * failures as StructuralFailure or UnknownFailure with the same reason and detail.
     */
    sealed interface CanonicalResult
            permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    enum CanonicalStatus {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * Codec and data-map value roots must be lowercase SHA-256; anything else is INVALID
     * MALFORMED_CANONICAL_SOURCE.
     */
    private static void requireCanonicalRoot(String root) throws CanonicalProblem {
        if (!isSha256(root)) {
            throw CanonicalProblem.invalid(
                    Reason.MALFORMED_CANONICAL_SOURCE,
                    "canonical leaf root is not SHA-256");
        }
    }

    /**
     * NONE is reserved for success, so every failure type calls this; a null reason throws
     * NullPointerException and NONE throws IllegalArgumentException.
     */
    private static Reason requireFailureReason(Reason value) {
        Reason reason = Objects.requireNonNull(value, "registry failure reason");
        if (reason == Reason.NONE) {
            throw new IllegalArgumentException("failure result requires a reason");
        }
        return reason;
    }

    /**
     * Null becomes empty, and longer text keeps only its first 512 characters.
     */
    private static String boundedDetail(String value) {
        if (value == null) {
            return "";
        }
        return value.length() <= 512 ? value : value.substring(0, 512);
    }

    /**
     * Returns the value unchanged, so it also works as a mapper in Optional.map.
     */
    private static String requireSha256(String value) {
        if (!isSha256(value)) {
            throw new IllegalArgumentException("value must be lowercase SHA-256");
        }
        return value;
    }

    /**
     * Exactly 64 characters of 0-9 and a-f; uppercase hex is rejected.
     */
    private static boolean isSha256(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex digits; the Java platform requires
     * SHA-256, so the IllegalStateException branch is not expected in practice.
     */
    private static String sha256Text(String value) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Only a DefaultedRegistry has a default key; a null key is reported as empty.
     */
    private static Optional<String> currentDefaultKey(Registry<?> registry) {
        if (registry instanceof DefaultedRegistry<?> defaulted) {
            Identifier key = defaulted.getDefaultKey();
            return key == null ? Optional.empty() : Optional.of(key.toString());
        }
        return Optional.empty();
    }

    // Maps every alias to its terminal canonical value, rejecting shadowing, cycles and dangling links.
    private static Map<String, String> resolveAliasGraph(
            Map<String, String> rawMappings,
            Set<String> canonicalValueIds) throws AliasGraphFailure {
        // Returns a terminal for every alias key and nothing for canonical ids. Shadowing is
        // checked for all aliases before any chain is walked.
        Objects.requireNonNull(rawMappings, "raw aliases");
        Objects.requireNonNull(canonicalValueIds, "registry value IDs");
        HashMap<String, String> resolved = new HashMap<>();
        for (String alias : rawMappings.keySet()) {
            if (canonicalValueIds.contains(alias)) {
                throw new AliasGraphFailure(Reason.ALIAS_SHADOW,
                        "registry alias shadows a canonical value key");
            }
        }
        // Walks each chain once and memoizes. For a→b, b→c with c canonical, the walk from a
        // builds chain [a, b], reaches c and stores a→c and b→c, so a later walk from b stops at
        // once.
        for (String alias : rawMappings.keySet()) {
            if (resolved.containsKey(alias)) {
                continue;
            }
            // chain holds the aliases on the current walk, which all receive its terminal; visited
            // detects a revisit.
            ArrayList<String> chain = new ArrayList<>();
            HashSet<String> visited = new HashSet<>();
            String current = alias;
            while (true) {
                String terminal = canonicalValueIds.contains(current)
                        ? current
                        : resolved.get(current);
                if (terminal != null) {
                    for (String visitedAlias : chain) {
                        resolved.put(visitedAlias, terminal);
                    }
                    break;
                }
                // A repeated id means a cycle; for a→b, b→a the walk revisits a and throws
                // ALIAS_CYCLE.
                if (!visited.add(current)) {
                    throw new AliasGraphFailure(Reason.ALIAS_CYCLE,
                            "registry alias graph contains a cycle");
                }
                String next = rawMappings.get(current);
                // An id that is neither canonical, already resolved nor an alias ends the chain;
                // a→x with x unknown throws DANGLING_ALIAS.
                if (next == null) {
                    throw new AliasGraphFailure(Reason.DANGLING_ALIAS,
                            "registry alias does not resolve to a canonical value");
                }
                chain.add(current);
                current = next;
            }
        }
        // Immutable copy whose keys are exactly the alias keys of rawMappings.
        return Map.copyOf(resolved);
    }

    /**
     * Sorts the required static ids and appends each id, kind name and kind revision hash,
     * NUL-separated, to a versioned header before hashing, so the root depends on the set's
     * contents and not on its iteration order.
     */
    private static String computeStaticEncoderManifestRoot() {
        ArrayList<String> registryIds = new ArrayList<>(REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS);
        registryIds.sort(String::compareTo);
        StringBuilder manifest = new StringBuilder("DTC-V9-STATIC-WORLDGEN-ENCODER-MANIFEST-V2");
        for (String registryId : registryIds) {
            StaticEncoderKind kind = staticEncoderKindForContract(registryId).orElseThrow();
            manifest.append('\0').append(registryId)
                    .append('\0').append(kind.name())
                    .append('\0').append(kind.revisionHash());
        }
        return sha256Text(manifest.toString());
    }

    /**
     * Canonical hash and metrics of a validated document with its entry counts; the explicit
     * constructor rejects a non-SHA-256 root and null metrics.
     */
    record CanonicalEvidence(String semanticRoot,
                             V9BoundedCanonicalOps.HashMetrics metrics,
                             int registryCount,
                             int valueCount,
                             int tagCount,
                             int tagMemberCount,
                             int aliasCount,
                             int dataMapTypeCount,
                             int dataMapValueCount,
                             int referencedRegistryCount) {

        CanonicalEvidence(String semanticRoot,
                          V9BoundedCanonicalOps.HashMetrics metrics,
                          int registryCount,
                          int valueCount,
                          int tagCount,
                          int tagMemberCount,
                          int aliasCount,
                          int dataMapTypeCount,
                          int dataMapValueCount,
                          int referencedRegistryCount) {
            this.semanticRoot = requireSha256(semanticRoot);
            this.metrics = Objects.requireNonNull(
                    metrics, "canonical metrics");
            this.registryCount = registryCount;
            this.valueCount = valueCount;
            this.tagCount = tagCount;
            this.tagMemberCount = tagMemberCount;
            this.aliasCount = aliasCount;
            this.dataMapTypeCount = dataMapTypeCount;
            this.dataMapValueCount = dataMapValueCount;
            this.referencedRegistryCount = referencedRegistryCount;
        }
    }

    /**
     * Outcome of budgetForContract; the non-accepted names are printed in failure details.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    /**
     * Carries ALIAS_SHADOW, ALIAS_CYCLE or DANGLING_ALIAS from resolveAliasGraph; callers rethrow
     * it with the same reason.
     */
    private static final class AliasGraphFailure extends Exception {
        private final Reason reason;

        private AliasGraphFailure(Reason reason, String detail) {
            super(detail);
            this.reason = Objects.requireNonNull(reason, "alias failure reason");
        }
    }

    /**
     * The unknown flag decides the result class: invalid(...) becomes CanonicalInvalid and
     * unknown(...) becomes CanonicalResourceUnknown.
     */
    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

        private CanonicalProblem(Reason reason,
                                 boolean unknown,
                                 String detail) {
            super(detail);
            this.reason = requireFailureReason(reason);
            this.unknown = unknown;
        }

        private static CanonicalProblem invalid(Reason reason, String detail) {
            return new CanonicalProblem(reason, false, detail);
        }

        private static CanonicalProblem unknown(Reason reason, String detail) {
            return new CanonicalProblem(reason, true, detail);
        }
    }

    /**
     * Declared counts are kept apart from the lists so validate can detect truncation by comparing
     * them.
     */
    record SnapshotDocument(int declaredRegistryCount,
                            List<RegistryDocument> registries,
                            int declaredReferencedRegistryCount,
                            List<String> referencedRegistryIds) {
        /**
         * Document with no referenced holder registries.
         */
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }

        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries,
                         int declaredReferencedRegistryCount,
                         List<String> referencedRegistryIds) {
            // Lists are copied into immutable lists, and List.copyOf rejects null elements with
            // NullPointerException. A null list is kept, so validate reports it as
            // TRUNCATED_SOURCE.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
            this.declaredRegistryCount = declaredRegistryCount;
            this.registries = registries;
            this.declaredReferencedRegistryCount = declaredReferencedRegistryCount;
            this.referencedRegistryIds = referencedRegistryIds;
        }
    }

    /**
     * The two-argument form claims the direct target is also the terminal, which validate accepts
     * only when that target is a canonical value.
     */
    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        AliasDocument(String fromId, String toId) {
            this(fromId, toId, toId);
        }
    }

    /**
     * Keeps the journal snapshot next to the alias documents so revalidation can compare revision
     * and mutation ordinal as well as content.
     */
    private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            documents = List.copyOf(documents);
        }
    }

    /**
     * Values are copied; the declared count is compared with the list size during validation.
     */
    record DataMapDocument(
            String typeId,
            boolean mandatorySync,
            boolean networkCodecPresent,
            int declaredValueCount,
            List<DataMapValueDocument> values) {
        DataMapDocument {
            values = values == null ? null : List.copyOf(values);
        }
    }

    /**
     * One data-map entry: the owning value's stable id and the SHA-256 of its encoded value.
     */
    record DataMapValueDocument(String ownerStableId, String valueRoot) {}

    /**
     * Members keep capture order, which goes unsorted into the tag node.
     */
    record TagDocument(String tagId, int declaredMemberCount, List<String> orderedMemberIds) {
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    /**
     * Builds the canonical node tree for one SnapshotDocument with a single V9BoundedCanonicalOps,
     * so its node, byte and entry limits bound the whole tree.
     */
    private static final class Canonicalizer {
        private final V9BoundedCanonicalOps ops;

        private Canonicalizer(V9BoundedCanonicalOps ops) {
            this.ops = ops;
        }

        /**
         * Validates first, so node building can assume non-null, duplicate-free, count-consistent
         * input.
         */
        private CanonicalResult canonicalize(SnapshotDocument document) {
            try {
                Counters counters = validate(document);
                List<RegistryDocument> registries = new ArrayList<>(document.registries());
                // Registries are sorted by id so capture order does not affect the hash.
                registries.sort(Comparator.comparing(RegistryDocument::registryId)
                        .thenComparing(registry -> registry.kind().name()));
                List<Node> registryNodes = new ArrayList<>(registries.size());
                for (RegistryDocument registry : registries) {
                    registryNodes.add(registryNode(registry));
                }
                // The root also binds the format version, authority revision, static encoder
                // manifest root and alias journal revision, so a change to any of them changes the
                // semantic root even when every registry is identical. Referenced registry ids are
                // sorted.
                Node root = map(
                        field("domain", text("DTC-V9-EFFECTIVE-WORLDGEN-REGISTRY-SNAPSHOT")),
                        field("formatVersion", ops.createInt(FORMAT_VERSION)),
                        field("authorityRevision", text(AUTHORITY_REVISION_HASH)),
                        field("staticEncoderManifestRoot", text(STATIC_ENCODER_MANIFEST_ROOT)),
                        field("aliasJournalRevision", text(V9RegistryAliasJournalHooks.journalRevision())),
                        field("registries", list(registryNodes)),
                        field("referencedHolderRegistries",
                                list(document.referencedRegistryIds().stream()
                                        .sorted().map(this::text).toList())));
                // finish yields the SHA-256 and usage metrics; the modeled peak and work are then
                // checked against the hard caps.
                V9BoundedCanonicalOps.HashMetrics metrics = ops.finish(root);
                BudgetStatus accepted = budgetForContract(metrics.modeledOwnedPeakBytes(),
                        metrics.logicalWorkUnits(), HARD_MAX_MODELED_OWNED_PEAK_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
                if (accepted != BudgetStatus.ACCEPTED) {
                    return new CanonicalResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                            "canonical registry document exhausted fixed limits");
                }
                return new CanonicalReady(new CanonicalEvidence(
                        metrics.sha256(), metrics,
                        counters.registryCount, counters.valueCount, counters.tagCount,
                        counters.tagMemberCount, counters.aliasCount, counters.dataMapTypeCount,
                        counters.dataMapValueCount, document.referencedRegistryIds().size()));
            } catch (CanonicalProblem problem) {
                return problem.unknown
                        ? new CanonicalResourceUnknown(problem.reason, problem.getMessage())
                        : new CanonicalInvalid(problem.reason, problem.getMessage());
            } catch (V9BoundedCanonicalOps.LimitExceededException exception) {
                return new CanonicalResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "bounded canonical operations exhausted " + exception.dimension());
            } catch (V9BoundedCanonicalOps.InvalidEncodingException exception) {
                return new CanonicalInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical registry document is malformed");
            } catch (ArithmeticException exception) {
                return new CanonicalResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                        "canonical registry counters overflowed exact representation");
            } catch (RuntimeException exception) {
                return new CanonicalInvalid(Reason.MALFORMED_CANONICAL_SOURCE,
                        "canonical registry source failed structural validation");
            }
        }

        /**
         * Checks run in document order and stop at the first problem. Each counter is bumped
         * before its entry is checked, so the caps bound the entries read, including the one that
         * fails.
         */
        private Counters validate(SnapshotDocument document) throws CanonicalProblem {
            // Declared counts must equal list sizes at document level; a mismatch means the
            // document was truncated or padded.
            if (document == null || document.registries() == null
                    || document.referencedRegistryIds() == null
                    || document.declaredRegistryCount() != document.registries().size()
                    || document.declaredReferencedRegistryCount()
                    != document.referencedRegistryIds().size()) {
                throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                        "registry document count is truncated or malformed");
            }
            Counters counters = new Counters();
            HashSet<String> registryIds = new HashSet<>();
            for (RegistryDocument registry : document.registries()) {
                counters.registry();
                // Registry ids must be valid identifiers and unique across all registries,
                // whatever their kind.
                if (registry == null || registry.kind() == null
                        || !validText(registry.registryId())
                        || !registryIds.add(registry.registryId())) {
                    throw CanonicalProblem.invalid(Reason.DUPLICATE_REGISTRY,
                            "registry document is null, malformed or duplicated");
                }
                // Every child list and the default-key Optional must be present, and each declared
                // count must equal its list size.
                if (registry.maximumNumericalId() < 0
                        || registry.defaultKey() == null
                        || registry.values() == null
                        || registry.tags() == null
                        || registry.aliases() == null
                        || registry.dataMaps() == null
                        || registry.declaredValueCount() != registry.values().size()
                        || registry.declaredTagCount() != registry.tags().size()
                        || registry.declaredAliasCount() != registry.aliases().size()
                        || registry.declaredDataMapCount() != registry.dataMaps().size()) {
                    throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                            "registry child counts are truncated or malformed");
                }
                HashSet<String> valueIds = new HashSet<>();
                HashSet<Integer> numericalIds = new HashSet<>();
                for (ValueDocument value : registry.values()) {
                    counters.value();
                    if (value == null || !validText(value.stableId())
                            || !valueIds.add(value.stableId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_VALUE,
                                "registry value is null, malformed or duplicated");
                    }
                    // Numerical ids must be non-negative and unique within one registry.
                    if (value.numericalId() < 0 || !numericalIds.add(value.numericalId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_NUMERICAL_ID,
                                "registry numerical ID is absent or duplicated");
                    }
                    // A missing codec root is RESOURCE_UNKNOWN CODEC_FAILURE, while a present but
                    // malformed root is INVALID.
                    if (value.codecRoot() == null) {
                        throw CanonicalProblem.unknown(Reason.CODEC_FAILURE,
                                "registry value has no complete codec root");
                    }
                    requireCanonicalRoot(value.codecRoot());
                    // The Optional itself must be present; it may be empty except in biome and
                    // structure registries.
                    if (value.effectiveModifierRoot() == null) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "registry value lacks modifier-root presence state");
                    }
                    if (requiresEffectiveModifierRoot(registry.registryId())
                            && value.effectiveModifierRoot().isEmpty()) {
                        throw CanonicalProblem.unknown(
                                Reason.EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE,
                                "effective biome/structure modifier root is unavailable");
                    }
                    // requireSha256 throws IllegalArgumentException, which canonicalize maps to
                    // INVALID MALFORMED_CANONICAL_SOURCE.
                    value.effectiveModifierRoot().ifPresent(
                            V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
                }
                // A default key must name a value of the same registry.
                if (registry.defaultKey().isPresent()) {
                    String defaultKey = registry.defaultKey().orElseThrow();
                    if (!validText(defaultKey) || !valueIds.contains(defaultKey)) {
                        throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                                "defaulted registry key is malformed or absent");
                    }
                }
                HashSet<String> tagIds = new HashSet<>();
                for (TagDocument tag : registry.tags()) {
                    counters.tag();
                    if (tag == null || !validText(tag.tagId()) || !tagIds.add(tag.tagId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_TAG,
                                "resolved tag is null, malformed or duplicated");
                    }
                    if (tag.orderedMemberIds() == null
                            || tag.declaredMemberCount() != tag.orderedMemberIds().size()) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "resolved tag member list is truncated");
                    }
                    // Members must be values of the same registry and unique within the tag; their
                    // order is not checked.
                    HashSet<String> memberIds = new HashSet<>();
                    for (String memberId : tag.orderedMemberIds()) {
                        counters.tagMember();
                        if (!validText(memberId) || !valueIds.contains(memberId)) {
                            throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                                    "resolved tag contains an unknown holder");
                        }
                        if (!memberIds.add(memberId)) {
                            throw CanonicalProblem.invalid(Reason.DUPLICATE_TAG_MEMBER,
                                    "resolved tag contains a duplicate holder");
                        }
                    }
                }
                // aliasTargets records each alias's direct target and affectedTerminals its
                // claimed terminal; putIfAbsent returning non-null means the same fromId appeared
                // twice.
                HashMap<String, String> aliasTargets = new HashMap<>();
                HashMap<String, String> affectedTerminals = new HashMap<>();
                for (AliasDocument alias : registry.aliases()) {
                    counters.alias();
                    if (alias == null || !validText(alias.fromId()) || !validText(alias.toId())
                            || !validText(alias.resolvedTerminalId())
                            || aliasTargets.putIfAbsent(alias.fromId(), alias.toId()) != null
                            || affectedTerminals.putIfAbsent(alias.fromId(),
                                    alias.resolvedTerminalId()) != null) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_ALIAS,
                                "registry alias is null, malformed or duplicated");
                    }
                }
                // Recomputes terminals from the direct targets and compares them with the claims.
                // For a→b, b→c with c canonical, a claimed terminal b for a fails as
                // DANGLING_ALIAS because the computed terminal is c.
                try {
                    Map<String, String> computedTerminals = resolveAliasGraph(
                            aliasTargets, valueIds);
                    for (Map.Entry<String, String> entry : computedTerminals.entrySet()) {
                        if (!entry.getValue().equals(affectedTerminals.get(entry.getKey()))) {
                            throw CanonicalProblem.invalid(Reason.DANGLING_ALIAS,
                                    "registry alias terminal claim is inconsistent");
                        }
                    }
                } catch (AliasGraphFailure exception) {
                    throw CanonicalProblem.invalid(exception.reason, exception.getMessage());
                }
                // Data-map type ids are unique per registry. Each owner must be a value of the
                // registry, appear once per type and carry a SHA-256 value root.
                HashSet<String> dataMapIds = new HashSet<>();
                for (DataMapDocument dataMap : registry.dataMaps()) {
                    counters.dataMap();
                    if (dataMap == null || !validText(dataMap.typeId())
                            || !dataMapIds.add(dataMap.typeId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_DATA_MAP,
                                "data-map type is null, malformed or duplicated");
                    }
                    if (dataMap.values() == null
                            || dataMap.declaredValueCount() != dataMap.values().size()) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "data-map value list is truncated");
                    }
                    HashSet<String> dataMapOwners = new HashSet<>();
                    for (DataMapValueDocument value : dataMap.values()) {
                        counters.dataMapValue();
                        if (value == null || !validText(value.ownerStableId())
                                || !valueIds.contains(value.ownerStableId())) {
                            throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                                    "data-map value has an unknown owner");
                        }
                        if (!dataMapOwners.add(value.ownerStableId())) {
                            throw CanonicalProblem.invalid(Reason.DUPLICATE_DATA_MAP_VALUE,
                                    "data-map value owner is duplicated");
                        }
                        requireCanonicalRoot(value.valueRoot());
                    }
                }
            }
            // Referenced holder registries must be among the document's own registries and listed
            // once.
            HashSet<String> referencedIds = new HashSet<>();
            for (String referencedId : document.referencedRegistryIds()) {
                if (!validText(referencedId) || !registryIds.contains(referencedId)
                        || !referencedIds.add(referencedId)) {
                    throw CanonicalProblem.invalid(Reason.UNKNOWN_HOLDER,
                            "codec holder registry closure is unknown or duplicated");
                }
            }
            return counters;
        }

        /**
         * Values, tags, aliases and data maps are sorted by their ids so input order cannot change
         * the hash; tag members stay in capture order.
         */
        private Node registryNode(RegistryDocument registry) {
            List<ValueDocument> values = new ArrayList<>(registry.values());
            values.sort(Comparator.comparing(ValueDocument::stableId));
            List<TagDocument> tags = new ArrayList<>(registry.tags());
            tags.sort(Comparator.comparing(TagDocument::tagId));
            List<AliasDocument> aliases = new ArrayList<>(registry.aliases());
            aliases.sort(Comparator.comparing(AliasDocument::fromId));
            List<DataMapDocument> dataMaps = new ArrayList<>(registry.dataMaps());
            dataMaps.sort(Comparator.comparing(DataMapDocument::typeId));
            // An absent default key is written as hasDefaultKey false plus an empty defaultKey
            // text, keeping every registry node the same shape.
            return map(
                    field("kind", text(registry.kind().name())),
                    field("registryId", text(registry.registryId())),
                    field("hasDefaultKey", ops.createBoolean(registry.defaultKey().isPresent())),
                    field("defaultKey", text(registry.defaultKey().orElse(""))),
                    field("sync", ops.createBoolean(registry.sync())),
                    field("maximumNumericalId", ops.createInt(registry.maximumNumericalId())),
                    field("values", list(values.stream().map(this::valueNode).toList())),
                    field("tags", list(tags.stream().map(this::tagNode).toList())),
                    field("aliases", list(aliases.stream().map(this::aliasNode).toList())),
                    field("dataMaps", list(dataMaps.stream()
                            .map(this::dataMapNode).toList())));
        }

        /**
         * implementationClass is part of the hash, so a different implementation class changes the
         * semantic root even when the codec root is identical.
         */
        private Node valueNode(ValueDocument value) {
            return map(
                    field("stableId", text(value.stableId())),
                    field("numericalId", ops.createInt(value.numericalId())),
                    field("codecRoot", text(value.codecRoot())),
                    field("implementationClass", text(value.implementationClassName())),
                    field("hasEffectiveModifier",
                            ops.createBoolean(value.effectiveModifierRoot().isPresent())),
                    field("effectiveModifierRoot",
                            text(value.effectiveModifierRoot().orElse(""))));
        }

        private Node tagNode(TagDocument tag) {
            return map(field("tagId", text(tag.tagId())),
                    field("orderedMembers", list(tag.orderedMemberIds().stream()
                            .map(this::text).toList())));
        }

        private Node aliasNode(AliasDocument alias) {
            return map(field("from", text(alias.fromId())),
                    field("to", text(alias.toId())),
                    field("resolvedTerminal", text(alias.resolvedTerminalId())));
        }

        /**
         * Data-map values are sorted by owner before hashing.
         */
        private Node dataMapNode(DataMapDocument dataMap) {
            List<DataMapValueDocument> values = new ArrayList<>(dataMap.values());
            values.sort(Comparator.comparing(DataMapValueDocument::ownerStableId));
            return map(
                    field("typeId", text(dataMap.typeId())),
                    field("mandatorySync", ops.createBoolean(dataMap.mandatorySync())),
                    field("networkCodecPresent",
                            ops.createBoolean(dataMap.networkCodecPresent())),
                    field("values", list(values.stream().map(this::dataMapValueNode).toList())));
        }

        private Node dataMapValueNode(DataMapValueDocument value) {
            return map(field("owner", text(value.ownerStableId())),
                    field("valueRoot", text(value.valueRoot())));
        }

        @SafeVarargs
        private final Node map(Pair<Node, Node>... fields) {
            return ops.createMap(Stream.of(fields));
        }

        private Node list(List<Node> values) {
            return ops.createList(values.stream());
        }

        private Pair<Node, Node> field(String name, Node value) {
            return Pair.of(text(name), value);
        }

        private Node text(String value) {
            return ops.createString(value);
        }
    }
    /**
     * 1 << 27 equals 134,217,728, the same as HARD_MAX_LOGICAL_WORK_UNITS; both CaptureBudget and
     * the Capability constructor check against it.
     */
    private static final int MAX_CAPTURE_LOGICAL_WORK_UNITS = 1 << 27;
    /**
     * Peak cap for the capture budget's modeled bytes, checked before each retention and again by
     * the Capability constructor.
     */
    private static final long MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
    /**
     * Longest identifier the budget retains, measured as namespace + path + 1.
     */
    private static final int MAX_RETAINED_IDENTIFIER_CHARS = 16_384;
    /**
     * Modeled byte cost per retained item, summed by CaptureBudget.modeledOwnedPeakBytes;
     * identifier text is modeled separately at 2 bytes per character.
     */
    private static final long MODEL_REGISTRY_BASE_BYTES = 512L;
    private static final long MODEL_REGISTRY_VALUE_BYTES = 1_024L;
    private static final long MODEL_TAG_BYTES = 256L;
    private static final long MODEL_TAG_MEMBER_BYTES = 96L;
    private static final long MODEL_ALIAS_BYTES = 160L;
    private static final long MODEL_DATA_MAP_TYPE_BYTES = 320L;
    private static final long MODEL_DATA_MAP_VALUE_BYTES = 224L;
    private static final long MODEL_REFERENCED_REGISTRY_BYTES = 96L;
    /**
     * Fixed base of 131,072 bytes counted before any item.
     */
    private static final long MODEL_DOCUMENT_BASE_BYTES = 128L * 1_024L;

    /** Registry snapshot capability bound to the capture port's generation and the pack lock. */
    static final class Capability {
        /**
         * These fields are exactly the inputs hashed into capabilityRoot by issue.
         */
        private final String semanticRoot;
        private final String generationRoot;
        private final String packLockRoot;
        private final long sessionOrdinal;
        private final long loadGeneration;
        private final long reloadAttemptOrdinal;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;
        private final String capabilityRoot;
        /**
         * Roots must be lowercase SHA-256, session, load and reload ordinals at least 1, and work
         * and peak within the capture caps; otherwise IllegalArgumentException, which compile
         * reports as INVALID.
         */
        private Capability(
                String semanticRootHash,
                String generationRootHash,
                String packLockRootHash,
                long sessionOrdinal,
                long loadGeneration,
                long reloadAttemptOrdinal,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes,
                String capabilityRootHash
        ){this.semanticRoot=requireSha256(semanticRootHash);this.generationRoot=requireSha256(generationRootHash);this.packLockRoot=requireSha256(packLockRootHash);if(sessionOrdinal<1L||loadGeneration<1L||reloadAttemptOrdinal<1L||logicalWorkUnits<0L||logicalWorkUnits>MAX_CAPTURE_LOGICAL_WORK_UNITS||modeledOwnedPeakBytes<0L||modeledOwnedPeakBytes>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw new IllegalArgumentException("registry capability generation or metrics are invalid");this.sessionOrdinal=sessionOrdinal;this.loadGeneration=loadGeneration;this.reloadAttemptOrdinal=reloadAttemptOrdinal;this.logicalWorkUnits=logicalWorkUnits;this.modeledOwnedPeakBytes=modeledOwnedPeakBytes;this.capabilityRoot=requireSha256(capabilityRootHash);}
        /**
         * The capability root hashes a versioned token, the authority revision, semantic root,
         * generation root, pack-lock root, the three ordinals and both totals, NUL-separated, so
         * changing any one of them changes the root.
         */
        private static Capability issue(V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,V9DtcPackLockCompiler.DtcPackLock lock,Candidate candidate){
            CanonicalEvidence evidence=candidate.canonicalEvidence();
            String capabilityRootHash=sha256Text("DTC-V9-REGISTRY-SNAPSHOT-CAPABILITY-V5\0"+AUTHORITY_REVISION_HASH+"\0"+evidence.semanticRoot()+"\0"+port.generationRoot()+"\0"+lock.packLockRoot()+"\0"+port.sessionOrdinal()+"\0"+port.loadGeneration()+"\0"+port.reloadAttemptOrdinal()+"\0"+candidate.logicalWorkUnits()+"\0"+candidate.modeledOwnedPeakBytes());
            return new Capability(evidence.semanticRoot(),port.generationRoot(),lock.packLockRoot(),port.sessionOrdinal(),port.loadGeneration(),port.reloadAttemptOrdinal(),candidate.logicalWorkUnits(),candidate.modeledOwnedPeakBytes(),capabilityRootHash);
        }
        String semanticRoot(){return semanticRoot;}String generationRoot(){return generationRoot;}String packLockRoot(){return packLockRoot;}long sessionOrdinal(){return sessionOrdinal;}long loadGeneration(){return loadGeneration;}long reloadAttemptOrdinal(){return reloadAttemptOrdinal;}long logicalWorkUnits(){return logicalWorkUnits;}long modeledOwnedPeakBytes(){return modeledOwnedPeakBytes;}String capabilityRoot(){return capabilityRoot;}
    }
    /**
     * Mutable counters owned by one LiveCompilation. Each charge...BeforeRetention bumps one count
     * against its cap, charges one work unit and rechecks the modeled peak including the new item;
     * each require...BeforeAllocation checks a whole batch before its list is allocated. Failures
     * are RESOURCE_UNKNOWN with CAPTURE_LIMIT_EXHAUSTED or ARITHMETIC_OVERFLOW.
     */
    private static final class CaptureBudget{
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;
        private int codecOperationCount;
        private int referencedRegistryCount;
        private long retainedIdentifierChars;
        private long logicalWorkUnits;
        /**
         * Same pattern for registries, values, tags, tag members, aliases, data-map types and
         * data-map values: count, then work, then peak.
         */
        private void chargeRegistryBeforeRetention()throws UnknownFailure{registryCount=increment(registryCount,MAX_REGISTRIES,"registries");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeValueBeforeRetention()throws UnknownFailure{valueCount=increment(valueCount,MAX_VALUES,"registry values");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeTagBeforeRetention()throws UnknownFailure{tagCount=increment(tagCount,MAX_TAGS,"resolved tags");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeTagMemberBeforeRetention()throws UnknownFailure{tagMemberCount=increment(tagMemberCount,MAX_TAG_MEMBERS,"resolved tag members");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeAliasBeforeRetention()throws UnknownFailure{aliasCount=increment(aliasCount,MAX_ALIASES,"registry aliases");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeDataMapBeforeRetention()throws UnknownFailure{dataMapTypeCount=increment(dataMapTypeCount,MAX_DATA_MAP_TYPES,"registered data maps");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        private void chargeDataMapValueBeforeRetention()throws UnknownFailure{dataMapValueCount=increment(dataMapValueCount,MAX_DATA_MAP_VALUES,"effective data-map values");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        /**
         * Codec calls are capped at 350,000 per compilation and cost work but no modeled bytes.
         */
        private void chargeCodecBeforeOperation()throws UnknownFailure{codecOperationCount=increment(codecOperationCount,350000,"registry codec operations");chargeWorkBeforeOperation();}
        /**
         * Every codec registry lookup costs one work unit, repeats included.
         */
        private void chargeRegistryLookupBeforeOperation()throws UnknownFailure{chargeWorkBeforeOperation();}
        /**
         * Charged only on the first lookup of a given registry.
         */
        private void chargeReferencedRegistryBeforeRetention()throws UnknownFailure{referencedRegistryCount=increment(referencedRegistryCount,MAX_REFERENCED_REGISTRIES,"codec holder registries");chargeWorkBeforeOperation();requireModeledPeakBeforeAllocation();}
        /**
         * Accepts 1 to 16,384 characters at 2 modeled bytes each; "minecraft:stone" counts 15
         * characters and adds 30 bytes. retainedIdentifierChars changes only after both checks and
         * the work charge pass, so a rejected identifier leaves the budget unchanged.
         */
        private void chargeIdentifierBeforeRetention(int length)throws UnknownFailure{if(length<1||length>MAX_RETAINED_IDENTIFIER_CHARS)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry identifier exceeds the fixed text cap");long next=Math.addExact(retainedIdentifierChars,length);if(Math.addExact(modeledOwnedPeakBytes(),Math.multiplyExact(next-retainedIdentifierChars,2))>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry identifier retention exceeds the fixed modeled peak");chargeWorkBeforeOperation();retainedIdentifierChars=next;}
        /**
         * Batch checks: the requested count must fit in the cap's remainder, and count times
         * bytes-each must fit under the peak; 1,000 values project 1,024,000 extra bytes. Nothing
         * is counted here; the per-item charges follow.
         */
        private void requireValueCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,valueCount,MAX_VALUES,"registry values");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_REGISTRY_VALUE_BYTES,"registry values");}
        private void requireTagMemberCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,tagMemberCount,MAX_TAG_MEMBERS,"resolved tag members");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_TAG_MEMBER_BYTES,"resolved tag members");}
        private void requireAliasCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,aliasCount,MAX_ALIASES,"registry aliases");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_ALIAS_BYTES,"registry aliases");}
        private void requireDataMapCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,dataMapTypeCount,MAX_DATA_MAP_TYPES,"registered data maps");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_DATA_MAP_TYPE_BYTES,"registered data maps");}
        private void requireDataMapValueCapacityBeforeAllocation(int requested)throws UnknownFailure{requireRemaining(requested,dataMapValueCount,MAX_DATA_MAP_VALUES,"effective data-map values");requireProjectedModeledPeakBeforeAllocation(requested,MODEL_DATA_MAP_VALUE_BYTES,"effective data-map values");}
        private void chargeWorkBeforeOperation()throws UnknownFailure{chargeWorkBeforeOperations(1L);}
        /**
         * Compares against the remaining headroom instead of adding first, so the check itself
         * cannot overflow; negative units are rejected.
         */
        private void chargeWorkBeforeOperations(long units)throws UnknownFailure{if(units<0L||units>MAX_CAPTURE_LOGICAL_WORK_UNITS-logicalWorkUnits)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry enumeration exhausted fixed logical work");logicalWorkUnits=Math.addExact(logicalWorkUnits,units);}
        // Sorting n entries is charged as 2 * n * ceil(log2 n) work units.
        private void chargeSortBeforeOperation(int count)throws UnknownFailure{if(count<0)throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,"registry sort count is negative");if(count<2)return;int bits=32-Integer.numberOfLeadingZeros(count-1);chargeWorkBeforeOperations(Math.multiplyExact(Math.multiplyExact(2L,count),bits));}
        /**
         * Charges one unit per registry, referenced id, value, tag, tag member, alias, data-map
         * type and data-map value, plus the sort cost of each list the Canonicalizer sorts. Sort
         * cost is 2 × n × ceil(log2 n): 1,000 values cost 2 × 1,000 × 10 = 20,000 units, and lists
         * shorter than 2 cost nothing.
         */
        private void chargeCanonicalDocumentBeforeOperation(SnapshotDocument document)throws UnknownFailure{long units=Math.addExact(document.registries().size(),document.referencedRegistryIds().size());chargeSortBeforeOperation(document.registries().size());chargeSortBeforeOperation(document.referencedRegistryIds().size());for(RegistryDocument registry:document.registries()){units=Math.addExact(units,registry.values().size());units=Math.addExact(units,registry.tags().size());units=Math.addExact(units,registry.aliases().size());units=Math.addExact(units,registry.dataMaps().size());chargeSortBeforeOperation(registry.values().size());chargeSortBeforeOperation(registry.tags().size());chargeSortBeforeOperation(registry.aliases().size());chargeSortBeforeOperation(registry.dataMaps().size());for(TagDocument tag:registry.tags())units=Math.addExact(units,tag.orderedMemberIds().size());for(DataMapDocument dataMap:registry.dataMaps()){units=Math.addExact(units,dataMap.values().size());chargeSortBeforeOperation(dataMap.values().size());}}chargeWorkBeforeOperations(units);}
        private int valueCount(){return valueCount;}private long logicalWorkUnits(){return logicalWorkUnits;}
        /** Modeled upper bound of the bytes owned by everything counted so far. */
        private long modeledOwnedPeakBytes(){
            // Base plus per-item costs plus 2 bytes per retained identifier character; one
            // registry with 10 values and 300 identifier characters gives 131,072 + 512 + 10,240 +
            // 600 = 142,424 bytes.
            long total=MODEL_DOCUMENT_BASE_BYTES;
            total=Math.addExact(total,Math.multiplyExact(registryCount,MODEL_REGISTRY_BASE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(valueCount,MODEL_REGISTRY_VALUE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(tagCount,MODEL_TAG_BYTES));
            total=Math.addExact(total,Math.multiplyExact(tagMemberCount,MODEL_TAG_MEMBER_BYTES));
            total=Math.addExact(total,Math.multiplyExact(aliasCount,MODEL_ALIAS_BYTES));
            total=Math.addExact(total,Math.multiplyExact(dataMapTypeCount,MODEL_DATA_MAP_TYPE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(dataMapValueCount,MODEL_DATA_MAP_VALUE_BYTES));
            total=Math.addExact(total,Math.multiplyExact(referencedRegistryCount,MODEL_REFERENCED_REGISTRY_BYTES));
            return Math.addExact(total,Math.multiplyExact(retainedIdentifierChars,2));
        }
        /**
         * Called after the count was already bumped, so the item that crosses the cap is the one
         * rejected.
         */
        private void requireModeledPeakBeforeAllocation()throws UnknownFailure{if(modeledOwnedPeakBytes()>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,"registry source retention exceeds fixed modeled peak");}
        /**
         * Projects count × bytesEach onto the current peak without changing any counter.
         */
        private void requireProjectedModeledPeakBeforeAllocation(int count,long bytesEach,String label)throws UnknownFailure{if(count<0||bytesEach<0L)throw UnknownFailure.source(Reason.ARITHMETIC_OVERFLOW,label+" have an invalid modeled allocation");if(Math.addExact(modeledOwnedPeakBytes(),Math.multiplyExact(count,bytesEach))>MAX_CAPTURE_MODELED_OWNED_PEAK_BYTES)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,label+" exceed the fixed modeled peak");}
        /**
         * The check precedes the increment, so cap is the largest allowed count; with cap 1,024
         * the 1,025th registry fails.
         */
        private static int increment(int current,int cap,String label)throws UnknownFailure{if(current>=cap)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,label+" exceed the fixed capture cap");return Math.addExact(current,1);}
        /**
         * Written as requested > cap − current so the comparison cannot overflow.
         */
        private static void requireRemaining(int requested,int current,int cap,String label)throws UnknownFailure{if(requested<0||requested>cap-current)throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED,label+" exceed the fixed capture cap");}
    }
    /**
     * Per-compilation location used only for diagnostics: the last phase and coordinates entered.
     * Once exact revalidation starts, the phase stays EXACT_SOURCE_REVALIDATION until complete
     * clears the flag.
     */
    private static final class CaptureContext{
        private CapturePhase phase=CapturePhase.COMPILATION_START;
        private CaptureCoordinates coordinates=CaptureCoordinates.EMPTY;
        private boolean exactRevalidation;
        /**
         * Coordinates still update during revalidation, so a failure there still names the
         * registry or value; null coordinates become EMPTY.
         */
        private void enter(CapturePhase phase,CaptureCoordinates coordinates){CapturePhase requested=Objects.requireNonNull(phase,"capture phase");this.phase=exactRevalidation?CapturePhase.EXACT_SOURCE_REVALIDATION:requested;this.coordinates=Objects.requireNonNullElse(coordinates,CaptureCoordinates.EMPTY);}
        /**
         * Keeps the registry, value, tag and data-map ids and replaces only the component class.
         */
        private void rephase(CapturePhase phase,String component){enter(phase,coordinates.withComponent(component));}
        private void beginExactRevalidation(){exactRevalidation=true;phase=CapturePhase.EXACT_SOURCE_REVALIDATION;coordinates=CaptureCoordinates.EMPTY;}
        /**
         * The flag is cleared before entering so COMPILATION_COMPLETE is recorded instead of the
         * revalidation phase.
         */
        private void complete(){exactRevalidation=false;enter(CapturePhase.COMPILATION_COMPLETE,CaptureCoordinates.EMPTY);}
        /**
         * Builds the marker from the location, the exception and cause class names, the sanitized
         * message (each capped at 48) and the stack signature; no raw frames or messages are
         * included.
         */
        private CaptureDiagnostic diagnose(RuntimeException e){
            Objects.requireNonNull(e,"unexpected source failure");
            String className=diagnosticClassName(e.getClass());
            Throwable cause=e.getCause();
            String causeName=cause==null?"NONE":diagnosticClassName(cause.getClass());
            String stackSignature=diagnosticStackSignature(e);
            String detail=locationMarker()+" exception="+diagnosticToken(className,48)+" cause="+diagnosticToken(causeName,48)+" message="+diagnosticToken(sanitizeDiagnosticMessage(e.getMessage()),48)+" stack="+stackSignature;
            return new CaptureDiagnostic(boundedDetail(detail));
        }
        /**
         * Also appended to codec budget failure details by recordCanonicalUsage.
         */
        private String locationMarker(){return "phase="+phase.name()+" registry="+diagnosticToken(coordinates.registryId(),32)+" value="+diagnosticToken(coordinates.valueId(),32)+" tag="+diagnosticToken(coordinates.tagId(),32)+" dataMap="+diagnosticToken(coordinates.dataMapId(),32)+" component="+diagnosticToken(coordinates.componentClass(),48)+" staticEncoder="+diagnosticToken(coordinates.staticEncoderType(),32);}
    }

    /**
     * Carries the codec's error message out of getOrThrow so encodeNode can tell codec rejections
     * apart from other runtime failures.
     */
    private static final class CodecFailure extends RuntimeException {
        private CodecFailure(String message) {
            super(message);
        }
    }

    /**
     * Where a capture was when something failed. The compact constructor normalizes every field,
     * so EMPTY prints NONE for each and an unparseable id prints UNAVAILABLE.
     */
    record CaptureCoordinates(String registryId, String valueId, String tagId,
                              String dataMapId, String componentClass,
                              String staticEncoderType) {
        private static final CaptureCoordinates EMPTY = new CaptureCoordinates("", "", "", "", "", "");

        CaptureCoordinates {
            registryId = normalizeDiagnosticIdentifier(registryId);
            valueId = normalizeDiagnosticIdentifier(valueId);
            tagId = normalizeDiagnosticIdentifier(tagId);
            dataMapId = normalizeDiagnosticIdentifier(dataMapId);
            componentClass = normalizeDiagnosticComponent(componentClass);
            staticEncoderType = normalizeDiagnosticEncoder(staticEncoderType);
        }

        private CaptureCoordinates withComponent(String componentClass) {
            return new CaptureCoordinates(registryId, valueId, tagId, dataMapId, componentClass, staticEncoderType);
        }
    }

    /**
     * Outcome of rechecking the current generation at publication, mapped by
     * publicationBoundaryReasonForContract and publicationBoundaryStatusForContract.
     */
    enum CurrentGenerationRecheck {
        CURRENT,
        DRIFTED,
        UNAVAILABLE
    }

    /**
     * Pairs the document for the snapshot with the live observation used for revalidation.
     */
    private record CapturedRegistry(RegistryDocument document, RegistryObservation observation) {}

    /**
     * Document-side counters for Canonicalizer.validate, with the same caps as the capture budget;
     * exceeding one is CanonicalProblem.unknown, i.e. RESOURCE_UNKNOWN.
     */
    private static final class Counters {
        private int registryCount;
        private int valueCount;
        private int tagCount;
        private int tagMemberCount;
        private int aliasCount;
        private int dataMapTypeCount;
        private int dataMapValueCount;

        private void registry() throws CanonicalProblem {
            registryCount = increment(registryCount, MAX_REGISTRIES);
        }

        private void value() throws CanonicalProblem {
            valueCount = increment(valueCount, MAX_VALUES);
        }

        private void tag() throws CanonicalProblem {
            tagCount = increment(tagCount, MAX_TAGS);
        }

        private void tagMember() throws CanonicalProblem {
            tagMemberCount = increment(tagMemberCount, MAX_TAG_MEMBERS);
        }

        private void alias() throws CanonicalProblem {
            aliasCount = increment(aliasCount, MAX_ALIASES);
        }

        private void dataMap() throws CanonicalProblem {
            dataMapTypeCount = increment(dataMapTypeCount, MAX_DATA_MAP_TYPES);
        }

        private void dataMapValue() throws CanonicalProblem {
            dataMapValueCount = increment(dataMapValueCount, MAX_DATA_MAP_VALUES);
        }

        /**
         * Checks before adding, so limit is the largest accepted count.
         */
        private static int increment(int current, int limit) throws CanonicalProblem {
            if (current >= limit) {
                throw CanonicalProblem.unknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "canonical registry source exceeds a fixed count cap");
            }
            return Math.addExact(current, 1);
        }
    }

    /**
     * Live references from one captured data map: the registry, the type, the exact map instance
     * and, in the same sorted owner order, the value identities and document entries.
     */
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
            if (!(type.registryKey().equals(registry.key()) && type.id().toString().equals(document.typeId())
                    && type.mandatorySync() == document.mandatorySync()
                    && (type.networkCodec() != null) == document.networkCodecPresent())) {
                throw drift("registered data-map descriptor changed during capture");
            }
            Map<?, ?> map = Bruecke2.datenkarteKarte(registry, type);
            // A non-empty map must be the very instance captured, while an empty map is accepted
            // by size alone, so a fresh empty map passes. Either way the size must equal the
            // captured owner count.
            if (map == null || map.size() != keys.size() || !(map.isEmpty() || map == exactMap)) {
                throw drift("effective data-map identity changed during capture");
            }
            // One work unit per captured owner, charged before the loop.
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int index = 0; index < keys.size(); index++) {
                // keys, valueIdentities and document.values() share one index because
                // captureDataMaps built all three from the same sorted owner list.
                Object value = map.get(keys.get(index));
                if (value != valueIdentities.get(index)) {
                    throw drift("effective data-map value changed during capture");
                }
                // Re-encoding with the ordinary value limits must reproduce the stored root; a
                // value changed in place keeps its identity but fails here.
                if (!compilation.encodeRootUnchecked(type.codec(), value)
                        .equals(document.values().get(index).valueRoot())) {
                    throw drift("effective data-map codec value changed during capture");
                }
            }
            // Guards the declared count against the captured key count.
            if (document.declaredValueCount() != keys.size()) {
                throw drift("effective data-map receipt truncated during capture");
            }
        }
    }

    /**
     * Effective root plus the object it was computed from; revalidation compares the object by
     * reference and the root by value.
     */
    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation {
            root = Objects.requireNonNull(root, "effective modifier root");
        }
    }

    /**
     * One capture over one frozen RegistryAccess. Encoding values records looked-up registries in
     * codecRegistryLookups, which later decides which static registries are captured, and every
     * capture appends a RegistryObservation that revalidation replays.
     */
    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        private final List<RegistryObservation> observations = new ArrayList<>();
        /**
         * Keyed by identity, so the same registry object captured twice, even under different
         * keys, is rejected as DUPLICATE_REGISTRY.
         */
        private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();
        /**
         * Filled as a side effect of encoding through TrackingRegistryInfoLookup, and can still
         * grow during revalidation.
         */
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups = new HashSet<>();
        /**
         * Canonical work sums over all encoding sessions, while the peak keeps the largest single
         * session because sessions run one after another.
         */
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;

        private LiveCompilation(RegistryAccess.Frozen registryAccess, CaptureContext captureContext)
                throws StructuralFailure {
            this.registryAccess = Objects.requireNonNull(registryAccess, "frozen registry access");
            this.captureContext = Objects.requireNonNull(captureContext, "per-compilation capture context");
            // Records COMPILATION_START so a failure before the first phase change is still
            // located.
            this.captureContext.enter(CapturePhase.COMPILATION_START, CaptureCoordinates.EMPTY);
        }

        /**
         * Order: data-map table, data-pack descriptors, dynamic registries, codec-referenced and
         * required static registries, data-map coverage, holder-registry closure,
         * canonicalization, exact revalidation and the final budget check. The static set depends
         * on lookups made while encoding dynamic values, so dynamic capture must come first.
         */
        private Candidate compile()
                throws StructuralFailure,
                        UnknownFailure {

            captureContext.enter(
                    CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                    CaptureCoordinates.EMPTY);

            // The table reference is kept and later compared by identity to detect replacement
            // during capture.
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

            // The stream is closed even when a failure is thrown while iterating.
            try (var descriptorStream =
                         DataPackRegistriesHooks.getWorldRegistriesWithDimensions()) {

                if (descriptorStream == null) {
                    throw UnknownFailure.source(
                            Reason.SOURCE_FAILURE,
                            "data-pack registry descriptor stream is unavailable");
                }

                for (var iterator = descriptorStream.iterator();
                     iterator.hasNext();) {

                    // Every descriptor costs one work unit, relevant or not.
                    budget.chargeWorkBeforeOperation();

                    RegistryDataLoader.RegistryData<?> descriptor =
                            iterator.next();

                    if (descriptor == null || descriptor.key() == null) {
                        throw new StructuralFailure(
                                Reason.MALFORMED_CANONICAL_SOURCE,
                                "a data-pack registry descriptor is malformed");
                    }

                    String registryId =
                            descriptor.key().identifier().toString();

                    // Coordinates name the descriptor and its codec class so a failure here is
                    // located.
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

                    Reason unsupportedReason =
                            descriptorCodecReasonForContract(
                                    registryId,
                                    descriptor.elementCodec() != null);

                    // A relevant registry without a codec, or an unlisted worldgen-looking
                    // registry, aborts the whole capture.
                    if (unsupportedReason != Reason.NONE) {
                        throw UnknownFailure.source(
                                unsupportedReason,
                                "a relevant worldgen registry lacks a supported explicit codec");
                    }

                    if (!isRelevantDataPackRegistryForContract(registryId)) {
                        continue;
                    }

                    // Only relevant descriptors count against the registry cap and are kept.
                    budget.chargeRegistryBeforeRetention();
                    relevantDescriptorIds.add(registryId);
                    descriptors.add(descriptor);
                }
            }

            // One work unit per required id, charged for the completeness check that follows.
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

            // Sorted by identifier so capture order is deterministic and duplicates become
            // adjacent for requireUniqueDescriptorKeys.
            budget.chargeSortBeforeOperation(descriptors.size());
            descriptors.sort(Comparator.comparing(
                    descriptor -> descriptor.key().identifier()));
            requireUniqueDescriptorKeys(descriptors);

            List<RegistryDocument> registries = new ArrayList<>();

            Set<ResourceKey<? extends Registry<?>>> capturedKeys =
                    new HashSet<>();

            // Each dynamic capture may add entries to codecRegistryLookups through its value
            // codecs and biome or structure modifier encoding.
            for (RegistryDataLoader.RegistryData<?> descriptor : descriptors) {

                CapturedRegistry captured =
                        captureDynamicUnchecked(
                                descriptor,
                                dataMapsFor(dataMaps, descriptor.key()));

                registries.add(captured.document());
                observations.add(captured.observation());
                capturedKeys.add(descriptor.key());
            }

            // Registries looked up by codecs but not captured as data-pack registries must come
            // from the static root registry. This set is fixed here, so a registry first looked up
            // while encoding static values is not captured and fails the closure check below as
            // UNKNOWN_HOLDER.
            Set<ResourceKey<? extends Registry<?>>> missingKeys =
                    new HashSet<>(codecRegistryLookups);
            missingKeys.removeAll(capturedKeys);

            List<Registry<?>> staticRegistries = new ArrayList<>();
            Set<String> capturedRequiredStaticIds = new HashSet<>();

            captureContext.enter(
                    CapturePhase.STATIC_REGISTRY_DISCOVERY,
                    CaptureCoordinates.EMPTY);

            // Scans the whole root registry at one work unit each, keeping required and
            // codec-referenced registries.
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

            // One work unit per required static id, charged for the completeness check that
            // follows.
            for (String requiredId : REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS) {
                budget.chargeWorkBeforeOperation();
            }

            // The message lists the absent ids in sorted order.
            if (registrySetCompletenessReasonForContract(
                    REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS,
                    capturedRequiredStaticIds)
                    != Reason.NONE) {
                Set<String> absent =
                        new HashSet<>(
                                REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS);
                absent.removeAll(capturedRequiredStaticIds);
                throw UnknownFailure.source(
                        Reason.MISSING_REGISTRY,
                        "runtime lacks an explicitly required static worldgen registry: "
                                + absent.stream().sorted().toList());
            }

            // Static registries are captured in identifier order, after all data-pack registries.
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

            // Every data-map type registered for a relevant or codec-referenced registry must
            // belong to a captured registry; one targeting a looked-up registry that was not
            // captured fails with UNSUPPORTED_REGISTRY.
            for (ResourceKey<? extends Registry<?>> liveKey : dataMaps.keySet()) {
                budget.chargeWorkBeforeOperation();

                if (liveKey == null) {
                    throw new StructuralFailure(
                            Reason.MALFORMED_CANONICAL_SOURCE,
                            "registered data-map table contains a null registry key");
                }

                // Relevant means a data-pack worldgen registry or one that a codec looked up.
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

            // Every registry any codec looked up must have been captured, data-pack or static;
            // otherwise UNKNOWN_HOLDER. Each id is retained, which charges its length.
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

            // Sorted because codecRegistryLookups is a HashSet with no stable order.
            budget.chargeSortBeforeOperation(registryReferences.size());
            registryReferences.sort(String::compareTo);

            SnapshotDocument document =
                    new SnapshotDocument(
                            registries.size(),
                            registries,
                            registryReferences.size(),
                            registryReferences);

            captureContext.enter(
                    CapturePhase.CANONICALIZATION,
                    CaptureCoordinates.EMPTY);

            // Charged before canonicalization, so an oversized document is rejected by the capture
            // budget first.
            budget.chargeCanonicalDocumentBeforeOperation(document);

            V9BoundedCanonicalOps ops =
                    new V9BoundedCanonicalOps(
                            DOCUMENT_CANONICAL_LIMITS);

            CanonicalResult canonical =
                    new Canonicalizer(ops).canonicalize(document);

            // Canonical failures are rethrown with their reason and detail so captureForPromotion
            // classifies them like any other capture failure.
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

            // sealUsage reads the ops' usage separately from finish; both must report the same
            // work and peak, or the document is rejected.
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

            // Adds the document's canonical cost to the running totals and rechecks the hard caps.
            recordCanonicalUsage(evidence.metrics());

            // From here every live source is read again and compared with what was captured; any
            // difference throws StructuralFailure CAPTURE_DRIFT.
            captureContext.beginExactRevalidation();

            // Each observation re-encodes its values, which charges the budget again.
            for (RegistryObservation observation : observations) {
                observation.validateExact(this);
            }

            // Re-encoding goes through the tracking lookup, so a registry looked up for the first
            // time during revalidation grows codecRegistryLookups past the captured list and is
            // reported as drift.
            if (codecRegistryLookups.size() != registryReferences.size()) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "registry codec holder closure changed during validation");
            }

            // Descriptor and static registry membership are rechecked after the values.
            validateDescriptorSetExact(descriptors);
            validateStaticRegistrySetExact(staticRegistries);

            var currentDataMaps =
                    RegistryManager.getDataMaps();

            // The registered data-map table must be the same object obtained at the start.
            if (currentDataMaps != dataMaps) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "registered data-map table identity changed during capture");
            }

            // The coverage rule is repeated against the live table; a violation now counts as
            // drift.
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
                            ISSUANCE_LOGICAL_WORK_UNITS);

            // Example: canonical peak 2,000,000, capture budget 5,000,000 and the 16,384 overhead
            // give 7,016,384 bytes against the 134,217,728 cap.
            long modeledOwnedPeakBytes =
                    Math.addExact(
                            Math.addExact(
                                    canonicalModeledOwnedPeakBytes,
                                    budget.modeledOwnedPeakBytes()),
                            ISSUANCE_MODELED_OWNED_BYTES);

            BudgetStatus capStatus =
                    budgetForContract(
                            modeledOwnedPeakBytes,
                            logicalWorkUnits,
                            HARD_MAX_MODELED_OWNED_PEAK_BYTES,
                            HARD_MAX_LOGICAL_WORK_UNITS);

            // Exceeding either cap is RESOURCE_UNKNOWN; the detail names MEMORY, WORK or OVERFLOW.
            if (capStatus != BudgetStatus.ACCEPTED) {
                throw UnknownFailure.source(
                        Reason.CAPTURE_LIMIT_EXHAUSTED,
                        "effective registry snapshot exhausted fixed "
                                + capStatus);
            }

            // Logs counts and totals only, no identifiers or values.
            LOGGER.info(
                    "V9_EFFECTIVE_REGISTRY_SNAPSHOT_CAPTURED format={} registries={} values={} referencedRegistries={} logicalWork={} logicalWorkCap={} modeledOwnedPeakBytes={} modeledOwnedPeakCap={}",
                    FORMAT_VERSION,
                    registries.size(),
                    budget.valueCount(),
                    registryReferences.size(),
                    logicalWorkUnits,
                    HARD_MAX_LOGICAL_WORK_UNITS,
                    modeledOwnedPeakBytes,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES
            );
            // Marks the context complete before returning so a later diagnose reports
            // COMPILATION_COMPLETE.
            captureContext.complete();

            return new Candidate(
                    document,
                    evidence,
                    logicalWorkUnits,
                    modeledOwnedPeakBytes);
        }

        /**
         * Re-streams the descriptors. Every relevant live descriptor must be the same object, with
         * the same codec object, as one accepted earlier, and every accepted one must be seen
         * again. Irrelevant descriptors are skipped, but one that has become unsupported is drift.
         */
        private void validateDescriptorSetExact(
                List<RegistryDataLoader.RegistryData<?>> acceptedDescriptors)
                throws StructuralFailure,
                        UnknownFailure {

            // Matched entries are removed, so a descriptor repeated in the live stream finds
            // nothing the second time and is reported as changed.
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

                    RegistryDataLoader.RegistryData<?> accepted =
                            expected.remove(live.key());

                    if (accepted == null) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor changed during capture");
                    }

                    // Compared by reference, so an equal but newly built descriptor or codec is
                    // still drift.
                    if (live != accepted
                            || live.elementCodec() != accepted.elementCodec()) {
                        throw new StructuralFailure(
                                Reason.CAPTURE_DRIFT,
                                "data-pack registry descriptor changed during capture");
                    }
                }
            }

            // Leftovers were captured but are no longer offered.
            if (!expected.isEmpty()) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "data-pack registry descriptor set was truncated during capture");
            }
        }

        /**
         * Walks the root registry again. Accepted registries must reappear as the same objects,
         * and a required static registry that was not accepted is drift; other extra registries
         * are ignored.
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

                // The key must map to the very registry object captured.
                if (acceptedRegistry != live) {
                    throw new StructuralFailure(
                            Reason.CAPTURE_DRIFT,
                            "captured static registry identity changed during capture");
                }
            }

            // Leftovers were captured but are gone from the root registry.
            if (!expected.isEmpty()) {
                throw new StructuralFailure(
                        Reason.CAPTURE_DRIFT,
                        "static registry membership was truncated during capture");
            }
        }

        /**
         * Binds the wildcard type to T so captureDynamic can work with a concretely typed
         * descriptor.
         */
        private <T> CapturedRegistry captureDynamicUnchecked(RegistryDataLoader.RegistryData<?> registryData, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            return captureDynamic(registryData, dataMapTypes);
        }

        /**
         * Looks the descriptor's key up in the frozen registry access; a descriptor without a
         * matching registry is RESOURCE_UNKNOWN MISSING_REGISTRY.
         */
        private <T> CapturedRegistry captureDynamic(RegistryDataLoader.RegistryData<T> registryData, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            String registryId = registryData.key().identifier().toString();
            captureContext.enter(CapturePhase.DYNAMIC_REGISTRY_LOOKUP, new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registryData.elementCodec()), ""));
            Registry<T> registry = registryAccess.lookup(registryData.key())
                    .orElseThrow(() -> UnknownFailure.source(Reason.MISSING_REGISTRY, "committed registry access lacks " + registryData.key().identifier()));
            return captureRegistry(RegistryKind.DATA_PACK, registry, registryData.elementCodec(), dataMapTypes);
        }

        /**
         * Only ids with a static encoder kind have an encoder, so a codec-referenced static
         * registry outside the required set fails here with STATIC_VALUE_AUTHORITY_UNAVAILABLE.
         */
        private CapturedRegistry captureStaticUnchecked(Registry<?> registry, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            String registryId = registry.key().identifier().toString();
            String staticEncoderKind = staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE");
            captureContext.enter(CapturePhase.STATIC_REGISTRY_DISCOVERY, new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), staticEncoderKind));
            Codec<?> encoder = explicitStaticValueEncoder(registry.key()).orElseThrow(() -> unavailable(
                    RequiredLiveAuthority.STATIC_VALUE_ENCODER,
                    "static registry values have no complete value authority: " + registryId));
            return captureStaticWithExplicitEncoder(registry, encoder, dataMapTypes);
        }

        private Optional<Codec<?>> explicitStaticValueEncoder(ResourceKey<? extends Registry<?>> key) {
            Objects.requireNonNull(key, "static registry key");
            return V9EffectiveWorldgenRegistrySnapshotCompiler.explicitStaticValueEncoder(key.identifier().toString());
        }

        /**
         * The casts only bind T for captureRegistry; the chosen encoders take SoundEvent for the
         * sound-event registry and Object for every other kind.
         */
        private <T> CapturedRegistry captureStaticWithExplicitEncoder(Registry<?> registry, Codec<?> encoder, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            @SuppressWarnings("unchecked")
            Registry<T> typed = (Registry<T>) registry;
            @SuppressWarnings("unchecked")
            Codec<T> elementCodec = (Codec<T>) encoder;
            return captureRegistry(RegistryKind.STATIC, typed, elementCodec, dataMapTypes);
        }

        /**
         * Captures one registry: sorted keys, then for each value its numerical id, codec root,
         * effective modifier root and implementation class, then tags, aliases and data maps.
         * Returns the document plus an observation that keeps the live objects for revalidation.
         */
        private <T> CapturedRegistry captureRegistry(RegistryKind registryKind, Registry<T> registry, Codec<T> elementCodec, Map<Identifier, DataMapType<?, ?>> dataMapTypes) throws StructuralFailure, UnknownFailure {
            String registryId = registry.key().identifier().toString();
            CapturePhase valuePhase = registryKind == RegistryKind.DATA_PACK ? CapturePhase.DYNAMIC_VALUE_CODEC : CapturePhase.STATIC_VALUE_ENCODING;
            String staticEncoderKind = registryKind == RegistryKind.STATIC ? staticEncoderKindForContract(registryId).map(Enum::name).orElse("UNAVAILABLE") : "";
            // put returns the earlier mapping when this registry object was already captured.
            if (capturedRegistries.put(registry, Boolean.TRUE) != null) {
                throw new StructuralFailure(Reason.DUPLICATE_REGISTRY, "the same registry identity appears more than once");
            }
            // Capacity for all values is checked before the four parallel lists are allocated.
            List<ResourceKey<T>> keys = boundedSortedKeys(registry);
            budget.requireValueCapacityBeforeAllocation(keys.size());
            ArrayList<ValueDocument> values = new ArrayList<>(keys.size());
            ArrayList<Object> capturedValues = new ArrayList<>(keys.size());
            ArrayList<Integer> numericalIds = new ArrayList<>(keys.size());
            ArrayList<Object> effectiveRoots = new ArrayList<>(keys.size());
            HashSet<Integer> capturedNumericalIds = new HashSet<>();
            for (ResourceKey<T> key : keys) {
                // Coordinates name the value being encoded and the codec class.
                captureContext.enter(valuePhase, new CaptureCoordinates(registryId, key.identifier().toString(), "", "", diagnosticTypeName(elementCodec), staticEncoderKind));
                budget.chargeValueBeforeRetention();
                T value = registry.getValue(key);
                // A key from the key set without a value means the registry changed while being
                // read.
                if (value == null) {
                    throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry key lost its value during capture");
                }
                // Negative ids and ids shared by two values are rejected.
                int numericalId = registry.getId(value);
                if (numericalId < 0 || !capturedNumericalIds.add(numericalId)) {
                    throw new StructuralFailure(Reason.DUPLICATE_NUMERICAL_ID, "registry numerical IDs are absent or duplicated");
                }
                if (elementCodec == null) {
                    throw UnknownFailure.source(Reason.CODEC_FAILURE, "captured registry value has no explicit element codec");
                }
                // Limits are chosen from the registry id and this value's id, so the Overworld
                // multi-noise entry gets the wider budget.
                String codecRoot = encodeRoot(elementCodec, value, registryId, key.identifier().toString());
                EffectiveObservation effectiveRoot = effectiveRoot(registry.key(), value);
                // Re-entered with the value's own class because effectiveRoot may have replaced
                // the component, and stableImplementationClassName can fail on this value.
                captureContext.enter(valuePhase, new CaptureCoordinates(registryId, key.identifier().toString(), "", "", diagnosticTypeName(value), staticEncoderKind));
                values.add(new ValueDocument(retainIdentifier(key.identifier()), numericalId, codecRoot, effectiveRoot.root(), stableImplementationClassName(value)));
                capturedValues.add(value);
                numericalIds.add(numericalId);
                // The stored identity is the effective info object for biomes and structures and
                // the sentinel otherwise.
                effectiveRoots.add(effectiveRoot.identity());
            }
            // Tags, aliases and data maps come after all values, so alias resolution can use the
            // complete key list.
            List<TagObservation> tagObservations = captureTags(registry);
            List<TagDocument> tags = tagObservations.stream().map(TagObservation::document).toList();
            AliasCapture aliases = captureAliases(registry, keys);
            List<DataMapObservation> dataMapObservations = captureDataMaps(registry, dataMapTypes);
            var dataMaps = dataMapObservations.stream().map(observation -> observation.document).toList();
            RegistryDocument document = new RegistryDocument(registryKind, retainIdentifier(registry.key().identifier()), capturedDefaultKey(registry), Bruecke2.doesSync(registry),
                            Bruecke2.maxId(registry), values.size(), values, tags.size(), tags, aliases.documents().size(), aliases.documents(), dataMaps.size(), dataMaps);
            // The observation keeps live references together with the same document so
            // revalidation can compare index by index.
            RegistryObservation observation = new RegistryObservation(registry, elementCodec, keys, capturedValues, numericalIds, effectiveRoots, tagObservations, aliases, dataMapTypes, dataMapObservations, document);
            return new CapturedRegistry(document, observation);
        }

        private <T> List<ResourceKey<T>> boundedSortedKeys(Registry<T> registry) throws StructuralFailure, UnknownFailure {
            // size() and the key set are read separately and must agree.
            int size = registry.size();
            // At most 100000 registry values may be captured across the whole compilation.
            if (size < 0 || size > MAX_VALUES - budget.valueCount()) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED, "registry values exceed the fixed source cap");
            }
            // Batch check before allocating the key list.
            budget.requireValueCapacityBeforeAllocation(size);
            ArrayList<ResourceKey<T>> keys = new ArrayList<>(size);
            // Each key costs one work unit; a null key is malformed.
            for (ResourceKey<T> key : registry.registryKeySet()) {
                budget.chargeWorkBeforeOperation();
                if (key == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE, "registry contains a null key");
                }
                keys.add(key);
            }
            // A count mismatch means the registry changed between size() and iteration.
            if (keys.size() != size) {
                throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry size and key set differ");
            }
            budget.chargeSortBeforeOperation(keys.size());
            // Keys are sorted by identifier, so equal identifiers are adjacent, which the loop
            // below relies on.
            keys.sort(Comparator.comparing(ResourceKey::identifier));
            for (int index = 1; index < keys.size(); index++) {
                if (keys.get(index - 1).identifier().equals(keys.get(index).identifier())) {
                    throw new StructuralFailure(Reason.DUPLICATE_VALUE, "registry contains a duplicate key");
                }
            }
            // Immutable copy shared by the value loop, alias capture and the observation.
            return List.copyOf(keys);
        }

        /**
         * Collects every named tag and treats an IllegalStateException while streaming as
         * unresolved tags. Tags are sorted by location; each member must be a reference holder
         * owned by this registry, and member order is kept as iterated.
         */
        private <T> List<TagObservation> captureTags(Registry<T> registry) throws StructuralFailure, UnknownFailure {
            String registryId = registry.key().identifier().toString();
            captureContext.enter(CapturePhase.RESOLVED_TAG_CAPTURE, new CaptureCoordinates(registryId, "", "", "", diagnosticTypeName(registry), ""));
            ArrayList<HolderSet.Named<T>> tags = new ArrayList<>();
            Stream<HolderSet.Named<T>> tagStream = registry.getTags();
            // A null stream means tags are not available at all.
            if (tagStream == null) {
                throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "resolved registry tag source is unavailable");
            }
            try (Stream<HolderSet.Named<T>> stream = tagStream) {
                var iterator = stream.iterator();
                while (iterator.hasNext()) {
                    budget.chargeTagBeforeRetention();
                    HolderSet.Named<T> tag = iterator.next();
                    // An unbound named tag means the tag set is not fully resolved, reported as
                    // truncated source.
                    if (tag == null || !tag.isBound()) {
                        throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry tag is null or unresolved");
                    }
                    tags.add(tag);
                }
            } catch (IllegalStateException exception) {
                throw unavailable(RequiredLiveAuthority.RESOLVED_TAGS, "registry tags are not completely resolved at capture");
            }
            budget.chargeSortBeforeOperation(tags.size());
            // Sorted by location so duplicates are adjacent and revalidation can pair tags by
            // index.
            tags.sort(Comparator.comparing(tag -> tag.key().location()));
            ArrayList<TagObservation> observations = new ArrayList<>(tags.size());
            String previousTag = null;
            for (HolderSet.Named<T> tag : tags) {
                String tagId = retainIdentifier(tag.key().location());
                captureContext.enter(CapturePhase.RESOLVED_TAG_CAPTURE, new CaptureCoordinates(registryId, "", tagId, "", diagnosticTypeName(tag), ""));
                // In sorted order a duplicate tag id equals the previous one.
                if (tagId.equals(previousTag)) {
                    throw new StructuralFailure(Reason.DUPLICATE_TAG, "registry contains a duplicate resolved tag");
                }
                previousTag = tagId;
                // Member capacity for this tag is checked before its lists are allocated.
                budget.requireTagMemberCapacityBeforeAllocation(tag.size());
                ArrayList<Holder<T>> members = new ArrayList<>(tag.size());
                ArrayList<String> memberIds = new ArrayList<>(tag.size());
                HashSet<String> seen = new HashSet<>();
                for (Holder<T> holder : tag) {
                    budget.chargeTagMemberBeforeRetention();
                    ResourceKey<T> key = holder == null ? null : holder.unwrapKey().orElse(null);
                    // Direct holders have no key; the identity comparison with registry.get(key)
                    // also rejects a holder from another registry instance carrying an equal key.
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
                // The exact tag object, its key and member holders are kept for reference
                // comparisons in TagObservation.validateExact.
                observations.add(new TagObservation(tag, tag.key(), List.copyOf(members), document));
            }
            return List.copyOf(observations);
        }

        /**
         * Reads aliases from the journal the registry exposes and resolves them against this
         * registry's keys. Revalidation calls it again and compares the result with the first
         * capture.
         */
        private AliasCapture captureAliases(Registry<?> registry, List<? extends ResourceKey<?>> keys) throws StructuralFailure, UnknownFailure {
            captureContext.enter(CapturePhase.ALIAS_JOURNAL_CAPTURE, new CaptureCoordinates(registry.key().identifier().toString(), "", "", "", diagnosticTypeName(registry), ""));
            // The registry must be a MappedRegistry that also implements
            // V9RegistryAliasJournalPort; otherwise alias authority is unavailable.
            if (!(registry instanceof MappedRegistry<?>) || !(registry instanceof V9RegistryAliasJournalPort port)) {
                throw unavailable(RequiredLiveAuthority.INDEPENDENT_ALIAS_ISSUER, "registry aliases lack the loader-installed mutation journal");
            }
            V9RegistryAliasJournalHooks.Snapshot source;
            try {
                source = port.dtcSettlements$v9AliasJournalSnapshot();
            } catch (RuntimeException exception) {
                throw unavailable(RequiredLiveAuthority.INDEPENDENT_ALIAS_ISSUER, "registry alias journal could not issue a snapshot");
            }
            // The snapshot must describe this very registry object and carry a non-negative
            // mutation ordinal.
            if (source == null || source.registryIdentity() != registry || source.mutationOrdinal() < 0) {
                throw new StructuralFailure(Reason.CAPTURE_DRIFT, "registry alias journal identity is stale or malformed");
            }
            List<V9RegistryAliasJournalHooks.Edge> edges = source.edges();
            if (edges == null) {
                throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry alias journal is truncated");
            }
            // Capacity for all edges is checked before anything is retained.
            budget.requireAliasCapacityBeforeAllocation(edges.size());
            // Canonical key ids as strings, the form resolveAliasGraph compares against.
            HashSet<String> keyIds = new HashSet<>(keys.size());
            for (ResourceKey<?> key : keys) {
                budget.chargeWorkBeforeOperation();
                keyIds.add(key.identifier().toString());
            }
            HashMap<String, String> edgeMap = new HashMap<>();
            for (V9RegistryAliasJournalHooks.Edge edge : edges) {
                budget.chargeAliasBeforeRetention();
                // A null edge or endpoint means the journal snapshot is incomplete.
                if (edge == null || edge.from() == null || edge.to() == null) {
                    throw new StructuralFailure(Reason.TRUNCATED_SOURCE, "registry alias journal contains a null edge");
                }
                String from = retainIdentifier(edge.from());
                String to = retainIdentifier(edge.to());
                // Repeating the same edge is tolerated: a→b twice keeps one entry, while a→b and
                // a→c throws DUPLICATE_ALIAS.
                String previous = edgeMap.putIfAbsent(from, to);
                if (previous != null && !previous.equals(to)) {
                    throw new StructuralFailure(Reason.DUPLICATE_ALIAS, "registry alias journal contains conflicting edges");
                }
            }
            Map<String, String> terminals;
            try {
                // Graph failures keep their alias reason but become structural failures.
                terminals = resolveAliasGraph(edgeMap, keyIds);
            } catch (AliasGraphFailure exception) {
                throw new StructuralFailure(exception.reason, exception.getMessage());
            }
            // One document per distinct edge with its resolved terminal, then sorted by alias id
            // so two captures of the same journal compare equal.
            ArrayList<AliasDocument> documents = new ArrayList<>(edgeMap.size());
            for (Map.Entry<String, String> edge : edgeMap.entrySet()) {
                documents.add(new AliasDocument(edge.getKey(), edge.getValue(), terminals.get(edge.getKey())));
            }
            budget.chargeSortBeforeOperation(documents.size());
            documents.sort(Comparator.comparing(AliasDocument::fromId));
            return new AliasCapture(source, documents);
        }

        /**
         * A DefaultedRegistry must have a default key; the key is reparsed and retained, so its
         * length is charged.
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

        /**
         * Captures every data-map type registered for this registry in type-id order. Each owner
         * must be a value of this registry, appear once and have a non-null value, which is hashed
         * with the ordinary value limits.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private <T> List<DataMapObservation> captureDataMaps(Registry<T> registry,
                Map<Identifier, DataMapType<?, ?>> descriptors) throws StructuralFailure, UnknownFailure {
            captureContext.enter(CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                    new CaptureCoordinates(registry.key().identifier().toString(), "", "", "",
                            diagnosticTypeName(registry), ""));
            if (descriptors == null) {
                throw unavailable(RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                        "registered data-map descriptors are unavailable");
            }
            List<Map.Entry<Identifier, DataMapType<?, ?>>> entries = new ArrayList<>();
            // Type count is checked before the entries are copied.
            budget.requireDataMapCapacityBeforeAllocation(descriptors.size());
            entries.addAll(descriptors.entrySet());
            budget.chargeSortBeforeOperation(entries.size());
            entries.sort(Map.Entry.comparingByKey());
            List<DataMapObservation> observations = new ArrayList<>(entries.size());
            for (Map.Entry<Identifier, DataMapType<?, ?>> entry : entries) {
                captureContext.enter(CapturePhase.DATA_MAP_DESCRIPTOR_CAPTURE,
                        new CaptureCoordinates(registry.key().identifier().toString(), "", "",
                                entry.getKey().toString(), diagnosticTypeName(entry.getValue()), ""));
                budget.chargeDataMapBeforeRetention();
                DataMapType<?, ?> type = entry.getValue();
                // The type must target this registry, carry the id it is registered under and have
                // a codec.
                if (type == null || !type.registryKey().equals(registry.key()) || !type.id().equals(entry.getKey())
                        || type.codec() == null) {
                    throw new StructuralFailure(Reason.MALFORMED_CANONICAL_SOURCE,
                            "registered data-map descriptor does not match its registry");
                }
                // Raw type, because the map's key and value types depend on the data-map type.
                Map values = Bruecke2.datenkarteKarte(registry, type);
                if (values == null) {
                    throw unavailable(RequiredLiveAuthority.REGISTERED_DATA_MAPS,
                            "effective data-map value source is unavailable");
                }
                // Owner count is checked before the owner list is allocated.
                budget.requireDataMapValueCapacityBeforeAllocation(values.size());
                List<ResourceKey<?>> owners = new ArrayList<>(values.keySet());
                budget.chargeSortBeforeOperation(owners.size());
                owners.sort(Comparator.comparing(ResourceKey::identifier));
                List<DataMapValueDocument> documentValues = new ArrayList<>(owners.size());
                List<Object> liveValues = new ArrayList<>(owners.size());
                String previous = null;
                // Unchecked cast so values read from the raw map can be encoded.
                Codec<Object> codec = (Codec<Object>) type.codec();
                for (ResourceKey<?> owner : owners) {
                    captureContext.enter(CapturePhase.DATA_MAP_VALUE_CODEC,
                            new CaptureCoordinates(registry.key().identifier().toString(),
                                    owner.identifier().toString(), "", type.id().toString(),
                                    diagnosticTypeName(type.codec()), ""));
                    budget.chargeDataMapValueBeforeRetention();
                    // Owners must belong to this registry's key and resolve to a value.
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
                    // A null value in the map counts as truncated source.
                    if (value == null) {
                        throw new StructuralFailure(Reason.TRUNCATED_SOURCE,
                                "data-map contains a null effective value");
                    }
                    documentValues.add(new DataMapValueDocument(ownerId, encodeRoot(codec, value)));
                    liveValues.add(value);
                }
                DataMapDocument document = new DataMapDocument(retainIdentifier(type.id()), type.mandatorySync(),
                        type.networkCodec() != null, documentValues.size(), documentValues);
                // Keeps the exact map instance, sorted owners and value objects for identity
                // checks in DataMapObservation.validateExact.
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
            // Biomes: the effective info is encoded as climate, effects, generation and attributes
            // in one session, so the four parts share one set of ordinary value limits. The root
            // hash of that map is returned with the info object as identity.
            if (registry.equals(Registries.BIOME)) {
                captureContext.rephase(CapturePhase.EFFECTIVE_BIOME_MODIFIER,
                        diagnosticTypeName(value));
                // A non-biome value in the biome registry is a codec failure, not drift.
                if (!(value instanceof Biome biome)) {
                    throw UnknownFailure.source(Reason.CODEC_FAILURE, "biome registry contains a non-biome value");
                }
                ModifiableBiomeInfo source = (ModifiableBiomeInfo) Bruecke2.biomInfo(biome);
                ModifiableBiomeInfo.BiomeInfo effective = source == null ? null : source.get();
                captureContext.rephase(CapturePhase.EFFECTIVE_BIOME_MODIFIER,
                        diagnosticTypeName(effective));
                // No source or no effective info means modifiers cannot be observed, which is
                // RESOURCE_UNKNOWN.
                if (effective == null) {
                    throw unavailable(RequiredLiveAuthority.EFFECTIVE_MODIFIERS,
                            "effective biome modifier source is unavailable");
                }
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
            // Structures: only the effective structure settings are hashed, in their own session.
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
                return new EffectiveObservation(Optional.of(encodeRoot(
                        Structure.StructureSettings.CODEC.codec(), effective.structureSettings())), effective);
            }
            // Other registries have no modifier root; the sentinel keeps the identity comparison
            // uniform.
            return new EffectiveObservation(Optional.empty(), noEffectiveModifierIdentityForContract());
        }

        /**
         * Hashes with the ordinary value limits; used for data-map values and structure settings,
         * at capture and at revalidation.
         */
        private <T> String encodeRoot(Codec<T> codec, T value) throws UnknownFailure {
            EncodingSession session = new EncodingSession();
            V9BoundedCanonicalOps.Node root = encodeNode(session, codec, value);
            return finishEncodingSession(session, root).sha256();
        }

        /**
         * Hashes with limits chosen from the registry id and the value id; used for registry
         * values at both capture and revalidation, so both use the same limits.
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
            // Counts namespace + path + 1 for the separator, the length of toString;
            // "minecraft:stone" counts 9 + 5 + 1 = 15.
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

        /**
         * Encodes through RegistryOps so holder references resolve through the tracking lookup. A
         * null codec or value is a codec failure; one codec operation is charged before encoding.
         */
        private <T> V9BoundedCanonicalOps.Node encodeNode(EncodingSession session, Codec<T> codec, T value)
                throws UnknownFailure {
            if (codec == null || value == null) {
                throw UnknownFailure.source(Reason.CODEC_FAILURE,
                        "effective registry value has no concrete codec or value");
            }
            budget.chargeCodecBeforeOperation();
            try {
                return codec.encodeStart(session.registryOps, value)
                        .getOrThrow(message -> new CodecFailure(message));
            } catch (RegistryLookupRuntimeFailure exception) {
                throw exception.failure();
            } catch (CodecFailure exception) {
                throw UnknownFailure.source(Reason.CODEC_FAILURE,
                        "effective registry codec rejected its installed value");
            }
        }

        /**
         * Finishes the tree into a hash, reads the sealed usage separately, requires both to
         * agree, and records the usage before returning.
         */
        private V9BoundedCanonicalOps.HashMetrics finishEncodingSession(EncodingSession session,
                V9BoundedCanonicalOps.Node root) throws UnknownFailure {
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
         * Work adds up across sessions, while the peak is the largest single session. The check
         * adds the capture budget's work and peak plus the fixed overheads: a session peak of
         * 1,000,000 with a budget peak of 3,000,000 gives 4,016,384 bytes against 134,217,728.
         * Fields change only after the check passes.
         */
        private void recordCanonicalUsage(V9BoundedCanonicalOps.HashMetrics metrics) throws UnknownFailure {
            long logicalWork = Math.addExact(canonicalLogicalWorkUnits, metrics.logicalWorkUnits());
            long peak = Math.max(canonicalModeledOwnedPeakBytes, metrics.modeledOwnedPeakBytes());
            long totalLogicalWork = Math.addExact(logicalWork,
                    Math.addExact(budget.logicalWorkUnits(), ISSUANCE_LOGICAL_WORK_UNITS));
            long totalPeak = Math.addExact(peak,
                    Math.addExact(budget.modeledOwnedPeakBytes(), ISSUANCE_MODELED_OWNED_BYTES));
            BudgetStatus status = budgetForContract(totalPeak, totalLogicalWork,
                    HARD_MAX_MODELED_OWNED_PEAK_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
            if (status != BudgetStatus.ACCEPTED) {
                throw UnknownFailure.source(Reason.CAPTURE_LIMIT_EXHAUSTED, boundedDetail("registry codec exhausted fixed "
                        + status + " logicalWork=" + totalLogicalWork + " logicalWorkCap=134217728"
                        + " modeledOwnedPeakBytes=" + totalPeak + " modeledOwnedPeakCap=134217728 "
                        + captureContext.locationMarker()));
            }
            canonicalLogicalWorkUnits = logicalWork;
            canonicalModeledOwnedPeakBytes = peak;
        }

        /**
         * Builds one map entry with a string key.
         */
        private static Pair<V9BoundedCanonicalOps.Node, V9BoundedCanonicalOps.Node> field(
                V9BoundedCanonicalOps ops, String key, V9BoundedCanonicalOps.Node value) {
            return Pair.of(ops.createString(key), value);
        }

        /** Fresh canonical ops with registry lookups tracked against this compilation's budget. */
        private final class EncodingSession {
            /**
             * Each session owns fresh ops, so limits apply per encoded value.
             */
            private final V9BoundedCanonicalOps ops;
            private final RegistryOps<V9BoundedCanonicalOps.Node> registryOps;

            private EncodingSession() {
                this(VALUE_CANONICAL_LIMITS);
            }

            /**
             * RegistryOps is built over the fresh ops with a tracking lookup, so every holder
             * lookup a codec makes is charged and recorded.
             */
            private EncodingSession(V9BoundedCanonicalOps.Limits limits) {
                ops = new V9BoundedCanonicalOps(limits);
                RegistryOps.RegistryInfoLookup lookup = new TrackingRegistryInfoLookup();
                registryOps = RegistryOps.create(ops, lookup);
            }
        }

        /**
         * Lookups made during codec encoding. Each costs one work unit, and the first lookup of a
         * registry also charges a referenced registry and records it. The result comes from the
         * frozen registry access and is empty for an unknown registry; UnknownFailure is checked,
         * so it travels as RegistryLookupRuntimeFailure.
         */
        private final class TrackingRegistryInfoLookup implements RegistryOps.RegistryInfoLookup {
            @Override
            public <T> Optional<HolderGetter<T>> lookup(ResourceKey<? extends Registry<? extends T>> registry) {
                try {
                    budget.chargeRegistryLookupBeforeOperation();
                    if (!codecRegistryLookups.contains(registry)) {
                        budget.chargeReferencedRegistryBeforeRetention();
                        codecRegistryLookups.add(registry);
                    }
                    // The identity map only widens the lookup's type to HolderGetter.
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
     * Live sources whose absence makes the outcome RESOURCE_UNKNOWN; each maps to its own Reason.
     */
    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    /**
     * Exact tag object, key and ordered member holders from capture, plus the tag's document.
     */
    private record TagObservation(HolderSet.Named<?> exactTag, TagKey<?> exactKey, List<Object> exactHolders,
            TagDocument document) {
        // Confirms that the live tag is still the very instance, key and holder order seen at capture.
        private void validateExact(HolderSet.Named<?> tag) throws StructuralFailure {
            // The key is compared by reference too, and a size mismatch fails before any holder is
            // walked.
            if (tag != exactTag || tag.key() != exactKey || tag.size() != exactHolders.size()) {
                throw drift("resolved tag identity changed during capture");
            }
            int index = 0;
            for (Holder<?> holder : tag) {
                if (holder != exactHolders.get(index++)) {
                    throw drift("resolved tag holder order changed during capture");
                }
            }
        }
    }

    /**
     * One value's stable id, numerical id, codec root, optional effective modifier root and
     * implementation class name.
     */
    record ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot,
            String implementationClassName) {
        /**
         * Defaults the implementation class to "contract.Value", which passes the class-name
         * check.
         */
        ValueDocument(String stableId, int numericalId, String codecRoot, Optional<String> effectiveModifierRoot) {
            this(stableId, numericalId, codecRoot, effectiveModifierRoot, "contract.Value");
        }

        /**
         * A present modifier root must be lowercase SHA-256 and the class name must pass
         * validImplementationClassName; a null Optional is kept so validate can report it.
         */
        ValueDocument {
            effectiveModifierRoot = effectiveModifierRoot == null ? null
                    : effectiveModifierRoot.map(V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
            if (!validImplementationClassName(implementationClassName)) {
                throw new IllegalArgumentException("registry value implementation class is malformed");
            }
        }
    }

    /**
     * Carries a checked UnknownFailure through codec code that cannot throw it; encodeNode unwraps
     * it.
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

  /**
   * NONE marks success only; every failure type rejects it through requireFailureReason.
   */
  enum Reason {
    NONE, MALFORMED_REQUEST, FORGED_GENERATION_PORT, CAPTURE_DRIFT,
    MISSING_REGISTRY, UNSUPPORTED_REGISTRY,
    STATIC_VALUE_AUTHORITY_UNAVAILABLE, ALIAS_AUTHORITY_UNAVAILABLE,
    TAG_AUTHORITY_UNAVAILABLE, DATA_MAP_AUTHORITY_UNAVAILABLE,
    EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE,
    CURRENT_GENERATION_RECHECK_UNAVAILABLE,
    CODEC_FAILURE, SOURCE_FAILURE, CAPTURE_LIMIT_EXHAUSTED, ARITHMETIC_OVERFLOW,
    MALFORMED_CANONICAL_SOURCE, TRUNCATED_SOURCE, DUPLICATE_REGISTRY, DUPLICATE_VALUE,
    DUPLICATE_NUMERICAL_ID, DUPLICATE_TAG, DUPLICATE_TAG_MEMBER, DUPLICATE_ALIAS,
    ALIAS_CYCLE, DANGLING_ALIAS, ALIAS_SHADOW,
    DUPLICATE_DATA_MAP, DUPLICATE_DATA_MAP_VALUE, UNKNOWN_HOLDER
  }

  /**
   * Receipt fields are validated against these: the format version must match exactly and both
   * totals must stay within 134,217,728.
   */
  private static final int RECEIPT_FORMAT_VERSION = 7;
  private static final long MAX_LOGICAL_WORK_UNITS = 134_217_728L;
  private static final long MAX_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
  /**
   * First component of the receipt root hash.
   */
  private static final String RECEIPT_VERB_TOKEN = "DTC-V9-REGISTRY-SNAPSHOT-RECEIPT-V5";

  /**
   * One registry in the snapshot; validate compares each declared count with its list size.
   */
  record RegistryDocument(
    RegistryKind kind,
    String registryId,
    Optional<String> defaultKey,
    boolean sync,
    int maximumNumericalId,
    int declaredValueCount,
    List<ValueDocument> values,
    int declaredTagCount,
    List<TagDocument> tags,
    int declaredAliasCount,
    List<AliasDocument> aliases,
    int declaredDataMapCount,
    List<DataMapDocument> dataMaps
  ) {
    /**
     * Convenience form without a default key.
     */
    RegistryDocument(
      final RegistryKind kind,
      final String registryId,
      final boolean sync,
      final int maximumNumericalId,
      final int declaredValueCount,
      final List<ValueDocument> values,
      final int declaredTagCount,
      final List<TagDocument> tags,
      final int declaredAliasCount,
      final List<AliasDocument> aliases,
      final int declaredDataMapCount,
      final List<DataMapDocument> dataMaps
    ) {
      this(
        kind,
        registryId,
        Optional.empty(),
        sync,
        maximumNumericalId,
        declaredValueCount,
        values,
        declaredTagCount,
        tags,
        declaredAliasCount,
        aliases,
        declaredDataMapCount,
        dataMaps
      );
    }

    /**
     * Child lists are copied into immutable lists, which rejects null elements, while null lists
     * and a null default-key Optional are kept for validate to report as TRUNCATED_SOURCE.
     */
    RegistryDocument {
      final Optional<String> defaultRoot = defaultKey == null ? null : defaultKey;
      final List<ValueDocument> valueSnapshot = values == null
        ? null
        : List.copyOf(values);
      final List<TagDocument> tagSnapshot = tags == null
        ? null
        : List.copyOf(tags);
      final List<AliasDocument> aliasSnapshot = aliases == null
        ? null
        : List.copyOf(aliases);
      final List<DataMapDocument> dataMapSnapshot = dataMaps == null
        ? null
        : List.copyOf(dataMaps);
      defaultKey = defaultRoot;
      values = valueSnapshot;
      tags = tagSnapshot;
      aliases = aliasSnapshot;
      dataMaps = dataMapSnapshot;
    }
  }

  /**
   * Result of promotion: the captured document, its canonical evidence, the implementation mod ids
   * its static values need and the capture totals; compile verifies it later through
   * verifyImmutableDocument.
   */
  static final class PromotedSource {
    private final SnapshotDocument document;
    private final CanonicalEvidence capturedCanonical;
    private final Set<String> requiredImplementationModIds;
    private final long captureLogicalWorkUnits;
    private final long captureModeledOwnedPeakBytes;

    private PromotedSource(final Candidate candidate) {
      document = Objects.requireNonNull(candidate.document(), "immutable registry document");
      capturedCanonical = Objects.requireNonNull(
        candidate.canonicalEvidence(),
        "captured canonical evidence"
      );
      // Derived once here; throws IllegalArgumentException for a static value without a parseable
      // stable id.
      requiredImplementationModIds = requiredImplementationModIdsForContract(document);
      captureLogicalWorkUnits = candidate.logicalWorkUnits();
      captureModeledOwnedPeakBytes = candidate.modeledOwnedPeakBytes();
    }

    String semanticRoot() {
      return capturedCanonical.semanticRoot();
    }

    Set<String> requiredImplementationModIds() {
      return requiredImplementationModIds;
    }

    // Re-canonicalizes the held document and checks it still matches the captured evidence.
    private Candidate verifyImmutableDocument() throws StructuralFailure, UnknownFailure {
      // Re-canonicalization uses fresh ops with the document limits, independent of the capture.
      final CanonicalResult verifiedCanonical = canonicalizeForContract(document);
      if (verifiedCanonical instanceof CanonicalInvalid invalid) {
        throw new StructuralFailure(invalid.reason(), invalid.detail());
      }
      if (verifiedCanonical instanceof CanonicalResourceUnknown unknown) {
        throw UnknownFailure.source(unknown.reason(), unknown.detail());
      }
      final CanonicalEvidence verifiedEvidence = verifiedCanonical.evidence().orElseThrow();
      // The new hash and every count must match those recorded at promotion, otherwise
      // CAPTURE_DRIFT.
      if (!capturedCanonical.semanticRoot().equals(verifiedEvidence.semanticRoot())
        || capturedCanonical.registryCount() != verifiedEvidence.registryCount()
        || capturedCanonical.valueCount() != verifiedEvidence.valueCount()
        || capturedCanonical.tagCount() != verifiedEvidence.tagCount()
        || capturedCanonical.tagMemberCount() != verifiedEvidence.tagMemberCount()
        || capturedCanonical.aliasCount() != verifiedEvidence.aliasCount()
        || capturedCanonical.dataMapTypeCount() != verifiedEvidence.dataMapTypeCount()
        || capturedCanonical.dataMapValueCount() != verifiedEvidence.dataMapValueCount()
        || capturedCanonical.referencedRegistryCount()
        != verifiedEvidence.referencedRegistryCount()) {
        throw new StructuralFailure(
          Reason.CAPTURE_DRIFT,
          "immutable registry document does not match its promoted semantic root"
        );
      }
      // Totals add verification's usage to the capture totals; a capture peak of 10,000,000 and a
      // verification peak of 3,000,000 give 13,000,000, checked against 134,217,728.
      final long logicalWorkUnits = Math.addExact(
        captureLogicalWorkUnits,
        verifiedEvidence.metrics().logicalWorkUnits()
      );
      final long modeledOwnedPeakBytes = Math.max(
        captureModeledOwnedPeakBytes,
        Math.addExact(
          captureModeledOwnedPeakBytes,
          verifiedEvidence.metrics().modeledOwnedPeakBytes()
        )
      );
      if (budgetForContract(
        modeledOwnedPeakBytes,
        logicalWorkUnits,
        MAX_MODELED_OWNED_PEAK_BYTES,
        MAX_LOGICAL_WORK_UNITS
      ) != BudgetStatus.ACCEPTED) {
        throw UnknownFailure.source(
          Reason.CAPTURE_LIMIT_EXHAUSTED,
          "immutable registry verification exhausted fixed limits"
        );
      }
      // The returned candidate carries the verified evidence and the combined totals that the
      // capability and receipt record.
      return new Candidate(
        document,
        verifiedEvidence,
        logicalWorkUnits,
        modeledOwnedPeakBytes
      );
    }
  }

  /**
   * Published summary of one capture: counts, totals, generation ordinals and roots, and a
   * receiptRoot hashing all of them together with the capability root.
   */
  static final class Receipt {
    private final int formatVersion;
    private final int registryCount;
    private final int valueCount;
    private final int tagCount;
    private final int tagMemberCount;
    private final int aliasCount;
    private final int dataMapTypeCount;
    private final int dataMapValueCount;
    private final int referencedRegistryCount;
    private final long logicalWorkUnits;
    private final long modeledOwnedPeakBytes;
    private final long sessionOrdinal;
    private final long loadGeneration;
    private final long reloadAttemptOrdinal;
    private final String generationRoot;
    private final String capabilityRoot;
    private final String receiptRoot;

    private Receipt(
      final int receiptFormatVersion,
      final int declaredRegistryCount,
      final int declaredValueCount,
      final int declaredTagCount,
      final int declaredTagMemberCount,
      final int declaredAliasCount,
      final int declaredDataMapTypeCount,
      final int declaredDataMapValueCount,
      final int declaredReferencedRegistryCount,
      final long declaredLogicalWorkUnits,
      final long declaredModeledOwnedPeakBytes,
      final long declaredSessionOrdinal,
      final long declaredLoadGeneration,
      final long declaredReloadAttemptOrdinal,
      final String declaredGenerationRoot,
      final String declaredCapabilityRoot,
      final String declaredReceiptRoot
    ) {
      formatVersion = receiptFormatVersion;
      // Counts must be non-negative, totals within 134,217,728 and ordinals at least 1; the three
      // roots are then checked by requireSha256.
      if (receiptFormatVersion != RECEIPT_FORMAT_VERSION
        || declaredRegistryCount < 0
        || declaredValueCount < 0
        || declaredTagCount < 0
        || declaredTagMemberCount < 0
        || declaredAliasCount < 0
        || declaredDataMapTypeCount < 0
        || declaredDataMapValueCount < 0
        || declaredReferencedRegistryCount < 0
        || declaredLogicalWorkUnits < 0L
        || declaredLogicalWorkUnits > MAX_LOGICAL_WORK_UNITS
        || declaredModeledOwnedPeakBytes < 0L
        || declaredModeledOwnedPeakBytes > MAX_MODELED_OWNED_PEAK_BYTES
        || declaredSessionOrdinal < 1L
        || declaredLoadGeneration < 1L
        || declaredReloadAttemptOrdinal < 1L) {
        throw new IllegalArgumentException("registry receipt is invalid");
      }
      registryCount = declaredRegistryCount;
      valueCount = declaredValueCount;
      tagCount = declaredTagCount;
      tagMemberCount = declaredTagMemberCount;
      aliasCount = declaredAliasCount;
      dataMapTypeCount = declaredDataMapTypeCount;
      dataMapValueCount = declaredDataMapValueCount;
      referencedRegistryCount = declaredReferencedRegistryCount;
      logicalWorkUnits = declaredLogicalWorkUnits;
      modeledOwnedPeakBytes = declaredModeledOwnedPeakBytes;
      sessionOrdinal = declaredSessionOrdinal;
      loadGeneration = declaredLoadGeneration;
      reloadAttemptOrdinal = declaredReloadAttemptOrdinal;
      generationRoot = requireSha256(declaredGenerationRoot);
      capabilityRoot = requireSha256(declaredCapabilityRoot);
      receiptRoot = requireSha256(declaredReceiptRoot);
    }

    /**
     * receiptRoot hashes the token, capability root, all eight counts, both totals, the three
     * ordinals and the generation root, NUL-separated; the capability root already binds the
     * semantic and pack-lock roots, so those are covered as well.
     */
    private static Receipt issue(
      final V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,
      final Candidate candidate,
      final Capability capability
    ) {
      final CanonicalEvidence canonicalEvidence = candidate.canonicalEvidence();
      final String receiptRoot = sha256Text(
        RECEIPT_VERB_TOKEN + '\0'
          + capability.capabilityRoot() + '\0'
          + canonicalEvidence.registryCount() + '\0'
          + canonicalEvidence.valueCount() + '\0'
          + canonicalEvidence.tagCount() + '\0'
          + canonicalEvidence.tagMemberCount() + '\0'
          + canonicalEvidence.aliasCount() + '\0'
          + canonicalEvidence.dataMapTypeCount() + '\0'
          + canonicalEvidence.dataMapValueCount() + '\0'
          + canonicalEvidence.referencedRegistryCount() + '\0'
          + candidate.logicalWorkUnits() + '\0'
          + candidate.modeledOwnedPeakBytes() + '\0'
          + port.sessionOrdinal() + '\0'
          + port.loadGeneration() + '\0'
          + port.reloadAttemptOrdinal() + '\0'
          + port.generationRoot()
      );
      return new Receipt(
        RECEIPT_FORMAT_VERSION,
        canonicalEvidence.registryCount(),
        canonicalEvidence.valueCount(),
        canonicalEvidence.tagCount(),
        canonicalEvidence.tagMemberCount(),
        canonicalEvidence.aliasCount(),
        canonicalEvidence.dataMapTypeCount(),
        canonicalEvidence.dataMapValueCount(),
        canonicalEvidence.referencedRegistryCount(),
        candidate.logicalWorkUnits(),
        candidate.modeledOwnedPeakBytes(),
        port.sessionOrdinal(),
        port.loadGeneration(),
        port.reloadAttemptOrdinal(),
        port.generationRoot(),
        capability.capabilityRoot(),
        receiptRoot
      );
    }

    String receiptRoot() {
      return receiptRoot;
    }

    int formatVersion() {
      return formatVersion;
    }

    int registryCount() {
      return registryCount;
    }

    int valueCount() {
      return valueCount;
    }

    int tagCount() {
      return tagCount;
    }

    int tagMemberCount() {
      return tagMemberCount;
    }

    int aliasCount() {
      return aliasCount;
    }

    int dataMapTypeCount() {
      return dataMapTypeCount;
    }

    int dataMapValueCount() {
      return dataMapValueCount;
    }

    int referencedRegistryCount() {
      return referencedRegistryCount;
    }

    long logicalWorkUnits() {
      return logicalWorkUnits;
    }

    long modeledOwnedPeakBytes() {
      return modeledOwnedPeakBytes;
    }

    long sessionOrdinal() {
      return sessionOrdinal;
    }

    long loadGeneration() {
      return loadGeneration;
    }

    long reloadAttemptOrdinal() {
      return reloadAttemptOrdinal;
    }

    String generationRoot() {
      return generationRoot;
    }

    String capabilityRoot() {
      return capabilityRoot;
    }
  }

    /**
     * Read-only queries over the snapshot document. Each call scans the registry list and uses the
     * first registry with a matching id; null or unknown ids give empty results.
     */
    static final class SemanticView {
        private final SnapshotDocument document;
        private SemanticView(SnapshotDocument document) {
            this.document = Objects.requireNonNull(document, "immutable registry document");
        }
        boolean containsRegistry(String registryId) { return registry(registryId).isPresent(); }
        /**
         * Returns the codec root of the first value with the given stable id.
         */
        Optional<String> valueRoot(String registryId, String valueId) {
            return valueId == null ? Optional.empty()
                    : registry(registryId).flatMap(document -> document.values().stream()
                            .filter(value -> valueId.equals(value.stableId())).map(ValueDocument::codecRoot).findFirst());
        }
        Set<String> valueIds(String registryId) {
            return registry(registryId).map(document -> document.values().stream().map(ValueDocument::stableId)
                    .collect(Collectors.toUnmodifiableSet())).orElseGet(Set::of);
        }
        /**
         * Collectors.toUnmodifiableMap throws on a duplicate stable id, which validation rejects
         * for documents that reach a view.
         */
        Map<String, String> implementationClasses(String registryId) {
            return registry(registryId).map(document -> document.values().stream().collect(Collectors
                    .toUnmodifiableMap(ValueDocument::stableId, ValueDocument::implementationClassName))).orElseGet(Map::of);
        }
        private Optional<RegistryDocument> registry(String registryId) {
            return registryId == null ? Optional.empty() : document.registries().stream()
                    .filter(document -> registryId.equals(document.registryId())).findFirst();
        }
    }

    /**
     * Live objects and captured facts for one registry, replayed by validateExact. The value,
     * numerical-id and effective-identity lists are copied and are index-aligned with the
     * document's values.
     */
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
            // Size, sync flag, maximum numerical id and default key must be unchanged.
            if (registry.size() != keys.size() || Bruecke2.doesSync(registry) != document.sync()
                    || Bruecke2.maxId(registry) != document.maximumNumericalId()
                    || (registry instanceof DefaultedRegistry && currentDefaultKey(registry).isEmpty())
                    || !currentDefaultKey(registry).equals(document.defaultKey())) {
                throw drift("registry size or configuration changed during capture");
            }

            // One work unit per key, then a full re-encode of every value.
            compilation.budget.chargeWorkBeforeOperations(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                ResourceKey key = keys.get(i);
                Object value = registry.getValue(key);
                // Same value object and same numerical id at each index, compared by reference and
                // by int value.
                if (value != valueIdentities.get(i) || registry.getId(value) != numericalIds.get(i).intValue()) {
                    throw drift("registry identity or numerical ID changed during capture");
                }
                ValueDocument valueDocument = (ValueDocument) document.values().get(i);
                // Re-encoded with the same limit selection as at capture, so the roots are
                // comparable.
                String liveRoot = compilation.encodeRootUnchecked(elementCodec, value, document.registryId(),
                        key.identifier().toString());
                if (!liveRoot.equals(valueDocument.codecRoot())) {
                    throw drift("registry codec value changed during capture");
                }
                // The effective root is recomputed; its source object must be the same and its
                // hash equal.
                EffectiveObservation effective = compilation.effectiveRootUnchecked(registry.key(), value);
                if (effective.identity() != effectiveIdentities.get(i)
                        || !effective.root().equals(valueDocument.effectiveModifierRoot())) {
                    throw drift("effective biome/structure modifier changed during capture");
                }
            }

            compilation.budget.chargeSortBeforeOperation(tags.size());
            // Live tags are sorted by location as at capture, then compared pairwise by index.
            Stream<HolderSet.Named<?>> liveTags = registry.getTags();
            if (liveTags == null) {
                throw drift("resolved tags became unavailable during capture");
            }
            List<HolderSet.Named<?>> sortedTags;
            try (Stream<HolderSet.Named<?>> stream = liveTags) {
                sortedTags = stream.sorted(Comparator.comparing(named -> named.key().location())).toList();
            } catch (IllegalStateException e) {
                throw drift("resolved tags became unavailable during capture");
            }
            if (sortedTags.size() != tags.size()) {
                throw drift("resolved tag set changed during capture");
            }
            compilation.budget.chargeWorkBeforeOperations(sortedTags.size());
            for (int i = 0; i < tags.size(); i++) {
                TagObservation tag = tags.get(i);
                compilation.budget.chargeWorkBeforeOperations(tag.exactHolders().size());
                tag.validateExact(sortedTags.get(i));
            }

            // Recaptures the aliases and compares their documents, journal revision and mutation
            // ordinal.
            AliasCapture capture = compilation.captureAliases(registry, keys);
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
            // Both the captured and the live type maps must have exactly one entry per captured
            // data map.
            if (exactDataMapTypes.size() != dataMaps.size() || liveTypes.size() != dataMaps.size()) {
                throw drift("registered data-map type set changed during capture");
            }
            for (DataMapObservation dataMap : dataMaps) {
                compilation.budget.chargeWorkBeforeOperation();
                Identifier typeId = Identifier.tryParse(dataMap.document.typeId());
                // Each type must be the same object in the captured map and in the live table
                // before its values are replayed.
                if (typeId == null || exactDataMapTypes.get(typeId) != dataMap.type
                        || liveTypes.get(typeId) != dataMap.type) {
                    throw drift("registered data-map type identity changed during capture");
                }
                dataMap.validateExact(compilation);
            }
        }
    }

}
