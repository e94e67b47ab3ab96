/*
 * Turns a start and end height, measured in half blocks, into one halfY value for each offset 0
 * through horizontalBlocks along a straight run, moving by exactly one half block at each chosen
 * transition offset. plan first checks the run against the road class's minimum spacing and
 * landings. It then lists the transition offsets outside locked flat ranges, computes the latest
 * offset each step may take while leaving room for the steps after it, and spreads ideal offsets
 * evenly over the graded part. Finally it picks the allowed offset nearest each ideal within those
 * bounds. Request turns its locked ranges into sorted, merged form before plan sees them, and
 * transitionLocked's early exit relies on that order. The resulting Profile keeps its own copies
 * of the heights and offsets and derives surface kind and supporting block from each height's
 * parity.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Plans a deterministic ordinary-block road profile on the exact integer half-block axis. */
public final class HalfBlockRoadProfilePlanner {
  private HalfBlockRoadProfilePlanner() {}

  public static Profile plan(Request request) {
    Objects.requireNonNull(request, "half-block road profile request");
    // Widened to long so that a delta such as Integer.MIN_VALUE to Integer.MAX_VALUE cannot wrap;
    // its absolute value is the number of half-block transitions needed.
    long signedDelta = (long) request.endHalfY() - request.startHalfY();
    long stepCountLong = Math.abs(signedDelta);
    if (stepCountLong > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("halfY delta is too large");
    }
    int stepCount = (int) stepCountLong;
    // A level request needs no transitions: every offset gets startHalfY, landings and locked
    // ranges are not consulted, and the hard-grade flag is false. addExact turns a run of
    // Integer.MAX_VALUE into an ArithmeticException instead of a negative array length.
    if (stepCount == 0) {
      int[] constant = new int[Math.addExact(request.horizontalBlocks(), 1)];
      Arrays.fill(constant, request.startHalfY());
      return new Profile(request, constant, new int[0], false);
    }
    if (request.horizontalBlocks() == 0) {
      throw new IllegalArgumentException("a non-flat profile requires horizontal run");
    }

    GradePolicy policy = request.roadClass().policy();
    int required =
        minimumHorizontalBlocks(
            stepCount, request.roadClass(), request.startLandingBlocks(), request.endLandingBlocks());
    // Example with LOCAL (minimum spacing 4), a rise of 2 half steps and no landings: required is
    // 8, so a 7-block run fails here.
    if (request.horizontalBlocks() < required) {
      throw new IllegalArgumentException(
          "road grade requires at least "
              + required
              + " horizontal blocks, got "
              + request.horizontalBlocks());
    }

    // Transitions may fall only in the graded part between the landings, and the first one must
    // sit a full minimum spacing past gradeStart, so the first half step is never shorter than
    // later ones.
    int gradeStart = request.startLandingBlocks();
    int gradeEnd = request.horizontalBlocks() - request.endLandingBlocks();
    int firstTransition = Math.addExact(gradeStart, policy.minimumHalfStepRunBlocks());
    int[] allowed =
        allowedTransitionOffsets(
            firstTransition, gradeEnd, request.lockedFlatRanges());
    int[] latest =
        latestFeasibleOffsets(
            allowed, stepCount, policy.minimumHalfStepRunBlocks(), firstTransition);
    int[] ideal = idealOffsets(gradeStart, gradeEnd, stepCount);
    // Trace for LOCAL, 8 blocks, 2 steps, no landings or locks: allowed is 4..8, latest is [4, 8],
    // ideal is [4, 8], so selected is [4, 8].
    int[] selected = selectOffsets(allowed, latest, ideal, policy.minimumHalfStepRunBlocks(), firstTransition);

    int direction = signedDelta > 0 ? 1 : -1;
    int[] halfY = new int[Math.addExact(request.horizontalBlocks(), 1)];
    int transitionIndex = 0;
    int current = request.startHalfY();
    halfY[0] = current;
    // A transition at offset o changes halfY from offset o onward; selected is strictly
    // increasing, so one index walk meets each offset in order. With selected [4, 8] and
    // startHalfY 0, offsets 0-3 hold 0, 4-7 hold 1 and 8 holds 2.
    for (int offset = 1; offset <= request.horizontalBlocks(); offset++) {
      if (transitionIndex < selected.length && selected[transitionIndex] == offset) {
        current = Math.addExact(current, direction);
        transitionIndex++;
      }
      halfY[offset] = current;
    }
    // Checks that every selected offset was consumed inside 1..horizontalBlocks and that the walk
    // ended on the requested height.
    if (transitionIndex != stepCount || current != request.endHalfY()) {
      throw new IllegalStateException("half-block profile did not reach its endpoint");
    }
    // For LOCAL the target half-step run is 10 / 2 = 5, so the first gap of 4 in the trace above
    // sets this flag even though the minimum spacing was met.
    boolean hardGradeException =
        usesHardGradeException(selected, gradeStart, policy.targetHalfStepRunBlocks());
    return new Profile(request, halfY, selected, hardGradeException);
  }

