/*
 * Rally anchor whose null id, facings and entrance id are replaced with defaults at construction.
 */
package de.quavero.settlements.runtime.api;

/** Rally anchor in front of a POI entrance; missing facings and ids fall back to defaults. */
public record WorldRallyAnchor(String anchorId, WorldPoint position, String blockFacing, String signFacing,
        double activationRadius, boolean primary, String entranceId) {
    public WorldRallyAnchor {
        anchorId = anchorId == null ? "" : anchorId;
        blockFacing = blockFacing == null ? "NORTH" : blockFacing;
        // This runs after blockFacing gets its own default, so with both null the sign also faces
        // NORTH.
        signFacing = signFacing == null ? blockFacing : signFacing;
        entranceId = entranceId == null ? "" : entranceId;
    }
}
