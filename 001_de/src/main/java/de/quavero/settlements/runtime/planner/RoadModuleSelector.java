/*
 * Chooses a road asset and rotation for every cell of a RoadGraph, one placement per cell in the
 * graph's iteration order. Each cell's connection set becomes a 4-bit mask, and the mask is
 * matched against every allowed rotation of every asset that fits the profile and size. One of the
 * matching options is drawn by weight, using a random seeded from the settlement seed and the
 * cell. Candidate lists are built lazily and cached per mask within one call.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Selects road prefabs from the four-bit connector mask of every road cell.
 */
public final class RoadModuleSelector {
    private static final long ROAD_MODULE_SALT = 5570746397223113548L;
    private static final Geometry.QuarterRotation[] ORDERED_ROTATIONS = Geometry.QuarterRotation.values();

    public List<RoadPlacement> select(
            RoadGraph graph,
            List<RuntimeRoadAsset> assets,
            String roadProfile,
            SettlementSize size,
            long settlementSeed) {
        List<RuntimeRoadAsset> orderedAssets = new ArrayList<>(assets);
        // Sorting by id fixes the option order, so the weighted draw depends only on seeds and
        // cells, not on the order of the incoming asset list.
        orderedAssets.sort(Comparator.comparing(RuntimeRoadAsset::id));
        @SuppressWarnings("unchecked")
        List<Option>[] optionsByConnectorMask = new List[16];
        List<RoadPlacement> result = new ArrayList<>(graph.connections().size());
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry : graph.connections().entrySet()) {
            GridPos cell = entry.getKey();
            int connectorMask = connectorMask(entry.getValue());
            List<Option> options = optionsByConnectorMask[connectorMask];
            if (options == null) {
                options = compatibleOptions(connectorMask, orderedAssets, roadProfile, size);
                optionsByConnectorMask[connectorMask] = options;
            }
            if (options.isEmpty()) {
                throw new IllegalStateException("No ROAD module matches connectors "
                        + entry.getValue() + " at " + cell);
            }
            // Each cell's seed depends only on the settlement seed and the cell, so one cell's
            // pick does not shift any other cell's. The seed is also stored in the placement.
            long cellSeed = DeterministicRandom.forCell(settlementSeed, cell, ROAD_MODULE_SALT);
            Option selected = weighted(options, new DeterministicRandom(cellSeed));
            result.add(new RoadPlacement(selected.asset().id(), cell, selected.rotation(), cellSeed));
        }
        return List.copyOf(result);
    }

    private static List<Option> compatibleOptions(
            int requiredMask,
            List<RuntimeRoadAsset> orderedAssets,
            String profile,
            SettlementSize size) {
        List<Option> options = new ArrayList<>();
        for (RuntimeRoadAsset asset : orderedAssets) {
            // Keeps only assets with the exact profile whose inclusive size range, compared by
            // enum ordinal, contains the settlement size.
            if (!asset.roadProfile().equals(profile)
                    || size.ordinal() < asset.minimumSize().ordinal()
                    || size.ordinal() > asset.maximumSize().ordinal()) {
                continue;
            }
            int sourceMask = connectorMask(asset.connectors());
            for (Geometry.QuarterRotation rotation : ORDERED_ROTATIONS) {
                if (asset.allowedRotations().contains(rotation)
                        && rotateMask(sourceMask, rotation.quarterTurnsClockwise()) == requiredMask) {
                    options.add(new Option(asset, rotation));
                }
            }
        }
        return List.copyOf(options);
    }

    private static int connectorMask(Set<CardinalDirection> connectors) {
        int mask = 0;
        for (CardinalDirection direction : connectors) {
            // Bit i stands for the direction whose ordinal is i.
            mask |= 1 << direction.ordinal();
        }
        return mask;
    }

    private static int rotateMask(int source, int turns) {
        int normalized = Math.floorMod(turns, 4);
        // Shifts the bits toward higher ordinals and wraps them within 4 bits. With one turn,
        // 0b0011 becomes 0b0110 and 0b1001 becomes 0b0011.
        return normalized == 0 ? source : ((source << normalized) | (source >>> (4 - normalized))) & 0b1111;
    }

    private static Option weighted(List<Option> options, DeterministicRandom random) {
        int total = 0;
        for (Option option : options) {
            total = Math.addExact(total, option.asset().weight());
        }
        // The roll lies in [0, total), and the weights are subtracted in list order. With weights
        // 3 and 1, rolls 0 to 2 pick the first option and roll 3 picks the second.
        int roll = random.nextInt(total);
        for (Option option : options) {
            roll -= option.asset().weight();
            if (roll < 0) {
                return option;
            }
        }
        throw new AssertionError("unreachable weighted selection");
    }

    private record Option(RuntimeRoadAsset asset, Geometry.QuarterRotation rotation) {
    }
}
