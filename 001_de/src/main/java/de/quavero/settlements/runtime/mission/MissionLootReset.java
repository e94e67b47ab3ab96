/*
 * Refills only the loot cells of a building placed at a mission point and clears that point's
 * stored world loot node states, leaving the building's other blocks alone. prepareLoot checks the
 * loot saved data and the catalog, then resolves each structure part's template, world position,
 * rotation, mirror and seed into a PreparedReset. executeLoot hands those parts to executeParts,
 * which walks each template's block infos, asks the reflectively loaded loot class whether a cell
 * is loot, and restores or resets it at its transformed world position. With a POI, executeParts
 * first closes that POI's loot sessions, and after the refill it calls resetNodes and the
 * registered listeners. The loot class and the template's palette field are found by reflection
 * and cached in static state after the first lookup, and failures are logged and become an empty
 * result, a zero count or a skipped cell.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Loot reset at a mission point: like the construction reset, but only the cells that
 * b7-loot reports as loot are filled again; the building itself stays unchanged.
 * b7-loot is only accessed via reflection, so this class stays loadable without it.
 */
public final class MissionLootReset {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Called after a loot reset. A failing listener must never break the reset.
     */
    public interface Listener {
        /**
         * Runs once per finished executeParts call that has a POI, after world loot nodes were
         * cleared; it is never called for parts-only runs.
         */
        void afterLootReset(ServerLevel level, PoiRecord poi);
    }

    /**
     * Copy-on-write, so listeners can be added or removed while executeParts is iterating; each
     * iteration sees a stable snapshot.
     */
    public static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The template's palette list field, found once by blocks() and reused for every later
     * template.
     */
    private static Field PALETTES;

    private MissionLootReset() {
    }

