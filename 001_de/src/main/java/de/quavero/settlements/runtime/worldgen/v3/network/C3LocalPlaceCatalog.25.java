/*
 * Holds a macro zone and declares the types used for fine broad placement: an unmodifiable result
 * record that only forms when its unary receipts are complete and accepted, and an ordered set of
 * failure stages.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;
    /**
     * A single-method interface, so a lambda or method reference can implement it.
     */
    interface LazyWorkRecorder { void record(); }

    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts
    ) {
        /**
         * Both lists become unmodifiable copies, and null lists or elements throw there.
         * Construction fails unless there are exactly seven receipts, all accepted. For example,
         * six receipts throw, as do seven with one rejected.
         */
        FineBroadResult {
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            if (unaryReceipts.size() != 7
                    || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException(
                        "C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    /**
     * Constants keep declaration order, so ordinal comparisons follow the listed sequence.
     */
    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

}
