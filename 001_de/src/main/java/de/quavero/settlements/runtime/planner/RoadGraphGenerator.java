/*
 * Builds a tree of grid road cells joined by cardinal edges, using a random stream derived from
 * the settlement seed to choose a cell count between the rules' minimum and maximum. When the
 * rules ask for a city of exactly 25 buildings and the count is 18–20, a fixed template is rotated
 * and mirrored instead. Otherwise a straight main axis is laid through (0,0), and perpendicular
 * branches grow from odd-indexed axis cells. addCell and connect keep the shared map consistent:
 * each cell is added once, and each edge is recorded in both endpoints' direction sets.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds an orthogonal road network whose cells become road footprints.
 */
public final class RoadGraphGenerator {
    private static final long ROAD_GRAPH_SALT = 4923634313418851399L;
    private static final long BRANCH_ORDER_SALT = 0x4252_414E_4348_4F52L;
    private static final CardinalDirection[] DIRECTIONS = CardinalDirection.values();

    public RoadGraph generate(long settlementSeed, SettlementRules rules) {
        DeterministicRandom random = new DeterministicRandom(DeterministicRandom.derive(settlementSeed, ROAD_GRAPH_SALT));
        // Picks a count from the inclusive range. For example, a minimum of 10 and a maximum of 14
        // gives nextInt(5), so the target is 10 to 14.
        int target = rules.minimumRoadCells() + random.nextInt(rules.maximumRoadCells() - rules.minimumRoadCells() + 1);
        if (compactStartCity(rules, target)) {
            return compactQuarterGraph(target, random);
        }
        // Values are drawn from the random stream in a fixed order (target, then axis direction,
        // origin, side), so reordering these calls changes every layout produced for a given seed.
        int mainLength = mainAxisLength(target);
        CardinalDirection axisDirection = DIRECTIONS[random.nextInt(DIRECTIONS.length)];
        int originIndex = centeredOriginIndex(mainLength, random);
        Map<GridPos, EnumSet<CardinalDirection>> graph = new LinkedHashMap<>();
        List<GridPos> axis = new ArrayList<>(mainLength);

        for (int index = 0; index < mainLength; index++) {
            // Subtracting originIndex puts axis cell originIndex at (0,0). With mainLength 9 and
            // originIndex 4, the cells sit at offsets -4 to 4 along axisDirection.
            GridPos cell = translate(new GridPos(0, 0), axisDirection, index - originIndex);
            addCell(graph, cell);
            axis.add(cell);
            if (index > 0) {
                connect(graph, axis.get(index - 1), cell, axisDirection);
            }
        }

        // Every cell not on the axis is shared out among the branches, so the axis plus the
        // branches give exactly target cells.
        int remaining = target - mainLength;
        if (remaining > 0) {
            List<Branch> branches = branchLayout(axis, axisDirection, settlementSeed, random, remaining);
            for (Branch branch : branches) {
                GridPos parent = branch.anchor();
                // Each branch walks straight outward from its anchor. If it meets an existing
                // cell, addCell throws instead of silently merging it.
                for (int step = 0; step < branch.length(); step++) {
                    GridPos cell = parent.offset(branch.direction());
                    addCell(graph, cell);
                    connect(graph, parent, cell, branch.direction());
                    parent = cell;
                }
            }
        }

        // Guards the invariant that the branches added exactly remaining cells, each one new.
        if (graph.size() != target) {
            throw new IllegalStateException("road skeleton generated " + graph.size()
                    + " cells; expected " + target);
        }
        // Re-inserts the entries in GridPos order, so RoadGraph iteration follows cell order
        // rather than the order the cells were built in.
        Map<GridPos, Set<CardinalDirection>> immutableInput = new LinkedHashMap<>();
        graph.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> immutableInput.put(entry.getKey(), entry.getValue()));
        return new RoadGraph(immutableInput);
    }

    /// The start city's central quarter uses one compact layout of 18-20 road cells.
    private static boolean compactStartCity(SettlementRules rules, int target) {
        return rules.size() == SettlementSize.CITY
                && rules.minimumBuildings() == 25
                && rules.maximumBuildings() == 25
                && target >= 18
                && target <= 20;
    }

    /// Exactly one compact induced quarter template is selected and then transformed
    /// deterministically.
    private static RoadGraph compactQuarterGraph(int target, DeterministicRandom random) {
        // Each template must list exactly target distinct points, and its adjacent points must
        // form the intended tree, because edges are later derived from adjacency alone.
        int[][] template = switch (target) {
            case 18 -> new int[][]{
                    {-1, -2}, {-1, 2}, {-2, -1}, {-2, -2}, {-2, 0}, {-2, 1},
                    {-2, 2}, {0, -1}, {0, -2}, {0, 0}, {0, 2}, {1, -1},
                    {1, 1}, {2, -1}, {2, -2}, {2, 0}, {2, 1}, {2, 2}
            };
            case 19 -> new int[][]{
                    {-2, -3}, {-1, -3}, {0, -3}, {1, -3}, {2, -3},
                    {-2, -2}, {-2, -1}, {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0},
                    {-2, 1}, {-2, 2}, {-2, 3}, {-1, 3}, {0, 3}, {1, 3}, {2, 3}
            };
            case 20 -> new int[][]{
                    {-1, -2}, {-1, 0}, {-1, 1}, {-1, 2},
                    {-2, -2}, {-2, 0}, {-2, 2}, {-2, 3},
                    {0, -1}, {0, -2}, {0, 0}, {0, 2}, {0, 3},
                    {1, -2}, {1, 0}, {1, 2},
                    {2, -2}, {2, 0}, {2, 2}, {2, 3}
            };
            default -> throw new IllegalArgumentException("unsupported compact road target " + target);
        };
        // Chooses zero to three quarter turns and an optional mirror. The mirror negates x before
        // any rotation is applied.
        int turns = random.nextInt(4);
        boolean mirror = random.nextInt(2) == 1;
        Set<GridPos> cells = new TreeSet<>();
        for (int[] point : template) {
            int x = mirror ? -point[0] : point[0];
            int z = point[1];
            // Each turn maps (x, z) to (-z, x). For example, (2, 1) becomes (-1, 2), and two turns
            // give (-2, -1).
            for (int turn = 0; turn < turns; turn++) {
                int previousX = x;
                x = -z;
                z = previousX;
            }
            cells.add(new GridPos(x, z));
        }
        // Mirroring and rotation map distinct points to distinct points, so a smaller set can only
        // come from duplicate points in the template.
        if (cells.size() != target) {
            throw new IllegalStateException("compact quarter skeleton lost cells");
        }
        Map<GridPos, EnumSet<CardinalDirection>> graph = new LinkedHashMap<>();
        cells.forEach(cell -> graph.put(cell, EnumSet.noneOf(CardinalDirection.class)));
        // Edges are induced: any two template cells that touch are linked, whether or not the
        // template meant them to be.
        for (GridPos cell : cells) {
            for (CardinalDirection direction : DIRECTIONS) {
                GridPos neighbor = cell.offset(direction);
                if (cells.contains(neighbor)) {
                    graph.get(cell).add(direction);
                }
            }
        }
        int directionalEdges = 0;
        for (Set<CardinalDirection> connections : graph.values()) {
            directionalEdges = Math.addExact(directionalEdges, connections.size());
        }
        // Each edge is counted once from each end, so the sum is halved. The result must equal
        // target - 1, the number of edges in a tree over target cells.
        int edges = directionalEdges / 2;
        if (edges != target - 1) {
            throw new IllegalStateException("compact quarter skeleton is not an induced tree");
        }
        Map<GridPos, Set<CardinalDirection>> immutableInput = new LinkedHashMap<>();
        graph.forEach(immutableInput::put);
        return new RoadGraph(immutableInput);
    }

    private static int mainAxisLength(int target) {
        if (target <= 3) {
            return target;
        }
        // The axis is ceil(2·sqrt(target)) cells long, at least 3 and at most target. For a target
        // of 20, 2·4.47 = 8.94 gives 9, which leaves 11 cells for branches.
        return Math.min(target, Math.max(3, (int) Math.ceil(Math.sqrt(target) * 2.0)));
    }

    private static int centeredOriginIndex(int mainLength, DeterministicRandom random) {
        if (mainLength <= 2) {
            return random.nextInt(mainLength);
        }
        // For axes of 3 or more cells, the origin is picked from center±1, clamped to [1,
        // mainLength-2], so it is never an axis endpoint. A length of 9 gives indices 3 to 5, and
        // a length of 3 always gives 1.
        int center = mainLength / 2;
        int minimum = Math.max(1, center - 1);
        int maximum = Math.min(mainLength - 2, center + 1);
        return minimum + random.nextInt(maximum - minimum + 1);
    }

    private static List<Branch> branchLayout(
            List<GridPos> axis,
            CardinalDirection axisDirection,
            long settlementSeed,
            DeterministicRandom random,
            int remaining) {
        // Branches anchor only at odd axis indices below the last index. A 9-cell axis has 4 such
        // anchors: 1, 3, 5 and 7.
        int usableAnchors = Math.max(1, (axis.size() - 1) / 2);
        int branchCount = Math.min(remaining, usableAnchors);
        // Splits the cells as evenly as possible. With 11 cells and 4 branches, each branch gets
        // 2, and the first 3 branches in sorted order get one extra.
        int baseLength = remaining / branchCount;
        int longerBranches = remaining % branchCount;
        int firstSide = random.nextInt(2);
        List<BranchSeed> seeds = new ArrayList<>(branchCount);
        for (int index = 0; index < branchCount; index++) {
            int anchorIndex;
            if (axis.size() <= 2) {
                anchorIndex = 0;
            } else if (branchCount == 1) {
                anchorIndex = 1 + 2 * ((usableAnchors - 1) / 2);
            } else {
                // Spreads the branches evenly over the anchor slots. With 4 anchors and 3
                // branches, the slots are 0, 1 and 3, giving axis indices 1, 3 and 7. The slots
                // are distinct, so no two branches share an anchor.
                int spacedSlot = index * (usableAnchors - 1) / (branchCount - 1);
                anchorIndex = 1 + 2 * spacedSlot;
            }
            GridPos anchor = axis.get(anchorIndex);
            // One or three clockwise quarter turns make each branch perpendicular to the axis.
            // Branches alternate sides by index, and firstSide picks the starting side.
            CardinalDirection direction = axisDirection.rotateClockwise(((index + firstSide) & 1) == 0 ? 1 : 3);
            // The sort key is hashed from the seed, anchor and direction and does not draw from
            // random. It decides which branches receive the extra cells.
            long order = DeterministicRandom.forCell(settlementSeed, anchor, BRANCH_ORDER_SALT ^ direction.ordinal());
            seeds.add(new BranchSeed(anchor, direction, order));
        }
        seeds.sort((left, right) -> {
            int byOrder = Long.compareUnsigned(left.order(), right.order());
            if (byOrder != 0) {
                return byOrder;
            }
            // Ties on order fall back to anchor and then to direction ordinal, so the sort stays
            // deterministic.
            int byAnchor = left.anchor().compareTo(right.anchor());
            return byAnchor != 0 ? byAnchor : Comparator.<CardinalDirection>comparingInt(Enum::ordinal)
                    .compare(left.direction(), right.direction());
        });
        List<Branch> result = new ArrayList<>(branchCount);
        for (int index = 0; index < seeds.size(); index++) {
            BranchSeed seed = seeds.get(index);
            result.add(new Branch(seed.anchor(), seed.direction(), baseLength + (index < longerBranches ? 1 : 0)));
        }
        return result;
    }

    private static GridPos translate(GridPos origin, CardinalDirection direction, int distance) {
        // Exact arithmetic makes a coordinate overflow throw ArithmeticException instead of
        // wrapping onto some other cell.
        return new GridPos(
                Math.addExact(origin.x(), Math.multiplyExact(direction.stepX(), distance)),
                Math.addExact(origin.z(), Math.multiplyExact(direction.stepZ(), distance))
        );
    }

    private static void addCell(Map<GridPos, EnumSet<CardinalDirection>> graph, GridPos cell) {
        if (graph.putIfAbsent(cell, EnumSet.noneOf(CardinalDirection.class)) != null) {
            throw new IllegalStateException("road skeleton attempted to reuse cell " + cell);
        }
    }

    private static void connect(
            Map<GridPos, EnumSet<CardinalDirection>> graph,
            GridPos from,
            GridPos to,
            CardinalDirection direction) {
        // Refuses edges between cells that are not one step apart in the given direction, then
        // records the edge from both ends so each endpoint's set stays symmetric.
        if (!from.offset(direction).equals(to)) {
            throw new IllegalArgumentException("road edge is not cardinally adjacent");
        }
        graph.get(from).add(direction);
        graph.get(to).add(direction.opposite());
    }

    private record BranchSeed(GridPos anchor, CardinalDirection direction, long order) {
    }

    private record Branch(GridPos anchor, CardinalDirection direction, int length) {
    }
}
