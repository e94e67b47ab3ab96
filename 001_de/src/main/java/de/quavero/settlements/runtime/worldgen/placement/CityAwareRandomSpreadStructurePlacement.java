/*
 * A random-spread structure placement that, after the usual spacing grid picks a chunk, also
 * rejects chunks where the structure would conflict with a city reservation and, when one is
 * configured, chunks whose foundation terrain fails a filter. CODEC decodes the base placement
 * fields together with an AdditionalSettings group and builds the instance through create, then
 * validate rejects spacing that is not larger than separation. isStructureChunk runs its checks in
 * a fixed order: the base decision, then CityReservationIndex.conflicts at the locate position,
 * then FoundationTerrainFilterIndex.allows with a rotation from
 * FoundationTerrainFilter.rotationFor. codec() gives the game the codec registered for this type.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

public final class CityAwareRandomSpreadStructurePlacement extends RandomSpreadStructurePlacement implements
        CityReservationAwarePlacement {
    /**
     * These bounds are used by the constructor checks; the codec's intRange(0, 4096) on the
     * matching fields uses the same limit, so decoded values never reach the constructor's
     * exceptions.
     */
    public static final int MAX_HORIZONTAL_RADIUS_BLOCKS = 4096;
    public static final int MAX_CLEARANCE_BLOCKS = 4096;
    /**
     * Groups the seven fields this placement adds to the base ones; spread_type falls back to
     * LINEAR and foundation_terrain_filter to an empty Optional when missing, while the other
     * fields are required.
     */
    private static final MapCodec<AdditionalSettings> ADDITIONAL_SETTINGS_CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(AdditionalSettings::spacing),
                            Codec.intRange(0, 4096).fieldOf("separation").forGetter(AdditionalSettings::separation),
                            RandomSpreadType.CODEC.optionalFieldOf(
                                            "spread_type", RandomSpreadType.LINEAR)
                                    .forGetter(AdditionalSettings::spreadType),
                            Identifier.CODEC
                                    .fieldOf("structure_id")
                                    .forGetter(AdditionalSettings::structureId),
                            Codec.intRange(0, 4096)
                                    .fieldOf("horizontal_radius_blocks")
                                    .forGetter(AdditionalSettings::horizontalRadiusBlocks),
                            Codec.intRange(0, 4096)
                                    .fieldOf("clearance_blocks")
                                    .forGetter(AdditionalSettings::clearanceBlocks),
                            FoundationTerrainFilter.CODEC.optionalFieldOf("foundation_terrain_filter").forGetter(
                                    AdditionalSettings::foundationTerrainFilter))
                    .apply(instance, AdditionalSettings::new));

    /**
     * Appends the settings group to placementCodec's base fields; on encode the getter rebuilds an
     * AdditionalSettings from the accessors, and on decode create unpacks it. validate runs on
     * every decoded placement, so the spacing rule applies to data-driven placements but not to
     * direct constructor calls.
     */
    public static final MapCodec<CityAwareRandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.<CityAwareRandomSpreadStructurePlacement>mapCodec(
                    instance -> placementCodec(instance)
                            .and(ADDITIONAL_SETTINGS_CODEC.forGetter(placement -> new AdditionalSettings(
                                    placement.spacing(),
                                    placement.separation(),
                                    placement.spreadType(),
                                    placement.structureId(),
                                    placement.horizontalRadiusBlocks(),
                                    placement.clearanceBlocks(),
                                    placement.foundationTerrainFilter())))
                            .apply(
                                    instance,
                                    CityAwareRandomSpreadStructurePlacement::create))
            .validate(CityAwareRandomSpreadStructurePlacement::validate);

    private final Identifier structureId;
    /**
     * Radius and clearance are passed unchanged to CityReservationIndex.conflicts for every
     * candidate chunk.
     */
    private final int horizontalRadiusBlocks;
    private final int clearanceBlocks;
    /**
     * Never null; empty means isStructureChunk skips the terrain check entirely.
     */
    private final Optional<FoundationTerrainFilter> foundationTerrainFilter;

    /**
     * Decode adapter: the first five parameters arrive from placementCodec in its field order, and
     * settings supplies everything this class adds.
     */
    private static CityAwareRandomSpreadStructurePlacement create(
            Vec3i locateOffset,
            AbstractSpreadingStructurePlacement.FrequencyReductionMethod frequencyMethod,
            float frequency,
            int salt,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone,
            AdditionalSettings settings) {
        return new CityAwareRandomSpreadStructurePlacement(
                locateOffset,
                frequencyMethod,
                frequency,
                salt,
                exclusionZone,
                settings.spacing(),
                settings.separation(),
                settings.spreadType(),
                settings.structureId(),
                settings.horizontalRadiusBlocks(),
                settings.clearanceBlocks(),
                settings.foundationTerrainFilter());
    }

    /**
     * Rejects equal or smaller spacing: spacing 10 with separation 10 fails, while spacing 12 with
     * separation 4 passes.
     */
    private static DataResult<CityAwareRandomSpreadStructurePlacement> validate(
            CityAwareRandomSpreadStructurePlacement placement) {
        return placement.spacing() <= placement.separation()
                ? DataResult.error(
                        () -> "Spacing has to be larger than separation")
                : DataResult.success(placement);
    }

    public CityAwareRandomSpreadStructurePlacement(
            Vec3i locateOffset,
            AbstractSpreadingStructurePlacement.FrequencyReductionMethod frequencyMethod,
            float frequency,
            int salt,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone,
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            Identifier structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            Optional<FoundationTerrainFilter> foundationTerrainFilter) {
        // The base fields go straight to RandomSpreadStructurePlacement; this constructor itself
        // never compares spacing with separation.
        super(
                locateOffset,
                frequencyMethod,
                frequency,
                salt,
                exclusionZone,
                spacing,
                separation,
                spreadType);
        this.structureId = Objects.requireNonNull(structureId, "structureId");
        // Range checks run after super, so a radius of 4097 or -1 throws IllegalArgumentException
        // once the base fields are set.
        if (horizontalRadiusBlocks < 0 || horizontalRadiusBlocks > MAX_HORIZONTAL_RADIUS_BLOCKS) {
            throw new IllegalArgumentException("horizontal radius outside supported range");
        }
        if (clearanceBlocks < 0 || clearanceBlocks > MAX_CLEARANCE_BLOCKS) {
            throw new IllegalArgumentException("clearance outside supported range");
        }
        this.horizontalRadiusBlocks = horizontalRadiusBlocks;
        this.clearanceBlocks = clearanceBlocks;
        this.foundationTerrainFilter =
                Objects.requireNonNull(foundationTerrainFilter, "foundationTerrainFilter");
    }

    /** Creates a placement without a foundation terrain filter. */
    public CityAwareRandomSpreadStructurePlacement(
            Vec3i locateOffset,
            AbstractSpreadingStructurePlacement.FrequencyReductionMethod frequencyMethod,
            float frequency,
            int salt,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone,
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            Identifier structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks) {
        // Delegates so the same null and range checks apply when no filter is given.
        this(
                locateOffset,
                frequencyMethod,
                frequency,
                salt,
                exclusionZone,
                spacing,
                separation,
                spreadType,
                structureId,
                horizontalRadiusBlocks,
                clearanceBlocks,
                Optional.empty());
    }

    public Identifier structureId() {
        return structureId;
    }

    public int horizontalRadiusBlocks() {
        return horizontalRadiusBlocks;
    }

    public int clearanceBlocks() {
        return clearanceBlocks;
    }

    public Optional<FoundationTerrainFilter> foundationTerrainFilter() {
        return foundationTerrainFilter;
    }

    @Override
    protected boolean isPlacementChunk(
            ChunkGeneratorStructureState generatorState, int chunkX, int chunkZ) {
        // Plain random-spread grid decision; reservation and terrain checks happen in isStructureChunk.
        return super.isPlacementChunk(generatorState, chunkX, chunkZ);
    }

    @Override
    public boolean isStructureChunk(
            ChunkGeneratorStructureState generatorState, int chunkX, int chunkZ) {
        // The base decision runs first; when it fails, no reservation or terrain lookup happens.
        if (!super.isStructureChunk(generatorState, chunkX, chunkZ)) {
            return false;
        }
        // The reservation check uses the locate position the base class derives from this chunk
        // and locateOffset, not the chunk corner.
        var locatePos = getLocatePos(new ChunkPos(chunkX, chunkZ));
        if (CityReservationIndex.conflicts(
                generatorState,
                structureId,
                locatePos.getX(),
                locatePos.getZ(),
                horizontalRadiusBlocks,
                clearanceBlocks)) {
            return false;
        }
        // Without a filter, passing the reservation check is enough.
        if (foundationTerrainFilter.isEmpty()) {
            return true;
        }
        // The rotation comes from the level seed and chunk coordinates and is passed with the
        // structure id so the filter index can evaluate the footprint for that orientation.
        Rotation rotation = FoundationTerrainFilter.rotationFor(
                generatorState.getLevelSeed(), chunkX, chunkZ);
        return FoundationTerrainFilterIndex.allows(
                generatorState, structureId, chunkX, chunkZ, rotation,
                foundationTerrainFilter.orElseThrow());
    }

    /**
     * Returns the codec registered under CITY_AWARE_RANDOM_SPREAD; the raw cast adapts it to the
     * superclass's declared return type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public MapCodec<RandomSpreadStructurePlacement> codec() {
        return (MapCodec) RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.get();
    }

    /**
     * A bundle of the extra settings so they decode as a single map codec alongside the base
     * placement fields; it exists only while encoding and decoding.
     */
    private record AdditionalSettings(
            int spacing,
            int separation,
            RandomSpreadType spreadType,
            Identifier structureId,
            int horizontalRadiusBlocks,
            int clearanceBlocks,
            Optional<FoundationTerrainFilter> foundationTerrainFilter) {}
}
