/*
 * Moves a released trader villager, whose AI is off, out of a bunker: across the interior to the
 * ladder, up through the hatch, onto an adjacent floor cell and over to the canonical anchor, then
 * closes the hatch if this code opened it. start or recoverClose registers one Session per
 * settlement in a per-server map, and tick drives advance through the Phase steps in order. Any
 * failed check or timeout only marks the session inactive. tick then reports the site once and
 * keeps the entry until the hatch is closed or 200 cleanup ticks pass. Hatch block entity methods
 * are reached by reflection and cached per class, and entry points that change the map check the
 * server thread first.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** One-way trader return from the bunker through the hatch to the canonical anchor. */
public final class TraderSafezoneEgress {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Added to the villager only when this code's toggle opened the hatch. It marks an owed close,
     * and a reloaded villager still carries it, which lets recoverClose pick the close up again.
     */
    private static final String CLOSE_TAG = "b7_settlements.trader.egress_close";
    private static final String HATCH = "b7_furniture:bunker_hatch_classic";
    private static final String HATCH_ENTITY = "de.calsator.deko.bunker.BunkerDoorBlockEntity";
    /**
     * Largest distance moved per tick, in blocks; a one-block hop takes six calls to move (0.18 ×
     * 5 = 0.9, then 0.1).
     */
    private static final double STEP = 0.18D;
    /**
     * Height of the hatch lip above the floor; the hatch-top and exit waypoints are raised by this
     * so the villager passes over it before stepping down.
     */
    static final double CLASSIC_COAMING = 0.0625D;
    /**
     * Wall-clock limit of 15 s, checked alongside the 300-tick limit in expired.
     */
    private static final long TIMEOUT_NANOS = 15_000_000_000L;
    /**
     * Cap on cells recorded by the breadth-first search, the start cell included.
     */
    private static final int MAX_PATH_CELLS = 128;
    /**
     * Keyed by server identity; the inner LinkedHashMap makes tick visit sessions in the order
     * they were registered.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();
    /**
     * Classes other than HATCH_ENTITY, or ones lacking any of the three public methods, get an
     * all-null entry, which hatch() reads as "not a hatch".
     */
    private static final ClassValue<HatchMethods> HATCH_METHODS = new ClassValue<>() {
        @Override protected HatchMethods computeValue(Class<?> type) {
            if (!type.getName().equals(HATCH_ENTITY)) return new HatchMethods(null, null, null);
            try {
                return new HatchMethods(type.getMethod("isOpen"), type.getMethod("moving"),
                        type.getMethod("toggle", Player.class));
            } catch (ReflectiveOperationException missing) {
                return new HatchMethods(null, null, null);
            }
        }
    };

    private TraderSafezoneEgress() {}

    /**
     * Only registers a session, silently returning unless the site is SECURED, released, in this
     * dimension, not already tracked, and its identified, AI-less villager is in the level and
     * inside the bunker interior; movement happens later in tick.
     */
    public static void start(ServerLevel level, TraderSafezoneSavedData.View view) {
        requireServerThread(level.getServer());
        if (view.phase() != TraderSafezonePhase.SECURED || !view.releasedTrader()
                || !view.dimension().equals(level.dimension().identifier().toString())) return;
        Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(level.getServer(), ignored -> new LinkedHashMap<>());
        // A session still in cleanup also blocks a new start for the same site.
        if (sessions.containsKey(view.settlementUuid())) return;
        Entity entity = level.getEntity(TraderIdentity.entityUuid(view.settlementUuid()));
        if (!(entity instanceof Villager villager) || !identified(villager, view.settlementUuid())
                || !Bruecke2.isAddedToLevel(villager) || !villager.isNoAi()
                || !view.geometry().bunkerInterior().contains(villager.position())) return;
        Session session = new Session(level.dimension(), view, villager.getId(),
                level.getGameTime(), System.nanoTime());
        sessions.put(view.settlementUuid(), session);
    }

