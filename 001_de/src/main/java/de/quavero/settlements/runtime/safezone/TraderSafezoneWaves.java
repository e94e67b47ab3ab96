package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/**
 * Populates the trader yard with zombies once the safezone is being secured.
 *
 * <p>Zombies are created through the entity type, tagged, and checked against
 * the installed Zombie admission rules before their spawn is finalized and
 * they enter the world. Placement only uses chunks that are already loaded and
 * ticking; no chunk is ever generated. Zombie UUIDs are deterministic per site
 * and slot, so a zombie that is still loaded counts as already present.
 */
public final class TraderSafezoneWaves {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ADMISSION_TAG = "dtc_mission_sleeper";
    /**
     * Set on the first failed admission lookup so the warning is logged only once while this class
     * stays loaded.
     */
    private static boolean bridgeWarning;

    /** Zombies per yard. */
    static final int YARD_ZOMBIES = 4;
    /** Wave serial used for yard zombies. */
    static final long YARD_WAVE = 1L;
    /** Minimum ticks between yard spawn attempts. */
    private static final long RETRY_TICKS = 100L;
    /** Attempts after which the yard counts as done. */
    private static final int MAX_ROUNDS = 6;

    /** Per server and site: earliest next attempt and rounds already run (transient). */
    private static final Map<MinecraftServer, Map<UUID, Round>> ROUNDS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * next is Long.MIN_VALUE until the first attempt, and then holds the earliest tick for the
     * next one. count only grows on attempts that got past the area check.
     */
    private static final class Round {
        long next = Long.MIN_VALUE;
        int count;
        boolean done;
    }

    private TraderSafezoneWaves() {
    }

    public static String siteTag(UUID site) {
        return "dtc_safezone_site_" + site;
    }

    static String waveTag(long waveSerial) {
        return "dtc_safezone_wave_" + waveSerial;
    }

