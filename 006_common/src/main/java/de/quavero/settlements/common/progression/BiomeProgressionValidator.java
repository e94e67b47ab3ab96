/*
 * Checks a biome progression definition against one fixed five-zone chain and returns every rule
 * violation as an error-severity ValidationIssue with a code and a JSON-style path such as
 * $.zones[2].tier. The public validate method first checks top-level fields and the color
 * contract. It then makes one pass over the zones for per-zone fields, uniqueness, marker metadata
 * and surface palette metadata, filling an EnumMap of zones by id and several seen-value sets. A
 * second pass compares each zone with the index-aligned expected constants and checks route
 * targets against the completed map, and a final depth-first walk over that map reports route
 * cycles. isValid reduces the same result to a yes or no.
 */
package de.quavero.settlements.common.progression;

import de.quavero.settlements.common.validation.Severity;
import de.quavero.settlements.common.validation.ValidationIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Validates the fixed biome progression chain. */
public final class BiomeProgressionValidator {
    /**
     * Expected zone order: index i holds the zone for tier i + 1, and the other EXACT_ lists below
     * are read with the same index.
     */
    private static final List<BiomeProgressionDefinition.ZoneId> EXACT_CHAIN = List.of(
            BiomeProgressionDefinition.ZoneId.START_FOREST,
            BiomeProgressionDefinition.ZoneId.BURNT_FOREST,
            BiomeProgressionDefinition.ZoneId.DESERT,
            BiomeProgressionDefinition.ZoneId.SNOW,
            BiomeProgressionDefinition.ZoneId.RADIOACTIVE);

    /**
     * Arrays.asList is used because List.of rejects null elements, and the last slot must be null
     * so that the RADIOACTIVE zone is required to carry no protection.
     */
    private static final List<BiomeProgressionDefinition.ProtectionUnlock> EXACT_PROTECTIONS = Arrays.asList(
            BiomeProgressionDefinition.ProtectionUnlock.SMOKE,
            BiomeProgressionDefinition.ProtectionUnlock.HEAT,
            BiomeProgressionDefinition.ProtectionUnlock.COLD,
            BiomeProgressionDefinition.ProtectionUnlock.RADIATION,
            null /* the final tier-6 unlock grants no fifth protection */);

    /**
     * Exact marker names per chain index, compared with equals, so spacing, dashes and accented
     * letters must match character for character.
     */
    private static final List<String> EXACT_MARKER_NAMES = List.of(
            "Händler – Kiefernwald [T1]",
            "Händler – Verbrannter Wald [T2]",
            "Händler – Wüste [T3]",
            "Händler – Schneegebiet [T4]",
            "Händler – Radioaktives Ödland [T5–T6]");

    /**
     * Required value of the color contract source, compared exactly.
     */
    private static final String EXACT_COLOR_SOURCE = "b7_core:tool_tier";
    private static final List<BiomeProgressionDefinition.MarkerSymbol> EXACT_MARKER_SYMBOLS = List.of(
            BiomeProgressionDefinition.MarkerSymbol.PINE_TRADER,
            BiomeProgressionDefinition.MarkerSymbol.SMOKE_TRADER,
            BiomeProgressionDefinition.MarkerSymbol.SUN_TRADER,
            BiomeProgressionDefinition.MarkerSymbol.SNOWFLAKE_TRADER,
            BiomeProgressionDefinition.MarkerSymbol.RADIATION_TRADER);

    /**
     * A lowercase namespace, a colon, then a lowercase path that may also contain slashes.
     * "b7_core:tool_tier" matches, while "Minecraft:sand" or a value without a colon does not. It
     * is used with matches(), so the whole string must fit.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * The only block ids allowed among desert dominant surfaces.
     */
    private static final Set<String> PALE_DESERT_SURFACES = Set.of(
            "minecraft:sand", "minecraft:sandstone", "minecraft:smooth_sandstone", "minecraft:cut_sandstone");
    /**
     * Matched as lowercase substrings, so any id containing one of these, such as any terracotta
     * block, is rejected in a desert palette.
     */
    private static final List<String> FORBIDDEN_DESERT_TOKENS = List.of(
            "orange", "ochre", "ocker", "red_sand", "red_sandstone", "terracotta");

    /**
     * Holds only static methods and is never instantiated.
     */
    private BiomeProgressionValidator() {}

