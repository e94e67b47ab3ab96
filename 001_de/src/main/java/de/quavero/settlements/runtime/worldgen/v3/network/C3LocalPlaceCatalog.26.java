/*
 * Holds a macro zone and defines internal value types for choosing fine local placements: a result
 * record that freezes its lists and validates its receipts, an enum of failure stages, and two
 * attempt records that each carry either a result or failure evidence.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;

    private record FineBroadResult(
        List<BroadPlacement> selected,
        FineCandidateAuthority authority,
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts
    ) {
        FineBroadResult {
            // List.copyOf makes unmodifiable copies and rejects null elements, so later changes to
            // the caller's lists cannot reach this result.
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // Exactly seven receipts are required and every one must be accepted; otherwise
            // construction throws.
            if (unaryReceipts.size() != 7
                || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    private record FineSelectionAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineSelectionAttempt {
            // Comparing the two null tests with == throws when both are null or both are set, so
            // exactly one is present.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Same either-or rule as the selection attempt.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

}