    /**
     * Prepares the parts for a loot reset.
     * Returns empty if the loot state needs recovery, a mission context is active or
     * anything on the generation path is missing.
     */
    public static Optional<MissionPropertyResetService.PreparedReset> prepareLoot(ServerLevel level, PoiRecord poi) {
        // LinkageError is caught as well, so a missing or mismatched class on this path yields an
        // empty result instead of breaking the caller.
        try {
            // No loot reset while the loot state needs recovery or a mission context is active.
            var lootData = LootNodeSavedData.get(level.getServer());
            if (lootData.requiresRecovery()) {
                LOGGER.info("B7LOOTRESET {} {}: loot state requires recovery, no reset",
                        poi.buildingId(), poi.poiUuid());
                return Optional.empty();
            }
            // A POI with no running mission maps to BASE_CONTEXT_UUID; any other value means a
            // mission context owns its loot, so the reset is refused.
            var contextUuid = lootData.contextUuid(poi.poiUuid());
            if (!LootNodeSavedData.BASE_CONTEXT_UUID.equals(contextUuid)) {
                LOGGER.info("B7LOOTRESET {} {}: a mission runs here (loot context {}), no reset",
                        poi.buildingId(), poi.poiUuid(), contextUuid);
                return Optional.empty();
            }
            var catalog = RuntimeCatalogContexts.get().require(level);
            var pinned = PinnedWorldgenContexts.get()
                    .require(level);
            var runtimeAssets = catalog.runtimeAssets();
            // Without materialized runtime assets neither the definition nor the planner building
            // can be looked up, so preparation stops quietly here.
            if (!runtimeAssets.materializationReady()) {
                return Optional.empty();
            }
            // An external source supplies the definition and the part templates itself.
            var external = ExternalMissionResetSources.resolve(level, poi).orElse(null);
            // With an external source the definition comes from it and no planner building is
            // needed; otherwise both come from the runtime assets by building id.
            BuildingDefinition definitionForValidation = external != null
                    ? external.definition()
                    : runtimeAssets.buildingDefinitions().get(poi.buildingId());
            RuntimeBuildingAsset runtime = external != null
                    ? null
                    : runtimeAssets.plannerBuildings().stream()
                    .filter(building -> building.id().equals(poi.buildingId()))
                    .findFirst().orElse(null);
            // The part counts must match in the catalog case because the template id for
            // definition part N is read from runtime part N; a mismatch would pair a part with the
            // wrong template or run past the list.
            if (definitionForValidation == null
                    || (external == null && runtime == null)
                    || definitionForValidation.structureParts().isEmpty()
                    || (external == null && definitionForValidation.structureParts().size()
                    != runtime.structureParts().size())) {
                LOGGER.info("B7LOOTRESET {} {}: building definition / template parts missing, no reset",
                        poi.buildingId(), poi.poiUuid());
                return Optional.empty();
            }
            // The POI's quarter turns are normalized to a compass rotation, so values such as -1
            // or 5 still map to one of the four directions.
            var transform = new AssetTransform(rotation(poi.quarterTurnsClockwise()), poi.mirror());
            // The target origin anchors the definition's own origin in the world; every part
            // position below is transformed around that pair of points.
            var origin = MissionPropertyResetService.targetOrigin(
                    definitionForValidation, poi.worldBounds(), transform);
            var parts = new ArrayList<MissionPropertyResetService.PreparedPart>(
                    definitionForValidation.structureParts().size());
            for (int index = 0; index < definitionForValidation.structureParts().size(); index++) {
                var planned = definitionForValidation.structureParts().get(index);
                // The part's minimum corner becomes the template placement point, and the whole
                // bounds become the part's world box; both use the same rotation and mirror.
                var targetPoint = CoordinateTransform.transformAround(
                        planned.bounds().min(), definitionForValidation.origin(), origin, transform);
                var targetBounds = CoordinateTransform.transformAround(
                        planned.bounds(), definitionForValidation.origin(), origin, transform);
                // External templates are fetched by the planned part index; catalog templates come
                // from the structure template cache keyed by the pinned catalog hash and the
                // runtime part's template id.
                StructureTemplate template = external != null
                        ? external.template(level, planned.index())
                        : StructureTemplateCache.get().find(
                                        pinned.catalogHash(), level.getStructureTemplateManager(),
                                        Identifier.parse(runtime.structureParts().get(index)
                                                .templateId()))
                                .orElse(null);
                // A single missing template aborts the whole preparation, so a reset never runs
                // with only some parts resolved.
                if (template == null) {
                    LOGGER.info("B7LOOTRESET {} {}: template of part {} missing, no reset",
                            poi.buildingId(), poi.poiUuid(), planned.bundlePath());
                    return Optional.empty();
                }
                // The seed is derived per part from the POI's generation seed and the loop index;
                // for example index 0 mixes the seed itself and index 1 mixes it with the lowest
                // bit flipped, giving unrelated values for neighbouring parts.
                parts.add(new MissionPropertyResetService.PreparedPart(
                        template,
                        new BlockPos(targetPoint.x(), targetPoint.y(), targetPoint.z()),
                        box(targetBounds),
                        minecraftRotation(transform.rotation()),
                        transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                        mix64(poi.generationSeed() ^ index)));
            }
            // The context UUID passed on is the BASE context, since every other value returned
            // earlier.
            return Optional.of(new MissionPropertyResetService.PreparedReset(
                    poi, new UUID(0L, 0L), "loot_reset", 0,
                    MissionPropertyResetService.worldDay(level), contextUuid,
                    List.copyOf(parts), 0L));
        } catch (LinkageError | RuntimeException error) {
            LOGGER.warn("B7LOOTRESET {} {}: prepare failed ({})",
                    poi.buildingId(), poi.poiUuid(), error.toString());
            return Optional.empty();
        }
    }

    /**
     * Executes a prepared loot reset.
     */
    public static LootResult executeLoot(
            ServerLevel level, MissionPropertyResetService.PreparedReset reset) {
        // The prepared parts and POI are used as stored, so nothing is re-validated between
        // prepare and execute.
        return executeParts(level, reset.parts(), reset.poi());
    }

