/*
 * Keeps a catalog of block loot profiles and two-block vehicle groups, and checks whether a stored
 * world loot node still matches the blocks now in the level. replace validates a Document, freezes
 * its maps and installs it as the analysis snapshot with the next generation number, while
 * snapshot() reads the profiles bundled with the live analysis epoch instead. Snapshot.validates
 * resolves each component block to a profile ID, then takes either the vehicle path (facing, fixed
 * offset, rotation and world interaction box) or the per-block path, and finishes with the
 * block-entity rule. Interaction boxes are six integers in sixteenths of a block: min x, y, z,
 * then max x, y, z.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Process-wide singleton; the only writer of the analysis field is the synchronized replace
 * method.
 */
public final class LootObjectProfileCatalog {

    /**
     * The bootstrap snapshot has generation 0, and validates and vehicleGroupFor reject every node
     * while generation is 0, so nothing validates until real profiles are installed.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final LootObjectProfileCatalog INSTANCE = new LootObjectProfileCatalog();

    /**
     * Volatile so analysisSnapshot readers see the latest installed snapshot without locking;
     * writes happen only inside synchronized replace, so generation increments never race.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private LootObjectProfileCatalog() {
    }

    public static LootObjectProfileCatalog get() {
        return INSTANCE;
    }

    /** Returns the profiles of the live analysis epoch, or the empty bootstrap snapshot when none is live. */
    public Snapshot snapshot() {
        // This does not read the analysis field, so a replace call changes analysisSnapshot but
        // not this result until the epoch store holds a live candidate carrying those profiles.
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live == null ? BOOTSTRAP : live.bundle().lootObjectProfiles();
    }

    /** Returns the snapshot last installed through {@link #replace(Document)}. */
    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /** Validates the document and installs it as the analysis snapshot with the next generation number. */
    public synchronized Snapshot replace(Document document) {
        Objects.requireNonNull(document, "object profile document");
        // Only schema version 1 is accepted, and a loot generation version below 1 is rejected, so
        // an installed snapshot's version is always at least 1.
        if (document.schemaVersion() != 1 || document.lootGenerationVersion() < 1) {
            throw new IllegalArgumentException("unsupported loot object profile schema/version");
        }
        Map<String, ObjectProfile> objects = new LinkedHashMap<>();
        for (ObjectProfile profile : safe(document.objects())) {
            validateObject(profile);
            // putIfAbsent returns the earlier profile for a repeated registry ID, which makes any
            // duplicate fail the whole document.
            if (objects.putIfAbsent(profile.registryId(), profile) != null)
                throw new IllegalArgumentException("duplicate loot object " + profile.registryId());
        }

        // vehicles maps both component IDs of a group to the same group object, so each group
        // appears twice there, while vehicleGroups lists each group once in document order.
        Map<String, VehicleGroup> vehicles = new HashMap<>();
        List<VehicleGroup> vehicleGroups = new ArrayList<>();
        Set<String> groupIds = new HashSet<>();
        for (VehicleGroup vehicle : safe(document.vehicleGroups())) {
            validateVehicle(vehicle);
            if (!groupIds.add(vehicle.groupId()))
                throw new IllegalArgumentException("duplicate vehicle group " + vehicle.groupId());
            // Catches a component ID already claimed by another group; a group's own two IDs
            // cannot collide here because validateVehicle already requires them to differ.
            if (vehicles.putIfAbsent(vehicle.primaryRegistryId(), vehicle) != null
                    || vehicles.putIfAbsent(vehicle.secondaryRegistryId(), vehicle) != null)
                throw new IllegalArgumentException("vehicle component belongs to multiple groups");
            vehicleGroups.add(vehicle);
        }

        // canonicalIds also throws when an ID repeats within the same list.
        Set<String> excluded = canonicalIds(document.excludedIds());
        Set<String> unclassified = canonicalIds(document.unclassifiedIds());
        // Classified IDs are object IDs plus vehicle component IDs; each ID may sit in at most one
        // of classified, excluded and unclassified, otherwise the document is rejected.
        Set<String> classified = new HashSet<>(objects.keySet());
        classified.addAll(vehicles.keySet());
        if (!Collections.disjoint(classified, excluded) || !Collections.disjoint(classified, unclassified)
                || !Collections.disjoint(excluded, unclassified)) {
            throw new IllegalArgumentException("classified, unclassified and excluded object IDs overlap");
        }

        // The field is assigned only after every check passed, so a failing document leaves the
        // previous snapshot installed; the first successful replace yields generation 1, the next
        // 2, and so on.
        analysis = new Snapshot(Map.copyOf(objects), Map.copyOf(vehicles), List.copyOf(vehicleGroups),
                excluded, unclassified, document.lootGenerationVersion(),
                analysis.generation() + 1L);
        return analysis;
    }

