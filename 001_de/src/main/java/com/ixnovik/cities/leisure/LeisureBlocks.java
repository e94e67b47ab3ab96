/*
 * Declares every leisure block in one deferred block register under b7_cities and records each in
 * ALL through add, so items and tabs can be built from a single ordered list. Single blocks are
 * static fields. Coloured families (sleeping bags, and tent canvas with stairs and slabs) and
 * graffiti are created by helper methods called from static blocks, which also fill public maps
 * keyed by the short name. Java runs static initialisers in textual order, so ALL lists the named
 * fields first and the map-driven blocks after them.
 */
package com.ixnovik.cities.leisure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All leisure blocks.
 *
 * Paint-on objects (graffiti) are {@code replaceable} blocks
 * so they can be applied onto any existing surface.
 */
public final class LeisureBlocks {

    /**
     * One register holds every block here; properties are handed over as suppliers rather than
     * built at this point.
     */
    static final de.calsator.neofab.neoforge.registries.DeferredRegister.Blocks BLOCKS =
        de.calsator.neofab.neoforge.registries.DeferredRegister.createBlocks("b7_cities");

    /**
     * Filled only through add, in initialisation order; the package reads it directly, while all()
     * gives others a read-only view.
     */
    static final List<de.calsator.neofab.neoforge.registries.DeferredBlock<? extends net.minecraft.world.level.block.Block>> ALL = new ArrayList<>();

    /**
     * Records the holder in ALL and returns it, so each field can register and record in one
     * expression.
     */
    private static <T extends net.minecraft.world.level.block.Block>
    de.calsator.neofab.neoforge.registries.DeferredBlock<T> add(
            de.calsator.neofab.neoforge.registries.DeferredBlock<T> block) {
        ALL.add(block);
        return block;
    }

    /**
     * Explosion resistance is twice the hardness, so strength 1.5 gives resistance 3.0.
     * noOcclusion keeps these models from hiding the faces of neighbouring blocks.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties props(
            net.minecraft.world.level.material.MapColor color, net.minecraft.world.level.block.SoundType sound,
            float strength) {
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
            .mapColor(color).strength(strength, strength * 2f).sound(sound).noOcclusion();
    }

    // --- Spielplatz ----------------------------------------------------------

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.SwingSeatBlock> SWING_SEAT =
        add(BLOCKS.registerBlock("swing_seat", com.ixnovik.cities.leisure.block.SwingSeatBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_BLACK,
                net.minecraft.world.level.block.SoundType.CHAIN, 1.5f).noCollision()));

    /**
     * Unlike the swing seat, this adds noLootTable, so breaking it drops nothing.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.SlideChuteBlock> SLIDE_CHUTE =
        add(BLOCKS.registerBlock("slide_chute", com.ixnovik.cities.leisure.block.SlideChuteBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_RED,
                net.minecraft.world.level.block.SoundType.SCAFFOLDING, 1.5f).noLootTable()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.SeesawBlock> SEESAW =
        add(BLOCKS.registerBlock("seesaw", com.ixnovik.cities.leisure.block.SeesawBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.WOOD,
                net.minecraft.world.level.block.SoundType.WOOD, 2.0f).noLootTable()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.CarouselBlock> CAROUSEL =
        add(BLOCKS.registerBlock("carousel", com.ixnovik.cities.leisure.block.CarouselBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.METAL,
                net.minecraft.world.level.block.SoundType.METAL, 3.0f).noLootTable()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.SpringRiderBlock> SPRING_RIDER =
        add(BLOCKS.registerBlock("spring_rider", com.ixnovik.cities.leisure.block.SpringRiderBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_YELLOW,
                net.minecraft.world.level.block.SoundType.METAL, 2.0f).noLootTable()));

    /**
     * At strength 0.5 it is the softest playground block, and noCollision lets entities pass
     * through it.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.ClimbingNetBlock> CLIMBING_NET =
        add(BLOCKS.registerBlock("climbing_net", com.ixnovik.cities.leisure.block.ClimbingNetBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_BROWN,
                net.minecraft.world.level.block.SoundType.WOOL, 0.5f)
                .noCollision().ignitedByLava()));

    // --- Grill, Sitzgelegenheiten --------------------------------------------

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.GrillBlock> BBQ_GRILL =
        add(BLOCKS.registerBlock("bbq_grill", com.ixnovik.cities.leisure.block.GrillBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_BLACK,
                net.minecraft.world.level.block.SoundType.METAL, 2.0f)
                .lightLevel(s -> s.getValue(net.minecraft.world.level.block.CampfireBlock.LIT) ? 12 : 0)));

    /**
     * Both seats share LeisureSeatBlock but are built through its factory methods logSeat and
     * campingChair instead of a constructor.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.LeisureSeatBlock> LOG_SEAT =
        add(BLOCKS.registerBlock("log_seat", com.ixnovik.cities.leisure.block.LeisureSeatBlock::logSeat,
            () -> props(net.minecraft.world.level.material.MapColor.WOOD,
                net.minecraft.world.level.block.SoundType.WOOD, 1.5f).ignitedByLava()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.LeisureSeatBlock> CAMPING_CHAIR =
        add(BLOCKS.registerBlock("camping_chair", com.ixnovik.cities.leisure.block.LeisureSeatBlock::campingChair,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_GREEN,
                net.minecraft.world.level.block.SoundType.WOOL, 0.6f).ignitedByLava()));

    // --- Schlafsack ----------------------------------------------------------

    public static final java.util.Map<String, de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.SleepingBagBlock>> SLEEPING_BAGS =
        new java.util.LinkedHashMap<>();

    /**
     * Registers sleeping_bag_<name> and stores it under name in SLEEPING_BAGS. The block gets the
     * DyeColor, while the map colour is set separately; the olive bag pairs DyeColor.BROWN with
     * TERRACOTTA_GREEN.
     */
    private static void sleepingBag(String name, net.minecraft.world.item.DyeColor color,
                                    net.minecraft.world.level.material.MapColor mapColor) {
        // strength(0.2f) sets hardness and resistance to the same value. POPPED makes a piston
        // push break the bag instead of moving it.
        SLEEPING_BAGS.put(name, add(BLOCKS.registerBlock("sleeping_bag_" + name,
            p -> new com.ixnovik.cities.leisure.block.SleepingBagBlock(color, p),
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(mapColor).strength(0.2f).sound(net.minecraft.world.level.block.SoundType.WOOL)
                .noOcclusion().pushReaction(net.minecraft.world.level.material.PushReaction.POPPED).ignitedByLava())));
    }

