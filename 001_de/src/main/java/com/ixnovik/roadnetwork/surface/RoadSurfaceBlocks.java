/*
 * Registers eight road-surface blocks and their block items through two deferred registers that
 * share one namespace, and keeps each block's full "namespace:path" ID string in a set so other
 * code can test an ID by string alone. Block properties come from two helper factories that differ
 * only in map colour, and the marking variants override the asphalt colour. The static fields
 * queue their entries on BLOCKS and ITEMS when the class initialises. register(bus) must then be
 * called so both registers are attached to the event bus. The item fields must stay below the
 * block fields they pass in, because static initialisers run top to bottom.
 */
package com.ixnovik.roadnetwork.surface;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import java.util.Set;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Deferred registrations for the eight road-surface blocks owned by b7_roads:
 * asphalt, asphalt markings, sidewalk with its cracked and broken variants,
 * and the asphalt, asphalt-marking and sidewalk slabs.
 */
public final class RoadSurfaceBlocks {

    // -------------------------------------------------------------------------
    // Block / item IDs
    // -------------------------------------------------------------------------

    public static final String NAMESPACE = "b7_roads";

    /**
     * Full IDs such as "b7_roads:asphalt"; the path part is repeated as a literal in the register
     * calls below, so renaming a block there without changing its constant here makes
     * isSurfaceBlockId miss it.
     */
    public static final String ASPHALT_ID          = NAMESPACE + ":asphalt";
    public static final String ASPHALT_MARKING_ID   = NAMESPACE + ":asphalt_marking";
    public static final String SIDEWALK_ID           = NAMESPACE + ":sidewalk";
    public static final String SIDEWALK_CRACKED_ID   = NAMESPACE + ":sidewalk_cracked";
    public static final String SIDEWALK_BROKEN_ID    = NAMESPACE + ":sidewalk_broken";
    public static final String ASPHALT_SLAB_ID          = NAMESPACE + ":asphalt_slab";
    public static final String ASPHALT_MARKING_SLAB_ID  = NAMESPACE + ":asphalt_marking_slab";
    public static final String SIDEWALK_SLAB_ID          = NAMESPACE + ":sidewalk_slab";

    // -------------------------------------------------------------------------
    // Deferred registers
    // -------------------------------------------------------------------------

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(NAMESPACE);

    /**
     * Created with the same namespace as BLOCKS, so each block item below gets the same ID as its
     * block, e.g. "b7_roads:sidewalk" for both.
     */
    private static final DeferredRegister.Items  ITEMS  =
            DeferredRegister.createItems(NAMESPACE);

    // -------------------------------------------------------------------------
    // Blocks
    // -------------------------------------------------------------------------

    public static final DeferredBlock<Block> ASPHALT =
            BLOCKS.registerSimpleBlock("asphalt", RoadSurfaceBlocks::asphalt);

    /**
     * Starts from the full asphalt properties and then calls mapColor again, which replaces the
     * COLOR_GRAY set in asphalt() with WOOL while keeping tool, strength and sound.
     */
    public static final DeferredBlock<Block> ASPHALT_MARKING =
            BLOCKS.registerSimpleBlock("asphalt_marking",
                    () -> asphalt().mapColor(MapColor.WOOL));

    /**
     * Supplied as a method reference, so the cracked and broken variants below each get their own
     * fresh sidewalk properties object rather than a shared one.
     */
    public static final DeferredBlock<Block> SIDEWALK =
            BLOCKS.registerSimpleBlock("sidewalk", RoadSurfaceBlocks::sidewalk);

    /** Shares the plain sidewalk properties. */
    public static final DeferredBlock<Block> SIDEWALK_CRACKED =
            BLOCKS.registerSimpleBlock("sidewalk_cracked", RoadSurfaceBlocks::sidewalk);

    /** Shares the plain sidewalk properties. */
    public static final DeferredBlock<Block> SIDEWALK_BROKEN =
            BLOCKS.registerSimpleBlock("sidewalk_broken", RoadSurfaceBlocks::sidewalk);


