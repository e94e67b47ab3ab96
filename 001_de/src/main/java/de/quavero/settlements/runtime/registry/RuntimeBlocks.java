/*
 * Declares the settlement blocks and the few block items that go with them, all queued on deferred
 * registers under the b7_settlements namespace. Most entries go through four small factories that
 * fix shared properties for landscape logs, foliage, shrubs and shaped static decor. Doors, the
 * satchel, the stump, the asphalt and the rally sign set their own property chains. Two private
 * block classes and the public shop door class are nested here. register hands both registers to
 * the mod event bus, after running CityRoadBlocksV2's bootstrap.
 */
package de.quavero.settlements.runtime.registry;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RuntimeBlocks {
    /**
     * Blocks and items share one namespace, so each item below reuses the id of the block it
     * places.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_settlements");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_settlements");

    /**
     * POPPED makes a piston push break the block instead of moving it. noOcclusion stops the block
     * from hiding the faces of its neighbours.
     */
    public static final DeferredBlock<RubbleBlock> RUBBLE = BLOCKS.registerBlock(
        "rubble",
        RubbleBlock::new,
        () -> BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE)
            .sound(SoundType.STONE)
            .strength(1.6F, 5.0F)
            .pushReaction(PushReaction.POPPED)
            .noOcclusion()
    );

    /**
     * registerSimpleBlockItem gives the item the block's id. Only seven blocks in this class get
     * an item; the landscape, decor, bridge and rally sign blocks are given none here.
     */
    public static final DeferredItem<BlockItem> RUBBLE_ITEM = ITEMS.registerSimpleBlockItem("rubble", RUBBLE);

    /**
     * Logs are RotatedPillarBlocks, so each keeps an axis state. They differ only by id, map
     * colour and sound.
     */
    public static final DeferredBlock<RotatedPillarBlock> FOREST_PINE_LOG = landscapeLog("forest_pine_log", MapColor.WOOD, SoundType.WOOD);
    public static final DeferredBlock<Block> FOREST_PINE_NEEDLES = landscapeFoliage("forest_pine_needles", MapColor.PLANT);
    public static final DeferredBlock<RotatedPillarBlock> CHARRED_LOG = landscapeLog("charred_log", MapColor.COLOR_BLACK, SoundType.WOOD);
    public static final DeferredBlock<RotatedPillarBlock> FROST_PINE_LOG = landscapeLog("frost_pine_log", MapColor.TERRACOTTA_LIGHT_BLUE, SoundType.WOOD);
    public static final DeferredBlock<Block> FROST_PINE_NEEDLES = landscapeFoliage("frost_pine_needles", MapColor.COLOR_LIGHT_BLUE);
    public static final DeferredBlock<RotatedPillarBlock> MUTATED_LOG = landscapeLog("mutated_log", MapColor.TERRACOTTA_GREEN, SoundType.WOOD);
    public static final DeferredBlock<Block> MUTATED_FOLIAGE = landscapeFoliage("mutated_foliage", MapColor.COLOR_GREEN);
    /**
     * Unlike the foliage above, the shrub has no collision, so entities pass through it.
     */
    public static final DeferredBlock<Block> DRY_SHRUB = landscapeShrub("dry_shrub", MapColor.COLOR_BROWN);

    /**
     * Block.box takes corners in sixteenths of a block. box(1, 0, 6, 15, 2, 10) is a 14 by 2 by 4
     * bar along x, and the second box adds a short side twig. The union is handed to
     * StaticDecorBlock as its shape.
     */
    public static final DeferredBlock<StaticDecorBlock> GROUND_BRANCH = staticDecor("ground_branch", MapColor.WOOD, SoundType.WOOD, 0.6F,
        Shapes.or(Block.box(1, 0, 6, 15, 2, 10), Block.box(3, 0, 3, 5, 2, 8)), true);
    /**
     * The stump is a 10 by 9 by 10 trunk centred on the block, with three low roots that reach the
     * west, east and north edges.
     */
    public static final DeferredBlock<HoneyStumpBlock> FOREST_STUMP = BLOCKS.registerBlock(
        "forest_stump",
        props -> new HoneyStumpBlock(props,
            Shapes.or(Block.box(3, 0, 3, 13, 9, 13), Block.box(0, 0, 6, 5, 3, 11), Block.box(11, 0, 4, 16, 3, 9), Block.box(5, 0, 0, 10, 2, 5))),
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(1.5F, 3.0F).pushReaction(PushReaction.POPPED).noOcclusion()
    );
    /**
     * The ember nest is at most 1.5 pixels tall and, like the crack overlay, passes false for
     * solid.
     */
    public static final DeferredBlock<StaticDecorBlock> EMBER_NEST = staticDecor("ember_nest", MapColor.COLOR_BLACK, SoundType.SOUL_SAND, 0.4F,
        Shapes.or(Block.box(1, 0, 2, 15, 1, 14), Block.box(4, 0, 0, 12, 1.5, 16)), false);
    public static final DeferredBlock<StaticDecorBlock> COAL_CHUNKS = staticDecor("coal_chunks", MapColor.COLOR_BLACK, SoundType.STONE, 1.0F,
        Shapes.or(Block.box(2, 0, 2, 9, 4, 9), Block.box(8, 0, 7, 15, 3, 14)), true);

    /**
     * Both log piles use the same two-box shape and strength; only colour and id differ.
     */
    public static final DeferredBlock<StaticDecorBlock> DRY_LOG_PILE = staticDecor("dry_log_pile", MapColor.WOOD, SoundType.WOOD, 1.4F,
        Shapes.or(Block.box(1, 0, 2, 15, 5, 7), Block.box(2, 0, 8, 14, 4, 13)), true);
    public static final DeferredBlock<StaticDecorBlock> CHARRED_LOG_PILE = staticDecor("charred_log_pile", MapColor.COLOR_BLACK, SoundType.WOOD, 1.4F,
        Shapes.or(Block.box(1, 0, 2, 15, 5, 7), Block.box(2, 0, 8, 14, 4, 13)), true);
    public static final DeferredBlock<StaticDecorBlock> SCRAP_HEAP = staticDecor("scrap_heap", MapColor.METAL, SoundType.METAL, 2.0F,
        Shapes.or(Block.box(1, 0, 2, 15, 7, 14), Block.box(4, 6, 4, 12, 11, 12)), true);
    public static final DeferredBlock<StaticDecorBlock> DISCARDED_TIRE = staticDecor("discarded_tire", MapColor.COLOR_BLACK, SoundType.WOOL, 1.2F,
        Shapes.or(Block.box(1, 0, 1, 15, 4, 5), Block.box(1, 0, 11, 15, 4, 15), Block.box(1, 0, 5, 5, 4, 11), Block.box(11, 0, 5, 15, 4, 11)), true);
    /**
     * The three inert barrels share one 12 by 16 by 12 column, inset two pixels from each side.
     * Their strength of 2.4 gives a resistance of 4.8.
     */
    public static final DeferredBlock<StaticDecorBlock> INERT_RUST_BARREL = staticDecor("inert_rust_barrel", MapColor.TERRACOTTA_ORANGE, SoundType.METAL, 2.4F,
        Block.box(2, 0, 2, 14, 16, 14), true);
    public static final DeferredBlock<StaticDecorBlock> INERT_RADIOACTIVE_BARREL = staticDecor("inert_radioactive_barrel", MapColor.TERRACOTTA_GREEN, SoundType.METAL, 2.4F,
        Block.box(2, 0, 2, 14, 16, 14), true);
    public static final DeferredBlock<StaticDecorBlock> INERT_YELLOW_BARREL = staticDecor("inert_yellow_barrel", MapColor.COLOR_YELLOW, SoundType.METAL, 2.4F,
        Block.box(2, 0, 2, 14, 16, 14), true);

    /**
     * A plain full block. PUSH_PULL lets pistons move it, unlike the POPPED decor around it.
     */
    public static final DeferredBlock<Block> BRIDGE_ASPHALT = BLOCKS.registerBlock(
        "bridge_asphalt",
        Block::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).sound(SoundType.STONE).strength(2.0F, 6.0F).pushReaction(PushReaction.PUSH_PULL)
    );
    /**
     * The overlay is 0.04 of a pixel thick. With strength 0.15, twice the strength is 0.3, so the
     * Math.max in staticDecor raises the resistance to 1.0.
     */
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_CRACK_OVERLAY = staticDecor("bridge_crack_overlay", MapColor.COLOR_BLACK, SoundType.STONE, 0.15F,
        Block.box(0, 0, 0, 16, 0.04, 16), false);
    /**
     * A 3-pixel floor plus four full-height walls leaves an open pit from x 3 to 12 and z 3 to 13
     * above y 3.
     */
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_POTHOLE = staticDecor("bridge_pothole", MapColor.COLOR_BLACK, SoundType.STONE, 1.8F,
        Shapes.or(Block.box(0, 0, 0, 16, 3, 16), Block.box(0, 3, 0, 16, 16, 3), Block.box(0, 3, 13, 16, 16, 16), Block.box(0, 3, 3, 3, 16, 13), Block.box(12, 3, 3, 16, 16, 13)), true);
    /**
     * Full-height wall across the north seven pixels and the west part of the south half. The
     * south-east corner drops to a 3-pixel ledge with a 7-pixel stub.
     */
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_BROKEN_SIDEWALK = staticDecor("bridge_broken_sidewalk", MapColor.STONE, SoundType.STONE, 1.8F,
        Shapes.or(Block.box(0, 0, 0, 16, 16, 7), Block.box(0, 0, 7, 9, 16, 16), Block.box(9, 0, 7, 16, 3, 16), Block.box(9, 0, 7, 13, 7, 11)), true);
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_FALLEN_DEBRIS = staticDecor("bridge_fallen_debris", MapColor.STONE, SoundType.STONE, 2.0F,
        Shapes.or(Block.box(1, 0, 2, 8, 4, 10), Block.box(8, 0, 7, 15, 3, 14), Block.box(3, 3, 4, 11, 6, 11), Block.box(1, 5, 7, 15, 7, 9)), true);

    /**
     * It is a static field of the outer class so QuestSatchelBlock's constructor can read it, and
     * it is set before the block supplier runs. Each QuestSupplyKind constant becomes one block
     * state.
     */
    public static final EnumProperty<QuestSupplyKind> QUEST_SUPPLY_KIND = EnumProperty.create("supply_kind", QuestSupplyKind.class);
    /**
     * Destroy time -1 makes the satchel unbreakable by players, and a resistance of 3,600,000
     * keeps explosions from removing it. IMMOVEABLE stops pistons from moving it.
     */
    public static final DeferredBlock<Block> QUEST_SATCHEL = BLOCKS.registerBlock(
        "quest_satchel",
        QuestSatchelBlock::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).sound(SoundType.METAL).strength(-1.0F, 3_600_000.0F).pushReaction(PushReaction.IMMOVEABLE).noOcclusion()
    );
    public static final DeferredItem<BlockItem> QUEST_SATCHEL_ITEM = ITEMS.registerSimpleBlockItem("quest_satchel", QUEST_SATCHEL);
    /**
     * The field is typed as the vanilla DoorBlock. The metal block set type comes from
     * ShopDoorBlock.
     */
    public static final DeferredBlock<DoorBlock> SHOP_DOOR = BLOCKS.registerBlock(
        "shop_door",
        ShopDoorBlock::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).sound(SoundType.METAL).strength(5.0F, 6.0F).pushReaction(PushReaction.POPPED).noOcclusion()
    );
    public static final DeferredItem<BlockItem> SHOP_DOOR_ITEM = ITEMS.registerSimpleBlockItem("shop_door", SHOP_DOOR);
    /**
     * The door blocks from here on all use IMMOVEABLE, so pistons leave them in place. Wooden ones
     * take 3.5 destroy time and the metal ones take 5.0.
     */
    public static final DeferredBlock<FixedBoardedDoorBlock> BOARDED_WOOD_DOOR = BLOCKS.registerBlock(
        "boarded_wood_door",
        FixedBoardedDoorBlock::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(3.5F, 4.0F).pushReaction(PushReaction.IMMOVEABLE).noOcclusion()
    );
    public static final DeferredItem<BlockItem> BOARDED_WOOD_DOOR_ITEM = ITEMS.registerSimpleBlockItem("boarded_wood_door", BOARDED_WOOD_DOOR);

    public static final DeferredBlock<CellarBilcoDoorBlock.Wood> CELLAR_BILCO_DOOR_WOOD = BLOCKS.registerBlock(
        "cellar_bilco_door_wood",
        CellarBilcoDoorBlock.Wood::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(3.5F, 4.0F).pushReaction(PushReaction.IMMOVEABLE).noOcclusion()
    );
    public static final DeferredItem<BlockItem> CELLAR_BILCO_DOOR_WOOD_ITEM = ITEMS.registerSimpleBlockItem("cellar_bilco_door_wood", CELLAR_BILCO_DOOR_WOOD);
    public static final DeferredBlock<CellarBilcoDoorBlock.Metal> CELLAR_BILCO_DOOR_METAL = BLOCKS.registerBlock(
        "cellar_bilco_door_metal",
        CellarBilcoDoorBlock.Metal::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).sound(SoundType.METAL).strength(5.0F, 6.0F).pushReaction(PushReaction.IMMOVEABLE).noOcclusion()
    );
    public static final DeferredItem<BlockItem> CELLAR_BILCO_DOOR_METAL_ITEM = ITEMS.registerSimpleBlockItem("cellar_bilco_door_metal", CELLAR_BILCO_DOOR_METAL);

    public static final DeferredBlock<ExteriorSidelightDoorBlock> EXTERIOR_SIDELIGHT_DOOR = BLOCKS.registerBlock(
        "exterior_sidelight_door",
        ExteriorSidelightDoorBlock::new,
        () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(3.5F, 4.0F).pushReaction(PushReaction.IMMOVEABLE).noOcclusion()
    );
    public static final DeferredItem<BlockItem> EXTERIOR_SIDELIGHT_DOOR_ITEM = ITEMS.registerSimpleBlockItem("exterior_sidelight_door", EXTERIOR_SIDELIGHT_DOOR);

    /**
     * Unbreakable like the satchel, but with no map colour or sound set, so those keep the builder
     * defaults.
     */
    public static final DeferredBlock<Block> RALLY_SIGN = BLOCKS.registerBlock(
        "rally_sign",
        RallySignBlock::new,
        () -> BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F).pushReaction(PushReaction.IMMOVEABLE).noOcclusion()
    );

    private RuntimeBlocks() {
    }

    /**
     * Destroy time and resistance are both 2.0, and pistons break these logs rather than move
     * them.
     */
    private static DeferredBlock<RotatedPillarBlock> landscapeLog(String name, MapColor mapColor, SoundType soundType) {
        return BLOCKS.registerBlock(
            name,
            RotatedPillarBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(mapColor).sound(soundType).strength(2.0F, 2.0F).pushReaction(PushReaction.POPPED)
        );
    }

    /**
     * The one-argument strength sets both destroy time and resistance to 0.2. Foliage keeps
     * collision but does not hide neighbouring faces.
     */
    private static DeferredBlock<Block> landscapeFoliage(String name, MapColor mapColor) {
        return BLOCKS.registerBlock(
            name,
            Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(mapColor).sound(SoundType.GRASS).strength(0.2F).pushReaction(PushReaction.POPPED).noOcclusion()
        );
    }

    /**
     * Same as foliage except for noCollision.
     */
    private static DeferredBlock<Block> landscapeShrub(String name, MapColor mapColor) {
        return BLOCKS.registerBlock(
            name,
            Block::new,
            () -> BlockBehaviour.Properties.of().mapColor(mapColor).sound(SoundType.GRASS).strength(0.2F).pushReaction(PushReaction.POPPED).noCollision().noOcclusion()
        );
    }

    /**
     * The lambda captures the shape and the solid flag and passes them unchanged to each
     * StaticDecorBlock.
     */
    private static DeferredBlock<StaticDecorBlock> staticDecor(
        String name,
        MapColor mapColor,
        SoundType soundType,
        float strength,
        VoxelShape shape,
        boolean solid
    ) {
        return BLOCKS.registerBlock(
            name,
            props -> new StaticDecorBlock(props, shape, solid),
            () -> BlockBehaviour.Properties.of()
                .mapColor(mapColor)
                .sound(soundType)
                .strength(strength, Math.max(1.0F, strength * 2.0F))
                .pushReaction(PushReaction.POPPED)
                .noOcclusion()
        );
    }

    /**
     * CityRoadBlocksV2's bootstrap runs before either register is attached to the bus, and BLOCKS
     * is attached before ITEMS.
     */
    public static void register(IEventBus bus) {
        CityRoadBlocksV2.bootstrap();
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    private static final class QuestSatchelBlock extends Block {
        private QuestSatchelBlock(BlockBehaviour.Properties props) {
            super(props);
            // The super constructor has already built the state definition through
            // createBlockStateDefinition, so QUEST_SUPPLY_KIND exists here. GENERAL is the kind in
            // the default state.
            registerDefaultState(stateDefinition.any().setValue(QUEST_SUPPLY_KIND, QuestSupplyKind.GENERAL));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(QUEST_SUPPLY_KIND);
        }
    }

    public static final class ShopDoorBlock extends DoorBlock {
        /**
         * Built directly with the constructor rather than registered as a set type. The first flag
         * lets players open the door by hand, unlike a vanilla iron door. The iron door and iron
         * trapdoor sounds are reused.
         */
        private static final BlockSetType SHOP_METAL = new BlockSetType(
            "b7_settlements:shop_door",
            true,
            true,
            false,
            BlockSetType.PressurePlateSensitivity.EVERYTHING,
            SoundType.METAL,
            SoundEvents.IRON_DOOR_CLOSE,
            SoundEvents.IRON_DOOR_OPEN,
            SoundEvents.IRON_TRAPDOOR_CLOSE,
            SoundEvents.IRON_TRAPDOOR_OPEN,
            SoundEvents.METAL_PRESSURE_PLATE_CLICK_OFF,
            SoundEvents.METAL_PRESSURE_PLATE_CLICK_ON,
            SoundEvents.STONE_BUTTON_CLICK_OFF,
            SoundEvents.STONE_BUTTON_CLICK_ON
        );

        private ShopDoorBlock(BlockBehaviour.Properties props) {
            super(SHOP_METAL, props);
        }
    }

    private static final class RallySignBlock extends Block {
        private RallySignBlock(BlockBehaviour.Properties props) {
            super(props);
            // Block's default placement returns this state, so the sign faces north unless its
            // state is set some other way.
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // animateTick runs on the client for display only. A one-in-ten roll means about 10%
            // of calls spawn an END_ROD particle, centred 1.05 blocks above the base and drifting
            // up at 0.01 per tick.
            if (random.nextInt(10) == 0) {
                level.addParticle(ParticleTypes.END_ROD, pos.getX() + 0.5D, pos.getY() + 1.05D, pos.getZ() + 0.5D, 0.0D, 0.01D, 0.0D);
            }
        }
    }

}
