/*
 * Wraps the Settlements city reservation index for a single structure state, which prepare checks
 * is the Overworld's own. The capability hash binds the policy root to the index class and to the
 * conflict rule. Candidate checks go straight to the index. Publishing registers the capital's
 * plan and keeps its region rectangles, which the chunk-coverage query reads. The volatile fields
 * let unsynchronized queries see the latest publish or close.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import de.quavero.settlements.runtime.worldgen.placement.CityReservationIndex;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

// Adapter from the potential-structure guard to the Settlements city reservation index of the
// server Overworld: asks whether a city-aware start is blocked, publishes the capital's
// reservation and answers which chunks that reservation covers.
final class DtcSettlementsCityReservations implements AutoCloseable {
    /**
     * Hashed into the capability root together with the index class name and the conflict rule.
     * Changing any of the three changes the root.
     */
    private static final String CAPABILITY_TAG = "dtc-cities:settlements-city-reservations:v1";
    /**
     * The rule the index applies: a start conflicts when its locate position lies within radius
     * plus clearance plus the reservation's blend width of a reserved rectangle.
     */
    private static final String CONFLICT_RULE =
            "locate-pos;euclidean;radius+clearance+blend;rectangles";

    private final ChunkGeneratorStructureState state;
    /**
     * The whole list is replaced on publish or close, never changed in place, so a lock-free
     * reader iterates one consistent list.
     */
    private volatile List<TerrainRegion.Rect> publishedRegions = List.of();
    private volatile boolean closed;

    private DtcSettlementsCityReservations(ChunkGeneratorStructureState state) {
        this.state = state;
    }

    /** The identity of the reservation capability the policy root is bound to. */
    static String capabilityRootSha256() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String field : List.of(CAPABILITY_TAG, CityReservationIndex.class.getName(), CONFLICT_RULE)) {
                digest.update(field.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", failure);
        }
    }

    /** Binds an adapter to the Overworld's own structure state. */
    static DtcSettlementsCityReservations prepare(
            MinecraftServer server, ChunkGeneratorStructureState state) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(state, "structure state");
        // This is an identity comparison, so only the very state object held by the Overworld's
        // chunk source is accepted.
        if (server.overworld().getChunkSource().getGeneratorState() != state) {
            throw new IllegalArgumentException(
                    "Settlements reservations bind only the Overworld's structure state");
        }
        return new DtcSettlementsCityReservations(state);
    }

    /** Whether the index drops a city-aware start at this locate position. */
    boolean candidateBlocked(String structureId, int anchorBlockX, int anchorBlockZ,
            int horizontalRadiusBlocks, int clearanceBlocks) {
        requireOpen();
        // The structure id must parse as an identifier. A malformed id fails here, not in the
        // index.
        return CityReservationIndex.conflicts(state, Identifier.parse(structureId),
                anchorBlockX, anchorBlockZ, horizontalRadiusBlocks, clearanceBlocks);
    }

    /** Whether the published capital reservation covers every block of the chunk. */
    boolean coversReservedChunk(int chunkX, int chunkZ) {
        requireOpen();
        // Chunk corners are computed in long so that extreme chunk coordinates cannot overflow.
        // For example, chunk -2 spans blocks -32 to -17.
        long minX = (long) chunkX * 16;
        long minZ = (long) chunkZ * 16;
        for (TerrainRegion.Rect region : publishedRegions) {
            // A chunk counts only when a single rectangle holds all 16×16 of its blocks. A chunk
            // split across two adjacent rectangles reports false.
            if (region.minX() <= minX && region.maxX() >= minX + 15
                    && region.minZ() <= minZ && region.maxZ() >= minZ + 15) {
                return true;
            }
        }
        return false;
    }

    /** Registers the capital's city plan in the index; an already registered city keeps its entry. */
    synchronized Publication publish(CapitalSettlementLayout layout) {
        requireOpen();
        CityPlan plan = Objects.requireNonNull(
                Objects.requireNonNull(layout, "capital layout").cityPlan(), "capital city plan");
        // Registration may return false, in which case the existing entry stays in the index. The
        // result is passed back as newlyRegistered.
        boolean registered = CityReservationIndex.register(state, plan);
        // Replaces any earlier publication's rectangles. Coverage then reflects only the most
        // recent layout.
        publishedRegions = plan.regions().stream().map(TerrainRegion::bounds).toList();
        return new Publication(capabilityRootSha256(), plan.cityId(), registered);
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Settlements reservation adapter is closed");
        }
    }

    /** Releases the adapter; published reservations stay in the index. */
    @Override
    public synchronized void close() {
        // Only this adapter's view is cleared. The index keeps what was registered.
        closed = true;
        publishedRegions = List.of();
    }

    record Publication(String capabilityRootSha256, UUID cityId, boolean newlyRegistered) {}
}
