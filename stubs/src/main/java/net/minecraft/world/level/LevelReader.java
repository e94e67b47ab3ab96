// Stand-in for the game's interface (see README: stubs/): read access to a level's chunks, biomes and heights.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    default ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, true);
    }

    boolean hasChunk(int x, int z);

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    /** The Y above the highest block matching the heightmap type in the column. */
    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    BiomeManager getBiomeManager();

    default Holder<Biome> getBiome(BlockPos pos) {
        return getBiomeManager().getBiome(pos);
    }

    @Override
    default int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    boolean isClientSide();

    int getSeaLevel();

    RegistryAccess registryAccess();

    /** True when no block inside the box has a collision shape. */
    default boolean noCollision(AABB box) {
        // Counts a block as blocking whenever its collision shape is non-empty, without testing
        // overlap with the box; the game intersects each shape with the box.
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
        }
        return true;
    }

    default boolean noCollision(net.minecraft.world.entity.Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean noCollision(net.minecraft.world.entity.Entity entity, AABB box) {
        // The entity is ignored here; the game also uses it for the collision context and for
        // collisions with other entities.
        return noCollision(box);
    }
}
