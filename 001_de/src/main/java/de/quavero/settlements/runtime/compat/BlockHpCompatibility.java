/*
 * Connects three multi-block door types to the block HP system of the core API, each keyed by its
 * settlement id. For each id it registers a constant damage-flags adapter, a master resolver that
 * turns any part position into the door's origin so damage is tracked once per door, and a visual
 * adapter that hands the resulting damage stage back to the door block at that master. The wood
 * and metal cellar doors share one block class and therefore identical lambdas.
 */
package de.quavero.settlements.runtime.compat;

import de.morau.dtccore.api.BlockHpApi;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.ExteriorSidelightDoorBlock;

/**
 * Registers block HP master resolvers, visual damage adapters and damage flags for the multi-block doors.
 */
public final class BlockHpCompatibility {
    private BlockHpCompatibility() {}

    public static void register() {
        registerStructuralDamagePresentation("cellar_bilco_door_wood");
        registerStructuralDamagePresentation("cellar_bilco_door_metal");
        registerStructuralDamagePresentation("exterior_sidelight_door");

        // If the state at the part is not a door of the expected class, the part position is
        // returned unchanged and acts as its own master.
        BlockHpApi.registerMasterResolver(DtcSettlements.id("cellar_bilco_door_wood"),
                (level, partPos, state) -> state.getBlock() instanceof CellarBilcoDoorBlock door ? door.origin(partPos, state) : partPos);
        BlockHpApi.registerMasterResolver(DtcSettlements.id("cellar_bilco_door_metal"),
                (level, partPos, state) -> state.getBlock() instanceof CellarBilcoDoorBlock door ? door.origin(partPos, state) : partPos);
        BlockHpApi.registerMasterResolver(DtcSettlements.id("exterior_sidelight_door"),
                (level, partPos, state) -> state.getBlock() instanceof ExteriorSidelightDoorBlock door ? door.origin(partPos, state) : partPos);
        // The block is read again at the master, and the stage is dropped with no visual change
        // when that block is no longer a door of this class.
        BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("cellar_bilco_door_wood"), (level, master, stage) -> {
            if (level.getBlockState(master).getBlock() instanceof CellarBilcoDoorBlock door) door.applyDamageStage(level, master, stage);
        });
        BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("cellar_bilco_door_metal"), (level, master, stage) -> {
            if (level.getBlockState(master).getBlock() instanceof CellarBilcoDoorBlock door) door.applyDamageStage(level, master, stage);
        });
        BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("exterior_sidelight_door"), (level, master, stage) -> {
            if (level.getBlockState(master).getBlock() instanceof ExteriorSidelightDoorBlock door) door.applyDamageStage(level, master, stage);
        });
    }

    /**
     * The adapter ignores level, position and state, so every block of the given id reports the
     * same flag value.
     */
    private static void registerStructuralDamagePresentation(String path) {
        // Flag bit 30 (0x40000000)
        BlockHpApi.registerDamageFlagsAdapter(DtcSettlements.id(path), (level, master, state) -> 1073741824);
    }
}
