/*
 * Declares four stump blocks, a block item for each, and two world-generation feature codecs, all
 * in the mod namespace. Every block comes from the stump helper with identical properties, each
 * item wraps its block holder, and each feature supplies its codec lazily. Static initialisation
 * queues the entries, and register attaches the three deferred registers to the mod bus.
 */
package de.quavero.dtc.biomes;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import de.quavero.dtc.biomes.worldgen.DtcRareStumpFeature;
import de.quavero.dtc.biomes.worldgen.DtcScatteredLitterFeature;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class DtcStumpRegistries
{
    /**
     * These registers must stay above the fields that use them. Static fields initialise in source
     * order, so a register declared later would still be null when stump runs.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(DtcBiomes.MOD_ID);
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(DtcBiomes.MOD_ID);
    private static final DeferredRegister<MapCodec<? extends Feature<?>>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE_TYPE, DtcBiomes.MOD_ID);

    /**
     * The four stumps differ only by name and share their class and properties through stump.
     */
    public static final DeferredBlock<DtcStumpBlock> PINE_STUMP = stump("pine_stump");
    public static final DeferredBlock<DtcStumpBlock> BURNT_STUMP = stump("burnt_stump");
    public static final DeferredBlock<DtcStumpBlock> SNOW_STUMP = stump("snow_stump");
    public static final DeferredBlock<DtcStumpBlock> WASTELAND_STUMP = stump("wasteland_stump");

    /**
     * These initialisers read the block holders, so they must stay below them; if moved above,
     * they would receive null.
     */
    public static final DeferredItem<BlockItem> PINE_STUMP_ITEM = ITEMS.registerSimpleBlockItem(PINE_STUMP);
    public static final DeferredItem<BlockItem> BURNT_STUMP_ITEM = ITEMS.registerSimpleBlockItem(BURNT_STUMP);
    public static final DeferredItem<BlockItem> SNOW_STUMP_ITEM = ITEMS.registerSimpleBlockItem(SNOW_STUMP);
    public static final DeferredItem<BlockItem> WASTELAND_STUMP_ITEM = ITEMS.registerSimpleBlockItem(WASTELAND_STUMP);

    /**
     * Feature codecs are registered under the names rare_stump and scattered_litter, which
     * configured-feature data uses to select them.
     */
    public static final DeferredHolder<MapCodec<? extends Feature<?>>, MapCodec<DtcRareStumpFeature>>
            RARE_STUMP = FEATURES.register("rare_stump", () -> DtcRareStumpFeature.CODEC);
    public static final DeferredHolder<MapCodec<? extends Feature<?>>, MapCodec<DtcScatteredLitterFeature>>
            SCATTERED_LITTER = FEATURES.register("scattered_litter", () -> DtcScatteredLitterFeature.CODEC);

    private DtcStumpRegistries()
    {
    }

    /**
     * Each stump gets strength 1.8, which sets both hardness and blast resistance, plus wood
     * sounds. The properties come from a supplier, and DtcStumpBlock::new receives them when the
     * block is created.
     */
    private static DeferredBlock<DtcStumpBlock> stump(final String name)
    {
        return BLOCKS.registerBlock(
                name,
                DtcStumpBlock::new,
                () -> BlockBehaviour.Properties.of().strength(1.8F).sound(SoundType.WOOD));
    }

    /**
     * Without this call, none of the blocks, items or features declared above is added to its
     * registry.
     */
    public static void register(final IEventBus bus)
    {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        FEATURES.register(bus);
    }
}
