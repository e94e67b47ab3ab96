/*
 * Checks a parsed biome palette document against a fixed set of structural and content rules,
 * throwing IllegalArgumentException at the first rule that fails. validateComponents runs the
 * steps in order: it indexes palettes, proves the include graph acyclic and closed, indexes
 * variants against those palettes, indexes zone palettes, and then walks the zones in
 * MacroZone.progressionOrder. Each zone's variants are resolved by flattening included palettes
 * into block-to-weight maps. These maps are cached by palette id and shared across zones. Two
 * accumulator sets record which variants and palettes were reached, so unreferenced ones can be
 * rejected after every zone has been checked.
 */
package de.quavero.settlements.runtime.worldgen.biome.palette;

import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class BiomePaletteValidator {

    /**
     * Shared target for all weights: each material weight and variant selection weight must lie in
     * 1..100, and both a zone's selection weights and a variant's resolved material weights must
     * sum to exactly this.
     */
    public static final int NORMALIZED_WEIGHT_TOTAL = 100;
    /**
     * Lowest allowed sum of the sand and sandstone weights in a desert variant's resolved palette,
     * out of NORMALIZED_WEIGHT_TOTAL.
     */
    public static final int MINIMUM_DESERT_SAND_SANDSTONE_WEIGHT = 75;
    /**
     * Namespace that every surface variant biome id must carry; ids in any other namespace are
     * rejected in indexVariants.
     */
    private static final String OWN_NAMESPACE = "b7_settlements";
    /**
     * Only uppercase hex digits are accepted, and matches() needs the whole string, so "#ff8800"
     * and "FF8800" both fail.
     */
    private static final Pattern RGB = Pattern.compile("#[0-9A-F]{6}");
    /**
     * Matched as substrings of the compacted id path, which keeps only lowercase letters and
     * digits, so "land_mine" compacts to "landmine" and is caught.
     */
    private static final Set<String> EXPLOSIVE_FRAGMENTS =
        Set.of("tnt", "landmine", "bomb", "dynamite", "explosive", "grenade", "claymore");
    /**
     * Checked against the compacted path of each resolved desert material, so an id path like
     * "red_sand" compacts to "redsand" and matches.
     */
    private static final Set<String> FORBIDDEN_DESERT_FRAGMENTS =
        Set.of("orange", "ochre", "redsand", "redsandstone", "terracotta");

    private BiomePaletteValidator() {}

    /**
     * Public entry point; unpacks the document's components and applies every rule through
     * validateComponents.
     */
    public static void validate(BiomePaletteDocument document) {
        Objects.requireNonNull(document, "biome palette document");
        validateComponents(
            document.schemaVersion(),
            document.surfacePalettes(),
            document.surfaceVariants(),
            document.zones()
        );
    }

    /**
     * Only schema version 1 is accepted, and both the palette and variant lists must be non-empty,
     * while an empty zone list fails later at the coverage check.
     */
    static void validateComponents(
        int schemaVersion,
        List<BiomePaletteDocument.SurfaceMaterialPalette> surfacePalettes,
        List<BiomePaletteDocument.SurfaceVariant> surfaceVariants,
        List<BiomePaletteDocument.ZonePalette> zones
    ) {
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("unsupported biome-palette schema version " + schemaVersion);
        }
        Objects.requireNonNull(surfacePalettes, "surface palettes");
        Objects.requireNonNull(surfaceVariants, "surface variants");
        Objects.requireNonNull(zones, "zone palettes");
        if (surfacePalettes.isEmpty()) {
            throw new IllegalArgumentException("surface palettes cannot be empty");
        }
        if (surfaceVariants.isEmpty()) {
            throw new IllegalArgumentException("surface variants cannot be empty");
        }

        // Order matters: the graph check must finish before any zone is validated, because
        // resolvePalette recurses through includes without its own cycle detection, and
        // indexVariants needs the palette index to check references.
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettesById = indexPalettes(surfacePalettes);
        validatePaletteGraph(palettesById);
        Map<String, BiomePaletteDocument.SurfaceVariant> variantsById = indexVariants(surfaceVariants, palettesById);
        Map<MacroZone, BiomePaletteDocument.ZonePalette> zonesById = indexZones(zones);

        // Equality fails if a progression zone has no palette or a palette names a zone outside
        // progressionOrder; duplicates were already rejected by indexZones, and the message lists
        // only the missing zones.
        Set<MacroZone> expectedZones = Set.copyOf(MacroZone.progressionOrder());
        if (!zonesById.keySet().equals(expectedZones)) {
            Set<MacroZone> missing = new HashSet<>(expectedZones);
            missing.removeAll(zonesById.keySet());
            throw new IllegalArgumentException(
                "zone palettes must cover every macro zone exactly once; missing " + missing
            );
        }

        // Accumulators shared by every validateZone call: referenced variant ids, palette ids
        // reached during resolution, and resolved material maps keyed by palette id.
        Set<String> referencedVariants = new HashSet<>();
        Set<String> reachablePalettes = new HashSet<>();
        Map<String, Map<String, Integer>> resolvedPaletteCache = new HashMap<>();
        // Every lookup here returns a palette because the coverage check above matched the key set
        // to this order.
        for (MacroZone zone : MacroZone.progressionOrder()) {
            BiomePaletteDocument.ZonePalette palette = zonesById.get(zone);
            validateZone(
                palette,
                variantsById,
                palettesById,
                referencedVariants,
                reachablePalettes,
                resolvedPaletteCache
            );
        }

        // validateZone rejects a variant listed twice, so this check makes each indexed variant
        // listed by exactly one zone.
        if (!referencedVariants.equals(variantsById.keySet())) {
            Set<String> orphaned = new HashSet<>(variantsById.keySet());
            orphaned.removeAll(referencedVariants);
            throw new IllegalArgumentException("surface variants must be referenced exactly once; orphaned " + orphaned);
        }
        // A palette counts as reachable if a variant names it directly or it is included, at any
        // depth, by such a palette.
        if (!reachablePalettes.equals(palettesById.keySet())) {
            Set<String> orphaned = new HashSet<>(palettesById.keySet());
            orphaned.removeAll(reachablePalettes);
            throw new IllegalArgumentException("surface palettes must be reachable from a variant; orphaned " + orphaned);
        }
    }

    /**
     * Builds the id index and checks each palette alone: id free of explosive fragments, unique
     * id, at least one include or material, unique include ids, unique direct block ids, and each
     * weight in 1..100. Include targets are not looked up here; validatePaletteGraph checks them.
     */
    private static Map<String, BiomePaletteDocument.SurfaceMaterialPalette> indexPalettes(
        List<BiomePaletteDocument.SurfaceMaterialPalette> palettes
    ) {
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> result = new LinkedHashMap<>();
        for (BiomePaletteDocument.SurfaceMaterialPalette palette : palettes) {
            Objects.requireNonNull(palette, "surface palette");
            requireNonExplosiveId(palette.id(), "surface palette id");
            // putIfAbsent returns the earlier entry on a repeated id, so the first palette stays
            // indexed and the second triggers the error.
            if (result.putIfAbsent(palette.id(), palette) != null) {
                throw new IllegalArgumentException("duplicate surface palette " + palette.id());
            }
            // A palette may consist only of includes, only of materials, or both, but not neither.
            if (palette.includes().isEmpty() && palette.materials().isEmpty()) {
                throw new IllegalArgumentException(
                    "surface palette " + palette.id() + " must contain materials or includes"
                );
            }
            Set<String> includes = new HashSet<>();
            for (String included : palette.includes()) {
                requireNonExplosiveId(included, "included surface palette");
                if (!includes.add(included)) {
                    throw new IllegalArgumentException(
                        "duplicate included surface palette " + included + " in " + palette.id()
                    );
                }
            }
            Set<String> directMaterials = new HashSet<>();
            for (BiomePaletteDocument.WeightedMaterial material : palette.materials()) {
                Objects.requireNonNull(material, "surface material");
                requireNonExplosiveId(material.blockId(), "surface material block id");
                // Per-material bound only; whether weights add up to 100 is checked after
                // resolution, when included materials are merged in.
                if (material.weight() <= 0 || material.weight() > NORMALIZED_WEIGHT_TOTAL) {
                    throw new IllegalArgumentException(
                        "surface material weight must be between 1 and " + NORMALIZED_WEIGHT_TOTAL
                            + " for " + material.blockId()
                    );
                }
                if (!directMaterials.add(material.blockId())) {
                    throw new IllegalArgumentException(
                        "duplicate surface material " + material.blockId() + " in " + palette.id()
                    );
                }
            }
        }
        // Map.copyOf returns an immutable map whose iteration order is unspecified, so the
        // insertion order kept by the LinkedHashMap does not carry over.
        return Map.copyOf(result);
    }

    /**
     * For each variant, the biome id must be in OWN_NAMESPACE with a path starting with the zone's
     * serialized name and a slash. For example, a zone serializing as "desert" requires
     * "b7_settlements:desert/..." The selection weight must be 1..100 and the named palette must
     * exist.
     */
    private static Map<String, BiomePaletteDocument.SurfaceVariant> indexVariants(
        List<BiomePaletteDocument.SurfaceVariant> variants,
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettesById
    ) {
        Map<String, BiomePaletteDocument.SurfaceVariant> result = new LinkedHashMap<>();
        for (BiomePaletteDocument.SurfaceVariant variant : variants) {
            Objects.requireNonNull(variant, "surface variant");
            requireNonExplosiveId(variant.biomeId(), "surface biome id");
            AssetIds.ParsedAssetId parsed = AssetIds.parse(variant.biomeId());
            if (!parsed.namespace().equals(OWN_NAMESPACE)) {
                throw new IllegalArgumentException(
                    "unknown Vanilla/foreign surface biome leak " + variant.biomeId()
                );
            }
            String expectedPrefix = variant.zone().serializedName() + "/";
            if (!parsed.path().startsWith(expectedPrefix)) {
                throw new IllegalArgumentException(
                    "surface biome " + variant.biomeId() + " must live below "
                        + OWN_NAMESPACE + ":" + expectedPrefix
                );
            }
            if (variant.selectionWeight() <= 0 || variant.selectionWeight() > NORMALIZED_WEIGHT_TOTAL) {
                throw new IllegalArgumentException(
                    "surface variant selection weight must be between 1 and " + NORMALIZED_WEIGHT_TOTAL
                        + " for " + variant.biomeId()
                );
            }
            if (!palettesById.containsKey(variant.surfacePalette())) {
                throw new IllegalArgumentException(
                    "unknown surface palette reference " + variant.surfacePalette()
                        + " from " + variant.biomeId()
                );
            }
            // The duplicate check runs after the other checks, so a repeated id that also breaks
            // an earlier rule reports that earlier rule instead.
            if (result.putIfAbsent(variant.biomeId(), variant) != null) {
                throw new IllegalArgumentException("duplicate surface variant " + variant.biomeId());
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Keys by macro zone in an EnumMap and rejects a second palette for the same zone; the
     * returned map is the mutable EnumMap itself.
     */
    private static Map<MacroZone, BiomePaletteDocument.ZonePalette> indexZones(
        List<BiomePaletteDocument.ZonePalette> zones
    ) {
        Map<MacroZone, BiomePaletteDocument.ZonePalette> result = new EnumMap<>(MacroZone.class);
        for (BiomePaletteDocument.ZonePalette palette : zones) {
            Objects.requireNonNull(palette, "zone palette");
            if (result.putIfAbsent(palette.zone(), palette) != null) {
                throw new IllegalArgumentException("duplicate macro zone " + palette.zone().serializedName());
            }
        }
        return result;
    }

    /**
     * Depth-first search over include edges starting from every palette, including ones no variant
     * uses. The shared visits map means each palette's includes are expanded at most once across
     * all starting points.
     */
    private static void validatePaletteGraph(
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettesById
    ) {
        Map<String, Visit> visits = new HashMap<>();
        ArrayDeque<String> path = new ArrayDeque<>();
        for (String id : palettesById.keySet()) {
            visitPalette(id, palettesById, visits, path);
        }
    }

    private static void visitPalette(
        String id,
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettesById,
        Map<String, Visit> visits,
        ArrayDeque<String> path
    ) {
        // COMPLETE means this palette's includes were already fully explored without a cycle.
        // ACTIVE means it is on the current path, so reaching it again closes a loop. For example,
        // with A including B and B including A, the search visits A, then B, then finds A active
        // and reports [A, B, A].
        Visit visit = visits.get(id);
        if (visit == Visit.COMPLETE) {
            return;
        }
        if (visit == Visit.ACTIVE) {
            List<String> cycle = new ArrayList<>(path);
            cycle.add(id);
            throw new IllegalArgumentException("cyclic surface palette reference " + cycle);
        }
        // Catches a starting id that is not indexed; included ids are checked before recursion.
        BiomePaletteDocument.SurfaceMaterialPalette palette = palettesById.get(id);
        if (palette == null) {
            throw new IllegalArgumentException("unknown surface palette reference " + id);
        }
        // Marking before recursing is what catches a palette that includes itself, reported as [A,
        // A].
        visits.put(id, Visit.ACTIVE);
        path.addLast(id);
        for (String included : palette.includes()) {
            if (!palettesById.containsKey(included)) {
                throw new IllegalArgumentException(
                    "unknown surface palette reference " + included + " from " + id
                );
            }
            visitPalette(included, palettesById, visits, path);
        }
        // Popping and marking complete only after every include returns keeps the path equal to
        // the current chain for cycle messages.
        path.removeLast();
        visits.put(id, Visit.COMPLETE);
    }

    /**
     * Checks one zone: its tag must be the zone's surface tag, and it needs at least two unique
     * variants that all belong to this zone and appear in no other zone. Selection weights must
     * total 100, exactly one variant must be open lowland and be the city-preferred one, and the
     * atmosphere must be valid.
     */
    private static void validateZone(
        BiomePaletteDocument.ZonePalette zone,
        Map<String, BiomePaletteDocument.SurfaceVariant> variantsById,
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettesById,
        Set<String> referencedVariants,
        Set<String> reachablePalettes,
        Map<String, Map<String, Integer>> resolvedPaletteCache
    ) {
        if (!zone.biomeTag().equals(BiomePaletteTagNames.surfaceTag(zone.zone()))) {
            throw new IllegalArgumentException(
                "zone biome tag must be " + BiomePaletteTagNames.surfaceTag(zone.zone())
            );
        }
        if (zone.surfaceVariants().size() < 2) {
            throw new IllegalArgumentException(
                "macro zone " + zone.zone().serializedName()
                    + " must define at least two surface variants"
            );
        }

        // Per-zone state: the local set rejects repeats within this zone, the running weight sum
        // is compared to 100 after the loop, and the open-lowland count must end at exactly one.
        Set<String> localVariants = new HashSet<>();
        int selectionWeight = 0;
        int openLowlands = 0;
        for (String variantId : zone.surfaceVariants()) {
            if (!localVariants.add(variantId)) {
                throw new IllegalArgumentException(
                    "duplicate surface variant reference " + variantId
                        + " in " + zone.zone().serializedName()
                );
            }
            BiomePaletteDocument.SurfaceVariant variant = variantsById.get(variantId);
            if (variant == null) {
                throw new IllegalArgumentException(
                    "unknown surface variant reference " + variantId
                        + " in " + zone.zone().serializedName()
                );
            }
            // The zone a variant declares must match the zone palette listing it, so a variant
            // cannot be borrowed across zones.
            if (variant.zone() != zone.zone()) {
                throw new IllegalArgumentException(
                    "surface variant " + variantId + " belongs to "
                        + variant.zone().serializedName()
                        + " instead of "
                        + zone.zone().serializedName()
                );
            }
            // The global set spans all zones, so the second zone to list a variant fails here.
            if (!referencedVariants.add(variantId)) {
                throw new IllegalArgumentException(
                    "surface variant " + variantId + " is referenced by more than one zone"
                );
            }
            // addExact throws ArithmeticException on int overflow rather than wrapping into a
            // value that could pass the total check.
            selectionWeight = Math.addExact(selectionWeight, variant.selectionWeight());
            if (variant.openLowland()) {
                openLowlands++;
            }

            // Palettes shared by several variants are resolved once through the cache, but
            // validateResolvedPalette still runs per variant because the desert rules depend on
            // the variant's zone.
            Map<String, Integer> materials = resolvePalette(
                variant.surfacePalette(),
                palettesById,
                resolvedPaletteCache,
                reachablePalettes
            );
            validateResolvedPalette(variant, materials);
        }

        // For example, weights 60 and 40 pass, while 60 and 50 fail with "got 110".
        if (selectionWeight != NORMALIZED_WEIGHT_TOTAL) {
            throw new IllegalArgumentException(
                "surface variant selection weights for " + zone.zone().serializedName()
                    + " must total " + NORMALIZED_WEIGHT_TOTAL + ", got " + selectionWeight
            );
        }
        if (openLowlands != 1) {
            throw new IllegalArgumentException(
                "macro zone " + zone.zone().serializedName()
                    + " must define exactly one open-lowland variant"
            );
        }
        // The preferred id must be listed in this zone; combined with the open-lowland count of
        // one, the next check pins it to that single open-lowland variant.
        if (!localVariants.contains(zone.cityPreferredVariant())) {
            throw new IllegalArgumentException(
                "city-preferred variant must be a member of " + zone.zone().serializedName()
            );
        }
        BiomePaletteDocument.SurfaceVariant preferred = variantsById.get(zone.cityPreferredVariant());
        if (preferred == null || !preferred.openLowland()) {
            throw new IllegalArgumentException(
                "city-preferred variant must be the open-lowland variant for "
                    + zone.zone().serializedName()
            );
        }
        validateAtmosphere(zone.zone(), zone.atmosphere());
    }

    /**
     * Flattens a palette into a block-to-weight map. Included palettes are merged depth-first in
     * listed order, then the palette's own materials. A block appearing twice is rejected rather
     * than summed. For example, P including Q {sand: 60} with its own gravel 40 resolves to {sand:
     * 60, gravel: 40}, but P also listing sand directly fails.
     */
    private static Map<String, Integer> resolvePalette(
        String id,
        Map<String, BiomePaletteDocument.SurfaceMaterialPalette> palettesById,
        Map<String, Map<String, Integer>> cache,
        Set<String> reachable
    ) {
        // Recorded before the cache lookup so a palette reached only through cache hits still
        // counts as reachable.
        reachable.add(id);
        Map<String, Integer> cached = cache.get(id);
        if (cached != null) {
            return cached;
        }
        BiomePaletteDocument.SurfaceMaterialPalette palette = palettesById.get(id);
        if (palette == null) {
            throw new IllegalArgumentException("unknown surface palette reference " + id);
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String included : palette.includes()) {
            reachable.add(included);
            for (Map.Entry<String, Integer> material
                : resolvePalette(included, palettesById, cache, reachable).entrySet()) {
                if (result.putIfAbsent(material.getKey(), material.getValue()) != null) {
                    throw new IllegalArgumentException(
                        "duplicate resolved surface material " + material.getKey() + " in " + id
                    );
                }
            }
        }
        for (BiomePaletteDocument.WeightedMaterial material : palette.materials()) {
            if (result.putIfAbsent(material.blockId(), material.weight()) != null) {
                throw new IllegalArgumentException(
                    "duplicate resolved surface material " + material.blockId() + " in " + id
                );
            }
        }
        // The cached map is immutable, so one resolution can be handed to many variants without
        // copying.
        Map<String, Integer> resolved = Map.copyOf(result);
        cache.put(id, resolved);
        return resolved;
    }

    /**
     * The resolved map must be non-empty and its weights must total exactly 100; for example,
     * {sand: 60, gravel: 40} passes. Desert variants also get the pale-material rules.
     */
    private static void validateResolvedPalette(
        BiomePaletteDocument.SurfaceVariant variant,
        Map<String, Integer> materials
    ) {
        if (materials.isEmpty()) {
            throw new IllegalArgumentException("resolved surface palette is empty for " + variant.biomeId());
        }
        int total = 0;
        for (int weight : materials.values()) {
            total = Math.addExact(total, weight);
        }
        if (total != NORMALIZED_WEIGHT_TOTAL) {
            throw new IllegalArgumentException(
                "resolved surface material weights for " + variant.biomeId()
                    + " must total " + NORMALIZED_WEIGHT_TOTAL + ", got " + total
            );
        }
        if (variant.zone() == MacroZone.DESERT) {
            validateDesertMaterials(variant, materials);
        }
    }

    /**
     * Desert variants may not use any block whose compacted path contains a forbidden fragment;
     * the namespace is ignored. They must also list both sand and sandstone with a combined weight
     * of at least 75. For example, 50 sand plus 30 sandstone gives 80 and passes, while 40 plus 30
     * gives 70 and fails.
     */
    private static void validateDesertMaterials(
        BiomePaletteDocument.SurfaceVariant variant,
        Map<String, Integer> materials
    ) {
        for (String blockId : materials.keySet()) {
            String compactPath = compactPath(blockId);
            for (String forbidden : FORBIDDEN_DESERT_FRAGMENTS) {
                if (compactPath.contains(forbidden)) {
                    throw new IllegalArgumentException(
                        "DESERT surface material is not vanilla-pale: " + blockId
                    );
                }
            }
        }
        // Looked up by these exact string keys, so the material ids must be written in exactly
        // this form to be found.
        Integer sand = materials.get("minecraft:sand");
        Integer sandstone = materials.get("minecraft:sandstone");
        if (sand == null || sandstone == null) {
            throw new IllegalArgumentException(
                "DESERT surface palette for " + variant.biomeId()
                    + " must contain minecraft:sand and minecraft:sandstone"
            );
        }
        int paleDominance = Math.addExact(sand, sandstone);
        if (paleDominance < MINIMUM_DESERT_SAND_SANDSTONE_WEIGHT) {
            throw new IllegalArgumentException(
                "DESERT surface palette for " + variant.biomeId()
                    + " must be dominated by minecraft:sand/minecraft:sandstone (at least "
                    + MINIMUM_DESERT_SAND_SANDSTONE_WEIGHT + " of "
                    + NORMALIZED_WEIGHT_TOTAL + "), got " + paleDominance
            );
        }
    }

    /**
     * Requires the zone colour to come from the fixed tool-tier source at the zone's own tier, and
     * haze and particle densities to lie in [0, 1]. The particle profile must be the one fixed for
     * the zone, with zero density for NONE and positive density otherwise.
     */
    private static void validateAtmosphere(
        MacroZone zone,
        BiomePaletteDocument.Atmosphere atmosphere
    ) {
        Objects.requireNonNull(atmosphere, "zone atmosphere");
        if (!atmosphere.zoneColor().source().equals("b7_core:tool_tier")) {
            throw new IllegalArgumentException("zone color source must be b7_core:tool_tier");
        }
        if (atmosphere.zoneColor().tier() != zone.tier()) {
            throw new IllegalArgumentException(
                "zone color tier must match macro-zone tier " + zone.tier()
            );
        }
        // isFinite is needed because NaN fails both the < 0.0 and > 1.0 comparisons and would
        // otherwise pass the range test.
        if (!Double.isFinite(atmosphere.hazeDensity())
            || atmosphere.hazeDensity() < 0.0
            || atmosphere.hazeDensity() > 1.0) {
            throw new IllegalArgumentException("haze density must be finite and between 0 and 1");
        }
        if (!Double.isFinite(atmosphere.particleDensity())
            || atmosphere.particleDensity() < 0.0
            || atmosphere.particleDensity() > 1.0) {
            throw new IllegalArgumentException("particle density must be finite and between 0 and 1");
        }

        // A switch expression over an enum with no default must cover every constant, so a new
        // MacroZone constant will not compile until it is given a profile here.
        BiomePaletteDocument.ParticleProfile expectedProfile = switch (zone) {
            case START_FOREST -> BiomePaletteDocument.ParticleProfile.NONE;
            case BURNT_FOREST -> BiomePaletteDocument.ParticleProfile.ASH;
            case DESERT -> BiomePaletteDocument.ParticleProfile.DUST;
            case SNOW -> BiomePaletteDocument.ParticleProfile.SNOW;
            case RADIOACTIVE -> BiomePaletteDocument.ParticleProfile.FALLOUT;
        };
        if (atmosphere.particleProfile() != expectedProfile) {
            throw new IllegalArgumentException(
                "particle profile for " + zone.serializedName() + " must be "
                    + expectedProfile.serializedName()
            );
        }
        // Together with the range check, NONE allows exactly 0.0 and every other profile requires
        // a density in (0, 1].
        if (expectedProfile == BiomePaletteDocument.ParticleProfile.NONE
            && atmosphere.particleDensity() != 0.0) {
            throw new IllegalArgumentException("NONE particle profile must have zero particle density");
        }
        if (expectedProfile != BiomePaletteDocument.ParticleProfile.NONE
            && atmosphere.particleDensity() <= 0.0) {
            throw new IllegalArgumentException(
                expectedProfile.serializedName() + " particle profile must have positive particle density"
            );
        }
    }

    /**
     * Rejects null or blank input before parsing, then requires the parsed canonical form to equal
     * the input exactly; returns the value so callers can assign it in one step.
     */
    static String requireCanonicalResourceId(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must be a canonical namespaced resource id");
        }
        AssetIds.ParsedAssetId parsed = AssetIds.parse(value);
        if (!parsed.canonical().equals(value)) {
            throw new IllegalArgumentException(field + " must be canonical and namespaced: " + value);
        }
        return value;
    }

    static String requireRgb(String value, String field) {
        if (value == null || !RGB.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " must use canonical #RRGGBB form");
        }
        return value;
    }

    /**
     * Compacts the path and tests each explosive fragment as a substring; only the path is
     * examined, not the namespace.
     */
    static void requireNonExplosiveId(String id, String field) {
        String compact = compactPath(id);
        for (String fragment : EXPLOSIVE_FRAGMENTS) {
            if (compact.contains(fragment)) {
                throw new IllegalArgumentException(field + " contains forbidden explosive id " + id);
            }
        }
    }

    /**
     * Keeps only ASCII lowercase letters and digits from the id path, dropping separators such as
     * '_', '/' and '.'. For example, "red_sand/stone" becomes "redsandstone", so fragments split
     * by separators still match.
     */
    private static String compactPath(String id) {
        String path = AssetIds.parse(id).path();
        StringBuilder compact = new StringBuilder(path.length());
        for (int index = 0; index < path.length(); index++) {
            char character = path.charAt(index);
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')) {
                compact.append(character);
            }
        }
        return compact.toString();
    }

    /**
     * Depth-first search state; a palette absent from the visits map is unvisited, ACTIVE is on
     * the current include path, and COMPLETE is fully explored.
     */
    private enum Visit {
        ACTIVE,
        COMPLETE
    }
}
