/*
 * Audits how many structure sets with a CityReservationAwarePlacement each optional foreign
 * namespace carries, both in the loaded structure-set registry and among the chunk generator's
 * active structure sets. A fixed table lists the audited namespaces and their expected counts.
 * Each namespace's expectation drops to zero unless keys in the structure-set or structure
 * registry show that namespace is present. audit detects presence, derives expectations, counts
 * registry and active placements, and summarizes them into immutable records. It then logs one
 * line per namespace and returns the result; it never changes registry data and never stops
 * startup.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Startup audit for city-aware placements in optional foreign structure sets. */
public final class ForeignStructureSetCompatibilityAudit {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForeignStructureSetCompatibilityAudit.class);
    /**
     * Audited namespaces mapped to the number of city-aware placements each should carry when
     * present; the key order here fixes the order of results, log lines and mismatch lists,
     * because every count map and summary iterates these keys.
     */
    private static final Map<String, Integer> EXPECTED_BY_NAMESPACE;

    static {
        // A LinkedHashMap keeps insertion order, and wrapping it unmodifiable freezes the table
        // after class initialization.
        final LinkedHashMap<String, Integer> expected = new LinkedHashMap<>();
        expected.put("horror_element_mod", 15);
        expected.put("survival_instinct", 12);
        EXPECTED_BY_NAMESPACE = Collections.unmodifiableMap(expected);
    }

    private ForeignStructureSetCompatibilityAudit() {
    }

    /**
     * Stable startup summary. Registry counts come from the loaded structure-set
     * registry, active counts from the generator's possible structure sets.
     */
    public static AuditResult audit(
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState
    ) {
        Objects.requireNonNull(registryAccess, "registryAccess");
        Objects.requireNonNull(structureState, "structureState");
        // A missing registry becomes null rather than an exception, so presence detection below
        // can still consult the structure registry on its own.
        final Registry<StructureSet> registry = registryAccess.lookup(Registries.STRUCTURE_SET).orElse(null);
        // Expectations are derived before the null check, so a namespace seen only through
        // structure keys still expects its full count even when structure sets are unreadable, and
        // is then reported as a mismatch with actual 0.
        final Map<String, Integer> effectiveExpectations = effectiveExpectations(detectPresentOptionalNamespaces(
                registryAccess,
                registry
        ));
        if (registry == null) {
            // Empty count maps read as 0 for every namespace in summarize, so each namespace whose
            // expectation is above zero is logged at warn level.
            final AuditResult missing = summarize(
                    effectiveExpectations,
                    Map.of(),
                    Map.of(),
                    0
            );
            LOGGER.warn(
                    "DTC foreign structure compatibility audit could not read the structure-set registry; "
                            + "loaded registry data remains unchanged and server startup will continue"
            );
            logNamespaceResults(missing);
            return missing;
        }
        // Registry counts cover every loaded set, while state counts cover only the sets the given
        // generator state lists as possible; the two can differ and only the registry count is
        // compared with expectations.
        final Map<String, Integer> registryCounts = countRegistryPlacements(registry);
        final StateCounts stateCounts = countStatePlacements(registry, structureState);
        final AuditResult result = summarize(
                effectiveExpectations,
                registryCounts,
                stateCounts.byNamespace(),
                stateCounts.unkeyed()
        );
        logNamespaceResults(result);
        if (result.unkeyedStateCustomPlacements() > 0) {
            LOGGER.warn(
                    "DTC foreign structure compatibility audit found {} active city-aware placement(s) without a "
                            + "registered structure-set key; registry data remains unchanged",
                    result.unkeyedStateCustomPlacements()
            );
        }
        return result;
    }

    /**
     * Counts registry entries whose placement is city-aware, per namespace of the entry's key;
     * namespaces outside the table are skipped because only pre-seeded keys pass the containsKey
     * check.
     */
    private static Map<String, Integer> countRegistryPlacements(Registry<StructureSet> registry) {
        final Map<String, Integer> counts = emptyCounts();
        for (Map.Entry<ResourceKey<StructureSet>, StructureSet> entry : registry.entrySet()) {
            final Identifier id = entry.getKey().identifier();
            if (entry.getValue().placement() instanceof CityReservationAwarePlacement
                    && counts.containsKey(id.getNamespace())) {
                // The key was seeded with 0 by emptyCounts, so the remapping function never
                // receives a null count.
                counts.compute(id.getNamespace(), (ignored, count) -> count + 1);
            }
        }
        return counts;
    }

    /**
     * Counts city-aware placements among the generator's possible sets, naming each by its holder
     * key or, failing that, by reverse lookup of the set value in the registry; a set found by
     * neither is counted as unkeyed, whatever namespace it might belong to.
     */
    private static StateCounts countStatePlacements(
            Registry<StructureSet> registry,
            ChunkGeneratorStructureState structureState
    ) {
        final Map<String, Integer> counts = emptyCounts();
        int unkeyed = 0;
        for (Holder<StructureSet> holder : structureState.possibleStructureSets()) {
            final StructureSet structureSet = holder.value();
            if (!(structureSet.placement() instanceof CityReservationAwarePlacement)) {
                continue;
            }
            // unwrapKey is empty for a holder not bound to a registry key, which is why the
            // registry lookup by value serves as a fallback.
            final Identifier id = holder.unwrapKey()
                    .map(key -> key.identifier())
                    .orElseGet(() -> registry.getResourceKey(structureSet)
                            .map(key -> key.identifier())
                            .orElse(null));
            if (id == null) {
                unkeyed++;
                continue;
            }
            if (counts.containsKey(id.getNamespace())) {
                counts.compute(id.getNamespace(), (ignored, count) -> count + 1);
            }
        }
        return new StateCounts(counts, unkeyed);
    }

    /**
     * Returns a fresh mutable map with every audited namespace at 0 in table order; both counting
     * methods rely on these keys being present.
     */
    private static Map<String, Integer> emptyCounts() {
        final LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        EXPECTED_BY_NAMESPACE.keySet().forEach(namespace -> counts.put(namespace, 0));
        return counts;
    }

    /**
     * Presence is detected from the namespaces of loaded structure-set and
     * structure registry keys.
     */
    private static Set<String> detectPresentOptionalNamespaces(
            RegistryAccess registryAccess,
            Registry<StructureSet> structureSets
    ) {
        // A namespace counts as present if any key in either registry uses it; the set collapses
        // duplicates and the immutable copy is returned.
        final Set<String> present = new HashSet<>();
        if (structureSets != null) {
            structureSets.keySet().stream()
                    .map(Identifier::getNamespace)
                    .filter(EXPECTED_BY_NAMESPACE::containsKey)
                    .forEach(present::add);
        }
        registryAccess.lookup(Registries.STRUCTURE).ifPresent(structures -> structures.keySet().stream()
                .map(Identifier::getNamespace)
                .filter(EXPECTED_BY_NAMESPACE::containsKey)
                .forEach(present::add));
        return Set.copyOf(present);
    }

    /**
     * Keeps the table value for present namespaces and uses 0 for absent ones, so an absent
     * optional mod matches when its registry count is also 0; with only the first namespace
     * present the result is {first: 15, second: 0}.
     */
    private static Map<String, Integer> effectiveExpectations(Set<String> presentNamespaces) {
        final LinkedHashMap<String, Integer> effective = new LinkedHashMap<>();
        EXPECTED_BY_NAMESPACE.forEach((namespace, expected) -> effective
                .put(namespace, presentNamespaces.contains(namespace) ? expected : 0));
        return effective;
    }

    /**
     * Uses the full static table as expectations, as if every optional namespace were present.
     */
    static AuditResult summarize(
            Map<String, Integer> registryCounts,
            Map<String, Integer> stateCounts,
            int unkeyedStateCustomPlacements
    ) {
        return summarize(
                EXPECTED_BY_NAMESPACE,
                registryCounts,
                stateCounts,
                unkeyedStateCustomPlacements
        );
    }

    /**
     * Builds one result per table namespace in table order, reading keys missing from any given
     * map as 0 and ignoring extra keys; totals are the sums over those namespaces. Negative counts
     * are rejected, so expected 15, registry 15 and active 0 give a matching namespace whose
     * active total is 0.
     */
    static AuditResult summarize(
            Map<String, Integer> expectedCounts,
            Map<String, Integer> registryCounts,
            Map<String, Integer> stateCounts,
            int unkeyedStateCustomPlacements
    ) {
        Objects.requireNonNull(expectedCounts, "expectedCounts");
        Objects.requireNonNull(registryCounts, "registryCounts");
        Objects.requireNonNull(stateCounts, "stateCounts");
        if (unkeyedStateCustomPlacements < 0) {
            throw new IllegalArgumentException("negative unkeyed placement count");
        }
        final LinkedHashMap<String, NamespaceResult> results = new LinkedHashMap<>();
        int expectedTotal = 0;
        int registryTotal = 0;
        int stateTotal = 0;
        for (String namespace : EXPECTED_BY_NAMESPACE.keySet()) {
            final int expected = nonNegativeCount(expectedCounts, namespace);
            final int registryActual = nonNegativeCount(registryCounts, namespace);
            final int stateActual = nonNegativeCount(stateCounts, namespace);
            results.put(namespace, new NamespaceResult(namespace, expected, registryActual, stateActual));
            expectedTotal += expected;
            registryTotal += registryActual;
            stateTotal += stateActual;
        }
        return new AuditResult(
                results,
                expectedTotal,
                registryTotal,
                stateTotal,
                unkeyedStateCustomPlacements
        );
    }

    private static int nonNegativeCount(Map<String, Integer> counts, String namespace) {
        final int count = counts.getOrDefault(namespace, 0);
        if (count < 0) {
            throw new IllegalArgumentException("negative placement count for " + namespace);
        }
        return count;
    }

    /**
     * Logs at info when a namespace's registry count equals its expectation and at warn otherwise;
     * the active-generator count is printed but never changes the level.
     */
    private static void logNamespaceResults(AuditResult result) {
        for (NamespaceResult namespace : result.namespaces().values()) {
            if (namespace.registryMatchesExpectation()) {
                LOGGER.info(
                        "DTC foreign structure compatibility audit namespace={} optional_mod_present={} "
                                + "expected={} actual={} active_for_generator={}",
                        namespace.namespace(),
                        namespace.expectedCustomPlacements() > 0,
                        namespace.expectedCustomPlacements(),
                        namespace.registryCustomPlacements(),
                        namespace.activeStateCustomPlacements()
                );
            } else {
                LOGGER.warn(
                        "DTC foreign structure compatibility audit namespace={} optional_mod_present={} "
                                + "expected={} actual={} active_for_generator={}. A higher-priority user/world "
                                + "data pack may have replaced compatibility data; DTC preserves the loaded registry "
                                + "and does not overwrite it or abort startup",
                        namespace.namespace(),
                        namespace.expectedCustomPlacements() > 0,
                        namespace.expectedCustomPlacements(),
                        namespace.registryCustomPlacements(),
                        namespace.activeStateCustomPlacements()
                );
            }
        }
    }

    /** Immutable audit result. */
    public record AuditResult(
            Map<String, NamespaceResult> namespaces,
            int expectedCustomPlacements,
            int registryCustomPlacements,
            int activeStateCustomPlacements,
            int unkeyedStateCustomPlacements
    ) {
        /**
         * Copies the namespace map into an unmodifiable LinkedHashMap, keeping order and detaching
         * it from the caller's map; the totals are only checked for sign, not against the
         * per-namespace values.
         */
        public AuditResult {
            Objects.requireNonNull(namespaces, "namespaces");
            namespaces = Collections.unmodifiableMap(new LinkedHashMap<>(namespaces));
            if (expectedCustomPlacements < 0
                    || registryCustomPlacements < 0
                    || activeStateCustomPlacements < 0
                    || unkeyedStateCustomPlacements < 0) {
                throw new IllegalArgumentException("negative audit total");
            }
        }

        /**
         * allMatch over an empty map is true, but results built by summarize always hold one entry
         * per table namespace.
         */
        public boolean registryMatchesAllExpectations() {
            return namespaces.values().stream().allMatch(NamespaceResult::registryMatchesExpectation);
        }

        /**
         * Lists mismatched namespaces in map order as an immutable list, empty exactly when
         * registryMatchesAllExpectations is true.
         */
        public List<String> mismatchedNamespaces() {
            final List<String> mismatches = new ArrayList<>();
            namespaces.values().stream()
                    .filter(result -> !result.registryMatchesExpectation())
                    .map(NamespaceResult::namespace)
                    .forEach(mismatches::add);
            return List.copyOf(mismatches);
        }
    }

    /** Per-namespace split between registry data and active-generator state. */
    public record NamespaceResult(
            String namespace,
            int expectedCustomPlacements,
            int registryCustomPlacements,
            int activeStateCustomPlacements
    ) {
        public NamespaceResult {
            Objects.requireNonNull(namespace, "namespace");
            if (expectedCustomPlacements < 0
                    || registryCustomPlacements < 0
                    || activeStateCustomPlacements < 0) {
                throw new IllegalArgumentException("negative placement count");
            }
        }

        /**
         * Only the registry count takes part; the active-generator count may differ without making
         * the namespace mismatched.
         */
        public boolean registryMatchesExpectation() {
            return registryCustomPlacements == expectedCustomPlacements;
        }
    }

    /**
     * Pairs per-namespace active counts with the number of active city-aware sets whose key could
     * not be resolved.
     */
    private record StateCounts(Map<String, Integer> byNamespace, int unkeyed) {
    }
}
