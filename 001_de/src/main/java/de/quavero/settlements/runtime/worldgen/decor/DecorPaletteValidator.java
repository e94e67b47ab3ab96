/*
 * Checks a decor palette and each of its entries against fixed numeric ranges, id formats and
 * cross-field rules, throwing IllegalArgumentException at the first rule broken. validate unpacks
 * a palette into validateComponents, which checks the palette-wide caps and then sends every entry
 * through validateEntry into validateEntryComponents. The normalize helpers trim and lower-case a
 * string and match it against one of three patterns. Their results are discarded during
 * validation, so an accepted palette keeps its ids exactly as given.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.loot.LootClass;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates Phase-5 decor palettes and their entries.
 */
public final class DecorPaletteValidator {

	/**
	 * Namespaced id: a namespace of lowercase letters, digits, underscores, dots or hyphens, a
	 * colon, then a path that may also contain slashes, e.g. "minecraft:oak_log".
	 */
	static final String RESOURCE_ID_PATTERN = "[a-z0-9_.-]+:[a-z0-9_./-]+";
	/**
	 * Same shape as a resource id plus an optional leading '#' for a tag reference, e.g.
	 * "#minecraft:logs".
	 */
	static final String SELECTOR_PATTERN = "#?[a-z0-9_.-]+:[a-z0-9_./-]+";
	/**
	 * Bare namespace form with no colon, used for optional mod ids.
	 */
	static final String MOD_ID_PATTERN = "[a-z0-9_.-]+";
	/**
	 * A token only counts when bounded by the string start or end or by one of . _ / -, so
	 * "tnt_crate" and "mod/bomb" match while "novatnt" does not.
	 */
	private static final Pattern PROHIBITED_EXPLOSIVE_TOKEN = Pattern.compile(
			"(^|[._/-])(tnt|bomb|bombs|landmine|landmines|land_mine|land_mines|dynamite|explosive|explosives"
					+ "|grenade|grenades|c4|ied|claymore|claymores|warhead|warheads|blast_barrel"
					+ "|explosive_barrel)($|[._/-])"
	);

	/**
	 * Static helpers only; never instantiated.
	 */
	private DecorPaletteValidator() {
	}

	/**
	 * A null palette fails with NullPointerException before any range check runs.
	 */
	public static void validate(DecorPalette palette) {
		Objects.requireNonNull(palette, "decor palette");
		validateComponents(
				palette.schemaVersion(),
				palette.paletteId(),
				palette.attemptsPerChunk(),
				palette.maximumPlacementsPerChunk(),
				palette.maximumLootPlacementsPerChunk(),
				palette.entries()
		);
	}

	/**
	 * The caps nest: attempts bound total placements, and total placements bound loot placements.
	 * With 8 attempts, a placement cap of 10 fails even though 10 is inside 1..32.
	 */
	static void validateComponents(
			int schemaVersion,
			String paletteId,
			int attemptsPerChunk,
			int maximumPlacementsPerChunk,
			int maximumLootPlacementsPerChunk,
			List<DecorPalette.Entry> entries
	) {
		// Only schema version 1 is accepted.
		if (schemaVersion != 1) {
			throw new IllegalArgumentException("unsupported decor-palette schema version " + schemaVersion);
		}
		normalizeResourceId(paletteId, "decor palette id");
		if (attemptsPerChunk < 1 || attemptsPerChunk > 64) {
			throw new IllegalArgumentException("decor attempts per chunk outside supported range");
		}
		if (maximumPlacementsPerChunk < 1 || maximumPlacementsPerChunk > 32
				|| maximumPlacementsPerChunk > attemptsPerChunk) {
			throw new IllegalArgumentException("invalid decor placement cap");
		}
		// A loot cap of 0 is allowed here; the final check ties it to whether loot entries exist.
		if (maximumLootPlacementsPerChunk < 0 || maximumLootPlacementsPerChunk > 4
				|| maximumLootPlacementsPerChunk > maximumPlacementsPerChunk) {
			throw new IllegalArgumentException("invalid decor loot cap");
		}
		if (entries == null || entries.isEmpty()) {
			throw new IllegalArgumentException("decor palette requires at least one entry");
		}

		// Duplicate detection compares the raw id strings returned by the entries.
		Set<String> entryIds = new HashSet<>();
		boolean hasLoot = false;
		int totalWeight = 0;
		for (DecorPalette.Entry entry : entries) {
			Objects.requireNonNull(entry, "decor palette entry");
			validateEntry(entry);
			if (!entryIds.add(entry.entryId())) {
				throw new IllegalArgumentException("duplicate decor entry " + entry.entryId());
			}
			if (entry.maximumPerChunk() > maximumPlacementsPerChunk) {
				throw new IllegalArgumentException("entry cap exceeds palette cap for " + entry.entryId());
			}
			if (entry.role() == DecorPalette.Role.LOOT) {
				hasLoot = true;
				if (entry.maximumPerChunk() > maximumLootPlacementsPerChunk) {
					throw new IllegalArgumentException("loot entry cap exceeds palette loot cap for " + entry.entryId());
				}
			}
			// addExact throws ArithmeticException on int overflow instead of wrapping. Each weight
			// is capped at 100,000, so ten maximal entries reach the 1,000,000 ceiling exactly and
			// an eleventh fails.
			totalWeight = Math.addExact(totalWeight, entry.weight());
		}
		if (totalWeight > 1_000_000) {
			throw new IllegalArgumentException("decor palette total weight exceeds supported range");
		}
		// Both directions fail: a positive loot cap with no LOOT entries, and LOOT entries with
		// cap 0. The second case is already stopped by the per-entry loot cap check, because every
		// entry cap is at least 1.
		if (hasLoot != maximumLootPlacementsPerChunk > 0) {
			throw new IllegalArgumentException(
					"decor loot cap must be positive exactly when loot entries exist"
			);
		}
	}