  /** Minimum run required by the minimum half-step spacing plus both landings. */
  public static int minimumHorizontalBlocks(
      int deltaHalfY, RoadClass roadClass, int startLandingBlocks, int endLandingBlocks) {
    if (deltaHalfY < 0 || startLandingBlocks < 0 || endLandingBlocks < 0) {
      throw new IllegalArgumentException("delta and landing lengths must be non-negative");
    }
    Objects.requireNonNull(roadClass, "vertical road class");
    // Computed in long because a large delta times the spacing could wrap in int. Example: MAIN, 2
    // half steps, landings 8 and 0 give 2 * 6 + 8 = 20.
    long required =
        (long) deltaHalfY * roadClass.policy().minimumHalfStepRunBlocks()
            + startLandingBlocks
            + endLandingBlocks;
    if (required > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("required road run exceeds integer range");
    }
    return (int) required;
  }

  /**
   * Same sum at the target half-step run; example REGIONAL, 2 half steps, no landings: 2 * 8 = 16.
   * At exactly this run with no locked ranges, the ideal offsets lie target apart and are all
   * allowed, so the hard-grade flag stays false.
   */
  public static int preferredHorizontalBlocks(
      int deltaHalfY, RoadClass roadClass, int startLandingBlocks, int endLandingBlocks) {
    if (deltaHalfY < 0 || startLandingBlocks < 0 || endLandingBlocks < 0) {
      throw new IllegalArgumentException("delta and landing lengths must be non-negative");
    }
    Objects.requireNonNull(roadClass, "vertical road class");
    long preferred =
        (long) deltaHalfY * roadClass.policy().targetHalfStepRunBlocks()
            + startLandingBlocks
            + endLandingBlocks;
    if (preferred > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("preferred road run exceeds integer range");
    }
    return (int) preferred;
  }

  /**
   * Returns, in ascending order, each offset in [minimum, maximum] whose transition keeps every
   * locked range flat; selectOffsets' binary searches need that order. An empty result is reported
   * later by latestFeasibleOffsets.
   */
  private static int[] allowedTransitionOffsets(
      int minimum, int maximum, List<FlatRange> lockedRanges) {
    if (minimum > maximum) {
      return new int[0];
    }
    int[] candidates = new int[maximum - minimum + 1];
    int count = 0;
    for (int offset = minimum; offset <= maximum; offset++) {
      if (!transitionLocked(offset, lockedRanges)) {
        candidates[count++] = offset;
      }
    }
    return Arrays.copyOf(candidates, count);
  }

  private static boolean transitionLocked(int transitionOffset, List<FlatRange> ranges) {
    // Ranges are sorted by start; a transition inside (from, to] would break a flat range.
    for (FlatRange range : ranges) {
      // A range [3, 6] forbids transitions at 4, 5 and 6 but allows one at 3, which only changes
      // the height on entering the range.
      if (transitionOffset > range.fromBlockInclusive() && transitionOffset <= range.toBlockInclusive()) {
        return true;
      }
      // Later ranges start at or past this offset too, so none of them can contain it.
      if (range.fromBlockInclusive() >= transitionOffset) {
        return false;
      }
    }
    return false;
  }

