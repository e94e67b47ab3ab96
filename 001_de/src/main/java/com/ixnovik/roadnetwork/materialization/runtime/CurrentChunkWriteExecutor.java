/*
 * Writes planned road blocks into one loaded chunk while running on the server thread. The V4 path
 * expands authorized road columns into surface, support and air targets and refuses when any
 * structure piece contains a target. It then runs one transaction whose post-apply hook turns the
 * chunk's pending marker into an applied-recheck marker. The main path runs gates on the live
 * chunk, slice, marker, admission, city side, native evidence, authorized work, ownership and
 * purpose. It then writes an ordinary slice at once, or steps through journaled tunnel and
 * bridge-bank phases and commits at most one phase per call. Gates are repeated before and inside
 * each transaction because world state can change between steps.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlanner;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import de.calsator.neofab.Bruecke2;
import de.calsator.world.port262.PortBlocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Static entry points only; the private constructor prevents instances.
 */
final class CurrentChunkWriteExecutor {
    /**
     * Air blocks cleared above each V4 road surface. v4Targets clears from roadY+1 up to roadY+5,
     * or up to the natural ground if that is higher. For roadY 70 and ground 66 this clears y 71
     * to 75.
     */
    private static final int V4_HEADROOM_BLOCKS = 5;
    /**
     * Cap on the structure starts returned for the chunk. More than this makes inspectV4Foreign
     * throw, and applyV4 reports that as REJECTED_FOREIGN_STRUCTURE with zero counts.
     */
    private static final int MAX_V4_STRUCTURE_STARTS = 64;
    /**
     * Cap on structure pieces summed across all starts, counted whether or not a piece touches a
     * target. Passing it throws inside inspectV4Foreign.
     */
    private static final int MAX_V4_STRUCTURE_PIECES = 512;

    private CurrentChunkWriteExecutor() {
    }

