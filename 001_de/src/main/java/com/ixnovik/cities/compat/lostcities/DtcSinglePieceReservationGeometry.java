/*
 * Builds a hashed snapshot of the footprints and proofs for the structures that demand a
 * reservation radius. Each id is looked up in the level's structure registry. Only the types in
 * the size table get a square envelope anchored at the locate position. A structure is proven when
 * the far corner of that square lies within its radius. Every id, radius, type and outcome goes
 * into the digest in sorted order, so the same demands on the same registry give the same root.
 */
package com.ixnovik.cities.compat.lostcities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

// Physical footprints of the game's single-piece structures. Such a structure builds one piece
// from its chunk's corner, turned one of four ways, so its blocks stay in a fixed square from the
// locate anchor. A structure whose square also lies within its reservation radius is proven:
// a reservation that blocks its anchor keeps all of its blocks out.
final class DtcSinglePieceReservationGeometry {
    /** Piece width and depth of the single-piece structure types, by their class. */
    static final Map<String, int[]> SINGLE_PIECE_SIZES = Map.of(
            "net.minecraft.world.level.levelgen.structure.structures.DesertPyramidStructure", new int[] {21, 21},
            "net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure", new int[] {12, 15},
            "net.minecraft.world.level.levelgen.structure.structures.SwampHutStructure", new int[] {7, 9});

    private DtcSinglePieceReservationGeometry() {}

    /** Captures envelopes and proofs for the demanded structures and their reservation radii. */
    static Snapshot capture(ServerLevel level, Map<String, Integer> demandedReservationRadii) {
        Objects.requireNonNull(level, "server level");
        var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        TreeMap<String, PotentialStructureStartGuardCore.BlockEnvelope> envelopes = new TreeMap<>();
        TreeSet<String> proven = new TreeSet<>();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            field(digest, "dtc-cities:single-piece-reservation-geometry:v1");
            // Demands are walked in sorted id order, so the digest does not depend on the caller's
            // map order.
            for (Map.Entry<String, Integer> demand : new TreeMap<>(demandedReservationRadii).entrySet()) {
                String id = demand.getKey();
                int radius = demand.getValue();
                // The call throws if a demanded id no longer resolves in the registry, instead of
                // skipping it.
                Structure structure = structures.get(ResourceKey.create(Registries.STRUCTURE, Identifier.parse(id)))
                        .orElseThrow(() -> new IllegalStateException(
                                "Demanded reservation structure left the registry: " + id))
                        .value();
                String type = structure.getClass().getName();
                field(digest, id);
                field(digest, Integer.toString(radius));
                field(digest, type);
                int[] size = SINGLE_PIECE_SIZES.get(type);
                if (size == null) {
                    // Other types are left unproven and keep no envelope.
                    field(digest, "-");
                    continue;
                }
                // Taking the larger side covers every quarter turn. For example, the jungle
                // temple's 12×15 gives extent 14, so the envelope spans 0..14 on both axes.
                int extent = Math.max(size[0], size[1]) - 1;
                PotentialStructureStartGuardCore.BlockEnvelope envelope =
                        new PotentialStructureStartGuardCore.BlockEnvelope(0, 0, extent, extent);
                envelopes.put(id, envelope);
                // The farthest block is the square's far corner.
                boolean fits = (long) extent * extent * 2 <= (long) radius * radius;
                if (fits) {
                    proven.add(id);
                }
                // The extent and the result are both hashed, so a change in the radius or the size
                // table changes the root.
                field(digest, extent + ";" + fits);
            }
            return new Snapshot(HexFormat.of().formatHex(digest.digest()), Set.copyOf(proven),
                    Map.copyOf(envelopes));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    private static void field(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    record Snapshot(
            String rootSha256,
            Set<String> provenStructureIds,
            Map<String, PotentialStructureStartGuardCore.BlockEnvelope> certifiedPhysicalEnvelopes) {}
}
