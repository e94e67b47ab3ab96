/*
 * Maps asset-local block positions, sub-block offsets, bounds, facings and view angles into world
 * space for one AssetTransform, made of a mirror flag and a quarter rotation. Every overload that
 * moves horizontal data negates x for the mirror first and then rotates, so positions, bounds,
 * facings and yaws stay consistent with each other. Composite values (precise positions, bounds,
 * orientations) are built by delegating to the block-position, offset and yaw overloads. The
 * vertical axis is never rotated or mirrored, and the integer variants use exact arithmetic,
 * throwing ArithmeticException instead of wrapping on overflow.
 */
package de.quavero.settlements.common.transform;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;

import java.util.Objects;

/** Exact Minecraft coordinate transforms, including world-yaw consistency. */
public final class CoordinateTransform {
    private CoordinateTransform() {
    }

    /**
     * The rotation turns (x, z) about the local origin: EAST gives (-z, x), SOUTH (-x, -z), WEST
     * (z, -x). For example, (1, y, 2) under EAST becomes (-2, y, 1), and with the mirror on it
     * becomes (-2, y, -1). Pivoting about another point needs transformAround.
     */
    public static Geometry.BlockPosition transform(Geometry.BlockPosition local, AssetTransform transform) {
        Objects.requireNonNull(local, "local");
        Objects.requireNonNull(transform, "transform");
        int x = transform.mirror() ? Math.negateExact(local.x()) : local.x();
        int z = local.z();
        return switch (transform.rotation()) {
            case NORTH -> new Geometry.BlockPosition(x, local.y(), z);
            case EAST -> new Geometry.BlockPosition(Math.negateExact(z), local.y(), x);
            case SOUTH -> new Geometry.BlockPosition(Math.negateExact(x), local.y(), Math.negateExact(z));
            case WEST -> new Geometry.BlockPosition(z, local.y(), Math.negateExact(x));
        };
    }

    /**
     * Transforms coordinates around separately chosen local/target anchors.
     *
     * <p>The vertical axis is translated but never rotated. Mirror is applied before quarter rotation
     * to match the block-position coordinate of {@link #transform(Geometry.BlockPosition, AssetTransform)}.
     */
    public static Geometry.BlockPosition transformAround(
            Geometry.BlockPosition position,
            Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin,
            AssetTransform transform
    ) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        Objects.requireNonNull(transform, "transform");

        // Worked example: position (5, 64, 3), source (4, 60, 1), target (10, 70, 10), EAST
        // without mirror. The relative (1, 2) rotates to (-2, 1), giving (8, 74, 11); y is only
        // shifted, 64 - 60 + 70 = 74.
        int relativeX = Math.subtractExact(position.x(), sourceOrigin.x());
        int relativeZ = Math.subtractExact(position.z(), sourceOrigin.z());
        if (transform.mirror()) {
            relativeX = Math.negateExact(relativeX);
        }
        int rotatedX;
        int rotatedZ;
        switch (transform.rotation()) {
            case NORTH -> {
                rotatedX = relativeX;
                rotatedZ = relativeZ;
            }
            case EAST -> {
                rotatedX = Math.negateExact(relativeZ);
                rotatedZ = relativeX;
            }
            case SOUTH -> {
                rotatedX = Math.negateExact(relativeX);
                rotatedZ = Math.negateExact(relativeZ);
            }
            case WEST -> {
                rotatedX = relativeZ;
                rotatedZ = Math.negateExact(relativeX);
            }
            // This branch only lets the compiler treat rotatedX and rotatedZ as definitely
            // assigned after the switch.
            default -> throw new AssertionError("unreachable quarter rotation");
        }

