/*
 * Describes how one external structure, chosen by a resource id or tag selector, is joined to the
 * road network: its category, connection type, priority, allowed zones, access rules, optional
 * entrance offset and classification. The values arrive through the nested codecs, and the compact
 * constructors then normalize resource ids and reject inconsistent combinations, so any instance
 * that exists already satisfies those rules. Callers read access and classification values through
 * flat delegating accessors. The entrance offset and its Direction rotate together by quarter
 * turns, so a rotated structure keeps its door pointing the same way relative to its body.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable access characteristics for one external structure selector.
 *
 * <p>The codec consumes normalized physical quantities only: block distances,
 * permille grade, integer coordinates, a resource material reference and enums.</p>
 */
public record ExternalPoiConnectionProfile(
        String selector, boolean structureTag,
        Category category, ConnectionType connectionType, int priority,
        List<MacroZone> allowedZones, AccessRules accessRules,
        Optional<EntranceOffset> entrance, Classification classification
) {
    /**
     * Optional fields fall back to defaults: structure_tag to false and allowed_zones to an empty
     * list. Priority outside -1000..1000 fails decoding, and the record constructor runs on every
     * decoded value, so its checks apply to data files too.
     */
    public static final Codec<ExternalPoiConnectionProfile> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("selector")
                            .forGetter(ExternalPoiConnectionProfile::selector),
                    Codec.BOOL.optionalFieldOf("structure_tag", false)
                            .forGetter(ExternalPoiConnectionProfile::structureTag),
                    Category.CODEC.fieldOf("category")
                            .forGetter(ExternalPoiConnectionProfile::category),
                    ConnectionType.CODEC.fieldOf("connection_type")
                            .forGetter(ExternalPoiConnectionProfile::connectionType),
                    Codec.intRange(-1_000, 1_000).fieldOf("priority")
                            .forGetter(ExternalPoiConnectionProfile::priority),
                    MacroZone.CODEC.listOf().optionalFieldOf("allowed_zones", List.of())
                            .forGetter(ExternalPoiConnectionProfile::allowedZones),
                    AccessRules.CODEC.fieldOf("access_rules")
                            .forGetter(ExternalPoiConnectionProfile::accessRules),
                    EntranceOffset.CODEC.optionalFieldOf("entrance")
                            .forGetter(ExternalPoiConnectionProfile::entrance),
                    Classification.CODEC.fieldOf("classification")
                            .forGetter(ExternalPoiConnectionProfile::classification)
            ).apply(instance, ExternalPoiConnectionProfile::new));

    public ExternalPoiConnectionProfile {
        // Ids are trimmed and lowercased before validation, so " Minecraft:Village " is stored as
        // "minecraft:village". A leading "#" fails the pattern; tag selectors are marked with
        // structureTag instead.
        selector = resourceId(selector);
        category = Objects.requireNonNull(category, "POI category");
        connectionType = Objects.requireNonNull(connectionType, "connection type");
        // List.copyOf makes the stored list immutable and rejects null elements.
        allowedZones = allowedZones == null ? List.of() : List.copyOf(allowedZones);
        accessRules = Objects.requireNonNull(accessRules, "POI access rules");
        entrance = entrance == null ? Optional.empty() : entrance;
        classification = Objects.requireNonNull(classification, "POI classification");
        // Any one exclusion flag forces NONE, and NONE is accepted only with some exclusion flag.
        // For example, underground=true with dirt_access throws, and urban_major with no flags and
        // none also throws.
        boolean excluded = category == Category.NO_CONNECTION
                || classification.underground() || classification.aquatic()
                || classification.secret();
        if (excluded != (connectionType == ConnectionType.NONE)) {
            throw new IllegalArgumentException("excluded POI profile must use NONE and vice versa");
        }
        // FOOTPATH_TO_PERIMETER is rejected here as well. A wilderness profile using NONE still
        // has to pass the exclusion check above, so it needs an exclusion flag set.
        if (category == Category.WILDERNESS_POI
                && connectionType != ConnectionType.FOOTPATH
                && connectionType != ConnectionType.NONE) {
            throw new IllegalArgumentException("wilderness POIs cannot receive broad roads");
        }
    }

    /**
     * These accessors only forward to the nested records, so callers never need to reach into
     * accessRules or classification.
     */
    public int minimumDistanceBlocks() { return accessRules.minimumDistanceBlocks(); }
    public int maximumDistanceBlocks() { return accessRules.maximumDistanceBlocks(); }
    public int roadWidthBlocks() { return accessRules.roadWidthBlocks(); }
    public String surfaceMaterial() { return accessRules.surfaceMaterial(); }
    public int maximumGradePermille() { return accessRules.maximumGradePermille(); }
    public boolean bridgeAllowed() { return accessRules.bridgeAllowed(); }
    public int safetyDistanceBlocks() { return accessRules.safetyDistanceBlocks(); }
    public boolean underground() { return classification.underground(); }
    public boolean aquatic() { return classification.aquatic(); }
    public boolean secret() { return classification.secret(); }
    public Optional<String> exclusionReason() { return classification.exclusionReason(); }

    /** Low-cardinality access category of a POI. */
    public enum Category {
        URBAN_MAJOR,
        RURAL_ACCESS,
        WILDERNESS_POI,
        NO_CONNECTION;

        /**
         * Decoding uppercases the string before valueOf and encoding writes the lowercase name, so
         * "Rural_Access" decodes and is written back as "rural_access". A name that is not a
         * constant makes valueOf throw IllegalArgumentException. ConnectionType and Direction use
         * the same scheme.
         */
        public static final Codec<Category> CODEC = Codec.STRING.xmap(
                value -> Category.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    public enum ConnectionType {
        ASPHALT_ACCESS,
        GRAVEL_ACCESS,
        DIRT_ACCESS,
        FOOTPATH,
        FOOTPATH_TO_PERIMETER,
        NONE;

        public static final Codec<ConnectionType> CODEC = Codec.STRING.xmap(
                value -> ConnectionType.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    public record AccessRules(
            int minimumDistanceBlocks, int maximumDistanceBlocks,
            int roadWidthBlocks, String surfaceMaterial,
            int maximumGradePermille, boolean bridgeAllowed,
            int safetyDistanceBlocks
    ) {
        /**
         * Every field is required. Distances are limited to 0..1000 blocks, width to 1..9, grade
         * to 0..500 permille (up to a 50% slope) and safety distance to 0..256. These ranges are
         * enforced only when decoding, not by the constructor.
         */
        public static final Codec<AccessRules> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.intRange(0, 1_000).fieldOf("minimum_distance_blocks")
                                .forGetter(AccessRules::minimumDistanceBlocks),
                        Codec.intRange(0, 1_000).fieldOf("maximum_distance_blocks")
                                .forGetter(AccessRules::maximumDistanceBlocks),
                        Codec.intRange(1, 9).fieldOf("road_width_blocks")
                                .forGetter(AccessRules::roadWidthBlocks),
                        Codec.STRING.fieldOf("surface_material")
                                .forGetter(AccessRules::surfaceMaterial),
                        Codec.intRange(0, 500).fieldOf("maximum_grade_permille")
                                .forGetter(AccessRules::maximumGradePermille),
                        Codec.BOOL.fieldOf("bridge_allowed")
                                .forGetter(AccessRules::bridgeAllowed),
                        Codec.intRange(0, 256).fieldOf("safety_distance_blocks")
                                .forGetter(AccessRules::safetyDistanceBlocks)
                ).apply(instance, AccessRules::new));

        public AccessRules {
            surfaceMaterial = resourceId(surfaceMaterial);
            // An equal minimum and maximum is accepted; only a minimum above the maximum is
            // rejected.
            if (minimumDistanceBlocks > maximumDistanceBlocks) {
                throw new IllegalArgumentException("POI minimum distance exceeds maximum");
            }
        }
    }

    public record Classification(
            boolean underground, boolean aquatic, boolean secret,
            Optional<String> exclusionReason
    ) {
        /**
         * All three flags default to false. The exclusion reason carries text only and plays no
         * part in the exclusion check of the outer constructor.
         */
        public static final Codec<Classification> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.BOOL.optionalFieldOf("underground", false)
                                .forGetter(Classification::underground),
                        Codec.BOOL.optionalFieldOf("aquatic", false)
                                .forGetter(Classification::aquatic),
                        Codec.BOOL.optionalFieldOf("secret", false)
                                .forGetter(Classification::secret),
                        Codec.STRING.optionalFieldOf("exclusion_reason")
                                .forGetter(Classification::exclusionReason)
                ).apply(instance, Classification::new));

        public Classification {
            exclusionReason = exclusionReason == null ? Optional.empty() : exclusionReason;
        }
    }

    /** Integer entrance vector; rotate applies exact quarter turns. */
    public record EntranceOffset(int x, int z, Direction outward) {
        public static final Codec<EntranceOffset> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.INT.fieldOf("x").forGetter(EntranceOffset::x),
                        Codec.INT.fieldOf("z").forGetter(EntranceOffset::z),
                        Direction.CODEC.fieldOf("outward").forGetter(EntranceOffset::outward)
                ).apply(instance, EntranceOffset::new));

        /**
         * The coordinates may take any int value, including negatives; only the direction must be
         * present.
         */
        public EntranceOffset {
            Objects.requireNonNull(outward, "entrance direction");
        }

        public EntranceOffset rotate(int quarterTurns) {
            // floorMod folds any turn count into 0..3, so -1 turns becomes 3 steps and 5 becomes
            // 1.
            int steps = Math.floorMod(quarterTurns, 4);
            int rx = x;
            int rz = z;
            for (int index = 0; index < steps; index++) {
                int previousX = rx;
                // Each step maps (x, z) to (-z, x): for example (2, 1) becomes (-1, 2). This is
                // the same turn Direction.rotate applies, since NORTH's step (0, -1) becomes (1,
                // 0), which is EAST's step.
                rx = -rz;
                rz = previousX;
            }
            return new EntranceOffset(rx, rz, outward.rotate(steps));
        }
    }

    /** Rotation-stable horizontal entrance orientation. */
    public enum Direction {
        /**
         * Declaration order is significant: rotate indexes values() by ordinal, so the order
         * NORTH, EAST, SOUTH, WEST is what makes +1 a single clockwise quarter turn.
         */
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        public static final Codec<Direction> CODEC = Codec.STRING.xmap(
                value -> Direction.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));

        private final int stepX;
        private final int stepZ;
        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }
        public int stepX() { return stepX; }
        public int stepZ() { return stepZ; }
        public Direction rotate(int quarterTurns) {
            // WEST (ordinal 3) turned +1 gives floorMod(4, 4) = 0, which is NORTH; NORTH turned -1
            // gives floorMod(-1, 4) = 3, which is WEST.
            return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
        }
    }

    private static String resourceId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Both namespace and path must be non-empty and neither may contain a colon, so exactly
        // one colon is required. "village" without a namespace is rejected, and so is a null
        // input.
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "expected canonical resource id: " + value
            );
        }
        return normalized;
    }
}
