package de.quavero.dtc.biomes.compat;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision shapes for vehicle blocks, clipped sideways to the range
 * {@link #SIDE_MIN}..{@link #SIDE_MAX} (in pixels).
 */
public final class DtcVehicleShapes {
    static final double SIDE_MIN = -12, SIDE_MAX = 28;

    /** Block ids that are treated as vehicles. */
    static final Pattern VEHICLE = Pattern.compile("(front|rear)_?[a-z]+_sedan"
            + "|(front|rear)[a-z]+sedan|(discard_?)?[a-z]+_?jeep_[12]|(discard_?)?[a-z]+van_[12]"
            + "|(discard)?[a-z]+(stationwagon|pickuptruck)|discard[a-z]+car_[12]|(discard)?"
            + "policecar_[1-4]|taxi_[12]|greentravelcar|greywagon");

    private DtcVehicleShapes() {}

    static boolean vehicle(String type) {
        return type != null && VEHICLE.matcher(type).matches();
    }

    /** The side-clipped collision outline of {@code type} for {@code facing}, or null if none applies. */
    public static VoxelShape aligned(String type, String facing, Map<String, double[][]> boxes) {
        if (!vehicle(type) || boxes == null || boxes.isEmpty()) return null;
        double[][] parts = boxes.get(facing);
        // A missing facing falls back to the shared "all" entry.
        if (parts == null) parts = boxes.get("all");
        if (parts == null || parts.length == 0) return null;
        // Boxes are {minX, minY, minZ, maxX, maxY, maxZ} in pixels. East/west facings clip along Z
        // (index 2), all others along X (index 0).
        int side = "east".equals(facing) || "west".equals(facing) ? 2 : 0;
        var out = Shapes.empty();
        for (double[] p : parts) {
            // One malformed box drops the whole shape, not just that part.
            if (p == null || p.length < 6) return null;
            // Clipping a copy keeps the caller's map unchanged.
            double[] box = p.clone();
            box[side] = Math.max(box[side], SIDE_MIN);
            box[side + 3] = Math.min(box[side + 3], SIDE_MAX);
            if (box[side] >= box[side + 3]) continue; // nothing left after clipping
            out = Shapes.or(out, Shapes.box(box[0] / 16, box[1] / 16, box[2] / 16, box[3] / 16,
                    box[4] / 16, box[5] / 16));
        }
        // If every part was clipped away this is an empty shape, not null.
        return out.optimize();
    }
}
