/*
 * Chooses up to maxPlots building plots beside road cells, where each plot is a non-road grid cell
 * next to a road and its frontage faces back toward that road. Roads are visited in a seeded order
 * that puts the most enclosed roads first. Each free neighbouring cell gets a hash rank, and a
 * bipartite matching gives as many roads as possible a distinct plot. Any shortfall is filled from
 * the best-ranked unused plots. The package-private variant may then add further road and frontage
 * pairings, even for plots already chosen.
 */
package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlotAllocator {
  /**
   * Fixed salt mixed into both the road-ordering hash and every candidate hash.
   */
  private static final long PLOT_SALT = 0x504C4F54414C4C4FL;
  private static final CardinalDirection[] DIRECTIONS = CardinalDirection.values();

  public List<Plot> allocate(
      RoadGraph roads, int gridCellSize, int maxPlots, long worldSeed) {
    return allocate(roads, gridCellSize, maxPlots, worldSeed, false);
  }

  List<Plot> allocateExactCityCandidates(
      RoadGraph roads, int gridCellSize, int maxPlots, long worldSeed) {
    return allocate(roads, gridCellSize, maxPlots, worldSeed, true);
  }

  private List<Plot> allocate(
      RoadGraph roads,
      int gridCellSize,
      int maxPlots,
      long worldSeed,
      boolean candidateAlternatives) {
    // maxPlots must lie in 0..72. The cell size must be positive because it becomes each plot's
    // width and depth.
    if (gridCellSize <= 0 || maxPlots < 0 || maxPlots > 72) {
      throw new IllegalArgumentException("invalid plot limits");
    }
    if (maxPlots == 0 || roads.cells().isEmpty()) {
      return List.of();
    }

    Map<GridPos, List<Candidate>> candidatesByRoad = new LinkedHashMap<>();
    // Roads with the fewest open sides come first, so they are matched before the target count
    // stops the loop.
    for (GridPos road : orderedRoads(roads, worldSeed)) {
      List<Candidate> candidates = new ArrayList<>();
      for (CardinalDirection outward : DIRECTIONS) {
        GridPos plot = road.offset(outward);
        // A neighbour that is itself a road is never a plot, so a road enclosed on all sides gets
        // an empty candidate list.
        if (roads.cells().contains(plot)) {
          continue;
        }
        CardinalDirection frontage = outward.opposite();
        // The salt mixes in the road's coordinates and the frontage, so the same plot cell reached
        // from different roads gets different ranks.
        long roadSalt =
            roadOrderSalt(road) ^ (PLOT_SALT ^ (long) frontage.ordinal());
        long order = DeterministicRandom.forCell(worldSeed, plot, roadSalt);
        candidates.add(new Candidate(road, plot, frontage, order));
      }
      candidates.sort(PlotAllocator::compareCandidates);
      candidatesByRoad.put(road, List.copyOf(candidates));
    }

    // Each road holds at most one plot, so at most roadCount matches are possible; once the target
    // is reached, the remaining roads are not tried.
    int targetRoadMatches = Math.min(maxPlots, roads.cells().size());
    Map<GridPos, Candidate> roadMatches = new HashMap<>();
    int matchedRoads = 0;
    for (GridPos road : candidatesByRoad.keySet()) {
      if (matchedRoads >= targetRoadMatches) {
        break;
      }
      // Each search starts with a fresh visited set. A success may move earlier roads to other
      // plots but never unmatches them, so the count stays exact.
      if (augment(road, candidatesByRoad, roadMatches, new HashSet<>())) {
        matchedRoads++;
      }
    }

    // roadMatches is keyed by plot; inverting it to road lets plots be emitted in road order.
    Map<GridPos, Candidate> matchedByRoad = new HashMap<>();
    roadMatches.values().forEach(candidate -> matchedByRoad.put(candidate.road(), candidate));
    List<Candidate> selected = new ArrayList<>(maxPlots);
    Set<GridPos> selectedPlots = new HashSet<>();
    for (GridPos road : candidatesByRoad.keySet()) {
      Candidate candidate = matchedByRoad.get(road);
      if (candidate != null && selected.size() < maxPlots && selectedPlots.add(candidate.plot())) {
        selected.add(candidate);
      }
    }
    if (selected.size() < maxPlots) {
      // When several roads border one plot, only its lowest-ranked candidate is kept, so each plot
      // still appears once in the fill.
      Map<GridPos, Candidate> bestPerPlot = new HashMap<>();
      for (List<Candidate> candidates : candidatesByRoad.values()) {
        for (Candidate candidate : candidates) {
          bestPerPlot.merge(candidate.plot(), candidate, PlotAllocator::preferred);
        }
      }
      List<Candidate> remaining = new ArrayList<>();
      for (Candidate candidate : bestPerPlot.values()) {
        if (!selectedPlots.contains(candidate.plot())) {
          remaining.add(candidate);
        }
      }
      remaining.sort(PlotAllocator::compareCandidates);
      int additional = Math.min(maxPlots - selected.size(), remaining.size());
      for (int i = 0; i < additional; i++) {
        Candidate candidate = remaining.get(i);
        selected.add(candidate);
        selectedPlots.add(candidate.plot());
      }
    }
    // Alternatives are compared by record equality, so a plot already selected can reappear with
    // another road or frontage.
    if (candidateAlternatives && selected.size() < maxPlots) {
      Set<Candidate> selectedCandidates = new HashSet<>(selected);
      List<Candidate> alternatives =
          candidatesByRoad.values().stream()
              .flatMap(Collection::stream)
              .filter(candidate -> !selectedCandidates.contains(candidate))
              .sorted(PlotAllocator::compareCandidates)
              .toList();
      int additional = Math.min(maxPlots - selected.size(), alternatives.size());
      for (int i = 0; i < additional; i++) {
        selected.add(alternatives.get(i));
      }
    }

    List<Plot> plots = new ArrayList<>(selected.size());
    // Identifiers follow the final list order: matched plots first, then the fill, then
    // alternatives.
    for (int i = 0; i < selected.size(); i++) {
      Candidate candidate = selected.get(i);
      plots.add(
          new Plot(
              "plot_" + i,
              candidate.plot(),
              candidate.frontage(),
              gridCellSize,
              gridCellSize));
    }
    return List.copyOf(plots);
  }

  /**
   * Sorts roads by ascending count of non-road neighbours, then by unsigned seeded hash, then by
   * grid position, giving a total order.
   */
  private static List<GridPos> orderedRoads(RoadGraph roads, long worldSeed) {
    List<RoadOrder> ordered = new ArrayList<>(roads.cells().size());
    for (GridPos road : roads.cells()) {
      ordered.add(
          new RoadOrder(
              road,
              openSides(roads, road),
              DeterministicRandom.forCell(worldSeed, road, PLOT_SALT)));
    }
    ordered.sort(
        (left, right) -> {
          int sides = Integer.compare(left.openSides(), right.openSides());
          if (sides != 0) {
            return sides;
          }
          int seed = Long.compareUnsigned(left.order(), right.order());
          if (seed != 0) {
            return seed;
          }
          return left.road().compareTo(right.road());
        });
    return ordered.stream().map(RoadOrder::road).toList();
  }

  /**
   * Counts neighbours outside the road set, from 0 to 4.
   */
  private static int openSides(RoadGraph roads, GridPos road) {
    int open = 0;
    for (CardinalDirection side : DIRECTIONS) {
      if (!roads.cells().contains(road.offset(side))) {
        open++;
      }
    }
    return open;
  }

  // Augmenting-path step of a bipartite matching: gives the road a free plot,
  // moving earlier owners to other plots where they have one available.
  private static boolean augment(
      GridPos road,
      Map<GridPos, List<Candidate>> candidatesByRoad,
      Map<GridPos, Candidate> plotOwners,
      Set<GridPos> visitedPlots) {
    for (Candidate candidate : candidatesByRoad.getOrDefault(road, List.of())) {
      // A plot already tried in this search is skipped, which bounds the recursion and breaks
      // cycles between roads.
      if (!visitedPlots.add(candidate.plot())) {
        continue;
      }
      Candidate owner = plotOwners.get(candidate.plot());
      // A free plot is taken at once. An owned plot is taken only if its owner can move to another
      // unvisited plot, and then this candidate replaces the owner.
      if (owner == null
          || augment(owner.road(), candidatesByRoad, plotOwners, visitedPlots)) {
        plotOwners.put(candidate.plot(), candidate);
        return true;
      }
    }
    return false;
  }

  private static Candidate preferred(Candidate left, Candidate right) {
    return compareCandidates(left, right) <= 0 ? left : right;
  }

  /**
   * The unsigned comparison puts negative hash values after positive ones; plot, road and frontage
   * ordinal break ties, so only equal candidates tie.
   */
  private static int compareCandidates(Candidate left, Candidate right) {
    int seed = Long.compareUnsigned(left.order(), right.order());
    if (seed != 0) {
      return seed;
    }
    int plot = left.plot().compareTo(right.plot());
    if (plot != 0) {
      return plot;
    }
    int road = left.road().compareTo(right.road());
    if (road != 0) {
      return road;
    }
    return Comparator.<CardinalDirection>comparingInt(Enum::ordinal)
        .compare(left.frontage(), right.frontage());
  }

  /**
   * Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
   * sign-extending over x. Example: x=3, z=-1 gives 0x00000003FFFFFFFF.
   */
  private static long roadOrderSalt(GridPos road) {
    return ((long) road.x() << 32) ^ (road.z() & 0xFFFFFFFFL);
  }

  private record Candidate(
      GridPos road, GridPos plot, CardinalDirection frontage, long order) {}

  private record RoadOrder(GridPos road, int openSides, long order) {}
}
