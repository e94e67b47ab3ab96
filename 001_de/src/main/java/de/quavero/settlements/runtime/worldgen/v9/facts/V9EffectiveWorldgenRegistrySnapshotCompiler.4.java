package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9BoundedCanonicalOps.Node;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Validates a registry snapshot document, builds a canonical node tree from it, and hashes it with
 * V9BoundedCanonicalOps. The result is one of READY, RESOURCE_UNKNOWN or INVALID.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Computed once at class initialization and embedded in every canonical root.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT = computeStaticEncoderManifestRoot();

    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        // A direct alias resolves to its own target.
        AliasDocument(String fromId, String toId) {
            this(fromId, toId, toId);
        }
    }

    /**
     * Carries the Reason from alias resolution so validate can rethrow it unchanged as an invalid
     * problem.
     */
    private static final class AliasGraphFailure extends Exception {
        private final Reason reason;

        private AliasGraphFailure(Reason reason, String message) {
            super(message);
            this.reason = Objects.requireNonNull(reason, "alias failure reason");
        }
    }

    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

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

    // Validation failure; "unknown" marks a resource/authority gap rather than malformed input.
    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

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
     * Sealed to the three outcomes. Only CanonicalReady returns evidence, and only it reports
     * Reason.NONE.
     */
    sealed interface CanonicalResult permits CanonicalReady, CanonicalResourceUnknown, CanonicalInvalid {
        CanonicalStatus status();

        Reason reason();

        Optional<CanonicalEvidence> evidence();

        String detail();
    }

    record DataMapDocument(
            String typeId,
            boolean mandatorySync,
            boolean networkCodecPresent,
            int declaredValueCount,
            List<DataMapValueDocument> values) {
        /**
         * Null stays null so validate can report TRUNCATED_SOURCE. List.copyOf rejects null
         * elements, so a list holding a null value fails here, when the record is built, not in
         * validate.
         */
        DataMapDocument {
            values = values == null ? null : List.copyOf(values);
        }
    }

    record DataMapValueDocument(String ownerStableId, String valueRoot) {}

    record TagDocument(String tagId, int declaredMemberCount, List<String> orderedMemberIds) {
        /**
         * Same as DataMapDocument: a null list is kept for validate to reject, and a null member
         * id throws here from List.copyOf.
         */
        TagDocument {
            orderedMemberIds = orderedMemberIds == null ? null : List.copyOf(orderedMemberIds);
        }
    }

    private static final class Canonicalizer {
        private final V9BoundedCanonicalOps ops;

        private Canonicalizer(V9BoundedCanonicalOps ops) {
            this.ops = ops;
        }

        private CanonicalResult canonicalize(SnapshotDocument document) {
            try {
                Counters counters = validate(document);
                // Sorting works on a copy, so the document's list is never reordered and may be
                // immutable. Validation runs first, so the comparator only sees checked
                // registries.
                List<RegistryDocument> registries = new ArrayList<>(document.registries());
                registries.sort(Comparator.comparing(RegistryDocument::registryId)
                        .thenComparing(registry -> registry.kind().name()));
                List<Node> registryNodes = new ArrayList<>(registries.size());
                for (RegistryDocument registry : registries) {
                    registryNodes.add(registryNode(registry));
                }
                // Every field here feeds the hash. Changing a name, order or constant such as
                // formatVersion 7 changes every resulting digest.
                Node root = map(
                        field("domain", text("DTC-V9-EFFECTIVE-WORLDGEN-REGISTRY-SNAPSHOT")),
                        field("formatVersion", ops.createInt(7)),
                        field("authorityRevision", text(AUTHORITY_REVISION_HASH)),
                        field("staticEncoderManifestRoot", text(STATIC_ENCODER_MANIFEST_ROOT)),
                        field("aliasJournalRevision", text(V9RegistryAliasJournalHooks.journalRevision())),
                        field("registries", list(registryNodes)),
                        field("referencedHolderRegistries",
                                list(document.referencedRegistryIds().stream()
                                        .sorted().map(this::text).toList())));
                V9BoundedCanonicalOps.HashMetrics metrics = ops.finish(root);
                // Both limits are 134217728 = 2^27 (128 × 1024 × 1024). Any status other than
                // ACCEPTED yields RESOURCE_UNKNOWN, not INVALID, because the document may be well
                // formed but too large to certify.
                BudgetStatus accepted = budgetForContract(metrics.modeledOwnedPeakBytes(),
                        metrics.logicalWorkUnits(), 134217728L, 134217728L);
                if (accepted != BudgetStatus.ACCEPTED) {
                    return new CanonicalResourceUnknown(Reason.CAPTURE_LIMIT_EXHAUSTED,
                            "canonical registry document exhausted fixed limits");
                }
                // Counts come from validate, plus the number of referenced registries. Evidence
                // exists only on the READY path.
                return new CanonicalReady(new CanonicalEvidence(
                        metrics.sha256(), metrics,
                        counters.registryCount, counters.valueCount, counters.tagCount,
                        counters.tagMemberCount, counters.aliasCount, counters.dataMapTypeCount,
                        counters.dataMapValueCount, document.referencedRegistryIds().size()));
            } catch (CanonicalProblem problem) {
                // The unknown flag separates an authority or resource gap (RESOURCE_UNKNOWN) from
                // input that is definitely wrong (INVALID).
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
         * Check order matters. Values are read first so valueIds is complete before the default
         * key, tag members, alias resolution and data-map owners are checked against it.
         * Referenced registry ids are checked only after every registry has been seen.
         */
        private Counters validate(SnapshotDocument document) throws CanonicalProblem {
            // Every declared count must match its list size. This catches documents cut off
            // partway through.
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
                // Registry ids must be unique across the whole document. The kind tiebreak in the
                // canonical sort therefore never separates two entries.
                if (registry == null || registry.kind() == null
                        || !validText(registry.registryId())
                        || !registryIds.add(registry.registryId())) {
                    throw CanonicalProblem.invalid(Reason.DUPLICATE_REGISTRY,
                            "registry document is null, malformed or duplicated");
                }
                // Optional and list fields must be non-null, and each declared count must equal
                // the real size. A mismatch is treated as truncation.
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
                    // Numerical ids must be non-negative and unique within one registry. The same
                    // number may appear in different registries.
                    if (value.numericalId() < 0 || !numericalIds.add(value.numericalId())) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_NUMERICAL_ID,
                                "registry numerical ID is absent or duplicated");
                    }
                    // A missing codec root means the value could not be encoded, so it is a
                    // resource-unknown CODEC_FAILURE rather than malformed input.
                    if (value.codecRoot() == null) {
                        throw CanonicalProblem.unknown(Reason.CODEC_FAILURE,
                                "registry value has no complete codec root");
                    }
                    requireCanonicalRoot(value.codecRoot());
                    // The Optional itself must be non-null. Null means the presence state was
                    // lost, while an empty Optional means no modifier root.
                    if (value.effectiveModifierRoot() == null) {
                        throw CanonicalProblem.invalid(Reason.TRUNCATED_SOURCE,
                                "registry value lacks modifier-root presence state");
                    }
                    // For registries where requiresEffectiveModifierRoot is true, an empty root
                    // means the modifier authority is unavailable. It is reported as unknown, not
                    // invalid. A present root must pass requireSha256 in every registry.
                    if (requiresEffectiveModifierRoot(registry.registryId())
                            && value.effectiveModifierRoot().isEmpty()) {
                        throw CanonicalProblem.unknown(
                                Reason.EFFECTIVE_MODIFIER_AUTHORITY_UNAVAILABLE,
                                "effective biome/structure modifier root is unavailable");
                    }
                    value.effectiveModifierRoot().ifPresent(
                            V9EffectiveWorldgenRegistrySnapshotCompiler::requireSha256);
                }
                // A default key must name a value of this same registry.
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
                    // Unknown holders are checked before duplicates, so a repeated unknown id
                    // reports UNKNOWN_HOLDER.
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
                HashMap<String, String> aliasTargets = new HashMap<>();
                HashMap<String, String> affectedTerminals = new HashMap<>();
                for (AliasDocument alias : registry.aliases()) {
                    counters.alias();
                    // Both maps are keyed by fromId, so a repeated fromId is a DUPLICATE_ALIAS
                    // even when its target is the same.
                    if (alias == null || !validText(alias.fromId()) || !validText(alias.toId())
                            || !validText(alias.resolvedTerminalId())
                            || aliasTargets.putIfAbsent(alias.fromId(), alias.toId()) != null
                            || affectedTerminals.putIfAbsent(alias.fromId(),
                                    alias.resolvedTerminalId()) != null) {
                        throw CanonicalProblem.invalid(Reason.DUPLICATE_ALIAS,
                                "registry alias is null, malformed or duplicated");
                    }
                }
                try {
                    // Only the keys returned by resolveAliasGraph are compared: each computed
                    // terminal must equal the resolvedTerminalId claimed for the same fromId. A
                    // computed key with no claim compares against null and is rejected as
                    // DANGLING_ALIAS.
                    Map<String, String> computedTerminals = resolveAliasGraph(
                            aliasTargets, valueIds);
                    for (Map.Entry<String, String> entry : computedTerminals.entrySet()) {
                        if (!entry.getValue().equals(affectedTerminals.get(entry.getKey()))) {
                            throw CanonicalProblem.invalid(Reason.DANGLING_ALIAS,
                                    "registry alias terminal claim is inconsistent");
                        }
                    }
                } catch (AliasGraphFailure exception) {
                    // The alias graph's own reason is kept and reported as invalid input.
                    throw CanonicalProblem.invalid(exception.reason, exception.getMessage());
                }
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
                    // Each owner may hold at most one value per data-map type and must be a value
                    // of this registry.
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
            // Referenced registries must name registries in this document, each at most once.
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
         * Values, tags, aliases and data maps are sorted by id on copies, so input order does not
         * change the hash. Tag members are the exception and keep their declared order.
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
            // Member order is hashed as given. Reordering members changes the snapshot hash.
            return map(field("tagId", text(tag.tagId())),
                    field("orderedMembers", list(tag.orderedMemberIds().stream()
                            .map(this::text).toList())));
        }

        private Node aliasNode(AliasDocument alias) {
            return map(field("from", text(alias.fromId())),
                    field("to", text(alias.toId())),
                    field("resolvedTerminal", text(alias.resolvedTerminalId())));
        }

        private Node dataMapNode(DataMapDocument dataMap) {
            // Sorted by owner on a copy. Owners are unique per type, so the order is total.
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

        /**
         * Fields are passed to createMap in argument order.
         */
        @SafeVarargs
        private final Node map(Pair<Node, Node>... fields) {
            return ops.createMap(Stream.of(fields));
        }

        private Node list(List<Node> values) {
            return ops.createList(values.stream());
        }

        /**
         * Field names are encoded as string nodes like any other text.
         */
        private Pair<Node, Node> field(String name, Node value) {
            return Pair.of(text(name), value);
        }

        private Node text(String value) {
            return ops.createString(value);
        }
    }
}