    private static void validateObject(ObjectProfile profile) {
        Objects.requireNonNull(profile, "object profile");
        requireCanonical(profile.registryId());
        Objects.requireNonNull(profile.lootClass(), "loot class");
        Objects.requireNonNull(profile.mode(), "loot mode");
        Objects.requireNonNull(profile.blockEntityRule(), "block entity rule");
        validateBoxes(profile.interactionBoxes());
        // The vending class and the vending-shop mode must appear together: a vending class with
        // another mode, or the mode with another class, is rejected.
        if ((profile.lootClass() == LootClass.DRINK_VENDING_MACHINE_SHOP)
                != (profile.mode() == LootNodeMode.VENDING_SHOP))
            throw new IllegalArgumentException("vending class/mode mismatch for " + profile.registryId());
    }

    private static void validateVehicle(VehicleGroup vehicle) {
        Objects.requireNonNull(vehicle, "vehicle group");
        if (vehicle.groupId() == null || vehicle.groupId().isBlank())
            throw new IllegalArgumentException("vehicle group ID is required");
        requireCanonical(vehicle.primaryRegistryId());
        requireCanonical(vehicle.secondaryRegistryId());
        // A vehicle group must match one fixed contract: two distinct blocks, VEHICLE class,
        // FREE_LOOT mode, no block entity, secondary exactly 3 blocks away and facing opposite the
        // primary.
        if (vehicle.primaryRegistryId().equals(vehicle.secondaryRegistryId())
                || vehicle.lootClass() != LootClass.VEHICLE || vehicle.mode() != LootNodeMode.FREE_LOOT
                || vehicle.blockEntityRule() != BlockEntityRule.REQUIRE_ABSENT
                || vehicle.distanceBlocks() != 3 || !vehicle.requireOppositeFacing()
                || !"OPPOSITE_PRIMARY_FACING".equals(vehicle.secondaryDirection()))
            throw new IllegalArgumentException("invalid exact vehicle contract " + vehicle.groupId());
        validateBoxes(vehicle.interactionBoxes());
        // Every horizontal facing must resolve to a box, either its own key or the "default"
        // fallback that interactionBox uses.
        for (Direction direction : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            if (!vehicle.interactionBoxes().containsKey(direction.getSerializedName())
                    && !vehicle.interactionBoxes().containsKey("default"))
                throw new IllegalArgumentException("vehicle mapping lacks " + direction.getSerializedName()
                        + " interaction box for " + vehicle.groupId());
        }
    }

    private static void validateBoxes(Map<String, List<Integer>> boxes) {
        if (boxes == null || boxes.isEmpty()) throw new IllegalArgumentException("interaction boxes are required");
        boxes.forEach((key, values) -> {
            // Each box needs six values with min strictly below max on every axis; for example
            // [0,0,0,16,16,16] passes, while [4,0,0,4,8,8] fails because min x equals max x.
            if (key == null || key.isBlank() || values == null || values.size() != 6
                    || values.get(0) >= values.get(3) || values.get(1) >= values.get(4)
                    || values.get(2) >= values.get(5))
                throw new IllegalArgumentException("invalid interaction box " + key);
        });
    }

    private static Set<String> canonicalIds(List<String> ids) {
        Set<String> result = new HashSet<>();
        for (String id : safe(ids)) {
            requireCanonical(id);
            if (!result.add(id)) throw new IllegalArgumentException("duplicate object ID " + id);
        }
        return Set.copyOf(result);
    }

    private static void requireCanonical(String id) {
        // An ID counts as canonical only when AssetIds.parse(...).canonical() returns exactly the
        // same string.
        if (id == null || !AssetIds.parse(id).canonical().equals(id))
            throw new IllegalArgumentException("registry ID must be canonical: " + id);
    }

