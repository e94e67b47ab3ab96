/*
 * Decides which requested chunks a guarded structure start should block, using only plain numbers
 * and strings. scanBounds widens a footprint into the chunk area to scan. The two projection
 * methods turn candidate start chunks or placed exact envelopes, each widened by the neighbor
 * margin, into the sorted set of requested chunks they touch. placeBlockEnvelope supplies those
 * exact envelopes from block offsets. policyRootHashSha256 reduces the whole avoidance policy to
 * one hex digest that does not depend on placement order. The class keeps no state, and every
 * method works on its arguments alone.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

// The game-free part of the potential-structure-start guard: footprints and scan bounds, the
// policy identity and its root hash, and the projection of potential starts and envelopes onto
// the requested chunks.
final class PotentialStructureStartGuardCore {
    private PotentialStructureStartGuardCore() {}

    /** Widens the footprint by the margin on every side; the bounds saturate at the int range. */
    static ScanBounds scanBounds(Footprint footprint, int neighborMargin) {
        Objects.requireNonNull(footprint, "footprint");
        if (neighborMargin < 0) {
            throw new IllegalArgumentException("Neighbor margin must be non-negative");
        }
        // Each bound is computed in long and then clamped, so a footprint at the int edge yields
        // an edge bound instead of wrapping. For example, minChunkX Integer.MIN_VALUE with margin
        // 2 stays Integer.MIN_VALUE rather than turning into a large positive number.
        return new ScanBounds(
                saturate((long) footprint.minChunkX() - neighborMargin),
                saturate((long) footprint.minChunkZ() - neighborMargin),
                saturate((long) footprint.maxChunkX() + neighborMargin),
                saturate((long) footprint.maxChunkZ() + neighborMargin));
    }

    /**
     * Clamps a long into the int range; values already in range pass through unchanged.
     */
    private static int saturate(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * The requested chunks within the margin of any candidate start chunk. A start blocks its own
     * chunk and, with a margin of 1, the eight chunks around it.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStarts(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<PotentialStructureConflictProbe.Chunk> candidates,
            int neighborMargin) {
        Objects.requireNonNull(candidates, "potential starts");
        // A TreeSet keeps the chunks in Chunk's natural order and merges the overlap where
        // neighbouring starts block the same chunks.
        TreeSet<PotentialStructureConflictProbe.Chunk> blocked = new TreeSet<>();
        for (PotentialStructureConflictProbe.Chunk start : candidates) {
            Objects.requireNonNull(start, "potential start");
            // Each start becomes a one-chunk envelope, so it blocks the square of side 2*margin+1
            // around it, cut to the request. For example, start (5,5) with margin 1 and request x
            // 0..5, z 0..10 gives x 4..5 by z 4..6, six chunks.
            addIntersection(blocked, requestedChunks,
                    new ChunkEnvelope(start.x(), start.z(), start.x(), start.z()), neighborMargin);
        }
        return blocked;
    }

    /** The requested chunks within the margin of any chunk an exact envelope covers. */
    static Set<PotentialStructureConflictProbe.Chunk> projectExactEnvelopes(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            List<ChunkEnvelope> envelopes,
            int neighborMargin) {
        Objects.requireNonNull(envelopes, "physical envelopes");
        // Envelopes may overlap or repeat; the set keeps each chunk once, and an empty list gives
        // an empty set.
        TreeSet<PotentialStructureConflictProbe.Chunk> blocked = new TreeSet<>();
        for (ChunkEnvelope envelope : envelopes) {
            addIntersection(blocked, requestedChunks,
                    Objects.requireNonNull(envelope, "physical envelope"), neighborMargin);
        }
        return blocked;
    }

    private static void addIntersection(
            Set<PotentialStructureConflictProbe.Chunk> output,
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            ChunkEnvelope envelope,
            int neighborMargin) {
        // Both projection methods route through this helper, so these checks run for each start or
        // envelope they pass in.
        Objects.requireNonNull(requestedChunks, "requested chunks");
        if (neighborMargin < 0) {
            throw new IllegalArgumentException("Neighbor margin must be non-negative");
        }
        // Long bounds keep the widened envelope from wrapping at the edge of the int range.
        long minX = Math.max((long) envelope.minChunkX() - neighborMargin, requestedChunks.minX());
        long maxX = Math.min((long) envelope.maxChunkX() + neighborMargin, requestedChunks.maxX());
        long minZ = Math.max((long) envelope.minChunkZ() - neighborMargin, requestedChunks.minZ());
        long maxZ = Math.min((long) envelope.maxChunkZ() + neighborMargin, requestedChunks.maxZ());
        // When the widened envelope misses the request on either axis, min exceeds max and nothing
        // is added. The counters are long so x++ cannot wrap past Integer.MAX_VALUE, and the cast
        // back to int is exact because every value lies inside the request's int bounds.
        for (long x = minX; x <= maxX; x++) {
            for (long z = minZ; z <= maxZ; z++) {
                output.add(new PotentialStructureConflictProbe.Chunk((int) x, (int) z));
            }
        }
    }

    /** The chunks a block envelope covers when its anchor sits at the given block. */
    static ChunkEnvelope placeBlockEnvelope(int anchorBlockX, int anchorBlockZ, BlockEnvelope envelope) {
        Objects.requireNonNull(envelope, "block envelope");
        // addExact throws ArithmeticException instead of wrapping when anchor plus offset leaves
        // the int range. floorDiv rounds toward negative infinity, so block -1 lands in chunk -1,
        // not 0. For example, anchor x 100 with envelope x -20..40 covers blocks 80..140, which
        // are chunks 5..8.
        return new ChunkEnvelope(
                Math.floorDiv(Math.addExact(anchorBlockX, envelope.minX()), 16),
                Math.floorDiv(Math.addExact(anchorBlockZ, envelope.minZ()), 16),
                Math.floorDiv(Math.addExact(anchorBlockX, envelope.maxX()), 16),
                Math.floorDiv(Math.addExact(anchorBlockZ, envelope.maxZ()), 16));
    }

    /**
     * True when a reservation query around a chunk-corner anchor, reaching radius plus clearance,
     * reaches every block of every chunk the envelope touches. Then a reservation over any of those
     * chunks also blocks the start.
     */
    static boolean reservationQueryReachesEveryEnvelopeChunk(
            BlockEnvelope envelope, int horizontalRadiusBlocks, int clearanceBlocks) {
        Objects.requireNonNull(envelope, "block envelope");
        if (horizontalRadiusBlocks < 0 || clearanceBlocks < 0) {
            throw new IllegalArgumentException("Reservation radius and clearance must be non-negative");
        }
        // Anchoring at block (0,0) puts the anchor on a chunk corner; chunk n spans blocks 16n to
        // 16n+15.
        ChunkEnvelope chunks = placeBlockEnvelope(0, 0, envelope);
        // On each axis the farthest block is the low edge of the lowest chunk or the high edge of
        // the highest chunk, whichever lies farther from the anchor.
        long farthestX = Math.max(Math.abs((long) chunks.minChunkX() * 16),
                Math.abs((long) chunks.maxChunkX() * 16 + 15));
        long farthestZ = Math.max(Math.abs((long) chunks.minChunkZ() * 16),
                Math.abs((long) chunks.maxChunkZ() * 16 + 15));
        // Everything is long so the squares cannot overflow. For example, envelope -20..40 on both
        // axes covers chunks -2..2, so the farthest block is 47 on each axis and 47²+47² = 4418. A
        // reach of 66 gives 4356 and fails, while 67 gives 4489 and passes.
        long reach = (long) horizontalRadiusBlocks + clearanceBlocks;
        // The test is Euclidean: the farthest corner block must lie within a circle whose radius
        // is the reach.
        return farthestX * farthestX + farthestZ * farthestZ <= reach * reach;
    }

    /** Hashes every field of the identity; placements are hashed in set-ID order. */
    static String policyRootHashSha256(PolicyIdentity identity) {
        Objects.requireNonNull(identity, "policy identity");
        try {
            // SHA-256 is required of every Java platform, so the catch below only turns the
            // checked exception into an unchecked one.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The fixed tag goes first, ahead of the policy fields. Changing the tag, any field,
            // or the order in which fields are written changes every hash.
            field(digest, "dtc-cities:potential-structure-policy:v1");
            list(digest, identity.configuredAvoidedIds());
            list(digest, identity.unresolvedConfiguredIds());
            field(digest, Boolean.toString(identity.avoidVillages()));
            field(digest, Boolean.toString(identity.avoidStructuresAdjacent()));
            field(digest, Boolean.toString(identity.avoidVillagesAdjacent()));
            list(digest, identity.avoidedMembers());
            // Placements are sorted by structure-set ID so caller order does not affect the hash.
            // Members and the other lists are hashed in the order given, so their order does
            // count. The sort is stable, so placements sharing an ID keep their input order.
            List<PlacementIdentity> placements = identity.placements().stream()
                    .sorted(Comparator.comparing(PlacementIdentity::structureSetId))
                    .toList();
            // The count precedes the placements for the same reason the list helper writes sizes
            // first.
            field(digest, Integer.toString(placements.size()));
            for (PlacementIdentity placement : placements) {
                field(digest, placement.structureSetId());
                field(digest, placement.kind().id());
                field(digest, placement.canonicalPlacementJson());
                field(digest, Integer.toString(placement.members().size()));
                for (StructureMember member : placement.members()) {
                    field(digest, member.structureId());
                    field(digest, Integer.toString(member.weight()));
                }
                list(digest, placement.avoidedMembers());
            }
            // The result is 64 lowercase hex digits.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    /**
     * Writes the size and then each element as its own field. A null list or a null element throws
     * NullPointerException.
     */
    private static void list(MessageDigest digest, List<String> values) {
        // The count goes first, so an empty list and a list of one empty string hash apart.
        field(digest, Integer.toString(values.size()));
        values.forEach(value -> field(digest, value));
    }

    /**
     * Every value ends with a zero byte, so adjacent fields such as ab then c, and a then bc, feed
     * different bytes and hash differently.
     */
    private static void field(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /** An inclusive chunk footprint. */
    record Footprint(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Rejects an inverted footprint, so scanBounds always starts from min <= max; a one-chunk
         * footprint has min equal to max.
         */
        Footprint {
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
                throw new IllegalArgumentException("Footprint minimum exceeds its maximum");
            }
        }
    }

    /** The inclusive chunk bounds one scan visits. */
    record ScanBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Both ends are inclusive. ScanBounds has no check of its own and relies on scanBounds
         * deriving ordered bounds from a valid Footprint.
         */
        boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minChunkX && chunkX <= maxChunkX
                    && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    /** The placement types the guard can reproduce, by their codec type. */
    enum PlacementKind {
        RANDOM_SPREAD("minecraft:random_spread"),
        CONCENTRIC_RINGS("minecraft:concentric_rings");

        private final String id;

        PlacementKind(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }

        /**
         * Matches the exact codec type string. Anything else, including null, throws, so an
         * unknown placement type stops the guard instead of being skipped.
         */
        static PlacementKind requireKnown(String codecType) {
            for (PlacementKind kind : values()) {
                if (kind.id.equals(codecType)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException(
                    "Unsupported structure placement codec type (fail closed): " + codecType);
        }
    }

    /** An inclusive block footprint relative to the structure's locate anchor. */
    record BlockEnvelope(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Offsets are in blocks relative to the anchor and may be negative.
         */
        BlockEnvelope {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Block envelope minimum exceeds its maximum");
            }
        }

        /**
         * Returns the smallest envelope covering both; it stays valid because mins can only fall
         * and maxes can only rise.
         */
        BlockEnvelope union(BlockEnvelope other) {
            Objects.requireNonNull(other, "block envelope");
            return new BlockEnvelope(Math.min(minX, other.minX), Math.min(minZ, other.minZ),
                    Math.max(maxX, other.maxX), Math.max(maxZ, other.maxZ));
        }
    }

    /** An inclusive range of chunks a placed structure covers. */
    record ChunkEnvelope(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {}

    record StructureMember(String structureId, int weight) {
        /**
         * Only the ID is checked; weight is taken as given and hashed as its decimal string.
         */
        StructureMember {
            Objects.requireNonNull(structureId, "structure ID");
        }
    }

    record PlacementIdentity(
            String structureSetId,
            PlacementKind kind,
            String canonicalPlacementJson,
            List<StructureMember> members,
            List<String> avoidedMembers) {
        PlacementIdentity {
            Objects.requireNonNull(structureSetId, "structure-set ID");
            Objects.requireNonNull(kind, "placement kind");
            Objects.requireNonNull(canonicalPlacementJson, "canonical placement JSON");
            // List.copyOf rejects null lists and null elements and makes the lists immutable, so
            // the identity cannot change after construction.
            members = List.copyOf(members);
            avoidedMembers = List.copyOf(avoidedMembers);
        }
    }

    record PolicyIdentity(
            List<String> configuredAvoidedIds,
            List<String> unresolvedConfiguredIds,
            boolean avoidVillages,
            boolean avoidStructuresAdjacent,
            boolean avoidVillagesAdjacent,
            List<String> avoidedMembers,
            List<PlacementIdentity> placements) {
        PolicyIdentity {
            // Copies the lists the same way as PlacementIdentity; the three booleans need no
            // checks.
            configuredAvoidedIds = List.copyOf(configuredAvoidedIds);
            unresolvedConfiguredIds = List.copyOf(unresolvedConfiguredIds);
            avoidedMembers = List.copyOf(avoidedMembers);
            placements = List.copyOf(placements);
        }

        /** Lost Cities keeps the chunks next to an avoided start free when either adjacency option is on. */
        int requiredNeighborMargin() {
            // Returns 1 or 0, the margin the scan and projection methods take.
            return avoidStructuresAdjacent || avoidVillagesAdjacent ? 1 : 0;
        }
    }
}
