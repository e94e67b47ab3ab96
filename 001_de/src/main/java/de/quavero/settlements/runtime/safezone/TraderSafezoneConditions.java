/*
 * Decides whether a trader safezone is complete. Its chunks must be loaded and ticking, its gate
 * cells must be closed gate blocks in the expected order and facing, every lamp must report
 * confirmed power, and no living zombie may stand in the yard. sample collects these checks into a
 * Sample, and StableWindow then requires ready samples on consecutive ticks for a fixed span
 * before it reports success. Lamp power is read through a reflected method cached per class, so
 * the lamp entity type is not referenced directly.
 */
package de.quavero.settlements.runtime.safezone;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public final class TraderSafezoneConditions {
    private static final String GATE = "b7_furniture:trader_gate";
    private static final String LAMP = "b7_zombies:uv_wall_floodlight";
    private static final String LAMP_ENTITY = "de.morau.dtczombie.uv.UvLampBlockEntity";
    /**
     * ClassValue computes the lookup once per class; only the class with the lamp entity name gets
     * a method, and every other class gets empty.
     */
    private static final ClassValue<Optional<Method>> POWER_QUERY = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            if (!type.getName().equals(LAMP_ENTITY)) return Optional.empty();
            try {
                return Optional.of(type.getMethod("hasConfirmedPower", long.class));
            } catch (ReflectiveOperationException missing) {
                // A missing query method leaves the lamp unconfirmed.
                return Optional.empty();
            }
        }
    };

    private TraderSafezoneConditions() {
    }

    /**
     * ready() is true only when all four checks pass.
     */
    public record Sample(boolean loaded, boolean gateClosed, boolean lampsPowered, boolean zombieFree) {
        public boolean ready() {
            return loaded && gateClosed && lampsPowered && zombieFree;
        }
    }

    /** Samples the gate, lamp and zombie conditions of a loaded safezone. */
    public static Sample sample(ServerLevel level, TraderSafezoneGeometry geometry) {
        // An area that is not ready yields all false, so loaded separates "not checked" from
        // "checked and failed".
        if (!areaReady(level, geometry)) return new Sample(false, false, false, false);
        boolean closed = true;
        List<BlockPos> cells = geometry.gateCells();
        // The list order matters: the cell at index i must have a part property equal to i. Any
        // mismatch clears closed, but the loop still visits every cell.
        for (int index = 0; index < cells.size(); index++) {
            BlockState state = level.getBlockState(cells.get(index));
            if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(GATE)
                    || !propertyEquals(state, "part", index) || !propertyEquals(state, "facing", geometry.gateFacing())
                    || !propertyEquals(state, "open", false)) closed = false;
        }
        boolean powered = true;
        for (BlockPos lampPosition : geometry.lamps()) {
            // Shifting right by 4 gives the chunk coordinate, so x = -17 maps to chunk -2.
            LevelChunk chunk = level.getChunkSource().getChunkNow(lampPosition.getX() >> 4, lampPosition.getZ() >> 4);
            BlockState state = chunk.getBlockState(lampPosition);
            BlockEntity entity = chunk.getBlockEntities().get(lampPosition);
            if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(LAMP)
                    || entity == null || entity.isRemoved() || entity.getLevel() != level) {
                powered = false;
                continue;
            }
            try {
                Optional<Method> query = POWER_QUERY.get(entity.getClass());
                // The query gets the current game time; any answer other than Boolean.TRUE,
                // including null, counts as unpowered.
                if (query.isEmpty() || !Boolean.TRUE.equals(query.get().invoke(entity, level.getGameTime()))) powered = false;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Any failure of the reflective query counts as unpowered.
                powered = false;
            }
        }
        AABB yard = yard(geometry);
        // getEntitiesOfClass matches entities whose bounding boxes touch the yard, so the inYard
        // filter counts a zombie only if its position is inside.
        boolean zombieFree = level.getEntitiesOfClass(Zombie.class, yard,
                zombie -> zombie.isAlive() && inYard(yard, zombie)).isEmpty();
        return new Sample(true, closed, powered, zombieFree);
    }

    static boolean propertyEquals(BlockState state, String name, Object expected) {
        // Properties are looked up by name so the block's own property types are not needed here.
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        // A block without the named property fails the check; values are compared with equals, so
        // a boxed index matches an integer property.
        return property != null && expected.equals(state.getValue(property));
    }

    /** Requires every covered chunk to be loaded, with loaded entities and entity ticking. */
    public static boolean areaReady(ServerLevel level, TraderSafezoneGeometry geometry) {
        AABB area = geometry.area();
        // maxX is exclusive, so 1 is subtracted before shifting: minX 0 and maxX 32 cover chunks 0
        // and 1, since 31 >> 4 is 1.
        for (int chunkX = (int) area.minX >> 4; chunkX <= ((int) area.maxX - 1) >> 4; chunkX++) {
            for (int chunkZ = (int) area.minZ >> 4; chunkZ <= ((int) area.maxZ - 1) >> 4; chunkZ++) {
                var chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null || !level.areEntitiesLoaded(new ChunkPos(chunkX, chunkZ).pack())
                        || !level.isPositionEntityTicking(new BlockPos(chunkX * 16, geometry.gateMaster().getY(), chunkZ * 16))) return false;
            }
        }
        return true;
    }

    public static AABB yard(TraderSafezoneGeometry geometry) {
        AABB area = geometry.area();
        // A box 2 blocks wide or less in X or Z is returned unchanged. Otherwise one block is
        // trimmed from each horizontal side, so 10 wide becomes 8, and Y is left as is.
        if (area.maxX - area.minX <= 2.0 || area.maxZ - area.minZ <= 2.0) return area;
        return new AABB(area.minX + 1.0, area.minY, area.minZ + 1.0, area.maxX - 1.0, area.maxY, area.maxZ - 1.0);
    }

    public static boolean inYard(AABB yard, Entity entity) {
        return inYard(yard, entity.getX(), entity.getY(), entity.getZ());
    }

    static boolean inYard(AABB yard, double x, double y, double z) {
        // The minimum bounds are inclusive and the maximum bounds exclusive, matching the
        // half-open chunk range above.
        return x >= yard.minX && x < yard.maxX && y >= yard.minY
                && y < yard.maxY && z >= yard.minZ && z < yard.maxZ;
    }

    /** Restarts the stable window whenever a due evaluation cannot prove a consecutive tick. */
    static final class StableWindow {
        /**
         * 60 ticks is three seconds at 20 ticks per second.
         */
        private static final long REQUIRED = 3L * 20L;
        private long since = Long.MIN_VALUE;
        private long last = Long.MIN_VALUE;

        boolean update(long tick, boolean ready) {
            // A non-ready sample or a negative tick clears the window.
            if (!ready || tick < 0L) {
                reset();
                return false;
            }
            // A skipped or repeated-backward tick restarts the window: with since and last at 100,
            // tick 101 continues and tick 103 sets since to 103. A tick equal to last keeps the
            // window.
            if (since == Long.MIN_VALUE || tick < last || tick > last + 1L) since = tick;
            last = tick;
            // With since at 100, the window first reports true at tick 160.
            return tick - since >= REQUIRED;
        }

        void reset() {
            this.since = Long.MIN_VALUE;
            this.last = Long.MIN_VALUE;
        }
    }
}
