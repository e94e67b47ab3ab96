/*
 * Declares the construction-site blocks as static constants, each made through add, which passes
 * an id, a block factory and a properties supplier to the leisure block register and appends the
 * returned holder to ALL. Class initialization, which bootstrap can trigger, runs every add call
 * in declaration order, so ALL lists the blocks in the order written here. The props helper gives
 * most blocks shared settings. The variant and variants methods build the extra creative-tab
 * stacks, which preset one block-state property and carry a matching translated name.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.AxisPropBlock;
import com.ixnovik.cities.leisure.construction.ConcretePipeBlock;
import com.ixnovik.cities.leisure.construction.ConstructionFenceBlock;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.construction.KeepOutSignBlock;
import com.ixnovik.cities.leisure.construction.LatticeBeamBlock;
import com.ixnovik.cities.leisure.construction.LatticeBlock;
import com.ixnovik.cities.leisure.construction.LoosePileBlock;
import com.ixnovik.cities.leisure.construction.MaterialPalletBlock;
import com.ixnovik.cities.leisure.construction.MiniExcavatorBlock;
import com.ixnovik.cities.leisure.construction.PortableToiletBlock;
import com.ixnovik.cities.leisure.construction.PropBlock;
import com.ixnovik.cities.leisure.construction.ShapedBlock;
import com.ixnovik.cities.leisure.construction.SiteSignBlock;
import com.ixnovik.cities.leisure.construction.WheelbarrowBlock;

import de.calsator.neofab.neoforge.registries.DeferredBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The construction-site blocks. Shape parameters are in {@code /16}.
 */
public final class ConstructionBlocks {

    /**
     * Must stay declared above every block constant: static initializers run top to bottom, and
     * add would otherwise meet a null list.
     */
    static final List<DeferredBlock<? extends Block>> ALL = new ArrayList<>();

    private ConstructionBlocks() {
    }

    /** Registers a block in the leisure block register and records it in {@link #ALL}. */
    private static <T extends Block> DeferredBlock<T> add(String id,
            Function<BlockBehaviour.Properties, ? extends T> factory,
            Supplier<BlockBehaviour.Properties> properties) {
        // Registration is deferred, so the factory and the properties supplier are stored here,
        // not run; the block object exists only once the register fires, but the returned holder
        // can already be kept in a constant.
        DeferredBlock<T> block = LeisureBlocks.BLOCKS.registerBlock(id, factory, properties);
        // Holders are appended in call order with no duplicate check here.
        ALL.add(block);
        return block;
    }

    /**
     * props gives hardness 2 and resistance 4; variants also adds GREEN and BANNER cover stacks
     * for this fence's item.
     */
    public static final DeferredBlock<ConstructionFenceBlock> CONSTRUCTION_FENCE = add(
            "construction_fence", ConstructionFenceBlock::new,
            () -> props(MapColor.METAL, SoundType.METAL, 2f)
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Wood colour and sound, hardness 1.5 and resistance 3, and lava can set it alight.
     */
    public static final DeferredBlock<SiteSignBlock> SITE_SIGN = add("site_sign", SiteSignBlock::new,
            () -> props(MapColor.WOOD, SoundType.WOOD, 1.5f)
                    .ignitedByLava().pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Built without props: strength(0.5f) sets hardness and resistance both to 0.5, and
     * noCollision lets entities pass through it.
     */
    public static final DeferredBlock<KeepOutSignBlock> KEEP_OUT_SIGN = add("keep_out_sign",
            KeepOutSignBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(0.5f)
                    .sound(SoundType.LANTERN)
                    .noCollision().noOcclusion().pushReaction(PushReaction.POPPED));

    /**
     * Twelve shape values here, where simpler props pass six; 18.5 is more than 16, so that value
     * lies outside a single block in /16 units.
     */
    public static final DeferredBlock<PropBlock> CEMENT_MIXER = add("cement_mixer",
            properties -> PropBlock.of(properties,
                    0, 0, 1.5, 16, 13, 15, 2.5, 9, 1.5, 13.5, 18.5, 15.75),
            () -> props(MapColor.COLOR_ORANGE, SoundType.METAL, 3f));

    public static final DeferredBlock<PortableToiletBlock> PORTABLE_TOILET = add("portable_toilet",
            PortableToiletBlock::new,
            () -> props(MapColor.COLOR_BLUE, SoundType.BAMBOO_WOOD, 2f)
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .isSuffocating((state, level, pos) -> false)
                    // Never suffocates and never blocks the view.
                    .isViewBlocking((state, level, pos, shape) -> false));

    /**
     * Hardness 1.5 and resistance 3; variants adds SAND, BRICKS and RUBBLE fill stacks for its
     * item.
     */
    public static final DeferredBlock<WheelbarrowBlock> WHEELBARROW = add("wheelbarrow",
            WheelbarrowBlock::new, () -> props(MapColor.COLOR_GREEN, SoundType.METAL, 1.5f));

    /** Warning light, emitting light level 3. */
    public static final DeferredBlock<PropBlock> WARNING_LIGHT = add("warning_light",
            properties -> PropBlock.of(properties,
                    4, 0, 5, 12, 16, 11.5),
            () -> props(MapColor.COLOR_YELLOW, SoundType.LANTERN, 0.8f).lightLevel(state -> 3));

    /**
     * Twelve shape values again; the 21 is 21/16, more than one block's 16 units.
     */
    public static final DeferredBlock<PropBlock> TRAFFIC_BEACON = add("traffic_beacon",
            properties -> PropBlock.of(properties,
                    3, 0, 4, 13, 2, 12, 5, 2, 7, 11, 21, 9),
            () -> props(MapColor.COLOR_RED, SoundType.BAMBOO_WOOD, 1f));

    /** Crane parts. */
    public static final DeferredBlock<LatticeBlock> CRANE_MAST = add("crane_mast",
            LatticeBlock::new, () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 5f));

    /**
     * Same material settings as the mast, with hardness 5 and resistance 10.
     */
    public static final DeferredBlock<LatticeBeamBlock> CRANE_JIB = add("crane_jib",
            LatticeBeamBlock::new, () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 5f));