    /**
     * False once a session is finished, even while it lingers for hatch cleanup.
     */
    public static boolean isActive(MinecraftServer server, UUID site) {
        Map<UUID, Session> sessions = SESSIONS.get(server);
        return sessions != null && sessions.containsKey(site) && sessions.get(site).active;
    }

    /**
     * Unlike isActive, stays true during cleanup, so callers can see the hatch is still held.
     */
    static boolean ownsHatch(MinecraftServer server, UUID site) {
        Map<UUID, Session> sessions = SESSIONS.get(server);
        return sessions != null && sessions.containsKey(site);
    }

    /** True while an active egress session owns this villager in this level. */
    public static boolean keepsPosition(ServerLevel level, UUID site, Villager villager) {
        Map<UUID, Session> sessions = SESSIONS.get(level.getServer());
        Session session = sessions == null ? null : sessions.get(site);
        return session != null && session.active && session.dimension.equals(level.dimension())
                && session.entityId == villager.getId() && identified(villager, site)
                && level.getEntity(villager.getUUID()) == villager && Bruecke2.isAddedToLevel(villager);
    }

    /**
     * Only marks the session finished; tick reports it and runs the hatch cleanup afterwards.
     */
    public static void abort(MinecraftServer server, UUID site) {
        requireServerThread(server);
        Map<UUID, Session> sessions = SESSIONS.get(server);
        if (sessions != null && sessions.containsKey(site)) finish(sessions.get(site));
    }

    /** Re-adopts a reloaded close marker so the hatch still gets closed. */
    public static void recoverClose(ServerLevel level, UUID site, Villager villager) {
        requireServerThread(level.getServer());
        // Requires the villager to be the site's identified trader and to still carry CLOSE_TAG.
        if (!identified(villager, site) || !villager.entityTags().contains(CLOSE_TAG)) return;
        TraderSafezoneSavedData data = TraderSafezoneSavedData.find(level.getServer());
        TraderSafezoneSavedData.View view = data == null ? null : data.state(site).orElse(null);
        // Recovery only applies when the villager already stands on the canonical anchor block,
        // i.e. the walk had completed.
        if (view == null || view.phase() != TraderSafezonePhase.SECURED || !view.releasedTrader()
                || !view.dimension().equals(level.dimension().identifier().toString())
                || !villager.blockPosition().equals(view.canonicalTraderAnchor())) return;
        Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(level.getServer(), ignored -> new LinkedHashMap<>());
        if (sessions.containsKey(site)) return;
        Session recovery = new Session(level.dimension(), view, villager.getId(),
                level.getGameTime(), System.nanoTime());
        // Inactive and already notified, so tick skips movement and reporting and goes straight to
        // closing the hatch.
        recovery.active = false;
        recovery.notified = true;
        sessions.put(site, recovery);
    }

