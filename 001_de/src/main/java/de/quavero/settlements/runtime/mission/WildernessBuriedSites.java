/*
 * Finds and checks a small buried-search site in the wilderness for a settlement trader's mission
 * offer, inside a ring of roughly 100 to 600 blocks around the trader, on an overworld driven by
 * the DtcV4 generator. Callers invoke select repeatedly (warm just calls it). Each offer gets a
 * Session holding a ranked candidate chunk list, the rejected chunks and any site found. Sessions
 * live in a per-server SessionCache that also holds a single Pending warmup shared by all offers.
 * Each step first surveys chunks that are already loaded; if nothing is pending, it asks the
 * terrain view to prepare one more candidate, later loads that chunk with a ticket and surveys it.
 * A found site becomes a PoiRecord with one rally anchor and markers from WildernessBuriedSoil;
 * unreserved, preparing and safe later recheck such records against the index and the live world.
 */
package de.quavero.settlements.runtime.mission;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.roads.RoadCorridorContracts;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class WildernessBuriedSites {
    /**
     * Building id stamped on every PoiRecord that createSite builds, which is what
     * isWilderness-style checks can key on.
     */
    public static final String BUILDING_ID = "b7_settlements:wilderness_buried_site";
    /**
     * The property box spans 15 by 15 blocks (center plus or minus 7), and the rally sits exactly
     * this far from the center along one axis.
     */
    private static final int SITE_RADIUS = 7;
    /**
     * Centers sit at local x and z 8 inside their chunk, so center plus or minus SITE_RADIUS stays
     * within local 1..15 and the whole box lies in one chunk.
     */
    private static final int CHUNK_CENTER = SITE_RADIUS + 1;
    /**
     * potentialArea shrinks this ring by SITE_RADIUS, giving centers between 107 and 593 blocks
     * from the trader, so a rally 7 blocks out can still fall in 100..600.
     */
    private static final int MIN_DISTANCE = 100;
    private static final int MAX_DISTANCE = 600;
    private static final int CITY_MARGIN = 8;
    private static final List<Direction> CARDINAL = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    /**
     * Per-step and per-session budgets: 8 loaded surveys per step, 64 candidates prechecked per
     * startWarmup call, 12 warm requests and 4 ticketed chunk loads per session, and 128 cached
     * sessions per server.
     */
    private static final int MAX_LOADED_SURVEYS = 8;
    private static final int MAX_WARM_CANDIDATES = 12;
    private static final int MAX_WARM_PREFLIGHTS = 64;
    private static final int MAX_WARM_CHUNKS = 4;
    private static final int MAX_SESSIONS = 128;
    /**
     * At 20 ticks per second, idle sessions expire after five minutes, each offer takes one search
     * step per 10 ticks, and a warmup gets 400 ticks (20 seconds) before its chunk is rejected.
     */
    private static final long CACHE_TICKS = 20L * 60 * 5;
    private static final long STEP_TICKS = 10L;
    private static final long WARM_TICKS = 20L * 20;
    /**
     * Keyed weakly by server, so a cache is dropped once its server is no longer referenced; only
     * reached through the synchronized cache method.
     */
    private static final Map<MinecraftServer, SessionCache> CACHES = new WeakHashMap<>();

    private WildernessBuriedSites() {}

    public record Site(PoiRecord poi, BuriedSearchSite search) {
        public UUID id() { return poi.poiUuid(); }
        /**
         * Assumes at least one rally anchor; getFirst throws on an empty list.
         */
        public BlockPos rally() { return poi.rallyAnchors().getFirst().position().blockPos(); }
    }

    public static boolean isWilderness(PoiRecord poi) { return BuriedSearchSite.wilderness(poi); }

    /** Advances the site search for this offer without using the result. */
    public static void warm(ServerLevel level, UUID settlement, UUID player,
            BlockPos anchor, int tier, long epoch) {
        // Uses the same OfferKey as a later select with equal arguments, so the progress made here
        // (candidates, rejections, pending warmup, found site) is what that select sees.
        select(level, settlement, player, anchor, tier, epoch);
    }

    /** Returns a verified buried site for this offer, advancing the search one step when due. */
    public static Optional<Site> select(ServerLevel level, UUID settlement, UUID player,
            BlockPos anchor, int tier, long epoch) {
        Context context = context(level);
        // context is null off the overworld, off the server thread or without the generator's
        // plans; tier 1 maps to the first DtcBiomeRole entry, so tier must index that list.
        if (context == null || tier < 1 || tier > DtcBiomeRole.ordered().size()) return Optional.empty();
        // immutable() keeps a mutable BlockPos passed by the caller from changing the map key
        // afterwards.
        OfferKey key = new OfferKey(settlement, player, anchor.immutable(), tier, epoch);
        SessionCache cache = cache(level.getServer());
        long now = level.getGameTime();
        // Expiry runs before the lookup, so an offer idle longer than CACHE_TICKS starts over with
        // a fresh session.
        cache.sessions.entrySet().removeIf(entry -> now - entry.getValue().lastUse > CACHE_TICKS);
        Session session = cache.sessions.computeIfAbsent(key, ignored -> new Session());
        session.lastUse = now;
        // The map is in access order, so computeIfAbsent moves this session to the end and
        // pollFirstEntry evicts the least recently used one, never the session just touched.
        if (cache.sessions.size() > MAX_SESSIONS) cache.sessions.pollFirstEntry();
        // A cached site is handed out only while still unclaimed and clear of other properties;
        // otherwise it is dropped and the search resumes.
        if (session.site != null && unreserved(context, session.site)) return Optional.of(session.site);
        session.site = null;
        // Calls between steps return empty even though work may be in flight; at most one step
        // runs per STEP_TICKS per offer.
        if (now < session.nextStep) return Optional.empty();
        session.nextStep = now + STEP_TICKS;

        // Radius 600 + 7 + 8 = 615 covers every town whose bounds could come within CITY_MARGIN of
        // any candidate's box.
        List<SettlementRecord> knownTowns = context.index().findSettlements(
                context.dimension(), anchor, MAX_DISTANCE + SITE_RADIUS + CITY_MARGIN);
        if (session.candidates == null) session.candidates = candidates(context, key, knownTowns);
        // Advancing the warmup first lets a pending chunk that has just become ready be surveyed
        // in this same step.
        advanceWarmup(context, cache, key, session, knownTowns, now);
        // While this offer owns the pending warmup, the loaded scan is skipped and only that chunk
        // is handled this step.
        if (session.site == null && (cache.pending == null || !cache.pending.key().equals(key))) {
            findLoadedSite(context, key, session, knownTowns);
        }
        // A new warmup starts only when no offer on this server has one pending, so preparation
        // runs for one chunk at a time.
        if (session.site == null && cache.pending == null) startWarmup(context, cache, key, session, knownTowns, now);
        return Optional.ofNullable(session.site);
    }

    /** Checks that the site is still unclaimed and does not overlap other properties. */
    public static boolean unreserved(ServerLevel level, Site site) {
        Context context = context(level);
        return context != null && unreserved(context, site);
    }

    /**
     * Passes when the site is in this dimension, its id is not yet in the index and its box
     * overlaps no nearby POI's property.
     */
    private static boolean unreserved(Context context, Site site) {
        return context.dimension().equals(site.poi().dimension())
                && context.index().poi(site.id()).isEmpty()
                && outsideOtherProperties(context, site.poi().propertyBounds(), site.search().center(), null);
    }

    /**
     * True while the site's chunk is unloaded or its routing cell is still pending; false for
     * records that fail the index or geometry checks, for ready cells and for failed lookups.
     */
    public static boolean preparing(ServerLevel level, PoiRecord poi) {
        Context context = context(level);
        BuriedSearchSite search = indexedSearch(context, poi);
        if (search == null || !expectedGeometry(poi, search.center())) return false;
        BlockPos center = search.center();
        ChunkPos chunk = ChunkPos.containing(center);
        if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) return true;
        DtcV4TerrainView.PreparedRoutingCell cell = peek(context, center);
        if (cell == null || cell.status() == DtcV4TerrainView.PreparedRoutingStatus.READY)
            return false;
        // request starts or polls preparation for the cell; only a PENDING answer counts as still
        // preparing.
        cell = request(context, center);
        return cell != null && cell.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING;
    }

    /**
     * Rechecks an indexed record in the loaded world: layout, area rules with the record's own id
     * excluded, the rally spot, and a fresh soil survey. Towns are looked up within 7 + 8 = 15
     * blocks of the center.
     */
    public static boolean safe(ServerLevel level, PoiRecord poi) {
        Context context = context(level);
        BuriedSearchSite search = indexedSearch(context, poi);
        if (search == null) return false;
        BlockPos center = search.center();
        ChunkPos chunk = ChunkPos.containing(center);
        LevelChunk loaded = level.getChunkSource().getChunkNow(chunk.x(), chunk.z());
        if (loaded == null || !expectedGeometry(poi, center)) return false;
        List<SettlementRecord> towns = context.index().findSettlements(
                context.dimension(), center, SITE_RADIUS + CITY_MARGIN);
        if (!validArea(context, poi.propertyBounds(), center, loaded, towns,
                poi.poiUuid(), poi.missionTier().level()) || !clearRally(level, loaded,
                poi.rallyAnchors().getFirst().position().blockPos(), center)) return false;
        BuriedSearchSite live = WildernessBuriedSoil.survey(level, center);
        // The live survey may find more, but every recorded soil position must still hold the same
        // value and every recorded target must still be present.
        return live != null && live.soil().entrySet().containsAll(search.soil().entrySet())
                && live.targets().containsAll(search.targets());
    }

    private static BuriedSearchSite indexedSearch(Context context, PoiRecord poi) {
        // Null unless the record is a wilderness POI of this dimension with a tier, exactly one
        // rally anchor and equal to the indexed copy, so an edited or stale record fails.
        if (context == null || !isWilderness(poi) || !context.dimension().equals(poi.dimension())
                || poi.missionTier() == null || poi.rallyAnchors().size() != 1
                || context.index().poi(poi.poiUuid()).filter(poi::equals).isEmpty()) return null;
        return BuriedSearchSite.from(poi);
    }

    /**
     * Rebuilds the layout createSite produces. Example: center (40, 64, -24) has 40 & 15 = 8 and
     * -24 & 15 = 8; a rally at (47, y, -24) gives x 7, z 0 and passes, while (47, y, -23) fails.
     * The property box must equal bounds(center), which also pins the center's Y.
     */
    private static boolean expectedGeometry(PoiRecord poi, BlockPos center) {
        BlockPos rally = poi.rallyAnchors().getFirst().position().blockPos();
        int x = Math.abs(rally.getX() - center.getX());
        int z = Math.abs(rally.getZ() - center.getZ());
        return (center.getX() & 15) == CHUNK_CENTER && (center.getZ() & 15) == CHUNK_CENTER
                && ((x == SITE_RADIUS && z == 0) || (z == SITE_RADIUS && x == 0))
                && poi.propertyBounds().equals(bounds(center))
                && poi.missionBounds().equals(poi.propertyBounds());
    }

    private static Context context(ServerLevel level) {
        // select reaches the unsynchronized session maps only after this check passes, which
        // requires the server thread.
        if (!level.dimension().equals(Level.OVERWORLD) || !level.getServer().isSameThread()
                || !(level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator)
                || !generator.hasRegionalCityPlanProvider()) return null;
        DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
        DtcV4CityTerrainPlan mandatory = generator.boundCityPlan().orElse(null);
        return terrain == null || mandatory == null ? null : new Context(level, generator, terrain,
                mandatory, SettlementIndexSavedData.get(level.getServer()), level.dimension().identifier().toString());
    }

    private static List<ChunkPos> candidates(
            Context context, OfferKey key, List<SettlementRecord> knownTowns) {
        // Covers every chunk overlapping the square of plus or minus 600 blocks around the trader,
        // about 76 chunks per axis.
        int minChunkX = Math.floorDiv(key.trader().getX() - MAX_DISTANCE, 16);
        int maxChunkX = Math.floorDiv(key.trader().getX() + MAX_DISTANCE, 16);
        int minChunkZ = Math.floorDiv(key.trader().getZ() - MAX_DISTANCE, 16);
        int maxChunkZ = Math.floorDiv(key.trader().getZ() + MAX_DISTANCE, 16);
        List<ChunkPos> result = new ArrayList<>();
        for (int x = minChunkX; x <= maxChunkX; x++) for (int z = minChunkZ; z <= maxChunkZ; z++) {
            ChunkPos chunk = new ChunkPos(x, z);
            if (potentialArea(context, chunk, key, knownTowns)) result.add(chunk);
        }
        // Rank = squared distance from the trader plus a per-offer jitter of 0..65535, then packed
        // position for ties. Example: a chunk 200 blocks away (40000) with jitter 60000 ranks
        // behind one 300 blocks away (90000) with jitter 0.
        long salt = rankSeed(context, key);
        result.sort(Comparator.comparingLong((ChunkPos chunk) -> horizontalDistanceSquared(
                candidateCenter(chunk, 0), key.trader()) + (
                mix(salt ^ chunk.pack()) & 0xffffL))
                .thenComparingLong(ChunkPos::pack));
        // The immutable copy is read by index through nextWarmIndex and iterated by
        // findLoadedSite.
        return List.copyOf(result);
    }

    private static boolean potentialArea(Context context, ChunkPos chunk, OfferKey key,
            List<SettlementRecord> towns) {
        // Y 0 is enough here because the distance and the town checks use only X and Z.
        BlockPos center = candidateCenter(chunk, 0);
        long distanceSq = horizontalDistanceSquared(center, key.trader());
        int lower = MIN_DISTANCE + SITE_RADIUS;
        int upper = MAX_DISTANCE - SITE_RADIUS;
        // The bounds keep the center between 107 and 593 blocks from the trader, leaving room for
        // the rally 7 blocks away to stay within 100..600.
        return distanceSq >= (long) lower * lower && distanceSq <= (long) upper * upper
                && context.level().getWorldBorder().isWithinBounds(chunk)
                && outsideKnownTowns(context, bounds(center), towns);
    }

    private static boolean outsideKnownTowns(
            Context context, BlockBox property, List<SettlementRecord> towns) {
        // The box is widened by CITY_MARGIN on each side against the mandatory city plan, and each
        // known town's bounds get the same 8-block margin.
        return !context.mandatory().intersectsReservedArea(property.minX() - CITY_MARGIN,
                property.minZ() - CITY_MARGIN, property.maxX() + CITY_MARGIN,
                property.maxZ() + CITY_MARGIN) && towns.stream()
                .noneMatch(town -> overlaps(property, town.worldBounds(), CITY_MARGIN));
    }

    private static void findLoadedSite(
            Context context, OfferKey key, Session session, List<SettlementRecord> towns) {
        // Counts only chunks that reach a survey; unloaded, wrong-biome or pending chunks are
        // skipped without being rejected, so later steps can retry them.
        int inspected = 0;
        for (ChunkPos chunk : session.candidates) {
            if (inspected == MAX_LOADED_SURVEYS) break;
            if (session.rejected.contains(chunk.pack())) continue;
            LevelChunk loaded = context.level().getChunkSource().getChunkNow(chunk.x(), chunk.z());
            // getChunkNow does not load, so this pass never triggers generation.
            if (loaded == null) continue;
            BlockPos sample = candidateCenter(chunk, surfaceY(loaded, CHUNK_CENTER, CHUNK_CENTER));
            if (!biomeMatches(loaded, sample, key.tier())) continue;
            DtcV4TerrainView.PreparedRoutingCell cell = peek(context, sample);
            if (cell == null || cell.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING)
                continue;
            inspected++;
            Site site = survey(context, key, chunk, loaded, towns);
            if (site != null) {
                session.site = site;
                return;
            }
            // A failed survey rejects the chunk for the rest of the session, both here and in
            // warmups.
            session.rejected.add(chunk.pack());
        }
    }

    private static void startWarmup(Context context, SessionCache cache, OfferKey key,
            Session session, List<SettlementRecord> towns, long now) {
        // Warmup stops for this offer after 12 requests or once 4 chunks have been force-loaded,
        // leaving only the loaded scan.
        if (session.warmRequests >= MAX_WARM_CANDIDATES
                || session.warmChunks >= MAX_WARM_CHUNKS) return;
        RandomState randomState = context.level().getChunkSource().randomState();
        // nextWarmIndex never rewinds, so each candidate is prechecked at most once and a call
        // scans at most 64 of them.
        int scanEnd = Math.min(session.candidates.size(), session.nextWarmIndex + MAX_WARM_PREFLIGHTS);
        while (session.nextWarmIndex < scanEnd) {
            ChunkPos chunk = session.candidates.get(session.nextWarmIndex++);
            if (session.rejected.contains(chunk.pack())
                    || !potentialArea(context, chunk, key, towns)) continue;
            // The chunk may not exist yet, so the biome comes from the generator's noise at the
            // trader's Y instead of from a loaded chunk.
            BlockPos sample = candidateCenter(chunk, key.trader().getY());
            if (!context.generator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(sample.getX()),
                    QuartPos.fromBlock(sample.getY()), QuartPos.fromBlock(sample.getZ()),
                    randomState.sampler()).is(DtcBiomeRole.ordered().get(key.tier() - 1).registryKey())
                    || !outsideRoads(context, chunk, bounds(sample))) continue;
            session.warmRequests++;
            // The first passing chunk becomes the server's single pending warmup; if requesting
            // its routing cell fails, the chunk is rejected and the slot is freed at once.
            cache.pending = new Pending(key, chunk, now + WARM_TICKS, false);
            if (request(context, sample) == null) {
                session.rejected.add(chunk.pack());
                cache.pending = null;
            }
            return;
        }
    }

    private static void advanceWarmup(Context context, SessionCache cache, OfferKey key,
            Session session, List<SettlementRecord> towns, long now) {
        Pending pending = cache.pending;
        if (pending == null) return;
        // Expiry is handled whichever offer is calling, so a stalled warmup cannot block others;
        // the owning session, if still cached, rejects the chunk.
        if (now >= pending.expires()) {
            Session owner = cache.sessions.get(pending.key());
            if (owner != null) owner.rejected.add(pending.chunk().pack());
            cache.pending = null;
            return;
        }
        if (!pending.key().equals(key)) return;
        ChunkPos chunk = pending.chunk();
        // Routing cells are looked up by X and Z only, so Y 0 is enough here.
        BlockPos sample = candidateCenter(chunk, 0);
        DtcV4TerrainView.PreparedRoutingCell cell = peek(context, sample);
        // peek first and request only while pending, to poll preparation again; a cell still
        // pending waits for a later step, and a null cell fails plannedClear below.
        if (cell != null && cell.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) {
            cell = request(context, sample);
            if (cell != null && cell.status() == DtcV4TerrainView.PreparedRoutingStatus.PENDING) return;
        }
        ServerChunkCache source = context.level().getChunkSource();
        // The chunk is rejected before any load when the prepared cell is not clear and dry, or
        // when a regional town's reservation overlaps the box.
        if (!plannedClear(cell) || !outsideRegionalTowns(context, bounds(sample))) {
            if (pending.ticketed()) source.removeTicketWithRadius(WarmTicket.TYPE, chunk, 0);
            session.rejected.add(chunk.pack());
            cache.pending = null;
            return;
        }
        LevelChunk loaded = source.getChunkNow(chunk.x(), chunk.z());
        if (loaded == null) {
            // The ticket is added only once; the new Pending gives the chunk a fresh 400-tick
            // deadline to load.
            if (!pending.ticketed()) {
                source.addTicketWithRadius(WarmTicket.TYPE, chunk, 0);
                session.warmChunks++;
                cache.pending = new Pending(key, chunk, now + WARM_TICKS, true);
            }
            return;
        }
        // Once the chunk is loaded it is surveyed, rejected on failure, and the ticket is released
        // either way.
        session.site = survey(context, key, chunk, loaded, towns);
        if (session.site == null) session.rejected.add(chunk.pack());
        if (pending.ticketed()) source.removeTicketWithRadius(WarmTicket.TYPE, chunk, 0);
        cache.pending = null;
    }

    private static Site survey(Context context, OfferKey key, ChunkPos chunk,
            LevelChunk loaded, List<SettlementRecord> towns) {
        // The center Y is the heightmap height at local (8, 8).
        BlockPos center = candidateCenter(chunk, surfaceY(loaded, CHUNK_CENTER, CHUNK_CENTER));
        BlockBox property = bounds(center);
        if (!validArea(context, property, center, loaded, towns, null, key.tier())) return null;
        BuriedSearchSite search = WildernessBuriedSoil.survey(context.level(), center);
        if (search == null) return null;
        long salt = rankSeed(context, key);
        List<Direction> directions = new ArrayList<>(CARDINAL);
        // The order of entrances is derived from the offer's salt, so one offer always tries
        // directions in the same order while different offers may prefer different sides.
        directions.sort(Comparator.comparingLong(direction ->
                mix(salt ^ direction.ordinal())));
        for (Direction direction : directions) {
            // A fringe 7 blocks from local 8 lands on local 1 or 15, so it stays in the loaded
            // chunk.
            BlockPos fringe = center.relative(direction, SITE_RADIUS);
            int y = surfaceY(loaded, fringe.getX() & 15, fringe.getZ() & 15);
            BlockPos rally = new BlockPos(fringe.getX(), y + 1, fringe.getZ());
            long distanceSq = horizontalDistanceSquared(rally, key.trader());
            // 10_000 and 360_000 are 100 and 600 squared, so the rally itself must be 100..600
            // blocks from the trader.
            if (distanceSq < 10_000L || distanceSq > 360_000L
                    || !rallyUsable(context.level(), loaded, rally, center, property)) continue;
            return createSite(context.dimension(), key, center, search, property, rally, direction, salt);
        }
        return null;
    }

    private static boolean validArea(Context context, BlockBox property, BlockPos center,
            LevelChunk center_chunk, List<SettlementRecord> towns, UUID exclude, int tier) {
        // Cheap chunk-level tests run first: world border, known towns, roads, no structure
        // references or valid starts, and the tier's biome at the center.
        if (!context.level().getWorldBorder().isWithinBounds(center_chunk.getPos())
                || !outsideKnownTowns(context, property, towns)
                || !outsideRoads(context, center_chunk.getPos(), property)
                || !center_chunk.getAllReferences().isEmpty()
                || center_chunk.getAllStarts().values().stream().anyMatch(StructureStart::isValid)
                || !biomeMatches(center_chunk, center, tier)) {
            return false;
        }
        // Then the prepared routing cell, regional town reservations and nearby POI boxes; exclude
        // names the record's own id when rechecking an indexed site.
        if (!plannedClear(peek(context, center))
                || !outsideRegionalTowns(context, property)
                || !outsideOtherProperties(context, property, center, exclude)) return false;
        // All 225 columns are checked. Each must lie more than 3 blocks inside the world's height
        // limits, be in the tier's biome, and have no fluid at the heightmap height or the block
        // above.
        for (int x = property.minX(); x <= property.maxX(); x++) for (int z = property.minZ(); z <= property.maxZ(); z++) {
            int y = surfaceY(center_chunk, x & 15, z & 15);
            BlockPos surface = new BlockPos(x, y, z);
            if (y < context.level().getMinY() + 3 || y >= context.level().getMaxY() - 3
                    || !biomeMatches(center_chunk, surface, tier)
                    || !center_chunk.getBlockState(surface).getFluidState().isEmpty()
                    || !center_chunk.getBlockState(surface.above()).getFluidState().isEmpty()) return false;
            // Only new sites consult the index per column; an indexed record would otherwise match
            // its own property.
            if (exclude == null && context.index().hasPropertyAt(context.level().dimension().identifier(), surface)) {
                return false;
            }
        }
        return true;
    }

    private static boolean outsideOtherProperties(
            Context context, BlockBox property, BlockPos center, UUID exclude) {
        // Every tier's POIs within 16 blocks of the center are checked; with exclude null, equals
        // never matches, so every overlap counts.
        for (int tier = 1; tier <= PoiTier.values().length; tier++) {
            for (PoiRecord other : context.index().findPois(context.dimension(), center, 16, tier)) {
                if (!other.poiUuid().equals(exclude)
                        && overlaps(property, other.propertyBounds(), 0)) return false;
            }
        }
        return true;
    }

    /**
     * Exceptions become null, which callers treat as not ready or not usable.
     */
    private static DtcV4TerrainView.PreparedRoutingCell peek(Context context, BlockPos position) {
        try {
            return context.terrain().peekPreparedRoutingCell(position.getX(), position.getZ());
        } catch (IllegalStateException | CompletionException ignored) {
            return null;
        }
    }

    /**
     * Exceptions from the request or from polling it become null, which callers treat as a failed
     * lookup.
     */
    private static DtcV4TerrainView.PreparedRoutingCell request(Context context, BlockPos position) {
        try {
            return context.terrain().requestPreparedRoutingCell(position.getX(), position.getZ()).poll();
        } catch (IllegalStateException | CompletionException ignored) {
            return null;
        }
    }

    private static boolean plannedClear(DtcV4TerrainView.PreparedRoutingCell cell) {
        // Requires a ready cell with no city reservation and a dry passable surface.
        return cell != null && cell.status() == DtcV4TerrainView.PreparedRoutingStatus.READY
                && cell.cityReservation() == DtcV4TerrainView.CityReservation.CLEAR
                && cell.surface().orElseThrow().kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE;
    }

    private static boolean outsideRegionalTowns(Context context, BlockBox property) {
        // Any road settlement whose reservation box touches the property in X and Z, edges
        // included, rules the site out.
        return DtcCities.roadSettlementsIntersecting(context.level(), property.minX(),
                property.minZ(), property.maxX(), property.maxZ()).stream().noneMatch(town -> {
                    RoadCorridorContracts.Bounds bounds = town.reservation();
                    return property.minX() <= bounds.maxX() && property.maxX() >= bounds.minX()
                            && property.minZ() <= bounds.maxZ() && property.maxZ() >= bounds.minZ();
                });
    }

    private static boolean outsideRoads(Context context, ChunkPos chunk, BlockBox property) {
        // Only the corridor pieces the generator reports for this chunk are considered.
        for (DtcV4RoadCorridorContract.Piece piece : context.generator().roadCorridorPieces(
                chunk.x(), chunk.z())) {
            // Pieces that cannot reach the box widened by 2 are skipped before the per-column
            // distance test.
            if (!piece.influencesBox(property.minX() - 2, property.minZ() - 2,
                    property.maxX() + 2, property.maxZ() + 2)) continue;
            List<DtcV4RoadCorridorContract.Piece> pieces = List.of(piece);
            for (int x = property.minX(); x <= property.maxX(); x++) {
                for (int z = property.minZ(); z <= property.maxZ(); z++) {
                    // A column closer than half width plus 2 blocks fails; with half width 3, any
                    // column within 5.0 blocks of the piece rejects the site.
                    if (DtcV4RoadCorridorContract.nearest(pieces, x, z).distance()
                            <= piece.halfWidthBlocks() + 2.0) return false;
                }
            }
        }
        return true;
    }

    private static boolean rallyUsable(
            ServerLevel level, LevelChunk chunk, BlockPos rally, BlockPos center, BlockBox property) {
        // A rally that fails the standing check skips the walk test; the outcome is passed through
        // B7Auftrag.schildSichtbar, whose return is used as the result.
        if (!clearRally(level, chunk, rally, center)) return B7Auftrag.schildSichtbar(false, level, chunk, rally);
        // The walk's goal is the spot just above the center.
        BlockPos centerRally = center.above();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(rally);
        seen.add(rally);
        // Breadth-first walk from the rally over standing spots inside the property, climbing or
        // dropping at most one block per step.
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // A squared distance of at most 1 means the goal column itself or one of its four
            // neighbors, within one block vertically.
            if (horizontalDistanceSquared(current, centerRally) <= 1L
                    && Math.abs(current.getY() - centerRally.getY()) <= 1) {
                return B7Auftrag.schildSichtbar(true, level, chunk, rally);
            }
            for (Direction direction : CARDINAL) {
                BlockPos adjacent = current.relative(direction);
                if (adjacent.getX() < property.minX() || adjacent.getX() > property.maxX()
                        || adjacent.getZ() < property.minZ() || adjacent.getZ() > property.maxZ()) continue;
                int y = surfaceY(chunk, adjacent.getX() & 15, adjacent.getZ() & 15);
                BlockPos candidate = new BlockPos(adjacent.getX(), y + 1, adjacent.getZ());
                // property.contains also bounds Y to center-2..center+8; the spot is added to seen
                // before canWalk, so an unwalkable spot is never tested twice.
                if (property.contains(candidate) && Math.abs(candidate.getY() - current.getY()) <= 1
                        && seen.add(candidate) && canWalk(level, chunk, candidate)) queue.add(candidate);
            }
        }
        return B7Auftrag.schildSichtbar(false, level, chunk, rally);
    }

    /**
     * A spot is walkable with a sturdy, fluid-free floor without a block entity, and body and head
     * blocks that hold no fluid and have no collision.
     */
    private static boolean canWalk(ServerLevel level, LevelChunk chunk, BlockPos foot) {
        BlockPos ground = foot.below();
        BlockState floor = chunk.getBlockState(ground);
        BlockState body = chunk.getBlockState(foot);
        BlockState head = chunk.getBlockState(foot.above());
        return floor.getFluidState().isEmpty() && !floor.hasBlockEntity()
                && floor.isFaceSturdy(level, ground, Direction.UP)
                && body.getFluidState().isEmpty() && head.getFluidState().isEmpty()
                && body.getCollisionShape(chunk, foot).isEmpty()
                && head.getCollisionShape(chunk, foot.above()).isEmpty();
    }

    private static boolean clearRally(ServerLevel level, LevelChunk chunk, BlockPos rally, BlockPos center) {
        // The rally must lie in the same chunk and within 2 blocks of one above the center; with
        // center Y 70 that allows 69..73. Body and head must be air.
        if (!chunk.getPos().contains(rally) || Math.abs(rally.getY() - (center.getY() + 1)) > 2
                || !chunk.getBlockState(rally).isAir() || !chunk.getBlockState(rally.above()).isAir()) return false;
        BlockPos ground = rally.below();
        BlockState floor = chunk.getBlockState(ground);
        return floor.getFluidState().isEmpty() && !floor.hasBlockEntity()
                && floor.isFaceSturdy(level, ground, Direction.UP);
    }

    private static boolean biomeMatches(LevelChunk chunk, BlockPos position, int tier) {
        // Quart coordinates are block coordinates divided by 4; out-of-range tiers never match.
        if (tier < 1 || tier > DtcBiomeRole.ordered().size()) return false;
        return chunk.getNoiseBiome(QuartPos.fromBlock(position.getX()),
                QuartPos.fromBlock(position.getY()), QuartPos.fromBlock(position.getZ()))
                .is(DtcBiomeRole.ordered().get(tier - 1).registryKey());
    }

    private static Site createSite(String dimension, OfferKey key, BlockPos center,
            BuriedSearchSite search, BlockBox property, BlockPos rally, Direction entrance, long salt) {
        // A name-based UUID of dimension, settlement, player, epoch, salt and center, so the same
        // offer and center always yield the same id.
        UUID id = UUID.nameUUIDFromBytes((
                "b7-wilderness-buried-v1:" + dimension + ':' + key.settlement() + ':'
                        + key.player() + ':' + key.epoch() + ':' + salt + ':' + center.asLong())
                .getBytes(StandardCharsets.UTF_8));
        String direction = entrance.name();
        WorldRallyAnchor anchor = new WorldRallyAnchor("rally_1", point(dimension, rally),
                direction, direction, 3.0D, true, "");
        List<WorldMissionMarker> markers = new ArrayList<>();
        // The investigation anchor is added first, so the first target id is buried_target_1 and
        // the ids keep counting up through the soil markers.
        markers.add(marker("investigation_anchor", "buried_center_1", dimension, center,
                Map.of("contract", "b7-wilderness-buried-soil-1")));
        for (BlockPos target : search.targets()) {
            markers.add(marker("buried_target", "buried_target_" + markers.size(), dimension, target,
                    Map.of("contract", "b7-wilderness-buried-soil-1")));
        }
        // Soil entries are sorted by packed position so marker order and ids come out the same on
        // every run.
        search.soil().entrySet().stream().sorted(Map.Entry.comparingByKey(
                Comparator.comparingLong(BlockPos::asLong))).forEach(entry -> markers.add(
                        marker("buried_soil", "buried_soil_" + markers.size(), dimension, entry.getKey(),
                                Map.of("contract", "b7-wilderness-buried-soil-1", "block", entry.getValue()))));
        // The same box is passed for property, mission and the third bounds argument;
        // expectedGeometry relies on mission bounds equalling property bounds.
        PoiRecord poi = new PoiRecord(id, id, BUILDING_ID, dimension, property, property, property,
                List.of(), List.of(anchor), List.of(), List.of(), List.of(), List.of("investigation"),
                markers, List.of(), null, null, 0, false, salt, key.tier(), key.tier(),
                PoiTier.fromLevel(key.tier()));
        return new Site(poi, search);
    }

    private static WorldMissionMarker marker(String category, String id, String dimension,
            BlockPos position, Map<String, String> data) {
        // Every marker faces NORTH whatever its category.
        return new WorldMissionMarker(id, category, point(dimension, position), "NORTH", data);
    }

    private static WorldPoint point(String dimension, BlockPos position) {
        return new WorldPoint(dimension, position.getX(), position.getY(), position.getZ());
    }

    /**
     * The box runs from 2 below to 8 above the center. Example: center (40, 64, -24) gives (33,
     * 62, -31) to (47, 72, -17).
     */
    private static BlockBox bounds(BlockPos center) {
        return new BlockBox(center.getX() - SITE_RADIUS, center.getY() - 2, center.getZ() - SITE_RADIUS,
                center.getX() + SITE_RADIUS, center.getY() + 8, center.getZ() + SITE_RADIUS);
    }

    private static BlockPos candidateCenter(ChunkPos chunk, int y) {
        return new BlockPos(chunk.getMinBlockX() + CHUNK_CENTER, y,
                chunk.getMinBlockZ() + CHUNK_CENTER);
    }

    private static int surfaceY(LevelChunk chunk, int x, int z) {
        // x and z are local chunk coordinates 0..15; leaves are ignored by this heightmap.
        return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    private static boolean overlaps(BlockBox a, BlockBox b, int margin) {
        // Inclusive X and Z test with b widened by margin; Y is ignored.
        return a.minX() <= b.maxX() + margin && a.maxX() >= b.minX() - margin
                && a.minZ() <= b.maxZ() + margin && a.maxZ() >= b.minZ() - margin;
    }

    private static long horizontalDistanceSquared(BlockPos a, BlockPos b) {
        // Widening to long keeps the squares from overflowing int for far-apart positions.
        long dx = (long) a.getX() - b.getX();
        long dz = (long) a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    private static long rankSeed(Context context, OfferKey key) {
        // Combines world seed, settlement, player and epoch; trader position and tier are not
        // included, so offers differing only in those share one salt.
        return mix(context.level().getSeed()
                ^ key.settlement().getMostSignificantBits() ^ key.settlement().getLeastSignificantBits()
                ^ key.player().getMostSignificantBits() ^ key.player().getLeastSignificantBits()
                ^ key.epoch());
    }

    private static long mix(long value) {
        // Spreads the input bits across the result through xor-shifts and multiplications; used
        // for candidate jitter, entrance order and the salt.
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * The lock covers only the WeakHashMap lookup, not the sessions inside.
     */
    private static synchronized SessionCache cache(MinecraftServer server) {
        return CACHES.computeIfAbsent(server, ignored -> new SessionCache());
    }

    private static final class WarmTicket {
        /**
         * One ticket type for all warmup loads, added and removed with radius 0 on the pending
         * chunk.
         */
        private static final TicketType TYPE = new TicketType(WARM_TICKS, 2);
    }

    private record Context(ServerLevel level, DtcV4ChunkGenerator generator, DtcV4TerrainView terrain,
            DtcV4CityTerrainPlan mandatory, SettlementIndexSavedData index, String dimension) {}

    /**
     * Equality covers all five fields, so a new epoch, tier or trader position starts a separate
     * session.
     */
    private record OfferKey(UUID settlement, UUID player, BlockPos trader, int tier, long epoch) {}

    private static final class SessionCache {
        /**
         * true selects access order, which makes pollFirstEntry in select evict the least recently
         * used session.
         */
        private final LinkedHashMap<OfferKey, Session> sessions = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * One pending warmup per server, owned by the offer whose key it holds.
         */
        private Pending pending;
    }

    private record Pending(OfferKey key, ChunkPos chunk, long expires, boolean ticketed) {}

    private static final class Session {
        /**
         * Packed ChunkPos values of chunks this offer will not try again.
         */
        private final Set<Long> rejected = new HashSet<>();
        private List<ChunkPos> candidates;
        private Site site;
        private long lastUse;
        private long nextStep;
        private int nextWarmIndex;
        private int warmRequests;
        private int warmChunks;
    }
}
