/*
 * Decides whether two placed building assets leave fewer than two free blocks between facing
 * property edges. mayConflict is a cheap test on bounding boxes. conflicts maps each asset's edge
 * spans from local to world coordinates using the plot origin, an optional X mirror and a quarter
 * rotation, then tests every pair of spans. A pair conflicts only when the edges face each other,
 * overlap along their shared direction, and leave a gap under the minimum. Coordinate arithmetic
 * is exact, so overflow throws ArithmeticException rather than wrapping.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.asset.PropertyEdgeSpan;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.List;
import java.util.Objects;

final class PropertyEdgeClearance {
  /**
   * Blocks that must lie strictly between two facing edges; a gap of 1 conflicts and a gap of 2
   * does not.
   */
  static final int MINIMUM_FREE_BLOCKS = 2;

  private PropertyEdgeClearance() {}

  /**
   * True when the boxes lie fewer than two free blocks apart on one axis while their ranges on the
   * other axis overlap. Overlapping intervals never count as close. Example: x 0..5 against 8..10
   * leaves 2 free blocks, which is no conflict; 0..5 against 7..10 leaves 1, which is a conflict.
   */
  static boolean mayConflict(Geometry.Bounds left, Geometry.Bounds right) {
    Objects.requireNonNull(left, "left bounds");
    Objects.requireNonNull(right, "right bounds");
    return (closeSeparatedIntervals(
                left.min().x(), left.max().x(), right.min().x(), right.max().x())
            && overlaps(left.min().z(), left.max().z(), right.min().z(), right.max().z()))
        || (closeSeparatedIntervals(
                left.min().z(), left.max().z(), right.min().z(), right.max().z())
            && overlaps(left.min().x(), left.max().x(), right.min().x(), right.max().x()));
  }

  static boolean conflicts(
      RuntimeBuildingAsset left,
      int leftOriginX,
      int leftOriginZ,
      Geometry.QuarterRotation leftRotation,
      boolean leftMirror,
      RuntimeBuildingAsset right,
      int rightOriginX,
      int rightOriginZ,
      Geometry.QuarterRotation rightRotation,
      boolean rightMirror,
      WorkMeter work) {
    Objects.requireNonNull(left, "left asset");
    Objects.requireNonNull(right, "right asset");
    // Takes the spans, property bounds and origin from each asset.
    return conflicts(
        left.propertyEdgeSpans(),
        left.propertyBounds(),
        left.origin(),
        leftOriginX,
        leftOriginZ,
        leftRotation,
        leftMirror,
        right.propertyEdgeSpans(),
        right.propertyBounds(),
        right.origin(),
        rightOriginX,
        rightOriginZ,
        rightRotation,
        rightMirror,
        work);
  }

  static boolean conflicts(
      List<PropertyEdgeSpan> left,
      Geometry.Bounds leftBounds,
      Geometry.BlockPosition leftAssetOrigin,
      int leftOriginX,
      int leftOriginZ,
      Geometry.QuarterRotation leftRotation,
      boolean leftMirror,
      List<PropertyEdgeSpan> right,
      Geometry.Bounds rightBounds,
      Geometry.BlockPosition rightAssetOrigin,
      int rightOriginX,
      int rightOriginZ,
      Geometry.QuarterRotation rightRotation,
      boolean rightMirror,
      WorkMeter work) {
    Objects.requireNonNull(left, "left spans");
    Objects.requireNonNull(right, "right spans");
    // Nothing is compared, and the meter is not charged.
    if (left.isEmpty() || right.isEmpty()) {
      return false;
    }
    for (int leftIndex = 0; leftIndex < left.size(); leftIndex++) {
      PropertyEdgeSpan leftSpan = left.get(leftIndex);
      for (int rightIndex = 0; rightIndex < right.size(); rightIndex++) {
        PropertyEdgeSpan rightSpan = right.get(rightIndex);
        // The meter is charged once for each span pair examined, including the pair that ends the
        // search.
        if (work != null) {
          work.examine();
        }
        if (conflicts(
            leftSpan,
            leftBounds,
            leftAssetOrigin,
            leftOriginX,
            leftOriginZ,
            leftRotation,
            leftMirror,
            rightSpan,
            rightBounds,
            rightAssetOrigin,
            rightOriginX,
            rightOriginZ,
            rightRotation,
            rightMirror)) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean conflicts(
      PropertyEdgeSpan left,
      Geometry.Bounds leftBounds,
      Geometry.BlockPosition leftAssetOrigin,
      int leftOriginX,
      int leftOriginZ,
      Geometry.QuarterRotation leftRotation,
      boolean leftMirror,
      PropertyEdgeSpan right,
      Geometry.Bounds rightBounds,
      Geometry.BlockPosition rightAssetOrigin,
      int rightOriginX,
      int rightOriginZ,
      Geometry.QuarterRotation rightRotation,
      boolean rightMirror) {
    Objects.requireNonNull(left, "left span");
    Objects.requireNonNull(right, "right span");
    CardinalDirection leftWorldSide =
        transformedSide(left.side(), leftRotation, leftMirror);
    CardinalDirection rightWorldSide =
        transformedSide(right.side(), rightRotation, rightMirror);
    // Only sides facing opposite ways in the world, such as an east edge against a west edge, can
    // face each other.
    if (leftWorldSide.opposite() != rightWorldSide) {
      return false;
    }

    int leftStartX =
        worldX(left, left.start(), leftBounds, leftAssetOrigin, leftOriginX, leftRotation, leftMirror);
    int leftStartZ =
        worldZ(left, left.start(), leftBounds, leftAssetOrigin, leftOriginZ, leftRotation, leftMirror);
    int leftEndX =
        worldX(left, left.end(), leftBounds, leftAssetOrigin, leftOriginX, leftRotation, leftMirror);
    int leftEndZ =
        worldZ(left, left.end(), leftBounds, leftAssetOrigin, leftOriginZ, leftRotation, leftMirror);
    int rightStartX =
        worldX(
            right,
            right.start(),
            rightBounds,
            rightAssetOrigin,
            rightOriginX,
            rightRotation,
            rightMirror);
    int rightStartZ =
        worldZ(
            right,
            right.start(),
            rightBounds,
            rightAssetOrigin,
            rightOriginZ,
            rightRotation,
            rightMirror);
    int rightEndX =
        worldX(
            right,
            right.end(),
            rightBounds,
            rightAssetOrigin,
            rightOriginX,
            rightRotation,
            rightMirror);
    int rightEndZ =
        worldZ(
            right,
            right.end(),
            rightBounds,
            rightAssetOrigin,
            rightOriginZ,
            rightRotation,
            rightMirror);

    // A north or south edge runs along X, so spans are compared on X and the gap is measured on Z;
    // east and west edges swap the axes.
    boolean sharedAlongNorthSouth =
        leftWorldSide == CardinalDirection.NORTH || leftWorldSide == CardinalDirection.SOUTH;
    int leftAlongMinimum =
        sharedAlongNorthSouth ? Math.min(leftStartX, leftEndX) : Math.min(leftStartZ, leftEndZ);
    int leftAlongMaximum =
        sharedAlongNorthSouth ? Math.max(leftStartX, leftEndX) : Math.max(leftStartZ, leftEndZ);
    int rightAlongMinimum =
        sharedAlongNorthSouth ? Math.min(rightStartX, rightEndX) : Math.min(rightStartZ, rightEndZ);
    int rightAlongMaximum =
        sharedAlongNorthSouth ? Math.max(rightStartX, rightEndX) : Math.max(rightStartZ, rightEndZ);
    // Spans that share no coordinate along the edge never conflict, however close their lines are.
    if (!overlaps(leftAlongMinimum, leftAlongMaximum, rightAlongMinimum, rightAlongMaximum)) {
      return false;
    }

    // A span's start and end lie on the same edge line, so the start's cross coordinate stands for
    // the whole span.
    int leftOrthogonal = sharedAlongNorthSouth ? leftStartZ : leftStartX;
    int rightOrthogonal = sharedAlongNorthSouth ? rightStartZ : rightStartX;
    int freeStart;
    int freeEnd;
    // The left edge faces the right one only when it lies at the smaller coordinate for east or
    // south and at the larger one for west or north; edges on the same line or back to back return
    // false.
    if ((leftWorldSide == CardinalDirection.EAST && leftOrthogonal < rightOrthogonal)
        || (leftWorldSide == CardinalDirection.SOUTH && leftOrthogonal < rightOrthogonal)) {
      freeStart = leftOrthogonal;
      freeEnd = rightOrthogonal;
    } else if ((leftWorldSide == CardinalDirection.WEST && rightOrthogonal < leftOrthogonal)
        || (leftWorldSide == CardinalDirection.NORTH && rightOrthogonal < leftOrthogonal)) {
      freeStart = rightOrthogonal;
      freeEnd = leftOrthogonal;
    } else {
      return false;
    }
    // Example: edges at 10 and 12 leave 12-10-1=1 free block, which is a conflict; edges at 10 and
    // 13 leave 2, which is allowed.
    int freeBlocks = Math.subtractExact(Math.subtractExact(freeEnd, freeStart), 1);
    return freeBlocks < MINIMUM_FREE_BLOCKS;
  }

  /**
   * Applies the mirror to the step's X first and the rotation second, the same order worldX and
   * worldZ use, so that sides and coordinates stay aligned. EAST maps (x, z) to (-z, x), so a step
   * of (1, 0) becomes (0, 1).
   */
  private static CardinalDirection transformedSide(
      CardinalDirection side, Geometry.QuarterRotation rotation, boolean mirror) {
    int outwardX = mirror ? -side.stepX() : side.stepX();
    int outwardZ = side.stepZ();
    int rotatedX;
    int rotatedZ;
    switch (rotation) {
      case NORTH -> {
        rotatedX = outwardX;
        rotatedZ = outwardZ;
      }
      case EAST -> {
        rotatedX = -outwardZ;
        rotatedZ = outwardX;
      }
      case SOUTH -> {
        rotatedX = -outwardX;
        rotatedZ = -outwardZ;
      }
      case WEST -> {
        rotatedX = outwardZ;
        rotatedZ = -outwardX;
      }
      default -> throw new AssertionError("unreachable quarter rotation");
    }
    for (CardinalDirection direction : CardinalDirection.values()) {
      if (direction.stepX() == rotatedX && direction.stepZ() == rotatedZ) {
        return direction;
      }
    }
    throw new AssertionError("transformed hedge side is not cardinal");
  }

  /**
   * Takes the point alongEdge blocks from the bounds minimum on the span's edge, moved inward by
   * inset, relative to the asset origin. It then mirrors X, rotates and adds the plot origin.
   * Example: a local offset of (2, 3) under EAST with plot X 100 gives 100-3=97.
   */
  private static int worldX(
      PropertyEdgeSpan span,
      int alongEdge,
      Geometry.Bounds bounds,
      Geometry.BlockPosition assetOrigin,
      int plotOriginX,
      Geometry.QuarterRotation rotation,
      boolean mirror) {
    int localX =
        switch (span.side()) {
          case NORTH, SOUTH -> Math.addExact(bounds.min().x(), alongEdge);
          case EAST -> Math.subtractExact(bounds.max().x(), span.inset());
          case WEST -> Math.addExact(bounds.min().x(), span.inset());
        };
    int localZ =
        switch (span.side()) {
          case NORTH -> Math.addExact(bounds.min().z(), span.inset());
          case SOUTH -> Math.subtractExact(bounds.max().z(), span.inset());
          case EAST, WEST -> Math.addExact(bounds.min().z(), alongEdge);
        };
    int x = Math.subtractExact(localX, assetOrigin.x());
    int z = Math.subtractExact(localZ, assetOrigin.z());
    if (mirror) {
      x = Math.negateExact(x);
    }
    int rotatedX = switch (rotation) {
      case NORTH -> x;
      case EAST -> Math.negateExact(z);
      case SOUTH -> Math.negateExact(x);
      case WEST -> z;
    };
    return Math.addExact(plotOriginX, rotatedX);
  }

  /**
   * Its local-point cases must stay identical to worldX. Example: the same offset (2, 3) under
   * EAST with plot Z 50 gives 50+2=52.
   */
  private static int worldZ(
      PropertyEdgeSpan span,
      int alongEdge,
      Geometry.Bounds bounds,
      Geometry.BlockPosition assetOrigin,
      int plotOriginZ,
      Geometry.QuarterRotation rotation,
      boolean mirror) {
    int localX =
        switch (span.side()) {
          case NORTH, SOUTH -> Math.addExact(bounds.min().x(), alongEdge);
          case EAST -> Math.subtractExact(bounds.max().x(), span.inset());
          case WEST -> Math.addExact(bounds.min().x(), span.inset());
        };
    int localZ =
        switch (span.side()) {
          case NORTH -> Math.addExact(bounds.min().z(), span.inset());
          case SOUTH -> Math.subtractExact(bounds.max().z(), span.inset());
          case EAST, WEST -> Math.addExact(bounds.min().z(), alongEdge);
        };
    int x = Math.subtractExact(localX, assetOrigin.x());
    int z = Math.subtractExact(localZ, assetOrigin.z());
    if (mirror) {
      x = Math.negateExact(x);
    }
    int rotatedZ = switch (rotation) {
      case NORTH -> z;
      case EAST -> x;
      case SOUTH -> Math.negateExact(z);
      case WEST -> Math.negateExact(x);
    };
    return Math.addExact(plotOriginZ, rotatedZ);
  }

  /**
   * Long arithmetic keeps the gap between extreme int bounds from overflowing; overlapping
   * intervals return false.
   */
  private static boolean closeSeparatedIntervals(
      int leftMinimum, int leftMaximum, int rightMinimum, int rightMaximum) {
    long freeBlocks;
    if (leftMaximum < rightMinimum) {
      freeBlocks = (long) rightMinimum - leftMaximum - 1L;
    } else if (rightMaximum < leftMinimum) {
      freeBlocks = (long) leftMinimum - rightMaximum - 1L;
    } else {
      return false;
    }
    return freeBlocks < MINIMUM_FREE_BLOCKS;
  }

  /**
   * Inclusive, so intervals sharing a single coordinate count as overlapping.
   */
  private static boolean overlaps(
      int leftMinimum, int leftMaximum, int rightMinimum, int rightMaximum) {
    return leftMaximum >= rightMinimum && rightMaximum >= leftMinimum;
  }

  /**
   * Callback run once for each span pair that conflicts compares.
   */
  interface WorkMeter {
    void examine();
  }
}
