package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * Puts properties back after they have gone untouched for a number of days
 * of play.
 *
 * <p>Every touch (closing a container inside an indexed property, or the
 * b7-loot touch listener) records the time of the last touch. When a chunk
 * loads, the records covering it are queued and worked off one per second in
 * the server tick. A due record is only reset when all chunks of its box are
 * loaded and no non-spectator player is within {@link #NEAR} blocks of the
 * box.</p>
 */
@EventBusSubscriber(modid = "b7_settlements")
public final class MissionLootResetScheduler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Distance in blocks beyond the record's box within which a player
     * blocks the reset.
     */
    public static final int NEAR = 40;

    /**
     * When set, replaces the settlement index lookup of a POI by its UUID.
     */
    public static volatile Function<UUID, Optional<PoiRecord>> poiLookup;

    /**
     * Counters for tests and live checks: resets carried out, refusals
     * because a player was too close, refusals because the chunks were not
     * loaded, and touches recorded.
     */
    public static volatile int resets;
    public static volatile int refusedNear;
    public static volatile int refusedChunks;
    public static volatile int touches;

    /**
     * Registers how records of a kind other than {@code "poi"} are put back.
     * A record of that kind is only removed once the function returns true;
     * it is checked under the same rules as loot records.
     *
     * @param kind   value stored in the record's {@code kind} field
     * @param unlock returns true when the place has been put back
     */
    public static void registerKind(String kind, BiFunction<ServerLevel, UUID, Boolean> unlock) {
        KINDS.put(kind, unlock);
    }

    private static final java.util.Map<String, BiFunction<ServerLevel, UUID, Boolean>> KINDS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * When set, replaces the built-in loot reset for {@code "poi"} records.
     */
    public static volatile BiFunction<ServerLevel, UUID, MissionLootReset.LootResult> resetHook;

    private MissionLootResetScheduler() {
    }

    /**
     * Marks the indexed property at this position as touched; positions
     * outside any known property are ignored.
     */
    public static void touched(ServerLevel level, BlockPos pos) {
        try {
            String dimension = level.dimension().identifier().toString();
            var found = SettlementIndexSavedData.get(level.getServer()).propertyAt(dimension, pos);
            if (found.isEmpty()) {
                return;
            }
            touchPoi(level, found.get());
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.debug("B7LOOTRESET touch at {} failed ({})", pos, exception.toString());
        }
    }

    /**
     * Saved record: dimension, box as {@code [minX, minZ, maxX, maxZ]}, time
     * of the last touch and the kind of record.
     */
    public record Rec(String dim, List<Integer> box, long last, String kind) {
        /**
         * The kind is optional and defaults to {@code "poi"}.
         */
        static final Codec<Rec> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Rec::dim),
                Codec.INT.listOf().fieldOf("box").forGetter(Rec::box),
                Codec.LONG.fieldOf("last").forGetter(Rec::last),
                Codec.STRING.optionalFieldOf("kind", "poi").forGetter(Rec::kind)
        ).apply(i, Rec::new));
    }

    public static final class Data extends SavedData {
        static final Codec<Data> CODEC = Codec.unboundedMap(Codec.STRING, Rec.CODEC)
                .xmap(Data::new, d -> d.recs);
        static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("b7_settlements", "loot_reset"), Data::new, CODEC, null);

        final Map<String, Rec> recs;

        Data() {
            this.recs = new HashMap<>();
        }

        /**
         * Copies the decoded map, which need not be mutable, so records can be put and removed
         * after loading.
         */
        Data(Map<String, Rec> recs) {
            this.recs = new HashMap<>(recs);
        }

        public static Data get(MinecraftServer server) {
            // Kept in the overworld's storage whatever the record's dimension, so one map holds
            // every dimension's records.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        public Map<String, Rec> records() {
            return Collections.unmodifiableMap(recs);
        }
    }

    /**
     * Days of play until a touched place is put back, read from b7-loot when
     * available, otherwise from {@code b7.lootreset.days} (default 7);
     * {@code <= 0} disables the resets.
     */
    public static int days() {
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                // Only reflective failures fall back; a result of another type throws
                // ClassCastException out of here.
                return (int) loot.days.invoke(null);
            } catch (ReflectiveOperationException ignored) {
                // fall back to the system property
            }
        }
        return Integer.getInteger("b7.lootreset.days", 7);
    }

    /**
     * Active ticks that count as one day of play, read from b7-loot when
     * available, otherwise from {@code b7.lootreset.dayTicks} (default 72000).
     */
    public static long ticksPerDay() {
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (long) loot.ticksPerDay.invoke(null);
            } catch (ReflectiveOperationException ignored) {
                // fall back to the system property
            }
        }
        return Long.getLong("b7.lootreset.dayTicks", 72000L);
    }

    /**
     * Current time for touches and checks, read from b7-loot when available,
     * otherwise the game time of the overworld.
     */
    public static long now(ServerLevel level) {
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            try {
                return (long) loot.now.invoke(null, level);
            } catch (ReflectiveOperationException ignored) {
                // fall back to the overworld clock
            }
        }
        // All dimensions share the overworld clock, so a touch and a later check in different
        // levels stay comparable.
        return level.getServer().overworld().getGameTime();
    }

    /** Marks this property as touched now. */
    public static void touchPoi(ServerLevel level, PoiRecord poi) {
        BlockBox box = poi.worldBounds();
        touchBox(level, poi.poiUuid(), poi.dimension(),
                box.minX(), box.minZ(), box.maxX(), box.maxZ(), now(level));
    }

    /** Marks an area of the given kind in this level as touched now. */
    public static void touchArea(ServerLevel level, String kind, UUID mission,
                                 int minX, int minZ, int maxX, int maxZ) {
        touchBox(level, kind, mission, level.dimension().identifier().toString(),
                minX, minZ, maxX, maxZ, now(level));
    }

    /**
     * Records a {@code "poi"} touch for this box at the given time.
     */
    public static void touchBox(ServerLevel level, UUID mission, String dim,
                                int minX, int minZ, int maxX, int maxZ, long last) {
        touchBox(level, "poi", mission, dim, minX, minZ, maxX, maxZ, last);
    }

    /**
     * Like {@link #touchBox(ServerLevel, UUID, String, int, int, int, int, long)},
     * but for records of the given kind.
     */
    public static void touchBox(ServerLevel level, String kind, UUID mission, String dim,
                                int minX, int minZ, int maxX, int maxZ, long last) {
        // Keyed by UUID: a second touch replaces the record, refreshing the time and possibly the
        // kind. Height is not stored; only X and Z matter.
        Rec rec = new Rec(dim, List.of(minX, minZ, maxX, maxZ), last, kind);
        Data data = Data.get(level.getServer());
        Rec previous = data.recs.put(mission.toString(), rec);
        data.setDirty();
        // The rebuild already sees the new record; indexing it again is harmless because the chunk
        // sets drop duplicates.
        ensureIndex(level.getServer());
        // A repeat touch only refreshes the time; the chunk index already holds this UUID.
        if (previous == null) {
            index(mission, rec);
        }
        touches++;
    }

    /** UUIDs of the records whose box covers this chunk. */
    public static Set<UUID> poisAt(String dim, int cx, int cz) {
        var perDim = INDEX.get(dim);
        var set = perDim == null ? null : perDim.get(ChunkPos.pack(cx, cz));
        // A copy, so callers cannot change the index.
        return set == null ? Set.of() : Set.copyOf(set);
    }

    /**
     * Closing any container other than the player's own inventory counts as
     * touching the property the player stands in.
     */
    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        // Spectators and the player's own inventory never count as a touch.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getContainer() instanceof InventoryMenu
                || !(player.level() instanceof ServerLevel level)
                || player.isSpectator()) {
            return;
        }
        touched(level, player.blockPosition());
    }

    // ---- scheduler
    private static final ArrayDeque<UUID> QUEUE = new ArrayDeque<>();
    /**
     * Mirrors QUEUE for a fast duplicate test: a UUID sits in the queue at most once until it is
     * polled.
     */
    private static final Set<UUID> QUEUED = new HashSet<>();

    /**
     * Dimension → packed chunk → UUIDs of the records whose box covers that
     * chunk; rebuilt lazily from the saved data.
     */
    private static final Map<String, Map<Long, Set<UUID>>> INDEX = new HashMap<>();
    /**
     * False means INDEX may be stale; the next ensureIndex rebuilds it from the saved data.
     */
    private static boolean indexed;

    private static void index(UUID mission, Rec r) {
        var perDim = INDEX.computeIfAbsent(r.dim(), k -> new HashMap<>());
        // >> 4 turns block into chunk coordinates, rounding down for negatives: a box from x -1 to
        // 31 spans chunks -1, 0 and 1.
        for (int cx = r.box().get(0) >> 4; cx <= r.box().get(2) >> 4; cx++) {
            for (int cz = r.box().get(1) >> 4; cz <= r.box().get(3) >> 4; cz++) {
                perDim.computeIfAbsent(ChunkPos.pack(cx, cz), k -> new LinkedHashSet<>()).add(mission);
            }
        }
    }

    private static synchronized void ensureIndex(MinecraftServer server) {
        if (indexed) {
            return;
        }
        // Set before the loop, so a failing record cannot cause a rebuild on every call.
        indexed = true;
        INDEX.clear();
        for (var e : Data.get(server).recs.entrySet()) {
            try {
                // Keys that are not UUIDs are skipped; such records stay saved but are never
                // queued.
                index(UUID.fromString(e.getKey()), e.getValue());
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /** Queues the records covering a freshly loaded chunk for a check. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // With resets off, nothing is queued.
        if (!(event.getLevel() instanceof ServerLevel level) || days() <= 0) {
            return;
        }
        ensureIndex(level.getServer());
        // This lock guards QUEUE and QUEUED together.
        synchronized (QUEUE) {
            var perDim = INDEX.get(level.dimension().identifier().toString());
            if (perDim == null) {
                return;
            }
            var set = perDim.get(event.getChunk().getPos().pack());
            if (set == null) {
                return;
            }
            for (UUID uuid : set) {
                if (QUEUED.add(uuid)) {
                    QUEUE.add(uuid);
                }
            }
        }
    }

    private static int ticks;

    /**
     * Checks one queued record every 20 ticks so that a burst of chunk loads
     * does not cause a spike.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // 20 ticks, about once per second at the normal tick rate.
        if (++ticks % 20 != 0) {
            return;
        }
        UUID mission;
        synchronized (QUEUE) {
            mission = QUEUE.poll();
            if (mission == null) {
                return;
            }
            // Freed once polled, so a later chunk load can queue it again. A record that is not
            // due is not requeued here; it waits for the next load of one of its chunks.
            QUEUED.remove(mission);
        }
        try {
            check(event.getServer(), mission);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("B7LOOTRESET check of {} failed ({})", mission, e.toString());
        }
    }

    /** Checks a record, resets it when due and returns a short status text. */
    public static String check(MinecraftServer server, UUID mission) {
        Data data = Data.get(server);
        Rec r = data.recs.get(mission.toString());
        if (r == null) {
            return "no record";
        }
        ServerLevel level = null;
        for (ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().identifier().toString().equals(r.dim())) {
                level = candidate;
            }
        }
        if (level == null) {
            return "no level " + r.dim();
        }
        int days = days();
        if (days <= 0) {
            return "off";
        }
        long elapsed = now(level) - r.last();
        // int times long gives a long, so large values do not overflow int. Defaults: 7 × 72000 =
        // 504000 ticks.
        long lock = days * ticksPerDay();
        if (elapsed < lock) {
            return "not due (" + elapsed + " of " + lock + " active ticks)";
        }
        for (int cx = r.box().get(0) >> 4; cx <= r.box().get(2) >> 4; cx++) {
            for (int cz = r.box().get(1) >> 4; cz <= r.box().get(3) >> 4; cz++) {
                // getChunkNow does not load chunks; a single missing chunk defers the whole
                // record.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    refusedChunks++;
                    return "chunks not all loaded";
                }
            }
        }
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) {
                continue;
            }
            double x = p.getX();
            double z = p.getZ();
            // Box maxima are inclusive block coordinates, hence + 1. Box x 0..15 with NEAR 40
            // blocks players from x -40 to 56. Height is ignored.
            if (x < r.box().get(0) - NEAR || x > r.box().get(2) + 1 + NEAR
                    || z < r.box().get(1) - NEAR || z > r.box().get(3) + 1 + NEAR) {
                continue;
            }
            refusedNear++;
            return "player near (" + p.getGameProfile().name() + ")";
        }
        BiFunction<ServerLevel, UUID, MissionLootReset.LootResult> hook = resetHook;
        Object what;
        if (!"poi".equals(r.kind())) {
            // another kind: put back by its registered function; the record
            // stays until that succeeds
            var unlock = KINDS.get(r.kind());
            if (unlock == null) {
                return "kind " + r.kind() + " not registered (yet)";
            }
            // Null or false both mean not yet; the record stays until a later check succeeds.
            if (!Boolean.TRUE.equals(unlock.apply(level, mission))) {
                return "kind " + r.kind() + ": not put back (yet)";
            }
            what = r.kind();
        } else if (hook != null) {
            // The record is removed whatever the hook returns.
            what = hook.apply(level, mission);
        } else {
            var lookup = poiLookup;
            Optional<PoiRecord> poi = lookup != null
                    ? lookup.apply(mission)
                    : SettlementIndexSavedData.get(server).poi(mission);
            if (poi.isEmpty()) {
                return "POI not registered (yet)";
            }
            // two phases: prepare the reset, then execute it
            var prepared = MissionLootReset.prepareLoot(level, poi.get());
            // A refused reset keeps the record for a later check.
            if (prepared.isEmpty()) {
                return "prepare refused";
            }
            what = MissionLootReset.executeLoot(level, prepared.get());
        }
        // Removed only after the place was put back.
        data.recs.remove(mission.toString());
        data.setDirty();
        // Until the rebuild, INDEX still lists this UUID; a check then answers "no record".
        indexed = false; // rebuild the index without this record
        resets++;
        return "reset " + what;
    }

    // ---- server lifecycle
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Static state outlives a server in the same JVM, so it is reset on start and on stop.
        INDEX.clear();
        QUEUE.clear();
        QUEUED.clear();
        indexed = false;
        MissionLootReset.Loot loot = MissionLootReset.Loot.get();
        if (loot != null) {
            // register with the b7-loot touch listeners, first dropping a
            // listener of this class left by an earlier load
            try {
                @SuppressWarnings("unchecked")
                List<BiConsumer<ServerLevel, BlockPos>> listeners = (List<BiConsumer<ServerLevel, BlockPos>>) loot.touch.get(null);
                // Matched by name, not by identity, so a listener left by an earlier load is found
                // too; otherwise each start would add one more.
                listeners.removeIf(l -> l.getClass().getName().contains("MissionLootResetScheduler"));
                listeners.add(MissionLootResetScheduler::touched);
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.info("B7LOOTRESET b7-loot touch listener not registered ({})", e.toString());
            }
        }
        LOGGER.info("B7LOOTRESET ready: {} play days after the last looting ({} active ticks per day), checked at chunk load",
                days(), ticksPerDay());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        INDEX.clear();
        QUEUE.clear();
        QUEUED.clear();
        indexed = false;
    }
}
