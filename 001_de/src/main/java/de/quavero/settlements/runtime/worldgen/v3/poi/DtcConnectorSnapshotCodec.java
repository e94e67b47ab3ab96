/*
 * Defines Mojang serialization codecs that read and write a structure connector snapshot as nested
 * maps with snake_case keys. A snapshot holds a schema version, a registry fingerprint and a list
 * of targets. Each target holds ids, enum settings, optional location data, entrances and allowed
 * connection types. Every enum goes through one shared string codec, and the records are built
 * with RecordCodecBuilder from the smallest parts up to the top-level CODEC. The class only holds
 * constants and cannot be instantiated.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.morau.dtccore.api.DtcStructureConnectorCategory;
import de.morau.dtccore.api.DtcStructureConnectorConnectionType;
import de.morau.dtccore.api.DtcStructureConnectorSnapshot;
import de.morau.dtccore.api.DtcStructureConnectorStatus;
import de.morau.dtccore.api.DtcStructureConnectorTargetPolicy;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DtcConnectorSnapshotCodec {
    /**
     * Static fields initialize in textual order and may not name a later field, so each codec must
     * sit above the codecs built from it. enumCodec is a method, so it can be called from here.
     */
    private static final Codec<DtcStructureConnectorTargetPolicy> POLICY = enumCodec(
            DtcStructureConnectorTargetPolicy.class);
    private static final Codec<DtcStructureConnectorStatus> STATUS = enumCodec(
            DtcStructureConnectorStatus.class);
    private static final Codec<DtcStructureConnectorCategory> CATEGORY = enumCodec(
            DtcStructureConnectorCategory.class);
    private static final Codec<DtcStructureConnectorConnectionType> CONNECTION_TYPE = enumCodec(
            DtcStructureConnectorConnectionType.class);
    private static final Codec<DtcStructureConnectorSnapshot.Rotation> ROTATION = enumCodec(
            DtcStructureConnectorSnapshot.Rotation.class);
    private static final Codec<DtcStructureConnectorSnapshot.Mirror> MIRROR = enumCodec(
            DtcStructureConnectorSnapshot.Mirror.class);
    private static final Codec<DtcStructureConnectorSnapshot.HorizontalDirection> DIRECTION = enumCodec(
            DtcStructureConnectorSnapshot.HorizontalDirection.class);

    /**
     * Point takes all three coordinates as plain ints with no range check; Bounds and Entrance
     * reuse it for minimum, maximum and position.
     */
    public static final Codec<DtcStructureConnectorSnapshot.Point> POINT = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("x").forGetter(DtcStructureConnectorSnapshot.Point::x),
            Codec.INT.fieldOf("y").forGetter(DtcStructureConnectorSnapshot.Point::y),
            Codec.INT.fieldOf("z").forGetter(DtcStructureConnectorSnapshot.Point::z)
    ).apply(instance, DtcStructureConnectorSnapshot.Point::new));

    public static final Codec<DtcStructureConnectorSnapshot.Bounds> BOUNDS = RecordCodecBuilder.create(instance -> instance.group(
            POINT.fieldOf("minimum").forGetter(DtcStructureConnectorSnapshot.Bounds::minimum),
            POINT.fieldOf("maximum").forGetter(DtcStructureConnectorSnapshot.Bounds::maximum)
    ).apply(instance, DtcStructureConnectorSnapshot.Bounds::new));

    /**
     * All five entrance keys are required, so a missing one makes decoding of that entrance return
     * an error rather than a default.
     */
    public static final Codec<DtcStructureConnectorSnapshot.Entrance> ENTRANCE = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("entrance_id").forGetter(DtcStructureConnectorSnapshot.Entrance::entranceId),
            POINT.fieldOf("position").forGetter(DtcStructureConnectorSnapshot.Entrance::position),
            DIRECTION.fieldOf("outward").forGetter(DtcStructureConnectorSnapshot.Entrance::outward),
            Codec.INT.fieldOf("clear_width").forGetter(DtcStructureConnectorSnapshot.Entrance::clearWidth),
            Codec.INT.fieldOf("clear_height").forGetter(DtcStructureConnectorSnapshot.Entrance::clearHeight)
    ).apply(instance, DtcStructureConnectorSnapshot.Entrance::new));

    /**
     * The list on the wire becomes a set, so repeated values such as [road, road] collapse into
     * one. On encode, List.copyOf follows the set's iteration order, so the written order need not
     * match the order that was read.
     */
    private static final Codec<Set<DtcStructureConnectorConnectionType>> CONNECTION_TYPES = CONNECTION_TYPE.listOf()
            .xmap(Set::copyOf, List::copyOf);

    /**
     * Values go to the Target constructor in exactly the order of these 16 fields, so that order
     * must match its parameters. dimension_id, anchor and bounds may be absent and decode to an
     * empty Optional, and a missing status_detail decodes to "". Every other key is required, even
     * where its list may be empty.
     */
    public static final Codec<DtcStructureConnectorSnapshot.Target> TARGET = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("instance_id").forGetter(DtcStructureConnectorSnapshot.Target::instanceId),
            Codec.STRING.fieldOf("provider_id").forGetter(DtcStructureConnectorSnapshot.Target::providerId),
            Codec.STRING.fieldOf("definition_id").forGetter(DtcStructureConnectorSnapshot.Target::definitionId),
            Codec.STRING.fieldOf("structure_id").forGetter(DtcStructureConnectorSnapshot.Target::structureId),
            POLICY.fieldOf("target_policy").forGetter(DtcStructureConnectorSnapshot.Target::targetPolicy),
            STATUS.fieldOf("status").forGetter(DtcStructureConnectorSnapshot.Target::status),
            CATEGORY.fieldOf("category").forGetter(DtcStructureConnectorSnapshot.Target::category),
            Codec.STRING.optionalFieldOf("dimension_id")
                    .forGetter(DtcStructureConnectorSnapshot.Target::dimensionId),
            POINT.optionalFieldOf("anchor").forGetter(DtcStructureConnectorSnapshot.Target::anchor),
            BOUNDS.optionalFieldOf("bounds").forGetter(DtcStructureConnectorSnapshot.Target::bounds),
            ROTATION.fieldOf("rotation").forGetter(DtcStructureConnectorSnapshot.Target::rotation),
            MIRROR.fieldOf("mirror").forGetter(DtcStructureConnectorSnapshot.Target::mirror),
            ENTRANCE.listOf().fieldOf("entrances").forGetter(DtcStructureConnectorSnapshot.Target::entrances),
            CONNECTION_TYPES.fieldOf("allowed_connection_types")
                    .forGetter(DtcStructureConnectorSnapshot.Target::allowedConnectionTypes),
            Codec.INT.fieldOf("minimum_separation_blocks")
                    .forGetter(DtcStructureConnectorSnapshot.Target::minimumSeparationBlocks),
            Codec.STRING.optionalFieldOf("status_detail", "")
                    .forGetter(DtcStructureConnectorSnapshot.Target::statusDetail)
    ).apply(instance, DtcStructureConnectorSnapshot.Target::new));

    /**
     * schema_version is read here as any int; this codec applies no range check of its own.
     */
    public static final Codec<DtcStructureConnectorSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(DtcStructureConnectorSnapshot::schemaVersion),
            Codec.STRING.fieldOf("provider_registry_fingerprint")
                    .forGetter(DtcStructureConnectorSnapshot::providerRegistryFingerprint),
            TARGET.listOf().fieldOf("targets").forGetter(DtcStructureConnectorSnapshot::targets)
    ).apply(instance, DtcStructureConnectorSnapshot::new));

    private DtcConnectorSnapshotCodec() {
    }

    /**
     * Decoding trims the text and upper-cases it with Locale.ROOT, so " Rotate_90 " matches
     * ROTATE_90 under any default locale. Encoding writes the lowercase name. An unknown name
     * decodes to an error DataResult.
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(
                value -> {
                    try {
                        return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        // The error text quotes the raw, untrimmed input, and the supplier builds
                        // it only if the message is asked for.
                        return DataResult.error(() -> "Unknown " + type.getSimpleName() + ": " + value);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT)
        );
    }
}