    /**
     * Collects all problems rather than stopping at the first, and returns an unmodifiable copy so
     * callers cannot change the list.
     */
    public static List<ValidationIssue> validate(BiomeProgressionDefinition definition) {
        List<ValidationIssue> issues = new ArrayList<>();
        // A null definition yields exactly one NULL_DEFINITION issue, because none of the later
        // checks can run.
        if (definition == null) {
            error(issues, "NULL_DEFINITION", "$", "progression definition must not be null");
            return List.copyOf(issues);
        }
        if (definition.schemaVersion() != 1) {
            error(issues, "UNSUPPORTED_SCHEMA_VERSION", "$.schema_version", "expected schema_version 1");
        }
        if (!RESOURCE_ID.matcher(definition.progressionId()).matches()) {
            error(issues, "INVALID_PROGRESSION_ID", "$.progression_id", "progression_id must be a namespaced stable resource id");
        }
        if (definition.finalUnlockTier() != 6) {
            error(issues, "INVALID_FINAL_UNLOCK_TIER", "$.final_unlock_tier", "the fixed chain must unlock tier 6 after tier 5");
        }
        validateColorContract(definition, issues);
        // A wrong count is reported but validation goes on, so extra or missing zones also produce
        // order and route issues below.
        if (definition.zones().size() != EXACT_CHAIN.size()) {
            error(issues, "INVALID_ZONE_COUNT", "$.zones", "the fixed chain requires exactly five zone definitions");
        }

        // Filled in the first pass and read by the route-target check and cycle detection, which
        // is why those run only after every zone has been seen.
        Map<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition> byId = new EnumMap<>(BiomeProgressionDefinition.ZoneId.class);
        Set<Integer> tiers = new HashSet<>();
        Set<String> unlockIds = new HashSet<>();
        Set<String> claimIds = new HashSet<>();
        Set<String> markerNames = new HashSet<>();
        Set<BiomeProgressionDefinition.MarkerSymbol> markerSymbols = EnumSet.noneOf(BiomeProgressionDefinition.MarkerSymbol.class);

        // The uniqueness sets are shared across iterations, so the first occurrence of a value is
        // accepted and each later one is reported at its own index.
        for (int i = 0; i < definition.zones().size(); i++) {
            BiomeProgressionDefinition.ZoneDefinition zone = definition.zones().get(i);
            String path = "$.zones[" + i + "]";
            if (zone == null) {
                error(issues, "NULL_ZONE", path, "zone definition must not be null");
                continue;
            }
            if (zone.zoneId() == null) {
                error(issues, "MISSING_ZONE_ID", path + ".zone_id", "zone_id is required");
            } else if (byId.putIfAbsent(zone.zoneId(), zone) != null) {
                error(issues, "DUPLICATE_ZONE_ID", path + ".zone_id", "zone_id must occur exactly once: " + zone.zoneId());
            }
            // Uniqueness is only tracked for tiers inside 1..5, so an out-of-range tier is
            // reported once as invalid and never as a duplicate.
            if (zone.tier() < 1 || zone.tier() > 5) {
                error(issues, "INVALID_TIER", path + ".tier", "zone tier must be in range 1..5");
            } else if (!tiers.add(zone.tier())) {
                error(issues, "DUPLICATE_TIER", path + ".tier", "tier must occur exactly once: " + zone.tier());
            }
            uniqueResourceId(issues, unlockIds, zone.unlockId(), path + ".unlock_id", "INVALID_UNLOCK_ID", "DUPLICATE_UNLOCK_ID");
            uniqueResourceId(issues, claimIds, zone.claimId(), path + ".claim_id", "INVALID_CLAIM_ID", "DUPLICATE_CLAIM_ID");
            if (zone.missionThreshold() <= 0) {
                error(issues, "INVALID_MISSION_THRESHOLD", path + ".mission_threshold", "mission threshold must be positive");
            }
            validateMarker(issues, zone, i, path, markerNames, markerSymbols);
            validatePalette(issues, zone, path);
        }

        // Second pass: it runs after byId is complete so that a route target defined by a later
        // zone is found.
        for (int i = 0; i < definition.zones().size(); i++) {
            BiomeProgressionDefinition.ZoneDefinition zone = definition.zones().get(i);
            if (zone == null) {
                continue;
            }
            String path = "$.zones[" + i + "]";
            // Zones past the fifth index have no expected values and only get the route-target
            // check.
            if (i < EXACT_CHAIN.size()) {
                // Example for index 2: the zone must be DESERT with tier 3, unlocked_tier 4,
                // protection COLD and route target SNOW. At index 4, RADIOACTIVE must have tier 5,
                // unlock tier 6, no protection and no route target.
                BiomeProgressionDefinition.ZoneId expectedZone = EXACT_CHAIN.get(i);
                if (zone.zoneId() != expectedZone) {
                    error(issues, "NON_CONTIGUOUS_ZONE_ORDER", path + ".zone_id", "expected " + expectedZone + " at chain index " + i);
                }
                int expectedTier = i + 1;
                if (zone.tier() != expectedTier) {
                    error(issues, "NON_CONTIGUOUS_TIER_ORDER", path + ".tier", "expected tier " + expectedTier + " at chain index " + i);
                }
                if (zone.unlockedTier() != expectedTier + 1) {
                    error(issues, "NON_CONTIGUOUS_UNLOCK_TIER", path + ".unlocked_tier", "tier " + expectedTier + " must unlock tier " + (expectedTier + 1));
                }
                BiomeProgressionDefinition.ProtectionUnlock expectedProtection = EXACT_PROTECTIONS.get(i);
                if (zone.protectionUnlock() != expectedProtection) {
                    error(issues, "INVALID_PROTECTION_SEQUENCE", path + ".protection_unlock", expectedProtection == null
                            ? "the final tier-6 unlock must not grant a fifth protection"
                            : "expected protection " + expectedProtection);
                }
                BiomeProgressionDefinition.ZoneId expectedTarget = i + 1 < EXACT_CHAIN.size() ? EXACT_CHAIN.get(i + 1) : null;
                if (zone.routeTarget() != expectedTarget) {
                    error(issues, "INVALID_ROUTE_TARGET", path + ".route_target", expectedTarget == null
                            ? "the final tier-6 unlock must not target a sixth biome"
                            : "expected route target " + expectedTarget);
                }
            }
            // Applies to every non-null zone, including extra ones. A target whose zone is
            // missing, or was dropped as a duplicate, is reported here and skipped by cycle
            // detection.
            if (zone.routeTarget() != null && !byId.containsKey(zone.routeTarget())) {
                error(issues, "MISSING_ROUTE_TARGET", path + ".route_target", "route target has no zone definition: " + zone.routeTarget());
            }
        }
        detectCycles(byId, issues);
        return List.copyOf(issues);
    }