  /**
   * Works from the last step backwards: each step takes the largest allowed offset that still
   * leaves minimumSpacing before the following step. Example with allowed 4..8, two steps and
   * spacing 4: step 1 gets 8, the ceiling drops to 4, step 0 gets 4. selectOffsets uses these as
   * upper bounds.
   */
  private static int[] latestFeasibleOffsets(
      int[] allowed, int stepCount, int minimumSpacing, int firstTransition) {
    int[] latest = new int[stepCount];
    int allowedIndex = allowed.length - 1;
    int ceiling = allowed.length == 0 ? Integer.MIN_VALUE : allowed[allowedIndex];
    for (int index = stepCount - 1; index >= 0; index--) {
      while (allowedIndex >= 0 && allowed[allowedIndex] > ceiling) {
        allowedIndex--;
      }
      if (allowedIndex < 0 || allowed[allowedIndex] < firstTransition) {
        throw new IllegalArgumentException("locked flat ranges leave no legal half-step schedule");
      }
      latest[index] = allowed[allowedIndex];
      ceiling = latest[index] - minimumSpacing;
    }
    return latest;
  }

  /**
   * Spreads the graded run over stepCount intervals with an integer error accumulator, so interval
   * lengths differ by at most one and the last offset lands exactly on gradeEnd. Example:
   * gradeStart 0, gradeEnd 10, 3 steps give base 3, remainder 1 and offsets [3, 6, 10].
   */
  private static int[] idealOffsets(int gradeStart, int gradeEnd, int stepCount) {
    int run = gradeEnd - gradeStart;
    int base = run / stepCount;
    int remainder = run % stepCount;
    int[] result = new int[stepCount];
    int offset = gradeStart;
    int error = 0;
    for (int index = 0; index < stepCount; index++) {
      int interval = base;
      error += remainder;
      if (error >= stepCount) {
        interval++;
        error -= stepCount;
      }
      offset += interval;
      result[index] = offset;
    }
    return result;
  }

  /**
   * Forward pass: each step's window runs from the minimum spacing past the previous choice up to
   * its latest feasible offset. Because latest[index] is at most latest[index + 1] minus the
   * spacing, any pick in the window leaves the next window non-empty.
   */
  private static int[] selectOffsets(
      int[] allowed, int[] latest, int[] ideal, int minimumSpacing, int firstTransition) {
    int[] selected = new int[ideal.length];
    int previous = firstTransition - minimumSpacing;
    for (int index = 0; index < ideal.length; index++) {
      int lower = Math.max(firstTransition, previous + minimumSpacing);
      int upper = latest[index];
      int firstIndex = lowerBound(allowed, lower);
      int lastIndex = upperBound(allowed, upper) - 1;
      if (firstIndex > lastIndex) {
        throw new IllegalArgumentException("locked flat ranges leave no legal half-step schedule");
      }
      // insertion is the first allowed offset at or above the ideal; it and its lower neighbour
      // are clamped into the window and the nearer wins, ties going to the lower offset. Example:
      // window {5, 7}, ideal 6: both are 1 away, so 5 is chosen.
      int insertion = lowerBound(allowed, ideal[index]);
      int upperCandidate = Math.max(firstIndex, Math.min(lastIndex, insertion));
      int lowerCandidate = Math.max(firstIndex, Math.min(lastIndex, insertion - 1));
      int upperDistance = Math.abs(allowed[upperCandidate] - ideal[index]);
      int lowerDistance = Math.abs(allowed[lowerCandidate] - ideal[index]);
      int chosen = lowerDistance <= upperDistance ? allowed[lowerCandidate] : allowed[upperCandidate];
      selected[index] = chosen;
      previous = chosen;
    }
    return selected;
  }

  /**
   * Measures the first gap from gradeStart and each later one from the previous transition; any
   * gap shorter than the target half-step run marks the profile as using the steeper hard grade.
   */
  private static boolean usesHardGradeException(int[] transitions, int gradeStart, int targetSpacing) {
    int previous = gradeStart;
    for (int transition : transitions) {
      if (transition - previous < targetSpacing) {
        return true;
      }
      previous = transition;
    }
    return false;
  }

  /**
   * Index of the first element not below target, or values.length if there is none; requires
   * ascending input.
   */
  private static int lowerBound(int[] values, int target) {
    int low = 0;
    int high = values.length;
    while (low < high) {
      int middle = (low + high) >>> 1;
      if (values[middle] < target) {
        low = middle + 1;
      } else {
        high = middle;
      }
    }
    return low;
  }

