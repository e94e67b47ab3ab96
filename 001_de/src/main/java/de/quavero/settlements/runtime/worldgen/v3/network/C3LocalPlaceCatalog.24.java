/*
 * Declares a private enum with two broad stencil modes and a private record that carries either a
 * fine broad result or failure evidence, never both.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    private enum BroadStencilMode { ORDINARY, SUPPORT_REQUIRED }

    private record FineRefinementAttempt(
            FineBroadResult result,
            C3LocalPlaceCatalog.FineFailureEvidence failure
    ) {
        private FineRefinementAttempt {
            // Comparing the two null tests is true when both are null or both are set, so only a
            // result alone or a failure alone passes.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

}