    /**
     * Since error is the only way issues are added and it always uses ERROR, this is true exactly
     * when validate returns an empty list.
     */
    public static boolean isValid(BiomeProgressionDefinition definition) {
        return validate(definition).stream().noneMatch(issue -> issue.severity() == Severity.ERROR);
    }

    /**
     * A missing contract is reported once and the source check is skipped.
     */
    private static void validateColorContract(BiomeProgressionDefinition definition, List<ValidationIssue> issues) {
        BiomeProgressionDefinition.TierColorContract contract = definition.colorContract();
        if (contract == null) {
            error(issues, "MISSING_COLOR_CONTRACT", "$.color_contract", "the progression must reference the authoritative DTC Core ToolTier palette");
            return;
        }
        if (!EXACT_COLOR_SOURCE.equals(contract.source())) {
            error(issues, "INVALID_COLOR_SOURCE", "$.color_contract.source", "color source must be b7_core:tool_tier");
        }
    }

    /**
     * Names and symbols are checked for uniqueness across zones via the shared sets and, for the
     * first five indices, against the fixed values at the same index.
     */
    private static void validateMarker(
            List<ValidationIssue> issues,
            BiomeProgressionDefinition.ZoneDefinition zone,
            int index,
            String path,
            Set<String> names,
            Set<BiomeProgressionDefinition.MarkerSymbol> symbols) {
        BiomeProgressionDefinition.MarkerDefinition marker = zone.marker();
        if (marker == null) {
            error(issues, "MISSING_MARKER", path + ".marker", "marker metadata is required");
            return;
        }
        // A blank name is not added to the names set, so several blank names are not also reported
        // as duplicates.
        if (marker.name().isBlank()) {
            error(issues, "INVALID_MARKER_NAME", path + ".marker.name", "marker name is required");
        } else if (!names.add(marker.name())) {
            error(issues, "DUPLICATE_MARKER_NAME", path + ".marker.name", "marker names must be unique");
        }
        if (marker.symbol() == null) {
            error(issues, "MISSING_MARKER_SYMBOL", path + ".marker.symbol", "color-independent marker symbol is required");
        } else if (!symbols.add(marker.symbol())) {
            error(issues, "DUPLICATE_MARKER_SYMBOL", path + ".marker.symbol", "each tier requires a distinct marker symbol");
        }
        // This runs even after a missing symbol or blank name. Because every expected name and
        // symbol is non-blank and non-null, such a zone gets both the MISSING or INVALID issue and
        // the WRONG issue.
        if (index < EXACT_CHAIN.size()) {
            if (!EXACT_MARKER_NAMES.get(index).equals(marker.name())) {
                error(issues, "WRONG_MARKER_NAME", path + ".marker.name", "expected stable marker name " + EXACT_MARKER_NAMES.get(index));
            }
            if (marker.symbol() != EXACT_MARKER_SYMBOLS.get(index)) {
                error(issues, "WRONG_MARKER_SYMBOL", path + ".marker.symbol", "expected fixed tier symbol " + EXACT_MARKER_SYMBOLS.get(index));
            }
        }
    }

