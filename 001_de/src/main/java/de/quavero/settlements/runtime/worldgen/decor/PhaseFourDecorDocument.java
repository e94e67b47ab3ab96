/*
 * Holds the parsed static decor contract and checks it in one pass before use. validated()
 * confirms the schema version and that both palette lists match the PhaseThreeBiomeProfile count.
 * It then runs each list through validatePaletteSet with one shared entry-id set, checking
 * canonical identifiers, fixed density budgets, bounded entry limits and namespace ownership. Any
 * violation throws IllegalArgumentException; on success the same instance is returned, so the call
 * can be chained after parsing.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeBiomeProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Strictly validated worldgen/phase_four_static_decor.json contract. */
public record PhaseFourDecorDocument(int schemaVersion, List<Palette> palettes, List<Palette> roadsidePalettes) {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Each palette must declare exactly this attempt count, and the planner also uses it as the
     * exclusive upper bound for slot numbers.
     */
    public static final int ATTEMPTS_PER_CHUNK = 2;
    public static final int MAX_PLACEMENTS_PER_CHUNK = 1;

    public record Palette(String biomeId, int attemptsPerChunk, int maxPlacementsPerChunk, List<Entry> entries) {}
    public record Entry(
        String id, String blockId, int weight, int maxPerChunk, String optionalMod,
        boolean horizontalFacing, int footprintRadius, int maxSlope, int minimumGeneratorVersion) {
        /**
         * A minimum of zero admits every generator version; otherwise the caller's version must
         * reach it, so a minimum of 6 rejects version 4 and accepts 6 or 8.
         */
        public boolean supportsGenerator(int generatorVersion) {
            return this.minimumGeneratorVersion == 0 || generatorVersion >= this.minimumGeneratorVersion;
        }
    }

    public PhaseFourDecorDocument validated() {
        if (this.schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported Phase-4 decor schema " + this.schemaVersion);
        }
        if (this.palettes == null || this.palettes.size() != PhaseThreeBiomeProfile.values().length
            || this.roadsidePalettes == null || this.roadsidePalettes.size() != PhaseThreeBiomeProfile.values().length) {
            throw new IllegalArgumentException(
                "Phase-4 decor requires ten natural and ten roadside biome palettes");
        }
        Set<String> expected = new HashSet<>();
        for (PhaseThreeBiomeProfile profile : PhaseThreeBiomeProfile.values()) {
            expected.add(profile.biomeId().toString());
        }
        // Shared by both palette sets, so an entry id used in a natural palette cannot appear
        // again in a roadside one.
        Set<String> entryIds = new HashSet<>();
        validatePaletteSet(this.palettes, expected, entryIds, "natural");
        validatePaletteSet(this.roadsidePalettes, expected, entryIds, "roadside");
        return this;
    }

    private static void validatePaletteSet(
        List<Palette> source, Set<String> expected, Set<String> entryIds, String context) {
        Set<String> actual = new HashSet<>();
        for (Palette palette : source) {
            Objects.requireNonNull(palette, "decor palette");
            requireCanonicalId(palette.biomeId, "biome_id");
            if (!actual.add(palette.biomeId)) {
                throw new IllegalArgumentException("duplicate decor biome " + palette.biomeId);
            }
            // Density is pinned to the class constants rather than bounded, and a palette needs
            // between 1 and 16 entries; the planner relies on a non-empty list to form a positive
            // total weight.
            if (palette.attemptsPerChunk != ATTEMPTS_PER_CHUNK
                || palette.maxPlacementsPerChunk != MAX_PLACEMENTS_PER_CHUNK
                || palette.entries == null || palette.entries.isEmpty() || palette.entries.size() > 16) {
                throw new IllegalArgumentException("unsafe decor density for " + palette.biomeId);
            }
            for (Entry entry : palette.entries) {
                Objects.requireNonNull(entry, "decor entry");
                requireSegment(entry.id, "entry id");
                if (!entryIds.add(entry.id)) {
                    throw new IllegalArgumentException("duplicate decor entry " + entry.id);
                }
                requireCanonicalId(entry.blockId, "block_id");
                rejectExplosive(entry.blockId);
                // With at most 16 entries of weight up to 10,000, a palette's total weight stays
                // at or below 160,000, which the planner's int sum holds without overflow.
                if (entry.weight < 1 || entry.weight > 10_000
                    || entry.maxPerChunk < 1 || entry.maxPerChunk > 4
                    || entry.footprintRadius < 0 || entry.footprintRadius > 2
                    || entry.maxSlope < 0 || entry.maxSlope > 4
                    || entry.minimumGeneratorVersion != 0
                        && entry.minimumGeneratorVersion != 4
                        && entry.minimumGeneratorVersion != 6
                        && entry.minimumGeneratorVersion != 8) {
                    throw new IllegalArgumentException("unsafe decor limits for " + entry.id);
                }
                // A non-blank optional_mod must equal the block's namespace, so othermod:lantern
                // requires optional_mod othermod; a missing or blank one restricts the block to
                // the b7_settlements namespace.
                if (entry.optionalMod != null && !entry.optionalMod.isBlank()) {
                    requireSegment(entry.optionalMod, "optional_mod");
                    String namespace = Identifier.parse(entry.blockId).getNamespace();
                    if (!namespace.equals(entry.optionalMod)) {
                        throw new IllegalArgumentException("optional mod does not own " + entry.blockId);
                    }
                } else if (!Identifier.parse(entry.blockId).getNamespace().equals("b7_settlements")) {
                    throw new IllegalArgumentException("foreign decor must be explicitly optional: " + entry.blockId);
                }
            }
        }
        // Runs after the loop: with duplicates already rejected, equality means each profile biome
        // appears exactly once and no unknown biome is present.
        if (!actual.equals(expected)) {
            throw new IllegalArgumentException(context + " decor biome set differs from the frozen ten-biome set");
        }
    }

    private static void rejectExplosive(String value) {
        // Only the path is scanned, by plain substring match, so a path such as tnt_crate is
        // rejected whatever its namespace.
        String path = Identifier.parse(value).getPath();
        for (String token : List.of("tnt", "bomb", "mine", "explosive", "grenade", "dynamite")) {
            if (path.contains(token)) {
                throw new IllegalArgumentException("explosive decor is forbidden: " + value);
            }
        }
    }
    private static void requireCanonicalId(String value, String field) {
        // The parse-and-print round trip rejects non-canonical spellings: a bare path like stone
        // is read with the default minecraft namespace and prints differently, so it fails.
        if (value == null || !Identifier.parse(value).toString().equals(value)) {
            throw new IllegalArgumentException(field + " must be canonical: " + value);
        }
    }
    private static void requireSegment(String value, String field) {
        // Accepts one non-empty run of lowercase letters, digits, dots, underscores and hyphens,
        // with no colon or slash.
        if (value == null || !value.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException(field + " is invalid: " + value);
        }
    }
}