  /**
   * Index of the first element above target, or values.length; minus one gives the last element at
   * or below target.
   */
  private static int upperBound(int[] values, int target) {
    int low = 0;
    int high = values.length;
    while (low < high) {
      int middle = (low + high) >>> 1;
      if (values[middle] <= target) {
        low = middle + 1;
      } else {
        high = middle;
      }
    }
    return low;
  }

  /**
   * Validates, sorts by start then end, and merges overlapping or touching ranges into an
   * unmodifiable list. Example: [2, 5] and [5, 9] merge into [2, 9], while [2, 5] and [6, 9] stay
   * apart, which still allows a transition at 6.
   */
  private static List<FlatRange> canonicalRanges(List<FlatRange> values, int horizontalBlocks) {
    Objects.requireNonNull(values, "locked flat ranges");
    ArrayList<FlatRange> ordered = new ArrayList<>(values.size());
    for (FlatRange value : values) {
      FlatRange range = Objects.requireNonNull(value, "locked flat range");
      if (range.toBlockInclusive() > horizontalBlocks) {
        throw new IllegalArgumentException("locked flat range exceeds road run");
      }
      ordered.add(range);
    }
    ordered.sort(
        Comparator.comparingInt(FlatRange::fromBlockInclusive)
            .thenComparingInt(FlatRange::toBlockInclusive));
    ArrayList<FlatRange> merged = new ArrayList<>(ordered.size());
    for (FlatRange range : ordered) {
      if (merged.isEmpty()) {
        merged.add(range);
        continue;
      }
      FlatRange previous = merged.getLast();
      if (range.fromBlockInclusive() <= previous.toBlockInclusive()) {
        merged.set(
            merged.size() - 1,
            new FlatRange(
                previous.fromBlockInclusive(),
                Math.max(previous.toBlockInclusive(), range.toBlockInclusive())));
      } else {
        merged.add(range);
      }
    }
    return List.copyOf(merged);
  }

  /**
   * REGIONAL and MAIN use identical spacing numbers.
   */
  public enum RoadClass {
    REGIONAL(new GradePolicy(16, 12, 6)),
    MAIN(new GradePolicy(16, 12, 6)),
    COLLECTOR(new GradePolicy(12, 10, 5)),
    LOCAL(new GradePolicy(10, 8, 4));

    private final GradePolicy policy;

    RoadClass(GradePolicy policy) {
      this.policy = policy;
    }

    public GradePolicy policy() {
      return policy;
    }
  }

  /** Road grade policy expressed as horizontal blocks per full-block rise. */
  public record GradePolicy(
      int targetRunPerFullBlock,
      int hardRunPerFullBlock,
      int minimumHalfStepRunBlocks) {
    /**
     * The hard run must halve, by integer division, to the minimum half-step run, and the target
     * run may not be shorter than the hard run; COLLECTOR passes with 10 / 2 = 5.
     */
    public GradePolicy {
      if (targetRunPerFullBlock <= 0
          || hardRunPerFullBlock <= 0
          || minimumHalfStepRunBlocks <= 0
          || targetRunPerFullBlock < hardRunPerFullBlock
          || hardRunPerFullBlock / 2 != minimumHalfStepRunBlocks) {
        throw new IllegalArgumentException("invalid vertical road grade policy");
      }
    }

    public int targetHalfStepRunBlocks() {
      return targetRunPerFullBlock / 2;
    }
  }

  /**
   * Inclusive block offsets along the run; a single-offset range such as [4, 4] is valid but
   * forbids no transition.
   */
  public record FlatRange(int fromBlockInclusive, int toBlockInclusive) {
    public FlatRange {
      if (fromBlockInclusive < 0 || toBlockInclusive < fromBlockInclusive) {
        throw new IllegalArgumentException("invalid locked flat range");
      }
    }
  }

