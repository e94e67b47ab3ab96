/*
 * Lets an implementing object return its river ground data, or null when it has none.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import org.jspecify.annotations.Nullable;

public interface DtcRiverGroundCarrier {
    @Nullable DtcRiverGroundData dtc$riverGroundData();
}
