/*
 * Pins one regional route anchor: a world point on the 16-block grid plus the natural first-air
 * height recorded at that column. The constructor enforces alignment and a bounded height, and
 * appendCanonical writes the anchor as "x,z,y".
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

/**
 * A 16-block topology anchor together with the natural first-air height recorded at its column.
 */
public record RegionalRouteAnchor(
    RegionalSettlementPlan.Point worldPoint,
    int naturalFirstAirY
) {
  public static final int ALIGNMENT_BLOCKS = 16;

  public static final Codec<RegionalRouteAnchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      RegionalSettlementPlan.Point.CODEC.fieldOf("world_point").forGetter(RegionalRouteAnchor::worldPoint),
      Codec.INT.fieldOf("natural_first_air_y").forGetter(RegionalRouteAnchor::naturalFirstAirY)
  ).apply(instance, RegionalRouteAnchor::new));

  public RegionalRouteAnchor {
    worldPoint = Objects.requireNonNull(worldPoint, "regional route anchor point");
    // floorMod handles negative coordinates: x = -32 passes, while x = 8 or -8 fails.
    if (Math.floorMod(worldPoint.x(), ALIGNMENT_BLOCKS) != 0
        || Math.floorMod(worldPoint.z(), ALIGNMENT_BLOCKS) != 0)
      throw new IllegalArgumentException("regional route anchor must use the 16-block grid");
    // Inclusive bounds -2048..2047; the Codec reads the height as a plain int, so only this check
    // bounds decoded values.
    if (naturalFirstAirY < -2048 || naturalFirstAirY > 2047)
      throw new IllegalArgumentException("invalid route-anchor natural height evidence");
  }

  /**
   * Example: point (16,-48) with height 64 becomes "16,-48,64".
   */
  void appendCanonical(StringBuilder target) {
    target.append(worldPoint.x()).append(',').append(worldPoint.z()).append(',').append(naturalFirstAirY);
  }
}
