/*
 * Immutable map from each road cell to its connected directions, rebuilt in the cells' natural
 * sort order so that iteration over cells() does not depend on the caller's map.
 */
package de.quavero.settlements.runtime.planner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public record RoadGraph(
    Map<GridPos, Set<CardinalDirection>> connections) {
  public RoadGraph {
    LinkedHashMap<GridPos, Set<CardinalDirection>> ordered = new LinkedHashMap<>();
    connections.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(
            entry -> {
              // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so empty sets
              // are created directly.
              EnumSet<CardinalDirection> directions =
                  entry.getValue().isEmpty()
                      ? EnumSet.noneOf(CardinalDirection.class)
                      : EnumSet.copyOf(entry.getValue());
              ordered.put(entry.getKey(), Collections.unmodifiableSet(directions));
            });
    connections = Collections.unmodifiableMap(ordered);
  }

  public Set<GridPos> cells() {
    return connections.keySet();
  }
}