    /**
     * Refills the loot cells of the given parts. With {@code poi == null} only the parts
     * are handled; world loot nodes and listeners are left out.
     */
    public static LootResult executeParts(
            ServerLevel level,
            List<MissionPropertyResetService.PreparedPart> parts,
            @Nullable PoiRecord poi) {
        // A null result means the loot class could not be loaded; the cell loop is then skipped
        // and all cell counts stay zero.
        var b7loot = Loot.get();
        int containers = 0;
        int loose = 0;
        int skipped = 0;
        int nodes = 0;
        // Sessions are only closed when a POI is given; any failure there is swallowed so it
        // cannot stop the refill.
        if (poi != null) {
            try {
                DtcSettlements.closeLootSessionsForPoi(poi.poiUuid());
            } catch (LinkageError | RuntimeException ignored) {
                // Closing the sessions is best effort.
            }
        }
        if (b7loot != null) {
            for (var part : parts) {
                var settings = new StructurePlaceSettings()
                        .setRotation(part.rotation()).setMirror(part.mirror());
                // The cells come from the palette the original placement would have used, so a
                // multi-palette template is refilled with the same loot cells it was built with.
                for (StructureTemplate.StructureBlockInfo info : blocks(part.template(), settings, part)) {
                    var state = info.state();
                    // The loot check runs on the template's untransformed state and its stored
                    // block NBT; cells that are not loot are never touched.
                    if (!b7loot.isLoot(level, state, info.nbt())) {
                        continue;
                    }
                    // The template-local position is rotated and mirrored by the same settings as
                    // the placement, then shifted by the part origin, giving the world position of
                    // that cell.
                    var blockPos = StructureTemplate
                            .calculateRelativePosition(settings, info.pos()).offset(part.origin());
                    // The state is mirrored first and then rotated, matching the order used when
                    // the template was placed, so directional loot blocks face the same way as in
                    // the world.
                    var targetState = state.mirror(part.mirror()).rotate(part.rotation());
                    // Loose loot is restored, containers are reset; a failed cell counts as skipped.
                    boolean ok = b7loot.isLoose(targetState)
                            ? b7loot.restoreLoose(level, blockPos, targetState)
                            : b7loot.resetAt(level, blockPos, targetState, info.nbt());
                    // isLoose is asked again on the same target state to decide which counter the
                    // successful cell goes to; a false from either call counts as skipped.
                    if (ok) {
                        if (b7loot.isLoose(targetState)) {
                            loose++;
                        } else {
                            containers++;
                        }
                    } else {
                        skipped++;
                    }
                }
            }
        }
        // Parts-only runs stop here: no world loot nodes, no listeners and no summary log, and the
        // node count is reported as 0.
        if (poi == null) {
            return new LootResult(true, containers, loose, 0, skipped, "parts only");
        }
        nodes = resetNodes(level, poi);
        // Only RuntimeException is caught per listener, so one failing listener does not stop the
        // others or the result.
        for (Listener listener : LISTENERS) {
            try {
                listener.afterLootReset(level, poi);
            } catch (RuntimeException error) {
                LOGGER.warn("B7LOOTRESET listener {} failed for {} ({})",
                        listener, poi.poiUuid(), error.toString());
            }
        }
        LOGGER.info("B7LOOTRESET {} {}: containers {}, loose loot {}, world loot nodes {}, cells left as they are {} (building unchanged)",
                poi.buildingId(), poi.poiUuid(), containers, loose, nodes, skipped);
        // success is true in every return of this method; the reason is empty in the normal case
        // and notes when only world loot nodes could be reset.
        return new LootResult(true, containers, loose, nodes, skipped,
                b7loot == null ? "b7-loot missing: only world loot nodes" : "");
    }