    /** Advances sessions and returns the sites whose egress finished this tick. */
    public static List<UUID> tick(MinecraftServer server) {
        requireServerThread(server);
        Map<UUID, Session> sessions = SESSIONS.get(server);
        if (sessions == null) return List.of();
        List<UUID> changed = new ArrayList<>();
        Iterator<Map.Entry<UUID, Session>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> entry = iterator.next();
            Session session = entry.getValue();
            ServerLevel level = server.getLevel(session.dimension);
            // Active sessions in a loaded level advance one step; a missing level ends the
            // session, and its cleanup then only counts ticks until removal.
            if (level != null && session.active) {
                try {
                    advance(level, session);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    LOGGER.warn("Trader egress {} falls back to canonical anchor: {}", entry.getKey(),
                            failure.toString());
                    finish(session);
                }
            } else if (level == null) {
                finish(session);
            }
            // Each site appears in the returned list at most once, on the tick its session first
            // becomes inactive.
            if (!session.active && !session.notified) { changed.add(entry.getKey()); session.notified = true; }
            if (!session.active) {
                // Cleanup retries every tick; the entry is dropped when the hatch is closed or
                // after more than 200 attempts.
                session.cleanupTicks++;
                boolean closed = false;
                if (level != null) try {
                    closed = closeAfterArrival(level, session);
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    LOGGER.warn("Trader hatch cleanup {} deferred: {}", entry.getKey(), failure.toString());
                    // Pushes the counter past the limit so a failing cleanup is removed this same
                    // tick instead of retrying.
                    session.cleanupTicks = 201;
                }
                if (closed || session.cleanupTicks > 200) iterator.remove();
            }
        }
        // Removes the server's empty map so a later start creates a fresh one.
        if (sessions.isEmpty()) SESSIONS.remove(server);
        return List.copyOf(changed);
    }

    /**
     * Drops every session for the server without closing any hatch.
     */
    public static void clear(MinecraftServer server) { SESSIONS.remove(server); }

    private static void advance(ServerLevel level, Session session) throws ReflectiveOperationException {
        if (expired(level.getGameTime() - session.startedTick, System.nanoTime() - session.startedNanos)) {
            finish(session); return;
        }
        Entity entity = level.getEntity(TraderIdentity.entityUuid(session.view.settlementUuid()));
        if (!(entity instanceof Villager villager) || !keepsPosition(level, session.view.settlementUuid(), villager)
                || !villager.isAlive() || !villager.isNoAi()) { finish(session); return; }
        BlockPos hatchPos = session.view.geometry().bunkerHatch();
        // Bottom of the ladder shaft: the hatch column at the hide anchor's height.
        BlockPos ladderBase = new BlockPos(hatchPos.getX(),
                session.view.geometry().bunkerHideAnchor().getY(), hatchPos.getZ());
        switch (session.phase) {
            case APPROACH -> {
                // Walks the interior floor to the ladder base; the path is cleared so a later
                // horizontal walk plans anew.
                if (followHorizontal(level, villager, session, ladderBase,
                        session.view.geometry().bunkerInterior(), false)) {
                    session.phase = Phase.OPEN; session.path = null;
                }
            }
            case OPEN -> {
                Hatch hatch = hatch(level, hatchPos);
                if (hatch == null) { finish(session); return; }
                // Toggles only a closed, idle hatch, and tags the villager only if the toggle
                // reports success.
                if (!hatch.open() && !hatch.moving()) {
                    if (hatch.toggle()) villager.addTag(CLOSE_TAG);
                }
                // Waits until the reflective state and the block's "open" property both say open
                // and the hatch has stopped moving.
                if (hatch.open() && !hatch.moving() && TraderSafezoneConditions.propertyEquals(
                        level.getBlockState(hatchPos), "open", true)) session.phase = Phase.CLIMB;
            }
            case CLIMB -> {
                BlockPos destination = hatchPos.above();
                BlockPos feet = villager.blockPosition();
                // Below hatch level the villager must stand in a loaded climbable block, or the
                // climb is abandoned.
                if (feet.getY() < hatchPos.getY() && (!loaded(level, feet)
                        || !level.getBlockState(feet).is(BlockTags.CLIMBABLE))) {
                    finish(session); return;
                }
                Direction face = ladderFacing(level, ladderBase);
                if (face == null) { finish(session); return; }
                // Faces the ladder, opposite to its facing property, while climbing straight up to
                // the lip height above the hatch.
                face(villager, face.getOpposite().getStepX(), face.getOpposite().getStepZ());
                if (move(level, villager, center(destination).add(0.0D, CLASSIC_COAMING, 0.0D),
                        session.view.geometry().area(), true)) {
                    session.phase = Phase.STEP_OUT; session.path = null;
                }
            }
            case STEP_OUT -> {
                // The exit and onward path are planned once; planExit also fills session.path for
                // WALK.
                if (session.exit == null && !planExit(level, villager, session)) {
                    finish(session); return;
                }
                if (move(level, villager, center(session.exit).add(0.0D, CLASSIC_COAMING, 0.0D),
                        session.view.geometry().area(), false)) session.phase = Phase.STEP_DOWN;
            }
            case STEP_DOWN -> {
                // Drops the coaming height onto the exit cell's floor, only while that floor is
                // still sturdy.
                if (supported(level, session.exit, false) && move(level, villager,
                        center(session.exit), session.view.geometry().area(), true)) session.phase = Phase.WALK;
            }
            case WALK -> {
                BlockPos destination = session.view.canonicalTraderAnchor();
                // A 17 × 6 × 17 box centred on the hatch column and starting at hatch height,
                // clipped to the site area; planExit uses the same bounds.
                AABB nearHatch = new AABB(hatchPos.getX() - 8, hatchPos.getY(), hatchPos.getZ() - 8,
                        hatchPos.getX() + 9, hatchPos.getY() + 6, hatchPos.getZ() + 9)
                        .intersect(session.view.geometry().area());
                // Follows the path planExit stored, because session.path is not null here, so no
                // new search runs.
                if (followHorizontal(level, villager, session, destination, nearHatch, true))
                    session.phase = Phase.CLOSE;
            }
            case CLOSE -> { if (closeAfterArrival(level, session)) finish(session); }
        }
    }

    /**
     * Moves at most one STEP per call and returns true once every waypoint is reached. The path is
     * planned lazily and needs start and target on one layer. A waypoint that loses its floor
     * makes the villager wait, not fail, until the timeout.
     */
    private static boolean followHorizontal(ServerLevel level, Villager villager, Session session,
            BlockPos target, AABB bounds, boolean startAboveHatch) {
        if (session.path == null) {
            BlockPos start = villager.blockPosition();
            if (start.getY() != target.getY()) { finish(session); return false; }
            session.path = horizontalPath(start, target, bounds, (from, to) -> {
                AABB sweep = boxAt(villager, center(from)).minmax(boxAt(villager, center(to)));
                return safeSpace(level, villager, sweep, bounds)
                        && supported(level, to, startAboveHatch
                        && to.equals(session.view.geometry().bunkerHatch().above()));
            });
            session.next = 0;
            // An empty result means no route or the search cap was hit, which ends the egress.
            if (session.path.isEmpty()) { finish(session); return false; }
        }
        if (session.next >= session.path.size()) return true;
        BlockPos waypoint = session.path.get(session.next);
        if (!supported(level, waypoint, startAboveHatch
                && waypoint.equals(session.view.geometry().bunkerHatch().above()))) return false;
        if (move(level, villager, center(waypoint), bounds, false)) session.next++;
        return session.next >= session.path.size();
    }

    /**
     * Tries the gate direction, then clockwise, counter-clockwise and opposite. A direction is
     * taken when the exit floor is sturdy, both lip moves sweep clear space, and a path to the
     * anchor exists within the bounds. The first one that fits stores exit, path and index.
     */
    private static boolean planExit(ServerLevel level, Villager villager, Session session) {
        BlockPos hatch = session.view.geometry().bunkerHatch();
        AABB bounds = new AABB(hatch.getX() - 8, hatch.getY(), hatch.getZ() - 8,
                hatch.getX() + 9, hatch.getY() + 6, hatch.getZ() + 9)
                .intersect(session.view.geometry().area());
        Direction preferred = session.view.geometry().gateFacing();
        for (Direction direction : new Direction[]{preferred, preferred.getClockWise(),
                preferred.getCounterClockWise(), preferred.getOpposite()}) {
            BlockPos exit = hatch.above().relative(direction);
            if (!supported(level, exit, false)) continue;
            List<Vec3> transition = lipWaypoints(hatch, exit);
            // Sweep from the current box up to the lip above the exit, then from that lip down
            // onto the exit floor.
            if (!safeSpace(level, villager, villager.getBoundingBox()
                    .minmax(boxAt(villager, transition.get(1))), bounds)) continue;
            if (!safeSpace(level, villager, boxAt(villager, transition.get(1))
                    .minmax(boxAt(villager, transition.get(2))), bounds)) continue;
            List<BlockPos> path = horizontalPath(exit, session.view.canonicalTraderAnchor(), bounds,
                    (from, to) -> supported(level, to, false)
                    && safeSpace(level, villager, boxAt(villager, center(from))
                    .minmax(boxAt(villager, center(to))), bounds));
            if (!path.isEmpty()) { session.exit = exit; session.path = path; session.next = 0; return true; }
        }
        return false;
    }

    /** Waypoints from above the hatch onto the coaming lip of the adjacent exit cell, then down to its floor. */
    static List<Vec3> lipWaypoints(BlockPos hatch, BlockPos exit) {
        BlockPos above = hatch.above();
        if (exit.getY() != above.getY() || Math.abs(exit.getX() - above.getX())
                + Math.abs(exit.getZ() - above.getZ()) != 1)
            throw new IllegalArgumentException("hatch exit requires an adjacent floor cell");
        return List.of(center(above).add(0.0D, CLASSIC_COAMING, 0.0D),
                center(exit).add(0.0D, CLASSIC_COAMING, 0.0D), center(exit));
    }

    /** Breadth-first path on one layer; empty when an endpoint is out of bounds or the search grows too large. */
    static List<BlockPos> horizontalPath(BlockPos start, BlockPos target, AABB bounds,
            BiPredicate<BlockPos, BlockPos> edgeClear) {
        if (start.getY() != target.getY() || !TraderSafezoneGeometry.containsCell(bounds, start)
                || !TraderSafezoneGeometry.containsCell(bounds, target)) return List.of();
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // previous maps each reached cell to its predecessor; the start maps to itself and stops
        // the walk back.
        previous.put(start, start); queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos at = queue.removeFirst();
            if (at.equals(target)) {
                ArrayList<BlockPos> path = new ArrayList<>();
                for (BlockPos cursor = target; !cursor.equals(start); cursor = previous.get(cursor)) path.add(cursor);
                Collections.reverse(path);
                if (path.isEmpty()) path.add(target);
                return List.copyOf(path);
            }
            for (Direction direction : new Direction[]{Direction.NORTH, Direction.EAST,
                    Direction.SOUTH, Direction.WEST}) {
                BlockPos next = at.relative(direction);
                if (previous.containsKey(next) || !TraderSafezoneGeometry.containsCell(bounds, next)) continue;
                // Checked before the edge test, so once 128 cells are recorded any further
                // in-bounds unvisited neighbour aborts the whole search.
                if (previous.size() >= MAX_PATH_CELLS) return List.of();
                if (!edgeClear.test(at, next)) continue;
                previous.put(next, at); queue.addLast(next);
            }
        }
        return List.of();
    }

    /**
     * Negative elapsed values count as expired, as does passing 300 ticks or 15 s, whichever comes
     * first.
     */
    static boolean expired(long elapsedTicks, long elapsedNanos) {
        return elapsedTicks < 0L || elapsedNanos < 0L || elapsedTicks > 300L
                || elapsedNanos > TIMEOUT_NANOS;
    }

    /**
     * Returns true only on arrival within 1e-4 blocks. Without climb, any vertical step is
     * refused, so horizontal targets must be at the villager's height. A blocked or clipped move
     * just returns false and is retried next tick. Example: 0.5 blocks away takes steps of 0.18,
     * 0.18, then 0.14.
     */
    private static boolean move(ServerLevel level, Villager villager, Vec3 target, AABB bounds,
            boolean climb) {
        Vec3 delta = target.subtract(villager.position());
        if (delta.lengthSqr() < 1.0E-8D) return true;
        Vec3 step = delta.length() <= STEP ? delta : delta.normalize().scale(STEP);
        if (!climb && Math.abs(step.y) > 1.0E-6D) return false;
        if (!safeSpace(level, villager, villager.getBoundingBox().expandTowards(step), bounds)) return false;
        if (!climb) face(villager, step.x, step.z);
        // Navigation is stopped and velocity zeroed on both sides of the move so vanilla motion
        // adds no drift, and fall distance is cleared after the scripted drop.
        villager.getNavigation().stop();
        villager.setDeltaMovement(Vec3.ZERO);
        villager.move(MoverType.SELF, step);
        villager.setDeltaMovement(Vec3.ZERO);
        villager.resetFallDistance();
        return villager.position().distanceToSqr(target) < 1.0E-8D;
    }

    private static boolean safeSpace(ServerLevel level, Villager villager, AABB box, AABB bounds) {
        // The box must lie inside bounds; then each overlapped block must be loaded and free of
        // fluid before the collision test.
        if (box.minX < bounds.minX || box.maxX > bounds.maxX || box.minY < bounds.minY
                || box.maxY > bounds.maxY || box.minZ < bounds.minZ || box.maxZ > bounds.maxZ) {
            return false;
        }
        for (BlockPos cell : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(Math.nextDown(box.maxX), Math.nextDown(box.maxY), Math.nextDown(box.maxZ)))) {
            if (!loaded(level, cell) || !level.getFluidState(cell).isEmpty()) return false;
        }
        return level.noCollision(villager, box);
    }

    /**
     * The floor below must be loaded and sturdy on top; shaftExit skips only the sturdiness test.
     */
    private static boolean supported(ServerLevel level, BlockPos feet, boolean shaftExit) {
        BlockPos floor = feet.below();
        return loaded(level, floor) && (shaftExit || level.getBlockState(floor)
                .isFaceSturdy(level, floor, Direction.UP));
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // getChunkNow avoids loading chunks; entities must also be loaded and the position
        // entity-ticking.
        return level.isInWorldBounds(pos) && level.getChunkSource()
                .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null
                && level.areEntitiesLoaded(ChunkPos.containing(pos).pack())
                && level.isPositionEntityTicking(pos);
    }

    private static Direction ladderFacing(ServerLevel level, BlockPos base) {
        if (!loaded(level, base)) return null;
        BlockState state = level.getBlockState(base);
        if (!state.is(BlockTags.CLIMBABLE)) return null;
        // The ladder direction is read from a property named "facing"; null when it is absent or
        // not a Direction.
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
        return property != null && state.getValue(property) instanceof Direction direction ? direction : null;
    }

    /**
     * True means nothing is left to do: no CLOSE_TAG, or the hatch is now closed. Any missing
     * precondition returns false so the caller retries next tick.
     */
    private static boolean closeAfterArrival(ServerLevel level, Session session)
            throws ReflectiveOperationException {
        Entity entity = level.getEntity(TraderIdentity.entityUuid(session.view.settlementUuid()));
        if (!(entity instanceof Villager villager) || !identified(villager, session.view.settlementUuid())
                || !villager.blockPosition().equals(session.view.canonicalTraderAnchor())) return false;
        if (!villager.entityTags().contains(CLOSE_TAG)) return true;
        BlockPos pos = session.view.geometry().bunkerHatch();
        // Hatch block stretched one block up and down and 0.05 sideways; the hatch stays open
        // while any other entity or the villager's own box is in it.
        AABB shaft = new AABB(pos).inflate(0.05D, 1.0D, 0.05D);
        if (!loaded(level, pos) || !level.getEntities(villager, shaft).isEmpty()
                || villager.getBoundingBox().intersects(shaft)) return false;
        Hatch hatch = hatch(level, pos);
        if (hatch == null) return false;
        // A toggle that starts the hatch moving gives false here; a later call sees it closed and
        // removes the tag.
        if (hatch.open() && !hatch.moving()) hatch.toggle();
        boolean closed = !hatch.open() && !hatch.moving();
        if (closed) villager.removeTag(CLOSE_TAG);
        return closed;
    }

    private static Hatch hatch(ServerLevel level, BlockPos pos) {
        if (!loaded(level, pos)) return null;
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // The block's registry id must match the hatch before its block entity is looked up in the
        // chunk's map.
        if (!BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pos).getBlock()).toString().equals(HATCH))
            return null;
        BlockEntity entity = chunk.getBlockEntities().get(pos);
        if (entity == null || entity.isRemoved() || entity.getLevel() != level) return null;
        HatchMethods methods = HATCH_METHODS.get(entity.getClass());
        return methods.open == null ? null : new Hatch(entity, methods);
    }

    private static AABB boxAt(Villager villager, Vec3 feet) {
        // Shifts the villager's current box so its feet land on the given point.
        return villager.getBoundingBox().move(feet.subtract(villager.position()));
    }

    private static Vec3 center(BlockPos pos) {
        // Horizontal centre of the block at its floor height.
        return new Vec3(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    private static void face(Villager villager, double x, double z) {
        if (x * x + z * z < 1.0E-8D) return;
        // atan2(-x, z) yields yaw 0 when moving toward +Z and -90 when moving toward +X.
        float yaw = (float) Math.toDegrees(Math.atan2(-x, z));
        villager.setYRot(yaw);
        villager.setYBodyRot(yaw);
        villager.setYHeadRot(yaw);
    }

    private static boolean identified(Villager villager, UUID site) {
        // The UUID must be the site's derived trader UUID, and the tags must both pass the
        // expectation check and name this site.
        return TraderIdentity.entityUuid(site).equals(villager.getUUID())
                && TraderIdentity.isExpected(villager.getUUID(), villager.entityTags())
                && TraderIdentity.settlementUuid(villager.entityTags()).filter(site::equals).isPresent();
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("Trader egress requires the server thread");
    }
    /**
     * Only flips the flag; reporting and hatch cleanup happen in tick.
     */
    private static void finish(Session session) { session.active = false; }

    private enum Phase { APPROACH, OPEN, CLIMB, STEP_OUT, STEP_DOWN, WALK, CLOSE }
    private record HatchMethods(Method open, Method moving, Method toggle) {}
    /**
     * Reflective results that are not Boolean.TRUE read as false.
     */
    private record Hatch(BlockEntity entity, HatchMethods methods) {
        boolean open() throws ReflectiveOperationException {
            return Boolean.TRUE.equals(methods.open.invoke(entity));
        }
        boolean moving() throws ReflectiveOperationException {
            return Boolean.TRUE.equals(methods.moving.invoke(entity));
        }
        boolean toggle() throws ReflectiveOperationException {
            // The toggle runs with a null player through TraderSafezoneHatchAccess.egressToggle; a
            // block entity outside a ServerLevel reports false.
            if (entity.getLevel() instanceof ServerLevel level) {
                return TraderSafezoneHatchAccess.egressToggle(level, entity.getBlockPos(),
                        () -> Boolean.TRUE.equals(methods.toggle.invoke(entity, (Player) null)));
            }
            return false;
        }
    }

    /**
     * Mutable state of one egress, changed only on the server thread by advance, tick and
     * recoverClose.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final TraderSafezoneSavedData.View view;
        final int entityId;
        final long startedTick;
        final long startedNanos;
        Phase phase = Phase.APPROACH;
        /**
         * Waypoints shared by APPROACH and WALK, with next as the index of the next one to reach.
         */
        List<BlockPos> path;
        /**
         * Floor cell beside the hatch chosen by planExit; null until then.
         */
        BlockPos exit;
        int next;
        boolean active = true;
        /**
         * Set once the site has been returned from tick, or from the start for recovered sessions.
         */
        boolean notified;
        int cleanupTicks;

        Session(ResourceKey<Level> dimension, TraderSafezoneSavedData.View view, int entityId,
                long tick, long nanos) {
            this.dimension = dimension;
            this.view = view;
            this.entityId = entityId;
            startedTick = tick;
            startedNanos = nanos;
        }
    }
}
