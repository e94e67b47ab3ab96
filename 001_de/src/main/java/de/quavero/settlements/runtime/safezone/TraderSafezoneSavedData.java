/*
 * Keeps a world-wide index of capital trader safezones and of per-player greeting rewards as
 * Minecraft saved data stored in a custom binary format. A binding is created by bind from a
 * checked capital and trader record, then moves from UNSECURED to SECURING (where waves are
 * reserved) to SECURED, after which the trader can be released. Greeting claims are allowed only
 * for a secured zone with a released trader, and deliveries then lower the pending amount. Both
 * maps are guarded by the instance monitor, and each change swaps in a new immutable record and
 * marks the data dirty. A payload that fails to decode leaves an empty, unhealthy instance whose
 * reads, writes and encoding all throw.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.serialization.Codec;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.AABB;

/** Single typed world index of capital-city trader safezones. */
public final class TraderSafezoneSavedData extends SavedData {
    /**
     * Written first by encode and checked first by decode; any mismatch makes the loaded instance
     * unhealthy.
     */
    private static final int MAGIC = 0x54535A44; // TSZD
    /**
     * Decode accepts version 1 and this version; a version 1 payload ends after the bindings and
     * has no greeting section.
     */
    private static final int VERSION = 2;
    /**
     * Cap on stored bindings, enforced both by bind and by decode.
     */
    private static final int MAX_BINDINGS = 4096;
    /**
     * 4096 times 8, so at most 32768 greeting claims across all zones.
     */
    static final int MAX_GREETING_CLAIMS = MAX_BINDINGS * 8;
    /**
     * Each GreetingReward must have exactly this awarded value, so a stored claim with any other
     * amount fails validation on load.
     */
    public static final int GREETING_REWARD_AMOUNT = 10;
    /**
     * 8 MiB; encode refuses to return more than this, and decode treats a larger buffer as an
     * invalid header.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * The codec hands the raw byte buffer to decode and wraps encode's output for saving; find
     * derives the on-disk file name from this id plus ".dat".
     */
    public static final SavedDataType<TraderSafezoneSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("b7_settlements", "trader_safezones"), TraderSafezoneSavedData::new,
            Codec.BYTE_BUFFER.xmap(TraderSafezoneSavedData::decode, data -> ByteBuffer.wrap(data.encode())), null);

    /**
     * Keyed by settlement UUID; every put uses the view's own settlementUuid, so key and value
     * always agree.
     */
    private final Map<UUID, View> zones = new HashMap<>();
    /**
     * One reward per settlement and player pair.
     */
    private final Map<GreetingKey, GreetingReward> greetingRewards = new HashMap<>();
    /**
     * Set to false only when decode fails; from then on requireHealthy makes queries, mutations
     * and encode throw, so the instance can never be serialized as empty data.
     */
    private boolean healthy = true;

    /**
     * Composite map key; the null checks make every lookup with a missing UUID fail with a
     * NullPointerException instead of missing silently.
     */
    private record GreetingKey(UUID settlementUuid, UUID playerUuid) {
        private GreetingKey {
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            Objects.requireNonNull(playerUuid, "player UUID");
        }
    }

    /**
     * Reward ledger for one player in one settlement: awarded is the fixed grant, pending is what
     * is still owed, and the flag marks a pending reward that may not be delivered normally.
     */
    public record GreetingReward(UUID settlementUuid, UUID playerUuid, int awarded, int pending,
                                 boolean recoveryRequired) {
        public GreetingReward {
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            Objects.requireNonNull(playerUuid, "player UUID");
            // Pending must lie between 0 and 10, and recovery can be flagged only while something
            // is pending: (10, 3, false) passes, while (10, 0, true) and (5, 5, false) throw.
            if (awarded != GREETING_REWARD_AMOUNT || pending < 0 || pending > awarded
                    || (recoveryRequired && pending == 0)) {
                throw new IllegalArgumentException("invalid safezone greeting reward");
            }
        }
    }

    /**
     * Immutable state of one safezone binding; the constructor runs on every load and every
     * transition, so each rule below also protects decoded data.
     */
    public record View(String stableOccurrenceId, UUID settlementUuid, UUID traderPoiUuid, String dimension,
                       BlockPos canonicalTraderAnchor, TraderSafezoneGeometry geometry, TraderSafezonePhase phase,
                       boolean releasedTrader, long waveSerial, long nextWaveGameTime) {
        public View {
            // Both UUIDs must be exactly the ones ExternalCapitalRegistration derives from the
            // occurrence id, so a view cannot combine the ids of different capitals.
            if (!ExternalCapitalRegistration.stableSettlementUuid(stableOccurrenceId).equals(settlementUuid)
                    || !ExternalCapitalRegistration.stableTraderPoiUuid(stableOccurrenceId).equals(traderPoiUuid)) {
                throw new IllegalArgumentException("safezone identity differs from external capital");
            }
            requireDimension(dimension);
            // Stores an immutable copy of the anchor so a caller's mutable position cannot later
            // alter the stored view.
            canonicalTraderAnchor = Objects.requireNonNull(canonicalTraderAnchor, "canonical trader").immutable();
            geometry = copyGeometry(Objects.requireNonNull(geometry, "geometry"));
            Objects.requireNonNull(phase, "phase");
            // The anchor cell and the cell directly above it must both lie inside the safezone
            // area.
            if (!TraderSafezoneGeometry.containsCell(geometry.area(), canonicalTraderAnchor)
                    || !TraderSafezoneGeometry.containsCell(geometry.area(), canonicalTraderAnchor.above())) {
                throw new IllegalArgumentException("canonical trader must lie inside safezone");
            }
            // Progress rules: serial and deadline are never negative, a released trader requires
            // SECURED, UNSECURED carries zero serial and deadline, and serial and deadline are
            // zero together or positive together; so SECURING with (0, 0) is valid but (1, 0) is
            // rejected.
            if (waveSerial < 0L || nextWaveGameTime < 0L || (releasedTrader && phase != TraderSafezonePhase.SECURED)
                    || (phase == TraderSafezonePhase.UNSECURED && (waveSerial != 0L || nextWaveGameTime != 0L))
                    || (waveSerial == 0L && nextWaveGameTime != 0L)
                    || (waveSerial > 0L && nextWaveGameTime == 0L)) {
                throw new IllegalArgumentException("invalid persistent safezone progress");
            }
        }
    }

    /**
     * Runs on the server thread only and may create fresh data, unless a file exists that failed
     * to load.
     */
    public static TraderSafezoneSavedData get(MinecraftServer server) {
        requireServerThread(server);
        return getOrCreate(server.getDataStorage(), server.getWorldPath(LevelResource.DATA));
    }

    /**
     * Like get but never creates data; returns null when nothing is loaded and no file exists.
     */
    public static TraderSafezoneSavedData find(MinecraftServer server) {
        requireServerThread(server);
        return find(server.getDataStorage(), server.getWorldPath(LevelResource.DATA));
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!Objects.requireNonNull(server, "server").isSameThread()) {
            throw new IllegalStateException("trader safezone access requires the Minecraft server thread");
        }
    }

    /**
     * Calls find first so that a file that exists but failed to load throws here rather than being
     * replaced by a fresh empty instance from computeIfAbsent.
     */
    static TraderSafezoneSavedData getOrCreate(SavedDataStorage storage, Path folder) {
        TraderSafezoneSavedData existing = find(storage, folder);
        return existing == null ? storage.computeIfAbsent(TYPE) : existing;
    }

    /**
     * Returns the instance already held by storage; otherwise checks the expected file path before
     * reporting that nothing exists.
     */
    static TraderSafezoneSavedData find(SavedDataStorage storage, Path folder) {
        TraderSafezoneSavedData existing = storage.get(TYPE);
        if (existing != null) {
            return existing;
        }
        Path file = TYPE.id().withSuffix(".dat").resolveAgainst(folder);
        // Files.notExists is false both when the file exists and when its existence cannot be
        // determined, so both cases throw; with NOFOLLOW_LINKS a symbolic link by itself counts as
        // present.
        if (!Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("safezone file exists or is inaccessible but could not be loaded; "
                    + "explicit recovery required: " + file);
        }
        return null;
    }

    public synchronized Optional<View> state(UUID settlementUuid) {
        requireHealthy();
        return Optional.ofNullable(zones.get(Objects.requireNonNull(settlementUuid, "settlement UUID")));
    }

    /**
     * Sorted by settlement UUID so encode writes bindings in a fixed order and equal content
     * yields equal bytes.
     */
    public synchronized List<View> states() {
        requireHealthy();
        return zones.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toList();
    }

    /**
     * Returns the number of bindings; since no method in this class removes one, the value rises
     * by one with each bind that returns true.
     */
    public synchronized long bindingRevision() {
        requireHealthy();
        return zones.size();
    }

    public synchronized Optional<GreetingReward> greetingReward(UUID settlementUuid, UUID playerUuid) {
        requireHealthy();
        return Optional.ofNullable(greetingRewards.get(new GreetingKey(settlementUuid, playerUuid)));
    }

    /**
     * Sorted by settlement then player UUID, giving encode a fixed claim order.
     */
    public synchronized List<GreetingReward> greetingRewards() {
        requireHealthy();
        return greetingRewards.values().stream()
                .sorted(Comparator.comparing(GreetingReward::settlementUuid).thenComparing(GreetingReward::playerUuid))
                .toList();
    }

    /** Claims a player's one-time safezone greeting. Returns false for an existing claim. */
    public synchronized boolean claimGreetingReward(UUID settlementUuid, UUID playerUuid) {
        // requireState also checks health, so an unhealthy instance throws before any claim logic
        // runs.
        View zone = requireState(settlementUuid);
        if (zone.phase() != TraderSafezonePhase.SECURED || !zone.releasedTrader()) {
            throw new IllegalStateException("safezone greeting requires a secured, released trader");
        }
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        // The existing-claim check comes before the limit check, so repeating a claim still
        // returns false once the cap is reached.
        if (greetingRewards.containsKey(key)) {
            return false;
        }
        if (greetingRewards.size() >= MAX_GREETING_CLAIMS) {
            throw new IllegalStateException("safezone greeting claim limit exceeded; existing claims retained");
        }
        // A new claim starts fully pending: awarded 10, pending 10, no recovery.
        greetingRewards.put(key, new GreetingReward(settlementUuid, playerUuid, GREETING_REWARD_AMOUNT,
                GREETING_REWARD_AMOUNT, false));
        setDirty();
        return true;
    }

    /** Subtracts delivered greeting items from the pending reward. */
    public synchronized void recordGreetingDelivery(UUID settlementUuid, UUID playerUuid, int delivered) {
        // Example: pending 10 and delivered 4 leaves 6; a later delivery of 7 then throws, and one
        // of 6 leaves 0.
        requireHealthy();
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        GreetingReward previous = greetingRewards.get(key);
        if (previous == null) {
            throw new IllegalStateException("safezone greeting was not claimed");
        }
        if (previous.recoveryRequired()) {
            throw new IllegalStateException("safezone greeting requires explicit recovery");
        }
        if (delivered < 0 || delivered > previous.pending()) {
            throw new IllegalArgumentException("safezone greeting delivery exceeds pending reward");
        }
        // A zero delivery changes nothing and does not mark the data dirty.
        if (delivered == 0) {
            return;
        }
        greetingRewards.put(key, new GreetingReward(settlementUuid, playerUuid, previous.awarded(),
                previous.pending() - delivered, false));
        setDirty();
    }

    /**
     * Flags a still-pending reward for recovery, keeping its pending amount; once flagged,
     * recordGreetingDelivery rejects that pair, and a second call here returns without change.
     */
    synchronized void requireGreetingRecovery(UUID settlementUuid, UUID playerUuid) {
        requireHealthy();
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        GreetingReward previous = greetingRewards.get(key);
        if (previous == null || previous.pending() == 0) {
            throw new IllegalStateException("no pending safezone greeting to recover");
        }
        if (previous.recoveryRequired()) {
            return;
        }
        greetingRewards.put(key, new GreetingReward(settlementUuid, playerUuid, previous.awarded(),
                previous.pending(), true));
        setDirty();
    }

    /**
     * Returns true for a new binding, false when an identical binding already exists, and throws
     * when the stored binding differs; the limit applies only to new bindings.
     */
    public synchronized boolean bind(String occurrenceId, SettlementRecord capital, PoiRecord trader,
                                     TraderSafezoneGeometry geometry) {
        requireHealthy();
        View proposed = validateBinding(occurrenceId, capital, trader, geometry);
        UUID settlement = proposed.settlementUuid();
        View previous = zones.get(settlement);
        if (previous != null) {
            // Comparison ignores phase and progress, so rebinding a zone that has advanced still
            // counts as the same binding.
            if (!sameBinding(previous, proposed)) {
                throw new IllegalStateException("safezone geometry or canonical identity differs from persisted binding");
            }
            return false;
        }
        if (zones.size() >= MAX_BINDINGS) {
            throw new IllegalStateException("safezone binding limit exceeded");
        }
        zones.put(settlement, proposed);
        setDirty();
        return true;
    }

    /**
     * Static check that the capital is a CITY whose stable UUIDs, trader POI, dimension and bounds
     * all match the canonical trader; returns a fresh UNSECURED view with zero progress without
     * touching any instance.
     */
    public static View validateBinding(String occurrenceId, SettlementRecord capital, PoiRecord trader,
                                       TraderSafezoneGeometry geometry) {
        Objects.requireNonNull(capital, "registered capital");
        Objects.requireNonNull(trader, "registered trader");
        UUID settlement = ExternalCapitalRegistration.stableSettlementUuid(occurrenceId);
        UUID poi = ExternalCapitalRegistration.stableTraderPoiUuid(occurrenceId);
        // The trader must have an anchor and no mission tier, must belong to this settlement, and
        // its anchor must sit in the capital's dimension.
        if (!settlement.equals(capital.settlementUuid()) || capital.size() != SettlementSize.CITY
                || !poi.equals(capital.traderPoiUuid()) || !capital.poiUuids().contains(poi)
                || !poi.equals(trader.poiUuid()) || !settlement.equals(trader.settlementUuid())
                || trader.traderAnchor() == null || trader.missionTier() != null
                || !Objects.equals(capital.dimension(), trader.dimension())
                || !Objects.equals(capital.dimension(), trader.traderAnchor().position().dimension())) {
            throw new IllegalArgumentException("safezone requires its registered external capital and canonical trader");
        }
        // The anchor block must lie inside both the capital's and the trader's registered world
        // bounds.
        BlockPos anchor = trader.traderAnchor().position().blockPos();
        if (capital.worldBounds() == null || trader.worldBounds() == null
                || !capital.worldBounds().contains(anchor) || !trader.worldBounds().contains(anchor)) {
            throw new IllegalArgumentException("canonical trader outside registered bounds");
        }
        return new View(occurrenceId, settlement, poi, capital.dimension(), anchor, geometry,
                TraderSafezonePhase.UNSECURED, false, 0L, 0L);
    }

    /**
     * Only UNSECURED moves to SECURING; any later phase returns false instead of throwing.
     */
    public synchronized boolean beginSecuring(UUID settlementUuid) {
        View previous = requireState(settlementUuid);
        if (previous.phase() != TraderSafezonePhase.UNSECURED) {
            return false;
        }
        replace(previous, TraderSafezonePhase.SECURING, false, 0L, 0L);
        return true;
    }

    /**
     * Idempotent once SECURED; keeps the wave serial and deadline reached while securing and
     * leaves the trader unreleased.
     */
    public synchronized boolean markSecured(UUID settlementUuid) {
        View previous = requireState(settlementUuid);
        if (previous.phase() == TraderSafezonePhase.SECURED) {
            return false;
        }
        if (previous.phase() != TraderSafezonePhase.SECURING) {
            throw new IllegalStateException("only a securing safezone can become secured");
        }
        replace(previous, TraderSafezonePhase.SECURED, false, previous.waveSerial(), previous.nextWaveGameTime());
        return true;
    }

    /**
     * Requires SECURED; a second release returns false.
     */
    public synchronized boolean releaseTrader(UUID settlementUuid) {
        View previous = requireState(settlementUuid);
        if (previous.phase() != TraderSafezonePhase.SECURED) {
            throw new IllegalStateException("trader cannot be released before safezone is secured");
        }
        if (previous.releasedTrader()) {
            return false;
        }
        replace(previous, previous.phase(), true, previous.waveSerial(), previous.nextWaveGameTime());
        return true;
    }

    /**
     * Each reservation needs a strictly later deadline and returns the next serial: from (0, 0),
     * calling with 1200 stores (1, 1200) and returns 1, and calling again with 1200 throws.
     */
    public synchronized long reserveWave(UUID settlementUuid, long nextGameTime) {
        View previous = requireState(settlementUuid);
        if (previous.phase() != TraderSafezonePhase.SECURING) {
            throw new IllegalStateException("waves require an active securing phase");
        }
        if (nextGameTime <= previous.nextWaveGameTime()) {
            throw new IllegalArgumentException("next wave deadline must advance");
        }
        // incrementExact throws ArithmeticException rather than wrapping to a negative serial.
        long serial = Math.incrementExact(previous.waveSerial());
        replace(previous, previous.phase(), false, serial, nextGameTime);
        return serial;
    }

    private View requireState(UUID settlementUuid) {
        return state(settlementUuid).orElseThrow(() -> new IllegalStateException("safezone is not registered"));
    }

    /**
     * Builds a new view so the View constructor revalidates the target state before it replaces
     * the old one and marks the data dirty.
     */
    private void replace(View previous, TraderSafezonePhase phase, boolean released, long serial, long deadline) {
        View replacement = new View(previous.stableOccurrenceId(), previous.settlementUuid(), previous.traderPoiUuid(),
                previous.dimension(), previous.canonicalTraderAnchor(), previous.geometry(), phase, released,
                serial, deadline);
        zones.put(previous.settlementUuid(), replacement);
        setDirty();
    }

    /**
     * Identity and geometry only; geometry is compared through its own equals.
     */
    private static boolean sameBinding(View a, View b) {
        return a.stableOccurrenceId().equals(b.stableOccurrenceId())
                && a.settlementUuid().equals(b.settlementUuid())
                && a.traderPoiUuid().equals(b.traderPoiUuid())
                && a.dimension().equals(b.dimension())
                && a.canonicalTraderAnchor().equals(b.canonicalTraderAnchor())
                && a.geometry().equals(b.geometry());
    }

    /**
     * Layout: magic, version and binding count, then each binding's fields in sorted order, then
     * claim count and claims; ints and longs are big-endian as DataOutputStream writes them.
     */
    public synchronized byte[] encode() {
        requireHealthy();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(zones.size());
            for (View value : states()) {
                writeString(out, value.stableOccurrenceId());
                writeUuid(out, value.settlementUuid());
                writeUuid(out, value.traderPoiUuid());
                writeString(out, value.dimension());
                writePos(out, value.canonicalTraderAnchor());
                writeGeometry(out, value.geometry());
                // These codes must match the phase switch in decode.
                out.writeByte(switch (value.phase()) {
                    case UNSECURED -> 0;
                    case SECURING -> 1;
                    case SECURED -> 2;
                });
                out.writeByte(value.releasedTrader() ? 1 : 0);
                out.writeLong(value.waveSerial());
                out.writeLong(value.nextWaveGameTime());
            }
            // Claims are written last, which is why decode can check each claim against bindings
            // it has already read.
            out.writeInt(greetingRewards.size());
            for (GreetingReward reward : greetingRewards()) {
                writeUuid(out, reward.settlementUuid());
                writeUuid(out, reward.playerUuid());
                out.writeInt(reward.awarded());
                out.writeInt(reward.pending());
                out.writeByte(reward.recoveryRequired() ? 1 : 0);
            }
            // The limit is checked after the full payload is written, so an oversized state throws
            // instead of returning bytes that decode would reject.
            if (bytes.size() > MAX_BYTES) {
                throw new IllegalStateException("safezone encoding exceeds bounded size");
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException("in-memory safezone encoding failed", impossible);
        }
    }

    /**
     * Never throws on bad input: any RuntimeException, including BufferUnderflowException from a
     * short payload or a failed record check, yields an empty instance marked unhealthy.
     */
    public static TraderSafezoneSavedData decode(ByteBuffer encoded) {
        TraderSafezoneSavedData result = new TraderSafezoneSavedData();
        try {
            // Works on a duplicate so the caller's buffer position is not moved.
            ByteBuffer input = encoded.duplicate();
            // Twelve bytes cover magic, version and count, the minimum any valid payload needs.
            if (input.remaining() < Integer.BYTES * 3 || input.remaining() > MAX_BYTES
                    || input.getInt() != MAGIC) {
                throw new IllegalArgumentException("invalid safezone header");
            }
            int version = input.getInt();
            if (version != 1 && version != VERSION) {
                throw new IllegalArgumentException("unknown safezone version");
            }
            int count = input.getInt();
            if (count < 0 || count > MAX_BINDINGS) {
                throw new IllegalArgumentException("invalid safezone count");
            }
            for (int i = 0; i < count; i++) {
                // Java evaluates constructor arguments left to right, so the fields are read in
                // exactly the order encode wrote them.
                View value = new View(readString(input), readUuid(input), readUuid(input), readString(input),
                        readPos(input), readGeometry(input), switch (input.get()) {
                    case 0 -> TraderSafezonePhase.UNSECURED;
                    case 1 -> TraderSafezonePhase.SECURING;
                    case 2 -> TraderSafezonePhase.SECURED;
                    default -> throw new IllegalArgumentException("unknown safezone phase");
                }, switch (input.get()) {
                    case 0 -> false;
                    case 1 -> true;
                    default -> throw new IllegalArgumentException("invalid released flag");
                }, input.getLong(), input.getLong());
                // Two bindings with one settlement UUID are rejected instead of one silently
                // overwriting the other.
                if (result.zones.putIfAbsent(value.settlementUuid(), value) != null) {
                    throw new IllegalArgumentException("duplicate safezone identity");
                }
            }
            if (version >= VERSION) {
                // Each claim takes 41 bytes (two UUIDs of 16, two ints and a flag byte), so the
                // count may not exceed remaining bytes divided by 41; with 82 bytes left at most 2
                // are allowed, which stops a huge count before the loop.
                int claims = input.getInt();
                if (claims < 0 || claims > MAX_GREETING_CLAIMS
                        || claims > input.remaining() / (Long.BYTES * 4 + Integer.BYTES * 2 + 1)) {
                    throw new IllegalArgumentException("invalid safezone greeting count");
                }
                for (int i = 0; i < claims; i++) {
                    GreetingReward reward = new GreetingReward(readUuid(input), readUuid(input),
                            input.getInt(), input.getInt(), switch (input.get()) {
                                case 0 -> false;
                                case 1 -> true;
                                default -> throw new IllegalArgumentException("invalid safezone greeting recovery flag");
                            });
                    View zone = result.zones.get(reward.settlementUuid());
                    // Applies on load the same precondition claimGreetingReward enforces: the zone
                    // must already be decoded as SECURED with its trader released.
                    if (zone == null || zone.phase() != TraderSafezonePhase.SECURED || !zone.releasedTrader()) {
                        throw new IllegalArgumentException("greeting claim without secured, released binding");
                    }
                    GreetingKey key = new GreetingKey(reward.settlementUuid(), reward.playerUuid());
                    if (result.greetingRewards.putIfAbsent(key, reward) != null) {
                        throw new IllegalArgumentException("duplicate safezone greeting claim");
                    }
                }
            }
            // Any bytes left after the last expected field make the whole payload invalid.
            if (input.hasRemaining()) {
                throw new IllegalArgumentException("trailing safezone bytes");
            }
        } catch (RuntimeException invalid) {
            // Clears partially filled maps so an unhealthy instance holds no state from the
            // invalid payload.
            result.zones.clear();
            result.greetingRewards.clear();
            result.healthy = false;
        }
        return result;
    }

    /**
     * Writes version, area, gate position and facing, the count-prefixed lamp list, generator,
     * hatch, hide anchor and bunker interior, in the same order readGeometry reads them.
     */
    private static void writeGeometry(DataOutputStream out, TraderSafezoneGeometry value) throws IOException {
        out.writeInt(value.version());
        writeBox(out, value.area());
        writePos(out, value.gateMaster());
        out.writeByte(switch (value.gateFacing()) {
            case NORTH -> 0; case EAST -> 1; case SOUTH -> 2; case WEST -> 3;
            // Only horizontal facings have a byte code, so a vertical gate cannot be encoded.
            case UP, DOWN -> throw new IllegalArgumentException("vertical gate");
        });
        out.writeInt(value.lamps().size());
        for (BlockPos lamp : value.lamps()) {
            writePos(out, lamp);
        }
        writePos(out, value.generator());
        writePos(out, value.bunkerHatch());
        writePos(out, value.bunkerHideAnchor());
        writeBox(out, value.bunkerInterior());
    }

    /**
     * Accepts only 1 to 64 lamps; the trailing readPos and readBox calls in the constructor run
     * left to right, reading generator, hatch, hide anchor and interior in written order.
     */
    private static TraderSafezoneGeometry readGeometry(ByteBuffer in) {
        int version = in.getInt();
        AABB area = readBox(in);
        BlockPos gate = readPos(in);
        Direction facing = switch (in.get()) {
            case 0 -> Direction.NORTH; case 1 -> Direction.EAST; case 2 -> Direction.SOUTH; case 3 -> Direction.WEST;
            default -> throw new IllegalArgumentException("invalid gate direction");
        };
        int count = in.getInt();
        if (count < 1 || count > 64) {
            throw new IllegalArgumentException("invalid lamp count");
        }
        ArrayList<BlockPos> lamps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lamps.add(readPos(in));
        }
        return new TraderSafezoneGeometry(version, area, gate, facing, lamps, readPos(in), readPos(in),
                readPos(in), readBox(in));
    }

    /**
     * Rebuilds the geometry through its own constructor, so any checks it applies run again
     * whenever a View is made.
     */
    private static TraderSafezoneGeometry copyGeometry(TraderSafezoneGeometry value) {
        return new TraderSafezoneGeometry(value.version(), value.area(), value.gateMaster(), value.gateFacing(),
                value.lamps(), value.generator(), value.bunkerHatch(), value.bunkerHideAnchor(),
                value.bunkerInterior());
    }

    /**
     * Requires a namespaced lowercase id such as minecraft:overworld, at most 255 characters,
     * matching the length readString accepts.
     */
    private static void requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 255 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("invalid safezone dimension");
        }
    }

    /**
     * Length-prefixed US-ASCII; the strings written here are the occurrence id and the dimension.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(ByteBuffer in) {
        int size = in.getInt();
        // Accepts 1 to 255 bytes and never more than remain, so a bad length fails before any
        // allocation.
        if (size < 1 || size > 255 || size > in.remaining()) {
            throw new IllegalArgumentException("invalid string length");
        }
        byte[] bytes = new byte[size];
        in.get(bytes);
        // Negative byte values mean the high bit is set, so only 7-bit ASCII is accepted.
        for (byte value : bytes) {
            if (value < 0) {
                throw new IllegalArgumentException("noncanonical string bytes");
            }
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Sixteen bytes, most significant half first.
     */
    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(ByteBuffer in) {
        return new UUID(in.getLong(), in.getLong());
    }

    /**
     * Twelve bytes: x, y and z as ints.
     */
    private static void writePos(DataOutputStream out, BlockPos pos) throws IOException {
        out.writeInt(pos.getX());
        out.writeInt(pos.getY());
        out.writeInt(pos.getZ());
    }

    private static BlockPos readPos(ByteBuffer in) {
        return new BlockPos(in.getInt(), in.getInt(), in.getInt());
    }

    /**
     * Casting the double bounds to int truncates toward zero, so only whole-block boxes round-trip
     * unchanged.
     */
    private static void writeBox(DataOutputStream out, AABB box) throws IOException {
        out.writeInt((int) box.minX); out.writeInt((int) box.minY); out.writeInt((int) box.minZ);
        out.writeInt((int) box.maxX); out.writeInt((int) box.maxY); out.writeInt((int) box.maxZ);
    }

    private static AABB readBox(ByteBuffer in) {
        int x = in.getInt();
        int y = in.getInt();
        int z = in.getInt();
        int maxX = in.getInt();
        int maxY = in.getInt();
        int maxZ = in.getInt();
        // Each maximum must be strictly greater than its minimum, so an empty or inverted box such
        // as (0, 60, 0) to (0, 80, 16) is rejected.
        if (maxX <= x || maxY <= y || maxZ <= z) {
            throw new IllegalArgumentException("invalid encoded bounds");
        }
        return new AABB(x, y, z, maxX, maxY, maxZ);
    }

    private void requireHealthy() {
        if (!healthy) {
            throw new IllegalStateException("trader safezone data requires explicit recovery");
        }
    }
}
