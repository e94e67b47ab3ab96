/*
 * Produces, for one chunk's road work, a verdict for each cell and overall flags that say whether
 * the work may write to the world. It first collects the foreign structure piece boxes for the
 * chunk. It then classifies every touched cell by gateway and protection mask and by overlap with
 * those boxes, and derives a protection from both. Separately it checks that the native evidence
 * is active, authenticated and revalidated, that the authorization matches the slice root, and
 * that the binding is current. revalidate repeats the whole inspection and requires an equal
 * result.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Decides, cell by cell, whether road work may write into a loaded chunk. Each cell the work can
 * touch (writes, tunnel cells, clearance) gets its cities ownership, its protection and whether a
 * foreign structure overlaps it. A cell may be written only when the city does not protect it,
 * nothing protects it and no foreign structure is there.
 */
final class CurrentChunkOwnershipEvidenceGate {
    /** The foreign scan gives up rather than scanning a partial set beyond these bounds. */
    private static final int MAX_STARTS = 64;
    /**
     * Once this many boxes have been collected, one more piece makes the scan report unknown.
     */
    private static final int MAX_PIECES = 512;

    private CurrentChunkOwnershipEvidenceGate() {
    }

    enum CitiesOwnership {
        UNCLAIMED,
        /** Inside the road width of a city gateway: the road joins the city here. */
        GATEWAY,
        PROTECTED
    }

    enum Protection {
        NONE,
        PROTECTED,
        FOREIGN,
        UNKNOWN
    }

    enum ForeignOverlap {
        ABSENT,
        PRESENT,
        UNKNOWN
    }

    record Cell(int x, int y, int z, CitiesOwnership citiesOwnership, Protection protection,
                ForeignOverlap foreignOverlap) {
        /**
         * A GATEWAY or UNCLAIMED cell passes only with no protection and a foreign overlap proved
         * absent; an UNKNOWN overlap blocks it.
         */
        boolean worldWriteAuthorized() {
            return citiesOwnership != CitiesOwnership.PROTECTED
                    && protection == Protection.NONE
                    && foreignOverlap == ForeignOverlap.ABSENT;
        }
    }

    /**
     * productivelyIssued covers the evidence and binding checks; the other three flags summarize
     * the cells.
     */
    record Result(List<Cell> cells, boolean productivelyIssued, boolean completeProtectionKnown,
                  boolean foreignAbsenceProved, boolean worldWriteAuthorized) {
        Result {
            cells = List.copyOf(cells);
        }
    }