        return new Geometry.BlockPosition(
                Math.addExact(rotatedX, targetOrigin.x()),
                Math.addExact(Math.subtractExact(position.y(), sourceOrigin.y()), targetOrigin.y()),
                Math.addExact(rotatedZ, targetOrigin.z())
        );
    }

    public static Geometry.Offset transform(Geometry.Offset local, AssetTransform transform) {
        Objects.requireNonNull(local, "local");
        Objects.requireNonNull(transform, "transform");
        // This is the same mapping as the block overload, but on doubles with no overflow checks;
        // negating a zero component can yield -0.0.
        double x = transform.mirror() ? -local.x() : local.x();
        double z = local.z();
        return switch (transform.rotation()) {
            case NORTH -> new Geometry.Offset(x, local.y(), z);
            case EAST -> new Geometry.Offset(-z, local.y(), x);
            case SOUTH -> new Geometry.Offset(-x, local.y(), -z);
            case WEST -> new Geometry.Offset(z, local.y(), -x);
        };
    }

    public static Geometry.PrecisePosition transform(Geometry.PrecisePosition local, AssetTransform transform) {
        Objects.requireNonNull(local, "local");
        // The block part and the fractional offset are transformed separately with the same
        // transform; a null transform is rejected inside those two calls.
        return new Geometry.PrecisePosition(transform(local.blockPosition(), transform), transform(local.offset(), transform));
    }

    public static Geometry.Bounds transform(Geometry.Bounds local, AssetTransform transform) {
        Objects.requireNonNull(local, "local");
        // Rotated corners need not stay ordered, so the result is rebuilt from both of them. For
        // example, EAST maps min (0, 0, 0) and max (2, 1, 3) to (0, 0, 0) and (-3, 1, 2).
        return Geometry.Bounds.enclosing(transform(local.min(), transform), transform(local.max(), transform));
    }

    /** Transforms bounds around independently chosen source and target anchors. */
    public static Geometry.Bounds transformAround(
            Geometry.Bounds bounds,
            Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin,
            AssetTransform transform
    ) {
        Objects.requireNonNull(bounds, "bounds");
        // For the same reason as the anchorless overload, both corners are moved and enclosed
        // again.
        return Geometry.Bounds.enclosing(
                transformAround(bounds.min(), sourceOrigin, targetOrigin, transform),
                transformAround(bounds.max(), sourceOrigin, targetOrigin, transform)
        );
    }

    public static Geometry.Facing transform(Geometry.Facing facing, AssetTransform transform) {
        Objects.requireNonNull(facing, "facing");
        // Non-horizontal facings are returned before the transform is checked, so they never
        // change.
        if (!facing.horizontal()) {
            return facing;
        }
        Objects.requireNonNull(transform, "transform");
        // The unit step is rotated exactly like a position, so a step of (0, 1) under EAST becomes
        // (-1, 0).
        int x = transform.mirror() ? -facing.stepX() : facing.stepX();
        int z = facing.stepZ();
        int rotatedX;
        int rotatedZ;
        switch (transform.rotation()) {
            case NORTH -> {
                rotatedX = x;
                rotatedZ = z;
            }
            case EAST -> {
                rotatedX = -z;
                rotatedZ = x;
            }
            case SOUTH -> {
                rotatedX = -x;
                rotatedZ = -z;
            }
            case WEST -> {
                rotatedX = z;
                rotatedZ = -x;
            }
            default -> throw new AssertionError("unreachable quarter rotation");
        }
        // This finds the horizontal facing whose step equals the rotated unit step.
        for (Geometry.Facing candidate : Geometry.Facing.values()) {
            if (candidate.stepX() == rotatedX && candidate.stepZ() == rotatedZ && candidate.horizontal()) {
                return candidate;
            }
        }
        throw new IllegalStateException("transformed facing is not cardinal");
    }

    /** Computes a consistent world yaw by transforming the yaw's direction vector. */
    public static double transformYaw(double yaw, AssetTransform transform) {
        if (!Double.isFinite(yaw)) {
            throw new IllegalArgumentException("yaw must be finite");
        }
        double radians = Math.toRadians(yaw);
        // The yaw becomes a horizontal direction (-sin, 0, cos), so yaw 0 points along +z. It is
        // transformed like an offset and turned back into an angle with atan2. Example: yaw 0
        // under EAST gives (-1, 0, -0.0), and atan2(1, -0.0) is 90 degrees.
        Geometry.Offset direction = new Geometry.Offset(-Math.sin(radians), 0, Math.cos(radians));
        Geometry.Offset transformed = transform(direction, transform);
        double result = Math.toDegrees(Math.atan2(-transformed.x(), transformed.z()));
        return normalizeDegrees(result);
    }

    /** Pitch is unaffected by horizontal rotation and mirroring. */
    public static double transformPitch(double pitch, AssetTransform transform) {
        // Pitch is returned unchanged, but a null transform and a non-finite pitch are still
        // rejected, so orientation transforms fail the same way for every component.
        Objects.requireNonNull(transform, "transform");
        if (!Double.isFinite(pitch)) {
            throw new IllegalArgumentException("pitch must be finite");
        }
        return pitch;
    }

    public static Geometry.Orientation transform(Geometry.Orientation orientation, AssetTransform transform) {
        Objects.requireNonNull(orientation, "orientation");
        // Body yaw and head yaw are transformed independently; any non-finite component throws
        // IllegalArgumentException.
        return new Geometry.Orientation(
                transformYaw(orientation.bodyYaw(), transform),
                transformYaw(orientation.headYaw(), transform),
                transformPitch(orientation.pitch(), transform)
        );
    }

    public static AssetTransform inverse(AssetTransform transform) {
        Objects.requireNonNull(transform, "transform");
        // A mirror followed by a quarter turn is a reflection, which undoes itself. For example,
        // mirror with EAST maps (x, z) to (-z, -x), and applying it again returns (x, z). Without
        // a mirror, the rotation's own inverse is used.
        return transform.mirror() ? transform : new AssetTransform(transform.rotation().inverse(), false);
    }

    public static double normalizeDegrees(double value) {
        // Java's % keeps the dividend's sign, giving a value in (-360, 360), which the two shifts
        // bring into [-180, 180). For example, 540 becomes 180 and then -180, and -190 becomes
        // 170. Results within 1e-12 of zero, including -0.0, snap to 0.0.
        double normalized = value % 360.0;
        if (normalized >= 180.0) {
            normalized -= 360.0;
        }
        if (normalized < -180.0) {
            normalized += 360.0;
        }
        return Math.abs(normalized) < 1.0e-12 ? 0.0 : normalized;
    }
}
