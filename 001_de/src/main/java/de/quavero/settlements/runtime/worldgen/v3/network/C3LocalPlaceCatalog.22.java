/*
 * Holds the per-zone inputs for placing C3 local places: the world seed, macro zone, asset catalog
 * hash, templates, coarse anchor and usable points, fine candidate authority and source grid. It
 * also defines three small checked carriers for fine refinement. A refinement attempt holds either
 * a broad result or failure evidence. A broad result must come with accepted unary receipts. A
 * stackless exception carries a required lazy preparation outward.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;

    private final boolean exactSurfacePreflight;

    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;

    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        /**
         * List.copyOf takes immutable copies, so later edits to the caller's lists don't reach the
         * record; it also rejects null lists and null elements.
         */
        FineBroadResult {
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // Valid only with exactly seven receipts that are all accepted; seven receipts with a
            // single rejection still throws.
            if (unaryReceipts.size() != 7 || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException(
                        "C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    private record FineRefinementAttempt(
            FineBroadResult result,
            FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Exactly one side must be set: both null or both non-null throws.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired preparation) {
            // Suppression and stack-trace capture are turned off and there is no message, so it
            // carries only the preparation and not diagnostic detail.
            super(null, null, false, false);
            // A null preparation is rejected here, so preparation() never returns null.
            this.preparation = Objects.requireNonNull(
                    preparation,
                    "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }
}