    /**
     * Generic block id checks apply to every zone; the remaining rules apply only when the zone id
     * is DESERT.
     */
    private static void validatePalette(List<ValidationIssue> issues, BiomeProgressionDefinition.ZoneDefinition zone, String path) {
        BiomeProgressionDefinition.SurfacePalette palette = zone.surfacePalette();
        if (palette == null) {
            error(issues, "MISSING_SURFACE_PALETTE", path + ".surface_palette", "surface palette metadata is required");
            return;
        }
        if (palette.paletteId().isBlank()) {
            error(issues, "INVALID_PALETTE_ID", path + ".surface_palette.palette_id", "palette_id is required");
        }
        validateBlockIds(issues, palette.dominantSurfaceBlocks(), path + ".surface_palette.dominant_surface_blocks", true);
        validateBlockIds(issues, palette.surfaceAccentBlocks(), path + ".surface_palette.surface_accent_blocks", false);
        if (zone.zoneId() != BiomeProgressionDefinition.ZoneId.DESERT) {
            return;
        }
        if (!"VANILLA_PALE_SAND_SANDSTONE".equals(palette.paletteId())) {
            error(issues, "INVALID_DESERT_PALETTE", path + ".surface_palette.palette_id", "desert surface palette must be VANILLA_PALE_SAND_SANDSTONE");
        }
        // Order matters here: dominant blocks [minecraft:sand, minecraft:sandstone] pass, while
        // [minecraft:sandstone, minecraft:sand] fail.
        if (palette.dominantSurfaceBlocks().size() < 2
                || !"minecraft:sand".equals(palette.dominantSurfaceBlocks().get(0))
                || !"minecraft:sandstone".equals(palette.dominantSurfaceBlocks().get(1))) {
            error(issues, "INVALID_DESERT_DOMINANT_SURFACES", path + ".surface_palette.dominant_surface_blocks",
                    "desert dominant surfaces must begin with vanilla sand and sandstone");
        }
        // The palette id is scanned together with both block lists, so a forbidden token in any of
        // them is caught.
        List<String> allSurfaceMetadata = new ArrayList<>();
        allSurfaceMetadata.add(palette.paletteId());
        allSurfaceMetadata.addAll(palette.dominantSurfaceBlocks());
        allSurfaceMetadata.addAll(palette.surfaceAccentBlocks());
        for (String value : allSurfaceMetadata) {
            // Locale.ROOT keeps lowercasing independent of the default locale. anyMatch yields at
            // most one issue per value, so "minecraft:red_sandstone", which contains two tokens,
            // is reported once.
            String lower = value.toLowerCase(Locale.ROOT);
            if (FORBIDDEN_DESERT_TOKENS.stream().anyMatch(lower::contains)) {
                error(issues, "FORBIDDEN_DESERT_SURFACE_ACCENT", path + ".surface_palette",
                        "orange/ochre/red-sand surface accents are forbidden: " + value);
            }
        }
        // Each dominant block outside the pale set gets its own issue, even if it was already
        // flagged by the token scan.
        for (String blockId : palette.dominantSurfaceBlocks()) {
            if (!PALE_DESERT_SURFACES.contains(blockId)) {
                error(issues, "NON_PALE_DESERT_DOMINANT_SURFACE", path + ".surface_palette.dominant_surface_blocks",
                        "desert dominant block is not in the pale sand/sandstone family: " + blockId);
            }
        }
    }

