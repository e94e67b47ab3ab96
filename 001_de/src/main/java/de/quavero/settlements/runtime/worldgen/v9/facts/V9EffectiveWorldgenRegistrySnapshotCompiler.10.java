package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
  enum Status {
    READY,
    RESOURCE_UNKNOWN,
    INVALID
  }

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

  enum RegistryKind {
    DATA_PACK,
    STATIC
  }

  /**
   * Only ACCEPTED lets a capture proceed. Each other value names the limit that stopped it.
   */
  enum BudgetStatus {
    ACCEPTED,
    RESOURCE_UNKNOWN_MEMORY,
    RESOURCE_UNKNOWN_WORK,
    RESOURCE_UNKNOWN_OVERFLOW
  }

  private static final int RECEIPT_FORMAT_VERSION = 7;
  /**
   * 134_217_728 is 2^27. The same value caps logical work units and modeled peak bytes, which is
   * 128 MiB.
   */
  private static final long MAX_LOGICAL_WORK_UNITS = 134_217_728L;
  private static final long MAX_MODELED_OWNED_PEAK_BYTES = 134_217_728L;
  private static final String RECEIPT_VERB_TOKEN = "DTC-V9-REGISTRY-SNAPSHOT-RECEIPT-V5";

  record SnapshotDocument(
    int declaredRegistryCount,
    List<RegistryDocument> registries,
    int declaredReferencedRegistryCount,
    List<String> referencedRegistryIds
  ) {
    /**
     * This is a shorthand for a document with no referenced registries, with a declared count of 0
     * and an empty list.
     */
    SnapshotDocument(
      final int declaredRegistryCount,
      final List<RegistryDocument> registries
    ) {
      this(
        declaredRegistryCount,
        registries,
        0,
        List.of()
      );
    }

    /**
     * Both lists are copied with List.copyOf, so later changes to the caller's lists do not reach
     * the document. List.copyOf throws NullPointerException on null elements. A null list stays
     * null here.
     */
    SnapshotDocument {
      final List<RegistryDocument> registrySnapshot = registries == null
        ? null
        : List.copyOf(registries);
      final List<String> referenceSnapshot = referencedRegistryIds == null
        ? null
        : List.copyOf(referencedRegistryIds);
      registries = registrySnapshot;
      referencedRegistryIds = referenceSnapshot;
    }
  }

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
     * This is a shorthand constructor with no default key, which is set to Optional.empty().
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
     * Every list is copied with List.copyOf, which rejects null elements. Null lists are passed
     * through unchanged.
     */
    RegistryDocument {
      // A null defaultKey is kept as null rather than replaced with Optional.empty().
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
   * Evidence exists only with a root that passes requireSha256 and with a non-null view,
   * capability and receipt.
   */
  static final class Evidence {
    private final String registrySnapshotRoot;
    private final SemanticView semanticView;
    private final Capability capability;
    private final Receipt receipt;

    private Evidence(
      final String root,
      final SemanticView snapshot,
      final Capability promotedCapability,
      final Receipt promotedReceipt
    ) {
      registrySnapshotRoot = requireSha256(root);
      semanticView = Objects.requireNonNull(snapshot, "immutable registry semantic view");
      capability = Objects.requireNonNull(promotedCapability, "registry capability");
      receipt = Objects.requireNonNull(promotedReceipt, "registry receipt");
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
   * Only the document and evidence are null-checked. The two metrics are not range-checked here.
   */
  private record Candidate(
    SnapshotDocument document,
    CanonicalEvidence canonicalEvidence,
    long logicalWorkUnits,
    long modeledOwnedPeakBytes
  ) {
    private Candidate {
      Objects.requireNonNull(document, "immutable registry document");
      Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
    }
  }

  /**
   * A source is present only for the captured (READY) outcome. Both failing outcomes return an
   * empty Optional.
   */
  sealed interface PromotionResult
    permits PromotionCaptured, PromotionResourceUnknown, PromotionInvalid {
    Status status();

    Reason reason();

    Optional<PromotedSource> source();

    String detail();
  }

  /**
   * Successful promotion always reports READY with reason NONE and an empty detail.
   */
  private static final class PromotionCaptured implements PromotionResult {
    private final PromotedSource source;

    private PromotionCaptured(final PromotedSource promotedSource) {
      source = Objects.requireNonNull(promotedSource, "promoted registry source");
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
   * Resource-unknown and invalid promotions carry a reason and a detail but never a source.
   */
  private static final class PromotionResourceUnknown implements PromotionResult {
    private final Reason reason;
    private final String detail;

    private PromotionResourceUnknown(final Reason promotionReason, final String evidenceDetail) {
      reason = requireFailureReason(promotionReason);
      detail = boundedDetail(evidenceDetail);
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

  private static final class PromotionInvalid implements PromotionResult {
    private final Reason reason;
    private final String detail;

    private PromotionInvalid(final Reason promotionReason, final String evidenceDetail) {
      reason = requireFailureReason(promotionReason);
      detail = boundedDetail(evidenceDetail);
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

  static final class PromotedSource {
    private final SnapshotDocument document;
    private final CanonicalEvidence capturedCanonical;
    private final Set<String> requiredImplementationModIds;
    private final long captureLogicalWorkUnits;
    private final long captureModeledOwnedPeakBytes;

    /**
     * The mod ids are derived from the document once, at construction. Later calls return that
     * same set.
     */
    private PromotedSource(final Candidate candidate) {
      document = Objects.requireNonNull(candidate.document(), "immutable registry document");
      capturedCanonical = Objects.requireNonNull(
        candidate.canonicalEvidence(),
        "captured canonical evidence"
      );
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
      final CanonicalResult verifiedCanonical = canonicalizeForContract(document);
      // Invalid results are checked before resource-unknown ones. Invalid maps to a
      // StructuralFailure, and resource-unknown maps to an UnknownFailure.
      if (verifiedCanonical instanceof CanonicalInvalid invalid) {
        throw new StructuralFailure(invalid.reason(), invalid.detail());
      }
      if (verifiedCanonical instanceof CanonicalResourceUnknown unknown) {
        throw UnknownFailure.source(unknown.reason(), unknown.detail());
      }
      // Both failing variants have been handled above, so the result here is expected to carry
      // evidence. orElseThrow throws NoSuchElementException if it does not.
      final CanonicalEvidence verifiedEvidence = verifiedCanonical.evidence().orElseThrow();
      // The semantic root and every count must match the captured evidence. A difference in any
      // single field is reported as CAPTURE_DRIFT, even if the root alone matches.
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
      // Work from the capture and from this re-check is added together, so verification counts
      // against the same fixed limit. For example, 90_000 plus 90_000 gives 180_000. Overflow
      // throws ArithmeticException rather than wrapping to a small value that could pass the
      // budget.
      final long logicalWorkUnits = Math.addExact(
        captureLogicalWorkUnits,
        verifiedEvidence.metrics().logicalWorkUnits()
      );
      // Peak bytes are taken as capture peak plus verification peak, as if both passes held memory
      // at the same time. For example, 1_000 and 400 give 1_400. The outer max only differs from
      // the sum when the verification figure is negative. An overflowing sum throws
      // ArithmeticException from addExact instead of wrapping.
      final long modeledOwnedPeakBytes = Math.max(
        captureModeledOwnedPeakBytes,
        Math.addExact(
          captureModeledOwnedPeakBytes,
          verifiedEvidence.metrics().modeledOwnedPeakBytes()
        )
      );
      // Any budget status other than ACCEPTED, whether memory, work or overflow, is reported the
      // same way as CAPTURE_LIMIT_EXHAUSTED.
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
      // The returned candidate holds the freshly verified evidence and the combined metrics, not
      // the captured ones.
      return new Candidate(
        document,
        verifiedEvidence,
        logicalWorkUnits,
        modeledOwnedPeakBytes
      );
    }
  }

  /**
   * This carries a checked UnknownFailure through an unchecked exception. failure() gives back the
   * original so its reason is kept.
   */
  private static final class RegistryLookupRuntimeFailure
    extends RuntimeException {
    private final UnknownFailure failure;

    private RegistryLookupRuntimeFailure(final UnknownFailure registryFailure) {
      super(registryFailure);
      failure = registryFailure;
    }

    private UnknownFailure failure() {
      return failure;
    }
  }

  /**
   * This is thrown for structural problems such as a canonical form that is invalid or that has
   * drifted.
   */
  private static final class StructuralFailure extends Exception {
    private final Reason reason;

    private StructuralFailure(final Reason structuralReason, final String evidenceDetail) {
      super(evidenceDetail);
      reason = requireFailureReason(structuralReason);
    }

    private Reason reason() {
      return reason;
    }
  }

  /**
   * This is thrown when resources or sources prevent a decision. source() is the factory used at
   * each throw site.
   */
  private static final class UnknownFailure extends Exception {
    private final Reason reason;

    private UnknownFailure(
      final Reason unknownReason,
      final String evidenceDetail
    ) {
      super(evidenceDetail);
      reason = requireFailureReason(unknownReason);
    }

    private static UnknownFailure source(
      final Reason unknownReason,
      final String evidenceDetail
    ) {
      return new UnknownFailure(unknownReason, evidenceDetail);
    }

    private Reason reason() {
      return reason;
    }
  }

  sealed interface CanonicalResult
    permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
    CanonicalStatus status();

    Reason reason();

    Optional<CanonicalEvidence> evidence();

    String detail();
  }

  static final class CanonicalResourceUnknown implements CanonicalResult {
    private final Reason reason;
    private final String detail;

    private CanonicalResourceUnknown(final Reason canonicalReason, final String evidenceDetail) {
      reason = requireFailureReason(canonicalReason);
      detail = boundedDetail(evidenceDetail);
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

  static final class CanonicalInvalid implements CanonicalResult {
    private final Reason reason;
    private final String detail;

    private CanonicalInvalid(final Reason canonicalReason, final String evidenceDetail) {
      reason = requireFailureReason(canonicalReason);
      detail = boundedDetail(evidenceDetail);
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
   * A Ready result always carries evidence, with reason NONE and an empty detail.
   */
  static final class Ready implements Result {
    private final Evidence evidence;

    private Ready(final Evidence promotedEvidence) {
      evidence = Objects.requireNonNull(promotedEvidence, "registry evidence");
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
   * The receipt holds counts, metrics and ordinals. Its root is a SHA-256 over those values, the
   * capability root and the generation root.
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
      // A receipt is accepted only for the current format version, non-negative counts, metrics
      // within zero and their fixed limits, and ordinals of at least 1.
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
      // Each of the three roots must pass requireSha256.
      generationRoot = requireSha256(declaredGenerationRoot);
      capabilityRoot = requireSha256(declaredCapabilityRoot);
      receiptRoot = requireSha256(declaredReceiptRoot);
    }

    /**
     * Counts come from the candidate's canonical evidence, and ordinals and the generation root
     * come from the port.
     */
    private static Receipt issue(
      final V9RuntimeLoadGenerationCoordinator.RegistryCapturePort port,
      final Candidate candidate,
      final Capability capability
    ) {
      final CanonicalEvidence canonicalEvidence = candidate.canonicalEvidence();
      // Fields are joined with a NUL separator so neighbouring numbers cannot run together.
      // Without it, counts 1 and 23 would hash the same as 12 and 3. Changing the token, the field
      // order or the separator changes every receipt root.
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
      // The hash is computed before the constructor validates anything. Port ordinals below 1, or
      // metrics over the limits, still end in IllegalArgumentException.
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

}