    /**
     * Removes the stored states of the POI's world loot nodes that are in the BASE
     * context and returns how many were removed.
     */
    static int resetNodes(ServerLevel level, PoiRecord poi) {
        // A POI without loot nodes has nothing to clear, so no saved data or reflection is
        // touched.
        if (poi.lootNodes() == null || poi.lootNodes().isEmpty()) {
            return 0;
        }
        try {
            var lootData = LootNodeSavedData.get(level.getServer());
            // The states are removed directly from the private map via reflection.
            Field statesField = LootNodeSavedData.class
                    .getDeclaredField("states");
            statesField.setAccessible(true);
            // Keys are gathered into a set so each stored state is checked in constant time, and
            // duplicate node keys count once.
            var keys = new HashSet<String>();
            for (var node : poi.lootNodes()) {
                keys.add(node.stableKey());
            }
            int count = 0;
            // The map is walked and trimmed while holding the saved data's monitor, and entries
            // are removed through the iterator so the iteration itself stays valid.
            synchronized (lootData) {
                var states = (Map<?, ?>) statesField.get(lootData);
                var iterator = states.entrySet().iterator();
                while (iterator.hasNext()) {
                    // Only states of this POI's nodes in the BASE context are removed; for example
                    // with three nodes, two BASE states and one mission state, two are removed and
                    // 2 is returned.
                    var state = (LootNodeSavedData.LootNodeState) iterator.next().getValue();
                    if (keys.contains(state.stableNodeKey())
                            && LootNodeSavedData.BASE_CONTEXT_UUID
                            .equals(state.contextUuid())) {
                        iterator.remove();
                        count++;
                    }
                }
            }
            // The saved data is marked dirty only when something was removed, so the removal is
            // persisted on the next save.
            if (count > 0) {
                lootData.setDirty();
            }
            return count;
        } catch (RuntimeException | ReflectiveOperationException error) {
            LOGGER.warn("B7LOOTRESET {}: world loot nodes not reset ({})", poi.poiUuid(), error.toString());
            return 0;
        }
    }

