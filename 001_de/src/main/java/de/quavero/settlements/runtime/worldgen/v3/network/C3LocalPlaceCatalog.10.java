/*
 * Groups package-private contracts that return candidate sets as BitSets, plus a private enum
 * naming work kinds; the class itself has no state or methods.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int partitionIndex, int[] assignments);
    }

    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(int domainFamily, LazyCumulativeWorkBudget work);
        /**
         * Receives the same work budget object as initialAdmissible, so both domain queries draw
         * on whatever budget the caller passes in.
         */
        BitSet conflictsFrom(int domainFamily, int candidateIndex, int candidateCount,
            LazyCumulativeWorkBudget work);
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE, WITNESS, UNION, EXPANSION, PROPAGATION, GEOMETRY, MEMO
    }

}
