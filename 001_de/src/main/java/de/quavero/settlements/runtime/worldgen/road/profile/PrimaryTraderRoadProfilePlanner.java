/*
 * Builds one continuous halfY surface for a chain of control points by planning each segment
 * between neighbouring first-air heights with the MAIN class and joining the results. Heights are
 * doubled into halfY, so each control point sits on a full-block surface. Landings of up to 8
 * blocks are requested only at the start of the first segment and the end of the last. Each later
 * segment drops its first sample, which repeats the previous segment's last one.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Densifies one primary-trader chain using the MAIN grade of the half-block planner. */
public final class PrimaryTraderRoadProfilePlanner {
  private static final int ENDPOINT_LANDING_BLOCKS = 8;

  private PrimaryTraderRoadProfilePlanner() {}

  public static Profile plan(
      List<Integer> horizontalBlocksBySegment, List<Integer> naturalFirstAirY) {
    List<Integer> segmentBlocks =
        canonicalIntegers(horizontalBlocksBySegment, "primary-trader horizontal segment lengths");
    List<Integer> firstAirY =
        canonicalIntegers(naturalFirstAirY, "primary-trader natural first-air heights");
    // N control points bound N - 1 segments, and at least one segment is required.
    if (firstAirY.size() < 2 || segmentBlocks.size() != firstAirY.size() - 1) {
      throw new IllegalArgumentException(
          "primary-trader profile inputs differ from their control points");
    }

    ArrayList<Integer> denseHalfY = new ArrayList<>();
    for (int index = 0; index < segmentBlocks.size(); index++) {
      int horizontalBlocks = segmentBlocks.get(index);
      if (horizontalBlocks <= 0) {
        throw new IllegalArgumentException("primary-trader segment length must be positive");
      }
      int startHalfY;
      int endHalfY;
      try {
        // multiplyExact rejects heights whose double does not fit in an int, and the failure is
        // rethrown as IllegalArgumentException.
        startHalfY = Math.multiplyExact(firstAirY.get(index), 2);
        endHalfY = Math.multiplyExact(firstAirY.get(index + 1), 2);
      } catch (ArithmeticException invalidHeight) {
        throw new IllegalArgumentException(
            "primary-trader first-air height exceeds halfY range", invalidHeight);
      }
      // Landings are clamped to the segment length so that Request accepts them; whether the rest
      // fits MAIN spacing is left to plan. Example: a lone 20-block segment gets 8 + 8 landings
      // and allows only a flat profile, since one half step needs 6 more blocks.
      int startLanding = index == 0 ? Math.min(ENDPOINT_LANDING_BLOCKS, horizontalBlocks) : 0;
      int endLanding = index == segmentBlocks.size() - 1
          ? Math.min(ENDPOINT_LANDING_BLOCKS, horizontalBlocks)
          : 0;
      HalfBlockRoadProfilePlanner.Profile segment;
      try {
        segment =
            HalfBlockRoadProfilePlanner.plan(
                new HalfBlockRoadProfilePlanner.Request(
                    startHalfY,
                    endHalfY,
                    horizontalBlocks,
                    HalfBlockRoadProfilePlanner.RoadClass.MAIN,
                    startLanding,
                    endLanding,
                    List.of()));
      } catch (ArithmeticException invalidRun) {
        throw new IllegalArgumentException(
            "primary-trader segment exceeds profile range", invalidRun);
      }
      int[] segmentHalfY = segment.copyHalfYByBlock();
      // Example: segments of 10 and 20 blocks contribute 11 and then 20 samples, 31 in total.
      int firstOffset = index == 0 ? 0 : 1;
      for (int offset = firstOffset; offset < segmentHalfY.length; offset++) {
        denseHalfY.add(segmentHalfY[offset]);
      }
    }
    return new Profile(denseHalfY);
  }

  /**
   * Rejects a null list or member and returns an unmodifiable copy, so later changes to the
   * caller's list are not seen.
   */
  private static List<Integer> canonicalIntegers(List<Integer> values, String name) {
    Objects.requireNonNull(values, name);
    ArrayList<Integer> canonical = new ArrayList<>(values.size());
    for (Integer value : values) {
      canonical.add(Objects.requireNonNull(value, name + " member"));
    }
    return List.copyOf(canonical);
  }

  /** Absolute per-block surface halfY; adjacent segments share exactly one sample. */
  public record Profile(List<Integer> surfaceHalfYProfile) {
    /**
     * The non-empty check also covers profiles built directly rather than through plan.
     */
    public Profile {
      surfaceHalfYProfile = canonicalIntegers(
          surfaceHalfYProfile, "primary-trader dense surface-halfY profile");
      if (surfaceHalfYProfile.isEmpty()) {
        throw new IllegalArgumentException("primary-trader dense profile must not be empty");
      }
    }
  }
}
