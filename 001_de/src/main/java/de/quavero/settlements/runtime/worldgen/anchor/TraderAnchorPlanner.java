/*
 * Places one trader anchor per macro zone along a single ray from the layout origin, then checks
 * that the result fits the sampled zone layout. The ray's angle is derived deterministically from
 * the layout's noise salt and version. Each anchor sits at the middle of its ring band, or half a
 * band width beyond the outermost ring. After computing the anchors, it builds a snapshot with
 * them and rejects the layout if any anchor samples into the wrong zone, sits too close to a ring
 * edge, or lies outside 1000 to 4000 blocks from the previous anchor. recenter reuses the same
 * parameters around a new origin.
 */
package de.quavero.settlements.runtime.worldgen.anchor;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshotFactory;
import de.quavero.settlements.runtime.worldgen.zone.ZoneTopologyV3;

import java.util.ArrayList;
import java.util.List;

public final class TraderAnchorPlanner implements ZoneLayoutSnapshotFactory.TraderAnchorProvider {
    public static final int CITY_BIOME_CLEARANCE_BLOCKS = 1024;
    public static final int MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 1_000;
    public static final int MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 4_000;
    public static final int PREFERRED_MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 2_500;
    public static final int PREFERRED_MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS = 3_000;

    /**
     * Scales a 53-bit integer into [0, 1), matching the precision of a double mantissa.
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final double TWO_PI = Math.PI * 2.0D;
    private static final long ANGLE_SALT = 0x5452_4144_4552_5350L;
    private final long worldSeed;

    public TraderAnchorPlanner(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    public static ZoneLayoutSnapshot createSnapshot(long worldSeed, String progressionHash) {
        return ZoneLayoutSnapshotFactory.create(
            worldSeed,
            progressionHash,
            new TraderAnchorPlanner(worldSeed)
        );
    }

    public static ZoneLayoutSnapshot recenter(
        long worldSeed,
        ZoneLayoutSnapshot source,
        int originX,
        int originZ
    ) {
        // A shared topology is recentred as a whole, and its own anchors are kept rather than
        // recomputed here.
        if (source.sharedTopology().isPresent()) {
            return ZoneLayoutSnapshotFactory.fromSharedTopology(
                ((ZoneTopologyV3) source.sharedTopology().orElseThrow()).recentered(
                    new ZoneLayoutSnapshot.Origin(originX, originZ)
                )
            );
        }
        // Everything except the origin is copied from the source, so the ray angle and radii stay
        // the same and every anchor shifts by the change in origin.
        var parameters = new ZoneLayoutSnapshotFactory.LayoutParameters(
            source.layoutVersion(),
            new ZoneLayoutSnapshot.Origin(originX, originZ),
            source.ringBoundaries(),
            source.noiseSalt(),
            source.noiseAmplitudeBlocks(),
            source.progressionHash()
        );
        return ZoneLayoutSnapshotFactory.create(
            parameters,
            new TraderAnchorPlanner(worldSeed).anchors(parameters)
        );
    }

    @Override
    public List<ZoneLayoutSnapshot.TraderAnchor> anchors(
        ZoneLayoutSnapshotFactory.LayoutParameters parameters
    ) {
        // Radii are indexed by progression index, and the first anchor sits at the origin. For
        // example, with ring outer radii 1000 and 3000, the second anchor is placed at 1000 +
        // (3000 - 1000) / 2 = 2000.
        var rings = parameters.ringBoundaries();
        var radii = new int[MacroZone.values().length];
        radii[0] = 0;
        radii[1] = midpoint(
            rings.get(0).outerRadiusBlocks(),
            rings.get(1).outerRadiusBlocks()
        );
        radii[2] = midpoint(
            rings.get(1).outerRadiusBlocks(),
            rings.get(2).outerRadiusBlocks()
        );
        radii[3] = midpoint(
            rings.get(2).outerRadiusBlocks(),
            rings.get(3).outerRadiusBlocks()
        );
        // The last zone has no outer ring, so its anchor is placed beyond the outermost ring by
        // half the width of the band before it. With outer radii 6000 and 8000, that gives 8000 +
        // 1000 = 9000.
        var outerWidth = rings.get(3).outerRadiusBlocks()
            - rings.get(2).outerRadiusBlocks();
        radii[4] = Math.addExact(
            rings.get(3).outerRadiusBlocks(),
            outerWidth / 2
        );

        // Every anchor shares this one direction, so the distance between neighbouring anchors is
        // roughly the difference of their radii.
        var angle = spokeAngle(parameters.noiseSalt(), parameters.layoutVersion());
        var directionX = Math.cos(angle);
        var directionZ = Math.sin(angle);
        var anchors = new ArrayList<ZoneLayoutSnapshot.TraderAnchor>(MacroZone.values().length);
        for (var zone : MacroZone.progressionOrder()) {
            var radius = radii[zone.progressionIndex()];
            var x = Math.addExact(
                parameters.origin().x(),
                (int) Math.round(directionX * radius)
            );
            var z = Math.addExact(
                parameters.origin().z(),
                (int) Math.round(directionZ * radius)
            );
            anchors.add(new ZoneLayoutSnapshot.TraderAnchor(
                "b7_settlements:trader_anchor/" + zone.serializedName(),
                zone,
                zone.progressionIndex(),
                x,
                z
            ));
        }
        // Validation throws IllegalArgumentException rather than returning a flag, so an invalid
        // layout never gets its anchors returned.
        var immutable = List.copyOf(anchors);
        var snapshot = ZoneLayoutSnapshotFactory.create(parameters, immutable);
        validate(snapshot);
        return immutable;
    }

    private void validate(ZoneLayoutSnapshot snapshot) {
        var anchors = snapshot.traderAnchors();
        // The edge margin grows with the noise amplitude, so ring boundaries shifted by noise
        // still leave the clearance. With an amplitude of 200, the margin is 1224, and because of
        // the 2-block rounding tolerance below, an anchor needs at least 1222 blocks to each ring
        // edge.
        var requiredNominalMargin = Math.addExact(
            CITY_BIOME_CLEARANCE_BLOCKS,
            snapshot.noiseAmplitudeBlocks()
        );
        var rings = snapshot.ringBoundaries();
        for (var index = 0; index < anchors.size(); index++) {
            var anchor = anchors.get(index);
            if (MacroZoneSampler.sample(snapshot, worldSeed, anchor.x(), anchor.z()) != anchor.zone()) {
                throw new IllegalArgumentException(
                    "trader anchor is outside " + anchor.zone().serializedName()
                );
            }
            var dx = (long) anchor.x() - snapshot.origin().x();
            var dz = (long) anchor.z() - snapshot.origin().z();
            var radius = Math.hypot(dx, dz);
            // Anchor index i is checked against ring i - 1 as its inner edge and ring i as its
            // outer edge. Past the last ring the outer edge is infinite, so only the inner check
            // can fail there.
            var inner = index == 0 ? 0.0D : rings.get(index - 1).outerRadiusBlocks();
            var outer = index < rings.size()
                ? rings.get(index).outerRadiusBlocks()
                : Double.POSITIVE_INFINITY;
            if (index > 0 && radius - inner < requiredNominalMargin - 2.0D) {
                throw new IllegalArgumentException(
                    "trader anchor lacks inner biome clearance"
                );
            }
            if (outer - radius < requiredNominalMargin - 2.0D) {
                throw new IllegalArgumentException(
                    "trader anchor lacks outer biome clearance"
                );
            }
            if (index > 0) {
                validateNeighbourDistance(anchors.get(index - 1), anchor);
            }
        }
    }

    /**
     * With the radii 2000 and 5000, the gap is 3000 and passes, while a gap of 4500 would throw.
     */
    private static void validateNeighbourDistance(
        ZoneLayoutSnapshot.TraderAnchor first,
        ZoneLayoutSnapshot.TraderAnchor second
    ) {
        var distance = Math.hypot(
            (long) second.x() - first.x(),
            (long) second.z() - first.z()
        );
        if (distance < MINIMUM_NEIGHBOUR_DISTANCE_BLOCKS
            || distance > MAXIMUM_NEIGHBOUR_DISTANCE_BLOCKS) {
            throw new IllegalArgumentException(
                "trader neighbour distance outside 1000-4000: " + distance
            );
        }
    }

    /**
     * Integer division rounds the half-width down, so midpoint(1000, 2001) is 1500.
     */
    private static int midpoint(int inner, int outer) {
        return Math.addExact(inner, (outer - inner) / 2);
    }

    /**
     * The layout version is shifted into the high half so it perturbs different bits than the
     * salt. The top 53 bits of the mixed value are mapped to [0, 1) and scaled to an angle in [0,
     * 2π).
     */
    private static double spokeAngle(long noiseSalt, int layoutVersion) {
        var mixed = mix64(noiseSalt ^ ANGLE_SALT ^ ((long) layoutVersion << 32));
        return ((mixed >>> 11) * HASH_TO_UNIT) * TWO_PI;
    }

    /**
     * Scrambles the bits so that close inputs give unrelated outputs, with xor-shifts and
     * multiplications that both wrap modulo 2^64.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58_476d_1ce4_e5b9L;
        value ^= value >>> 27;
        value *= 0x94d0_49bb_1331_11ebL;
        value ^= value >>> 31;
        return value;
    }
}
