/*
 * Declares callback contracts that yield admissible candidates for each ordinal: a beam form that
 * returns a list from a prefix, an exact form that returns a bit set from assignments, and a
 * domain source that also reports conflicts.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {
        List<Integer> admissible(int ordinal, int[] prefix);
    }

    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int ordinal, int[] assignments);
    }

    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget work);

        /**
         * Both methods take the same work budget object, so their costs can add up in one place.
         */
        BitSet conflictsFrom(
                int sourceOrdinal,
                int sourceCandidateIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget work);
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO;
    }
}