    /**
     * Only the dominant list is required to be non-empty; accent blocks may be empty.
     */
    private static void validateBlockIds(List<ValidationIssue> issues, List<String> blockIds, String path, boolean required) {
        if (required && blockIds.isEmpty()) {
            error(issues, "EMPTY_DOMINANT_SURFACES", path, "at least one dominant surface block is required");
        }
        Set<String> unique = new HashSet<>();
        for (int i = 0; i < blockIds.size(); i++) {
            String blockId = blockIds.get(i);
            // An invalid id is not added to the set, so repeats of the same invalid id are each
            // reported as invalid rather than as duplicates.
            if (!RESOURCE_ID.matcher(blockId).matches()) {
                error(issues, "INVALID_SURFACE_BLOCK_ID", path + "[" + i + "]", "surface block must be a namespaced resource id");
            } else if (!unique.add(blockId)) {
                error(issues, "DUPLICATE_SURFACE_BLOCK_ID", path + "[" + i + "]", "surface block ids must be unique within a palette role");
            }
        }
    }

    /**
     * Shared by unlock and claim ids. The caller supplies the set and both issue codes, and a
     * value is recorded only when it is well-formed.
     */
    private static void uniqueResourceId(
            List<ValidationIssue> issues,
            Set<String> values,
            String value,
            String path,
            String invalidCode,
            String duplicateCode) {
        if (!RESOURCE_ID.matcher(value).matches()) {
            error(issues, invalidCode, path, "value must be a namespaced stable resource id");
        } else if (!values.add(value)) {
            error(issues, duplicateCode, path, "value must be unique: " + value);
        }
    }

    /**
     * Each zone has at most one route target, so a depth-first walk from every zone in the map
     * finds any loop. Only the first cycle found is reported, as a single ROUTE_CYCLE issue.
     */
    private static void detectCycles(
            Map<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition> byId,
            List<ValidationIssue> issues) {
        Set<BiomeProgressionDefinition.ZoneId> complete = EnumSet.noneOf(BiomeProgressionDefinition.ZoneId.class);
        Set<BiomeProgressionDefinition.ZoneId> active = EnumSet.noneOf(BiomeProgressionDefinition.ZoneId.class);
        for (BiomeProgressionDefinition.ZoneId zoneId : byId.keySet()) {
            if (visit(zoneId, byId, complete, active)) {
                error(issues, "ROUTE_CYCLE", "$.zones", "route targets must form one acyclic chain ending after RADIOACTIVE");
                return;
            }
        }
    }

    /**
     * Three-state depth-first search: complete zones are known to reach no cycle, active zones are
     * on the current path, and reaching an active zone again means a cycle. Example: DESERT
     * targets SNOW and SNOW targets DESERT. Visiting DESERT marks it active, SNOW is added, then
     * DESERT cannot be added again and true is returned.
     */
    private static boolean visit(
            BiomeProgressionDefinition.ZoneId zoneId,
            Map<BiomeProgressionDefinition.ZoneId, BiomeProgressionDefinition.ZoneDefinition> byId,
            Set<BiomeProgressionDefinition.ZoneId> complete,
            Set<BiomeProgressionDefinition.ZoneId> active) {
        if (complete.contains(zoneId)) {
            return false;
        }
        if (!active.add(zoneId)) {
            return true;
        }
        BiomeProgressionDefinition.ZoneDefinition zone = byId.get(zoneId);
        BiomeProgressionDefinition.ZoneId target = zone == null ? null : zone.routeTarget();
        // Targets absent from the map are not followed, since they are reported separately as
        // missing.
        if (target != null && byId.containsKey(target) && visit(target, byId, complete, active)) {
            return true;
        }
        // Moving the zone from active to complete on return means later walks that reach it stop
        // at once, so each zone is fully walked at most once.
        active.remove(zoneId);
        complete.add(zoneId);
        return false;
    }

    /**
     * Every issue this class produces is created here with ERROR severity.
     */
    private static void error(List<ValidationIssue> issues, String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.ERROR, path, message));
    }
}
