/*
 * Keeps, per thread, a chain of memo scopes that construct opens around a supplier. Inside a
 * scope, callers store rewrite results keyed by input object identity and mark objects as owned,
 * and later lookups read them back. A memo answers only for the rewrite rule that last stored into
 * it, and storing under a different rule empties it first. Outside any scope every lookup misses
 * and every store is ignored.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

/**
 * Scopes a per-thread identity memo for DensityFunction rewrites during
 * construction. Nested scopes restore the enclosing memo when they end.
 */
public final class DtcDensityMapMemo {
    private static final ThreadLocal<DtcDensityMapMemo> CURRENT = new ThreadLocal<>();

    /**
     * Memo of the enclosing scope, restored when this scope ends; null for the outermost scope.
     */
    private final DtcDensityMapMemo outer;
    /**
     * Identity keys, so inputs that are equal by equals() but are distinct objects get separate
     * entries.
     */
    private final Map<Object, DensityFunction> mappedHolders = new IdentityHashMap<>();
    private final Set<Object> ownedMarkers = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Rule whose results mappedHolders currently holds; null until the first store.
     */
    private DfRewriteRule visitor;

    private DtcDensityMapMemo(DtcDensityMapMemo outer) {
        this.outer = outer;
    }

    public static <T> T construct(Supplier<T> supplier) {
        DtcDensityMapMemo memo = new DtcDensityMapMemo(CURRENT.get());
        CURRENT.set(memo);
        try {
            return supplier.get();
        } finally {
            // The finally block restores the enclosing memo even when the supplier throws; the
            // outermost scope removes the value so the thread keeps none afterwards.
            if (memo.outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(memo.outer);
            }
        }
    }

    public static DensityFunction mappedHolder(DfRewriteRule rule, Object input) {
        DtcDensityMapMemo memo = CURRENT.get();
        // Misses outside a scope, for any rule other than the last one stored, and for an unseen
        // input.
        return memo == null || memo.visitor != rule ? null : memo.mappedHolders.get(input);
    }

    public static void rememberHolder(DfRewriteRule rule, Object input, DensityFunction output) {
        DtcDensityMapMemo memo = CURRENT.get();
        if (memo == null || output == null) return;
        // A different rewrite rule invalidates all memoized results.
        if (memo.visitor != rule) {
            memo.visitor = rule;
            memo.mappedHolders.clear();
        }
        // putIfAbsent keeps the first output stored for an input under the current rule.
        memo.mappedHolders.putIfAbsent(input, output);
    }

    public static void ownMarker(Object marker) {
        DtcDensityMapMemo memo = CURRENT.get();
        if (memo != null && marker != null) {
            memo.ownedMarkers.add(marker);
        }
    }

    public static boolean ownedMarker(Object marker) {
        DtcDensityMapMemo memo = CURRENT.get();
        return memo != null && memo.ownedMarkers.contains(marker);
    }

    static boolean active() {
        return CURRENT.get() != null;
    }
}