    // --- Zeltplane (tent canvas) ---------------------------------------------

    public static final java.util.Map<String, de.calsator.neofab.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block>> TENT_CANVAS =
        new java.util.LinkedHashMap<>();
    /**
     * The stair and slab maps use the same keys as TENT_CANVAS, with one entry each per canvas
     * call.
     */
    public static final java.util.Map<String, de.calsator.neofab.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.StairBlock>> TENT_CANVAS_STAIRS =
        new java.util.LinkedHashMap<>();
    public static final java.util.Map<String, de.calsator.neofab.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.SlabBlock>> TENT_CANVAS_SLABS =
        new java.util.LinkedHashMap<>();

    /**
     * Registers three blocks per colour from one properties supplier, for example
     * tent_canvas_green, tent_canvas_green_stairs and tent_canvas_green_slab.
     */
    private static void canvas(String name, net.minecraft.world.level.material.MapColor color) {
        java.util.function.Supplier<net.minecraft.world.level.block.state.BlockBehaviour.Properties> props =
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.8f).sound(net.minecraft.world.level.block.SoundType.WOOL).ignitedByLava();
        // Registered first because the stairs factory below calls block.get() for its base state.
        var block = add(BLOCKS.registerBlock("tent_canvas_" + name, net.minecraft.world.level.block.Block::new, props));
        TENT_CANVAS.put(name, block);
        TENT_CANVAS_STAIRS.put(name, add(BLOCKS.registerBlock("tent_canvas_" + name + "_stairs",
            p -> new net.minecraft.world.level.block.StairBlock(block.get().defaultBlockState(), p), props)));
        TENT_CANVAS_SLABS.put(name, add(BLOCKS.registerBlock("tent_canvas_" + name + "_slab",
            net.minecraft.world.level.block.SlabBlock::new, props)));
    }

    // --- Graffiti ------------------------------------------------------------

    public static final java.util.Map<String, int[]> GRAFFITI_SIZES = new java.util.LinkedHashMap<>();
    /**
     * Keyed like GRAFFITI_SIZES; both maps get one entry per graffiti call.
     */
    public static final java.util.Map<String, de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.GraffitiBlock>> GRAFFITI =
        new java.util.LinkedHashMap<>();

    /**
     * Stores the size as {width, height} and registers graffiti_<name> with a factory from
     * GraffitiBlock.sized. For example, graffiti("skull", 2, 2) stores [2, 2] and registers
     * graffiti_skull. A repeated name replaces both map entries.
     */
    private static void graffiti(String name, int width, int height) {
        GRAFFITI_SIZES.put(name, new int[]{width, height});
        GRAFFITI.put(name, add(BLOCKS.registerBlock("graffiti_" + name,
            com.ixnovik.cities.leisure.block.GraffitiBlock.sized(width, height), LeisureBlocks::paint)));
    }

    /**
     * Uses the paint properties like the graffiti, but has its own class and no entry in
     * GRAFFITI_SIZES.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.FloorArrowBlock> GRAFFITI_FLOOR_ARROW =
        add(BLOCKS.registerBlock("graffiti_floor_arrow", com.ixnovik.cities.leisure.block.FloorArrowBlock::new,
            LeisureBlocks::paint));

    // --- Suchplakate, Plakate, Litfaßsäule, Anschlagbrett --------------------

    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties paint() {
        // No map colour, no collision, no loot. POPPED means a piston pushing into it destroys the
        // mark.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
            .mapColor(net.minecraft.world.level.material.MapColor.NONE).strength(0.3f)
            .sound(net.minecraft.world.level.block.SoundType.STONE).noCollision().noOcclusion()
            .noLootTable().replaceable().pushReaction(net.minecraft.world.level.material.PushReaction.POPPED);
    }

    /**
     * Built without props: hardness and resistance are both 0.1, and it burns. Unlike the paint
     * blocks it is not replaceable.
     */
    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.MissingPosterBlock> MISSING_POSTER =
        add(BLOCKS.registerBlock("missing_poster", com.ixnovik.cities.leisure.block.MissingPosterBlock::new,
            () -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.SNOW).strength(0.1f)
                .sound(net.minecraft.world.level.block.SoundType.WOOL).noCollision().noOcclusion()
                .noLootTable().pushReaction(net.minecraft.world.level.material.PushReaction.POPPED).ignitedByLava()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.PolePostersBlock> POLE_POSTERS =
        add(BLOCKS.registerBlock("pole_posters", com.ixnovik.cities.leisure.block.PolePostersBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.METAL,
                net.minecraft.world.level.block.SoundType.METAL, 3.0f).noLootTable()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.AdvertisingColumnBlock> ADVERTISING_COLUMN =
        add(BLOCKS.registerBlock("advertising_column", com.ixnovik.cities.leisure.block.AdvertisingColumnBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.COLOR_GRAY,
                net.minecraft.world.level.block.SoundType.STONE, 2.5f).noLootTable()));

    public static final de.calsator.neofab.neoforge.registries.DeferredBlock<com.ixnovik.cities.leisure.block.NoticeBoardBlock> NOTICE_BOARD =
        add(BLOCKS.registerBlock("notice_board", com.ixnovik.cities.leisure.block.NoticeBoardBlock::new,
            () -> props(net.minecraft.world.level.material.MapColor.WOOD,
                net.minecraft.world.level.block.SoundType.WOOD, 1.5f).noLootTable().ignitedByLava()));

    static {
        // These calls run after every field initialiser above, so the bags join ALL after the
        // notice board, in the order green, blue, orange, olive.
        sleepingBag("green", net.minecraft.world.item.DyeColor.GREEN, net.minecraft.world.level.material.MapColor.COLOR_GREEN);
        sleepingBag("blue", net.minecraft.world.item.DyeColor.BLUE, net.minecraft.world.level.material.MapColor.COLOR_BLUE);
        sleepingBag("orange", net.minecraft.world.item.DyeColor.ORANGE, net.minecraft.world.level.material.MapColor.COLOR_ORANGE);
        sleepingBag("olive", net.minecraft.world.item.DyeColor.BROWN, net.minecraft.world.level.material.MapColor.TERRACOTTA_GREEN);
    }

    static {
        // Each call adds block, stairs and slab to ALL in a row, so one colour's three items stay
        // together in the creative tab.
        canvas("green", net.minecraft.world.level.material.MapColor.COLOR_GREEN);
        canvas("orange", net.minecraft.world.level.material.MapColor.COLOR_ORANGE);
        canvas("blue", net.minecraft.world.level.material.MapColor.COLOR_BLUE);
        canvas("olive", net.minecraft.world.level.material.MapColor.TERRACOTTA_GREEN);
    }

    static {
        // Sizes run from 1 by 1 (smiley) to 4 by 2. Each name is both the map key and the id
        // suffix, so hilfe becomes graffiti_hilfe.
        graffiti("hilfe", 3, 1);
        graffiti("wir_leben_noch", 4, 2);
        graffiti("nicht_trinken", 3, 2);
        graffiti("schule_notlager", 4, 2);
        graffiti("infiziert", 4, 2);
        graffiti("kein_essen", 3, 1);
        graffiti("sie_kommen_nachts", 4, 2);
        graffiti("crew_tag", 3, 2);
        graffiti("skull", 2, 2);
        graffiti("heart", 2, 2);
        graffiti("wasser_200m", 3, 2);
        graffiti("rescue_x_a", 2, 2);
        graffiti("rescue_x_b", 2, 2);
        graffiti("rescue_x_c", 2, 2);
        graffiti("pluenderer", 4, 2);
        graffiti("quarantaene", 4, 1);
        graffiti("smiley", 1, 1);
        graffiti("gott_hilf_uns", 4, 1);
        graffiti("tally", 2, 1);
    }

    /**
     * A view over ALL rather than a copy, so it shows the list as the static initialisers filled
     * it.
     */
    public static List<de.calsator.neofab.neoforge.registries.DeferredBlock<? extends net.minecraft.world.level.block.Block>> all() {
        return Collections.unmodifiableList(ALL);
    }

    private LeisureBlocks() {
    }

    /**
     * Runs ConstructionBlocks.bootstrap before the block register is attached to the bus.
     */
    static void register(net.neoforged.bus.api.IEventBus bus) {
        ConstructionBlocks.bootstrap();
        // Registration happens once the bus fires; the holders can only resolve after that.
        BLOCKS.register(bus);
    }
}