    /**
     * Slabs use registerBlock with SlabBlock::new as the factory, so the block is a SlabBlock
     * built from the supplied properties instead of a plain Block.
     */
    public static final DeferredBlock<SlabBlock> ASPHALT_SLAB =
            BLOCKS.registerBlock("asphalt_slab",
                    SlabBlock::new,
                    () -> asphalt());

    /**
     * Same WOOL override as the full marking block; because asphalt() builds a new object on every
     * call, this override does not affect ASPHALT_SLAB.
     */
    public static final DeferredBlock<SlabBlock> ASPHALT_MARKING_SLAB =
            BLOCKS.registerBlock("asphalt_marking_slab",
                    SlabBlock::new,
                    () -> asphalt().mapColor(MapColor.WOOL));

    /**
     * Uses the sidewalk properties, so the slab keeps the light-gray map colour and the same
     * strength as the full sidewalk.
     */
    public static final DeferredBlock<SlabBlock> SIDEWALK_SLAB =
            BLOCKS.registerBlock("sidewalk_slab",
                    SlabBlock::new,
                    () -> sidewalk());

    // -------------------------------------------------------------------------
    // Block items
    // -------------------------------------------------------------------------

    public static final DeferredItem<BlockItem> ASPHALT_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt", ASPHALT);

    public static final DeferredItem<BlockItem> ASPHALT_MARKING_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_marking", ASPHALT_MARKING);

    public static final DeferredItem<BlockItem> SIDEWALK_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk", SIDEWALK);

    public static final DeferredItem<BlockItem> SIDEWALK_CRACKED_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_cracked", SIDEWALK_CRACKED);

    public static final DeferredItem<BlockItem> SIDEWALK_BROKEN_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_broken", SIDEWALK_BROKEN);


    public static final DeferredItem<BlockItem> ASPHALT_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_slab", ASPHALT_SLAB);

    public static final DeferredItem<BlockItem> ASPHALT_MARKING_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("asphalt_marking_slab", ASPHALT_MARKING_SLAB);

    public static final DeferredItem<BlockItem> SIDEWALK_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("sidewalk_slab", SIDEWALK_SLAB);

    // -------------------------------------------------------------------------
    // Surface ID set
    // -------------------------------------------------------------------------

    private static final Set<String> SURFACE_IDS = Set.of(
            ASPHALT_ID,
            ASPHALT_MARKING_ID,
            SIDEWALK_ID,
            SIDEWALK_CRACKED_ID,
            SIDEWALK_BROKEN_ID,
            ASPHALT_SLAB_ID,
            ASPHALT_MARKING_SLAB_ID,
            SIDEWALK_SLAB_ID
    );

    /** Returns true if {@code blockId} is one of the eight road-surface block IDs. */
    public static boolean isSurfaceBlockId(String blockId) {
        // The null check is needed because contains on a Set.of set throws NullPointerException
        // for null; e.g. "b7_roads:asphalt_slab" gives true, while the bare path "asphalt_slab"
        // gives false.
        return blockId != null && SURFACE_IDS.contains(blockId);
    }

    // -------------------------------------------------------------------------
    // Block property helpers
    // -------------------------------------------------------------------------

    private static BlockBehaviour.Properties asphalt() {
        // Builds a new Properties object on each call, so callers can change it safely: hardness
        // 1.8, blast resistance 6.0, and drops only when mined with the correct tool.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .requiresCorrectToolForDrops()
                .strength(1.8f, 6.0f)
                .sound(SoundType.STONE);
    }

    /**
     * Identical to asphalt() except for the COLOR_LIGHT_GRAY map colour, so sidewalk and asphalt
     * blocks take equally long to mine.
     */
    private static BlockBehaviour.Properties sidewalk() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GRAY)
                .requiresCorrectToolForDrops()
                .strength(1.8f, 6.0f)
                .sound(SoundType.STONE);
    }

    // -------------------------------------------------------------------------
    // Bootstrap
    // -------------------------------------------------------------------------

    private RoadSurfaceBlocks() {}

    /**
     * Call this once, with the mod event bus, during mod construction; until both registers are
     * attached, the entries queued by the static fields never reach the game registries.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
