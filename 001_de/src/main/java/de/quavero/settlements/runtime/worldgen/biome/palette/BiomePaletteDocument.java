/*
 * Immutable, canonicalized model of the biome palette JSON, built on Mojang codecs. Decoding goes
 * from JSON to the private Decoded record, a field-for-field codec, and then into this record. The
 * constructor copies and sorts every list, checks ids through BiomePaletteValidator and then runs
 * validateComponents; the codec turns any resulting exception into a DataResult error. Encoding
 * runs BiomePaletteValidator.validate first and writes through Decoded. Because lists are sorted
 * at construction, documents with the same content in a different input order encode with the same
 * element order. Each nested record normalizes its own fields.
 */
package de.quavero.settlements.runtime.worldgen.biome.palette;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Canonical data-driven palette document for surface material palettes, surface variants and
 * per-zone palettes.
 */
public record BiomePaletteDocument(
        int schemaVersion,
        List<SurfaceMaterialPalette> surfacePalettes,
        List<SurfaceVariant> surfaceVariants,
        List<ZonePalette> zones) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * flatXmap catches only IllegalArgumentException and NullPointerException from construction or
     * validation and returns them as DataResult errors. Codec callers therefore see error results
     * rather than thrown exceptions, and a message-less exception gets fallback text.
     */
    public static final Codec<BiomePaletteDocument> CODEC =
            Decoded.CODEC.flatXmap(
                    decoded -> {
                        try {
                            return DataResult.success(decoded.toDocument());
                        } catch (IllegalArgumentException | NullPointerException exception) {
                            return DataResult.error(() ->
                                    Objects.requireNonNullElse(exception.getMessage(), "invalid biome palette"));
                        }
                    },
                    document -> {
                        try {
                            // The encode direction validates the whole document again, so an
                            // invalid document fails encoding as a DataResult error.
                            BiomePaletteValidator.validate(document);
                            return DataResult.success(Decoded.from(document));
                        } catch (IllegalArgumentException | NullPointerException exception) {
                            return DataResult.error(() ->
                                    Objects.requireNonNullElse(exception.getMessage(), "invalid biome palette"));
                        }
                    });

    /**
     * Lists are canonicalized before validateComponents, so the validator sees sorted, null-free,
     * unmodifiable copies.
     */
    public BiomePaletteDocument {
        surfacePalettes = canonicalSurfacePalettes(surfacePalettes);
        surfaceVariants = canonicalSurfaceVariants(surfaceVariants);
        zones = canonicalZones(zones);
        BiomePaletteValidator.validateComponents(
                schemaVersion, surfacePalettes, surfaceVariants, zones);
    }

    /**
     * Null input is rejected up front. JSON syntax errors from the parser and codec errors raised
     * by getOrThrow are both runtime exceptions, and both are rewrapped as
     * IllegalArgumentException with the original as the cause.
     */
    public static BiomePaletteDocument decode(String json) {
        if (json == null) {
            throw new IllegalArgumentException("biome palette JSON is required");
        }
        try {
            return CODEC.parse((DynamicOps<JsonElement>) JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                    "invalid biome palette JSON: "
                            + Objects.requireNonNullElse(exception.getMessage(), "codec failure"),
                    exception);
        }
    }

    /**
     * Validating first means an invalid document throws the validator's own exception instead of a
     * codec error from getOrThrow.
     */
    public byte[] canonicalBytes() {
        BiomePaletteValidator.validate(this);
        JsonElement encoded = CODEC.encodeStart((DynamicOps<JsonElement>) JsonOps.INSTANCE, this).getOrThrow();
        return DtcJson.toJsonBytes(encoded);
    }

    /**
     * Decodes exactly the bytes from canonicalBytes as UTF-8, so the same validation and ordering
     * apply.
     */
    public String canonicalJson() {
        return new String(canonicalBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Linear search by enum identity. Zones are sorted by progression index, and the stable sort
     * keeps input order among ties, so duplicates resolve to the one given first. A zone with no
     * palette throws.
     */
    public ZonePalette zone(MacroZone zone) {
        return zones.stream()
                .filter(candidate -> candidate.zone() == zone)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "missing biome palette for " + zone.serializedName()));
    }

    /**
     * Natural String order on id, e.g. ids "b:x" and "a:y" come out as "a:y" then "b:x".
     */
    private static List<SurfaceMaterialPalette> canonicalSurfacePalettes(List<SurfaceMaterialPalette> values) {
        return requireElements(values, "surface palettes").stream()
                .sorted(Comparator.comparing(SurfaceMaterialPalette::id))
                .toList();
    }

    private static List<SurfaceVariant> canonicalSurfaceVariants(List<SurfaceVariant> values) {
        // Ordered by zone progression index, then by biome id, so variants of the same zone sit
        // together in id order.
        return requireElements(values, "surface variants").stream()
                .sorted(Comparator.comparingInt((SurfaceVariant value) -> value.zone().progressionIndex())
                        .thenComparing(SurfaceVariant::biomeId))
                .toList();
    }

    private static List<ZonePalette> canonicalZones(List<ZonePalette> values) {
        return requireElements(values, "zone palettes").stream()
                .sorted(Comparator.comparingInt(value -> value.zone().progressionIndex()))
                .toList();
    }

    /**
     * A null list gives IllegalArgumentException and a null element gives a NullPointerException
     * with a field message; both are caught by CODEC. Checking elements first keeps List.copyOf
     * from failing with a message-less NullPointerException.
     */
    private static <T> List<T> requireElements(List<T> values, String field) {
        if (values == null) throw new IllegalArgumentException(field + " are required");
        values.forEach(value -> Objects.requireNonNull(value, field + " cannot contain null"));
        return List.copyOf(values);
    }

    /** Reusable named weighted material distribution. */
    public record SurfaceMaterialPalette(
            String id,
            List<String> includes,
            List<WeightedMaterial> materials) {
        /**
         * includes is optional and defaults to an empty list, so the JSON may omit it.
         */
        public static final Codec<SurfaceMaterialPalette> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("id").forGetter(SurfaceMaterialPalette::id),
                        Codec.STRING.listOf().optionalFieldOf("includes", List.of())
                                .forGetter(SurfaceMaterialPalette::includes),
                        WeightedMaterial.CODEC.listOf().fieldOf("materials")
                                .forGetter(SurfaceMaterialPalette::materials))
                        .apply(instance, SurfaceMaterialPalette::new));

        /**
         * Included ids are validated and sorted, and materials are sorted by block id; weights are
         * not range-checked here.
         */
        public SurfaceMaterialPalette {
            id = BiomePaletteValidator.requireCanonicalResourceId(id, "surface palette id");
            includes = canonicalIds(includes, "included surface palette");
            materials = requireElements(materials, "surface materials").stream()
                    .sorted(Comparator.comparing(WeightedMaterial::blockId))
                    .toList();
        }
    }

    /**
     * The JSON key "block" maps to blockId. weight accepts any int at this level.
     */
    public record WeightedMaterial(String blockId, int weight) {
        public static final Codec<WeightedMaterial> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("block").forGetter(WeightedMaterial::blockId),
                        Codec.INT.fieldOf("weight").forGetter(WeightedMaterial::weight))
                        .apply(instance, WeightedMaterial::new));

        public WeightedMaterial {
            blockId = BiomePaletteValidator.requireCanonicalResourceId(
                    blockId, "surface material block id");
        }
    }

    /** One selectable surface variant within one macro zone. */
    public record SurfaceVariant(
            String biomeId,
            MacroZone zone,
            String surfacePalette,
            int selectionWeight,
            boolean openLowland) {
        /**
         * open_lowland is optional and decodes as false when absent.
         */
        public static final Codec<SurfaceVariant> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("biome").forGetter(SurfaceVariant::biomeId),
                        MacroZone.CODEC.fieldOf("zone").forGetter(SurfaceVariant::zone),
                        Codec.STRING.fieldOf("surface_palette").forGetter(SurfaceVariant::surfacePalette),
                        Codec.INT.fieldOf("selection_weight").forGetter(SurfaceVariant::selectionWeight),
                        Codec.BOOL.optionalFieldOf("open_lowland", false)
                                .forGetter(SurfaceVariant::openLowland))
                        .apply(instance, SurfaceVariant::new));

        /**
         * selectionWeight is not checked here; only the ids and the zone are normalized or
         * required.
         */
        public SurfaceVariant {
            biomeId = BiomePaletteValidator.requireCanonicalResourceId(biomeId, "surface biome id");
            zone = Objects.requireNonNull(zone, "surface variant zone");
            surfacePalette = BiomePaletteValidator.requireCanonicalResourceId(
                    surfacePalette, "surface palette reference");
        }
    }

    /** Per-zone surface variant, city-preferred variant and atmosphere references. */
    public record ZonePalette(
            MacroZone zone,
            String biomeTag,
            List<String> surfaceVariants,
            String cityPreferredVariant,
            Atmosphere atmosphere) {
        public static final Codec<ZonePalette> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        MacroZone.CODEC.fieldOf("zone").forGetter(ZonePalette::zone),
                        Codec.STRING.fieldOf("biome_tag").forGetter(ZonePalette::biomeTag),
                        Codec.STRING.listOf().fieldOf("surface_variants")
                                .forGetter(ZonePalette::surfaceVariants),
                        Codec.STRING.fieldOf("city_preferred_variant")
                                .forGetter(ZonePalette::cityPreferredVariant),
                        Atmosphere.CODEC.fieldOf("atmosphere")
                                .forGetter(ZonePalette::atmosphere))
                        .apply(instance, ZonePalette::new));

        /**
         * The surface variant references are validated as ids and sorted; they are not resolved
         * against the document's variants in this constructor.
         */
        public ZonePalette {
            zone = Objects.requireNonNull(zone, "zone palette zone");
            biomeTag = BiomePaletteValidator.requireCanonicalResourceId(biomeTag, "zone biome tag");
            surfaceVariants = canonicalIds(surfaceVariants, "surface variant reference");
            cityPreferredVariant = BiomePaletteValidator.requireCanonicalResourceId(
                    cityPreferredVariant, "city-preferred variant reference");
            atmosphere = Objects.requireNonNull(atmosphere, "zone atmosphere");
        }
    }

    public record Atmosphere(
            ZoneColor zoneColor,
            String fogRgb,
            double hazeDensity,
            ParticleProfile particleProfile,
            double particleDensity) {
        public static final Codec<Atmosphere> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        ZoneColor.CODEC.fieldOf("zone_color").forGetter(Atmosphere::zoneColor),
                        Codec.STRING.fieldOf("fog_rgb").forGetter(Atmosphere::fogRgb),
                        Codec.DOUBLE.fieldOf("haze_density").forGetter(Atmosphere::hazeDensity),
                        ParticleProfile.CODEC.fieldOf("particle_profile")
                                .forGetter(Atmosphere::particleProfile),
                        Codec.DOUBLE.fieldOf("particle_density").forGetter(Atmosphere::particleDensity))
                        .apply(instance, Atmosphere::new));

        /**
         * Only the references and the fog string are checked here; hazeDensity and particleDensity
         * accept any double.
         */
        public Atmosphere {
            zoneColor = Objects.requireNonNull(zoneColor, "zone color");
            fogRgb = BiomePaletteValidator.requireRgb(fogRgb, "fog RGB");
            particleProfile = Objects.requireNonNull(particleProfile, "particle profile");
        }
    }

    public record ZoneColor(String source, int tier) {
        public static final Codec<ZoneColor> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.STRING.fieldOf("source").forGetter(ZoneColor::source),
                        Codec.INT.fieldOf("tier").forGetter(ZoneColor::tier))
                        .apply(instance, ZoneColor::new));

        /**
         * Only the source id is checked; tier accepts any int.
         */
        public ZoneColor {
            source = BiomePaletteValidator.requireCanonicalResourceId(source, "zone color source");
        }
    }

    public enum ParticleProfile {
        NONE("none"), ASH("ash"), DUST("dust"), SNOW("snow"), FALLOUT("fallout");

        public static final Codec<ParticleProfile> CODEC =
                Codec.STRING.comapFlatMap(ParticleProfile::decode, ParticleProfile::serializedName);

        private final String serializedName;

        ParticleProfile(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Input is trimmed and lowercased with Locale.ROOT before matching, so " Ash " decodes to
         * ASH and re-encodes as "ash". Null becomes the empty string and fails. The error message
         * quotes the raw value.
         */
        private static DataResult<ParticleProfile> decode(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            return Arrays.stream(values())
                    .filter(profile -> profile.serializedName.equals(normalized))
                    .findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "unknown particle profile " + value));
        }
    }

    /**
     * Each id is validated and the list is sorted, with duplicates kept. The field name is
     * pluralized for list-level errors, e.g. "surface variant references are required".
     */
    private static List<String> canonicalIds(List<String> values, String field) {
        return requireElements(values, field + "s").stream()
                .map(value -> BiomePaletteValidator.requireCanonicalResourceId(value, field))
                .sorted()
                .toList();
    }

    /**
     * Carries the raw snake_case field layout; the conversion into a document always passes
     * through the canonical constructor, so decoded data gets the same sorting and checks as data
     * built in code.
     */
    private record Decoded(
            int schemaVersion,
            List<SurfaceMaterialPalette> surfacePalettes,
            List<SurfaceVariant> surfaceVariants,
            List<ZonePalette> zones) {
        private static final Codec<Decoded> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
                        SurfaceMaterialPalette.CODEC.listOf().fieldOf("surface_palettes")
                                .forGetter(Decoded::surfacePalettes),
                        SurfaceVariant.CODEC.listOf().fieldOf("surface_variants")
                                .forGetter(Decoded::surfaceVariants),
                        ZonePalette.CODEC.listOf().fieldOf("zones").forGetter(Decoded::zones))
                        .apply(instance, Decoded::new));

        /**
         * Every canonicalization and validation step runs here, and its exceptions are the ones
         * CODEC converts into decode errors.
         */
        private BiomePaletteDocument toDocument() {
            return new BiomePaletteDocument(
                    schemaVersion, surfacePalettes, surfaceVariants, zones);
        }

        /**
         * The document's lists are already sorted and validated, so the encoded field order
         * follows the canonical order.
         */
        private static Decoded from(BiomePaletteDocument document) {
            return new Decoded(
                    document.schemaVersion(),
                    document.surfacePalettes(),
                    document.surfaceVariants(),
                    document.zones());
        }
    }
}
