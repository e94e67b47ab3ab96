/*
 * Two static checks used around structure placement. The first asks whether a structure start was
 * put in place during generation, by comparing references. The second asks whether any structure
 * piece's horizontal bounds touch a city plan's reserved area.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Pure Structure-placement policy for the integrated DTC/Vanilla contract.
 */
final class DtcV4StructureExclusion {
    private DtcV4StructureExclusion() {
    }

    static boolean wasInstalledDuringGeneration(StructureStart startBeforeGeneration, StructureStart startAfterGeneration) {
        // The comparison is by identity: a missing start afterwards gives false, and a new or
        // replaced instance gives true.
        return startAfterGeneration != null && startBeforeGeneration != startAfterGeneration;
    }

    static boolean intersectsReservedArea(DtcV4CityTerrainPlan plan, Collection<BoundingBox> pieceBoxes) {
        Objects.requireNonNull(plan, "city terrain plan");
        Objects.requireNonNull(pieceBoxes, "piece boxes");
        // Only x and z extents are passed on, so height is ignored. A null box throws, and an
        // empty collection gives false.
        for (BoundingBox box : pieceBoxes) {
            BoundingBox exact = Objects.requireNonNull(box, "piece bounding box");
            if (plan.intersectsReservedArea(exact.minX(), exact.minZ(), exact.maxX(), exact.maxZ())) {
                return true;
            }
        }
        return false;
    }
}
