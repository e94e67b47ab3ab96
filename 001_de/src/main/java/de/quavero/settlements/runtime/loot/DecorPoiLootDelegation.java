/*
 * Decides whether a POI wooden-crate loot node that sits on one of a few decoration furniture
 * blocks may be deferred for the player opening it. The checks run in stages: first the access
 * source, node shape, dimension, catalog version, loaded chunk and loaded mod; then the registry
 * ids and catalog profile; then the live block entity and its serialized tag; and finally the
 * saved node state. A failure at any stage, or any runtime or linkage error while reading the
 * data, returns false.
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.neofab.fml.ModList;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Decides whether a single-block POI loot node on an audited b7_decor furniture block may be deferred. */
final class DecorPoiLootDelegation {
    /**
     * These are the only block paths accepted under b7_decor. The same path also builds the
     * doomsday_decoration object id and the prefix that the node's local id must carry.
     */
    private static final Set<String> AUDITED = Set.of(
            "acrate_2", "carton", "carton_3", "plasticbox_4");
    private static final Identifier FURNITURE_TYPE =
            Identifier.fromNamespaceAndPath("b7_decor", "furniture");
    /**
     * The block entity's runtime class name is compared to this string, so the check needs no
     * direct reference to that class.
     */
    private static final String FURNITURE_CLASS =
            "de.morau.dtcdecor.furniture.FurnitureBlockEntity";

    private DecorPoiLootDelegation() {
    }

    static boolean defers(ServerPlayer player, BlockPos position, LootNodeAccess access,
            DtcRuntimeCatalogBundle bundle) {
        WorldLootNode node = access.node();
        ServerLevel level = player.level();
        LootObjectProfileCatalog.Snapshot objects = bundle.lootObjectProfiles();
        // The node must be a single-block free-loot wooden crate whose only component is its
        // anchor, at exactly this position and dimension. The catalog must be loaded (generation
        // above zero) and built with the same loot generation version as the node.
        if (access.source() != LootNodeAccess.Source.POI
                || node.groupingRule() != LootGroupingRule.SINGLE_BLOCK
                || node.mode() != LootNodeMode.FREE_LOOT
                || node.lootClass() != de.quavero.settlements.common.model.LootClass.WOODEN_CRATE
                || node.componentPositions().size() != 1
                || !node.componentPositions().getFirst().equals(node.anchor())
                || !node.anchor().blockPos().equals(position)
                || !node.anchor().dimension().equals(level.dimension().identifier().toString())
                || objects.generation() <= 0L
                || objects.lootGenerationVersion() != node.generationVersion()
                || !level.hasChunkAt(position)
                || !ModList.get().isLoaded("b7_loot")) {
            return false;
        }
        var state = level.getBlockState(position);
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!blockId.getNamespace().equals("b7_decor")
                || !AUDITED.contains(blockId.getPath())) {
            return false;
        }
        // For example, block b7_decor:carton maps to doomsday_decoration:carton, so the node's
        // local id must start with loot/doomsday_decoration_carton/.
        Identifier objectId = Identifier.fromNamespaceAndPath(
                "doomsday_decoration", blockId.getPath());
        LootObjectProfileCatalog.ObjectProfile profile = objects.objects().get(objectId.toString());
        // The profile must match the node's class and mode and carry the REQUIRE_ABSENT rule, and
        // the registry must resolve the object id to the very block found in the world.
        if (profile == null
                || !profile.registryId().equals(objectId.toString())
                || profile.lootClass() != node.lootClass()
                || profile.mode() != node.mode()
                || profile.blockEntityRule() != LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT
                || !node.localNodeId().startsWith("loot/doomsday_decoration_"
                    + blockId.getPath() + "/")
                || BuiltInRegistries.BLOCK.getOptional(objectId).orElse(null) != state.getBlock()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(position);
        // The entity must be live, belong to this level, hold the same state instance that was
        // read above, and have both the furniture class name and the furniture type id.
        if (blockEntity == null || blockEntity.isRemoved()
                || blockEntity.getLevel() != level
                || blockEntity.getBlockState() != state
                || !blockEntity.getClass().getName().equals(FURNITURE_CLASS)
                || !FURNITURE_TYPE.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
                        blockEntity.getType()))) {
            return false;
        }
        try {
            CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
            // "Placed" only has to exist and may be true or false. "Looted" must be exactly 0, and
            // a missing key reads as -1, which fails.
            Optional<Boolean> placed = data.getBoolean("Placed");
            // An absent "Items" list counts as not empty.
            if (placed.isEmpty()
                    || data.getIntOr("Looted", -1) != 0
                    || !data.getList("Items").filter(ListTag::isEmpty).isPresent()) {
                return false;
            }
            LootNodeSavedData saved = LootNodeSavedData.get(level.getServer());
            // While the saved data reports that it needs recovery, deferral is always refused.
            if (saved.requiresRecovery()) {
                return false;
            }
            // Two records are consulted: one under the base context UUID keyed by the stable key,
            // and one keyed by the node itself. Both must allow deferral.
            Optional<LootNodeSavedData.LootNodeState> machine = saved.state(
                    node.stableKey(), LootNodeSavedData.BASE_CONTEXT_UUID);
            Optional<LootNodeSavedData.LootNodeState> poi = saved.state(node);
            return canDefer(machine.orElse(null), placed.get())
                    && canDefer(poi.orElse(null), placed.get());
        } catch (RuntimeException | LinkageError failed) {
            return false;
        }
    }

    /**
     * No record allows deferral. A record allows it only when it is a tombstone and the
     * furniture's Placed flag is true, so a tombstone with Placed=false still returns false.
     */
    private static boolean canDefer(LootNodeSavedData.LootNodeState state, boolean placed) {
        return state == null || (placed && state.tombstone());
    }
}