    static Result inspect(RoadRuntimePlanBinding.Binding binding,
                          List<VerifiedFlatGatewayProfile> cityGateways,
                          ServerLevel level,
                          LevelChunk chunk,
                          ScopedVerifiedNativeChunkEvidence nativeEvidence,
                          PreparedChunkWorkPackage work,
                          AuthorizedChunkWork authorizedWork) {
        List<BoundingBox> foreign = foreignBoxes(level, chunk);
        List<Cell> cells = new ArrayList<>();
        for (BlockPos pos : touchedCells(level, work)) {
            // The gateway test runs first, so a cell inside a gateway counts as GATEWAY even when
            // the protection mask covers it. Such a cell then gets protection NONE unless a
            // foreign structure overlaps it or the scan failed.
            CitiesOwnership city = gatewayCell(cityGateways, pos) ? CitiesOwnership.GATEWAY
                    : work.protectionMask().protects(pos.getX(), pos.getY(), pos.getZ())
                    ? CitiesOwnership.PROTECTED : CitiesOwnership.UNCLAIMED;
            // A failed scan makes every cell's overlap UNKNOWN.
            ForeignOverlap overlap = foreign == null ? ForeignOverlap.UNKNOWN
                    : foreign.stream().anyMatch(box -> box.isInside(pos))
                    ? ForeignOverlap.PRESENT : ForeignOverlap.ABSENT;
            Protection protection = city == CitiesOwnership.PROTECTED ? Protection.PROTECTED
                    : overlap == ForeignOverlap.PRESENT ? Protection.FOREIGN
                    : overlap == ForeignOverlap.UNKNOWN ? Protection.UNKNOWN : Protection.NONE;
            cells.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), city, protection, overlap));
        }
        // Evidence must be non-null, active, authenticated and revalidated at use time, and the
        // authorization must be for this slice root; binding currency is checked last.
        boolean issued = nativeEvidence != null
                && nativeEvidence.active()
                && nativeEvidence.nativeSourceAuthenticated()
                && nativeEvidence.useTimeRevalidated()
                && authorizedWork != null
                && authorizedWork.sliceRootSha256().equals(work.slice().rootSha256())
                && binding.requireCurrent(level);
        // foreignAbsenceProved needs a completed scan as well as no overlapping cell. With no
        // touched cells at all, the three cell flags are all true.
        return new Result(cells, issued,
                cells.stream().noneMatch(cell -> cell.protection() == Protection.UNKNOWN),
                foreign != null && cells.stream().allMatch(cell -> cell.foreignOverlap() == ForeignOverlap.ABSENT),
                cells.stream().allMatch(Cell::worldWriteAuthorized));
    }

    /** Inspects again; the earlier result stands only if nothing about any cell changed. */
    static boolean revalidate(Result previous,
                              RoadRuntimePlanBinding.Binding binding,
                              List<VerifiedFlatGatewayProfile> cityGateways,
                              ServerLevel level,
                              LevelChunk chunk,
                              ScopedVerifiedNativeChunkEvidence nativeEvidence,
                              PreparedChunkWorkPackage work,
                              AuthorizedChunkWork authorizedWork) {
        try {
            // Records compare by value, so cell order, every verdict and every flag must match;
            // touchedCells keeps a stable insertion order for this. Any runtime exception during
            // the re-inspection counts as a change.
            return previous != null && previous.equals(
                    inspect(binding, cityGateways, level, chunk, nativeEvidence, work, authorizedWork));
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static Set<BlockPos> touchedCells(ServerLevel level, PreparedChunkWorkPackage work) {
        // The linked set keeps first-seen order and drops repeats, such as a cell touched both by
        // a write and by a tunnel cell or by clearance.
        Set<BlockPos> cells = new LinkedHashSet<>();
        for (PreparedBlockWrite write : work.slice().writes()) {
            cells.add(new BlockPos(write.x(), write.y(), write.z()));
        }
        for (PreparedTunnelPortalConstructionGroup group : work.slice().tunnelConstructionGroups()) {
            for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                cells.add(new BlockPos(cell.x(), cell.y(), cell.z()));
            }
        }
        cells.addAll(CurrentChunkStructureTargetRegistry.INSTANCE.reopen(level, work.slice()).clearanceCells());
        return cells;
    }

    private static boolean gatewayCell(List<VerifiedFlatGatewayProfile> gateways, BlockPos pos) {
        for (VerifiedFlatGatewayProfile gateway : gateways) {
            // Integer half-width makes the gateway a square around its centre. Width 5 gives half
            // 2 and covers x and z within 2, a 5 by 5 square; width 4 also gives half 2. Height is
            // not checked.
            int half = gateway.widthBlocks() / 2;
            if (Math.abs(pos.getX() - gateway.blockX()) <= half && Math.abs(pos.getZ() - gateway.blockZ()) <= half) {
                return true;
            }
        }
        return false;
    }

    /** Every structure piece box referenced by the chunk, or null when the scan cannot be complete. */
    private static List<BoundingBox> foreignBoxes(ServerLevel level, LevelChunk chunk) {
        try {
            List<StructureStart> starts = level.structureManager()
                    .startsForStructure(chunk.getPos().x(), chunk.getPos().z(), ignored -> true);
            // A null start list, or more than MAX_STARTS starts, gives null.
            if (starts == null || starts.size() > MAX_STARTS) {
                return null;
            }
            List<BoundingBox> boxes = new ArrayList<>();
            for (StructureStart start : starts) {
                // Invalid starts and starts without pieces are skipped, but a null piece or a null
                // box makes the whole scan unknown.
                if (start == null || start == StructureStart.INVALID_START || start.getPieces() == null) {
                    continue;
                }
                for (StructurePiece piece : start.getPieces()) {
                    if (piece == null || piece.getBoundingBox() == null || boxes.size() >= MAX_PIECES) {
                        return null;
                    }
                    boxes.add(piece.getBoundingBox());
                }
            }
            return boxes;
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