    /**
     * Lets absent document lists behave as empty ones instead of throwing.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * One immutable installed catalog; vehiclesByComponent is keyed by both component IDs of each
     * group, and generation 0 marks the empty bootstrap.
     */
    public record Snapshot(Map<String, ObjectProfile> objects, Map<String, VehicleGroup> vehiclesByComponent,
                           List<VehicleGroup> vehicleGroups, Set<String> excludedIds, Set<String> unclassifiedIds,
                           int lootGenerationVersion, long generation) {
        private static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), List.of(), Set.of(), Set.of(), 0, 0L);
        }

        public boolean validates(ServerLevel level, WorldLootNode node) {
            // A node authored under a different loot generation version never validates, even if
            // its blocks are unchanged.
            if (generation <= 0L || node.generationVersion() != lootGenerationVersion) return false;
            List<String> observed = new ArrayList<>(node.componentPositions().size());
            for (WorldPoint point : node.componentPositions()) {
                // Every component must lie in this level's dimension and in an already loaded
                // chunk; otherwise the node is rejected rather than forcing a chunk load.
                if (!point.dimension().equals(level.dimension().identifier().toString())) return false;
                BlockPos position = new BlockPos(point.x(), point.y(), point.z());
                if (!level.hasChunkAt(position)) return false;
                // observed keeps the order of componentPositions, so an index into observed also
                // indexes the matching position.
                observed.add(profileId(level.getBlockState(position).getBlock()));
            }
            if (node.groupingRule() == LootGroupingRule.VEHICLE_COMPONENTS) {
                if (node.lootClass() != LootClass.VEHICLE || node.mode() != LootNodeMode.FREE_LOOT
                        || observed.size() != 2) return false;
                VehicleGroup group = vehicleGroupFor(node, observed);
                if (group == null) return false;
                if (!node.localNodeId().startsWith("loot/" + safeNodeSegment(group.groupId()) + "/")) return false;
                // With exactly two observed IDs, set equality means one primary and one secondary;
                // observed [secondary, primary] gives primaryIndex 1 and secondaryIndex 0.
                if (!Set.of(group.primaryRegistryId(), group.secondaryRegistryId()).equals(Set.copyOf(observed))) return false;
                int primaryIndex = observed.indexOf(group.primaryRegistryId());
                int secondaryIndex = observed.indexOf(group.secondaryRegistryId());
                WorldPoint primary = node.componentPositions().get(primaryIndex);
                WorldPoint secondary = node.componentPositions().get(secondaryIndex);
                if (!node.anchor().equals(primary)) return false;
                BlockPos primaryPosition = new BlockPos(primary.x(), primary.y(), primary.z());
                BlockPos secondaryPosition = new BlockPos(secondary.x(), secondary.y(), secondary.z());
                BlockState primaryState = level.getBlockState(primaryPosition);
                BlockState secondaryState = level.getBlockState(secondaryPosition);
                // Both blocks must carry the horizontal facing property, since getValue on a state
                // lacking it would throw.
                if (!primaryState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        || !secondaryState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false;
                if (!group.matchesLayout(node, primaryPosition, secondaryPosition,
                        primaryState.getValue(BlockStateProperties.HORIZONTAL_FACING),
                        secondaryState.getValue(BlockStateProperties.HORIZONTAL_FACING))) return false;
                return componentsRespectBlockEntityRule(level, node, group.blockEntityRule());
            }
            // Per-block path: every component needs a profile whose class and mode equal the
            // node's; only SINGLE_BLOCK nodes also check the ID prefix against the profile.
            for (int index = 0; index < observed.size(); index++) {
                ObjectProfile profile = objects.get(observed.get(index));
                if (profile == null || profile.lootClass() != node.lootClass() || profile.mode() != node.mode()) return false;
                if (node.groupingRule() == LootGroupingRule.SINGLE_BLOCK
                        && !node.localNodeId().startsWith("loot/"
                        + safeNodeSegment(profile.registryId()) + "/")) return false;
                WorldPoint point = node.componentPositions().get(index);
                if (!blockEntityRuleMatches(level, new BlockPos(point.x(), point.y(), point.z()), profile.blockEntityRule())) return false;
            }
            return true;
        }

        /**
         * Returns the group only when both observed IDs map to the same group object; mixed or
         * partial matches yield null, and IDs unknown to every catalog set are passed to
         * LegacyAuthoredVehicleContracts.
         */
        VehicleGroup vehicleGroupFor(WorldLootNode node, List<String> observed) {
            if (generation <= 0L || node.generationVersion() != lootGenerationVersion || observed.size() != 2) return null;
            VehicleGroup first = vehiclesByComponent.get(observed.getFirst());
            VehicleGroup second = vehiclesByComponent.get(observed.getLast());
            if (first == null && second == null) {
                if (observed.stream().anyMatch(id -> objects.containsKey(id)
                        || excludedIds.contains(id) || unclassifiedIds.contains(id))) return null;
                return LegacyAuthoredVehicleContracts.forNode(node, observed);
            }
            return first != null && first == second ? first : null;
        }

        /**
         * Tries the block's literal registry key first, then scans object IDs and then vehicle IDs
         * for one that resolves to the same block, and falls back to the literal key, which then
         * fails lookups.
         */
        private String profileId(Block block) {
            String literal = BuiltInRegistries.BLOCK.getKey(block).toString();
            if (objects.containsKey(literal) || vehiclesByComponent.containsKey(literal)) return literal;
            for (String id : objects.keySet()) {
                if (resolvesTo(id, block)) return id;
            }
            for (String id : vehiclesByComponent.keySet()) {
                if (resolvesTo(id, block)) return id;
            }
            return literal;
        }

        private static boolean resolvesTo(String id, Block block) {
            // Unparseable IDs give null and unknown IDs resolve to null, which never equals the
            // non-null block, so both count as no match.
            Identifier identifier = Identifier.tryParse(id);
            return identifier != null && BuiltInRegistries.BLOCK.getOptional(identifier).orElse(null) == block;
        }

        /**
         * Builds the node ID segment: for example "Mod:Car/Front" becomes "mod_car_front"; any
         * character outside a-z, 0-9, dot, underscore and hyphen also becomes an underscore.
         */
        private static String safeNodeSegment(String value) {
            return value.toLowerCase(Locale.ROOT)
                    .replace(':', '_')
                    .replace('/', '_')
                    .replaceAll("[^a-z0-9._-]", "_");
        }

        /**
         * Counts clockwise quarter turns from north; matchesLayout checks for a horizontal facing
         * first, so the throwing branch is not reached from there.
         */
        private static int quarterTurns(Direction facing) {
            return switch (facing) {
                case NORTH -> 0;
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
            };
        }

        /**
         * Applies the group's single rule to every component position of the node.
         */
        private static boolean componentsRespectBlockEntityRule(
                ServerLevel level, WorldLootNode node, BlockEntityRule rule) {
            for (WorldPoint point : node.componentPositions()) {
                if (!blockEntityRuleMatches(level, new BlockPos(point.x(), point.y(), point.z()), rule)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean blockEntityRuleMatches(
                ServerLevel level, BlockPos position, BlockEntityRule rule) {
            // Any block entity at the position counts as present, whatever its type.
            boolean present = level.getBlockEntity(position) != null;
            return switch (rule) {
                case REQUIRE_ABSENT -> !present;
                case REQUIRE_PRESENT_NATIVE -> present;
            };
        }
    }

    /**
     * Input for replace; replace reads only the versions, objects, vehicle groups, excluded and
     * unclassified IDs, not the audit, hash or namespace fields.
     */
    public record Document(int schemaVersion, int lootGenerationVersion, String sourceAudit,
                           Map<String, String> sourceJarSha256, Map<String, String> sourceJarGameplaySha256,
                           List<String> trackedNamespaces,
                           List<ObjectProfile> objects, List<VehicleGroup> vehicleGroups,
                           List<String> unclassifiedIds, List<String> excludedIds) {
    }

    public record ObjectProfile(String registryId, LootClass lootClass, LootNodeMode mode,
                                BlockEntityRule blockEntityRule,
                                Map<String, List<Integer>> interactionBoxes) {
        /**
         * A null or vertical facing uses the "default" box, and a horizontal facing without its
         * own box also falls back to "default"; if neither exists, this throws.
         */
        public LootInteractionBox interactionBox(Direction facing) {
            String key = facing == null || !facing.getAxis().isHorizontal()
                    ? "default" : facing.getSerializedName();
            List<Integer> values = interactionBoxes.get(key);
            if (values == null) values = interactionBoxes.get("default");
            if (values == null || values.size() != 6) {
                throw new IllegalStateException("missing reviewed interaction box for " + registryId);
            }
            return new LootInteractionBox(values.get(0), values.get(1), values.get(2),
                    values.get(3), values.get(4), values.get(5));
        }

        /**
         * Converts the local box to world sixteenths: with origin (2, 64, -1) and box
         * [0,0,0,16,8,16], min is (32, 1024, -16) and max is (48, 1032, 0); exact arithmetic
         * throws ArithmeticException on int overflow.
         */
        public WorldInteractionBox worldInteractionBox(BlockPos origin, Direction facing) {
            LootInteractionBox local = interactionBox(facing);
            int minX = Math.multiplyExact(origin.getX(), 16);
            int minY = Math.multiplyExact(origin.getY(), 16);
            int minZ = Math.multiplyExact(origin.getZ(), 16);
            return new WorldInteractionBox(Math.addExact(minX, local.minXSixteenths()),
                    Math.addExact(minY, local.minYSixteenths()), Math.addExact(minZ, local.minZSixteenths()),
                    Math.addExact(minX, local.maxXSixteenths()), Math.addExact(minY, local.maxYSixteenths()),
                    Math.addExact(minZ, local.maxZSixteenths()));
        }

    }

    public record VehicleGroup(String groupId, String primaryRegistryId, String secondaryRegistryId,
                               LootClass lootClass, LootNodeMode mode, BlockEntityRule blockEntityRule,
                               String secondaryDirection, int distanceBlocks,
                               boolean requireOppositeFacing,
                               Map<String, List<Integer>> interactionBoxes) {
        /**
         * For a primary at (10, 64, 10) facing north, the secondary must be at (10, 64, 13), three
         * blocks south and facing south; the node must record 0 quarter turns and the same world
         * box.
         */
        boolean matchesLayout(WorldLootNode node, BlockPos primaryPosition, BlockPos secondaryPosition,
                              Direction primaryFacing, Direction secondaryFacing) {
            if (primaryFacing == null || !primaryFacing.getAxis().isHorizontal()) return false;
            return node.anchor().blockPos().equals(primaryPosition)
                        && secondaryPosition.equals(primaryPosition.relative(
                                primaryFacing.getOpposite(), distanceBlocks))
                        && (!requireOppositeFacing || secondaryFacing == primaryFacing.getOpposite())
                        && node.quarterTurnsClockwise() == Snapshot.quarterTurns(primaryFacing)
                        && worldInteractionBox(primaryPosition, primaryFacing).equals(node.interactionBox());
        }

        /**
         * Unlike ObjectProfile, a null or vertical facing throws here instead of falling back to
         * "default".
         */
        public LootInteractionBox interactionBox(Direction primaryFacing) {
            if (primaryFacing == null || !primaryFacing.getAxis().isHorizontal()) {
                throw new IllegalArgumentException("vehicle facing must be horizontal");
            }
            List<Integer> values = interactionBoxes.get(primaryFacing.getSerializedName());
            if (values == null) values = interactionBoxes.get("default");
            if (values == null || values.size() != 6) {
                throw new IllegalStateException("missing reviewed vehicle interaction box for "
                        + groupId + "/" + primaryFacing.getSerializedName());
            }
            return new LootInteractionBox(values.get(0), values.get(1), values.get(2),
                    values.get(3), values.get(4), values.get(5));
        }

        public WorldInteractionBox worldInteractionBox(BlockPos primaryPosition, Direction primaryFacing) {
            LootInteractionBox local = interactionBox(primaryFacing);
            int minX = Math.multiplyExact(primaryPosition.getX(), 16);
            int minY = Math.multiplyExact(primaryPosition.getY(), 16);
            int minZ = Math.multiplyExact(primaryPosition.getZ(), 16);
            return new WorldInteractionBox(Math.addExact(minX, local.minXSixteenths()),
                    Math.addExact(minY, local.minYSixteenths()),
                    Math.addExact(minZ, local.minZSixteenths()),
                    Math.addExact(minX, local.maxXSixteenths()),
                    Math.addExact(minY, local.maxYSixteenths()),
                    Math.addExact(minZ, local.maxZSixteenths()));
        }

    }

    /**
     * REQUIRE_ABSENT allows no block entity at a component, while REQUIRE_PRESENT_NATIVE requires
     * one.
     */
    public enum BlockEntityRule { REQUIRE_ABSENT, REQUIRE_PRESENT_NATIVE }
}
