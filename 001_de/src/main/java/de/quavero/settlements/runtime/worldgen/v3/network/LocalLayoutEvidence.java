/*
 * Holds the validated inputs that pin one local settlement layout: two version numbers, a seed, a
 * variant id, a district count, an origin offset and five SHA-256 hex digests. Both the short
 * constructor and Codec decoding pass through the compact constructor, so every instance carries
 * trimmed, range-checked values, with the digests lowercased. appendCanonical then writes those
 * normalized values as one pipe-separated string in a fixed field order, so equal evidence always
 * yields an equal string.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Objects;

/** Hash-pinned evidence describing one local settlement layout. */
public record LocalLayoutEvidence(int schemaVersion,
                                  int layoutVersion,
                                  long layoutSeed,
                                  String layoutVariant,
                                  int districtCount,
                                  RegionalSettlementPlan.Point worldOriginOffset,
                                  String settlementPlanHash,
                                  String assetCatalogHash,
                                  String templateHash,
                                  String localRoadGraphHash,
                                  String envelopeHash) {
  public static final int CURRENT_SCHEMA_VERSION = 1;
  /**
   * The decode-side ranges on schema_version and district_count match the constructor checks, so
   * out-of-range numbers fail while decoding; the hash and variant strings are decoded as plain
   * text and only validated and normalized by the constructor.
   */
  public static final Codec<LocalLayoutEvidence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(LocalLayoutEvidence::schemaVersion),
      Codec.INT.fieldOf("layout_version").forGetter(LocalLayoutEvidence::layoutVersion),
      Codec.LONG.fieldOf("layout_seed").forGetter(LocalLayoutEvidence::layoutSeed),
      Codec.STRING.fieldOf("layout_variant").forGetter(LocalLayoutEvidence::layoutVariant),
      Codec.intRange(1, 12).fieldOf("district_count").forGetter(LocalLayoutEvidence::districtCount),
      RegionalSettlementPlan.Point.CODEC.fieldOf("world_origin_offset")
          .forGetter(LocalLayoutEvidence::worldOriginOffset),
      Codec.STRING.fieldOf("settlement_plan_hash").forGetter(LocalLayoutEvidence::settlementPlanHash),
      Codec.STRING.fieldOf("asset_catalog_hash").forGetter(LocalLayoutEvidence::assetCatalogHash),
      Codec.STRING.fieldOf("template_hash").forGetter(LocalLayoutEvidence::templateHash),
      Codec.STRING.fieldOf("local_road_graph_hash").forGetter(LocalLayoutEvidence::localRoadGraphHash),
      Codec.STRING.fieldOf("envelope_hash").forGetter(LocalLayoutEvidence::envelopeHash)
  ).apply(instance, LocalLayoutEvidence::new));

  /**
   * Convenience form for new evidence: it always stamps CURRENT_SCHEMA_VERSION, so callers cannot
   * build evidence of another schema this way.
   */
  public LocalLayoutEvidence(int layoutVersion, long layoutSeed, String layoutVariant, int districtCount,
                             RegionalSettlementPlan.Point worldOriginOffset, String settlementPlanHash,
                             String assetCatalogHash, String templateHash, String localRoadGraphHash,
                             String envelopeHash) {
    this(CURRENT_SCHEMA_VERSION, layoutVersion, layoutSeed, layoutVariant, districtCount, worldOriginOffset,
        settlementPlanHash, assetCatalogHash, templateHash, localRoadGraphHash, envelopeHash);
  }

  public LocalLayoutEvidence {
    // The schema must equal the current version exactly, not merely lie within a range, and
    // layoutVersion must be at least 1.
    if (schemaVersion != CURRENT_SCHEMA_VERSION || layoutVersion < 1)
      throw new IllegalArgumentException("unsupported local-layout evidence version");
    layoutVariant = requireId(layoutVariant, "layout variant");
    if (districtCount < 1 || districtCount > 12)
      throw new IllegalArgumentException("local-layout district count must be in [1,12]");
    worldOriginOffset = Objects.requireNonNull(worldOriginOffset, "world-origin offset");
    settlementPlanHash = requireHash(settlementPlanHash, "settlement plan hash");
    assetCatalogHash = requireHash(assetCatalogHash, "asset catalog hash");
    templateHash = requireHash(templateHash, "local template hash");
    localRoadGraphHash = requireHash(localRoadGraphHash, "local road-graph hash");
    envelopeHash = requireHash(envelopeHash, "local envelope hash");
  }

  /**
   * Field order and separators form the canonical layout, and changing either changes the string
   * for identical evidence. Example: schema 1, layout 2, seed 7, variant "a", 3 districts and
   * origin (16,-32) give "1|2|7|a|3|16,-32|", followed by the five hashes joined by '|'.
   */
  void appendCanonical(StringBuilder target) {
    target.append(schemaVersion).append('|').append(layoutVersion).append('|').append(layoutSeed).append('|')
        .append(layoutVariant).append('|').append(districtCount).append('|')
        .append(worldOriginOffset.x()).append(',').append(worldOriginOffset.z()).append('|')
        .append(settlementPlanHash).append('|').append(assetCatalogHash).append('|')
        .append(templateHash).append('|').append(localRoadGraphHash).append('|').append(envelopeHash);
  }

  /**
   * Alias that returns settlementPlanHash unchanged.
   */
  public String planHash() {
    return settlementPlanHash;
  }

  /**
   * Null becomes the empty string and then fails the length check. Input is trimmed and lowercased
   * before checking, so an uppercase digest with surrounding spaces is accepted and stored
   * lowercase.
   */
  static String requireHash(String value, String label) {
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    if (normalized.length() != 64) throw new IllegalArgumentException(label + " must be a SHA-256 hash");
    for (int index = 0; index < normalized.length(); index++) {
      char character = normalized.charAt(index);
      // Only 0-9 and a-f may appear; uppercase letters can no longer occur here because of the
      // earlier lowercasing.
      if ((character < '0' || character > '9') && (character < 'a' || character > 'f'))
        throw new IllegalArgumentException(label + " must be a SHA-256 hash");
    }
    return normalized;
  }

  /**
   * Null or blank fails, as does anything longer than 160 characters after trimming; unlike
   * hashes, the case is kept.
   */
  private static String requireId(String value, String label) {
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty() || normalized.length() > 160)
      throw new IllegalArgumentException(label + " is invalid");
    return normalized;
  }
}
