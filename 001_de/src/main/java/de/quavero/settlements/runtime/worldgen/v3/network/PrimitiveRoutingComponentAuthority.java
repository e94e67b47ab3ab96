/*
 * Describes a routing view's capabilities, of which only site-component certification must be
 * implemented. Each optional capability defaults to absent: the translated-proof query returns
 * null, the workspace release does nothing, each has…Authority flag returns false and the matching
 * preflight method throws UnsupportedOperationException. A caller therefore checks a flag before
 * calling its preflight.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.BitSet;

interface PrimitiveRoutingComponentAuthority {
    RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(long[] pointKeys, int anchorStride, int recordCount);

    /**
     * A null result means this view offers no translated same-component proof, so callers must
     * handle null.
     */
    default TranslatedComponentProof certifiedSameComponentTranslations(long[] canonicalAnchorPointKeys,
                                                                        long[] relativePointKeys,
                                                                        BitSet[] relativeRequestedAnchorIndexes,
                                                                        int maximumStepReliefBlocks) {
        return null;
    }

    /**
     * No-op by default, so calling it on a view without a workspace is harmless.
     */
    default void releaseCertifiedSiteComponentWorkspace() {
    }

    /**
     * Paired with exactLocalEnvelopeSurfacePreflight, which throws unless an implementation
     * overrides both.
     */
    default boolean hasExactLocalEnvelopeSurfacePreflightAuthority() {
        return false;
    }

    default GeneratorNativeRegionalGridFactory.LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
        LocalPlaceEnvelope envelope, int gridAnchorX, int gridAnchorZ) {
        throw new UnsupportedOperationException("routing view has no exact local-envelope surface-preflight authority");
    }

    default boolean hasExactLocalPlacementUnaryPreflightAuthority() {
        return false;
    }

    /**
     * A view that is a RegionalGridRoutePlanner.RoutingGridView reports its routing authority
     * revision; every other view reports 0.
     */
    default long exactLocalPlacementUnaryAuthorityRevision() {
        return this instanceof RegionalGridRoutePlanner.RoutingGridView routingGridView
            ? routingGridView.routingAuthorityRevision() : 0L;
    }

    default GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult exactLocalPlacementUnaryPreflight(
        MacroZone zone, int zoneLocalSiteOrdinal, LocalLayoutEvidence layout, LocalPlaceEnvelope envelope,
        LocalPlaceGateway representativeGateway, RegionalSettlementPlan.Point routeAnchor) {
        throw new UnsupportedOperationException("routing view has no exact local-placement unary-preflight authority");
    }

    interface TranslatedComponentProof {
        int anchorCount();

        int signatureCount();

        boolean samePositiveComponent(int leftAnchorIndex, int rightAnchorIndex);
    }
}
