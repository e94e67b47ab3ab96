/*
 * Stores loot markers on chunks for single blocks and two-block vehicles, finds the marker that
 * covers a position, and removes markers. Registration checks the block against catalog snapshots
 * passed in by the caller. From seed, dimension, anchor position, asset id and discriminator it
 * derives a name-based UUID, so the same inputs always produce the same owner and local id. Chunk
 * data is never edited in place: withMarker and without return a replacement, which is attached
 * and marked unsaved, and an identical instance means nothing changed. The overloads without
 * snapshots always throw. find and remove only look at chunks that are already loaded.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/** Registers and looks up Phase 5 field-loot markers stored on chunks. */
public final class PhaseFiveFieldLoot {
    /**
     * The NUL character ends the prefix and separates the identity fields below, so adjacent
     * fields cannot run together into the same string.
     */
    private static final String IDENTITY_PREFIX = "dtc-phase-five-field-loot\0";

    private PhaseFiveFieldLoot() {
    }

    /** Always rejected; callers must pass the world-pinned catalog snapshots. */
    public static boolean registerSingle(
            ChunkAccess chunk,
            String dimension,
            long worldSeed,
            BlockPos position,
            BlockState state,
            int maximumTier,
            String discriminator
    ) {
        // Every argument is ignored; the call always fails.
        throw new IllegalStateException(
                "PHASE5_UNSCOPED_CATALOG_REJECTED: pass the world-pinned loot snapshots"
        );
    }

    public static boolean registerSingle(
            ChunkAccess chunk,
            String dimension,
            long worldSeed,
            BlockPos position,
            BlockState state,
            int maximumTier,
            String discriminator,
            PhaseFiveLootPolicyCatalog.Snapshot policies,
            LootObjectProfileCatalog.Snapshot profiles
    ) {
        // The registry key is used as a string, for example "ns:path", to look up both snapshots.
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        PhaseFiveLootPolicyCatalog.Entry policy = policies.byBlockId().get(blockId);
        LootObjectProfileCatalog.ObjectProfile profile = profiles.objects().get(blockId);
        // Rejects the block when it has no policy, no profile, a profile whose mode is not
        // FREE_LOOT, or a state that carries a block entity.
        if (policy == null
                || profile == null
                || profile.mode() != LootNodeMode.FREE_LOOT
                || state.hasBlockEntity()) {
            return false;
        }

        // A block without a horizontal facing is treated as NORTH, giving 0 quarter turns.
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        UUID owner = ownerUuid(worldSeed, dimension, position, blockId, discriminator);
        // For block "ns:a/b" the local id is "loot/ns_a_b/field_" followed by the owner UUID's 32
        // hex digits with the hyphens removed.
        String localId = "loot/" + safeSegment(blockId) + "/field_"
                + owner.toString().replace("-", "");
        WorldInteractionBox box = profile.worldInteractionBox(position, facing);
        // A single-block marker lists only its anchor as a component. Its generation version comes
        // from the profile snapshot, and its depletion policy and honey chance come from the
        // policy entry.
        PhaseFiveLootChunkData.Marker marker = new PhaseFiveLootChunkData.Marker(
                owner,
                localId,
                profile.lootClass(),
                blockId,
                position.asLong(),
                List.of(position.asLong()),
                quarterTurns(facing),
                false,
                boxValues(box),
                LootGroupingRule.SINGLE_BLOCK,
                profiles.lootGenerationVersion(),
                maximumTier,
                policy.depletionPolicy(),
                policy.honeyChancePercent()
        );
        // Returns false when the chunk data rejects the marker or makes no change.
        return add(chunk, marker);
    }

    /** Always rejected; callers must pass the world-pinned catalog snapshot. */
    public static boolean registerVehicle(
            ChunkAccess chunk,
            String dimension,
            long worldSeed,
            BlockPos primaryPosition,
            BlockState primaryState,
            BlockPos secondaryPosition,
            BlockState secondaryState,
            int maximumTier,
            String discriminator
    ) {
        throw new IllegalStateException(
                "PHASE5_UNSCOPED_CATALOG_REJECTED: pass the world-pinned loot snapshot"
        );
    }

    public static boolean registerVehicle(
            ChunkAccess chunk,
            String dimension,
            long worldSeed,
            BlockPos primaryPosition,
            BlockState primaryState,
            BlockPos secondaryPosition,
            BlockState secondaryState,
            int maximumTier,
            String discriminator,
            LootObjectProfileCatalog.Snapshot snapshot
    ) {
        String primaryId = BuiltInRegistries.BLOCK.getKey(primaryState.getBlock()).toString();
        String secondaryId = BuiltInRegistries.BLOCK.getKey(secondaryState.getBlock()).toString();
        LootObjectProfileCatalog.VehicleGroup group = snapshot.vehiclesByComponent().get(primaryId);
        // The secondary block must map to the same group instance, compared by identity, and both
        // states need a horizontal facing.
        if (group == null
                || snapshot.vehiclesByComponent().get(secondaryId) != group
                || !primaryState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                || !secondaryState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return false;
        }

        // Only the primary block's facing orients the box and the quarter turns.
        Direction facing = primaryState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Identity uses the group id rather than the block id, so every vehicle group at the same
        // anchor and discriminator gets the same UUID.
        UUID owner = ownerUuid(worldSeed, dimension, primaryPosition, group.groupId(), discriminator);
        String localId = "loot/" + safeSegment(group.groupId()) + "/field_"
                + owner.toString().replace("-", "");
        WorldInteractionBox box = group.worldInteractionBox(primaryPosition, facing);
        // Vehicle markers list primary then secondary as components, always use PERSIST_EMPTY and
        // set the honey chance to 0.
        PhaseFiveLootChunkData.Marker marker = new PhaseFiveLootChunkData.Marker(
                owner,
                localId,
                group.lootClass(),
                primaryId,
                primaryPosition.asLong(),
                List.of(primaryPosition.asLong(), secondaryPosition.asLong()),
                quarterTurns(facing),
                false,
                boxValues(box),
                LootGroupingRule.VEHICLE_COMPONENTS,
                snapshot.lootGenerationVersion(),
                maximumTier,
                PhaseFiveLootChunkData.DepletionPolicy.PERSIST_EMPTY,
                0
        );
        return add(chunk, marker);
    }