	static void validateEntry(DecorPalette.Entry entry) {
		validateEntryComponents(
				entry.entryId(),
				entry.role(),
				entry.blockId(),
				entry.optionalMod(),
				entry.weight(),
				entry.maximumPerChunk(),
				entry.allowedZones(),
				entry.allowedSubBiomes(),
				entry.supportSelectors(),
				entry.maximumSlopeBlocks(),
				entry.clearanceBlocks(),
				entry.facingMode(),
				entry.footprint(),
				entry.lootClass(),
				entry.lootObjectProfileId(),
				entry.blockEntityRule()
		);
	}

	/**
	 * Ids are format-checked before the explosive check. A null id becomes "" and fails the
	 * pattern, so rejectProhibitedExplosiveReference, which calls trim() directly, never receives
	 * null.
	 */
	static void validateEntryComponents(
			String entryId,
			DecorPalette.Role role,
			String blockId,
			Optional<DecorPalette.OptionalMod> optionalMod,
			int weight,
			int maximumPerChunk,
			List<MacroZone> allowedZones,
			List<String> allowedSubBiomes,
			List<String> supportSelectors,
			int maximumSlopeBlocks,
			int clearanceBlocks,
			DecorPalette.FacingMode facingMode,
			RotationAwareFootprint footprint,
			Optional<LootClass> lootClass,
			Optional<String> lootObjectProfileId,
			DecorPalette.BlockEntityRule blockEntityRule
	) {
		normalizeResourceId(entryId, "decor entry id");
		rejectProhibitedExplosiveReference(entryId, "decor entry id");
		normalizeResourceId(blockId, "decor block id");
		rejectProhibitedExplosiveReference(blockId, "decor block id");
		Objects.requireNonNull(role, "decor role");
		Objects.requireNonNull(optionalMod, "optional decor mod");
		Objects.requireNonNull(allowedZones, "allowed macro zones");
		Objects.requireNonNull(allowedSubBiomes, "allowed sub-biomes");
		Objects.requireNonNull(supportSelectors, "support selectors");
		Objects.requireNonNull(lootClass, "loot class reference");
		Objects.requireNonNull(lootObjectProfileId, "loot object-profile reference");
		// Weight must be 1..100,000 and the per-entry cap 1..32.
		if (weight < 1 || weight > 100_000) {
			throw new IllegalArgumentException("decor entry weight outside supported range");
		}
		if (maximumPerChunk < 1 || maximumPerChunk > 32) {
			throw new IllegalArgumentException("decor entry cap outside supported range");
		}
		if (allowedZones.isEmpty()) {
			throw new IllegalArgumentException("decor entry requires at least one macro zone");
		}
		// A HashSet collapses equal zones, so [A, A] gives set size 1 against list size 2. A
		// single null zone passes here and is caught by the next line.
		if (new HashSet<>(allowedZones).size() != allowedZones.size()) {
			throw new IllegalArgumentException("decor entry contains duplicate macro zones");
		}
		allowedZones.forEach(zone -> Objects.requireNonNull(zone, "allowed macro zone"));
		// Sub-biomes and support selectors each need at least one item, with no duplicates after
		// normalization.
		requireSelectors(allowedSubBiomes, "allowed sub-biome");
		requireSelectors(supportSelectors, "support selector");
		if (maximumSlopeBlocks < 0 || maximumSlopeBlocks > 4) {
			throw new IllegalArgumentException("decor maximum slope outside supported range");
		}
		if (clearanceBlocks < 0 || clearanceBlocks > 16) {
			throw new IllegalArgumentException("decor clearance outside supported range");
		}
		Objects.requireNonNull(facingMode, "decor facing mode");
		Objects.requireNonNull(footprint, "decor footprint");
		Objects.requireNonNull(blockEntityRule, "decor block-entity rule");
		// Only facing-aware decor may cover more than one cell. A NONE facing requires a footprint
		// equal to the single-block one.
		if (facingMode == DecorPalette.FacingMode.NONE && !footprint.equals(RotationAwareFootprint.singleBlock())) {
			throw new IllegalArgumentException("non-facing decor must use the single-cell footprint");
		}

		// DISABLE_ENTRY forbids a fallback. Any other behavior needs a fallback id that passes the
		// same format and explosive checks and differs from the primary block id.
		if (optionalMod.isPresent()) {
			DecorPalette.OptionalMod dependency = optionalMod.orElseThrow();
			normalizeModId(dependency.modId());
			if (dependency.missingBehavior() == DecorPalette.MissingOptionalModBehavior.DISABLE_ENTRY) {
				if (dependency.fallbackBlockId().isPresent()) {
					throw new IllegalArgumentException(
							"disabled optional decor entry cannot declare a fallback"
					);
				}
			} else {
				String fallback = dependency.fallbackBlockId().orElseThrow(
						() -> new IllegalArgumentException(
								"fallback behavior requires a fallback block id"
						)
				);
				normalizeResourceId(fallback, "decor fallback block id");
				rejectProhibitedExplosiveReference(fallback, "decor fallback block id");
				if (fallback.equals(blockId)) {
					throw new IllegalArgumentException("decor fallback must differ from its primary block");
				}
			}
		}

		// Every role other than STATIC is checked as loot decor, which needs both a loot class and
		// an object-profile id. STATIC must have neither and must use REQUIRE_ABSENT.
		if (role == DecorPalette.Role.STATIC) {
			if (lootClass.isPresent() || lootObjectProfileId.isPresent()) {
				throw new IllegalArgumentException("static decor cannot declare loot references");
			}
			if (blockEntityRule != DecorPalette.BlockEntityRule.REQUIRE_ABSENT) {
				throw new IllegalArgumentException("static decor cannot require a block entity");
			}
		} else {
			if (lootClass.isEmpty()) {
				throw new IllegalArgumentException("loot decor requires a loot class");
			}
			String profile = lootObjectProfileId.orElseThrow(() -> new IllegalArgumentException(
					"loot decor requires an object-profile reference"
			));
			normalizeResourceId(profile, "loot object-profile id");
			rejectProhibitedExplosiveReference(profile, "loot object-profile id");
		}
	}

