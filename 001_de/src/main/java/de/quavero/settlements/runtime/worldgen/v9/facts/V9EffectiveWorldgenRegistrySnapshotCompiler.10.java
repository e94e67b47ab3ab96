/*
 * Holds the status vocabulary, the immutable snapshot document and the result and failure types
 * used when compiling an effective worldgen registry snapshot. Promotion and canonical results are
 * sealed families with one success form and two failure forms: success carries a value with
 * Reason.NONE and empty detail, while failures carry a reason and a bounded detail string and no
 * value. Evidence, Candidate and Ready reject null parts at construction. Failure exceptions carry
 * a Reason, and the runtime variant wraps an UnknownFailure as its cause.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
  /**
   * PromotionCaptured and Ready report READY, PromotionResourceUnknown reports RESOURCE_UNKNOWN
   * and PromotionInvalid reports INVALID.
   */
  enum Status {
    READY,
    RESOURCE_UNKNOWN,
    INVALID
  }

  enum RegistryKind {
    DATA_PACK,
    STATIC
  }

  enum BudgetStatus {
    ACCEPTED,
    RESOURCE_UNKNOWN_MEMORY,
    RESOURCE_UNKNOWN_WORK,
    RESOURCE_UNKNOWN_OVERFLOW
  }

  /**
   * The declared counts are stored beside the lists and are not compared with the list sizes here.
   */
  record SnapshotDocument(
    int declaredRegistryCount,
    List<RegistryDocument> registries,
    int declaredReferencedRegistryCount,
    List<String> referencedRegistryIds
  ) {
    /**
     * For documents with no referenced registries, the referenced count is zero and the list is
     * List.of().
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
     * List.copyOf detaches the record from later changes to the caller's lists. A null list is
     * kept as null rather than copied, because List.copyOf throws on a null argument. A list that
     * contains a null element still fails here.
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

  /**
   * The constructor is private, so only the enclosing compiler can build Evidence. The root must
   * pass requireSha256 and the other three parts must be non-null.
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
      // The root is checked first, so a bad root is reported even when a later argument is also
      // null.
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
   * Only the document and the canonical evidence are null-checked. The work-unit and peak-byte
   * figures are accepted as given, including zero or negative values.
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
   * Callers should branch on status(): source() is present only for READY, and reason() is NONE
   * only in that case.
   */
  sealed interface PromotionResult
    permits PromotionCaptured, PromotionResourceUnknown, PromotionInvalid {
    Status status();

    Reason reason();

    Optional<PromotedSource> source();

    String detail();
  }

  /**
   * The success form, which needs a non-null source. Its detail is always the empty string.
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

  private static final class PromotionResourceUnknown implements PromotionResult {
    private final Reason reason;
    private final String detail;

    private PromotionResourceUnknown(final Reason promotionReason, final String evidenceDetail) {
      // Both failure forms pass the reason through requireFailureReason and the detail through
      // boundedDetail, so every failure result is built under the same rules.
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

  /**
   * An unchecked carrier for a checked UnknownFailure. failure() returns the same object that was
   * passed as the cause, so a catch site can recover its reason without casting getCause().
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
   * The evidence detail becomes the exception message and the reason must pass
   * requireFailureReason. It is separate from UnknownFailure so callers can map it to a different
   * outcome.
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

  private static final class UnknownFailure extends Exception {
    private final Reason reason;

    private UnknownFailure(
      final Reason unknownReason,
      final String evidenceDetail
    ) {
      super(evidenceDetail);
      reason = requireFailureReason(unknownReason);
    }

    /**
     * A named factory that is equivalent to calling the constructor.
     */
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

  /**
   * Mirrors PromotionResult for canonicalisation, but reports CanonicalStatus. evidence() is empty
   * in both failure forms shown.
   */
  sealed interface CanonicalResult
    permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
    CanonicalStatus status();

    Reason reason();

    Optional<CanonicalEvidence> evidence();

    String detail();
  }

  /**
   * Failure form reporting CanonicalStatus.RESOURCE_UNKNOWN, validated in the same way as the
   * promotion failures.
   */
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

  /**
   * Failure form reporting CanonicalStatus.INVALID, with the same reason and detail checks.
   */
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
   * The success form of Result, carrying promoted Evidence. The evidence must be non-null, so
   * evidence() is never empty here.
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

}