    /**
     * The six values run from 0 to 16 and so span the whole cell in /16, yet props still marks the
     * block noOcclusion.
     */
    public static final DeferredBlock<PropBlock> CRANE_CAB = add("crane_cab",
            properties -> PropBlock.of(properties,
                    0, 0, 0, 16, 16, 16),
            () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 4f));

    /**
     * Uses Block::new and its own properties: strength(3f, 6f) matches what props would give for
     * hardness 3, but without noOcclusion, so it occludes like an ordinary full block.
     */
    public static final DeferredBlock<Block> CRANE_COUNTERWEIGHT = add("crane_counterweight",
            Block::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE).strength(3f, 6f).sound(SoundType.STONE));

    /**
     * Axis-dependent prop with one six-value shape; hardness 3 and resistance 6.
     */
    public static final DeferredBlock<AxisPropBlock> CRANE_TROLLEY = add("crane_trolley",
            properties -> new AxisPropBlock(properties, 2, 7.5, 0, 14, 16, 16),
            () -> props(MapColor.COLOR_YELLOW, SoundType.METAL, 3f));

    public static final DeferredBlock<ShapedBlock> CRANE_HOOK = add("crane_hook",
            properties -> new ShapedBlock(properties, 3.75, 0, 6.5, 11.5, 16, 9.5),
            () -> props(MapColor.COLOR_YELLOW, SoundType.CHAIN, 3f));

    /** Rebar: no collision. */
    public static final DeferredBlock<ShapedBlock> REBAR = add("rebar",
            properties -> new ShapedBlock(properties, 2, 0, 2, 14, 16, 14),
            () -> props(MapColor.COLOR_BROWN, SoundType.CHAIN, 2f).noCollision());

    /**
     * variants adds CEMENT, BLOCKS, PIPES and WRAPPED load stacks for this pallet's item.
     */
    public static final DeferredBlock<MaterialPalletBlock> MATERIAL_PALLET = add("material_pallet",
            MaterialPalletBlock::new, () -> props(MapColor.WOOD, SoundType.WOOD, 1.5f));

    /**
     * Hardness 2 and resistance 4, and lava can set it alight.
     */
    public static final DeferredBlock<AxisPropBlock> CABLE_DRUM = add("cable_drum",
            properties -> new AxisPropBlock(properties, 0.5, 0, 0.5, 15.5, 16, 15.5),
            () -> props(MapColor.WOOD, SoundType.WOOD, 2f).ignitedByLava());

    public static final DeferredBlock<ConcretePipeBlock> CONCRETE_PIPE = add("concrete_pipe",
            ConcretePipeBlock::new,
            () -> props(MapColor.STONE, SoundType.STONE, 3f).pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Built without props: hardness and resistance both 0.5, and no noOcclusion call.
     */
    public static final DeferredBlock<LoosePileBlock> LOOSE_PILE = add("loose_pile",
            LoosePileBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND).strength(0.5f).sound(SoundType.SAND)
                    .pushReaction(PushReaction.POPPED));

    /**
     * Hardness 0.5 and resistance 1, the smallest values that props is given in this class.
     */
    public static final DeferredBlock<PropBlock> HARD_HAT = add("hard_hat",
            properties -> PropBlock.of(properties,
                    3.5, 0, 1.5, 12.5, 5.5, 13.5),
            () -> props(MapColor.COLOR_YELLOW, SoundType.BAMBOO_WOOD, 0.5f)
                    .pushReaction(PushReaction.POPPED));

    /**
     * Hardness 5 and resistance 10, like the crane mast and jib.
     */
    public static final DeferredBlock<MiniExcavatorBlock> MINI_EXCAVATOR = add("mini_excavator",
            MiniExcavatorBlock::new,
            () -> props(MapColor.COLOR_ORANGE, SoundType.METAL, 5f)
                    .pushReaction(PushReaction.IMMOVEABLE));

    /** Common prop properties: resistance twice the hardness, no occlusion. */
    private static BlockBehaviour.Properties props(MapColor mapColor, SoundType sound, float hardness) {
        // Resistance is always double the hardness, so 1.5 gives 3 and 5 gives 10; noOcclusion
        // keeps the block from hiding neighbouring faces, which suits props that do not fill their
        // cell.
        return BlockBehaviour.Properties.of()
                .mapColor(mapColor).strength(hardness, hardness * 2f)
                .sound(sound).noOcclusion();
    }

    // ── Support ──────────────────────────────────────────────────────────────────────────────────

    /** Every block registered here, unmodifiable. */
    public static List<DeferredBlock<? extends Block>> all() {
        // A read-only view rather than a copy: it shows ALL as it is when read, and any attempt to
        // change it through the view throws.
        return Collections.unmodifiableList(ALL);
    }

    /** Class-init trigger. */
    static void bootstrap() {
    }

    /** The item stack of one state variant, named by {@code block.b7_cities.<id>.<value>}. */
    public static <T extends Comparable<T>> ItemStack variant(Item item, String id,
            Property<T> property, T value) {
        ItemStack stack = new ItemStack(item);
        // Only this one property is preset; when the stack is placed, the BlockItem applies it to
        // the new block's state.
        stack.set(DataComponents.BLOCK_STATE,
                BlockItemStateProperties.EMPTY.with(property, value));
        // The key joins the id and the property's value name, so the same item shows a different
        // translated name for each variant.
        stack.set(DataComponents.ITEM_NAME, Component.translatable(
                "block.b7_cities." + id + "." + property.getName(value)));
        return stack;
    }

    /** The extra variant stacks of an item for the creative tab: fence covers, barrow fills,
     *  pallet loads and pile materials. */
    static void variants(Item item, CreativeModeTab.Output out) {
        // An item that is not a BlockItem gets a null block, which matches no branch below, so
        // nothing is added for it.
        Block block = item instanceof BlockItem blockItem ? blockItem.getBlock() : null;
        // Each branch compares block identity against the registered instance and adds only the
        // values it lists, not every value of its property.
        if (block == CONSTRUCTION_FENCE.get()) {
            out.accept(variant(item, "construction_fence",
                    ConstructionProperties.COVER, ConstructionProperties.FenceCover.GREEN));
            out.accept(variant(item, "construction_fence",
                    ConstructionProperties.COVER, ConstructionProperties.FenceCover.BANNER));
        } else if (block == WHEELBARROW.get()) {
            // The fills are listed by hand, so a new BarrowFill constant gets no tab stack until
            // it is added here.
            for (ConstructionProperties.BarrowFill fill : new ConstructionProperties.BarrowFill[]{
                    ConstructionProperties.BarrowFill.SAND,
                    ConstructionProperties.BarrowFill.BRICKS,
                    ConstructionProperties.BarrowFill.RUBBLE}) {
                out.accept(variant(item, "wheelbarrow", ConstructionProperties.FILL, fill));
            }
        } else if (block == MATERIAL_PALLET.get()) {
            // Four loads in this order, which is also their order in the tab.
            for (ConstructionProperties.PalletLoad load : new ConstructionProperties.PalletLoad[]{
                    ConstructionProperties.PalletLoad.CEMENT,
                    ConstructionProperties.PalletLoad.BLOCKS,
                    ConstructionProperties.PalletLoad.PIPES,
                    ConstructionProperties.PalletLoad.WRAPPED}) {
                out.accept(variant(item, "material_pallet", ConstructionProperties.LOAD, load));
            }
        } else if (block == LOOSE_PILE.get()) {
            // Only GRAVEL and RUBBLE get extra stacks for the loose pile.
            out.accept(variant(item, "loose_pile",
                    ConstructionProperties.MATERIAL, ConstructionProperties.PileMaterial.GRAVEL));
            out.accept(variant(item, "loose_pile",
                    ConstructionProperties.MATERIAL, ConstructionProperties.PileMaterial.RUBBLE));
        }
    }
}
