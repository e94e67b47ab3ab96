/*
 * Checks a point-of-interest record that describes a buried dig site and turns it into a fixed
 * site: a centre, the target positions and a map of expected soil blocks. from() picks the
 * record's mission markers by type and by the contract string that fits the site kind. It takes
 * the single investigation anchor as the centre, collects the soil markers keyed by position, and
 * collects the target markers sorted by packed position. The canonical constructor then enforces
 * the geometry and the soil types. from() turns any failed check, whether its own or the
 * constructor's, into null instead of an exception.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public record BuriedSearchSite(BlockPos center, List<BlockPos> targets, Map<BlockPos, String> soil,
        boolean wilderness) {
    /**
     * Value that each marker's "contract" setting must equal at farmhouse-yard sites; wilderness
     * sites use WILDERNESS_CONTRACT instead.
     */
    public static final String CONTRACT = "dtc-buried-soil-1";
    /** Natural terrain blocks accepted as soil at wilderness sites. */
    private static final Set<String> WILDERNESS_SOIL = Set.of(
            "minecraft:dirt", "minecraft:grass_block", "minecraft:coarse_dirt", "minecraft:rooted_dirt",
            "minecraft:podzol", "minecraft:mycelium", "minecraft:sand", "minecraft:red_sand",
            "minecraft:gravel", "minecraft:clay", "minecraft:mud", "minecraft:packed_mud",
            "minecraft:snow_block", "minecraft:stone", "minecraft:sandstone", "minecraft:red_sandstone",
            "minecraft:moss_block", "minecraft:tuff", "minecraft:gray_terracotta", "minecraft:brown_terracotta",
            "minecraft:orange_terracotta", "minecraft:terracotta", "minecraft:basalt", "minecraft:blackstone",
            "minecraft:deepslate", "minecraft:packed_ice");
    public static final String WILDERNESS_ID = "b7_settlements:wilderness_buried_site";
    public static final String WILDERNESS_CONTRACT = "b7-wilderness-buried-soil-1";

    /**
     * Builds a non-wilderness site, so every soil value must pass soilBlock rather than the wider
     * natural-soil list.
     */
    public BuriedSearchSite(BlockPos center, List<BlockPos> targets, Map<BlockPos, String> soil) {
        this(center, targets, soil, false);
    }

    /**
     * Only dirt and grass block count as soil here; a null id gives false.
     */
    public static boolean soilBlock(String id) { return "minecraft:dirt".equals(id) || "minecraft:grass_block".equals(id); }

    public static BuriedSearchSite from(PoiRecord record) {
        // This is worked out before the null check, which is harmless because wilderness(null)
        // returns false.
        boolean wilderness = wilderness(record);
        String contract = wilderness ? WILDERNESS_CONTRACT : CONTRACT;
        // Rejects a record that has a trader anchor, whose building is neither the wilderness site
        // nor the farmhouse yard, that lacks the investigation capability, or that has anything
        // but exactly one rally anchor.
        if (record == null || record.traderAnchor() != null || !(wilderness || "b7_settlements:countryfarmhouseyard1".equals(record.buildingId()))
                || !record.supportsCapability("investigation") || record.rallyAnchors().size() != 1) return null;
        var anchors = record.missionMarkers().stream().filter(m -> marker(m, "investigation_anchor", contract)).toList();
        // The single investigation anchor must be in the record's dimension and inside its
        // property bounds; its position becomes the centre.
        if (anchors.size() != 1 || !record.dimension().equals(anchors.getFirst().position().dimension())
                || !record.propertyBounds().contains(anchors.getFirst().position().blockPos())) return null;
        Map<BlockPos, String> soil = new LinkedHashMap<>();
        for (var marker : record.missionMarkers()) {
            if (!marker(marker, "buried_soil", contract)) continue;
            var pos = marker.position().blockPos();
            // Two soil markers that normalise to one block are ambiguous rather than implicitly overwritten.
            if (!record.dimension().equals(marker.position().dimension()) || !record.propertyBounds().contains(pos)
                    || soil.putIfAbsent(pos, marker.settings().get("block")) != null) return null;
        }
        // Target markers in another dimension are dropped rather than rejected. Sorting by packed
        // long gives a fixed order whatever the marker order was.
        var targets = record.missionMarkers().stream().filter(m -> marker(m, "buried_target", contract))
                .filter(m -> record.dimension().equals(m.position().dimension()))
                .map(m -> m.position().blockPos()).sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
        // Validation failures from the constructor, whether IllegalArgumentException or
        // NullPointerException, surface as a null site, so callers test only for null.
        try { return new BuriedSearchSite(anchors.getFirst().position().blockPos(), targets, soil, wilderness); }
        catch (RuntimeException ignored) { return null; }
    }

    public BuriedSearchSite(BlockPos center, List<BlockPos> targets, Map<BlockPos, String> soil, boolean wilderness) {
        // Copies come first so that the checks and the stored fields see the same data the caller
        // can no longer change.
        center = center.immutable(); targets = List.copyOf(targets); soil = Map.copyOf(soil);
        if (targets.isEmpty() || targets.size() > 32 || soil.size() < 40 || soil.size() > 243) throw new IllegalArgumentException("incomplete buried site");
        for (var solid : soil.entrySet()) {
            // Soil must lie in the three layers from centre Y minus 2 up to centre Y and within
            // horizontal distance 5. An offset of (3, 4) gives exactly 5 and passes; (4, 4) gives
            // about 5.66 and fails.
            if (solid.getKey().getY() < center.getY() - 2 || solid.getKey().getY() > center.getY()
                    || Math.hypot((double) solid.getKey().getX() - center.getX(), (double) solid.getKey().getZ() - center.getZ()) > 5
                    || !(wilderness ? naturalSoilBlock(solid.getValue()) : soilBlock(solid.getValue()))) {
                throw new IllegalArgumentException("invalid soil marker");
            }
        }
        for (var target : targets) {
            double radius = Math.hypot((double) target.getX() - center.getX(), (double) target.getZ() - center.getZ());
            // Each target sits exactly two below the centre, 1 to 3 blocks away horizontally, with
            // marked soil at it and in the two blocks above. An offset of (0, 0) gives radius 0
            // and fails; (2, 2) gives about 2.83 and passes.
            if (target.getY() != center.getY() - 2 || radius < 1 || radius > 3 || !soil.containsKey(target)
                    || !soil.containsKey(target.above()) || !soil.containsKey(target.above(2))) throw new IllegalArgumentException("unburied target");
        }
        // from() can yield two equal targets when two markers share a block, so duplicates are
        // caught here.
        if (new HashSet<>(targets).size() != targets.size()) throw new IllegalArgumentException("duplicate buried target");
        this.center = center; this.targets = targets; this.soil = soil; this.wilderness = wilderness;
    }

    /**
     * The null check matters because the set from Set.of throws on contains(null).
     */
    public static boolean naturalSoilBlock(String id) { return id != null && WILDERNESS_SOIL.contains(id); }

    public static boolean wilderness(PoiRecord record) { return record != null && WILDERNESS_ID.equals(record.buildingId()); }

    private static boolean marker(WorldMissionMarker marker, String type, String contract) {
        // contract.equals(...) tolerates a missing "contract" setting and simply returns false.
        return type.equals(marker.markerType()) && contract.equals(marker.settings().get("contract"));
    }
}
