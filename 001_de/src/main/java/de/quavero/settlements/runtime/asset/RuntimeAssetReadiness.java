/*
 * Holds dataset blockers as a sorted, duplicate-free list, where an empty list means building and
 * road materialization may proceed. evaluate builds reasons from missing mods, unregistered
 * palette blocks and unregistered block-entity types. withBlockingReasons and requiringDatasets
 * return new instances that merge extra reasons into the existing ones, so readiness only gains
 * reasons and never loses them.
 */
package de.quavero.settlements.runtime.asset;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Predicate;

/** Deterministic dataset blockers; building and road materialization require an exactly empty set. */
public record RuntimeAssetReadiness(List<String> blockingReasons) {
    public RuntimeAssetReadiness {
        // Passing through a TreeSet sorts in natural string order and drops duplicates, so
        // ["b","a","b"] becomes ["a","b"]. A null reason throws NullPointerException.
        blockingReasons = List.copyOf(new java.util.TreeSet<>(blockingReasons));
    }

    public static RuntimeAssetReadiness ready() { return new RuntimeAssetReadiness(List.of()); }

    public static RuntimeAssetReadiness blocked(String reason) {
        return new RuntimeAssetReadiness(List.of(Objects.requireNonNull(reason, "reason")));
    }

    public boolean materializationReady() { return blockingReasons.isEmpty(); }

    public RuntimeAssetReadiness withBlockingReasons(Collection<String> additionalReasons) {
        Objects.requireNonNull(additionalReasons, "additionalReasons");
        // Merging deduplicates: blocked("x") with ["x","y"] added yields [x, y].
        java.util.TreeSet<String> reasons = new java.util.TreeSet<>(blockingReasons);
        reasons.addAll(additionalReasons);
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }

    /** Proves registered dependencies, authoritative palette blocks, and block-entity types before publication. */
    public static RuntimeAssetReadiness evaluate(
            Map<String, ? extends Collection<String>> dependenciesByAsset,
            Map<String, ? extends Collection<String>> paletteBlocksByTemplate,
            Predicate<String> loadedMod,
            Predicate<String> registeredBlock) {
        // Supplies no block entities and a predicate accepting every type, so only mod
        // dependencies and palette blocks are checked.
        return evaluate(dependenciesByAsset, paletteBlocksByTemplate, Map.of(),
                loadedMod, registeredBlock, ignored -> true);
    }

    public static RuntimeAssetReadiness evaluate(
            Map<String, ? extends Collection<String>> dependenciesByAsset,
            Map<String, ? extends Collection<String>> paletteBlocksByTemplate,
            Map<String, ? extends Collection<String>> blockEntitiesByTemplate,
            Predicate<String> loadedMod,
            Predicate<String> registeredBlock,
            Predicate<String> registeredBlockEntity) {
        Objects.requireNonNull(dependenciesByAsset, "dependenciesByAsset");
        Objects.requireNonNull(paletteBlocksByTemplate, "paletteBlocksByTemplate");
        Objects.requireNonNull(blockEntitiesByTemplate, "blockEntitiesByTemplate");
        Objects.requireNonNull(loadedMod, "loadedMod");
        Objects.requireNonNull(registeredBlock, "registeredBlock");
        Objects.requireNonNull(registeredBlockEntity, "registeredBlockEntity");

        java.util.TreeSet<String> reasons = new java.util.TreeSet<>();
        // The "minecraft" dependency is skipped before the loaded-mod predicate is consulted.
        // Every other missing dependency adds one reason naming both asset and mod.
        dependenciesByAsset.forEach((assetId, dependencies) -> dependencies.stream()
                .filter(id -> !"minecraft".equals(id))
                .filter(id -> !loadedMod.test(id))
                .forEach(id -> reasons.add("asset " + assetId + " requires missing mod " + id)));
        // One reason per unregistered block id per template, so the same block missing from two
        // templates yields two reasons.
        paletteBlocksByTemplate.forEach((templateId, blockIds) -> blockIds.stream()
                .filter(id -> !registeredBlock.test(id))
                .forEach(id -> reasons.add("structure " + templateId + " references unregistered block " + id)));
        blockEntitiesByTemplate.forEach((templateId, blockEntityTypeIds) -> blockEntityTypeIds.stream()
                .filter(id -> !registeredBlockEntity.test(id))
                .forEach(id -> reasons.add("structure " + templateId + " references unregistered block entity " + id)));
        // The set is already sorted, and the constructor sorts it again anyway.
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }

    /**
     * Keeps existing reasons and adds one per empty collection, plus one when the active profile
     * is absent. Example: an empty roadProfileIds with active "default" adds both the
     * empty-dataset reason and the missing-profile reason.
     */
    public RuntimeAssetReadiness requiringDatasets(
            Collection<String> buildingIds,
            Collection<String> roadIds,
            Collection<String> roadProfileIds,
            String activeRoadProfile) {
        Objects.requireNonNull(buildingIds, "buildingIds");
        Objects.requireNonNull(roadIds, "roadIds");
        Objects.requireNonNull(roadProfileIds, "roadProfileIds");
        Objects.requireNonNull(activeRoadProfile, "activeRoadProfile");
        java.util.TreeSet<String> reasons = new java.util.TreeSet<>(blockingReasons);
        if (buildingIds.isEmpty()) {
            reasons.add("runtime building dataset is empty");
        }
        if (roadIds.isEmpty()) {
            reasons.add("runtime road dataset is empty");
        }
        if (roadProfileIds.isEmpty()) {
            reasons.add("runtime road profile dataset is empty");
        }
        if (!roadProfileIds.contains(activeRoadProfile)) {
            reasons.add("settlement config references missing road profile " + activeRoadProfile);
        }
        return new RuntimeAssetReadiness(List.copyOf(reasons));
    }
}