    /** Deterministic UUID per site, wave and slot. */
    static UUID entityId(UUID settlement, long waveSerial, int ordinal) {
        // A name-based UUID: the same site, wave and slot always give the same id, so a loaded
        // zombie from an earlier round is found again by id.
        return UUID.nameUUIDFromBytes(("dtc-safezone-wave:" + settlement + ":" + waveSerial + ':' + ordinal)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the yard population for the site when there is room; returns the
     * number of newly spawned zombies.
     */
    static int spawnIfDue(ServerLevel level, TraderSafezoneSavedData store, TraderSafezoneSavedData.View view, int room) {
        // No room means no attempt at all, and the round state is left untouched.
        if (room <= 0) {
            return 0;
        }
        var state = store.state(view.settlementUuid());
        return state.isEmpty() ? 0 : yardZombies(level, store, state.get());
    }

    /** Asks the installed Zombie runtime rules, via reflection, whether this mob may spawn. */
    private static boolean admitted(Mob mob) {
        try {
            // The class is looked up without being initialised. Only true, true and then false
            // admit the mob; a null or non-Boolean result refuses it.
            Class<?> rules = Class.forName("de.morau.dtczombie.config.DtcRuntimeRules", false, TraderSafezoneWaves.class.getClassLoader());
            Method enabled = rules.getMethod("isEnabled", Mob.class);
            Method zombie = rules.getMethod("isAllowedZombie", Mob.class);
            Method block = rules.getMethod("shouldBlock", Mob.class, EntitySpawnReason.class);
            return Boolean.TRUE.equals(enabled.invoke(null, mob))
                    && Boolean.TRUE.equals(zombie.invoke(null, mob))
                    && Boolean.FALSE.equals(block.invoke(null, mob, EntitySpawnReason.EVENT));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Fail closed: no installed Zombie bridge means no sleeper entity.
            if (!bridgeWarning) {
                bridgeWarning = true;
                LOGGER.warn("Safezone waves unavailable: cannot confirm installed Zombie admission", exception);
            }
            return false;
        }
    }

    /** Chunk already loaded, entities loaded and ticking at this block; never generates chunks. */
    private static boolean positionReady(ServerLevel level, BlockPos pos) {
        // Placement also reads the block below and the block above, so both must lie inside the
        // build height.
        if (level.isOutsideBuildHeight(pos.below()) || level.isOutsideBuildHeight(pos.above())) {
            return false;
        }
        // An arithmetic shift floors, so x = -1 lands in chunk -1, not chunk 0.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        return level.getChunkSource().getChunkNow(cx, cz) != null
                && level.areEntitiesLoaded(new ChunkPos(cx, cz).pack())
                && level.isPositionEntityTicking(pos);
    }

    /**
     * Spawns up to {@link #YARD_ZOMBIES} zombies in the yard with deterministic
     * UUIDs, retrying at most {@link #MAX_ROUNDS} times. Once the yard is done
     * and the zone is still being secured, the follow-up wave is reserved.
     */
    static int yardZombies(ServerLevel level, TraderSafezoneSavedData store, TraderSafezoneSavedData.View view) {
        try {
            // Nothing to do once secured or once a wave serial is assigned.
            if (view.phase() == TraderSafezonePhase.SECURED || view.waveSerial() != 0L) {
                return 0;
            }
            UUID settlement = view.settlementUuid();
            Round round = ROUNDS.computeIfAbsent(level.getServer(), unused -> new HashMap<>())
                    .computeIfAbsent(settlement, unused -> new Round());
            long now = level.getGameTime();
            int delivered = 0;
            if (!round.done) {
                // For example, with next = 1100, a call at tick 1050 waits. A call at tick 900
                // runs, because a marker more than RETRY_TICKS ahead is ignored.
                if (round.next != Long.MIN_VALUE && now < round.next) {
                    // Throttle retries; a marker far in the future is ignored.
                    if (now >= round.next - RETRY_TICKS) {
                        return 0;
                    }
                }
                // This is set before the area check, so an unready area also waits RETRY_TICKS
                // without using up a round.
                round.next = now + RETRY_TICKS;
                if (!ModList.get().isLoaded("b7_zombies")) {
                    round.done = true; // zombie mod absent: nothing to spawn
                } else {
                    if (!TraderSafezoneConditions.areaReady(level, view.geometry())) {
                        return 0; // area not ready yet
                    }

                    // Probe the installed Zombie admission before touching any slot.
                    Zombie probe = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
                    boolean admissible = false;
                    if (probe != null) {
                        probe.addTag(ADMISSION_TAG);
                        admissible = admitted(probe);
                    }
                    int settledAtStart = 0;
                    if (admissible) {
                        List<Integer> pending = new ArrayList<>();
                        for (int i = 0; i < YARD_ZOMBIES; i++) {
                            // Only a loaded entity with the slot's id counts as present; an
                            // unloaded one is treated as missing.
                            if (level.getEntity(entityId(settlement, YARD_WAVE, i)) != null) {
                                settledAtStart++;
                            } else {
                                pending.add(i);
                            }
                        }
                        // There may be fewer positions than pending slots. The i-th position fills
                        // the i-th pending slot, and round.count changes the random sequence.
                        List<BlockPos> positions = yardPositions(level, view, pending.size(), round.count);
                        for (int i = 0; i < positions.size(); i++) {
                            BlockPos pos = positions.get(i);
                            UUID id = entityId(settlement, YARD_WAVE, pending.get(i));
                            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
                            if (zombie == null) {
                                continue;
                            }
                            // The id must be set before the zombie is added, so that the slot can
                            // be recognised later.
                            zombie.setUUID(id);
                            zombie.absSnapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                                    level.getRandom().nextFloat() * 360.0F, 0.0F);
                            zombie.addTag(ADMISSION_TAG);
                            zombie.addTag(siteTag(settlement));
                            zombie.addTag(waveTag(YARD_WAVE));
                            // Admission is asked again on the real zombie, now that it carries its
                            // site and wave tags.
                            if (admitted(zombie) && level.noCollision(zombie)) {
                                // Finalize equipment and difficulty before the zombie enters the world.
                                EventHooks.finalizeMobSpawn(zombie, level, level.getCurrentDifficultyAt(pos),
                                        EntitySpawnReason.EVENT, new Zombie.ZombieGroupData(false, false));
                                zombie.setPersistenceRequired();
                                // A spawn is counted only when the level returns this very
                                // instance for the id.
                                if (level.tryAddFreshEntityWithPassengers(zombie)
                                        && Bruecke2.isAddedToLevel(zombie)
                                        && level.getEntity(id) == zombie) {
                                    delivered++;
                                }
                            }
                        }
                    }
                    round.count++;
                    // For example, 3 present plus 1 delivered makes 4 and ends the yard. Otherwise
                    // the sixth round ends it.
                    if (settledAtStart + delivered >= YARD_ZOMBIES || round.count >= MAX_ROUNDS) {
                        round.done = true; // full, or out of rounds
                    }
                    if (delivered > 0 || round.done) {
                        LOGGER.info("B7_HAENDLER_HOFZOMBIES site={} neu={} vorhanden={} runde={} fertig={}",
                                settlement, delivered, settledAtStart, round.count, round.done);
                    }
                }
            }
            // Once the wave serial is assigned, the check at the top returns early, so the
            // reservation is not repeated.
            if (round.done && view.phase() == TraderSafezonePhase.SECURING) {
                // Yard finished: reserve the follow-up wave for the next tick.
                store.reserveWave(settlement, Math.max(1L, Math.addExact(now, 1L)));
            }
            return delivered;
        } catch (LinkageError | RuntimeException exception) {
            // Reported once; a failure here never propagates to the caller.
            if (!failureWarning) {
                failureWarning = true;
                LOGGER.warn("Safezone yard zombies failed (reported once)", exception);
            }
            return 0;
        }
    }

    private static boolean failureWarning;

    /** Up to {@code count} free yard spots under the placement rules. */
    private static List<BlockPos> yardPositions(ServerLevel level, TraderSafezoneSavedData.View view, int count, int round) {
        List<BlockPos> chosen = new ArrayList<>();
        if (count <= 0) {
            return chosen;
        }
        TraderSafezoneGeometry geo = view.geometry();
        AABB yard = TraderSafezoneConditions.yard(geo);
        // The yard is inset by one block at the low edges and two at the high edges. For example,
        // minX 10.0 and maxX 20.0 allow x from 11 to 18.
        int minX = (int) yard.minX + 1;
        int maxX = (int) yard.maxX - 2;
        int minZ = (int) yard.minZ + 1;
        int maxZ = (int) yard.maxZ - 2;
        if (maxX < minX || maxZ < minZ) {
            return chosen;
        }
        int floorY = geo.gateMaster().getY(); // yard floor taken at the gate's height
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator()) {
                players.add(player);
            }
        }
        // Deterministic per site and round.
        var site = view.settlementUuid();
        // The same site and round always give the same candidates, while the next round draws new
        // ones. For example, round 2 XORs in 2L << 32.
        var random = RandomSource.create(site.getMostSignificantBits() ^ site.getLeastSignificantBits() ^ (YARD_WAVE) ^ ((long) round << 32));
        // At most 192 tries, of which the first 128 use the strict rules.
        for (int attempt = 0; attempt < 192 && chosen.size() < count; attempt++) {
            // 2/3 strict (12/4/open sky), 1/3 relaxed (6/1/any).
            boolean strict = attempt < 128;
            int x = minX + random.nextInt(maxX - minX + 1);
            int z = minZ + random.nextInt(maxZ - minZ + 1);
            // Keep distance from players.
            if (within(players, x, z, strict ? 12.0D : 6.0D)) {
                continue;
            }
            // Keep the bunker hatch and generator clear.
            if (near(geo.bunkerHatch(), x, z, 2) || near(geo.generator(), x, z, 2)) {
                continue;
            }
            boolean clustered = false;
            for (BlockPos other : chosen) {
                if (near(other, x, z, strict ? 4 : 1)) {
                    clustered = true;
                    break;
                }
            }
            if (clustered) {
                continue;
            }
            for (int dy : new int[]{0, 1, -1}) { // floor level, or one block off
                BlockPos pos = new BlockPos(x, floorY + dy, z);
                // Only already loaded, ticking chunks are used.
                if (!positionReady(level, pos)) {
                    break;
                }
                if (level.getWorldBorder().isWithinBounds(pos)
                        && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.above()).isAir()       // head room
                        && level.getFluidState(pos).isEmpty()             // no spawn into fluids
                        && level.getFluidState(pos.above()).isEmpty()
                        && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP) // firm ground
                        && (strict ? level.canSeeSky(pos) : true)) {      // strict: open sky
                    chosen.add(pos);
                    break;
                }
            }
        }
        return chosen;
    }

    /** True if any player is within {@code radius} blocks horizontally of the block centre. */
    private static boolean within(List<ServerPlayer> players, int x, int z, double radius) {
        for (ServerPlayer player : players) {
            double dx = player.getX() - (x + 0.5D);
            double dz = player.getZ() - (z + 0.5D);
            // Squared distances are compared strictly, so radius 12 excludes anything closer than
            // 144 squared.
            if (dx * dx + dz * dz < radius * radius) {
                return true;
            }
        }
        return false;
    }

    /** Square horizontal distance check. */
    private static boolean near(BlockPos special, int x, int z, int radius) {
        // This is a square, not a circle: radius 2 covers a 5 by 5 area.
        return Math.abs(special.getX() - x) <= radius && Math.abs(special.getZ() - z) <= radius;
    }

}