    /** Finds the marker whose components include the position, if the chunk is loaded. */
    public static Optional<FieldLookup> find(ServerLevel level, BlockPos position) {
        ServerChunkCache source = level.getChunkSource();
        // floorDiv gives the right chunk for negative coordinates: x = -1 maps to chunk -1, where
        // x / 16 would give 0.
        LevelChunk chunk = source.getChunkNow(
                Math.floorDiv(position.getX(), 16),
                Math.floorDiv(position.getZ(), 16)
        );
        // getChunkNow does not load chunks, so an unloaded chunk yields empty.
        if (chunk == null) {
            return Optional.empty();
        }
        // Reading with getExistingDataOrNull avoids creating an attachment on chunks that have
        // none.
        PhaseFiveLootChunkData data = chunk.getExistingDataOrNull(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        if (data == null) {
            return Optional.empty();
        }
        long packed = position.asLong();
        String dimension = level.dimension().identifier().toString();
        // Linear scan that returns the first marker whose component list contains the packed
        // position, so a vehicle matches from either of its blocks in this chunk.
        return data.markers().stream()
                .filter(marker -> marker.components().contains(packed))
                .findFirst()
                .map(marker -> new FieldLookup(marker, marker.toWorldNode(dimension)));
    }

    /** Removes the node's marker from the chunk of its anchor. */
    public static boolean remove(ServerLevel level, WorldLootNode node) {
        // Markers are stored in the chunk of their anchor, so removal looks only there.
        BlockPos anchor = node.anchor().blockPos();
        LevelChunk chunk = level.getChunkSource()
                .getChunkNow(Math.floorDiv(anchor.getX(), 16), Math.floorDiv(anchor.getZ(), 16));
        if (chunk == null) {
            return false;
        }
        PhaseFiveLootChunkData current = chunk.getExistingDataOrNull(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        if (current == null) {
            return false;
        }
        PhaseFiveLootChunkData replacement = current.without(node.stableKey());
        // The same instance back means no marker had that stable key.
        if (replacement == current) {
            return false;
        }
        // When the last marker goes, the attachment is removed rather than stored empty.
        if (replacement.markers().isEmpty()) {
            chunk.removeData(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        } else {
            chunk.setData(RuntimeAttachments.PHASE_FIVE_LOOT.get(), replacement);
        }
        // Without this the change might not be saved with the chunk.
        chunk.markUnsaved();
        return true;
    }

    private static boolean add(ChunkAccess chunk, PhaseFiveLootChunkData.Marker marker) {
        PhaseFiveLootChunkData current = chunk.getExistingDataOrNull(RuntimeAttachments.PHASE_FIVE_LOOT.get());
        if (current == null) {
            current = PhaseFiveLootChunkData.empty();
        }
        PhaseFiveLootChunkData replacement;
        try {
            // An IllegalArgumentException from withMarker becomes a false result.
            replacement = current.withMarker(chunk.getPos(), marker);
        } catch (IllegalArgumentException exception) {
            // The chunk data rejected this marker; register nothing.
            return false;
        }
        if (replacement == current) {
            return false;
        }
        chunk.setData(RuntimeAttachments.PHASE_FIVE_LOOT.get(), replacement);
        chunk.markUnsaved();
        return true;
    }

    private static UUID ownerUuid(
            long seed,
            String dimension,
            BlockPos position,
            String asset,
            String discriminator
    ) {
        String identity = IDENTITY_PREFIX + seed + "\0" + dimension + "\0" + position.asLong()
                + "\0" + asset + "\0" + discriminator;
        // nameUUIDFromBytes produces a type 3 (MD5) UUID, so the result is deterministic across
        // runs.
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Integer> boxValues(WorldInteractionBox box) {
        // Order is min x, y, z, then max x, y, z, in sixteenths of a block.
        return List.of(
                box.minXSixteenths(),
                box.minYSixteenths(),
                box.minZSixteenths(),
                box.maxXSixteenths(),
                box.maxYSixteenths(),
                box.maxZSixteenths()
        );
    }

    private static int quarterTurns(Direction facing) {
        // Clockwise quarter turns starting from north. UP and DOWN fall to 0, but no horizontal
        // facing value produces them.
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    private static String safeSegment(String value) {
        // Lowercases the id, then maps ':', '/' and any other character outside [a-z0-9._-] to
        // '_'. For example, "Ns:Foo/Bar" becomes "ns_foo_bar".
        return value.toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replace('/', '_')
                .replaceAll("[^a-z0-9._-]", "_");
    }

    public record FieldLookup(PhaseFiveLootChunkData.Marker marker, WorldLootNode node) {
    }
}
