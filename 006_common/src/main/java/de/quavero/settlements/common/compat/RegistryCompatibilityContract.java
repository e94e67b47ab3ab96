/*
 * Checks a caller-supplied list of required block IDs against what the runtime reports, one
 * namespace at a time. verify validates every tracked namespace and requirement before any lookup,
 * then groups the requirements by namespace. It then walks the tracked namespaces in sorted order,
 * calling namespaceLoaded for each one and, only when that namespace is loaded, blockLookup for
 * each of its IDs. The outcomes go into NamespaceVerification records held by a Verification,
 * which answers overall compatibility and builds a combined message. A namespace that is not
 * loaded gets no violations and therefore counts as compatible.
 */
package de.quavero.settlements.common.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pure, Minecraft-free verification of optional-mod block requirements.
 *
 * <p>Mod presence alone is not assumed to prove registry compatibility. Callers
 * must supply concrete block IDs and the installed block/block-entity facts.
 */
public final class RegistryCompatibilityContract {
    private RegistryCompatibilityContract() {}

    public static Verification verify(
            Collection<String> trackedNamespaces,
            Collection<Requirement> requirements,
            Predicate<String> namespaceLoaded,
            Function<String, InstalledBlock> blockLookup) {

        Objects.requireNonNull(trackedNamespaces, "tracked namespaces");
        Objects.requireNonNull(requirements, "requirements");
        Objects.requireNonNull(namespaceLoaded, "namespace loader");
        Objects.requireNonNull(blockLookup, "block lookup");

        // The TreeSet both detects duplicates and fixes the alphabetical order in which results
        // are built, so input ["b","a"] yields entries for a, then b.
        Set<String> tracked = new TreeSet<>();
        for (String namespace : trackedNamespaces) {
            // The null check must come first because matches would throw on null; a namespace may
            // never contain a colon.
            if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) {
                throw new IllegalArgumentException("invalid tracked namespace: " + namespace);
            }
            if (!tracked.add(namespace)) {
                throw new IllegalArgumentException("duplicate tracked namespace: " + namespace);
            }
        }
        if (tracked.isEmpty()) {
            throw new IllegalArgumentException("tracked namespaces must not be empty");
        }

        Map<String, List<Requirement>> byNamespace = new LinkedHashMap<>();
        Set<String> uniqueIds = new TreeSet<>();
        List<Requirement> sorted = new ArrayList<>(requirements);
        // Sorting a copy by ID makes each namespace's requirement list, and so its violation
        // order, alphabetical regardless of input order.
        sorted.sort(Comparator.comparing(Requirement::registryId));
        for (Requirement requirement : sorted) {
            Objects.requireNonNull(requirement, "registry requirement");
            // namespace() also validates the full ID and throws on a malformed one.
            String namespace = namespace(requirement.registryId());
            if (!tracked.contains(namespace)) {
                throw new IllegalArgumentException(
                        "required registry ID is outside tracked namespaces: " + requirement.registryId());
            }
            // Duplicates are rejected by ID alone, so mod:a required once as REQUIRE_ABSENT and
            // once as REQUIRE_PRESENT_NATIVE still fails.
            if (!uniqueIds.add(requirement.registryId())) {
                throw new IllegalArgumentException("duplicate required registry ID: " + requirement.registryId());
            }
            byNamespace.computeIfAbsent(namespace, ignored -> new ArrayList<>()).add(requirement);
        }

        Map<String, NamespaceVerification> results = new LinkedHashMap<>();
        for (String namespace : tracked) {
            // A tracked namespace with no requirements still appears in the results, with a count
            // of 0.
            List<Requirement> namespaceRequirements = byNamespace.getOrDefault(namespace, List.of());
            // For an unloaded namespace the lookup is skipped, but its requirement count is still
            // reported.
            if (!namespaceLoaded.test(namespace)) {
                results.put(namespace, new NamespaceVerification(
                        namespace, false, namespaceRequirements.size(), List.of()));
                continue;
            }
            List<Violation> violations = new ArrayList<>();
            for (Requirement requirement : namespaceRequirements) {
                InstalledBlock installed = blockLookup.apply(requirement.registryId());
                // A null lookup result is treated the same as a block reported as not present.
                if (installed == null || !installed.present()) {
                    violations.add(new Violation(requirement.registryId(), "required block is missing"));
                } else {
                    // The expectation reduces to a boolean that must equal the capability exactly.
                    // REQUIRE_ABSENT with capability true gives "unexpected…", and
                    // REQUIRE_PRESENT_NATIVE with false gives "…missing".
                    boolean expectedNative = requirement.blockEntityExpectation()
                            == BlockEntityExpectation.REQUIRE_PRESENT_NATIVE;
                    if (installed.nativeBlockEntityCapable() != expectedNative) {
                        violations.add(new Violation(
                                requirement.registryId(),
                                expectedNative
                                        ? "native block-entity capability is missing"
                                        : "unexpected native block-entity capability"));
                    }
                }
            }
            results.put(namespace, new NamespaceVerification(
                    namespace, true, namespaceRequirements.size(), List.copyOf(violations)));
        }
        return new Verification(Collections.unmodifiableMap(results));
    }

    private static String namespace(String registryId) {
        // Neither character class contains ':', so a valid ID has exactly one colon, and the
        // substring before it is the namespace: "mymod:stone/slab" gives "mymod".
        if (registryId == null || !registryId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("invalid required registry ID: " + registryId);
        }
        return registryId.substring(0, registryId.indexOf(':'));
    }

    public enum BlockEntityExpectation {
        REQUIRE_ABSENT,
        REQUIRE_PRESENT_NATIVE
    }

    public record Requirement(String registryId, BlockEntityExpectation blockEntityExpectation) {
        public Requirement {
            Objects.requireNonNull(registryId, "registry ID");
            Objects.requireNonNull(blockEntityExpectation, "block-entity expectation");
        }
    }

    public record InstalledBlock(boolean present, boolean nativeBlockEntityCapable) {
        /**
         * Both flags are false, which verify reports as a missing block.
         */
        public static InstalledBlock missing() {
            return new InstalledBlock(false, false);
        }
    }

    public record Violation(String registryId, String reason) {}

    public record NamespaceVerification(
            String namespace,
            boolean loaded,
            int requiredBlockCount,
            List<Violation> violations) {
        public NamespaceVerification {
            // The copy makes the list unmodifiable and rejects a null list or null elements.
            violations = List.copyOf(violations);
        }

        public boolean compatible() {
            // Only violations matter here, so an unloaded namespace is compatible.
            return violations.isEmpty();
        }
    }

    public record Verification(Map<String, NamespaceVerification> namespaces) {
        public Verification {
            // The map is copied into a LinkedHashMap so it keeps the caller's key order and later
            // changes to the source do not show through.
            namespaces = Collections.unmodifiableMap(new LinkedHashMap<>(namespaces));
        }

        public boolean compatible() {
            return namespaces.values().stream().allMatch(NamespaceVerification::compatible);
        }

        public List<Violation> violations() {
            return namespaces.values().stream()
                    .flatMap(value -> value.violations().stream())
                    .toList();
        }

        /**
         * Produces "id (reason)" entries joined by ", ", in namespace then ID order, or "none"
         * when there are no violations.
         */
        public String incompatibilityMessage() {
            return violations().stream()
                    .map(value -> value.registryId() + " (" + value.reason() + ")")
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("none");
        }
    }
}
