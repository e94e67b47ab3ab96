/*
 * Defines a decor palette that is read and written through Mojang serialization codecs. A palette
 * holds per-chunk limits and a list of entries, and each entry names a block, an optional mod
 * dependency, zone and selector filters, a footprint and loot data. Each record's compact
 * constructor normalizes its inputs and passes them to DecorPaletteValidator, so construction
 * fails by exception whenever normalization or validation throws. The top-level codec first
 * decodes into a private raw record and then builds the palette, so constructor exceptions become
 * codec errors.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.loot.LootClass;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Data-driven decor palette with explicit optional mods and fallbacks. */
public record DecorPalette(int schemaVersion, String paletteId, int attemptsPerChunk,
	int maximumPlacementsPerChunk, int maximumLootPlacementsPerChunk, List<Entry> entries) {

	public static final int CURRENT_SCHEMA_VERSION = 1;
	public static final int MAXIMUM_ATTEMPTS_PER_CHUNK = 64;
	public static final int MAXIMUM_PLACEMENTS_PER_CHUNK = 32;
	public static final int MAXIMUM_LOOT_PLACEMENTS_PER_CHUNK = 4;
	public static final int MAXIMUM_ENTRY_WEIGHT = 100_000;
	public static final int MAXIMUM_TOTAL_WEIGHT = 1_000_000;
	public static final int MAXIMUM_SLOPE_BLOCKS = 4;
	public static final int MAXIMUM_CLEARANCE_BLOCKS = 16;

	/**
	 * Names decode after trimming and upper-casing, so " Loot " yields LOOT, and they encode back
	 * in lower case. Any runtime exception from the lookup, including one for an unknown name,
	 * becomes a DataResult error instead of escaping.
	 */
	public enum Role { STATIC, LOOT; public static final Codec<Role> CODEC = Codec.STRING.comapFlatMap(value ->
		decodeEnum(Role.class, value, "decor role"), value -> value.name().toLowerCase(Locale.ROOT));
		private static DataResult<Role> decodeEnum(Class<Role> type, String value, String label) {
			try { return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT))); }
			catch (RuntimeException exception) { return DataResult.error(() -> "unknown " + label + " " + value); }
		}
	}
	/**
	 * Uses the same string mapping as the other enums here: a trimmed, case-insensitive name on
	 * decode and the lower-case name on encode, so "horizontal" round-trips.
	 */
	public enum FacingMode { NONE, HORIZONTAL; public static final Codec<FacingMode> CODEC = Codec.STRING.comapFlatMap(value -> {
		try { return DataResult.success(valueOf(value.trim().toUpperCase(Locale.ROOT))); }
		catch (RuntimeException exception) { return DataResult.error(() -> "unknown decor facing mode " + value); }
	}, value -> value.name().toLowerCase(Locale.ROOT)); }
	public enum BlockEntityRule { REQUIRE_ABSENT, REQUIRE_PRESENT_NON_TICKING; public static final Codec<BlockEntityRule> CODEC = Codec.STRING.comapFlatMap(value -> {
		try { return DataResult.success(valueOf(value.trim().toUpperCase(Locale.ROOT))); }
		catch (RuntimeException exception) { return DataResult.error(() -> "unknown decor block-entity rule " + value); }
	}, value -> value.name().toLowerCase(Locale.ROOT)); }
	public enum MissingOptionalModBehavior { DISABLE_ENTRY, USE_FALLBACK; public static final Codec<MissingOptionalModBehavior> CODEC = Codec.STRING.comapFlatMap(value -> {
		try { return DataResult.success(valueOf(value.trim().toUpperCase(Locale.ROOT))); }
		catch (RuntimeException exception) { return DataResult.error(() -> "unknown missing optional-mod behavior " + value); }
	}, value -> value.name().toLowerCase(Locale.ROOT)); }

	/**
	 * Ties the missing-mod behaviour to the fallback: DISABLE_ENTRY may never carry a fallback and
	 * USE_FALLBACK must always have one. DecorPaletteResolver relies on this rule when it calls
	 * orElseThrow.
	 */
	public record OptionalMod(String modId, MissingOptionalModBehavior missingBehavior, Optional<String> fallbackBlockId) {
		public static final Codec<OptionalMod> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("mod_id").forGetter(OptionalMod::modId),
			MissingOptionalModBehavior.CODEC.fieldOf("missing_behavior").forGetter(OptionalMod::missingBehavior),
			Codec.STRING.optionalFieldOf("fallback_block_id").forGetter(OptionalMod::fallbackBlockId)
		).apply(instance, OptionalMod::new));
		public OptionalMod {
			modId = DecorPaletteValidator.normalizeModId(modId);
			Objects.requireNonNull(missingBehavior, "missing optional-mod behavior");
			// A null Optional from a direct caller is treated as empty, and a present id is
			// normalized before the consistency checks below see it.
			fallbackBlockId = fallbackBlockId == null ? Optional.empty() : fallbackBlockId.map(value ->
				DecorPaletteValidator.normalizeResourceId(value, "decor fallback block id"));
			if (missingBehavior == MissingOptionalModBehavior.DISABLE_ENTRY && fallbackBlockId.isPresent()) {
				throw new IllegalArgumentException("disabled optional decor entry cannot declare a fallback");
			}
			if (missingBehavior == MissingOptionalModBehavior.USE_FALLBACK && fallbackBlockId.isEmpty()) {
				throw new IllegalArgumentException("fallback behavior requires a fallback block id");
			}
			// The explosive-reference check runs on the normalized id, and only after the
			// behaviour rules have passed.
			fallbackBlockId.ifPresent(value -> DecorPaletteValidator.rejectProhibitedExplosiveReference(value, "decor fallback block id"));
		}
	}

	public record Entry(String entryId, Role role, String blockId, Optional<OptionalMod> optionalMod, int weight,
		int maximumPerChunk, List<MacroZone> allowedZones, List<String> allowedSubBiomes,
		List<String> supportSelectors, int maximumSlopeBlocks, int clearanceBlocks,
		FacingMode facingMode, RotationAwareFootprint footprint, Optional<LootClass> lootClass,
		Optional<String> lootObjectProfileId, BlockEntityRule blockEntityRule) {
		/**
		 * Decodes through LootClass.parse and encodes through name(); a parse failure carries its
		 * own message into the codec error.
		 */
		private static final Codec<LootClass> LOOT_CLASS_CODEC = Codec.STRING.comapFlatMap(value -> {
			try { return DataResult.success(LootClass.parse(value)); }
			catch (IllegalArgumentException exception) { return DataResult.error(exception::getMessage); }
		}, LootClass::name);
		public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("entry_id").forGetter(Entry::entryId),
			Role.CODEC.fieldOf("role").forGetter(Entry::role),
			Codec.STRING.fieldOf("block_id").forGetter(Entry::blockId),
			OptionalMod.CODEC.optionalFieldOf("optional_mod").forGetter(Entry::optionalMod),
			Codec.INT.fieldOf("weight").forGetter(Entry::weight),
			Codec.INT.fieldOf("maximum_per_chunk").forGetter(Entry::maximumPerChunk),
			MacroZone.CODEC.listOf().fieldOf("allowed_zones").forGetter(Entry::allowedZones),
			Codec.STRING.listOf().fieldOf("allowed_sub_biomes").forGetter(Entry::allowedSubBiomes),
			Codec.STRING.listOf().fieldOf("support_selectors").forGetter(Entry::supportSelectors),
			Codec.INT.fieldOf("maximum_slope_blocks").forGetter(Entry::maximumSlopeBlocks),
			Codec.INT.fieldOf("clearance_blocks").forGetter(Entry::clearanceBlocks),
			FacingMode.CODEC.fieldOf("facing_mode").forGetter(Entry::facingMode),
			RotationAwareFootprint.CODEC.fieldOf("footprint").forGetter(Entry::footprint),
			LOOT_CLASS_CODEC.optionalFieldOf("loot_class").forGetter(Entry::lootClass),
			Codec.STRING.optionalFieldOf("loot_object_profile_id").forGetter(Entry::lootObjectProfileId),
			BlockEntityRule.CODEC.fieldOf("block_entity_rule").forGetter(Entry::blockEntityRule)
		).apply(instance, Entry::new));
		/**
		 * Normalizes the identifiers and lists first and then validates the normalized components
		 * together, so validation sees sorted, duplicate-free lists rather than raw input.
		 */
		public Entry {
			entryId = DecorPaletteValidator.normalizeResourceId(entryId, "decor entry id");
			blockId = DecorPaletteValidator.normalizeResourceId(blockId, "decor block id");
			optionalMod = optionalMod == null ? Optional.empty() : optionalMod;
			allowedZones = copyDistinctZones(allowedZones);
			allowedSubBiomes = normalizeSelectors(allowedSubBiomes, "allowed sub-biome");
			supportSelectors = normalizeSelectors(supportSelectors, "support selector");
			lootClass = lootClass == null ? Optional.empty() : lootClass;
			lootObjectProfileId = lootObjectProfileId == null ? Optional.empty() : lootObjectProfileId.map(value ->
				DecorPaletteValidator.normalizeResourceId(value, "loot object-profile id"));
			DecorPaletteValidator.validateEntryComponents(entryId, role, blockId, optionalMod, weight, maximumPerChunk,
				allowedZones, allowedSubBiomes, supportSelectors, maximumSlopeBlocks, clearanceBlocks, facingMode,
				footprint, lootClass, lootObjectProfileId, blockEntityRule);
		}
		/**
		 * Rejects a null list, null elements and repeated zones, then orders zones by
		 * progressionIndex. For example, [B, A] with indices 2 and 1 becomes [A, B], so input
		 * order does not change the stored list.
		 */
		private static List<MacroZone> copyDistinctZones(List<MacroZone> zones) {
			if (zones == null) { throw new IllegalArgumentException("allowed macro zones are required"); }
			zones.forEach(zone -> Objects.requireNonNull(zone, "allowed macro zone"));
			if (new HashSet<>(zones).size() != zones.size()) {
				throw new IllegalArgumentException("decor entry contains duplicate macro zones");
			}
			return zones.stream().sorted(Comparator.comparingInt(MacroZone::progressionIndex)).toList();
		}
		/**
		 * Normalizes each selector and then sorts the selectors in natural string order, so the
		 * stored list does not depend on input order.
		 */
		private static List<String> normalizeSelectors(List<String> selectors, String field) {
			if (selectors == null) { throw new IllegalArgumentException(field + " references are required"); }
			List<String> normalized = selectors.stream().map(value -> DecorPaletteValidator.normalizeSelector(value, field))
				.sorted().toList();
			// Duplicates are checked after normalization, so two raw strings that normalize to the
			// same selector are rejected as duplicates.
			if (new HashSet<>(normalized).size() != normalized.size()) {
				throw new IllegalArgumentException("duplicate decor " + field + " reference");
			}
			return normalized;
		}
	}

	/**
	 * Decodes the fields into the raw Decoded record and then builds the palette. An
	 * IllegalArgumentException, NullPointerException or ArithmeticException from any constructor
	 * becomes a DataResult error carrying the exception message. Encoding goes through
	 * Decoded.from.
	 */
	public static final Codec<DecorPalette> CODEC = Decoded.CODEC.flatXmap(decoded -> {
		try { return DataResult.success(decoded.toPalette()); }
		catch (IllegalArgumentException | NullPointerException | ArithmeticException exception) {
			return DataResult.error(exception::getMessage);
		}
	}, palette -> DataResult.success(Decoded.from(palette)));

	public DecorPalette {
		paletteId = DecorPaletteValidator.normalizeResourceId(paletteId, "decor palette id");
		if (entries == null) { throw new IllegalArgumentException("decor palette entries are required"); }
		// Null elements are rejected here because the sort below would otherwise fail inside the
		// comparator with no descriptive message.
		entries.forEach(entry -> Objects.requireNonNull(entry, "decor palette entry"));
		// Sorting by entryId makes the input order irrelevant: entries "b" then "a" are stored as
		// "a", "b".
		entries = entries.stream().sorted(Comparator.comparing(Entry::entryId)).toList();
		DecorPaletteValidator.validateComponents(schemaVersion, paletteId, attemptsPerChunk,
			maximumPlacementsPerChunk, maximumLootPlacementsPerChunk, entries);
	}

	/**
	 * Mirrors the palette's fields without validating them, so the codec can decode raw values and
	 * defer the palette constructor to flatXmap, where its exceptions are caught.
	 */
	private record Decoded(int schemaVersion, String paletteId, int attemptsPerChunk,
		int maximumPlacementsPerChunk, int maximumLootPlacementsPerChunk, List<Entry> entries) {
		private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
			Codec.STRING.fieldOf("palette_id").forGetter(Decoded::paletteId),
			Codec.INT.fieldOf("attempts_per_chunk").forGetter(Decoded::attemptsPerChunk),
			Codec.INT.fieldOf("maximum_placements_per_chunk").forGetter(Decoded::maximumPlacementsPerChunk),
			Codec.INT.fieldOf("maximum_loot_placements_per_chunk").forGetter(Decoded::maximumLootPlacementsPerChunk),
			Entry.CODEC.listOf().fieldOf("entries").forGetter(Decoded::entries)
		).apply(instance, Decoded::new));
		private DecorPalette toPalette() {
			return new DecorPalette(schemaVersion, paletteId, attemptsPerChunk, maximumPlacementsPerChunk,
				maximumLootPlacementsPerChunk, entries);
		}
		private static Decoded from(DecorPalette palette) {
			// Encoding runs DecorPaletteValidator.validate on the whole palette before its fields
			// are copied out.
			DecorPaletteValidator.validate(palette);
			return new Decoded(palette.schemaVersion(), palette.paletteId(), palette.attemptsPerChunk(),
				palette.maximumPlacementsPerChunk(), palette.maximumLootPlacementsPerChunk(), palette.entries());
		}
	}
}
