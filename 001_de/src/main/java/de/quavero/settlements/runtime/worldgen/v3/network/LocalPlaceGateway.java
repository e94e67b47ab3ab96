/*
 * Describes one gateway of a local place: a point on the relative 16-block grid and the outward
 * direction it faces. The compact constructor rejects null parts and off-grid points, and
 * appendCanonical writes the gateway as "x,z|direction". The nested Outward enum supplies a unit
 * step for each direction and a string Codec that decodes leniently and encodes the lowercase
 * name.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;

/**
 * A gateway of a local place, given as a point on the relative 16-block grid and the direction
 * it faces outward.
 */
public record LocalPlaceGateway(
    RegionalSettlementPlan.Point relativePoint,
    Outward outward
) {
  public static final Codec<LocalPlaceGateway> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      RegionalSettlementPlan.Point.CODEC.fieldOf("relative_point").forGetter(LocalPlaceGateway::relativePoint),
      Outward.CODEC.fieldOf("outward").forGetter(LocalPlaceGateway::outward)
  ).apply(instance, LocalPlaceGateway::new));

  public LocalPlaceGateway {
    relativePoint = Objects.requireNonNull(relativePoint, "gateway relative point");
    outward = Objects.requireNonNull(outward, "gateway outward direction");
    // floorMod keeps the check correct for negative coordinates: -16 gives 0 and passes, while -8
    // gives 8 and is rejected, where plain % would give -8.
    if (Math.floorMod(relativePoint.x(), 16) != 0
        || Math.floorMod(relativePoint.z(), 16) != 0) {
      throw new IllegalArgumentException("local gateway must use the relative 16-block grid");
    }
  }

  /**
   * Example: point (32,-16) facing EAST becomes "32,-16|east".
   */
  void appendCanonical(StringBuilder target) {
    target.append(relativePoint.x()).append(',').append(relativePoint.z()).append('|')
        .append(outward.serializedName);
  }

  /**
   * stepX and stepZ give the unit offset one block outward, with NORTH as -z and SOUTH as +z.
   */
  public enum Outward {
    NORTH("north", 0, -1),
    EAST("east", 1, 0),
    SOUTH("south", 0, 1),
    WEST("west", -1, 0);

    public static final Codec<Outward> CODEC = Codec.STRING.comapFlatMap(
        Outward::decode,
        Outward::serializedName
    );

    private final String serializedName;
    private final int stepX;
    private final int stepZ;

    Outward(String serializedName, int stepX, int stepZ) {
      this.serializedName = serializedName;
      this.stepX = stepX;
      this.stepZ = stepZ;
    }

    public String serializedName() {
      return serializedName;
    }

    public int stepX() {
      return stepX;
    }

    public int stepZ() {
      return stepZ;
    }

    /**
     * Trims and lowercases before matching, so " North " decodes to NORTH; null or an unknown name
     * yields a DataResult error quoting the raw input rather than throwing.
     */
    private static DataResult<Outward> decode(String serialized) {
      String normalized = serialized == null ? "" : serialized.trim().toLowerCase(Locale.ROOT);
      for (Outward value : values()) {
        if (value.serializedName.equals(normalized)) return DataResult.success(value);
      }
      return DataResult.error(() -> "unknown gateway outward direction " + serialized);
    }
  }
}