  public record Request(
      int startHalfY,
      int endHalfY,
      int horizontalBlocks,
      RoadClass roadClass,
      int startLandingBlocks,
      int endLandingBlocks,
      List<FlatRange> lockedFlatRanges) {
    /**
     * Each landing is checked against the run on its own; their combined length is checked by
     * plan, and only when the profile is not flat.
     */
    public Request {
      if (horizontalBlocks < 0
          || startLandingBlocks < 0
          || endLandingBlocks < 0
          || startLandingBlocks > horizontalBlocks
          || endLandingBlocks > horizontalBlocks) {
        throw new IllegalArgumentException("invalid road run or landing length");
      }
      roadClass = Objects.requireNonNull(roadClass, "vertical road class");
      // Replaces the caller's list with the sorted, merged form that plan depends on.
      lockedFlatRanges = canonicalRanges(lockedFlatRanges, horizontalBlocks);
    }

    public Request(int startHalfY, int endHalfY, int horizontalBlocks, RoadClass roadClass) {
      this(startHalfY, endHalfY, horizontalBlocks, roadClass, 0, 0, List.of());
    }
  }

  public enum SurfaceKind {
    FULL_BLOCK,
    BOTTOM_SLAB
  }

  /**
   * Both arrays are cloned on the way in and the copy accessors return fresh clones, so changing a
   * returned array leaves the stored profile unchanged.
   */
  public static final class Profile {
    private final Request request;
    private final int[] halfYByBlock;
    private final int[] transitionOffsets;
    private final boolean hardGradeException;

    private Profile(Request request, int[] halfYByBlock, int[] transitionOffsets, boolean hardGradeException) {
      this.request = request;
      this.halfYByBlock = halfYByBlock.clone();
      this.transitionOffsets = transitionOffsets.clone();
      this.hardGradeException = hardGradeException;
    }

    public Request request() {
      return request;
    }

    public int horizontalBlocks() {
      return request.horizontalBlocks();
    }

    public int halfYAt(int blockOffset) {
      if (blockOffset < 0 || blockOffset >= halfYByBlock.length) {
        throw new IndexOutOfBoundsException(blockOffset);
      }
      return halfYByBlock[blockOffset];
    }

    /**
     * Even halfY is a whole-block surface and odd halfY a bottom slab; floorMod keeps negative
     * heights in the same pattern, so -1 is a slab.
     */
    public SurfaceKind surfaceKindAt(int blockOffset) {
      return Math.floorMod(halfYAt(blockOffset), 2) == 0
          ? SurfaceKind.FULL_BLOCK
          : SurfaceKind.BOTTOM_SLAB;
    }

    /**
     * Example: halfY 8 (surface at 4) and halfY 7 (surface at 3.5) both return block 3, the full
     * block under the first surface and the slab itself for the second; floorDiv rounds down, so
     * -1 gives -1.
     */
    public int supportingBlockYAt(int blockOffset) {
      int halfY = halfYAt(blockOffset);
      return Math.floorMod(halfY, 2) == 0 ? Math.floorDiv(halfY, 2) - 1 : Math.floorDiv(halfY, 2);
    }

    public int transitionCount() {
      return transitionOffsets.length;
    }

    public int transitionOffset(int index) {
      return transitionOffsets[index];
    }

    public int[] copyHalfYByBlock() {
      return halfYByBlock.clone();
    }

    public int[] copyTransitionOffsets() {
      return transitionOffsets.clone();
    }

    public boolean usesHardGradeException() {
      return hardGradeException;
    }

    /**
     * Both ends are inclusive; in the LOCAL trace above isFlat(0, 3) is true and isFlat(3, 4) is
     * false.
     */
    public boolean isFlat(int fromBlockInclusive, int toBlockInclusive) {
      if (fromBlockInclusive < 0
          || toBlockInclusive < fromBlockInclusive
          || toBlockInclusive >= halfYByBlock.length) {
        throw new IllegalArgumentException("invalid profile flat-range query");
      }
      int expected = halfYByBlock[fromBlockInclusive];
      for (int offset = fromBlockInclusive + 1; offset <= toBlockInclusive; offset++) {
        if (halfYByBlock[offset] != expected) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof Profile profile)) {
        return false;
      }
      // Compares array contents rather than identity, matching the fields that hashCode combines.
      return hardGradeException == profile.hardGradeException
          && request.equals(profile.request)
          && Arrays.equals(halfYByBlock, profile.halfYByBlock)
          && Arrays.equals(transitionOffsets, profile.transitionOffsets);
    }

    @Override
    public int hashCode() {
      int result = Objects.hash(request, hardGradeException);
      result = 31 * result + Arrays.hashCode(halfYByBlock);
      return 31 * result + Arrays.hashCode(transitionOffsets);
    }
  }
}