	/**
	 * Null maps to "", which never matches, so null and blank input both throw. For example, "
	 * Minecraft:Oak_Log " returns "minecraft:oak_log".
	 */
	static String normalizeResourceId(String value, String field) {
		String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (!normalized.matches(RESOURCE_ID_PATTERN)) {
			throw new IllegalArgumentException(field + " must be a namespaced resource id");
		}
		return normalized;
	}

	/**
	 * Same normalization as ids but accepting a leading '#', e.g. "#Minecraft:Logs" becomes
	 * "#minecraft:logs".
	 */
	static String normalizeSelector(String value, String field) {
		String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (!normalized.matches(SELECTOR_PATTERN)) {
			throw new IllegalArgumentException(field + " must be a biome/block id or tag reference");
		}
		return normalized;
	}

	static String normalizeModId(String value) {
		String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (!normalized.matches(MOD_ID_PATTERN)) {
			throw new IllegalArgumentException("optional decor mod id is invalid");
		}
		return normalized;
	}

	/**
	 * Duplicates are judged after normalization, so "#a:b" and " #A:B " collide.
	 */
	private static void requireSelectors(List<String> selectors, String field) {
		if (selectors == null || selectors.isEmpty()) {
			throw new IllegalArgumentException("decor entry requires at least one " + field);
		}
		Set<String> unique = new HashSet<>();
		for (String selector : selectors) {
			String normalized = normalizeSelector(selector, field);
			if (!unique.add(normalized)) {
				throw new IllegalArgumentException("duplicate decor " + field + " " + normalized);
			}
		}
	}

	/**
	 * Reject compact explosive-content resources regardless of namespace. Matching is token-aware on
	 * a single id, so unrelated names such as "novatnt" or "bombastic" are not prohibited.
	 */
	static void rejectProhibitedExplosiveReference(String resourceId, String field) {
		// Splits at the first colon; without a colon the whole string is tested as both namespace
		// and path. The prefix checks catch what token matching misses: "explosivesmod:crate" has
		// no token boundary after "explosives" but is rejected because its namespace starts with
		// "explosive".
		String normalized = resourceId.trim().toLowerCase(Locale.ROOT);
		int separator = normalized.indexOf(':');
		String namespace = separator < 0 ? normalized : normalized.substring(0, separator);
		String path = separator < 0 ? normalized : normalized.substring(separator + 1);
		if (PROHIBITED_EXPLOSIVE_TOKEN.matcher(namespace).find()
				|| PROHIBITED_EXPLOSIVE_TOKEN.matcher(path).find()
				|| namespace.startsWith("explosive")
				|| path.startsWith("explosive_")
				|| path.startsWith("landmine_")
				|| path.startsWith("bomb_")) {
			throw new IllegalArgumentException(field + " is prohibited explosive content: " + resourceId);
		}
	}
}
