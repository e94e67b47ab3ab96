/*
 * Generic helper that picks a diverse subset from an already ranked list. The caller passes
 * functions that extract a POI key and a type key from each offer. The keys go into hash sets, so
 * they need consistent equals and hashCode.
 */
package de.quavero.settlements.runtime.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Picks at most a limit of offers from an ordered list, spreading them over POIs and mission
 * types. The first pass takes offers whose POI and type are both new, the second offers on a new
 * POI, the last pass fills up in list order. The result keeps the list order.
 */
final class MissionOfferDiversitySelector {
    private MissionOfferDiversitySelector() {
    }

    static <T, P, K> List<T> select(List<T> ordered, int limit, Function<T, P> poi, Function<T, K> type) {
        // A zero or negative limit yields an empty immutable list rather than an error.
        if (limit <= 0 || ordered.isEmpty()) return List.of();
        // Stores indices, not offers, so two equal offers at different positions stay distinct and
        // can both be chosen.
        Set<Integer> chosen = new LinkedHashSet<>();
        Set<P> pois = new HashSet<>();
        Set<K> types = new HashSet<>();
        // Every pass stops as soon as the limit is reached. Pass 2 takes any unchosen index, so
        // the result has min(limit, size) offers.
        for (int pass = 0; pass < 3 && chosen.size() < limit; pass++) {
            for (int index = 0; index < ordered.size() && chosen.size() < limit; index++) {
                if (chosen.contains(index)) continue;
                T candidate = ordered.get(index);
                P candidatePoi = poi.apply(candidate);
                K candidateType = type.apply(candidate);
                boolean newPoi = !pois.contains(candidatePoi);
                boolean newType = !types.contains(candidateType);
                // Example with limit 3 and [A(p1,t1), B(p1,t2), C(p2,t1), D(p3,t3)]. Pass 0 takes
                // A and D, since B repeats p1 and C repeats t1. Pass 1 then takes C for its new
                // POI p2, giving [A, C, D] in list order.
                if (pass == 0 && !(newPoi && newType) || pass == 1 && !newPoi) continue;
                chosen.add(index);
                pois.add(candidatePoi);
                types.add(candidateType);
            }
        }
        List<T> result = new ArrayList<>(chosen.size());
        for (int index = 0; index < ordered.size(); index++) {
            if (chosen.contains(index)) result.add(ordered.get(index));
        }
        // List.copyOf returns an unmodifiable list and rejects null elements.
        return List.copyOf(result);
    }
}
