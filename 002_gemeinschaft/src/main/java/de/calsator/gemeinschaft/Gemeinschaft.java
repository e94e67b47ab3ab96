/*
 * Mod entry point. The constructor puts the block and item registers and the creative-tab listener
 * on the mod bus. It then hooks in the optional bridges, the game event listeners and, on the
 * client only, the title button.
 */
package de.calsator.gemeinschaft;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

@Mod(Gemeinschaft.ID)
public final class Gemeinschaft {

    /** Mod-ID. */
    public static final String ID = "b7_gemeinschaft";

    /**
     * Deferred registers only create their entries once register(modBus) runs, so ANSPRUCH and
     * ANSPRUCH_ITEM cannot be resolved before registration.
     */
    public static final DeferredRegister.Blocks BLOECKE = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);

    /** Der Anspruch-Block. */
    public static final DeferredBlock<AnspruchBlock> ANSPRUCH = BLOECKE.registerBlock("land_claim_metal_block",
            AnspruchBlock::new,
            props -> props.mapColor(MapColor.METAL).strength(50, 1200).sound(SoundType.METAL));

    /** Item zum Anspruch-Block. */
    public static final DeferredItem<BlockItem> ANSPRUCH_ITEM = ITEMS.registerSimpleBlockItem(ANSPRUCH);

    public Gemeinschaft(IEventBus modBus, ModContainer modContainer) {
        BLOECKE.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BuildCreativeModeTabContentsEvent.class, Gemeinschaft::reiter);

        // Optionale Anbindungen nur, wenn die jeweilige Mod geladen ist.
        if (ModList.get().isLoaded("b7_survival")) {
            // Each bridge is touched only when its mod is loaded, so classes that use that mod's
            // API are not loaded without it.
            SurvivalBruecke.an();
        }

        if (ModList.get().isLoaded("b7_core")) {
            KernBruecke.an();
        }

        Ereignisse.an();
        if (FMLEnvironment.getDist() == Dist.CLIENT) TitelKnopf.an();
    }

    /**
     * Adds the claim item only to the Functional Blocks tab.
     */
    private static void reiter(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS)
            e.accept(ANSPRUCH_ITEM.get());
    }
}
