// Stand-in for the game's class (see README: stubs/): where a structure set may start, by chunk.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /** Dispatches on "type" through the structure placement registry. */
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch("type", StructurePlacement::codec, Function.identity());

    /**
     * Any list of ints is accepted and only its first three are kept, unlike the game, which
     * requires exactly three ints, each within 16 of zero.
     */
    private static final Codec<Vec3i> VEC3I_CODEC = Codec.INT.listOf().xmap(
            list -> new Vec3i(list.get(0), list.get(1), list.get(2)),
            vec -> java.util.List.of(vec.getX(), vec.getY(), vec.getZ()));

    private final Vec3i locateOffset;
    private final AbstractSpreadingStructurePlacement.FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset,
            AbstractSpreadingStructurePlacement.FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i,
            AbstractSpreadingStructurePlacement.FrequencyReductionMethod, Float, Integer,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> instance) {
        // frequency takes any float here, where the game's codec limits it to the range 0 through
        // 1.
        return instance.group(
                VEC3I_CODEC.optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                AbstractSpreadingStructurePlacement.FrequencyReductionMethod.CODEC
                        .optionalFieldOf("frequency_reduction_method",
                                AbstractSpreadingStructurePlacement.FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.FLOAT.optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt),
                AbstractSpreadingStructurePlacement.ExclusionZone.CODEC.optionalFieldOf("exclusion_zone")
                        .forGetter(StructurePlacement::exclusionZone));
    }

    public Vec3i locateOffset() {
        return locateOffset;
    }

    public AbstractSpreadingStructurePlacement.FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    public float frequency() {
        return frequency;
    }

    public int salt() {
        return salt;
    }

    public Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    /** The grid decision, then the frequency roll. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // The exclusion zone is never checked here, unlike the game, where a chunk within
        // chunk_count chunks of a start of the other set is refused after the frequency roll.
        return isPlacementChunk(state, chunkX, chunkZ)
                && applyAdditionalChunkRestrictions(chunkX, chunkZ, state.getLevelSeed());
    }

    /** The frequency roll: always passes at frequency 1. */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long levelSeed) {
        return frequency >= 1.0F || frequencyReductionMethod.shouldGenerate(levelSeed, salt, chunkX, chunkZ, frequency);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ()).offset(locateOffset);
    }

    public abstract MapCodec<? extends StructurePlacement> codec();
}
