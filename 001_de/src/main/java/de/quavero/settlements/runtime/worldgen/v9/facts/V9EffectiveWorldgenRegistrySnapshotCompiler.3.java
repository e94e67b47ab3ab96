package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    private static final HexFormat HEX = HexFormat.of();
    /**
     * The drive letter is matched case-insensitively and must be followed by a backslash. The
     * lookbehind keeps a letter inside a longer word, as in "AC:\x", from starting a match.
     */
    private static final Pattern WINDOWS_ABSOLUTE_PATH = Pattern.compile("(?i)(?<![A-Za-z0-9_])[A-Z]:\\\\[^\\s]+");
    /**
     * The lookbehind skips slashes after a word character, dot or hyphen, so "a/b" or "./x" stay
     * visible while "/tmp/x" becomes "<path>".
     */
    private static final Pattern UNIX_ABSOLUTE_PATH = Pattern.compile("(?<![A-Za-z0-9_.-])/(?:[^\\s]+)");
    private static final Pattern OBJECT_IDENTITY = Pattern.compile("@[0-9a-fA-F]{4,}");
    private static final Pattern HEX_IDENTITY = Pattern.compile("0x[0-9a-fA-F]+");

    /**
     * Blank input reports "NONE" while a present but rejected name reports "UNAVAILABLE", so the
     * two cases stay distinguishable.
     */
    private static String normalizeDiagnosticComponent(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        return validImplementationClassName(value) ? value : "UNAVAILABLE";
    }

    private static String normalizeDiagnosticEncoder(String value) {
        if (value == null || value.isBlank()) {
            return "NONE";
        }
        // Only upper-case letters, digits and underscores up to 64 chars pass. Anything else,
        // hyphens included, reports "UNAVAILABLE" instead of echoing the value.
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

    private static String diagnosticClassName(Class<?> type) {
        return type != null && validImplementationClassName(type.getName()) ? type.getName() : "UNAVAILABLE";
    }

    private static String diagnosticTypeName(Object value) {
        return value == null ? "UNAVAILABLE" : diagnosticClassName(value.getClass());
    }

    // Collapses whitespace runs, caps the length and masks paths and object identities.
    private static String sanitizeDiagnosticMessage(String text) {
        if (text == null || text.isBlank()) {
            return "NONE";
        }
        StringBuilder builder = new StringBuilder(Math.min(text.length(), 256));
        boolean lastWasSpace = false;
        // The 256-char cap applies to the collapsed text before masking, so replacements like
        // "<path>" can move the final length away from 256.
        for (int index = 0; index < text.length() && builder.length() < 256; index++) {
            char ch = text.charAt(index);
            // Any run of whitespace or control characters becomes one space, so line breaks and
            // tabs cannot split a diagnostic across log lines.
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
        // Paths are masked before identities, so an "@..." or "0x..." inside an absolute path
        // disappears with the path.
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
        String safe = text == null || text.isBlank() ? "NONE" : text;
        if (safe.length() <= maxLength) {
            return safe;
        }
        // Result length equals maxLength. With maxLength 64 it is 47 chars, "~" and 16 hex chars.
        // A maxLength below 17 makes the substring index negative and throws.
        return safe.substring(0, maxLength - 17) + "~" + sha256Text(safe).substring(0, 16);
    }

    /**
     * Hashes the exception class and the top eight frames' class and method names, without line
     * numbers. The 16-hex signature stays stable when only line numbers shift, and no frame text
     * is exposed.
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
     * Fallback order is the own class name, then the alphabetically first accepted direct
     * interface, then the direct superclass. Sorting makes the pick independent of declaration
     * order. A null value throws NullPointerException.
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
     * Each revision hash is the SHA-256 of its domain string, so editing a string changes the
     * static encoder manifest root.
     */
    enum StaticEncoderKind {
        BLOCK_STATES("DTC-V9-STATIC-BLOCK-STATE-SCHEMA-ENCODER-V1"),
        FLUID_STATES("DTC-V9-STATIC-FLUID-STATE-SCHEMA-ENCODER-V1"),
        SOUND_EVENT_DIRECT("DTC-V9-STATIC-SOUND-EVENT-DIRECT-CODEC-V1"),
        IMPLEMENTATION_DISPATCH("DTC-V9-STATIC-IMPLEMENTATION-DISPATCH-ENCODER-V1");

        private final String revisionHash;

        StaticEncoderKind(String domain) {
            revisionHash = sha256Text(domain);
        }

        String revisionHash() {
            return revisionHash;
        }
    }

    /**
     * This is the only result that carries evidence. Its reason is always NONE and its detail
     * empty.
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

    static final class CanonicalResourceUnknown implements CanonicalResult {
        private final Reason reason;
        private final String detail;

        private CanonicalResourceUnknown(Reason reason, String detail) {
            // Failure results must name a reason other than NONE. Detail is cut to 512 chars and
            // null becomes "".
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
     * Sealed to the three result classes, one per CanonicalStatus, so switches over it are
     * exhaustive.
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
     * Throws the checked CanonicalProblem as invalid, unlike requireSha256, which throws
     * IllegalArgumentException.
     */
    private static void requireCanonicalRoot(String root) throws CanonicalProblem {
        if (!isSha256(root)) {
            throw CanonicalProblem.invalid(
                    Reason.MALFORMED_CANONICAL_SOURCE,
                    "canonical leaf root is not SHA-256");
        }
    }

    private static Reason requireFailureReason(Reason value) {
        Reason reason = Objects.requireNonNull(value, "registry failure reason");
        if (reason == Reason.NONE) {
            throw new IllegalArgumentException("failure result requires a reason");
        }
        return reason;
    }

    private static String boundedDetail(String value) {
        if (value == null) {
            return "";
        }
        return value.length() <= 512 ? value : value.substring(0, 512);
    }

    private static String requireSha256(String value) {
        if (!isSha256(value)) {
            throw new IllegalArgumentException("value must be lowercase SHA-256");
        }
        return value;
    }

    /**
     * Requires exactly 64 lowercase hex digits, so upper-case hex is rejected. sha256Text emits
     * lowercase through HexFormat.of(), so its output passes.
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

    private static String sha256Text(String value) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Only a DefaultedRegistry has a default key. Other registries and a null key both give an
     * empty result.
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
        Objects.requireNonNull(rawMappings, "raw aliases");
        Objects.requireNonNull(canonicalValueIds, "registry value IDs");
        HashMap<String, String> resolved = new HashMap<>();
        // Every alias is checked for shadowing before any resolution, so a shadowing alias fails
        // even when its chain would resolve.
        for (String alias : rawMappings.keySet()) {
            if (canonicalValueIds.contains(alias)) {
                throw new AliasGraphFailure(Reason.ALIAS_SHADOW,
                        "registry alias shadows a canonical value key");
            }
        }
        // Each walk follows links until it reaches a canonical ID or an already resolved alias,
        // then maps every alias on its path to that terminal. Example: a→b and b→c with c
        // canonical resolve both a and b to c in one walk.
        for (String alias : rawMappings.keySet()) {
            if (resolved.containsKey(alias)) {
                continue;
            }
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
                // The visited set is per walk, so meeting an ID twice within one walk means a
                // cycle such as a→b→a.
                if (!visited.add(current)) {
                    throw new AliasGraphFailure(Reason.ALIAS_CYCLE,
                            "registry alias graph contains a cycle");
                }
                String next = rawMappings.get(current);
                // A target that is neither canonical, already resolved nor itself an alias is
                // dangling. An empty rawMappings returns an empty map.
                if (next == null) {
                    throw new AliasGraphFailure(Reason.DANGLING_ALIAS,
                            "registry alias does not resolve to a canonical value");
                }
                chain.add(current);
                current = next;
            }
        }
        return Map.copyOf(resolved);
    }

    /**
     * Registry IDs are sorted so the root does not depend on set order. Every required ID must
     * have an encoder kind, otherwise orElseThrow throws NoSuchElementException.
     */
    private static String computeStaticEncoderManifestRoot() {
        ArrayList<String> registryIds = new ArrayList<>(REQUIRED_WORLDGEN_STATIC_REGISTRY_IDS);
        registryIds.sort(String::compareTo);
        StringBuilder manifest = new StringBuilder("DTC-V9-STATIC-WORLDGEN-ENCODER-MANIFEST-V2");
        for (String registryId : registryIds) {
            StaticEncoderKind kind = staticEncoderKindForContract(registryId).orElseThrow();
            // NUL separators keep adjacent fields from merging into the same hashed text.
            manifest.append('\0').append(registryId)
                    .append('\0').append(kind.name())
                    .append('\0').append(kind.revisionHash());
        }
        return sha256Text(manifest.toString());
    }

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
            // semanticRoot must be lowercase SHA-256 and metrics non-null. The counts are stored
            // without range checks.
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

    private record Candidate(SnapshotDocument document,
                             CanonicalEvidence canonicalEvidence,
                             long logicalWorkUnits,
                             long modeledOwnedPeakBytes) {

        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    private static final class AliasGraphFailure extends Exception {
        private final Reason reason;

        private AliasGraphFailure(Reason reason, String detail) {
            super(detail);
            this.reason = Objects.requireNonNull(reason, "alias failure reason");
        }
    }

    private static final class CanonicalProblem extends Exception {
        private final Reason reason;
        private final boolean unknown;

        /**
         * unknown is true only via unknown() and false via invalid(). The reason must not be NONE.
         */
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

    record SnapshotDocument(int declaredRegistryCount,
                            List<RegistryDocument> registries,
                            int declaredReferencedRegistryCount,
                            List<String> referencedRegistryIds) {
        /**
         * Declares no referenced registries, with count 0 and an empty list.
         */
        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries) {
            this(declaredRegistryCount, registries, 0, List.of());
        }

        SnapshotDocument(int declaredRegistryCount, List<RegistryDocument> registries,
                         int declaredReferencedRegistryCount,
                         List<String> referencedRegistryIds) {
            // Null lists stay null rather than becoming empty. Non-null lists are copied, and
            // List.copyOf rejects null elements.
            registries = registries == null ? null : List.copyOf(registries);
            referencedRegistryIds = referencedRegistryIds == null ? null : List.copyOf(referencedRegistryIds);
            this.declaredRegistryCount = declaredRegistryCount;
            this.registries = registries;
            this.declaredReferencedRegistryCount = declaredReferencedRegistryCount;
            this.referencedRegistryIds = referencedRegistryIds;
        }
    }

    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        /**
         * The two-argument form takes the target as its own terminal, which fits a single-hop
         * alias.
         */
        AliasDocument(String fromId, String toId) {
            this(fromId, toId, toId);
        }
    }

    private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            // A null documents list throws NullPointerException here.
            documents = List.copyOf(documents);
        }
    }
}
