// Stand-in for the game's class (see README: stubs/): starts on rings around the origin (positions come from
// the generator state; none are computed here).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    /**
     * No preferred_biomes field is read or written, unlike the game's codec, which requires it.
     */
    public static final MapCodec<ConcentricRingsStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            placementCodec(instance)
                    .and(Codec.intRange(0, 1023).fieldOf("distance").forGetter(ConcentricRingsStructurePlacement::distance))
                    .and(Codec.intRange(0, 1023).fieldOf("spread").forGetter(ConcentricRingsStructurePlacement::spread))
                    .and(Codec.intRange(1, 4095).fieldOf("count").forGetter(ConcentricRingsStructurePlacement::count))
                    .apply(instance, ConcentricRingsStructurePlacement::new));

    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, AbstractSpreadingStructurePlacement.FrequencyReductionMethod method,
            float frequency, int salt, Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusionZone,
            int distance, int spread, int count) {
        super(locateOffset, method, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() {
        return distance;
    }

    public int spread() {
        return spread;
    }

    public int count() {
        return count;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // A null ring position list is not handled here, unlike the game, which then answers
        // false.
        return state.getRingPositionsFor(this).stream().anyMatch(pos -> pos.x() == chunkX && pos.z() == chunkZ);
    }

    @Override
    public MapCodec<ConcentricRingsStructurePlacement> codec() {
        return CODEC;
    }
}
