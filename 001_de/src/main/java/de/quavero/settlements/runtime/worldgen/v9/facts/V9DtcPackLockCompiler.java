/*
 * Builds a content-addressed pack lock: validated platform versions, component versions, a fixed
 * revision vector, config and datapack roots, one root per catalog family and per-artifact
 * bindings are rendered as sorted newline-joined text and hashed with SHA-256. captureForPromotion
 * is the production path. It scans the loader's mod files, hashes each relevant file with
 * observeArtifactForContract, filters them through selectRelevantForContract, gathers catalog
 * roots from the staged epoch, then passes a CanonicalInput to canonicalizeForContract and wraps
 * the ready evidence in a DtcPackLock. Most failures come back as a status and reason rather than
 * an exception: INVALID for rejected input, RESOURCE_UNKNOWN for exceeded limits, overflow, I/O or
 * loader trouble.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.loading.FMLLoader;
import de.calsator.neofab.fml.loading.VersionInfo;
import de.calsator.neofab.neoforgespi.language.IModFileInfo;
import de.calsator.neofab.neoforgespi.language.IModInfo;
import de.calsator.neofab.neoforgespi.locating.IModFile;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class V9DtcPackLockCompiler {
    /**
     * Written into the canonical text as "format=2", so changing it changes every pack-lock root
     * computed afterwards.
     */
    static final int FORMAT_VERSION = 2;

    /**
     * Hard caps that caller-supplied limits can only lower: canonicalizeForContract and
     * observeArtifactForContract each take the minimum of the caller value and these constants.
     */
    static final long HARD_MAX_MODELED_OWNED_PEAK_BYTES = 128L * 1024L * 1024L;
    /**
     * Shared work ceiling; captureForPromotion also checks the sum of scanning work and
     * canonicalization work against it.
     */
    static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576L;
    /**
     * Per-file cap of 128 MiB, applied both when hashing a file and when validating a declared
     * byte count.
     */
    static final long HARD_MAX_ARTIFACT_BYTES = 128L * 1024L * 1024L;
    /**
     * Combined cap of 512 MiB across all relevant artifacts, enforced during discovery and again
     * in validate.
     */
    static final long HARD_MAX_TOTAL_ARTIFACT_BYTES = 512L * 1024L * 1024L;
    /**
     * Bounds artifact lists and also the size of the required implementation mod ID set.
     */
    static final int HARD_MAX_ARTIFACTS = 64;
    static final int HARD_MAX_MODS_PER_ARTIFACT = 64;
    /**
     * Upper bound on the UTF-8 byte length of any text checked by requireText, so 256 ASCII
     * characters pass but fewer multi-byte characters do.
     */
    static final int HARD_MAX_TEXT_BYTES = 256;

    /**
     * Read chunk size for hashing; it is also the unit of artifact work accounting and the main
     * term of an observation's modeled peak.
     */
    private static final int IO_BUFFER_BYTES = 64 * 1024;
    /**
     * Lowercase hex only, exactly 64 characters; an uppercase digest is rejected everywhere this
     * pattern is used.
     */
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    /**
     * Lowercase letters, digits, underscore, dot and hyphen; no colon, '=' or whitespace, which
     * keeps IDs from breaking the "key=value" canonical lines.
     */
    private static final String ID_PATTERN = "[a-z0-9_.-]+";
    /**
     * A namespace, a colon, then a path that may also contain slashes; only the planner ID is
     * checked against it.
     */
    private static final String RESOURCE_ID_PATTERN = "[a-z0-9_.-]+:[a-z0-9_./-]+";
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Both must appear as artifact IDs in validated input, and discovery prefers them when naming
     * a file that declares several relevant mods.
     */
    private static final Set<String> REQUIRED_ARTIFACT_IDS = Set.of("b7_core", "b7_settlements");
    /**
     * Mod IDs whose files are always captured; callers may add required implementation mod IDs on
     * top of these.
     */
    private static final Set<String> RELEVANT_MOD_IDS = Set.of(
            "b7_core",
            "b7_settlements",
            "horror_element_mod",
            "survival_instinct"
    );
    /**
     * Tagged digest used as the relevant config root by captureForPromotion; the NUL separators
     * keep the tag, format marker and body from running together.
     */
    static final String EMPTY_RELEVANT_CONFIG_ROOT = sha256Text(
            "DTC-V9-RELEVANT-CONFIG\0FORMAT-1\0EMPTY"
    );

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private V9DtcPackLockCompiler() {
    }

    enum Status {
        READY,
        RESOURCE_UNKNOWN,
        INVALID
    }

    /**
     * NONE is returned only alongside READY; every other reason accompanies RESOURCE_UNKNOWN or
     * INVALID.
     */
    enum Reason {
        NONE,
        MALFORMED_INPUT,
        MISSING_REQUIRED_ARTIFACT,
        DUPLICATE_ARTIFACT,
        DUPLICATE_MOD_ID,
        MISSING_CATALOG_ROOT,
        DUPLICATE_CATALOG_ROOT,
        ARTIFACT_INPUT_LIMIT,
        ARTIFACT_SOURCE_UNAVAILABLE,
        ARTIFACT_DRIFT,
        MEMORY_LIMIT,
        WORK_LIMIT,
        ARITHMETIC_OVERFLOW,
        SOURCE_UNAVAILABLE
    }

    /**
     * Zero is accepted, but a zero peak limit fails every canonicalization because the modeled
     * peak is never below 5,120 bytes.
     */
    record Limits(long maximumModeledOwnedPeakBytes, long maximumLogicalWorkUnits) {
        Limits {
            if (maximumModeledOwnedPeakBytes < 0L || maximumLogicalWorkUnits < 0L) {
                throw new IllegalArgumentException("pack-lock limits must be nonnegative");
            }
        }

        /**
         * Used by captureForPromotion so production runs exactly at the hard caps.
         */
        static Limits hard() {
            return new Limits(HARD_MAX_MODELED_OWNED_PEAK_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
        }
    }

    /**
     * Each string must later pass requireText and javaFeatureVersion must be at least 1, or
     * validate rejects the input as MALFORMED_INPUT.
     */
    record PlatformVersions(
            String minecraftVersion,
            String neoForgeVersion,
            String fmlVersion,
            int javaFeatureVersion
    ) {
    }

    /**
     * plannerId must have namespace:path form; the two version strings only need to be printable
     * text.
     */
    record ComponentVersions(String runtimeVersion, String plannerId, String coreVersion) {
    }

    record RevisionVector(
            int generatorVersion,
            int planningSnapshotVersion,
            int ruleRevision,
            int worldFinalSchemaVersion,
            int terrainIndexVersion,
            int siteCertificateVersion,
            int envelopeCertificateVersion,
            int templateVersion,
            int gatewayVersion,
            int roadVersion,
            int validatorVersion,
            String settingsHash
    ) {
        /**
         * Zero or a negative value counts as missing, as does a settings hash that is not 64
         * lowercase hex characters.
         */
        boolean allRequiredFieldsPresent() {
            return generatorVersion > 0
                    && planningSnapshotVersion > 0
                    && ruleRevision > 0
                    && worldFinalSchemaVersion > 0
                    && terrainIndexVersion > 0
                    && siteCertificateVersion > 0
                    && envelopeCertificateVersion > 0
                    && templateVersion > 0
                    && gatewayVersion > 0
                    && roadVersion > 0
                    && validatorVersion > 0
                    && settingsHash != null
                    && settingsHash.matches(SHA256_PATTERN);
        }
    }

    /**
     * validate requires the stable IDs to equal the set of catalog family stable IDs exactly, each
     * once.
     */
    record RootBinding(String stableId, String sha256) {
    }

    record ModBinding(String modId, String version) {
    }

    /**
     * Stores an unmodifiable copy of the mods; a null list becomes empty, which validate then
     * rejects because every artifact needs at least one mod.
     */
    record ArtifactBinding(String artifactId, long byteCount, String sha256, List<ModBinding> mods) {
        ArtifactBinding {
            mods = mods == null ? List.of() : List.copyOf(mods);
        }
    }

    /**
     * Same shape as ArtifactBinding but built during discovery, before selectRelevantForContract
     * filters and sorts the mods.
     */
    record DiscoveredArtifact(String artifactId, long byteCount, String sha256, List<ModBinding> mods) {
        DiscoveredArtifact {
            mods = mods == null ? List.of() : List.copyOf(mods);
        }
    }

    /**
     * Raw input to canonicalizeForContract; ordering and uniqueness are only established later by
     * validate.
     */
    record CanonicalInput(
            PlatformVersions platform,
            ComponentVersions components,
            RevisionVector revisions,
            String relevantConfigRoot,
            String effectiveDatapackRoot,
            List<RootBinding> catalogRoots,
            List<ArtifactBinding> artifacts
    ) {
        /**
         * A null platform, components or revisions throws NullPointerException at construction,
         * before canonicalizeForContract runs; null lists become empty and are rejected later by
         * validation.
         */
        CanonicalInput {
            platform = Objects.requireNonNull(platform, "platform versions");
            components = Objects.requireNonNull(components, "component versions");
            revisions = Objects.requireNonNull(revisions, "revision vector");
            catalogRoots = catalogRoots == null ? List.of() : List.copyOf(catalogRoots);
            artifacts = artifacts == null ? List.of() : List.copyOf(artifacts);
        }
    }

    /**
     * On READY this carries the file size, its lowercase hex digest, a semantic text and a tagged
     * content root; unknown() zeroes all numbers and stores the detail message in
     * semanticIdentity.
     */
    record ArtifactObservation(
            Status status,
            Reason reason,
            long byteCount,
            String sha256,
            String semanticIdentity,
            Optional<String> contentRoot,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes
    ) {
        ArtifactObservation {
            // Normalizes null to empty so callers can always call Optional methods on it.
            contentRoot = contentRoot == null ? Optional.empty() : contentRoot;
        }

        /**
         * Always reports RESOURCE_UNKNOWN, even for a malformed request; only the reason tells the
         * cases apart.
         */
        private static ArtifactObservation unknown(Reason reason, String detail) {
            return new ArtifactObservation(
                    Status.RESOURCE_UNKNOWN,
                    reason,
                    0L,
                    "",
                    detail,
                    Optional.empty(),
                    0L,
                    0L
            );
        }
    }

    /**
     * Output of a successful canonicalization: the exact hashed bytes, their digest and the
     * modeled costs.
     */
    static final class CanonicalEvidence {
        private final byte[] canonicalBytes;
        private final String packLockRoot;
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;

        private CanonicalEvidence(
                byte[] canonicalBytes,
                String packLockRoot,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes
        ) {
            // Cloned on the way in and again on the way out, so no holder can alter the bytes
            // behind packLockRoot.
            this.canonicalBytes = canonicalBytes.clone();
            this.packLockRoot = requireSha256(packLockRoot, "pack-lock root");
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledOwnedPeakBytes = modeledOwnedPeakBytes;
        }

        byte[] canonicalBytes() {
            return canonicalBytes.clone();
        }

        String packLockRoot() {
            return packLockRoot;
        }

        long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        long modeledOwnedPeakBytes() {
            return modeledOwnedPeakBytes;
        }
    }

    /**
     * Sealed so callers can branch with instanceof over exactly three variants; evidence() is
     * declared Object, the ready variant narrows it to CanonicalEvidence and the others return
     * Optional.empty().
     */
    sealed interface CanonicalResult
            permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        Status status();

        Reason reason();

        Object evidence();

        String detail();
    }

    /**
     * Built only by canonicalizeForContract after validation and both limit checks pass.
     */
    static final class CanonicalReady implements CanonicalResult {
        private final CanonicalEvidence evidence;

        private CanonicalReady(CanonicalEvidence evidence) {
            this.evidence = evidence;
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
        public CanonicalEvidence evidence() {
            return evidence;
        }

        @Override
        public String detail() {
            return "ready";
        }
    }

    /**
     * Used for exceeded limits, arithmetic overflow and unexpected runtime failures during
     * canonicalization.
     */
    private static final class CanonicalResourceUnknown implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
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
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Used when validate throws InvalidInput or the caller passes null input or limits.
     */
    private static final class CanonicalInvalid implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalInvalid(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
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
        public Optional<CanonicalEvidence> evidence() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * packLock() is present only on the READY variant.
     */
    sealed interface ProductionResult
            permits ProductionReady, ProductionResourceUnknown, ProductionInvalid {
        Status status();

        Reason reason();

        Optional<DtcPackLock> packLock();

        String detail();
    }

    /**
     * Wraps a fully built lock; reason is always NONE.
     */
    private static final class ProductionReady implements ProductionResult {
        private final DtcPackLock packLock;

        private ProductionReady(DtcPackLock packLock) {
            this.packLock = packLock;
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
        public Optional<DtcPackLock> packLock() {
            return Optional.of(packLock);
        }

        @Override
        public String detail() {
            return "ready";
        }
    }

    /**
     * Carries a failure reason from limits, overflow or an unavailable loader or file.
     */
    private static final class ProductionResourceUnknown implements ProductionResult {
        private final Reason reason;
        private final String detail;

        private ProductionResourceUnknown(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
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
        public Optional<DtcPackLock> packLock() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /**
     * Carries a reason from rejected input, such as a missing catalog family or required mod.
     */
    private static final class ProductionInvalid implements ProductionResult {
        private final Reason reason;
        private final String detail;

        private ProductionInvalid(Reason reason, String detail) {
            this.reason = reason;
            this.detail = detail;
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
        public Optional<DtcPackLock> packLock() {
            return Optional.empty();
        }

        @Override
        public String detail() {
            return detail;
        }
    }

    /** Registry-bound production pack identity; exposes only immutable handles and primitive evidence. */
    static final class DtcPackLock {
        /**
         * The five roots are checked as 64-character lowercase hex in the constructor; a malformed
         * epoch hash there throws InvalidInput, which captureForPromotion reports as INVALID with
         * MALFORMED_INPUT.
         */
        private final String packLockRoot;
        private final String effectiveDatapackRoot;
        private final String epochHash;
        private final String catalogHash;
        private final String sourceCatalogHash;
        /**
         * Unmodifiable copy, so artifacts() can return it without cloning.
         */
        private final List<ArtifactBinding> artifacts;
        /**
         * Cloned in the constructor and in canonicalBytes(), so the stored bytes always match
         * packLockRoot.
         */
        private final byte[] canonicalBytes;
        /**
         * Totals combining artifact scanning and canonicalization, as computed in
         * captureForPromotion.
         */
        private final long logicalWorkUnits;
        private final long modeledOwnedPeakBytes;

        private DtcPackLock(
                String packLockRoot,
                String effectiveDatapackRoot,
                String epochHash,
                String catalogHash,
                String sourceCatalogHash,
                List<ArtifactBinding> artifacts,
                byte[] canonicalBytes,
                long logicalWorkUnits,
                long modeledOwnedPeakBytes
        ) {
            this.packLockRoot = requireSha256(packLockRoot, "pack-lock root");
            this.effectiveDatapackRoot = requireSha256(effectiveDatapackRoot, "effective datapack root");
            this.epochHash = requireSha256(epochHash, "epoch hash");
            this.catalogHash = requireSha256(catalogHash, "catalog hash");
            this.sourceCatalogHash = requireSha256(sourceCatalogHash, "source catalog hash");
            this.artifacts = List.copyOf(artifacts);
            this.canonicalBytes = canonicalBytes.clone();
            this.logicalWorkUnits = logicalWorkUnits;
            this.modeledOwnedPeakBytes = modeledOwnedPeakBytes;
        }

        String packLockRoot() {
            return packLockRoot;
        }

        String effectiveDatapackRoot() {
            return effectiveDatapackRoot;
        }

        String epochHash() {
            return epochHash;
        }

        String catalogHash() {
            return catalogHash;
        }

        String sourceCatalogHash() {
            return sourceCatalogHash;
        }

        List<ArtifactBinding> artifacts() {
            return artifacts;
        }

        byte[] canonicalBytes() {
            return canonicalBytes.clone();
        }

        long logicalWorkUnits() {
            return logicalWorkUnits;
        }

        long modeledOwnedPeakBytes() {
            return modeledOwnedPeakBytes;
        }
    }

    /**
     * Validates and sorts the input, renders canonical lines, measures their encoded size, checks
     * modeled memory and work against the limits, and only then allocates and hashes the bytes.
     */
    static CanonicalResult canonicalizeForContract(CanonicalInput input, Limits limits) {
        if (input == null || limits == null) {
            return new CanonicalInvalid(Reason.MALFORMED_INPUT, "input and limits are required");
        }
        try {
            // Throws InvalidInput on the first rule broken; the returned roots and artifacts are
            // sorted copies.
            ValidatedInput validated = validate(input);
            ArrayList<String> lines = canonicalLines(validated);
            // The byte length is computed before any buffer is built, so limits are enforced
            // without allocating the encoding.
            long encodedBytes = encodedLength(lines);
            // Work is encoded bytes plus line count plus catalog roots plus artifacts; for example
            // 2,000 bytes, 40 lines, 6 roots and 3 artifacts give 2,049 units.
            long work = Math.addExact(encodedBytes, Math.addExact(lines.size(), Math.addExact(
                    validated.catalogRoots().size(), validated.artifacts().size())));
            // Peak is modeled as 3 times the encoded bytes plus 5,120; for 2,000 encoded bytes
            // that is 4,096 + 4,000 + 2,000 + 1,024 = 11,120.
            long retained = Math.addExact(4_096L, Math.multiplyExact(encodedBytes, 2L));
            long peak = Math.addExact(retained, Math.addExact(encodedBytes, 1_024L));
            // The minimum means caller limits can only tighten the hard caps, never raise them.
            long effectivePeakLimit = Math.min(limits.maximumModeledOwnedPeakBytes(), HARD_MAX_MODELED_OWNED_PEAK_BYTES);
            long effectiveWorkLimit = Math.min(limits.maximumLogicalWorkUnits(), HARD_MAX_LOGICAL_WORK_UNITS);
            // Memory is checked first, so when both limits are exceeded the reason is
            // MEMORY_LIMIT.
            if (peak > effectivePeakLimit) {
                return new CanonicalResourceUnknown(Reason.MEMORY_LIMIT,
                        "canonical pack-lock peak exceeds its limit");
            }
            if (work > effectiveWorkLimit) {
                return new CanonicalResourceUnknown(Reason.WORK_LIMIT,
                        "canonical pack-lock work exceeds its limit");
            }
            // encode re-checks that the joined bytes match the preflighted length and throws
            // IllegalStateException if they differ.
            byte[] canonical = encode(lines, Math.toIntExact(encodedBytes));
            CanonicalEvidence evidence = new CanonicalEvidence(
                    canonical, sha256(canonical), work, peak);
            return new CanonicalReady(evidence);
        } catch (InvalidInput invalid) {
            return new CanonicalInvalid(invalid.reason, invalid.getMessage());
        } catch (ArithmeticException arithmetic) {
            return new CanonicalResourceUnknown(Reason.ARITHMETIC_OVERFLOW,
                    "canonical pack-lock arithmetic overflow");
        } catch (RuntimeException unexpected) {
            // Any other runtime failure, including the size-drift check in encode, becomes
            // SOURCE_UNAVAILABLE with its message or, when there is none, the exception class
            // name.
            return new CanonicalResourceUnknown(Reason.SOURCE_UNAVAILABLE,
                    unexpected.getMessage() == null
                            ? unexpected.getClass().getSimpleName()
                            : unexpected.getMessage());
        }
    }

    /**
     * Selects with no extra required implementation mods, so only the fixed relevant mod IDs
     * count.
     */
    static List<ArtifactBinding> selectRelevantForContract(List<DiscoveredArtifact> discovered) {
        return selectRelevantForContract(discovered, Set.of());
    }

    /**
     * Unlike the other entry points, this throws IllegalArgumentException instead of returning a
     * status; callers wrap it accordingly.
     */
    static List<ArtifactBinding> selectRelevantForContract(
            List<DiscoveredArtifact> discovered, Set<String> requiredImplementationModIds) {
        // More than 64 discovered artifacts is rejected outright, as is a null list.
        if (discovered == null || discovered.size() > HARD_MAX_ARTIFACTS) {
            throw new IllegalArgumentException("discovered artifact set is invalid or unbounded");
        }
        if (requiredImplementationModIds == null || requiredImplementationModIds.size() > HARD_MAX_ARTIFACTS) {
            throw new IllegalArgumentException("required implementation mod set is invalid or unbounded");
        }
        HashSet<String> relevantModIds = new HashSet<>(RELEVANT_MOD_IDS);
        for (String required : requiredImplementationModIds) {
            // Each required ID must match ID_PATTERN; a malformed one rejects the whole call.
            if (required == null || !required.matches(ID_PATTERN)) {
                throw new IllegalArgumentException("required implementation mod ID is malformed");
            }
            relevantModIds.add(required);
        }
        ArrayList<ArtifactBinding> selected = new ArrayList<>();
        HashSet<String> selectedModIds = new HashSet<>();
        for (DiscoveredArtifact artifact : discovered) {
            Objects.requireNonNull(artifact, "discovered artifact");
            // Keeps only relevant mods and sorts them by mod ID, so the stored binding does not
            // depend on the order the loader reported them.
            List<ModBinding> relevant = artifact.mods().stream()
                    .filter(mod -> relevantModIds.contains(mod.modId()))
                    .sorted(Comparator.comparing(ModBinding::modId))
                    .toList();
            // An artifact with no relevant mods is dropped entirely rather than kept with an empty
            // list.
            if (relevant.isEmpty()) {
                continue;
            }
            relevant.forEach(mod -> selectedModIds.add(mod.modId()));
            selected.add(new ArtifactBinding(
                    artifact.artifactId(),
                    artifact.byteCount(),
                    artifact.sha256(),
                    relevant
            ));
        }
        // Each required implementation mod ID must be declared by some kept artifact; for example
        // requiring "x_impl" when no artifact declares it throws. The fixed relevant IDs are not
        // required here; validate enforces the two required artifact IDs later.
        if (!selectedModIds.containsAll(requiredImplementationModIds)) {
            throw new IllegalArgumentException("a required static-worldgen implementation artifact is missing");
        }
        // Sorting by artifact ID makes the result independent of discovery order; duplicate IDs
        // are not rejected here but by validate.
        selected.sort(Comparator.comparing(ArtifactBinding::artifactId));
        return List.copyOf(selected);
    }

    /**
     * Hashes one file in fixed-size chunks and confirms it did not change during the read,
     * reporting any problem as RESOURCE_UNKNOWN instead of throwing.
     */
    static ArtifactObservation observeArtifactForContract(
            Path path, long maximumInputBytes, long maximumLogicalWorkUnits) {
        // At least one work unit is required; a zero byte limit is allowed and then only an empty
        // file passes.
        if (path == null
                || maximumInputBytes < 0L
                || maximumLogicalWorkUnits < 1L) {
            return ArtifactObservation.unknown(Reason.MALFORMED_INPUT,
                    "invalid artifact observation request");
        }
        // Caller limits are clamped so they can only tighten the hard caps.
        long effectiveInput = Math.min(maximumInputBytes, HARD_MAX_ARTIFACT_BYTES);
        long effectiveWork = Math.min(maximumLogicalWorkUnits, HARD_MAX_LOGICAL_WORK_UNITS);
        try {
            // With NOFOLLOW_LINKS a symbolic link reports as not a regular file and is rejected
            // below.
            BasicFileAttributes before = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!before.isRegularFile()) {
                return ArtifactObservation.unknown(Reason.ARTIFACT_SOURCE_UNAVAILABLE,
                        "artifact is not one regular non-symbolic file");
            }
            long expected = before.size();
            if (expected < 0L || expected > effectiveInput) {
                return ArtifactObservation.unknown(Reason.ARTIFACT_INPUT_LIMIT,
                        "artifact byte count exceeds its limit");
            }
            // One unit per I/O-buffer read, plus a fixed overhead.
            long requiredWork = Math.addExact(
                    expected,
                    IO_BUFFER_BYTES - 1L
            ) / IO_BUFFER_BYTES;
            // A 200,000-byte file needs four 64 KiB reads (three cover 196,608 bytes), so required
            // work is 4 + 4 = 8; an empty file needs 4.
            requiredWork = Math.addExact(requiredWork, 4L);
            // Work is checked against the limit before the file is opened, so an oversized request
            // reads nothing.
            if (requiredWork > effectiveWork) {
                return ArtifactObservation.unknown(Reason.WORK_LIMIT,
                        "artifact observation work exceeds its limit");
            }
            // A fresh digest and a single buffer reused across every read.
            MessageDigest digest = sha256Digest();
            ByteBuffer buffer = ByteBuffer.allocate(IO_BUFFER_BYTES);
            long consumed = 0L;
            // try-with-resources closes the channel on every return inside the loop as well.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                while (consumed < expected) {
                    buffer.clear();
                    // The limit stops each read at the size recorded before opening; the cast
                    // cannot lose bits because the value is at most 65,536.
                    buffer.limit((int) Math.min(buffer.capacity(), expected - consumed));
                    int read = channel.read(buffer);
                    // End of file before the recorded length means the file shrank after its
                    // attributes were read.
                    if (read < 0) {
                        return ArtifactObservation.unknown(Reason.ARTIFACT_DRIFT,
                                "artifact ended before its bound length");
                    }
                    // A zero-byte read is retried without counting it.
                    if (read == 0) {
                        continue;
                    }
                    consumed = Math.addExact(consumed, read);
                    // buffer.clear() reset the position to 0, so the bytes just read are the first
                    // read bytes of the backing array.
                    digest.update(buffer.array(), 0, read);
                }
                // A one-byte probe after the expected length: anything other than end of file
                // means the file grew.
                buffer.clear();
                buffer.limit(1);
                if (channel.read(buffer) != -1) {
                    return ArtifactObservation.unknown(Reason.ARTIFACT_DRIFT,
                            "artifact grew beyond its bound length");
                }
            }
            // Attributes are read again and compared, so a replacement or touch during hashing is
            // reported as drift.
            BasicFileAttributes after = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!sameFileObservation(before, after)) {
                return ArtifactObservation.unknown(Reason.ARTIFACT_DRIFT,
                        "artifact identity changed during observation");
            }
            // Formatted as lowercase hex, matching SHA256_PATTERN.
            String hash = HEX.formatHex(digest.digest());
            // Semantic text has the form "bytes=<size>\nsha256=<hex>", tying size and digest
            // together.
            String semantic = "bytes=" + expected + "\nsha256=" + hash;
            // Modeled peak is fixed at 65,536 + 1,024 = 66,560 bytes whatever the file size, since
            // only one buffer is held.
            long modeledPeak = Math.addExact(IO_BUFFER_BYTES, 1_024L);
            // The content root is a second digest over a tagged prefix plus the semantic text,
            // distinct from the raw file digest in sha256.
            return new ArtifactObservation(
                    Status.READY,
                    Reason.NONE,
                    expected,
                    hash,
                    semantic,
                    Optional.of(sha256Text("DTC-V9-ARTIFACT\0FORMAT-1\0" + semantic)),
                    requiredWork,
                    modeledPeak
            );
        } catch (ArithmeticException arithmetic) {
            // Overflow can only come from the addExact calls above; it is reported rather than
            // thrown.
            return ArtifactObservation.unknown(Reason.ARITHMETIC_OVERFLOW,
                    "artifact observation arithmetic overflow");
        } catch (IOException | SecurityException unavailable) {
            // I/O and security failures become ARTIFACT_SOURCE_UNAVAILABLE; other runtime
            // exceptions are not caught here and reach the caller.
            return ArtifactObservation.unknown(Reason.ARTIFACT_SOURCE_UNAVAILABLE,
                    unavailable.getMessage() == null
                            ? unavailable.getClass().getSimpleName()
                            : unavailable.getMessage());
        }
    }

    /**
     * Captures the installed production Pack-Lock for one promoted registry
     * source and one staged analysis epoch.
     */
    static ProductionResult captureForPromotion(
            V9EffectiveWorldgenRegistrySnapshotCompiler.PromotedSource promotedSource,
            DtcAnalysisEpochStore.StagedEpoch stagedEpoch) {
        // Null arguments are rejected before any loader or file access.
        if (promotedSource == null || stagedEpoch == null) {
            return new ProductionInvalid(Reason.MALFORMED_INPUT,
                    "promoted registry source and staged epoch are required");
        }
        try {
            // Loader, file or selection problems surface as IllegalStateException or
            // IllegalArgumentException and land in the generic handler below as
            // SOURCE_UNAVAILABLE, including a missing required implementation mod.
            ObservedArtifacts observedArtifacts = discoverInstalledArtifacts(
                    promotedSource.requiredImplementationModIds());
            List<ArtifactBinding> artifacts = observedArtifacts.artifacts();
            Map<DtcCatalogFamily, String> families = stagedEpoch.familyFingerprints();
            // One root per catalog family in enum order; validate re-sorts them by stable ID, so
            // this order does not reach the canonical text.
            ArrayList<RootBinding> roots = new ArrayList<>(DtcCatalogFamily.values().length);
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                String root = families.get(family);
                // A missing family stops capture before canonicalization with
                // MISSING_CATALOG_ROOT.
                if (root == null) {
                    return new ProductionInvalid(Reason.MISSING_CATALOG_ROOT,
                            "staged epoch is missing catalog family " + family.stableId());
                }
                roots.add(new RootBinding(family.stableId(), root));
            }
            // Maps mod ID to version across the selected artifacts; if two artifacts declared the
            // same mod, later puts would overwrite, but validate rejects such input with
            // DUPLICATE_MOD_ID anyway.
            Map<String, String> versions = new HashMap<>();
            for (ArtifactBinding artifact : artifacts) {
                for (ModBinding mod : artifact.mods()) {
                    versions.put(mod.modId(), mod.version());
                }
            }
            // The runtime version comes from the b7_settlements mod and the core version from
            // b7_core; if either is absent requirePresentVersion throws InvalidInput, reported as
            // INVALID with MISSING_REQUIRED_ARTIFACT.
            CanonicalInput input = new CanonicalInput(
                    installedPlatformVersions(),
                    new ComponentVersions(
                            requirePresentVersion(versions, "b7_settlements"),
                            "b7_settlements:city_world_v9_hierarchical_v1",
                            requirePresentVersion(versions, "b7_core")),
                    installedRevisionVectorForContract(),
                    EMPTY_RELEVANT_CONFIG_ROOT,
                    promotedSource.semanticRoot(),
                    roots,
                    artifacts);
            // Production always canonicalizes at the hard limits.
            CanonicalResult result = canonicalizeForContract(input, Limits.hard());
            if (result instanceof CanonicalInvalid invalid) {
                return new ProductionInvalid(invalid.reason(), invalid.detail());
            }
            if (result instanceof CanonicalResourceUnknown unknown) {
                return new ProductionResourceUnknown(unknown.reason(), unknown.detail());
            }
            // Because the result type is sealed and the other two variants returned above, this
            // cast always succeeds.
            CanonicalEvidence evidence = ((CanonicalReady) result).evidence();
            // Work adds up the two phases, while peak takes the larger of them rather than their
            // sum; for example 11,120 and 66,560 give a peak of 66,560.
            long totalWork = Math.addExact(
                    evidence.logicalWorkUnits(), observedArtifacts.logicalWorkUnits());
            long totalPeak = Math.max(
                    evidence.modeledOwnedPeakBytes(), observedArtifacts.modeledOwnedPeakBytes());
            // The combined totals are checked again; when both exceed, the reported reason is
            // WORK_LIMIT.
            if (totalWork > HARD_MAX_LOGICAL_WORK_UNITS
                    || totalPeak > HARD_MAX_MODELED_OWNED_PEAK_BYTES) {
                return new ProductionResourceUnknown(
                        totalWork > HARD_MAX_LOGICAL_WORK_UNITS ? Reason.WORK_LIMIT : Reason.MEMORY_LIMIT,
                        "combined artifact and canonical pack-lock budget is exhausted");
            }
            // The DtcPackLock constructor validates the staged epoch hashes and throws
            // InvalidInput on a malformed one, which the handler below reports as INVALID.
            return new ProductionReady(new DtcPackLock(
                    evidence.packLockRoot(),
                    promotedSource.semanticRoot(),
                    stagedEpoch.epochHash(),
                    stagedEpoch.catalogHash(),
                    stagedEpoch.sourceCatalogHash(),
                    artifacts,
                    evidence.canonicalBytes(),
                    totalWork,
                    totalPeak));
        } catch (InvalidInput invalid) {
            // Must precede the generic handler since InvalidInput is a RuntimeException; an
            // overflow from the addExact above falls to the generic handler instead.
            return new ProductionInvalid(invalid.reason, invalid.getMessage());
        } catch (RuntimeException unavailable) {
            return new ProductionResourceUnknown(Reason.SOURCE_UNAVAILABLE,
                    unavailable.getMessage() == null
                            ? unavailable.getClass().getSimpleName()
                            : unavailable.getMessage());
        }
    }

    /**
     * Walks the loader's mod files in list order, hashes each file that declares a relevant mod,
     * and throws IllegalStateException on any loader, cap or hashing problem.
     */
    private static ObservedArtifacts discoverInstalledArtifacts(Set<String> requiredImplementationModIds) {
        ModList modList = ModList.get();
        if (modList == null) {
            throw new IllegalStateException("loader ModList is unavailable");
        }
        // The required IDs are added unchecked here; selectRelevantForContract validates their
        // format afterwards.
        HashSet<String> relevantModIds = new HashSet<>(RELEVANT_MOD_IDS);
        relevantModIds.addAll(requiredImplementationModIds);
        ArrayList<DiscoveredArtifact> discovered = new ArrayList<>();
        long work = 0L;
        long peak = 0L;
        long totalArtifactBytes = 0L;
        for (IModFileInfo info : modList.getModFiles()) {
            // Each visited mod file costs one unit, relevant or not, and the cap is checked at
            // every step.
            work = Math.addExact(work, 1L);
            if (work > HARD_MAX_LOGICAL_WORK_UNITS) {
                throw new IllegalStateException("loader mod-file scan exceeds its work cap");
            }
            // A null entry in the loader's list throws NullPointerException, which the caller
            // reports as SOURCE_UNAVAILABLE.
            IModFile file = Objects.requireNonNull(info, "loader mod-file info").getFile();
            ArrayList<ModBinding> mods = new ArrayList<>();
            for (IModInfo mod : info.getMods()) {
                if (!relevantModIds.contains(mod.getModId())) {
                    continue;
                }
                // The version is recorded as its string form.
                mods.add(new ModBinding(mod.getModId(), mod.getVersion().toString()));
            }
            if (mods.isEmpty()) {
                continue;
            }
            // Checked before adding, so the 65th relevant file throws rather than being silently
            // dropped.
            if (discovered.size() >= HARD_MAX_ARTIFACTS) {
                throw new IllegalStateException("relevant artifact set exceeds its cap");
            }
            mods.sort(Comparator.comparing(ModBinding::modId));
            // Named after the first required artifact ID among its sorted mods, otherwise its
            // alphabetically first mod; {b7_settlements, survival_instinct} gives
            // "b7_settlements". A file declaring both b7_core and b7_settlements is named b7_core,
            // and validate then reports MISSING_REQUIRED_ARTIFACT for b7_settlements.
            String artifactId = mods.stream()
                    .map(ModBinding::modId)
                    .filter(REQUIRED_ARTIFACT_IDS::contains)
                    .findFirst()
                    .orElse(mods.get(0).modId());
            // Each relevant file is hashed at the hard caps; anything short of READY aborts the
            // whole scan.
            ArtifactObservation observed = observeArtifactForContract(
                    file.getFilePath(), HARD_MAX_ARTIFACT_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
            if (observed.status() != Status.READY) {
                throw new IllegalStateException("unable to content-address relevant artifact "
                        + artifactId + ": " + observed.reason());
            }
            // Running byte total across relevant files, checked after each addition.
            totalArtifactBytes = Math.addExact(totalArtifactBytes, observed.byteCount());
            if (totalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES) {
                throw new IllegalStateException("combined relevant artifact bytes exceed their fixed cap");
            }
            // Observation work accumulates while peak keeps the single largest observation.
            work = Math.addExact(work, observed.logicalWorkUnits());
            peak = Math.max(peak, observed.modeledOwnedPeakBytes());
            discovered.add(new DiscoveredArtifact(
                    artifactId, observed.byteCount(), observed.sha256(), mods));
        }
        // Final selection re-filters and sorts the mods, sorts the artifacts and enforces the
        // required implementation IDs.
        return new ObservedArtifacts(
                selectRelevantForContract(discovered, requiredImplementationModIds), work, peak);
    }

    /**
     * Carries the selected artifacts with the work and peak spent discovering them; negative
     * metrics are rejected at construction.
     */
    private record ObservedArtifacts(
            List<ArtifactBinding> artifacts,
            long logicalWorkUnits,
            long modeledOwnedPeakBytes
    ) {
        private ObservedArtifacts {
            artifacts = List.copyOf(artifacts);
            if (logicalWorkUnits < 0L || modeledOwnedPeakBytes < 0L) {
                throw new IllegalArgumentException("artifact observation metrics are invalid");
            }
        }
    }

    /**
     * Reads platform versions from the running loader; an absent loader, version info or FML
     * package version throws IllegalStateException, which captureForPromotion reports as
     * SOURCE_UNAVAILABLE.
     */
    private static PlatformVersions installedPlatformVersions() {
        FMLLoader loader = FMLLoader.getCurrent();
        if (loader == null) {
            throw new IllegalStateException("FML loader is unavailable");
        }
        VersionInfo versionInfo = loader.getVersionInfo();
        String fmlVersion = Bruecke2.paketVersion(FMLLoader.class.getPackage());
        if (versionInfo == null || fmlVersion == null || fmlVersion.isBlank()) {
            throw new IllegalStateException("loader platform versions are unavailable");
        }
        return new PlatformVersions(
                versionInfo.mcVersion(),
                versionInfo.neoForgeVersion(),
                fmlVersion,
                Runtime.version().feature());
    }

    /**
     * Turns an absent mod version into InvalidInput so the caller can report
     * MISSING_REQUIRED_ARTIFACT.
     */
    private static String requirePresentVersion(Map<String, String> versions, String modId) {
        String version = versions.get(modId);
        if (version == null) {
            throw new InvalidInput(Reason.MISSING_REQUIRED_ARTIFACT,
                    "missing required mod " + modId);
        }

        return version;
    }

    /**
     * Fixed revision values compiled into this class; every integer is positive and the hash
     * matches the pattern, so allRequiredFieldsPresent holds. Changing any value changes the
     * canonical text and therefore every pack-lock root.
     */
    static RevisionVector installedRevisionVectorForContract() {
        return new RevisionVector(
                9,
                2,
                3,
                2,
                1,
                1,
                1,
                1,
                1,
                1,
                1,
                "a8f0e971c02a7ee34093196e47e28e1bc5565e625080df03ecc2b77607b60a51"
        );
    }

    /**
     * Checks run in a fixed order (platform, components, revisions, roots, catalog roots,
     * artifacts), so the first rule broken in that order decides the reported reason.
     */
    private static ValidatedInput validate(CanonicalInput input) {
        requireText(input.platform().minecraftVersion(), "minecraft version", false);
        requireText(input.platform().neoForgeVersion(), "NeoForge version", false);
        requireText(input.platform().fmlVersion(), "FML version", false);
        if (input.platform().javaFeatureVersion() < 1) {
            throw new InvalidInput(Reason.MALFORMED_INPUT, "Java feature version is invalid");
        }
        requireText(input.components().runtimeVersion(), "runtime version", false);
        // The planner ID alone must also have resource-ID form.
        requireText(input.components().plannerId(), "planner id", true);
        requireText(input.components().coreVersion(), "DTC core version", false);
        if (!input.revisions().allRequiredFieldsPresent()) {
            throw new InvalidInput(Reason.MALFORMED_INPUT, "revision vector is incomplete");
        }
        requireSha256(input.relevantConfigRoot(), "relevant config root");
        requireSha256(input.effectiveDatapackRoot(), "effective datapack root");

        // Roots are sorted by stable ID before checking, so the canonical order does not depend on
        // input order.
        ArrayList<RootBinding> roots = new ArrayList<>(input.catalogRoots());
        roots.sort(Comparator.comparing(RootBinding::stableId));
        Set<String> expectedFamilies = Arrays.stream(DtcCatalogFamily.values())
                .map(DtcCatalogFamily::stableId).collect(Collectors.toSet());
        Set<String> observedFamilies = new HashSet<>();
        for (RootBinding root : roots) {
            // Set.add returns false on a repeated stable ID, which is reported as
            // DUPLICATE_CATALOG_ROOT.
            if (root == null || !observedFamilies.add(root.stableId())) {
                throw new InvalidInput(Reason.DUPLICATE_CATALOG_ROOT,
                        "catalog roots contain null or duplicate entries");
            }
            requireId(root.stableId(), "catalog family stable id");
            requireSha256(root.sha256(), "catalog family root");
        }
        // Exact set equality: a missing family or an unknown extra one both yield
        // MISSING_CATALOG_ROOT.
        if (!observedFamilies.equals(expectedFamilies)) {
            throw new InvalidInput(Reason.MISSING_CATALOG_ROOT,
                    "catalog root set is incomplete or contains an unknown family");
        }

        // The count is checked before sorting so an oversized list is rejected without further
        // work.
        if (input.artifacts().size() > HARD_MAX_ARTIFACTS) {
            throw new InvalidInput(Reason.MALFORMED_INPUT, "artifact set exceeds its cap");
        }
        ArrayList<ArtifactBinding> artifacts = new ArrayList<>(input.artifacts());
        artifacts.sort(Comparator.comparing(ArtifactBinding::artifactId));
        Set<String> artifactIds = new HashSet<>();
        Set<String> modIds = new HashSet<>();
        long totalArtifactBytes = 0L;
        // Artifacts are checked in ID order, so the alphabetically first bad artifact determines
        // the reason.
        for (ArtifactBinding artifact : artifacts) {
            if (artifact == null || !artifactIds.add(artifact.artifactId())) {
                throw new InvalidInput(Reason.DUPLICATE_ARTIFACT, "artifact IDs must be unique");
            }
            requireId(artifact.artifactId(), "artifact id");
            if (artifact.byteCount() < 0L
                    || artifact.byteCount() > HARD_MAX_ARTIFACT_BYTES) {
                throw new InvalidInput(Reason.ARTIFACT_INPUT_LIMIT,
                        "artifact byte count exceeds its cap");
            }
            // Overflow here throws ArithmeticException, which canonicalizeForContract reports as
            // ARITHMETIC_OVERFLOW.
            totalArtifactBytes = Math.addExact(totalArtifactBytes, artifact.byteCount());
            if (totalArtifactBytes > HARD_MAX_TOTAL_ARTIFACT_BYTES) {
                throw new InvalidInput(Reason.ARTIFACT_INPUT_LIMIT,
                        "combined artifact byte count exceeds its cap");
            }
            requireSha256(artifact.sha256(), "artifact root");
            // Each artifact must declare between 1 and 64 mods.
            if (artifact.mods().isEmpty() || artifact.mods().size() > HARD_MAX_MODS_PER_ARTIFACT) {
                throw new InvalidInput(Reason.MALFORMED_INPUT, "artifact mod list is empty or unbounded");
            }
            for (ModBinding mod : artifact.mods()) {
                // Mod-ID uniqueness spans all artifacts, so a mod declared by two different
                // artifacts is rejected.
                if (!modIds.add(mod.modId())) {
                    throw new InvalidInput(Reason.DUPLICATE_MOD_ID,
                            "one mod ID is owned by multiple artifacts");
                }
                requireId(mod.modId(), "mod id");
                requireText(mod.version(), "mod version", false);
            }
        }
        // Checked after the loop, once every artifact ID has been collected.
        if (!artifactIds.containsAll(REQUIRED_ARTIFACT_IDS)) {
            throw new InvalidInput(Reason.MISSING_REQUIRED_ARTIFACT,
                    "required DTC runtime or core artifact is missing");
        }
        // The returned roots are sorted by stable ID and the artifacts by ID, each with its mods
        // sorted by mod ID.
        return new ValidatedInput(
                input.platform(), input.components(), input.revisions(),
                input.relevantConfigRoot(), input.effectiveDatapackRoot(),
                List.copyOf(roots), canonicalArtifacts(artifacts));
    }

    /**
     * Sorts each artifact's mods by mod ID while leaving the already sorted artifact order
     * unchanged.
     */
    private static List<ArtifactBinding> canonicalArtifacts(List<ArtifactBinding> artifacts) {
        ArrayList<ArtifactBinding> canonical = new ArrayList<>(artifacts.size());
        for (ArtifactBinding artifact : artifacts) {
            ArrayList<ModBinding> mods = new ArrayList<>(artifact.mods());
            mods.sort(Comparator.comparing(ModBinding::modId));
            canonical.add(new ArtifactBinding(artifact.artifactId(), artifact.byteCount(), artifact.sha256(), mods));
        }
        return List.copyOf(canonical);
    }

    /**
     * Emits keys in a fixed order; requireText rejects ISO control characters, including '\n', so
     * no value can split across lines or inject a key.
     */
    private static ArrayList<String> canonicalLines(ValidatedInput input) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("DTC_PACK_LOCK");
        lines.add("format=" + FORMAT_VERSION);
        lines.add("minecraft=" + input.platform().minecraftVersion());
        lines.add("neoforge=" + input.platform().neoForgeVersion());
        lines.add("fml=" + input.platform().fmlVersion());
        lines.add("java_feature=" + input.platform().javaFeatureVersion());
        lines.add("component.runtime=" + input.components().runtimeVersion());
        lines.add("component.planner=" + input.components().plannerId());
        lines.add("component.core=" + input.components().coreVersion());
        RevisionVector r = input.revisions();
        lines.add("revision.generator=" + r.generatorVersion());
        lines.add("revision.planning_snapshot=" + r.planningSnapshotVersion());
        lines.add("revision.rules=" + r.ruleRevision());
        lines.add("revision.world_final_schema=" + r.worldFinalSchemaVersion());
        lines.add("revision.terrain_index=" + r.terrainIndexVersion());
        lines.add("revision.site_certificate=" + r.siteCertificateVersion());
        lines.add("revision.envelope_certificate=" + r.envelopeCertificateVersion());
        lines.add("revision.template=" + r.templateVersion());
        lines.add("revision.gateway=" + r.gatewayVersion());
        lines.add("revision.road=" + r.roadVersion());
        lines.add("revision.validator=" + r.validatorVersion());
        lines.add("revision.settings_hash=" + r.settingsHash());
        lines.add("relevant_config_root=" + input.relevantConfigRoot());
        lines.add("effective_datapack_root=" + input.effectiveDatapackRoot());
        for (RootBinding root : input.catalogRoots()) {
            // For example "catalog.<stableId>=<hex>", in the sorted order from validate.
            lines.add("catalog." + root.stableId() + "=" + root.sha256());
        }
        for (ArtifactBinding artifact : input.artifacts()) {
            // Each artifact contributes a bytes line, a sha256 line and one line per mod, e.g.
            // "artifact.b7_core.mod.b7_core=<version>".
            lines.add("artifact." + artifact.artifactId() + ".bytes=" + artifact.byteCount());
            lines.add("artifact." + artifact.artifactId() + ".sha256=" + artifact.sha256());
            for (ModBinding mod : artifact.mods()) {
                lines.add("artifact." + artifact.artifactId() + ".mod." + mod.modId() + "=" + mod.version());
            }
        }
        return lines;
    }

    /**
     * Counts UTF-8 bytes of every line plus one separator between lines, with no trailing newline;
     * lines "ab" and "c" give 2 + 1 + 1 = 4.
     */
    private static long encodedLength(List<String> lines) {
        long bytes = 0L;
        for (int index = 0; index < lines.size(); index++) {
            bytes = Math.addExact(bytes, lines.get(index).getBytes(StandardCharsets.UTF_8).length);
            if (index + 1 < lines.size()) {
                bytes = Math.addExact(bytes, 1L);
            }
        }
        return bytes;
    }

    /**
     * Joins with the same separator rule that encodedLength counts; any mismatch throws
     * IllegalStateException.
     */
    private static byte[] encode(List<String> lines, int exactLength) {
        byte[] bytes = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        if (bytes.length != exactLength) {
            throw new IllegalStateException("pack-lock canonical size preflight drifted");
        }
        return bytes;
    }

    /**
     * Checks the ID pattern first, then the general text rules such as the 256-byte limit.
     */
    private static void requireId(String value, String field) {
        if (value == null || !value.matches(ID_PATTERN)) {
            throw new InvalidInput(Reason.MALFORMED_INPUT, field + " is invalid");
        }
        requireText(value, field, false);
    }

    /**
     * Rejects null, blank, padded, over-long or control-character text; when resourceId is true
     * the value must also have namespace:path form.
     */
    private static void requireText(String value, String field, boolean resourceId) {
        if (value == null
                || value.isBlank()
                || !value.equals(value.trim())
                || value.getBytes(StandardCharsets.UTF_8).length > HARD_MAX_TEXT_BYTES
                || value.codePoints().anyMatch(Character::isISOControl)
                || (resourceId && !value.matches(RESOURCE_ID_PATTERN))) {
            throw new InvalidInput(Reason.MALFORMED_INPUT, field + " is invalid");
        }
    }

    /**
     * Returns the value so constructors can validate and assign in one expression.
     */
    private static String requireSha256(String value, String field) {
        if (value == null || !value.matches(SHA256_PATTERN)) {
            throw new InvalidInput(Reason.MALFORMED_INPUT, field + " must be a lowercase SHA-256 value");
        }
        return value;
    }

    /**
     * The file must still be regular with the same size, file key, modification time and creation
     * time; Objects.equals lets two null file keys count as equal.
     */
    private static boolean sameFileObservation(
            BasicFileAttributes before, BasicFileAttributes after) {
        return after.isRegularFile()
                && before.size() == after.size()
                && Objects.equals(before.fileKey(), after.fileKey())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && before.creationTime().equals(after.creationTime());
    }

    /**
     * A new instance per call, because MessageDigest holds running state between updates.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Returns the digest as lowercase hex, matching SHA256_PATTERN.
     */
    private static String sha256(byte[] bytes) {
        return HEX.formatHex(sha256Digest().digest(bytes));
    }

    private static String sha256Text(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Unchecked exception carrying a Reason; canonicalizeForContract and captureForPromotion catch
     * it and turn it into an INVALID result.
     */
    private static final class InvalidInput extends RuntimeException {
        private final Reason reason;

        private InvalidInput(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * Validated copy of the input in which catalog roots, artifacts and each artifact's mods are
     * already in canonical order.
     */
    private record ValidatedInput(
            PlatformVersions platform,
            ComponentVersions components,
            RevisionVector revisions,
            String relevantConfigRoot,
            String effectiveDatapackRoot,
            List<RootBinding> catalogRoots,
            List<ArtifactBinding> artifacts
    ) {
    }
}
