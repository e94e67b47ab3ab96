/*
 * Declares a final catalog type that holds a world seed, a macro zone, an asset catalog hash and a
 * list of local place templates. It also defines private helpers: a self-validating outpost
 * candidate record, an internal failure type that carries an ordinal, and a two-value stencil
 * mode.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        /**
         * Rejects a null template or entry, a negative variant ordinal, and any child index
         * outside 0 to 255, so childIndex 256 throws.
         */
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * Ordinals 0 to 6 are accepted; any other value throws here instead of returning. The
         * result keeps only the message, so callers see a plain IllegalStateException without the
         * ordinal.
         */
        private IllegalStateException externalFailure() {
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }
}
