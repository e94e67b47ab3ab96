/*
 * Holds, in a nested index class, three long counters for gap-conflict cache hits, misses and
 * evictions.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    static final class V8CoverageGapIndex {
        /**
         * Each counter starts at zero as a default long field value.
         */
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;
    }
}