    /**
     * Reads the template's block infos from its palette; with several palettes the one
     * chosen by the original placement seed is used.
     */
    static List<StructureTemplate.StructureBlockInfo> blocks(
            StructureTemplate template,
            StructurePlaceSettings settings,
            MissionPropertyResetService.PreparedPart part) {
        try {
            // The field is searched once by type: the first declared List field whose generic type
            // name contains Palette; if none matches, palettes stays null, the get throws and the
            // catch returns an empty list.
            Field palettes = PALETTES;
            if (palettes == null) {
                for (var field : StructureTemplate.class.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(field.getType())
                            && field.getGenericType().getTypeName().contains("Palette")) {
                        field.setAccessible(true);
                        palettes = field;
                        PALETTES = field;
                        break;
                    }
                }
            }
            var palettesValue = (List<StructureTemplate.Palette>) palettes.get(template);
            if (palettesValue.isEmpty()) {
                return List.of();
            }
            // A single palette is returned directly without touching the settings' random source.
            if (palettesValue.size() == 1) {
                return palettesValue.get(0).blocks();
            }
            // With several palettes a random source seeded from the part's original placement seed
            // is set on the passed settings, so the same seed and origin select the same palette
            // each time.
            settings.setRandom(RandomSource.create(part.originalPlacementSeed()));
            return settings.getRandomPalette(palettesValue, part.origin()).blocks();
        } catch (RuntimeException | ReflectiveOperationException error) {
            LOGGER.warn("B7LOOTRESET template cells not readable ({})", error.toString());
            return List.of();
        }
    }

    /**
     * Reflective access to the b7-loot reset class; {@code null} when it is not available.
     */
    static final class Loot {
        /**
         * Set at most once; after a failed load it stays null and the class is not looked up
         * again.
         */
        private static volatile Loot instance;
        /**
         * Set before the attempt, so even a failing load is tried only once per process.
         */
        private static volatile boolean tried;
        final Method isLoot;
        final Method isLoose;
        final Method resetAt;
        final Method restoreLoose;
        final Method days;
        final Method ticksPerDay;
        final Method now;
        final Field touch;

        /**
         * Every method and the TOUCH field must exist as public members with these exact parameter
         * types; any missing one throws and makes get() return null.
         */
        private Loot(Class<?> klass) throws ReflectiveOperationException {
            isLoot = klass.getMethod("isLoot", ServerLevel.class, BlockState.class, CompoundTag.class);
            isLoose = klass.getMethod("isLoose", BlockState.class);
            resetAt = klass.getMethod("resetAt", ServerLevel.class, BlockPos.class, BlockState.class, CompoundTag.class);
            restoreLoose = klass.getMethod("restoreLoose", ServerLevel.class, BlockPos.class, BlockState.class);
            days = klass.getMethod("days");
            ticksPerDay = klass.getMethod("ticksPerDay");
            now = klass.getMethod("now", ServerLevel.class);
            touch = klass.getField("TOUCH");
        }

        /**
         * The first call tries to load the loot reset class by name; every later call returns the
         * cached instance or null.
         */
        static Loot get() {
            if (!tried) {
                tried = true;
                try {
                    instance = new Loot(Class.forName("com.ixnovik.immersiveloot.LootReset"));
                } catch (LinkageError | RuntimeException | ReflectiveOperationException error) {
                    LOGGER.info("B7LOOTRESET b7-loot LootReset not available ({}): only world loot nodes are reset", error.toString());
                    instance = null;
                }
            }
            return instance;
        }

        /**
         * All calls pass null as target, so these are static methods; a reflective failure,
         * including an exception thrown inside the method, is reported as false.
         */
        boolean isLoot(ServerLevel level, BlockState state, CompoundTag nbt) {
            try {
                return (boolean) isLoot.invoke(null, level, state, nbt);
            } catch (ReflectiveOperationException error) {
                return false;
            }
        }

        boolean isLoose(BlockState state) {
            try {
                return (boolean) isLoose.invoke(null, state);
            } catch (ReflectiveOperationException error) {
                return false;
            }
        }

        boolean resetAt(ServerLevel level, BlockPos pos, BlockState state, CompoundTag nbt) {
            try {
                return (boolean) resetAt.invoke(null, level, pos, state, nbt);
            } catch (ReflectiveOperationException error) {
                return false;
            }
        }

        boolean restoreLoose(ServerLevel level, BlockPos pos, BlockState target) {
            try {
                return (boolean) restoreLoose.invoke(null, level, pos, target);
            } catch (ReflectiveOperationException error) {
                return false;
            }
        }

    }

    /**
     * "skipped" counts the loot cells that could not be reset,
     * "nodes" the reset world loot nodes.
     */
    public record LootResult(boolean success, int containers, int loose, int nodes, int skipped, String reason) {
    }

    /**
     * floorMod keeps the result in 0..3 for negative input too, for example -1 gives 3 and thus
     * WEST, and 5 gives 1 and thus EAST.
     */
    static Geometry.QuarterRotation rotation(int quarterTurnsClockwise) {
        return switch (Math.floorMod(quarterTurnsClockwise, 4)) {
            case 0 -> Geometry.QuarterRotation.NORTH;
            case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH;
            default -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * WEST maps to a counterclockwise quarter turn, which equals three clockwise quarter turns,
     * matching the turn count used in rotation().
     */
    static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Copies the minimum corner into the first three and the maximum corner into the last three
     * box coordinates.
     */
    static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /**
     * Scrambles the bits with shifts and multiplications so that inputs differing in one bit give
     * unrelated outputs; the same input always gives the same value.
     */
    static long mix64(long value) {
        long result = (value ^ (value >>> 30)) * -4658895280553007687L;
        result = (result ^ (result >>> 27)) * -7723592293110705685L;
        return result ^ (result >>> 31);
    }
}
