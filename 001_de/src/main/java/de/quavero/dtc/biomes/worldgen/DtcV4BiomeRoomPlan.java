/*
 * Fixes, for a world seed, where each land role's mandatory biome room lies. The macro layout's
 * topology key and five grid cells, the origin and its four axis neighbours, each become a sampler
 * site whose role and coordinates form one Room. Construction checks that the five sites cover
 * every DtcLandBiome exactly once, and the plan then answers lookups by role. canonicalRootSha256
 * hashes the seed, fixed schema fields and the rooms into a stable hex digest, and Room adds
 * capital placement and a footprint containment test.
 */
package de.quavero.dtc.biomes.worldgen;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Deterministic plan of the mandatory v4 biome rooms, one per land role, taken from the sites of
 * {@link DtcIrregularBiomeSampler}'s five-cell cross for the seed.
 */
public final class DtcV4BiomeRoomPlan {

    /**
     * This prefix is hashed first, which keeps the digest apart from any digest made over the same
     * fields with a different prefix.
     */
    private static final byte[] HASH_DOMAIN = "dtc-biomes:v4:biome-room-plan\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Cell offsets (x, z) for the centre and its four axis neighbours. Their count must equal the
     * number of roles for the plan to be complete.
     */
    private static final long[][] MANDATORY_ROOM_CELLS = {{0L, 0L}, {1L, 0L}, {0L, 1L}, {0L, -1L}, {-1L, 0L}};

    /** Radius around each room center that is guaranteed to belong to the room's role. */
    public static final int GUARANTEED_ROLE_RADIUS_BLOCKS = 1_315;

    private final long worldSeed;
    private final List<Room> rooms;
    private final Map<DtcLandBiome, Room> byRole;

    private DtcV4BiomeRoomPlan(long worldSeed, List<Room> rooms) {
        this.worldSeed = worldSeed;
        this.rooms = List.copyOf(rooms);
        // A duplicate role and a missing role both fail, so the map ends up with exactly one room
        // per DtcLandBiome.
        EnumMap<DtcLandBiome, Room> byRole = new EnumMap<>(DtcLandBiome.class);
        for (Room room : rooms) {
            if (byRole.put(room.role(), room) != null) {
                throw new IllegalStateException("duplicate mandatory biome room: " + room.role());
            }
        }
        if (byRole.size() != DtcLandBiome.values().length) {
            throw new IllegalStateException("mandatory biome room plan is incomplete");
        }
        this.byRole = Collections.unmodifiableMap(byRole);
    }

    public static DtcV4BiomeRoomPlan fromSeed(long worldSeed) {
        DtcMacroLayout layout = DtcMacroLayout.fromSeed(worldSeed);
        long topologyKey = layout.topologyKey();
        Room[] rooms = new Room[DtcLandBiome.values().length];
        // Rooms are stored by role ordinal, so a later cell with an already seen role overwrites
        // the earlier one and leaves another slot null, which the check below turns into an
        // exception. toIntExact throws ArithmeticException for a site outside int range.
        for (long[] mandatory : MANDATORY_ROOM_CELLS) {
            DtcIrregularBiomeSampler.Site site = DtcIrregularBiomeSampler.site(
                    layout, topologyKey, mandatory[0], mandatory[1]);
            Room room = new Room(
                    site.role(), Math.toIntExact(site.x()), Math.toIntExact(site.z()),
                    GUARANTEED_ROLE_RADIUS_BLOCKS);
            rooms[room.role().ordinal()] = room;
        }
        if (Arrays.stream(rooms).anyMatch(Objects::isNull)) {
            throw new IllegalStateException("five-cell role cross did not cover every DTC biome");
        }
        // The array is in role-ordinal order, so rooms() lists the rooms by ordinal.
        return new DtcV4BiomeRoomPlan(worldSeed, List.of(rooms));
    }

    public long worldSeed() {
        return worldSeed;
    }

    public int schemaVersion() {
        return 4;
    }

    public List<Room> rooms() {
        return rooms;
    }

    public Room roomFor(DtcLandBiome role) {
        // A null role throws NullPointerException. The missing-room branch cannot be reached on a
        // constructed plan, because the constructor requires every role.
        Room room = byRole.get(Objects.requireNonNull(role, "land role"));
        if (room == null) {
            throw new IllegalStateException("missing mandatory room for " + role);
        }
        return room;
    }

    public String canonicalRootSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(HASH_DOMAIN);
            updateInt(digest, schemaVersion());
            updateInt(digest, 2);
            updateUtf8(digest, "natural_seam_v2");
            updateInt(digest, 64);
            updateLong(digest, worldSeed);
            // Sorting by identifier string makes the digest independent of list order. Every
            // string is length-prefixed and each number is written big-endian at a fixed width, so
            // field boundaries are unambiguous.
            List<Room> sorted = rooms.stream()
                    .sorted(Comparator.comparing(room -> room.role().key().identifier().toString()))
                    .toList();
            updateInt(digest, sorted.size());
            for (Room room : sorted) {
                updateUtf8(digest, room.role().key().identifier().toString());
                updateInt(digest, room.centerBlockX());
                updateInt(digest, room.centerBlockZ());
                updateInt(digest, room.guaranteedRoleRadiusBlocks());
            }
            // Returns 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM does not provide SHA-256", exception);
        }
    }

    private static void updateUtf8(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void updateInt(MessageDigest digest, int value) {
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static void updateLong(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    public record Room(DtcLandBiome role, int centerBlockX, int centerBlockZ, int guaranteedRoleRadiusBlocks) {

        public Room {
            Objects.requireNonNull(role, "land role");
            if (guaranteedRoleRadiusBlocks <= 0) {
                throw new IllegalArgumentException("guaranteed role radius must be positive");
            }
        }

        /** The Pine capital is offset 280 blocks along +X from its biome room center. */
        public int capitalAnchorBlockX() {
            // addExact throws on int overflow instead of wrapping.
            return role == DtcLandBiome.PINE_FOREST ? Math.addExact(centerBlockX, 280) : centerBlockX;
        }

        public int capitalAnchorBlockZ() {
            return centerBlockZ;
        }

        /** The Pine capital's radius is reduced by its 280-block offset so it stays inside the role disk. */
        public int guaranteedCapitalRadiusBlocks() {
            // With the default radius, the Pine capital disk is 1315 - 280 = 1035 blocks; every
            // other role keeps the full radius.
            return role == DtcLandBiome.PINE_FOREST
                    ? guaranteedRoleRadiusBlocks - 280
                    : guaranteedRoleRadiusBlocks;
        }

        /**
         * Conservatively applies an axis-aligned footprint's half-diagonal plus its outward transition reservation to
         * the guaranteed capital disk.
         */
        public boolean containsAxisAlignedFootprint(int halfSizeX, int halfSizeZ, int outwardTransitionBlocks) {
            if (halfSizeX < 0 || halfSizeZ < 0 || outwardTransitionBlocks < 0) {
                throw new IllegalArgumentException("footprint dimensions must be non-negative");
            }
            // Adds the transition to each half-size and compares the corner distance with the
            // capital radius. For example, half-sizes 100 and 50 with a transition of 20 give
            // hypot(120, 70) ≈ 138.9, which fits inside 1035.
            return Math.hypot((double) halfSizeX + outwardTransitionBlocks,
                    (double) halfSizeZ + outwardTransitionBlocks)
                    <= guaranteedCapitalRadiusBlocks();
        }
    }
}
