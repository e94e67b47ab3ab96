/*
 * Checks that a freshly reloaded set of DTC catalogs may be published. A Generations vector is
 * captured from the live runtime analysis before the reload. After the reload, validateAnalysis
 * requires every family's generation to have strictly increased, then checks that loot classes,
 * object profiles, depletion policies, loot decor and vehicle templates reference one another
 * consistently. validateCompiledWorldgen requires a ready compiled catalog and proves it matches
 * the runtime asset snapshot by recompiling it and comparing the encoded bytes. Every check
 * reports failure by throwing, so a caller that returns normally has a bundle that passed all of
 * them.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.loot.LootClass;
import de.quavero.settlements.runtime.loot.LootDataSnapshot;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyCatalog;
import de.quavero.settlements.runtime.worldgen.decor.DecorPalette;
import de.quavero.settlements.runtime.worldgen.vehicle.VehicleTemplate;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Validates DTC catalog generations and cross-family contracts before a reload candidate
 * is published.
 */
final class DtcReloadCatalogState {
    /**
     * Holder of static checks only; it is never instantiated.
     */
    private DtcReloadCatalogState() {
    }

    /**
     * Reads the current global runtime analysis, so calling it before reload work begins yields
     * the baseline that requireAdvancedBy later compares against.
     */
    static Generations generations() {
        return Generations.from(DtcRuntimeCatalogBundle.capture(RuntimeAssetCatalog.get().analysis()));
    }

    static void validateForPublication(Generations beforeReload, CompiledWorldgenCatalog compiledCatalog,
            DtcRuntimeCatalogBundle bundle) {
        // The analysis checks run first, so a stale or inconsistent bundle is rejected before the
        // compiled catalog is recompiled and compared.
        validateAnalysis(beforeReload, bundle);
        validateCompiledWorldgen(compiledCatalog, bundle);
    }

    static void validateAnalysis(Generations beforeReload, DtcRuntimeCatalogBundle bundle) {
        // A null baseline is rejected at once, and the generation check runs before the contract
        // checks, so a bundle that did not advance fails on staleness rather than on a contract
        // mismatch.
        Objects.requireNonNull(beforeReload, "pre-reload generations")
                .requireAdvancedBy(Generations.from(bundle));
        validateLootContracts(bundle);
        validateVehicleContracts(bundle);
    }

    static void validateCompiledWorldgen(CompiledWorldgenCatalog compiledCatalog, DtcRuntimeCatalogBundle bundle) {
        Objects.requireNonNull(compiledCatalog, "compiled worldgen catalog");
        // The message names the rule that worldgenReady is meant to report: the catalog must be
        // bound and payload-complete before its runtime assets are compared.
        if (!compiledCatalog.worldgenReady()) {
            throw new IllegalStateException("compiled catalog is not bound and payload-complete");
        }
        validateCompiledRuntimeAssets(compiledCatalog, bundle.runtimeAssets());
    }

    /**
     * Recompiles the runtime asset snapshot with the compiled catalog's blobs and
     * compatibility and requires the result to encode to identical bytes.
     */
    static void validateCompiledRuntimeAssets(CompiledWorldgenCatalog compiled,
            RuntimeAssetCatalog.Snapshot runtime) {
        // Compilation needs a materialization-ready snapshot, so this precondition is checked
        // before compile is attempted.
        if (!runtime.materializationReady()) {
            throw new IllegalStateException("runtime assets are analysis-visible but not materialization-ready");
        }
        final CompiledWorldgenCatalog rebuilt;
        try {
            // Only the runtime snapshot is taken from the bundle; blobs and compatibility come
            // from the compiled catalog itself, so any difference in the result must come from the
            // runtime-derived metadata, policy or configuration.
            rebuilt = CompiledWorldgenCatalog.compile(runtime, compiled.blobs(),
                    compiled.compatibility());
        } catch (IllegalArgumentException invalidProjection) {
            throw new IllegalStateException("compiled/runtime source projection cannot be reconstructed",
                    invalidProjection);
        }
        // A byte-for-byte comparison of the two canonical encodings, so even a single differing
        // field in the rebuilt catalog rejects publication.
        if (!Arrays.equals(compiled.encoded(), rebuilt.encoded())) {
            throw new IllegalStateException(
                    "compiled/runtime canonical metadata, policy or configuration differs");
        }
    }