    /**
     * Runs the V4 write in a fixed order: copy the columns, check the live binding and marker,
     * derive the targets, check the witness, scan for foreign structures, build the patches, do a
     * last recheck with the witness claim, then run the transaction. Every early return goes
     * through rejectV4 with zero writes, so writesAttempted is only nonzero when the transaction
     * actually ran.
     */
    static V4Result applyV4(V4RoadRuntimePlanBinding.Binding binding,
                            ServerLevel level,
                            LevelChunk chunk,
                            List<V4FirstConnectionPlan.RoadColumn> columns,
                            DeferredCurrentChunkMarkerCodec.Marker marker,
                            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        final List<V4FirstConnectionPlan.RoadColumn> authorizedColumns;
        // List.copyOf throws on a null list or a null element. That is caught and reported as
        // geometry rejection with zero authorized columns, because the columns could not be
        // counted.
        try {
            authorizedColumns = List.copyOf(columns);
        } catch (RuntimeException exception) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, 0, 0, 0, List.of());
        }
        // A null chunk gives a null key. This ends the gate below early, before any chunk method
        // is called.
        final ChunkKey sourceKey = chunk == null
                ? null
                : new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
        // All of these must hold: columns are present, the chunk is the live full chunk, the
        // caller's marker equals the one the binding derives for this chunk key, that marker is
        // still exactly pending on the chunk, and the binding authorizes exactly these columns for
        // this chunk. Any failure gives REJECTED_LIVE_BINDING.
        if (authorizedColumns.isEmpty()
                || sourceKey == null
                || !liveV4Current(binding, level, chunk)
                || marker == null
                || !marker.equals(binding.markerFor(sourceKey))
                || DeferredCurrentChunkPendingAttachment.readV4PendingExact(
                        chunk, level, marker).isEmpty()
                || !binding.authorizesColumns(sourceKey, authorizedColumns)) {
            return rejectV4(V4Outcome.REJECTED_LIVE_BINDING, authorizedColumns.size(), 0, 0, List.of());
        }
        final List<V4Target> targets;
        // v4Targets throws IllegalArgumentException on conflicting states at one address, on
        // targets outside build height, or on more than 4096 targets. Each of these becomes a
        // geometry rejection.
        try {
            targets = v4Targets(level, authorizedColumns);
        } catch (RuntimeException exception) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, authorizedColumns.size(), 0, 0, List.of());
        }
        if (targets.isEmpty()) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, authorizedColumns.size(), 0, 0, List.of());
        }
        // Only validFor is asked here. The witness claim is made at the last gate before writing,
        // so rejections between here and there never reach claim.
        if (witness == null || !witness.validFor(level, chunk)) {
            return rejectV4(V4Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS,
                    authorizedColumns.size(), 0, 0, List.of());
        }
        final V4ForeignInspection foreign;
        try {
            // Any runtime failure of the scan, such as exceeding a limit, an invalid start or a
            // null piece, rejects with zero inspected counts instead of the partial counts.
            foreign = inspectV4Foreign(chunk, targets);
        } catch (RuntimeException exception) {
            return rejectV4(V4Outcome.REJECTED_FOREIGN_STRUCTURE, authorizedColumns.size(), 0, 0, List.of());
        }
        // A single piece containing any target blocks the whole chunk. The result carries the
        // counts and the sorted footprints so the caller can see what overlapped, and it reports
        // zero writes.
        if (!foreign.footprints().isEmpty()) {
            return new V4Result(
                    V4Outcome.REJECTED_FOREIGN_STRUCTURE,
                    0,
                    authorizedColumns.size(),
                    foreign.inspectedStarts(),
                    foreign.inspectedPieces(),
                    foreign.footprints());
        }
        // The dimension string is put into every patch and into the port binding, so both agree on
        // the dimension.
        final String dimension = level.dimension().identifier().toString();
        // Set of target addresses read by the port predicate below to tell planned cells from all
        // other cells.
        final Set<V4Address> targetAddresses = new HashSet<>();
        final List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>(targets.size());
        for (final V4Target target : targets) {
            targetAddresses.add(target.address());
            // The expected state is whatever the chunk holds now, captured before the last
            // recheck. The patch therefore pairs this snapshot with the planned replacement.
            final BlockState expected = chunk.getBlockState(new BlockPos(
                    target.address().x(), target.address().y(), target.address().z()));
            patches.add(new CurrentChunkWriteTransaction.Patch(dimension,
                    target.address().x(), target.address().y(), target.address().z(),
                    target.phase(), expected, target.replacement()));
        }
        // The port covers this chunk between its min and max Y. The predicate is true for any
        // patch address outside the derived target set, the same way apply's predicate is true for
        // cells lacking write authorization.
        final NativeCurrentChunkWritePort port = NativeCurrentChunkWritePort.bindSuppliedCurrentChunk(
                chunk, dimension, chunk.getPos().x(), chunk.getPos().z(),
                chunk.getMinY(), chunk.getMaxY(),
                patch -> !targetAddresses.contains(
                        new V4Address(patch.x(), patch.y(), patch.z())));
        // Last gate before writing. The binding must still be current, the marker must still be
        // exactly pending, and the witness claim must succeed. Claim is last in the chain, so it
        // is attempted only when the first two hold. All three failures share one outcome but keep
        // the inspected counts.
        if (!binding.requireCurrent(level)
                || DeferredCurrentChunkPendingAttachment.readV4PendingExact(
                        chunk, level, marker).isEmpty()
                || !witness.claim(level, chunk)) {
            return rejectV4(V4Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS,
                    authorizedColumns.size(), foreign.inspectedStarts(), foreign.inspectedPieces(), List.of());
        }
        // accept succeeds only if the session is still bound and the marker changes to
        // MARKED_APPLIED_RECHECK. rollback asks to restore the pending marker and throws if the
        // result is neither RESTORED_PENDING nor ALREADY_PENDING_EXACT, so a marker left in
        // another state surfaces as an exception instead of being ignored.
        final CurrentChunkWriteTransaction.Result result = CurrentChunkWriteTransaction.applyWithPostApply(
                port, patches, new CurrentChunkWriteTransaction.PostApply() {
                    @Override
                    public boolean accept(final CurrentChunkWriteTransaction.Result result) {
                        return binding.sessionStillBound(level)
                                && DeferredCurrentChunkPendingAttachment.markV4AppliedRecheck(
                                        chunk, level, marker, result)
                                == DeferredCurrentChunkPendingAttachment.RecheckOutcome.MARKED_APPLIED_RECHECK;
                    }

                    @Override
                    public void rollback(final CurrentChunkWriteTransaction.Result result) {
                        final DeferredCurrentChunkPendingAttachment.RollbackOutcome outcome =
                                DeferredCurrentChunkPendingAttachment.restoreV4PendingAfterTransactionRollback(
                                        chunk, level, marker, result);
                        if (outcome != DeferredCurrentChunkPendingAttachment.RollbackOutcome.RESTORED_PENDING
                                && outcome != DeferredCurrentChunkPendingAttachment.RollbackOutcome
                                .ALREADY_PENDING_EXACT) {
                            throw new IllegalStateException("V4_ROAD_PENDING_MARKER_ROLLBACK_FAILED:" + outcome);
                        }
                    }
                });
        // Success needs both APPLIED_UNCOMMITTED from the transaction and an exact readback of
        // every target. Otherwise the result is REJECTED_TRANSACTION, still carrying the writes
        // attempted.
        final V4Outcome outcome = result.outcome() == CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                && exactV4Readback(chunk, targets)
                ? V4Outcome.APPLIED_RECHECK_UNCOMMITTED : V4Outcome.REJECTED_TRANSACTION;
        return new V4Result(
                outcome,
                result.writesAttempted(),
                authorizedColumns.size(),
                foreign.inspectedStarts(),
                foreign.inspectedPieces(),
                List.of());
    }

    /**
     * Confirms an earlier V4 apply, for example after a reload. There is no witness, no structure
     * scan and no writes. It succeeds only when the evidence, the marker and the binding agree and
     * every derived target already reads back as its replacement.
     */
    static V4Result recheckV4Applied(V4RoadRuntimePlanBinding.Binding binding,
                                     ServerLevel level,
                                     LevelChunk chunk,
                                     List<V4FirstConnectionPlan.RoadColumn> columns,
                                     DeferredCurrentChunkMarkerCodec.Marker marker,
                                     DeferredCurrentChunkPendingAttachment.AppliedEvidence evidence) {
        final List<V4FirstConnectionPlan.RoadColumn> authorizedColumns;
        try {
            authorizedColumns = List.copyOf(columns);
        } catch (RuntimeException exception) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, 0, 0, 0, List.of());
        }
        final ChunkKey sourceKey = chunk == null
                ? null
                : new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
        // The evidence must carry the same marker the caller passes, and that marker must still be
        // the one the binding derives for this chunk. Otherwise the evidence belongs to another
        // plan or chunk.
        if (authorizedColumns.isEmpty()
                || sourceKey == null
                || marker == null
                || evidence == null
                || !evidence.marker().equals(marker)
                || !marker.equals(binding.markerFor(sourceKey))
                || !liveV4Current(binding, level, chunk)
                || !binding.authorizesColumns(sourceKey, authorizedColumns)) {
            return rejectV4(V4Outcome.REJECTED_LIVE_BINDING, authorizedColumns.size(), 0, 0, List.of());
        }
        final List<V4Target> targets;
        try {
            targets = v4Targets(level, authorizedColumns);
        } catch (RuntimeException exception) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, authorizedColumns.size(), 0, 0, List.of());
        }
        // The recorded write count must lie between 1 and the number of targets re-derived now.
        // For three separate columns with roadY 64 and ground 64, each column gives one surface
        // and five air targets, 18 in total. Evidence with 0 or 19 writes is rejected before any
        // readback.
        return evidence.writesAttempted() < 1
                || evidence.writesAttempted() > targets.size()
                || !exactV4Readback(chunk, targets)
                ? rejectV4(V4Outcome.REJECTED_TRANSACTION, authorizedColumns.size(), 0, 0, List.of())
                : new V4Result(
                V4Outcome.EXACT_RELOAD, 0, authorizedColumns.size(), 0, 0, List.of());
    }

    /**
     * The chunk must belong to this level, the call must run on the server thread, and the server
     * must map this dimension back to this same level. The chunk source must return this exact
     * chunk instance, the visible and updating holders must be the same non-null holder,
     * Bruecke2.currentlyLoading must return null for it, the holder's FULL result must be this
     * chunk, and the status must be FULL or later. Any runtime failure reads as not live.
     */
    private static boolean liveV4Current(final V4RoadRuntimePlanBinding.Binding binding,
                                         final ServerLevel level,
                                         final LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) {
            return false;
        }
        try {
            if (chunk.getLevel() != level
                    || level.getServer() == null
                    || !level.getServer().isSameThread()
                    || level.getServer().getLevel(level.dimension()) != level) {
                return false;
            }
            // The packed long is the key ChunkMap uses for its holder lookups.
            final long packedChunk = chunk.getPos().pack();
            final ChunkHolder visible = level.getChunkSource().chunkMap
                    .getVisibleChunkIfPresent(packedChunk);
            final ChunkHolder updating = level.getChunkSource().chunkMap
                    .getUpdatingChunkIfPresent(packedChunk);
            final FullChunkStatus versionedStatus = chunk.getFullStatus();
            return level.getChunkSource().getChunkNow(
                            chunk.getPos().x(), chunk.getPos().z()) == chunk
                    && visible != null
                    && visible == updating
                    && Bruecke2.currentlyLoading(visible) == null
                    && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                    && versionedStatus != null
                    && versionedStatus.isOrAfter(FullChunkStatus.FULL);
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Collects targets into a TreeMap keyed by V4Address, so the result is ordered by y, then z,
     * then x. Example: a column at x 3, z 5 with roadY 70 and ground 66 gives stone at y 67 to 69,
     * the surface at 70 and air at 71 to 75, nine targets. Overlapping columns may repeat an
     * address only with the same phase and state.
     */
    private static List<V4Target> v4Targets(
            final ServerLevel level,
            final List<V4FirstConnectionPlan.RoadColumn> columns) {
        final TreeMap<V4Address, V4Target> ordered = new TreeMap<>();
        for (final V4FirstConnectionPlan.RoadColumn column : columns) {
            final BlockState top = v4SurfaceState(column);
            putV4Target(ordered, new V4Target(new V4Address(
                    column.blockX(), column.roadY(), column.blockZ()),
                    WritePhase.SURFACE, top));
            // Support is filled only strictly between the ground and the road. When the ground is
            // at or above roadY, no stone is placed.
            if (column.naturalGroundY() < column.roadY()) {
                for (int y = column.naturalGroundY() + 1; y < column.roadY(); y++) {
                    putV4Target(ordered, new V4Target(new V4Address(
                            column.blockX(), y, column.blockZ()),
                            WritePhase.SUPPORT, Blocks.STONE.defaultBlockState()));
                }
            }
            // When the terrain rises above the headroom, the cut reaches the natural ground. With
            // roadY 60 and ground 72 it clears y 61 to 72, twelve blocks, instead of five.
            final int excavationEnd = Math.max(
                    column.naturalGroundY(), column.roadY() + V4_HEADROOM_BLOCKS);
            for (int y = column.roadY() + 1; y <= excavationEnd; y++) {
                putV4Target(ordered, new V4Target(new V4Address(
                        column.blockX(), y, column.blockZ()),
                        WritePhase.EXCAVATE, Blocks.AIR.defaultBlockState()));
            }
        }
        // The height check runs after all columns are expanded, so one out-of-range cell rejects
        // the whole set instead of being dropped.
        for (final V4Address address : ordered.keySet()) {
            if (level.isOutsideBuildHeight(address.y())) {
                throw new IllegalArgumentException("V4_ROAD_TARGET_OUTSIDE_BUILD_HEIGHT");
            }
        }
        // 4096 matches the upper bound V4Result accepts for writesAttempted, so an accepted target
        // list cannot produce a result that fails validation.
        if (ordered.size() > 4096) {
            throw new IllegalArgumentException("V4_ROAD_CHUNK_WRITE_LIMIT");
        }
        return List.copyOf(ordered.values());
    }

    /**
     * Turns the palette material chosen for the column into a block state. The three asphalt
     * variants all become gray concrete, and the faded centre marking becomes white concrete.
     */
    private static BlockState v4SurfaceState(final V4FirstConnectionPlan.RoadColumn column) {
        return switch (V4RoadSurfacePalette.materialFor(column)) {
            case DARK_ASPHALT, FADED_TO_ASPHALT, ASPHALT_REPAIR ->
                    PortBlocks.GRAY_CONCRETE.defaultBlockState();
            case FADED_CENTER_MARKING -> PortBlocks.WHITE_CONCRETE.defaultBlockState();
            case WORN_PAVING -> Blocks.SMOOTH_STONE.defaultBlockState();
            case CRACKED_PAVING -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case PATCHED_PAVING -> Blocks.ANDESITE.defaultBlockState();
        };
    }

    /**
     * putIfAbsent keeps the first target at an address. A later one must match it in both phase
     * and replacement. Example: if one column puts its surface at y 70 and another column at the
     * same x and z with roadY 68 wants air at y 70, this throws.
     */
    private static void putV4Target(final Map<V4Address, V4Target> targets,
                                    final V4Target candidate) {
        final V4Target existing = targets.putIfAbsent(candidate.address(), candidate);
        if (existing != null && (!existing.replacement().equals(candidate.replacement())
                || existing.phase() != candidate.phase())) {
            throw new IllegalArgumentException("V4_ROAD_CONFLICTING_TARGET_STATE");
        }
    }

    /**
     * Compares each target's replacement with the block now in the chunk and stops at the first
     * mismatch. An empty list passes.
     */
    private static boolean exactV4Readback(final LevelChunk chunk,
                                           final List<V4Target> targets) {
        for (final V4Target target : targets) {
            if (!target.replacement().equals(chunk.getBlockState(new BlockPos(
                    target.address().x(), target.address().y(), target.address().z())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists every structure start for the chunk, skips the shared invalid start, and checks each
     * piece's box against every target in all three axes. Pieces that contain a target become
     * footprints keyed by structure id and x/z extents. The TreeMap merges pieces with the same id
     * and footprint and sorts them by that key.
     */
    private static V4ForeignInspection inspectV4Foreign(final LevelChunk chunk,
                                                        final List<V4Target> targets) {
        if (!(chunk.getLevel() instanceof final ServerLevel level)) {
            throw new IllegalStateException("V4_ROAD_FOREIGN_SCAN_NOT_SERVER_LEVEL");
        }
        // The predicate accepts every structure, so no structure type is exempt from the scan.
        final List<StructureStart> starts = level.structureManager()
                .startsForStructure(chunk.getPos().x(), chunk.getPos().z(), ignored -> true);
        if (starts == null || starts.size() > MAX_V4_STRUCTURE_STARTS) {
            throw new IllegalStateException("V4_ROAD_STRUCTURE_START_LIMIT");
        }
        final Registry<Structure> structures = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE);
        int inspectedStarts = 0;
        int inspectedPieces = 0;
        final Map<String, V4FirstConnectionPlanner.ForeignFootprint> ordered =
                new java.util.TreeMap<>();
        for (final StructureStart start : starts) {
            inspectedStarts++;
            final Structure structure = start == null ? null : start.getStructure();
            if (structure == null) {
                throw new IllegalStateException("V4_ROAD_INVALID_STRUCTURE_START");
            }
            if (start == StructureStart.INVALID_START) {
                continue;
            }
            // A start that is neither the shared invalid start nor valid counts as unstable and
            // aborts the scan instead of being skipped.
            if (!start.isValid()) {
                throw new IllegalStateException("V4_ROAD_UNSTABLE_STRUCTURE_START");
            }
            final Identifier key = structures.getKey(structure);
            // A structure without a registry key is still recorded, under a fixed fallback id, so
            // unregistered structures still block the write.
            final String id = key == null ? "unregistered:structure" : key.toString();
            final List<StructurePiece> pieces = start.getPieces();
            if (pieces == null) {
                throw new IllegalStateException("V4_ROAD_NULL_STRUCTURE_PIECES");
            }
            for (final StructurePiece piece : pieces) {
                inspectedPieces++;
                // The count is checked before the piece is looked at, so the cap applies to all
                // pieces seen, including those far from the road. A null piece or box aborts with
                // the same message.
                if (inspectedPieces > MAX_V4_STRUCTURE_PIECES
                        || piece == null
                        || piece.getBoundingBox() == null) {
                    throw new IllegalStateException("V4_ROAD_STRUCTURE_PIECE_LIMIT");
                }
                final BoundingBox box = piece.getBoundingBox();
                // Pieces that contain no target are counted but not recorded.
                if (targets.stream().noneMatch(target ->
                        v4Inside(box, target.address()))) {
                    continue;
                }
                final V4FirstConnectionPlanner.ForeignFootprint footprint =
                        new V4FirstConnectionPlanner.ForeignFootprint(
                                id, box.minX(), box.minZ(), box.maxX(), box.maxZ());
                // The footprint drops the y range. Two pieces of one structure with equal x/z
                // extents but different heights collapse into one entry.
                ordered.put(id + "@" + box.minX() + "," + box.minZ()
                        + ".." + box.maxX() + "," + box.maxZ(), footprint);
            }
        }
        return new V4ForeignInspection(inspectedStarts, inspectedPieces, List.copyOf(ordered.values()));
    }

    /**
     * All bounds are inclusive, matching BoundingBox's min and max corners. A box spanning x 0 to
     * 15 contains x 15.
     */
    private static boolean v4Inside(final BoundingBox box, final V4Address address) {
        return address.x() >= box.minX() && address.x() <= box.maxX()
                && address.y() >= box.minY() && address.y() <= box.maxY()
                && address.z() >= box.minZ() && address.z() <= box.maxZ();
    }

    /**
     * All V4 rejections report zero writes and carry whatever counts were known when they were
     * made.
     */
    private static V4Result rejectV4(final V4Outcome outcome,
                                     final int authorizedColumns,
                                     final int inspectedStructureStarts,
                                     final int inspectedStructurePieces,
                                     final List<V4FirstConnectionPlanner.ForeignFootprint> foreignFootprints) {
        return new V4Result(outcome, 0, authorizedColumns,
                inspectedStructureStarts, inspectedStructurePieces, foreignFootprints);
    }

    /**
     * Main write path. It checks the live chunk, slice and marker, derives bridge-bank groups,
     * then checks admission, the city side, native scope, authorized-work roots, surface and
     * vehicle authorization, and ownership coverage, completeness and revalidation. Next it builds
     * the port, resolver and patches, rechecks the live state, verifies purposes, and either
     * writes ordinary patches in one transaction or hands off to the staged tunnel or bridge-bank
     * runner.
     */
    static Result apply(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk,
            final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final DeferredFirstGenerationAdmission admission,
            final ChunkMaterializationContext generationContext,
            final AuthorizedChunkWork authorizedWork,
            final ScopedVerifiedNativeChunkEvidence nativeEvidence,
            final BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice,
            final ReopenedNativeCurrentChunkDemand nativeDemand
    ) {
        if (!liveCurrent(binding, level, chunk)) {
            return reject(Outcome.REJECTED_LIVE_BINDING);
        }
        // The marker must match the bundle, index and slice, and must still be exactly pending for
        // this archive preflight and slice.
        if (!exactSlice(binding, level, chunk, work, marker)
                || DeferredCurrentChunkPendingAttachment.readPendingExact(
                chunk, level, binding.bundle().archivePreflight(), work.slice(), marker).isEmpty()) {
            return reject(Outcome.REJECTED_SLICE_OR_MARKER);
        }
        // Any tunnel construction group marks the slice as tunnel-staged. That choice decides
        // which purpose gate runs and which runner is used below.
        final boolean tunnelSlice = !work.slice().tunnelConstructionGroups().isEmpty();
        final List<BridgeBankStagePlan.Group> bridgeBankGroups;
        // derive may throw a checked IOException as well as runtime failures. Both are reported
        // under DERIVE with class and message, and neither lets any block be written.
        try {
            bridgeBankGroups = BridgeBankStagePlan.derive(binding, level, work);
        } catch (RuntimeException | IOException exception) {
            reportBridgeBankPatchFailure(
                    "DERIVE",
                    exception.getClass().getSimpleName() + ':' + exception.getMessage(),
                    binding,
                    work);
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        final boolean bridgeBankSlice = !bridgeBankGroups.isEmpty();
        // For a tunnel slice, the bridge-bank groups must claim disjoint writes that together
        // equal exactly the slice's bridge-bank final writes. Slices without tunnels skip this
        // check.
        if (tunnelSlice && !bridgeBankPartitionMatches(work.slice(), bridgeBankGroups)) {
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // A missing admission or generation context is a first-generation failure, just like an
        // admission that was not claimed for this bundle, context and slice.
        if (admission == null
                || generationContext == null
                || !admission.claimedFor(binding.bundle(), generationContext, work.slice())) {
            return reject(Outcome.REJECTED_FIRST_GENERATION);
        }
        // The city side is checked for the slice's chunk key, not the live chunk's position. The
        // two already matched in exactSlice.
        if (!citySideCurrent(binding, level, work.slice().chunk())) {
            return reject(Outcome.REJECTED_CITY_SIDE);
        }
        if (nativeEvidence == null || !nativeScopeCurrent(nativeEvidence, work.slice())) {
            return reject(Outcome.REJECTED_NATIVE_SCOPE);
        }
        // The authorized work must have been issued for this exact slice root and archive
        // preflight root. Otherwise it belongs to other prepared work.
        if (authorizedWork == null
                || !authorizedWork.sliceRootSha256().equals(work.slice().rootSha256())
                || !authorizedWork.archivePreflightRootSha256().equals(
                        binding.bundle().archivePreflight().rootSha256())) {
            return reject(Outcome.REJECTED_AUTHORIZED_WORK);
        }
        // Surface classification is required for every slice. Vehicle geometry is required only
        // when the slice is vehicle-capable, and both failures share REJECTED_VEHICLE_ENVELOPE.
        if (!authorizedWork.surfaceClassificationAuthorizedFor(binding.bundle(), work.slice())) {
            return reject(Outcome.REJECTED_VEHICLE_ENVELOPE);
        }
        if (work.slice().vehicleCapable()
                && !authorizedWork.vehicleGeometryAuthorizedFor(binding.bundle(), work.slice())) {
            return reject(Outcome.REJECTED_VEHICLE_ENVELOPE);
        }
        final CurrentChunkOwnershipEvidenceGate.Result ownership;
        // An exception from the ownership inspection is logged with its class and message and
        // treated as an ownership refusal without an obstruction.
        try {
            ownership = CurrentChunkOwnershipEvidenceGate.inspect(binding, binding.cityGateways(),
                    level, chunk, nativeEvidence, work, authorizedWork);
        } catch (final RuntimeException exception) {
            reportOwnershipFailure(
                    "INSPECT_EXCEPTION",
                    exception.getClass().getSimpleName() + ':' + exception.getMessage(),
                    binding,
                    work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN);
        }
        // The first check covers only cells under slice writes. nativeOwnershipComplete then also
        // covers every other cell in the result and its summary flags. The true and false passed
        // to the helpers pick write-only or all-cell search for the reported obstruction.
        if (!coversEveryWrite(ownership, work.slice())) {
            reportOwnershipFailure(
                    "WRITE_COVERAGE_REJECTED",
                    firstOwnershipFailureDetail(ownership, work.slice().writes(), true),
                    binding,
                    work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
                    firstOwnershipObstruction(ownership, work.slice().writes(), true));
        }
        if (!nativeOwnershipComplete(ownership, work.slice())) {
            reportOwnershipFailure(
                    "OWNERSHIP_INCOMPLETE",
                    firstOwnershipFailureDetail(ownership, work.slice().writes(), false),
                    binding,
                    work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
                    firstOwnershipObstruction(ownership, work.slice().writes(), false));
        }
        // Revalidation replays the ownership result against the current world. It runs again
        // before the write and inside each post-apply hook.
        if (!CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding, binding.cityGateways(),
                level, chunk, nativeEvidence, work, authorizedWork)) {
            reportOwnershipFailure(
                    "REVALIDATION_REJECTED",
                    "existing productive ownership replay rejected",
                    binding,
                    work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN);
        }
        final NativeCurrentChunkWritePort port;
        final NativeEvidenceExactRuntimeStateResolver resolver;
        final NativeBridgeClearanceExcavation.Plan clearancePlan;
        final List<CurrentChunkWriteTransaction.Patch> patches;
        try {
            // indexCells throws on a duplicate coordinate. That is caught below and reported as
            // NATIVE_PATCHES, not as an ownership failure.
            final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells = indexCells(ownership);
            // The port spans the level's full build height. The predicate looks up the cell for
            // each patch and is true when the cell is missing or unauthorized, when the native
            // scope has gone stale, or when the binding is no longer current. It reads these
            // values each time it is called, not once at bind time.
            port = NativeCurrentChunkWritePort.bindSuppliedCurrentChunkWithRootyFootpath(
                    chunk,
                    work.slice().dimension(),
                    work.slice().chunk().x(),
                    work.slice().chunk().z(),
                    level.getMinY(),
                    level.getMaxY(),
                    patch -> {
                        final CurrentChunkOwnershipEvidenceGate.Cell cell =
                                cells.get(new Address(patch.x(), patch.y(), patch.z()));
                        return cell == null
                                || !cell.worldWriteAuthorized()
                                || !nativeScopeCurrent(nativeEvidence, work.slice())
                                || !binding.requireCurrent(level);
                    },
                    NativeRootyGravelFootpathWrite.boundPositions(authorizedWork));
            resolver = new NativeEvidenceExactRuntimeStateResolver(
                    nativeEvidence, ownership, work, authorizedWork, nativeDemand);
            // Only ordinary slices build their patches here. Staged slices build patches per phase
            // later, so they leave the list empty.
            if (!tunnelSlice && !bridgeBankSlice) {
                final List<CurrentChunkWriteTransaction.Patch> ordinaryPatches =
                        AuthorizedCurrentChunkPatchAdapter.adapt(authorizedWork, work.slice(), port, resolver);
                // Clearance excavation is derived from the ordinary patches and appended after
                // them, so one transaction writes both.
                clearancePlan = NativeBridgeClearanceExcavation.derive(
                        nativeDemand, nativeEvidence, ownership, work, authorizedWork, ordinaryPatches);
                final List<CurrentChunkWriteTransaction.Patch> combined =
                        new ArrayList<>(ordinaryPatches.size() + clearancePlan.patches().size());
                combined.addAll(ordinaryPatches);
                combined.addAll(clearancePlan.patches());
                patches = List.copyOf(combined);
            } else {
                patches = List.of();
                // A bridge-bank slice gets a staged clearance plan used by its CLEARANCE phase. A
                // tunnel-only slice gets an empty plan, so its cleared-cell set is empty for the
                // purpose gate.
                clearancePlan = bridgeBankSlice
                        ? NativeBridgeClearanceExcavation.deriveStaged(
                        nativeDemand, nativeEvidence, ownership, work, authorizedWork)
                        : new NativeBridgeClearanceExcavation.Plan(List.of(), Set.of());
            }
        } catch (final RuntimeException exception) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                    "NATIVE_PATCHES",
                    "EXCEPTION",
                    exception.getClass().getSimpleName() + ':' + exception.getMessage(),
                    binding.bundle().manifest().rootSha256(),
                    work.slice().chunk().x(),
                    work.slice().chunk().z());
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // Deriving patches can take time and touches shared state, so the live chunk, slice,
        // scope, ownership, admission and pending marker are checked again before the purpose
        // gates.
        if (!liveCurrent(binding, level, chunk)
                || !exactSlice(binding, level, chunk, work, marker)
                || !nativeScopeCurrent(nativeEvidence, work.slice())
                || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                binding.cityGateways(), level, chunk, nativeEvidence, work, authorizedWork)
                || !admission.claimedFor(binding.bundle(), generationContext, work.slice())
                || DeferredCurrentChunkPendingAttachment.readPendingExact(
                chunk, level, binding.bundle().archivePreflight(), work.slice(), marker).isEmpty()) {
            return reject(Outcome.REJECTED_LIVE_BINDING);
        }
        // A slice that is both tunnel and bridge-bank passes both staged purpose checks. The
        // ordinary check runs only when neither applies.
        if (tunnelSlice) {
            final NativeCurrentChunkPurposeGate.Failure failure = NativeCurrentChunkPurposeGate.verifyStaged(
                    binding, work, demandSlice, nativeDemand, nativeEvidence, level, chunk, marker,
                    authorizedWork, resolver, bridgeBankGroups, clearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "TUNNEL", binding, work);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        if (bridgeBankSlice) {
            final NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verifyBridgeBankStaged(
                            binding, work, demandSlice, nativeDemand, nativeEvidence, level, chunk, marker,
                            authorizedWork, resolver, bridgeBankGroups, clearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "BRIDGE_BANK", binding, work);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        if (!tunnelSlice && !bridgeBankSlice) {
            final NativeCurrentChunkPurposeGate.Failure failure = NativeCurrentChunkPurposeGate.verify(
                    binding, work, demandSlice, nativeDemand, nativeEvidence, clearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "ORDINARY", binding, work);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        // Tunnel staging takes precedence. applyTunnelStages hands off to applyBridgeBankStages
        // itself once every tunnel phase is complete.
        if (tunnelSlice) {
            return applyTunnelStages(binding, level, chunk, work, marker, admission, generationContext,
                    authorizedWork, nativeEvidence, ownership, port, resolver, bridgeBankGroups,
                    nativeDemand, clearancePlan);
        }
        if (bridgeBankSlice) {
            return applyBridgeBankStages(binding, level, chunk, work, marker, admission, generationContext,
                    authorizedWork, nativeEvidence, ownership, port, resolver, bridgeBankGroups,
                    nativeDemand, clearancePlan);
        }
        // accept rechecks the live chunk, scope, ownership, admission and city side, then requires
        // the marker to change to MARKED_APPLIED_RECHECK. rollback must restore the pending marker
        // or throw.
        final CurrentChunkWriteTransaction.Result applied =
                CurrentChunkWriteTransaction.applyWithPostApply(port, patches,
                        new CurrentChunkWriteTransaction.PostApply() {
                            @Override
                            public boolean accept(
                                    final CurrentChunkWriteTransaction.Result result
                            ) {
                                if (!liveCurrent(binding, level, chunk)
                                        || !nativeScopeCurrent(nativeEvidence, work.slice())
                                        || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership,
                                        binding, binding.cityGateways(), level, chunk,
                                        nativeEvidence, work, authorizedWork)
                                        || !admission.claimedFor(binding.bundle(), generationContext,
                                        work.slice())
                                        || !citySideCurrent(binding, level, work.slice().chunk())) {
                                    return false;
                                }
                                return DeferredCurrentChunkPendingAttachment.markAppliedRecheck(chunk, level,
                                        binding.bundle().archivePreflight(), work.slice(), marker, result)
                                        == DeferredCurrentChunkPendingAttachment.RecheckOutcome
                                        .MARKED_APPLIED_RECHECK;
                            }

                            @Override
                            public void rollback(
                                    final CurrentChunkWriteTransaction.Result result
                            ) {
                                final DeferredCurrentChunkPendingAttachment.RollbackOutcome rollback =
                                        DeferredCurrentChunkPendingAttachment
                                                .restorePendingAfterTransactionRollback(chunk, level,
                                                        binding.bundle().archivePreflight(), work.slice(),
                                                        marker, result);
                                if (rollback != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.RESTORED_PENDING
                                        && rollback != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                    throw new IllegalStateException(
                                            "DEFERRED_CURRENT_CHUNK_MARKER_ROLLBACK_FAILED:" + rollback);
                                }
                            }
                        });
        // Any non-applied transaction outcome is reported with its name and the write count, then
        // mapped to REJECTED_TRANSACTION.
        if (applied.outcome() != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                    "NATIVE_TRANSACTION",
                    applied.outcome().name(),
                    "writes_attempted=" + applied.writesAttempted(),
                    binding.bundle().manifest().rootSha256(),
                    work.slice().chunk().x(),
                    work.slice().chunk().z());
        }
        return new Result(
                applied.outcome() == CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                        ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                        : Outcome.REJECTED_TRANSACTION,
                applied.writesAttempted());
    }

    /**
     * Walks the bridge-bank phases in EXECUTION_ORDER. For each phase it reopens the journal,
     * skips work that is empty or already complete, waits on barriers, builds patches, persists an
     * intent, rechecks and writes. It returns right after the first committed phase. If every
     * phase was already complete, it runs final checks and returns JOURNAL_TARGETS_RECHECK with
     * zero writes.
     */
    private static Result applyBridgeBankStages(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk,
            final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final DeferredFirstGenerationAdmission admission,
            final ChunkMaterializationContext generationContext,
            final AuthorizedChunkWork authorizedWork,
            final ScopedVerifiedNativeChunkEvidence nativeEvidence,
            final CurrentChunkOwnershipEvidenceGate.Result ownership,
            final NativeCurrentChunkWritePort port,
            final NativeEvidenceExactRuntimeStateResolver resolver,
            final List<BridgeBankStagePlan.Group> groups,
            final ReopenedNativeCurrentChunkDemand nativeDemand,
            final NativeBridgeClearanceExcavation.Plan clearancePlan
    ) {
        final PreparedChunkSlice slice = work.slice();
        // Between one and eight groups are accepted. A null demand or clearance plan is reported
        // under the same GROUP_COUNT stage.
        if (groups.isEmpty() || groups.size() > 8
                || nativeDemand == null
                || clearancePlan == null) {
            reportBridgeBankPatchFailure(
                    "GROUP_COUNT", "groups=" + groups.size(), binding, work);
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // Bridge-bank work waits until every tunnel phase is complete and its final targets read
        // back. A tunnel-free slice passes at once.
        if (!tunnelStagesReadyForBridge(binding, level, chunk, marker, slice,
                port, authorizedWork, resolver, groups)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (final BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
            // REMAINDER and CLEARANCE cover the whole slice, so they run once, journaled under the
            // first group. The other phases run per group.
            final List<BridgeBankStagePlan.Group> phaseGroups = phase == BridgeBankStagePlan.Phase.REMAINDER
                    || phase == BridgeBankStagePlan.Phase.CLEARANCE
                    ? List.of(groups.getFirst()) : groups;
            for (final BridgeBankStagePlan.Group group : phaseGroups) {
            final BridgeBankStageJournal.Intent persisted =
                    BridgeBankStageJournal.reopen(level, chunk, marker, work, group, phase)
                            .orElse(null);
            // CLEARANCE is skipped only when the new plan has no patches and no journal exists, so
            // an existing clearance journal is still reconciled. Other phases are skipped when the
            // group, or for REMAINDER the slice, has no cells for them.
            if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                    ? clearancePlan.patches().isEmpty() && persisted == null
                    : !hasBridgeBankPhaseCells(slice, groups, group, phase)) {
                continue;
            }
            // A persisted intent is reconciled against the chunk first. CONFLICT rejects and
            // COMPLETE moves on, except that a complete clearance journal combined with new
            // clearance patches means a new obstacle appeared, which is refused.
            if (persisted != null) {
                final BridgeBankStageJournal.Reconciliation reconciliation =
                        BridgeBankStageJournal.reconcileCurrentChunk(chunk, persisted);
                if (reconciliation == BridgeBankStageJournal.Reconciliation.CONFLICT) {
                    reportBridgeBankPatchFailure(
                            "JOURNAL_CONFLICT", phase.name(), binding, work);
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                if (reconciliation == BridgeBankStageJournal.Reconciliation.COMPLETE) {
                    if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                            && !clearancePlan.patches().isEmpty()) {
                        reportBridgeBankPatchFailure(
                                "NEW_CLEARANCE_OBSTACLE", "journal already complete",
                                binding, work);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    continue;
                }
            }
            // REMAINDER writes cells that no group claims, so it waits on the barrier of every
            // group. Other phases wait only on their own group.
            final List<BridgeBankStagePlan.Group> barrierGroups =
                    phase == BridgeBankStagePlan.Phase.REMAINDER ? groups : List.of(group);
            for (final BridgeBankStagePlan.Group barrierGroup : barrierGroups) {
                if (BridgeBankLiveBarrier.before(binding, level, barrierGroup, phase)
                        != BridgeBankLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
            }
            final List<CurrentChunkWriteTransaction.Patch> phasePatches;
            try {
                // CLEARANCE patches come from the staged clearance plan, and every other phase
                // goes through the adapter. The persisted intent is passed in both cases, so a
                // resumed phase is rebuilt with its journal in view.
                phasePatches = switch (phase) {
                    case CLEARANCE -> NativeBridgeClearanceExcavation.stagedPatches(
                            clearancePlan, persisted, nativeDemand, nativeEvidence,
                            ownership, work, authorizedWork, port);
                    default -> AuthorizedCurrentChunkPatchAdapter.adaptBridgeBankStage(
                            authorizedWork, slice, groups, group, phase, port, resolver,
                            persisted);
                };
                // A phase that was found to have work but produced no patches is treated as
                // inconsistent and refused.
                if (phasePatches.isEmpty()) {
                    reportBridgeBankPatchFailure("EMPTY_PHASE", phase.name(), binding, work);
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
            } catch (RuntimeException exception) {
                reportBridgeBankPatchFailure(
                        "ADAPT",
                        phase + ":" + exception.getClass().getSimpleName() + ':' + exception.getMessage(),
                        binding,
                        work);
                return reject(Outcome.REJECTED_NATIVE_PATCHES);
            }
            final BridgeBankStageJournal.Intent intent;
            // A new intent is prepared, then reopened from storage. It must equal the intent and
            // match the patches before any block is written, so the journal on record describes
            // exactly what this transaction writes.
            if (persisted != null) {
                intent = persisted;
            } else {
                try {
                    intent = BridgeBankStageJournal.intent(marker, group, phase, phasePatches);
                    if (!BridgeBankStageJournal.prepare(level, chunk, marker, work, group, intent)) {
                        reportBridgeBankPatchFailure("PREPARE", phase.name(), binding, work);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    final BridgeBankStageJournal.Intent reopened =
                            BridgeBankStageJournal.reopen(level, chunk, marker, work, group, phase)
                                    .orElse(null);
                    if (!intent.equals(reopened)
                            || !BridgeBankStageJournal.matchesTargetPatches(reopened, phasePatches)) {
                        reportBridgeBankPatchFailure("REOPEN", phase.name(), binding, work);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                } catch (RuntimeException exception) {
                    reportBridgeBankPatchFailure(
                            "JOURNAL",
                            phase + ":" + exception.getClass().getSimpleName() + ':' + exception.getMessage(),
                            binding,
                            work);
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
            }
            // Persisting the journal happens between the earlier checks and the write, so the live
            // chunk, tunnel readiness, slice, scope, ownership, admission and pending marker are
            // checked again.
            if (!liveCurrent(binding, level, chunk)
                    || !tunnelStagesReadyForBridge(binding, level, chunk, marker, slice,
                    port, authorizedWork, resolver, groups)
                    || !exactSlice(binding, level, chunk, work, marker)
                    || !nativeScopeCurrent(nativeEvidence, slice)
                    || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership, binding,
                    binding.cityGateways(), level, chunk, nativeEvidence, work, authorizedWork)
                    || !admission.claimedFor(binding.bundle(), generationContext, slice)
                    || DeferredCurrentChunkPendingAttachment.readPendingExact(
                    chunk, level, binding.bundle().archivePreflight(), slice, marker).isEmpty()) {
                return reject(Outcome.REJECTED_LIVE_BINDING);
            }
            // One-element array so the anonymous hook can record whether it attached the applied
            // marker. Both rollback and the returned outcome read it.
            final boolean[] istAttached = {false};
            final BridgeBankStageJournal.Intent submittedIntent = intent;
            final CurrentChunkWriteTransaction.Result applied =
                    CurrentChunkWriteTransaction.applyWithPostApply(port, phasePatches,
                            new CurrentChunkWriteTransaction.PostApply() {
                                // accept requires every live gate, plus a journal that reconciles
                                // as COMPLETE for this intent. Only when all bridge-bank stages
                                // and every final target are done does it mark the chunk applied.
                                // Otherwise it returns true and the marker stays pending for a
                                // later call.
                                @Override
                                public boolean accept(
                                        final CurrentChunkWriteTransaction.Result result
                                ) {
                                    if (!liveCurrent(binding, level, chunk)
                                            || !tunnelStagesReadyForBridge(binding, level, chunk,
                                            marker, slice, port, authorizedWork, resolver, groups)
                                            || !nativeScopeCurrent(nativeEvidence, slice)
                                            || !CurrentChunkOwnershipEvidenceGate.revalidate(ownership,
                                            binding, binding.cityGateways(), level, chunk,
                                            nativeEvidence, work, authorizedWork)
                                            || !admission.claimedFor(binding.bundle(), generationContext, slice)
                                            || !citySideCurrent(binding, level, slice.chunk())
                                            || BridgeBankStageJournal.reconcileCurrentChunk(chunk, submittedIntent)
                                            != BridgeBankStageJournal.Reconciliation.COMPLETE) {
                                        return false;
                                    }
                                    if (allBridgeBankStagesComplete(level, chunk, marker, work, groups)
                                            && allFinalTargets(port, authorizedWork, slice, resolver)) {
                                        final DeferredCurrentChunkPendingAttachment.RecheckOutcome outcome =
                                                DeferredCurrentChunkPendingAttachment.markAppliedRecheck(chunk,
                                                        level, binding.bundle().archivePreflight(), slice,
                                                        marker, result);
                                        istAttached[0] = outcome
                                                == DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome.MARKED_APPLIED_RECHECK;
                                        return istAttached[0];
                                    }
                                    return true;
                                }

                                @Override
                                public void rollback(
                                        final CurrentChunkWriteTransaction.Result result
                                ) {
                                    // The pending marker is restored only if accept changed it.
                                    // Rolling back an intermediate phase leaves the marker
                                    // untouched.
                                    if (istAttached[0]) {
                                        final DeferredCurrentChunkPendingAttachment.RollbackOutcome rollback =
                                                DeferredCurrentChunkPendingAttachment
                                                        .restorePendingAfterTransactionRollback(chunk, level,
                                                                binding.bundle().archivePreflight(), slice,
                                                                marker, result);
                                        if (rollback != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.RESTORED_PENDING
                                                && rollback != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                            throw new IllegalStateException(
                                                    "BRIDGE_BANK_MARKER_ROLLBACK_FAILED:" + rollback);
                                        }
                                    }
                                }
                            });
            if (applied.outcome() != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
                return reject(Outcome.REJECTED_TRANSACTION);
            }
            // After a commit, the bridge-bank queue is woken for this group. The outcome says
            // whether the chunk reached applied-recheck or still has phases pending.
            RoadDeferredCurrentChunkQueue.wakeBridgeBankAfterStageCommit(level, group);
            return new Result(
                    istAttached[0]
                            ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                            : Outcome.STAGE_COMMITTED_PENDING,
                    applied.writesAttempted());
            }
        }
        // Reached only when every phase was skipped. Completion, tunnel readiness, final targets
        // and the REMAINDER barrier for every group must all hold before the journals are offered
        // for recheck.
        if (!allBridgeBankStagesComplete(level, chunk, marker, work, groups)
                || !tunnelStagesReadyForBridge(binding, level, chunk, marker, slice,
                port, authorizedWork, resolver, groups)
                || !allFinalTargets(port, authorizedWork, slice, resolver)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (final BridgeBankStagePlan.Group group : groups) {
            if (BridgeBankLiveBarrier.before(binding, level, group,
                    BridgeBankStagePlan.Phase.REMAINDER)
                    != BridgeBankLiveBarrier.Outcome.READY) {
                return reject(Outcome.STAGE_WAITING);
            }
        }
        return new Result(Outcome.JOURNAL_TARGETS_RECHECK, 0);
    }

    /**
     * Outside REMAINDER, the answer is whether the group claims cells for the phase. REMAINDER is
     * false for tunnel slices and whenever two group claims share a cell. Otherwise it is true
     * when some slice write is unclaimed: with writes at A, B and C and claims on A and B, C
     * remains.
     */
    static boolean hasBridgeBankPhaseCells(
            final PreparedChunkSlice slice,
            final List<BridgeBankStagePlan.Group> groups,
            final BridgeBankStagePlan.Group group,
            final BridgeBankStagePlan.Phase phase
    ) {
        if (phase != BridgeBankStagePlan.Phase.REMAINDER) {
            return !group.claims(phase).isEmpty();
        }
        if (!slice.tunnelConstructionGroups().isEmpty()) {
            return false;
        }
        final java.util.Set<BlockPos> bridgeBankCells = new HashSet<>();
        for (final BridgeBankStagePlan.Group bridgeBankGroup : groups) {
            for (final var claim : bridgeBankGroup.localClaims()) {
                final var write = claim.write();
                if (!bridgeBankCells.add(new BlockPos(write.x(), write.y(), write.z()))) {
                    return false;
                }
            }
        }
        return slice.writes().stream().anyMatch(write ->
                !bridgeBankCells.contains(new BlockPos(write.x(), write.y(), write.z())));
    }

    /**
     * Group claims must be pairwise disjoint and their union must equal the slice's bridge-bank
     * final writes as a set. Any runtime failure, including from the tunnel journal lookups, gives
     * false.
     */
    static boolean bridgeBankPartitionMatches(
            final PreparedChunkSlice slice,
            final List<BridgeBankStagePlan.Group> groups
    ) {
        try {
            if (!slice.tunnelConstructionGroups().isEmpty()) {
                TunnelPortalStageJournal.remainingFinalWrites(slice);
            }
            final java.util.Set<com.ixnovik.roadnetwork.materialization.PreparedBlockWrite> claimed =
                    new HashSet<>();
            for (final BridgeBankStagePlan.Group group : groups) {
                for (final var claim : group.localClaims()) {
                    if (!claimed.add(claim.write())) {
                        return false;
                    }
                }
            }
            return claimed.equals(new HashSet<>(
                    TunnelPortalStageJournal.bridgeBankFinalWrites(slice)));
        } catch (final RuntimeException exception) {
            return false;
        }
    }

    /**
     * Applies the same phase and group walk as applyBridgeBankStages. A missing clearance journal
     * counts as nothing to do, but an existing one must be COMPLETE. Every other phase with cells
     * needs a journal that reconciles as COMPLETE.
     */
    private static boolean allBridgeBankStagesComplete(
            final ServerLevel level,
            final LevelChunk chunk,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final PreparedChunkWorkPackage work,
            final List<BridgeBankStagePlan.Group> groups
    ) {
        for (final BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
            final List<BridgeBankStagePlan.Group> phaseGroups =
                    phase == BridgeBankStagePlan.Phase.REMAINDER
                            || phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? List.of(groups.getFirst()) : groups;
            for (final BridgeBankStagePlan.Group group : phaseGroups) {
                if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                    final BridgeBankStageJournal.Intent clearanceIntent =
                            BridgeBankStageJournal.reopen(
                                    level, chunk, marker, work, group, phase).orElse(null);
                    if (clearanceIntent != null
                            && BridgeBankStageJournal.reconcileCurrentChunk(
                            chunk, clearanceIntent)
                            != BridgeBankStageJournal.Reconciliation.COMPLETE) {
                        return false;
                    }
                } else if (hasBridgeBankPhaseCells(work.slice(), groups, group, phase)) {
                    final BridgeBankStageJournal.Intent intent =
                            BridgeBankStageJournal.reopen(level, chunk, marker, work, group, phase)
                                    .orElse(null);
                    if (intent == null
                            || BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent)
                            != BridgeBankStageJournal.Reconciliation.COMPLETE) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs the tunnel phases in the fixed order UNDERBUILD, SHELL, FINALIZE, SET_SEAL, EXCAVATE,
     * using the same reopen, reconcile, build, persist, recheck and write steps as the bridge-bank
     * runner. It returns after the first write or no-write commit. When everything is complete, it
     * checks final targets and barriers and then runs bridge-bank staging or returns
     * JOURNAL_TARGETS_RECHECK.
     */
    private static Result applyTunnelStages(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk,
            final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final DeferredFirstGenerationAdmission admission,
            final ChunkMaterializationContext generationContext,
            final AuthorizedChunkWork authorizedWork,
            final ScopedVerifiedNativeChunkEvidence nativeEvidence,
            final CurrentChunkOwnershipEvidenceGate.Result ownership,
            final NativeCurrentChunkWritePort port,
            final NativeEvidenceExactRuntimeStateResolver resolver,
            final List<BridgeBankStagePlan.Group> bridgeBankGroups,
            final ReopenedNativeCurrentChunkDemand nativeDemand,
            final NativeBridgeClearanceExcavation.Plan clearancePlan
    ) {
        final PreparedChunkSlice slice = work.slice();
        // Every tunnel group must be built on the V8 station partition. A slice with no groups is
        // also refused here.
        if (slice.tunnelConstructionGroups().isEmpty()
                || slice.tunnelConstructionGroups().stream().anyMatch(group ->
                !group.stationPartitionV8())) {
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        for (final TunnelPortalStageJournal.Phase phase : List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD,
                TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            // FINALIZE covers the slice's remaining final writes, so it is journaled once, under
            // the first group.
            final List<PreparedTunnelPortalConstructionGroup> groups =
                    phase == TunnelPortalStageJournal.Phase.FINALIZE
                    ? List.of(slice.tunnelConstructionGroups().getFirst())
                    : slice.tunnelConstructionGroups();
            for (final PreparedTunnelPortalConstructionGroup group : groups) {
            if (!hasTunnelPhaseCells(slice, group, phase)) {
                continue;
            }
            final TunnelPortalStageJournal.Intent persisted =
                    TunnelPortalStageJournal.reopen(
                                    level, chunk, marker, slice, group, phase)
                            .orElse(null);
            if (persisted != null) {
                // SET_SEAL is reconciled from its seal history instead of by a plain cell
                // comparison. Other phases go through reconcileTunnelStage, which also handles the
                // forefield no-write case.
                final TunnelPortalStageJournal.Reconciliation reconciliation =
                        phase == TunnelPortalStageJournal.Phase.SET_SEAL
                        ? TunnelPortalStageJournal.reconcileSealHistory(
                        level, chunk, marker, slice, group)
                        : reconcileTunnelStage(chunk, slice, group, persisted);
                if (reconciliation
                        == TunnelPortalStageJournal.Reconciliation.CONFLICT) {
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                if (reconciliation
                        == TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                    continue;
                }
            }
            // Sealing and excavating wait until TunnelStationLiveBarrier reports READY for the
            // group. A wait returns STAGE_WAITING without touching the journal.
            if (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                    && TunnelStationLiveBarrier.beforeSeal(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) {
                return reject(Outcome.STAGE_WAITING);
            }
            if (phase == TunnelPortalStageJournal.Phase.EXCAVATE
                    && TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) {
                return reject(Outcome.STAGE_WAITING);
            }
            final List<CurrentChunkWriteTransaction.Patch> phasePatches;
            try {
                // FINALIZE and SET_SEAL have their own adapters. EXCAVATE also receives the
                // persisted SET_SEAL intent, if there is one, so excavation can take the temporary
                // seal into account.
                phasePatches = phase == TunnelPortalStageJournal.Phase.FINALIZE
                        ? AuthorizedCurrentChunkPatchAdapter.adaptTunnelFinalize(
                        authorizedWork, slice, port, resolver, persisted)
                        : phase == TunnelPortalStageJournal.Phase.SET_SEAL
                        ? AuthorizedCurrentChunkPatchAdapter.adaptTunnelSeal(
                        authorizedWork, slice, group, port, resolver, persisted)
                        : AuthorizedCurrentChunkPatchAdapter.adaptTunnelStage(
                        authorizedWork, slice, group, port, resolver, phase, persisted,
                        phase == TunnelPortalStageJournal.Phase.EXCAVATE
                                ? TunnelPortalStageJournal.reopen(
                                        level, chunk, marker, slice, group,
                                        TunnelPortalStageJournal.Phase.SET_SEAL).orElse(null)
                                : null);
            } catch (final RuntimeException exception) {
                return reject(Outcome.REJECTED_NATIVE_PATCHES);
            }
            final TunnelPortalStageJournal.Intent intent;
            if (persisted != null) {
                intent = persisted;
            } else {
                try {
                    // Journal entries store each cell with a root of its expected and replacement
                    // states, taken from the patch in patch order.
                    final java.util.List<TunnelPortalStageJournal.Entry> entries =
                            new java.util.ArrayList<>(phasePatches.size());
                    for (final CurrentChunkWriteTransaction.Patch patch : phasePatches) {
                        entries.add(new TunnelPortalStageJournal.Entry(
                                patch.x(), patch.y(), patch.z(),
                                TunnelPortalStageJournal.stateRoot((BlockState) patch.expected()),
                                TunnelPortalStageJournal.stateRoot((BlockState) patch.replacement())));
                    }
                    intent = TunnelPortalStageJournal.intent(marker, group, phase, entries);
                    if (!TunnelPortalStageJournal.prepare(
                            level, chunk, marker, slice, group, intent)) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    final TunnelPortalStageJournal.Intent reopened =
                            TunnelPortalStageJournal.reopen(
                                            level, chunk, marker, slice, group, phase)
                                    .orElse(null);
                    if (!intent.equals(reopened)
                            || !TunnelPortalStageJournal.matchesTargetPatches(
                            reopened, phasePatches)) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    // A newly persisted seal intent whose cells already match needs no write. The
                    // loop moves on to the next group with the journal recorded.
                    if (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                            && TunnelPortalStageJournal.reconcileCurrentChunk(chunk, reopened)
                            == TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                        continue;
                    }
                } catch (final RuntimeException exception) {
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
            }
            // Same last recheck as the bridge-bank runner, made after the journal may have been
            // written.
            if (!liveCurrent(binding, level, chunk)
                    || !exactSlice(binding, level, chunk, work, marker)
                    || !nativeScopeCurrent(nativeEvidence, slice)
                    || !CurrentChunkOwnershipEvidenceGate.revalidate(
                    ownership, binding, binding.cityGateways(), level, chunk,
                    nativeEvidence, work, authorizedWork)
                    || !admission.claimedFor(binding.bundle(), generationContext, slice)
                    || DeferredCurrentChunkPendingAttachment.readPendingExact(
                    chunk, level, binding.bundle().archivePreflight(), slice, marker).isEmpty()) {
                return reject(Outcome.REJECTED_LIVE_BINDING);
            }
            // A forefield phase that only expects air writes nothing. It is confirmed by
            // reconciliation, neighbouring plan groups are woken, and STAGE_COMMITTED_PENDING is
            // returned with zero writes.
            if (TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(slice, group, intent)) {
                if (TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                        chunk, slice, group, intent)
                        != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                RoadDeferredCurrentChunkQueue.wakeLoadedAfterStageCommit(
                        level, TunnelStationLiveBarrier.adjacentPlanGroups(binding, group));
                return new Result(Outcome.STAGE_COMMITTED_PENDING, 0);
            }
            // One-element array recording whether accept attached the applied marker, read by
            // rollback and by the returned outcome.
            final boolean[] isAttached = {false};
            final TunnelPortalStageJournal.Intent submittedIntent = intent;
            final CurrentChunkWriteTransaction.Result applied =
                    CurrentChunkWriteTransaction.applyWithPostApply(port, phasePatches,
                            new CurrentChunkWriteTransaction.PostApply() {
                                @Override
                                public boolean accept(
                                        final CurrentChunkWriteTransaction.Result result
                                ) {
                                    // accept needs every live gate plus a COMPLETE reconciliation
                                    // of the submitted intent.
                                    if (!liveCurrent(binding, level, chunk)
                                            || !nativeScopeCurrent(nativeEvidence, slice)
                                            || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                            ownership, binding, binding.cityGateways(),
                                            level, chunk, nativeEvidence, work, authorizedWork)
                                            || !admission.claimedFor(
                                            binding.bundle(), generationContext, slice)
                                            || !citySideCurrent(binding, level, slice.chunk())
                                            || reconcileTunnelStage(
                                            chunk, slice, group, submittedIntent)
                                            != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                                        return false;
                                    }
                                    // The chunk is marked applied only when there are no
                                    // bridge-bank groups. With bridge-bank work still ahead, a
                                    // tunnel commit leaves the marker pending for the bridge-bank
                                    // runner.
                                    if (allTunnelStagesComplete(level, chunk, marker, slice)
                                            && bridgeBankGroups.isEmpty()
                                            && allFinalTargets(port, authorizedWork, slice, resolver)) {
                                        final DeferredCurrentChunkPendingAttachment.RecheckOutcome outcome =
                                                DeferredCurrentChunkPendingAttachment.markAppliedRecheck(
                                                        chunk, level,
                                                        binding.bundle().archivePreflight(), slice,
                                                        marker, result);
                                        isAttached[0] = outcome == DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome.MARKED_APPLIED_RECHECK;
                                        return isAttached[0];
                                    }
                                    return true;
                                }

                                @Override
                                public void rollback(
                                        final CurrentChunkWriteTransaction.Result result
                                ) {
                                    // As in the other staged runners, the marker is restored only
                                    // if this hook had attached it.
                                    if (isAttached[0]) {
                                        final DeferredCurrentChunkPendingAttachment.RollbackOutcome rollback =
                                                DeferredCurrentChunkPendingAttachment
                                                        .restorePendingAfterTransactionRollback(
                                                                chunk, level,
                                                                binding.bundle().archivePreflight(),
                                                                slice, marker, result);
                                        if (rollback != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.RESTORED_PENDING
                                                && rollback != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome.ALREADY_PENDING_EXACT) {
                                            throw new IllegalStateException(
                                                    "TUNNEL_MARKER_ROLLBACK_FAILED:" + rollback);
                                        }
                                    }
                                }
                            });
            if (applied.outcome() != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
                return reject(Outcome.REJECTED_TRANSACTION);
            }
            // Committing a stage wakes the loaded chunks of adjacent plan groups, whose barriers
            // may now pass.
            RoadDeferredCurrentChunkQueue.wakeLoadedAfterStageCommit(
                    level, TunnelStationLiveBarrier.adjacentPlanGroups(binding, group));
            return new Result(isAttached[0] ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                    : Outcome.STAGE_COMMITTED_PENDING, applied.writesAttempted());
        }
        }
        // All tunnel phases are done. Final targets are compared while skipping bridge-bank cells,
        // which are written later. Then every group must pass its excavate barrier and the live
        // gates must still hold, or the result is STAGE_WAITING.
        if (!allTunnelStagesComplete(level, chunk, marker, slice)
                || !allTunnelFinalTargets(
                port, authorizedWork, slice, resolver, bridgeBankGroups)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (final PreparedTunnelPortalConstructionGroup group : slice.tunnelConstructionGroups()) {
            if (TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) {
                return reject(Outcome.STAGE_WAITING);
            }
        }
        if (!liveCurrent(binding, level, chunk)
                || !nativeScopeCurrent(nativeEvidence, slice)
                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                ownership, binding, binding.cityGateways(), level, chunk,
                nativeEvidence, work, authorizedWork)
                || !admission.claimedFor(binding.bundle(), generationContext, slice)
                || !citySideCurrent(binding, level, slice.chunk())
                || DeferredCurrentChunkPendingAttachment.readPendingExact(
                chunk, level, binding.bundle().archivePreflight(), slice, marker).isEmpty()) {
            return reject(Outcome.STAGE_WAITING);
        }
        // Bridge-bank staging continues in this same call.
        if (!bridgeBankGroups.isEmpty()) {
            return applyBridgeBankStages(
                    binding,
                    level,
                    chunk,
                    work,
                    marker,
                    admission,
                    generationContext,
                    authorizedWork,
                    nativeEvidence,
                    ownership,
                    port,
                    resolver,
                    bridgeBankGroups,
                    nativeDemand,
                    clearancePlan);
        }
        return new Result(Outcome.JOURNAL_TARGETS_RECHECK, 0);
    }

    /**
     * Gate used by the bridge-bank runner. It is true at once for tunnel-free slices. Otherwise
     * every tunnel phase must be complete, the final targets must match, and every group must pass
     * its excavate barrier.
     */
    private static boolean tunnelStagesReadyForBridge(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final PreparedChunkSlice slice,
            final NativeCurrentChunkWritePort port,
            final AuthorizedChunkWork authorizedWork,
            final NativeEvidenceExactRuntimeStateResolver resolver,
            final List<BridgeBankStagePlan.Group> bridgeBankGroups
    ) {
        if (slice.tunnelConstructionGroups().isEmpty()) {
            return true;
        }
        if (!liveCurrent(binding, level, chunk)
                || !allTunnelStagesComplete(level, chunk, marker, slice)
                || !allTunnelFinalTargets(
                port, authorizedWork, slice, resolver, bridgeBankGroups)) {
            return false;
        }
        for (final PreparedTunnelPortalConstructionGroup group : slice.tunnelConstructionGroups()) {
            if (TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the cells claimed by bridge-bank groups and skips them in the final-target
     * comparison. A cell claimed twice makes the check fail instead of being skipped once.
     */
    private static boolean allTunnelFinalTargets(
            final NativeCurrentChunkWritePort port,
            final AuthorizedChunkWork authorizedWork,
            final PreparedChunkSlice slice,
            final NativeEvidenceExactRuntimeStateResolver resolver,
            final List<BridgeBankStagePlan.Group> bridgeBankGroups
    ) {
        final java.util.Set<Address> bridgeBankTargets = new HashSet<>();
        for (final BridgeBankStagePlan.Group bridgeBankGroup : bridgeBankGroups) {
            for (final var claim : bridgeBankGroup.localClaims()) {
                final var write = claim.write();
                if (!bridgeBankTargets.add(
                        new Address(write.x(), write.y(), write.z()))) {
                    return false;
                }
            }
        }
        return allFinalTargets(port, authorizedWork, slice, resolver, bridgeBankTargets);
    }

    /**
     * FINALIZE depends on remaining final writes, SET_SEAL on the group's temporary-seal bore, and
     * the rest on group cells of the matching stage. EXCAVATE maps to NATURAL_CLOSURE.
     */
    private static boolean hasTunnelPhaseCells(
            final PreparedChunkSlice slice,
            final PreparedTunnelPortalConstructionGroup group,
            final TunnelPortalStageJournal.Phase phase
    ) {
        if (phase == TunnelPortalStageJournal.Phase.FINALIZE) {
            return !TunnelPortalStageJournal.remainingFinalWrites(slice).isEmpty();
        }
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            return !TunnelStationTemporarySeal.bore(slice, group).isEmpty();
        }
        // The FINALIZE and SET_SEAL arms exist because the switch expression must cover every
        // phase. The returns above handle both first.
        final PreparedTunnelPortalConstructionGroup.Stage stage = switch (phase) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE;
            case FINALIZE -> throw new IllegalStateException("FINALIZE_ALREADY_HANDLED");
            case SET_SEAL -> throw new IllegalStateException("SET_SEAL_ALREADY_HANDLED");
        };
        return group.localCells().stream().anyMatch(cell -> cell.stage() == stage);
    }

    /**
     * Uses the same phase and group walk as applyTunnelStages. Each phase with cells needs a
     * persisted intent that reconciles as COMPLETE, with SET_SEAL judged by its seal history.
     */
    private static boolean allTunnelStagesComplete(
            final ServerLevel level,
            final LevelChunk chunk,
            final DeferredCurrentChunkMarkerCodec.Marker marker,
            final PreparedChunkSlice slice
    ) {
        for (final TunnelPortalStageJournal.Phase phase : List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD,
                TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            final List<PreparedTunnelPortalConstructionGroup> groups =
                    phase == TunnelPortalStageJournal.Phase.FINALIZE
                    ? List.of(slice.tunnelConstructionGroups().getFirst())
                    : slice.tunnelConstructionGroups();
            for (final PreparedTunnelPortalConstructionGroup group : groups) {
            if (!hasTunnelPhaseCells(slice, group, phase)) {
                continue;
            }
            final TunnelPortalStageJournal.Intent intent = TunnelPortalStageJournal
                    .reopen(level, chunk, marker, slice, group, phase).orElse(null);
            if (intent == null
                    || (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                    ? TunnelPortalStageJournal.reconcileSealHistory(
                    level, chunk, marker, slice, group)
                    : reconcileTunnelStage(chunk, slice, group, intent))
                    != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                return false;
            }
            }
        }
        return true;
    }

    /**
     * Chooses the forefield no-write reconciliation when the intent is the exact forefield-air
     * case, and compares chunk cells otherwise.
     */
    private static TunnelPortalStageJournal.Reconciliation reconcileTunnelStage(
            final LevelChunk chunk,
            final PreparedChunkSlice slice,
            final PreparedTunnelPortalConstructionGroup group,
            final TunnelPortalStageJournal.Intent intent
    ) {
        return TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(slice, group, intent)
                ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                chunk, slice, group, intent)
                : TunnelPortalStageJournal.reconcileCurrentChunk(chunk, intent);
    }

    /**
     * Compares every final target, skipping none.
     */
    private static boolean allFinalTargets(
            final NativeCurrentChunkWritePort port,
            final AuthorizedChunkWork authorizedWork,
            final PreparedChunkSlice slice,
            final NativeEvidenceExactRuntimeStateResolver resolver
    ) {
        return allFinalTargets(port, authorizedWork, slice, resolver, java.util.Set.of());
    }

    /**
     * The authorized and prepared write lists are matched by index, so their sizes must agree and
     * each resolved write must equal its prepared write. Each material must resolve to exactly one
     * non-null state, and the port's current read must equal it. Any exception, checked ones
     * included, gives false.
     */
    private static boolean allFinalTargets(
            final NativeCurrentChunkWritePort port,
            final AuthorizedChunkWork authorizedWork,
            final PreparedChunkSlice slice,
            final NativeEvidenceExactRuntimeStateResolver resolver,
            final java.util.Set<Address> skippedTargets
    ) {
        if (authorizedWork.writes().size() != slice.writes().size()) {
            return false;
        }
        try {
            for (int index = 0; index < slice.writes().size(); index++) {
                final ResolvedBlockWrite resolved = authorizedWork.writes().get(index);
                final PreparedBlockWrite prepared = slice.writes().get(index);
                if (!resolved.write().equals(prepared)) {
                    return false;
                }
                if (skippedTargets.contains(new Address(
                        prepared.x(), prepared.y(), prepared.z()))) {
                    continue;
                }
                final List<AuthorizedCurrentChunkPatchAdapter.ExactState> replacements =
                        resolver.replacement(resolved.material());
                if (replacements.size() != 1
                        || replacements.getFirst() == null
                        || !port.read(prepared.x(), prepared.y(), prepared.z()).equals(
                        replacements.getFirst().state())) {
                    return false;
                }
            }
            return true;
        } catch (final Exception exception) {
            return false;
        }
    }

    /**
     * Delegates to the read-only audit and folds its outcomes into the reload outcomes. The switch
     * has no default, so a new audit outcome must be mapped here for the code to compile.
     */
    static ReloadOutcome recheckAppliedAfterReload(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk,
            final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker
    ) {
        final RoadReadOnlyNativeChunkAudit.AuditResult audit =
                RoadReadOnlyNativeChunkAudit.auditExact(binding, level, chunk, work, marker);
        return switch (audit.outcome()) {
            case INVALID_INPUT,
                    NO_CURRENT_PLAN_BINDING,
                    REJECTED_CURRENT_CHUNK,
                    STALE_DURING_READBACK -> ReloadOutcome.REJECTED_LIVE_BINDING;
            case NO_ROAD_SLICE,
                    REJECTED_ARCHIVE_SLICE,
                    MISSING_EXACT_APPLIED_RECHECK -> ReloadOutcome.REJECTED_SLICE_OR_MARKER;
            case REJECTED_CITY_SIDE -> ReloadOutcome.REJECTED_CITY_SIDE;
            case REJECTED_WRITER_ATTRIBUTION,
                    REJECTED_TARGET_BINDING -> ReloadOutcome.REJECTED_TARGET_BINDING;
            case NATIVE_TARGET_MISMATCH -> ReloadOutcome.REJECTED_NATIVE_BLOCK_READBACK;
            case EXACT_CURRENT_NATIVE_TARGETS -> ReloadOutcome.EXACT_CURRENT_NATIVE_BLOCKS;
        };
    }

    /**
     * Same liveness test as liveV4Current, with binding.requireCurrent as an extra condition. It
     * is evaluated before the holder lookups. Any runtime failure reads as not live.
     */
    static boolean liveCurrent(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk
    ) {
        if (binding == null || level == null || chunk == null) {
            return false;
        }
        try {
            if (chunk.getLevel() != level
                    || level.getServer() == null
                    || !level.getServer().isSameThread()
                    || level.getServer().getLevel(level.dimension()) != level
                    || !binding.requireCurrent(level)) {
                return false;
            }
            final ChunkMap map = level.getChunkSource().chunkMap;
            final long packed = chunk.getPos().pack();
            final ChunkHolder visible = map.getVisibleChunkIfPresent(packed);
            final ChunkHolder updating = map.getUpdatingChunkIfPresent(packed);
            final FullChunkStatus status = chunk.getFullStatus();
            return visible != null
                    && visible == updating
                    && Bruecke2.currentlyLoading(visible) == null
                    // The FULL future of the holder must hold exactly this chunk instance.
                    && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                    && level.getChunkSource().getChunkNow(
                            chunk.getPos().x(), chunk.getPos().z()) == chunk
                    && status != null
                    && status.isOrAfter(FullChunkStatus.FULL);
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The seed, dimension and chunk must agree across level, manifest, slice and marker. The
     * marker's world-identity, cities-index, plan and slice roots must match, the archive
     * preflight must match the bundle and the slice, and the protection mask root must match. A
     * null binding, level or chunk throws inside the try and reads as false.
     */
    private static boolean exactSlice(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final LevelChunk chunk,
            final PreparedChunkWorkPackage work,
            final DeferredCurrentChunkMarkerCodec.Marker marker
    ) {
        if (work == null || marker == null) {
            return false;
        }
        try {
            final VerifiedRoadPlanBundle bundle = binding.bundle();
            final PreparedChunkSlice slice = work.slice();
            final String dimension = level.dimension().identifier().toString();
            final ChunkKey chunkKey = new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
            return bundle.manifest().worldSeed() == level.getSeed()
                    && dimension.equals(bundle.manifest().dimension())
                    && dimension.equals(slice.dimension())
                    && chunkKey.equals(slice.chunk())
                    && dimension.equals(marker.dimension())
                    && chunkKey.x() == marker.chunkX()
                    && chunkKey.z() == marker.chunkZ()
                    && bundle.manifest().worldIdentityRootSha256()
                            .equals(marker.worldIdentityRootSha256())
                    && binding.index().canonicalRootSha256().equals(marker.citiesIndexRootSha256())
                    && bundle.chunkArchive().planRootSha256().equals(marker.roadPlanRootSha256())
                    && slice.rootSha256().equals(marker.chunkSliceRootSha256())
                    && bundle.archivePreflight().matches(
                            bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                    && bundle.archivePreflight().matchesSlice(slice)
                    && work.protectionMask().rootSha256()
                            .equals(slice.protectionMaskRootSha256());
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Every first external gateway profile in the chunk needs an exact contract and a city-side
     * readback that is ready. requireCurrent is checked for each profile and once more at the end,
     * so a chunk without profiles still needs a current binding.
     */
    private static boolean citySideCurrent(
            final RoadRuntimePlanBinding.Binding binding,
            final ServerLevel level,
            final ChunkKey chunk
    ) {
        try {
            for (final VerifiedFlatGatewayProfile profile
                    : binding.firstExternalProfilesIn(chunk)) {
                final CityRoadGatewayContractV1 contract =
                        binding.exactContract(profile).orElse(null);
                if (contract == null
                        || !binding.requireCurrent(level)
                        || !CurrentCitySideGatewayReadback.observe(
                        level, binding.ready(), contract, profile).citySideReady()) {
                    return false;
                }
            }
            return binding.requireCurrent(level);
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Evidence must be active, authenticated and revalidated at use time, and it must be scoped to
     * the slice's dimension and chunk. A null evidence or slice throws inside the try and gives
     * false.
     */
    private static boolean nativeScopeCurrent(
            final ScopedVerifiedNativeChunkEvidence evidence,
            final PreparedChunkSlice slice
    ) {
        try {
            return evidence.active()
                    && evidence.nativeSourceAuthenticated()
                    && evidence.useTimeRevalidated()
                    && evidence.dimension().equals(slice.dimension())
                    && evidence.chunk().equals(slice.chunk());
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reports under the NATIVE_OWNERSHIP area, tagged with the manifest root and the slice's chunk
     * coordinates.
     */
    private static void reportOwnershipFailure(
            final String stage,
            final String detail,
            final RoadRuntimePlanBinding.Binding binding,
            final PreparedChunkWorkPackage work
    ) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                "NATIVE_OWNERSHIP",
                stage,
                detail,
                binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(),
                work.slice().chunk().z());
    }

    /**
     * Reports under NATIVE_PURPOSE. The failure name goes in the stage slot and the slice kind
     * (TUNNEL, BRIDGE_BANK or ORDINARY) in the detail slot.
     */
    private static void reportPurposeFailure(
            final NativeCurrentChunkPurposeGate.Failure failure,
            final String stage,
            final RoadRuntimePlanBinding.Binding binding,
            final PreparedChunkWorkPackage work
    ) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                "NATIVE_PURPOSE",
                failure.name(),
                stage,
                binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(),
                work.slice().chunk().z());
    }

    /**
     * Reports under BRIDGE_BANK_PATCHES with the caller's stage and detail.
     */
    private static void reportBridgeBankPatchFailure(
            final String stage,
            final String detail,
            final RoadRuntimePlanBinding.Binding binding,
            final PreparedChunkWorkPackage work
    ) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                "BRIDGE_BANK_PATCHES",
                stage,
                detail,
                binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(),
                work.slice().chunk().z());
    }

    /**
     * Finds the cell to attach to an ownership rejection. With vehicleWritesOnly true it returns
     * the first write whose cell is missing or unauthorized. With false it returns the first
     * unauthorized cell in result order and marks whether that cell is a write target. Null
     * inputs, no match or a runtime failure give null.
     */
    static OwnershipObstruction firstOwnershipObstruction(
            final CurrentChunkOwnershipEvidenceGate.Result result,
            final List<PreparedBlockWrite> writes,
            final boolean vehicleWritesOnly
    ) {
        try {
            if (result == null || writes == null) {
                return null;
            }
            final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(result);
            if (!vehicleWritesOnly) {
                final java.util.Set<Address> writeTargets = new HashSet<>();
                for (final PreparedBlockWrite write : writes) {
                    writeTargets.add(new Address(write.x(), write.y(), write.z()));
                }
                for (final CurrentChunkOwnershipEvidenceGate.Cell cell : result.cells()) {
                    if (!cell.worldWriteAuthorized()) {
                        return obstruction(
                                cell.x(),
                                cell.y(),
                                cell.z(),
                                writeTargets.contains(new Address(cell.x(), cell.y(), cell.z())),
                                cell);
                    }
                }
                return null;
            }
            for (final PreparedBlockWrite write : writes) {
                final CurrentChunkOwnershipEvidenceGate.Cell cell =
                        cells.get(new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) {
                    return obstruction(write.x(), write.y(), write.z(), true, cell);
                }
            }
            return null;
        } catch (final RuntimeException exception) {
            return null;
        }
    }

    /**
     * A missing cell gives null for all three evidence fields. The record accepts that, and its
     * kind reads MISSING_EVIDENCE.
     */
    private static OwnershipObstruction obstruction(
            final int x,
            final int y,
            final int z,
            final boolean writeTarget,
            final CurrentChunkOwnershipEvidenceGate.Cell cell
    ) {
        return new OwnershipObstruction(
                x,
                y,
                z,
                writeTarget,
                cell == null ? null : cell.citiesOwnership(),
                cell == null ? null : cell.protection(),
                cell == null ? null : cell.foreignOverlap());
    }

    /**
     * Builds a text detail for logs using the same search as firstOwnershipObstruction. A cell
     * without a matching write shows NON_WRITE_DEMAND, and a write without a cell shows
     * ownership=MISSING. When nothing is rejected, it lists the result flags and the cell count. A
     * runtime failure returns only the exception's class name.
     */
    static String firstOwnershipFailureDetail(
            final CurrentChunkOwnershipEvidenceGate.Result result,
            final List<PreparedBlockWrite> writes,
            final boolean vehicleWritesOnly
    ) {
        try {
            if (result == null) {
                return "ownership=UNAVAILABLE";
            }
            final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(result);
            if (vehicleWritesOnly) {
                for (final PreparedBlockWrite write : writes) {
                    final CurrentChunkOwnershipEvidenceGate.Cell cell =
                            cells.get(new Address(write.x(), write.y(), write.z()));
                    if (cell == null || !cell.worldWriteAuthorized()) {
                        return ownershipCellDetail(
                                write.x(), write.y(), write.z(), write, cell);
                    }
                }
            } else {
                for (final CurrentChunkOwnershipEvidenceGate.Cell cell : result.cells()) {
                    if (!cell.worldWriteAuthorized()) {
                        final PreparedBlockWrite write = writes.stream()
                                .filter(candidate -> candidate.x() == cell.x()
                                        && candidate.y() == cell.y()
                                        && candidate.z() == cell.z())
                                .findFirst()
                                .orElse(null);
                        return ownershipCellDetail(
                                cell.x(), cell.y(), cell.z(), write, cell);
                    }
                }
            }
            // Reached when no cell is rejected yet a gate failed, which points to a summary flag.
            return "no_rejected_cell;productive=" + result.productivelyIssued()
                    + ";protection_known=" + result.completeProtectionKnown()
                    + ";foreign_absent=" + result.foreignAbsenceProved()
                    + ";cells=" + result.cells().size();
        } catch (final RuntimeException exception) {
            return "diagnostic_unavailable=" + exception.getClass().getSimpleName();
        }
    }

    private static String ownershipCellDetail(
            final int x,
            final int y,
            final int z,
            final PreparedBlockWrite write,
            final CurrentChunkOwnershipEvidenceGate.Cell cell
    ) {
        // The assembled text is passed through
        // BoundNativeCurrentChunkWriteOrchestrator.boundedFailureDetail before it is returned.
        return BoundNativeCurrentChunkWriteOrchestrator.boundedFailureDetail(
                "cell=" + x + "," + y + "," + z
                        + ";write=" + (write == null
                        ? "NON_WRITE_DEMAND"
                        : write.phase().name()
                        + "/" + write.materialRole().name()
                        + "/" + write.materialVariant().name())
                        + (cell == null
                        ? ";ownership=MISSING"
                        : ";city=" + cell.citiesOwnership().name()
                        + ";protection=" + cell.protection().name()
                        + ";foreign=" + cell.foreignOverlap().name()));
    }

    /**
     * True only when every slice write has an authorized cell. Duplicate cells, a null result or
     * any other runtime failure give false.
     */
    private static boolean coversEveryWrite(
            final CurrentChunkOwnershipEvidenceGate.Result result,
            final PreparedChunkSlice slice
    ) {
        try {
            final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(result);
            for (final PreparedBlockWrite write : slice.writes()) {
                final CurrentChunkOwnershipEvidenceGate.Cell cell =
                        cells.get(new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) {
                    return false;
                }
            }
            return true;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Needs all four summary flags and an authorized flag on every cell. A result with no cells
     * passes the cell loop.
     */
    static boolean nativeOwnershipComplete(
            final CurrentChunkOwnershipEvidenceGate.Result result
    ) {
        if (result == null
                || !result.productivelyIssued()
                || !result.completeProtectionKnown()
                || !result.foreignAbsenceProved()
                || !result.worldWriteAuthorized()) {
            return false;
        }
        for (final CurrentChunkOwnershipEvidenceGate.Cell cell : result.cells()) {
            if (!cell.worldWriteAuthorized()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the per-write coverage check to the summary check, so no slice write may lack an
     * authorized cell.
     */
    static boolean nativeOwnershipComplete(
            final CurrentChunkOwnershipEvidenceGate.Result result,
            final PreparedChunkSlice slice
    ) {
        if (result == null || slice == null || !nativeOwnershipComplete(result)) {
            return false;
        }
        try {
            final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(result);
            for (final PreparedBlockWrite write : slice.writes()) {
                final CurrentChunkOwnershipEvidenceGate.Cell cell =
                        cells.get(new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) {
                    return false;
                }
            }
            return true;
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Indexes cells by coordinate and throws on a duplicate, because a second cell would make
     * lookup by address ambiguous.
     */
    private static Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> indexCells(
            final CurrentChunkOwnershipEvidenceGate.Result result
    ) {
        final Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells = new HashMap<>();
        for (final CurrentChunkOwnershipEvidenceGate.Cell cell : result.cells()) {
            if (cells.putIfAbsent(new Address(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_NATIVE_PROTECTION_CELL");
            }
        }
        return cells;
    }

    /**
     * Rejections from these paths report zero writes.
     */
    private static Result reject(final Outcome outcome) {
        return new Result(outcome, 0);
    }

    /**
     * Used only for ownership rejections. The Result constructor refuses an obstruction with any
     * other outcome.
     */
    private static Result reject(
            final Outcome outcome,
            final OwnershipObstruction obstruction
    ) {
        return new Result(outcome, 0, obstruction);
    }

    /**
     * Record equality by coordinate lets cells and targets be looked up in hash sets and maps.
     */
    private record Address(int x, int y, int z) {
    }

    /**
     * Orders by y, then z, then x, so V4 targets are listed bottom-up. (1,64,2) sorts before
     * (0,65,0).
     */
    private record V4Address(int x, int y, int z)
            implements Comparable<V4Address> {
        @Override
        public int compareTo(final V4Address other) {
            int result = Integer.compare(y, other.y);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            if (result == 0) {
                result = Integer.compare(x, other.x);
            }
            return result;
        }
    }

    /**
     * Every field is required. A null address, phase or replacement throws on construction.
     */
    private record V4Target(
            V4Address address,
            WritePhase phase,
            BlockState replacement
    ) {
        private V4Target {
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(replacement, "replacement");
        }
    }

    /**
     * Counts seen during the structure scan, plus the sorted footprints of pieces that contain a
     * target.
     */
    private record V4ForeignInspection(
            int inspectedStarts,
            int inspectedPieces,
            List<V4FirstConnectionPlanner.ForeignFootprint> footprints
    ) {
    }

    /**
     * Outcomes of applyV4 and recheckV4Applied. EXACT_RELOAD comes only from the recheck,
     * APPLIED_RECHECK_UNCOMMITTED only from the apply.
     */
    enum V4Outcome {
        REJECTED_LIVE_BINDING,
        REJECTED_NO_FIRST_GENERATION_WITNESS,
        REJECTED_FOREIGN_STRUCTURE,
        REJECTED_TARGET_GEOMETRY,
        REJECTED_TRANSACTION,
        EXACT_RELOAD,
        APPLIED_RECHECK_UNCOMMITTED
    }

    /**
     * Result of either V4 method, with the footprints defensively copied.
     */
    record V4Result(
            V4Outcome outcome,
            int writesAttempted,
            int authorizedColumns,
            int inspectedStructureStarts,
            int inspectedStructurePieces,
            List<V4FirstConnectionPlanner.ForeignFootprint> foreignFootprints
    ) {
        /**
         * List.copyOf throws on a null list, so callers pass List.of() when there are no
         * footprints. Writes must lie between 0 and 4096, and the counts must not be negative.
         */
        V4Result {
            Objects.requireNonNull(outcome, "outcome");
            foreignFootprints = List.copyOf(foreignFootprints);
            if (writesAttempted < 0
                    || writesAttempted > 4096
                    || authorizedColumns < 0
                    || inspectedStructureStarts < 0
                    || inspectedStructurePieces < 0) {
                throw new IllegalArgumentException("INVALID_V4_CURRENT_CHUNK_RESULT");
            }
        }
    }

    /**
     * Reload audit outcomes. Each audit outcome is folded into one of these.
     */
    enum ReloadOutcome {
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_CITY_SIDE,
        REJECTED_TARGET_BINDING,
        REJECTED_NATIVE_BLOCK_READBACK,
        EXACT_CURRENT_NATIVE_BLOCKS;

        /**
         * Returns false for every constant.
         */
        boolean completionPublished() {
            return false;
        }
    }

    /**
     * Outcomes of the main path. STAGE_COMMITTED_PENDING and STAGE_WAITING mean the staged work is
     * not finished. JOURNAL_TARGETS_RECHECK means every stage was found complete without writing
     * in this call.
     */
    enum Outcome {
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_FIRST_GENERATION,
        REJECTED_CITY_SIDE,
        REJECTED_NATIVE_SCOPE,
        REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
        REJECTED_VEHICLE_ENVELOPE,
        REJECTED_AUTHORIZED_WORK,
        REJECTED_NATIVE_PATCHES,
        REJECTED_NATIVE_PURPOSES,
        REJECTED_TRANSACTION,
        STAGE_COMMITTED_PENDING,
        STAGE_WAITING,
        JOURNAL_TARGETS_RECHECK,
        APPLIED_RECHECK_UNCOMMITTED;

        boolean completionPublished() {
            return false;
        }
    }

    record Result(Outcome outcome, int writesAttempted, OwnershipObstruction obstruction) {
        /**
         * The write count must lie between 0 and 4096. An obstruction is allowed only with
         * REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN and zero writes.
         */
        Result {
            if (outcome == null || writesAttempted < 0
                    || writesAttempted > 4096
                    || obstruction != null
                    && (outcome != Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN
                    || writesAttempted != 0)) {
                throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_EXECUTION_RESULT");
            }
        }

        Result(final Outcome outcome, final int writesAttempted) {
            this(outcome, writesAttempted, null);
        }

        boolean completionPublished() {
            return false;
        }
    }

    /**
     * The first blocking ownership cell reported with a rejection. directWrite tells whether a
     * slice write targets the cell.
     */
    record OwnershipObstruction(
            int x,
            int y,
            int z,
            boolean directWrite,
            CurrentChunkOwnershipEvidenceGate.CitiesOwnership city,
            CurrentChunkOwnershipEvidenceGate.Protection protection,
            CurrentChunkOwnershipEvidenceGate.ForeignOverlap foreign
    ) {
        /**
         * The three evidence fields must be all null, meaning the cell was missing, or all
         * present.
         */
        OwnershipObstruction {
            if ((city == null) != (protection == null)
                    || (city == null) != (foreign == null)) {
                throw new IllegalArgumentException("INCOMPLETE_OWNERSHIP_OBSTRUCTION");
            }
        }

        /**
         * Checks run in a fixed order: city protection before foreign presence, then foreign
         * protection, then plain protection. With city not PROTECTED, foreign PRESENT and
         * protection PROTECTED, the kind is FOREIGN_PRESENT. Anything else is UNKNOWN if either
         * field is UNKNOWN, and INCOMPLETE_EVIDENCE otherwise.
         */
        Kind kind() {
            if (city == null || protection == null || foreign == null) {
                return Kind.MISSING_EVIDENCE;
            }
            if (city == CurrentChunkOwnershipEvidenceGate.CitiesOwnership.PROTECTED) {
                return Kind.CITY_PROTECTED;
            }
            if (foreign == CurrentChunkOwnershipEvidenceGate.ForeignOverlap.PRESENT) {
                return Kind.FOREIGN_PRESENT;
            }
            if (protection == CurrentChunkOwnershipEvidenceGate.Protection.FOREIGN) {
                return Kind.FOREIGN_PROTECTED;
            }
            if (protection == CurrentChunkOwnershipEvidenceGate.Protection.PROTECTED) {
                return Kind.PROTECTION_PROTECTED;
            }
            return foreign == CurrentChunkOwnershipEvidenceGate.ForeignOverlap.UNKNOWN
                    || protection == CurrentChunkOwnershipEvidenceGate.Protection.UNKNOWN
                    ? Kind.UNKNOWN : Kind.INCOMPLETE_EVIDENCE;
        }

        enum Kind {
            MISSING_EVIDENCE,
            CITY_PROTECTED,
            FOREIGN_PRESENT,
            FOREIGN_PROTECTED,
            PROTECTION_PROTECTED,
            UNKNOWN,
            INCOMPLETE_EVIDENCE
        }
    }
}
