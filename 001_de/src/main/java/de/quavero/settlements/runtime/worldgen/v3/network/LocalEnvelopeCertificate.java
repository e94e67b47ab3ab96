/*
 * Builds and checks a certificate that ties a local place envelope to the hashes of its settlement
 * plan, asset catalog, template, road graph and envelope, plus counters reported by the generator.
 * The create and sealed factories validate their inputs, compute a SHA-256 over a pipe-separated
 * canonical string and pass that digest to the compact constructor. The constructor recomputes the
 * digest, so instances decoded through CODEC are checked the same way. measureGeometry turns an
 * envelope into column counts and enforces how the span categories must nest. requireFinalSuccess
 * decides whether a certificate counts as a final seal.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Immutable certificate binding a local place envelope to its plan, asset,
 * template, road-graph and envelope hashes together with generator-native
 * evidence. The certificate hash is a SHA-256 over the canonical form of all
 * other fields and is verified on construction.
 */
public record LocalEnvelopeCertificate(
		int schemaVersion,
		String settlementPlanHash,
		String assetCatalogHash,
		String templateHash,
		String localRoadGraphHash,
		String envelopeHash,
		RegionalSettlementPlan.Point anchor,
		int haloBlocks,
		SealStage stage,
		boolean successful,
		GeneratorNativeEvidence generatorNativeEvidence,
		String certificateHash) {
	/**
	 * CODEC rejects versions outside 1..CURRENT_SCHEMA_VERSION as a decode error, and the
	 * constructor then demands exact equality; while the value is 1, both checks admit only 1.
	 */
	public static final int CURRENT_SCHEMA_VERSION = 1;

	/**
	 * The group order must match the record component order, because apply feeds the values
	 * positionally into the canonical constructor. Decoded values therefore go through the same
	 * validation and hash recomputation as freshly built ones.
	 */
	public static final Codec<LocalEnvelopeCertificate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(LocalEnvelopeCertificate::schemaVersion),
			Codec.STRING.fieldOf("settlement_plan_hash").forGetter(LocalEnvelopeCertificate::settlementPlanHash),
			Codec.STRING.fieldOf("asset_catalog_hash").forGetter(LocalEnvelopeCertificate::assetCatalogHash),
			Codec.STRING.fieldOf("template_hash").forGetter(LocalEnvelopeCertificate::templateHash),
			Codec.STRING.fieldOf("local_road_graph_hash").forGetter(LocalEnvelopeCertificate::localRoadGraphHash),
			Codec.STRING.fieldOf("envelope_hash").forGetter(LocalEnvelopeCertificate::envelopeHash),
			RegionalSettlementPlan.Point.CODEC.fieldOf("anchor").forGetter(LocalEnvelopeCertificate::anchor),
			Codec.INT.fieldOf("halo_blocks").forGetter(LocalEnvelopeCertificate::haloBlocks),
			SealStage.CODEC.fieldOf("stage").forGetter(LocalEnvelopeCertificate::stage),
			Codec.BOOL.fieldOf("successful").forGetter(LocalEnvelopeCertificate::successful),
			GeneratorNativeEvidence.CODEC.fieldOf("generator_native_evidence")
					.forGetter(LocalEnvelopeCertificate::generatorNativeEvidence),
			Codec.STRING.fieldOf("certificate_hash").forGetter(LocalEnvelopeCertificate::certificateHash)
	).apply(instance, LocalEnvelopeCertificate::new));

	/**
	 * The hash fields are replaced with whatever requireHash returns, and the expected hash is
	 * computed afterwards from those stored values. A certificate made from unnormalized strings
	 * therefore only verifies if its hash was computed from the normalized forms, as create does.
	 */
	public LocalEnvelopeCertificate {
		if (schemaVersion != CURRENT_SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported local-envelope certificate schema");
		}
		settlementPlanHash = LocalLayoutEvidence.requireHash(settlementPlanHash, "certificate settlement plan hash");
		assetCatalogHash = LocalLayoutEvidence.requireHash(assetCatalogHash, "certificate asset catalog hash");
		templateHash = LocalLayoutEvidence.requireHash(templateHash, "certificate template hash");
		localRoadGraphHash = LocalLayoutEvidence.requireHash(localRoadGraphHash,
				"certificate local road-graph hash");
		envelopeHash = LocalLayoutEvidence.requireHash(envelopeHash, "certificate envelope hash");
		anchor = Objects.requireNonNull(anchor, "certificate anchor");
		// The halo bound, 0 to 4096 inclusive, is the same range measureGeometry accepts.
		if (haloBlocks < 0 || haloBlocks > 4096) {
			throw new IllegalArgumentException("invalid local-envelope halo radius");
		}
		stage = Objects.requireNonNull(stage, "certificate seal stage");
		generatorNativeEvidence = Objects.requireNonNull(generatorNativeEvidence,
				"generator-native local-envelope evidence");
		certificateHash = LocalLayoutEvidence.requireHash(certificateHash, "local-envelope certificate hash");
		// The digest covers every component except certificateHash itself, so changing any single
		// field, such as haloBlocks from 8 to 9, makes the stored hash mismatch.
		String expectedHash = certificateHashOf(schemaVersion, settlementPlanHash, assetCatalogHash, templateHash,
				localRoadGraphHash, envelopeHash, anchor, haloBlocks, stage, successful, generatorNativeEvidence);
		if (!certificateHash.equals(expectedHash)) {
			throw new IllegalArgumentException("local-envelope certificate hash mismatch");
		}
	}

	/**
	 * Inputs are normalized and null-checked before hashing, because certificateHashOf
	 * dereferences anchor, stage and evidence and must hash the same strings the constructor will
	 * store. haloBlocks is not range-checked here; an out-of-range value is rejected by the
	 * constructor after the hash is computed.
	 */
	public static LocalEnvelopeCertificate create(
			String settlementPlanHash,
			String assetCatalogHash,
			String templateHash,
			String localRoadGraphHash,
			String envelopeHash,
			RegionalSettlementPlan.Point anchor,
			int haloBlocks,
			SealStage stage,
			boolean successful,
			GeneratorNativeEvidence evidence) {
		String normalizedPlan = LocalLayoutEvidence.requireHash(settlementPlanHash,
				"certificate settlement plan hash");
		String normalizedAssets = LocalLayoutEvidence.requireHash(assetCatalogHash,
				"certificate asset catalog hash");
		String normalizedTemplate = LocalLayoutEvidence.requireHash(templateHash,
				"certificate template hash");
		String normalizedRoadGraph = LocalLayoutEvidence.requireHash(localRoadGraphHash,
				"certificate local road-graph hash");
		String normalizedEnvelope = LocalLayoutEvidence.requireHash(envelopeHash,
				"certificate envelope hash");
		RegionalSettlementPlan.Point requiredAnchor =
				Objects.requireNonNull(anchor, "certificate anchor");
		SealStage requiredStage = Objects.requireNonNull(stage, "certificate seal stage");
		GeneratorNativeEvidence requiredEvidence = Objects.requireNonNull(evidence,
				"generator-native local-envelope evidence");
		String hash = certificateHashOf(CURRENT_SCHEMA_VERSION, normalizedPlan, normalizedAssets,
				normalizedTemplate, normalizedRoadGraph, normalizedEnvelope, requiredAnchor, haloBlocks,
				requiredStage, successful, requiredEvidence);
		return new LocalEnvelopeCertificate(CURRENT_SCHEMA_VERSION, normalizedPlan, normalizedAssets,
				normalizedTemplate, normalizedRoadGraph, normalizedEnvelope, requiredAnchor,
				haloBlocks, requiredStage, successful, requiredEvidence, hash);
	}

	/**
	 * The five content hashes are copied from the layout evidence, and the stage and success flag
	 * are fixed to GENERATOR_NATIVE_EXACT and true, which are two of the conditions
	 * requireFinalSuccess checks.
	 */
	public static LocalEnvelopeCertificate sealed(
			LocalLayoutEvidence layout,
			RegionalSettlementPlan.Point anchor,
			int haloBlocks,
			GeneratorNativeEvidence evidence) {
		Objects.requireNonNull(layout, "local layout evidence");
		return create(layout.settlementPlanHash(), layout.assetCatalogHash(), layout.templateHash(),
				layout.localRoadGraphHash(), layout.envelopeHash(), anchor, haloBlocks,
				SealStage.GENERATOR_NATIVE_EXACT, true, evidence);
	}

	/**
	 * The returned counters come from two passes. The first sums row-span widths per category, and
	 * the second sums the widths of the halo-dilated intervals on every row from minZ minus halo
	 * to maxZ plus halo. Any overflow throws ArithmeticException instead of wrapping.
	 */
	public static GeometryCounters measureGeometry(LocalPlaceEnvelope envelope, int haloBlocks) {
		Objects.requireNonNull(envelope, "local-place envelope");
		if (haloBlocks < 0 || haloBlocks > 4096) {
			throw new IllegalArgumentException("invalid local-envelope measurement halo");
		}
		long envelopeColumns = 0;
		long dryCoreColumns = 0;
		long futureColumns = 0;
		long bridgeColumns = 0;
		for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
			// The cast to long comes before subtracting, so extreme spans cannot overflow int. A
			// span from minX -2 to maxX 3 counts 3 - (-2) + 1 = 6 columns.
			long columns = Math.addExact(Math.subtractExact((long) span.maxX(), span.minX()), 1L);
			envelopeColumns = Math.addExact(envelopeColumns, columns);
			boolean builtCore = span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE);
			boolean dryCore = span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE);
			boolean future = span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION);
			// A built-core span must also be dry core and must not be a future reservation, and
			// any future reservation must also be dry core. Because of this, dryCoreColumns
			// includes built-core and future columns, and futureColumns never exceeds it.
			if (builtCore && !dryCore) {
				throw new IllegalArgumentException("built core lacks its DRY_CORE category");
			}
			if (builtCore && future) {
				throw new IllegalArgumentException("built core overlaps a future reservation");
			}
			if (dryCore) {
				dryCoreColumns = Math.addExact(dryCoreColumns, columns);
			}
			if (future) {
				if (!dryCore) {
					throw new IllegalArgumentException("future reservation lacks its DRY_CORE category");
				}
				futureColumns = Math.addExact(futureColumns, columns);
			}
			// Bridge-channel columns are counted independently of the dry-core rules, so a bridge
			// span may or may not also be dry core.
			if (span.hasCategory(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL)) {
				bridgeColumns = Math.addExact(bridgeColumns, columns);
			}
		}
		LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
		// For bounds minZ 10 and maxZ 12 with halo 2, the loop visits z = 8 through 14, which is
		// seven rows.
		int minimumZ = Math.subtractExact(bounds.minZ(), haloBlocks);
		int maximumZ = Math.addExact(bounds.maxZ(), haloBlocks);
		long haloColumns = 0;
		// Stops on equality so a maximum of Integer.MAX_VALUE still terminates.
		for (int z = minimumZ; ; z++) {
			// Each interval returned for this row contributes maxX - minX + 1 columns, computed in
			// long like the span widths.
			for (LocalPlaceEnvelope.XInterval interval : envelope.dilatedIntervalsAtZ(z, haloBlocks)) {
				haloColumns = Math.addExact(haloColumns,
						Math.addExact(Math.subtractExact((long) interval.maxX(), interval.minX()), 1L));
			}
			if (z == maximumZ) {
				break;
			}
		}
		// The GeometryCounters constructor then rejects an envelope with no columns or no dry
		// core, or one whose halo count is smaller than its envelope count.
		return new GeometryCounters(envelopeColumns, dryCoreColumns, futureColumns, bridgeColumns, haloColumns);
	}

	/**
	 * True for a span that is both BUILT_CORE and DRY_CORE but neither a
	 * future reservation nor a local bridge channel.
	 */
	static boolean isEngineeredBuiltCoreFill(LocalPlaceEnvelope.RowSpan span) {
		// A null span fails here before any category lookup.
		Objects.requireNonNull(span, "local-place row span");
		return span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)
				&& span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
				&& !span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION)
				&& !span.hasCategory(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL);
	}

	/**
	 * The envelope, dry-core and halo checked counts must be positive, and every rejection and
	 * water-modification counter must be exactly zero. The future-reservation and bridge checked
	 * counts may be zero. A single message covers all failures, so it does not say which condition
	 * failed.
	 */
	public void requireFinalSuccess() {
		if (!successful
				|| stage != SealStage.GENERATOR_NATIVE_EXACT
				|| generatorNativeEvidence.envelopeColumnsChecked() <= 0L
				|| generatorNativeEvidence.dryCoreColumnsChecked() <= 0L
				|| generatorNativeEvidence.haloColumnsChecked() <= 0L
				|| generatorNativeEvidence.rejectedDryCoreColumns() != 0L
				|| generatorNativeEvidence.rejectedFutureReservationDryColumns() != 0L
				|| generatorNativeEvidence.rejectedOceanBiomeColumns() != 0L
				|| generatorNativeEvidence.rejectedOceanLikeColumns() != 0L
				|| generatorNativeEvidence.rejectedLargeInlandWaterColumns() != 0L
				|| generatorNativeEvidence.posthocWaterRemoved() != 0L
				|| generatorNativeEvidence.oceanColumnsFilled() != 0L
				|| generatorNativeEvidence.waterReplacementWrites() != 0L
				|| generatorNativeEvidence.waterWallColumns() != 0L) {
			throw new IllegalArgumentException(
					"local-envelope certificate is not a successful final native seal");
		}
	}

	/**
	 * This writes the same field sequence that certificateHashOf hashes, then appends the
	 * certificate hash itself. Code in this package can then embed both the fields and their
	 * digest in a larger canonical form.
	 */
	void appendCanonical(StringBuilder target) {
		target.append(schemaVersion).append('|')
				.append(settlementPlanHash).append('|').append(assetCatalogHash).append('|')
				.append(templateHash).append('|').append(localRoadGraphHash).append('|')
				.append(envelopeHash).append('|').append(anchor.x()).append(',').append(anchor.z())
				.append('|').append(haloBlocks).append('|').append(stage.serializedName)
				.append('|').append(successful).append('|');
		generatorNativeEvidence.appendCanonical(target);
		target.append('|').append(certificateHash);
	}

	/**
	 * The anchor is written as "x,z", the boolean as "true" or "false", and the stage by its
	 * serialized name rather than the enum constant name. Renaming a constant therefore leaves
	 * existing hashes unchanged. The 768 capacity only presizes the builder.
	 */
	private static String certificateHashOf(
			int schemaVersion,
			String settlementPlanHash,
			String assetCatalogHash,
			String templateHash,
			String localRoadGraphHash,
			String envelopeHash,
			RegionalSettlementPlan.Point anchor,
			int haloBlocks,
			SealStage stage,
			boolean successful,
			GeneratorNativeEvidence evidence) {
		StringBuilder canonical = new StringBuilder(768)
				.append(schemaVersion).append('|')
				.append(settlementPlanHash).append('|').append(assetCatalogHash).append('|')
				.append(templateHash).append('|').append(localRoadGraphHash).append('|')
				.append(envelopeHash).append('|').append(anchor.x()).append(',').append(anchor.z())
				.append('|').append(haloBlocks).append('|').append(stage.serializedName)
				.append('|').append(successful).append('|');
		evidence.appendCanonical(canonical);
		try {
			// HexFormat.of() produces lowercase hex, giving 64 characters for the 32-byte digest.
			// The input string is encoded as UTF-8 before hashing.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException impossible) {
			// SHA-256 is a MessageDigest algorithm that every Java platform must provide, so this
			// branch wraps an exception that is not expected in practice.
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		}
	}

	public enum SealStage {
		ANALYTICAL_BROAD_PHASE("analytical_broad_phase"),
		GENERATOR_NATIVE_EXACT("generator_native_exact");

		/**
		 * Encoding writes the serialized name, and decoding goes through decode, so the on-disk
		 * names are the lowercase strings and not the constant names.
		 */
		public static final Codec<SealStage> CODEC = Codec.STRING.comapFlatMap(
				SealStage::decode,
				value -> value.serializedName
		);
		private final String serializedName;

		SealStage(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return serializedName;
		}

		/**
		 * Input is trimmed and lowercased with Locale.ROOT, so " Generator_Native_Exact " decodes
		 * to GENERATOR_NATIVE_EXACT. Null becomes an empty string, which matches no stage and
		 * yields an error whose message shows the original input.
		 */
		private static DataResult<SealStage> decode(String serialized) {
			String normalized = serialized == null ? "" : serialized.trim().toLowerCase(Locale.ROOT);
			for (SealStage value : values()) {
				if (value.serializedName.equals(normalized)) {
					return DataResult.success(value);
				}
			}
			return DataResult.error(() -> "unknown local-envelope seal stage " + serialized);
		}
	}

	/**
	 * The constructor keeps these counts consistent: envelope and dry core are at least 1, and the
	 * other counts are non-negative. Dry core is at most envelope, future at most dry core, bridge
	 * at most envelope, and halo at least envelope. For example, (10, 6, 2, 0, 30) is accepted and
	 * (10, 6, 7, 0, 30) is rejected.
	 */
	public record GeometryCounters(
			long envelopeColumns,
			long dryCoreColumns,
			long futureReservationDryColumns,
			long bridgeChannelColumns,
			long haloColumns) {
		public GeometryCounters {
			if (envelopeColumns < 1L || dryCoreColumns < 1L
					|| futureReservationDryColumns < 0L || bridgeChannelColumns < 0L
					|| haloColumns < envelopeColumns || dryCoreColumns > envelopeColumns
					|| futureReservationDryColumns > dryCoreColumns
					|| bridgeChannelColumns > envelopeColumns) {
				throw new IllegalArgumentException("invalid local-envelope geometry counters");
			}
		}
	}

	/**
	 * Only non-negativity and a valid evidence hash are enforced here; the positive and zero
	 * requirements of a final seal are applied by requireFinalSuccess.
	 */
	public record GeneratorNativeEvidence(
			long envelopeColumnsChecked,
			long dryCoreColumnsChecked,
			long futureReservationDryColumnsChecked,
			long bridgeChannelColumnsChecked,
			long haloColumnsChecked,
			long rejectedDryCoreColumns,
			long rejectedFutureReservationDryColumns,
			long rejectedOceanBiomeColumns,
			long rejectedOceanLikeColumns,
			long rejectedLargeInlandWaterColumns,
			long posthocWaterRemoved,
			long oceanColumnsFilled,
			long waterReplacementWrites,
			long waterWallColumns,
			String evidenceHash) {
		/**
		 * The fifteen fields must stay in component order for the positional apply, and decoded
		 * values pass through the compact constructor's checks.
		 */
		public static final Codec<GeneratorNativeEvidence> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.LONG.fieldOf("envelope_columns_checked").forGetter(GeneratorNativeEvidence::envelopeColumnsChecked),
				Codec.LONG.fieldOf("dry_core_columns_checked").forGetter(GeneratorNativeEvidence::dryCoreColumnsChecked),
				Codec.LONG.fieldOf("future_reservation_dry_columns_checked")
						.forGetter(GeneratorNativeEvidence::futureReservationDryColumnsChecked),
				Codec.LONG.fieldOf("bridge_channel_columns_checked")
						.forGetter(GeneratorNativeEvidence::bridgeChannelColumnsChecked),
				Codec.LONG.fieldOf("halo_columns_checked").forGetter(GeneratorNativeEvidence::haloColumnsChecked),
				Codec.LONG.fieldOf("rejected_dry_core_columns")
						.forGetter(GeneratorNativeEvidence::rejectedDryCoreColumns),
				Codec.LONG.fieldOf("rejected_future_reservation_dry_columns")
						.forGetter(GeneratorNativeEvidence::rejectedFutureReservationDryColumns),
				Codec.LONG.fieldOf("rejected_ocean_biome_columns")
						.forGetter(GeneratorNativeEvidence::rejectedOceanBiomeColumns),
				Codec.LONG.fieldOf("rejected_ocean_like_columns")
						.forGetter(GeneratorNativeEvidence::rejectedOceanLikeColumns),
				Codec.LONG.fieldOf("rejected_large_inland_water_columns")
						.forGetter(GeneratorNativeEvidence::rejectedLargeInlandWaterColumns),
				Codec.LONG.fieldOf("posthoc_water_removed").forGetter(GeneratorNativeEvidence::posthocWaterRemoved),
				Codec.LONG.fieldOf("ocean_columns_filled").forGetter(GeneratorNativeEvidence::oceanColumnsFilled),
				Codec.LONG.fieldOf("water_replacement_writes")
						.forGetter(GeneratorNativeEvidence::waterReplacementWrites),
				Codec.LONG.fieldOf("water_wall_columns").forGetter(GeneratorNativeEvidence::waterWallColumns),
				Codec.STRING.fieldOf("evidence_hash").forGetter(GeneratorNativeEvidence::evidenceHash)
		).apply(instance, GeneratorNativeEvidence::new));

		public GeneratorNativeEvidence {
			if (envelopeColumnsChecked < 0L || dryCoreColumnsChecked < 0L
					|| futureReservationDryColumnsChecked < 0L || bridgeChannelColumnsChecked < 0L
					|| haloColumnsChecked < 0L || rejectedDryCoreColumns < 0L
					|| rejectedFutureReservationDryColumns < 0L || rejectedOceanBiomeColumns < 0L
					|| rejectedOceanLikeColumns < 0L || rejectedLargeInlandWaterColumns < 0L
					|| posthocWaterRemoved < 0L || oceanColumnsFilled < 0L
					|| waterReplacementWrites < 0L || waterWallColumns < 0L) {
				throw new IllegalArgumentException("negative generator-native evidence counter");
			}
			evidenceHash = LocalLayoutEvidence.requireHash(evidenceHash, "generator-native evidence hash");
		}

		/**
		 * This field order feeds the certificate digest, so reordering, adding or renaming
		 * anything written here changes every certificate hash. Previously stored certificates
		 * would then fail the constructor's hash comparison.
		 */
		void appendCanonical(StringBuilder target) {
			target.append(envelopeColumnsChecked).append('|').append(dryCoreColumnsChecked)
					.append('|').append(futureReservationDryColumnsChecked).append('|')
					.append(bridgeChannelColumnsChecked).append('|').append(haloColumnsChecked)
					.append('|').append(rejectedDryCoreColumns).append('|')
					.append(rejectedFutureReservationDryColumns).append('|')
					.append(rejectedOceanBiomeColumns).append('|')
					.append(rejectedOceanLikeColumns).append('|')
					.append(rejectedLargeInlandWaterColumns).append('|')
					.append(posthocWaterRemoved).append('|').append(oceanColumnsFilled)
					.append('|').append(waterReplacementWrites).append('|')
					.append(waterWallColumns).append('|').append(evidenceHash);
		}
	}
}