    /**
     * Checks four links in order: object profiles to loot classes, depletion policies to object
     * profiles, loot decor to object profiles, and loot decor to depletion policies. The first
     * broken link throws.
     */
    private static void validateLootContracts(DtcRuntimeCatalogBundle bundle) {
        LootDataSnapshot lootData = bundle.lootData();
        LootObjectProfileCatalog.Snapshot objectProfiles = bundle.lootObjectProfiles();
        PhaseFiveLootPolicyCatalog.Snapshot policies = bundle.phaseFiveLootPolicy();
        DecorPalette decor = bundle.phaseFiveDecor().palette();
        // Loot classes are matched by name() strings, so a profile matches whenever its class name
        // appears among the classes that have loot data.
        Set<String> availableLootClasses = new HashSet<>();
        lootData.profilesByClass().keySet().forEach(lootClass -> availableLootClasses.add(lootClass.name()));
        objectProfiles.objects().forEach((id, profile) -> {
            if (!availableLootClasses.contains(profile.lootClass().name())) {
                throw new IllegalStateException("object profile references missing loot class "
                        + profile.lootClass() + ": " + id);
            }
        });
        // Every policy key must be an existing object-profile id; extra profiles without a policy
        // are allowed here.
        for (String blockId : policies.byBlockId().keySet()) {
            if (!objectProfiles.objects().containsKey(blockId)) {
                throw new IllegalStateException("Phase-5 policy references missing object profile " + blockId);
            }
        }
        // Only entries with the LOOT role take part in these checks; all other roles are skipped.
        for (DecorPalette.Entry entry : decor.entries()) {
            if (entry.role() != DecorPalette.Role.LOOT) {
                continue;
            }
            // A LOOT entry without a profile id fails here with NoSuchElementException rather than
            // the IllegalStateException used by the other checks.
            String profileId = entry.lootObjectProfileId().orElseThrow();
            LootObjectProfileCatalog.ObjectProfile profile = objectProfiles.objects().get(profileId);
            if (profile == null) {
                throw new IllegalStateException("Phase-5 decor references missing object profile " + profileId);
            }
            // The decor block id must be the profile id itself, and both sides must name the same
            // loot class; a missing decor loot class throws NoSuchElementException.
            if (!entry.blockId().equals(profileId)
                    || !entry.lootClass().orElseThrow().name().equals(profile.lootClass().name())) {
                throw new IllegalStateException("Phase-5 decor/object contract differs for " + entry.entryId());
            }
            // Both rules are reduced to the question "is anything other than REQUIRE_ABSENT?".
            // Only absent versus not-absent is compared, so two different non-absent rules still
            // count as equal.
            boolean decorRequiresEntity = entry.blockEntityRule() != DecorPalette.BlockEntityRule.REQUIRE_ABSENT;
            boolean profileRequiresEntity = profile.blockEntityRule()
                    != LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT;
            if (decorRequiresEntity != profileRequiresEntity) {
                throw new IllegalStateException("Phase-5 decor/object block-entity rule differs for "
                        + entry.entryId());
            }
            // Because blockId equals profileId at this point, this requires that every loot decor
            // profile also has a depletion policy.
            if (!policies.byBlockId().containsKey(entry.blockId())) {
                throw new IllegalStateException("Phase-5 decor references missing depletion policy "
                        + entry.blockId());
            }
        }
    }

    /**
     * Groups are indexed by groupId; if two groups share an id, the later one in iteration order
     * replaces the earlier.
     */
    private static void validateVehicleContracts(DtcRuntimeCatalogBundle bundle) {
        Map<String, LootObjectProfileCatalog.VehicleGroup> groups = new HashMap<>();
        for (LootObjectProfileCatalog.VehicleGroup group : bundle.lootObjectProfiles().vehicleGroups()) {
            groups.put(group.groupId(), group);
        }
        for (VehicleTemplate template : bundle.phaseFourVehicles().allTemplates()) {
            LootObjectProfileCatalog.VehicleGroup group = groups.get(template.groupId());
            // A template fails if its group is unknown, if its front or rear block ids differ from
            // the group's primary or secondary registry ids, or if the opposite-facing flags
            // disagree.
            if (group == null
                    || !group.primaryRegistryId().equals(template.frontBlockId())
                    || !group.secondaryRegistryId().equals(template.rearBlockId())
                    || group.requireOppositeFacing() != template.rearOppositeFacing()) {
                throw new IllegalStateException("vehicle/object contract differs for " + template.id());
            }
        }
    }

    /** Immutable vector of the generations of all eleven DTC catalog families. */
    record Generations(Map<DtcCatalogFamily, Long> values) {
        /**
         * The compact constructor validates and normalizes the generations, so every instance
         * holds one non-negative generation per family.
         */
        Generations {
            EnumMap<DtcCatalogFamily, Long> normalized = new EnumMap<>(DtcCatalogFamily.class);
            // A null map or a null family key throws NullPointerException; a null or negative
            // generation throws IllegalArgumentException naming the family.
            Objects.requireNonNull(values, "catalog generations").forEach((family, generation) -> {
                Objects.requireNonNull(family, "catalog family");
                if (generation == null || generation < 0L) {
                    throw new IllegalArgumentException("invalid generation for " + family);
                }
                normalized.put(family, generation);
            });
            // The keys are unique enum constants, so a size equal to the number of families means
            // every family is present.
            if (normalized.size() != DtcCatalogFamily.values().length) {
                throw new IllegalArgumentException("generation vector does not contain all eleven families");
            }
            // Map.copyOf makes the vector immutable but drops EnumMap ordering; requireAdvancedBy
            // iterates the enum itself, so its check order stays deterministic.
            values = Map.copyOf(normalized);
        }

        /**
         * Asks the bundle for each family's generation; the constructor then rejects any null or
         * negative value.
         */
        static Generations from(DtcRuntimeCatalogBundle bundle) {
            Objects.requireNonNull(bundle, "runtime catalog bundle");
            EnumMap<DtcCatalogFamily, Long> values = new EnumMap<>(DtcCatalogFamily.class);
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                values.put(family, bundle.generation(family));
            }
            return new Generations(values);
        }

        /**
         * The check is strict: a family with before=4 and after=4 fails, and after=5 passes.
         * Families are checked in declaration order, and the first one that did not advance is
         * reported.
         */
        void requireAdvancedBy(Generations afterReload) {
            Objects.requireNonNull(afterReload, "post-reload generations");
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                // Unboxing cannot hit a null here because the constructor guarantees both vectors
                // contain every family.
                long before = values.get(family);
                long after = afterReload.values.get(family);
                if (after <= before) {
                    throw new IllegalStateException("reload family did not advance: "
                            + family.stableId() + " (before=" + before + ", after=" + after + ')');
                }
            }
        }
    }
}
