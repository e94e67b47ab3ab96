/*
 * Defines a data-driven road connector profile that a Mojang Codec decodes from JSON and the
 * canonical constructor validates and normalizes, so equivalent inputs yield equal records. The
 * codec's range checks turn out-of-range numbers into DataResult errors while decoding, and the
 * constructor repeats those bounds for records built directly in code. STRUCTURE profiles must
 * supply exact geometry: a target registry id, a footprint and ports lying inside it. Planned-city
 * and district-socket profiles must supply none of that geometry. Enum fields decode
 * case-insensitively and encode in lowercase.
 */
package de.quavero.settlements.runtime.worldgen.road;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record RoadConnectorProfile(
    int schemaVersion,
    String profileId,
    SourceKind sourceKind,
    Optional<String> targetRegistryId,
    Optional<String> optionalMod,
    int priority,
    int selectionWeight,
    int maximumConnections,
    int clearanceBlocks,
    List<RoadClass> allowedRoadClasses,
    Optional<RelativeFootprint> relativeFootprint,
    List<Port> ports
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    private static final Codec<SourceKind> SOURCE_KIND_CODEC =
        enumCodec(SourceKind.class);
    private static final Codec<RoadClass> ROAD_CLASS_CODEC = enumCodec(RoadClass.class);
    /**
     * The group's field order must match the constructor's parameter order, because apply passes
     * the decoded values positionally. intRange(1, 1) makes schema_version 1 the only value that
     * decodes.
     */
    public static final Codec<RoadConnectorProfile> CODEC = RecordCodecBuilder.create(instance -> instance
        .group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                .fieldOf("schema_version").forGetter(RoadConnectorProfile::schemaVersion),
            Codec.STRING.fieldOf("profile_id").forGetter(RoadConnectorProfile::profileId),
            SOURCE_KIND_CODEC.fieldOf("source_kind").forGetter(RoadConnectorProfile::sourceKind),
            Codec.STRING.optionalFieldOf("target_registry_id")
                .forGetter(RoadConnectorProfile::targetRegistryId),
            Codec.STRING.optionalFieldOf("optional_mod")
                .forGetter(RoadConnectorProfile::optionalMod),
            Codec.intRange(0, 10_000)
                .fieldOf("priority").forGetter(RoadConnectorProfile::priority),
            Codec.intRange(1, 10_000)
                .fieldOf("selection_weight").forGetter(RoadConnectorProfile::selectionWeight),
            Codec.intRange(1, 8)
                .fieldOf("maximum_connections")
                .forGetter(RoadConnectorProfile::maximumConnections),
            Codec.intRange(0, 512)
                .fieldOf("clearance_blocks")
                .forGetter(RoadConnectorProfile::clearanceBlocks),
            ROAD_CLASS_CODEC.listOf().fieldOf("allowed_road_classes")
                .forGetter(RoadConnectorProfile::allowedRoadClasses),
            RelativeFootprint.CODEC.optionalFieldOf("relative_footprint")
                .forGetter(RoadConnectorProfile::relativeFootprint),
            Port.CODEC.listOf().fieldOf("ports").forGetter(RoadConnectorProfile::ports)
        ).apply(instance, RoadConnectorProfile::new));

    /**
     * Parameters are reassigned with their normalized values before the final field assignments,
     * so the stored fields hold the canonical forms, not the raw input.
     */
    public RoadConnectorProfile(
        int schemaVersion,
        String profileId,
        SourceKind sourceKind,
        Optional<String> targetRegistryId,
        Optional<String> optionalMod,
        int priority,
        int selectionWeight,
        int maximumConnections,
        int clearanceBlocks,
        List<RoadClass> allowedRoadClasses,
        Optional<RelativeFootprint> relativeFootprint,
        List<Port> ports
    ) {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                "unsupported road connector schema " + schemaVersion
            );
        }
        profileId = canonicalId(profileId, "profile id");
        Objects.requireNonNull(sourceKind, "road connector source kind");
        // A null Optional counts as empty, so code that builds a profile directly may pass null.
        targetRegistryId = targetRegistryId == null
            ? Optional.empty()
            : targetRegistryId.map(value -> canonicalId(value, "target registry id"));
        // The namespace is trimmed and lowercased, so " Example " is stored as "example".
        optionalMod = optionalMod == null
            ? Optional.empty()
            : optionalMod.map(value -> namespace(value, "optional mod"));
        if (priority < 0 || priority > 10_000
            || selectionWeight < 1 || selectionWeight > 10_000
            || maximumConnections < 1
            || maximumConnections > 8
            || clearanceBlocks < 0
            || clearanceBlocks > 512) {
            throw new IllegalArgumentException(
                "road connector limits are outside the bounded contract"
            );
        }
        Objects.requireNonNull(allowedRoadClasses, "allowed road classes");
        // Duplicates are dropped and the rest sorted by enum declaration order, so [TRAIL,
        // PRIMARY, TRAIL] becomes [PRIMARY, TRAIL]. An empty result after this is rejected.
        allowedRoadClasses = allowedRoadClasses.stream()
            .map(value -> Objects.requireNonNull(value, "allowed road class"))
            .distinct().sorted().toList();
        if (allowedRoadClasses.isEmpty()) {
            throw new IllegalArgumentException("road connector needs at least one road class");
        }
        relativeFootprint = relativeFootprint == null ? Optional.empty() : relativeFootprint;
        Objects.requireNonNull(ports, "road connector ports");
        // Ports are sorted by id so their order in JSON does not affect equality. Duplicate ids
        // are detected right after the sort.
        ports = ports.stream()
            .map(value -> Objects.requireNonNull(value, "road connector port"))
            .sorted(Comparator.comparing(Port::id)).toList();
        if (ports.stream().map(Port::id).distinct().count() != ports.size()) {
            throw new IllegalArgumentException("duplicate road connector port id");
        }
        // Every port's road classes must be a subset of the profile's classes. Both lists are
        // already normalized by this point.
        for (Port port : ports) {
            if (!allowedRoadClasses.containsAll(port.allowedRoadClasses())) {
                throw new IllegalArgumentException(
                    "port allows a road class forbidden by its profile"
                );
            }
        }
        if (sourceKind == SourceKind.STRUCTURE) {
            String target = targetRegistryId.orElseThrow(() -> new IllegalArgumentException(
                "structure connector needs an exact registry id"
            ));
            RelativeFootprint footprint = relativeFootprint.orElseThrow(() ->
                new IllegalArgumentException("structure connector needs an authored footprint")
            );
            // A structure cannot promise more connections than it has ports. For example, three
            // ports allow maximum_connections of 1 to 3 and reject 4.
            if (ports.isEmpty() || maximumConnections > ports.size()) {
                throw new IllegalArgumentException(
                    "structure connector needs enough authored ports"
                );
            }
            // Only x and z are checked against the footprint, so relativeY is free.
            for (Port port : ports) {
                if (!footprint.contains(port.relativeX(), port.relativeZ())) {
                    throw new IllegalArgumentException(
                        "structure connector port leaves its footprint"
                    );
                }
            }
            // The optional mod namespace must equal the target's namespace. For example,
            // optional_mod example accepts target example:tower and rejects other:tower.
            optionalMod.ifPresent(namespace -> {
                if (!Identifier.parse(target).getNamespace().equals(namespace)) {
                    throw new IllegalArgumentException(
                        "optional mod does not own target registry id " + target
                    );
                }
            });
        } else if (targetRegistryId.isPresent() || optionalMod.isPresent()
            || relativeFootprint.isPresent() || !ports.isEmpty()) {
            throw new IllegalArgumentException(
                "planned city/district profiles receive exact geometry at planning time"
            );
        }
        this.schemaVersion = schemaVersion;
        this.profileId = profileId;
        this.sourceKind = sourceKind;
        this.targetRegistryId = targetRegistryId;
        this.optionalMod = optionalMod;
        this.priority = priority;
        this.selectionWeight = selectionWeight;
        this.maximumConnections = maximumConnections;
        this.clearanceBlocks = clearanceBlocks;
        this.allowedRoadClasses = allowedRoadClasses;
        this.relativeFootprint = relativeFootprint;
        this.ports = ports;
    }

    /**
     * Checks against the normalized list built in the constructor.
     */
    public boolean accepts(RoadClass roadClass) {
        return allowedRoadClasses.contains(roadClass);
    }

    /**
     * An id is canonical when Identifier.parse prints it back unchanged. A bare path gains the
     * default namespace and is rejected, and malformed text fails inside parse. On success the
     * input string is returned as is.
     */
    private static String canonicalId(String value, String label) {
        if (value == null) throw new IllegalArgumentException(label + " is required");
        Identifier parsed = Identifier.parse(value);
        if (!parsed.toString().equals(value)) {
            throw new IllegalArgumentException(label + " must be canonical: " + value);
        }
        return value;
    }

    private static String namespace(String value, String label) {
        // null becomes an empty string, which the regex then rejects.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException(label + " is not a canonical namespace");
        }
        return normalized;
    }

    /**
     * Decoding trims and uppercases the input, so "primary" and " Primary " both map to PRIMARY.
     * An unknown name becomes a DataResult error rather than an exception, and encoding writes the
     * lowercase constant name.
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException exception) {
                return DataResult.error(() ->
                    "unknown " + type.getSimpleName() + " " + value
                );
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    public enum SourceKind { PLANNED_CITY, DISTRICT_SOCKET, STRUCTURE }
    public enum RoadClass { PRIMARY, LOCAL, TRAIL }

    public record RelativeFootprint(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<RelativeFootprint> CODEC = RecordCodecBuilder
            .create(instance -> instance.group(
                Codec.intRange(-2048, 2048).fieldOf("min_x").forGetter(RelativeFootprint::minX),
                Codec.intRange(-2048, 2048).fieldOf("min_z").forGetter(RelativeFootprint::minZ),
                Codec.intRange(-2048, 2048).fieldOf("max_x").forGetter(RelativeFootprint::maxX),
                Codec.intRange(-2048, 2048).fieldOf("max_z").forGetter(RelativeFootprint::maxZ)
            ).apply(instance, RelativeFootprint::new));

        public RelativeFootprint {
            // Long arithmetic keeps the inclusive span from overflowing, and each span may be at
            // most 2048. For example, -1024..1023 spans 2048 and passes, while -1024..1024 spans
            // 2049 and fails, even though the codec accepts each coordinate.
            if (minX > maxX || minZ > maxZ || ((long) maxX - minX + 1L) > 2048L
                || ((long) maxZ - minZ + 1L) > 2048L) {
                throw new IllegalArgumentException("invalid relative structure footprint");
            }
        }

        /**
         * Both bounds are inclusive on each axis.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    public record Port(
        String id,
        int relativeX,
        int relativeY,
        int relativeZ,
        CardinalDirection outward,
        int widthBlocks,
        List<RoadClass> allowedRoadClasses
    ) {
        private static final Codec<CardinalDirection> DIRECTION_CODEC =
            enumCodec(CardinalDirection.class);
        private static final Codec<RoadClass> PORT_ROAD_CLASS_CODEC =
            enumCodec(RoadClass.class);
        public static final Codec<Port> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                Codec.STRING.fieldOf("id").forGetter(Port::id),
                Codec.intRange(-2048, 2048).fieldOf("relative_x").forGetter(Port::relativeX),
                Codec.intRange(-2048, 2048).fieldOf("relative_y").forGetter(Port::relativeY),
                Codec.intRange(-2048, 2048).fieldOf("relative_z").forGetter(Port::relativeZ),
                DIRECTION_CODEC.fieldOf("outward").forGetter(Port::outward),
                Codec.intRange(1, 16)
                    .fieldOf("width_blocks").forGetter(Port::widthBlocks),
                PORT_ROAD_CLASS_CODEC.listOf().fieldOf("allowed_road_classes")
                    .forGetter(Port::allowedRoadClasses)
            ).apply(instance, Port::new));

        public Port {
            // The port id follows the same character rule as placement instance ids.
            if (id == null || !id.matches("[a-z0-9._-]+")) {
                throw new IllegalArgumentException("invalid road connector port id");
            }
            Objects.requireNonNull(outward, "road connector port direction");
            if (widthBlocks < 1 || widthBlocks > 16) {
                throw new IllegalArgumentException("road connector port width is outside 1..16");
            }
            Objects.requireNonNull(allowedRoadClasses, "port road classes");
            // Normalized like the profile's list (duplicates removed, sorted by enum order), so
            // the profile's subset check compares like with like.
            allowedRoadClasses = allowedRoadClasses.stream()
                .map(value -> Objects.requireNonNull(value, "port road class"))
                .distinct().sorted().toList();
            if (allowedRoadClasses.isEmpty()) {
                throw new IllegalArgumentException("road connector port needs a road class");
            }
        }
    }
}
