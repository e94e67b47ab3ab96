/*
 * Decorates natural ground with one block of litter, belongings or a shopping cart per successful
 * call. place first checks the target and the block below. It then takes random draws in a fixed
 * order: biome acceptance, category roll, weighted pick within the category, and the facing in
 * orient. Large items are also checked on their four neighbours. Block ids resolve through an
 * injectable lookup, and an unknown id places nothing.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port262.PortBlocks;
import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Places a single piece of litter, a piece of left-behind belongings or, rarely,
 * a shopping cart on natural ground, with a per-biome acceptance chance and a
 * random horizontal facing. Large items need level natural ground on all four
 * sides.
 */
public final class DtcScatteredLitterFeature implements Feature<Void> {

    /**
     * The feature has no configuration, so the codec builds a fresh instance with the default
     * registry lookup.
     */
    public static final MapCodec<DtcScatteredLitterFeature> CODEC =
            MapCodec.unit(DtcScatteredLitterFeature::new);

    @Override
    public MapCodec<DtcScatteredLitterFeature> codec() {
        return CODEC;
    }

    /**
     * Only LARGE changes placement here, by requiring the neighbour check.
     */
    enum Size { FLAT, SMALL, LARGE }

    /**
     * Weight is relative to the other items in the same list.
     */
    record Item(String id, int weight, Size size) { }

    /**
     * Weights sum to 49, so wastepaper_1 has a chance of 6 in 49.
     */
    static final List<Item> LOOSE = List.of(
            new Item("doomsday_decoration:wastepaper_1", 6, Size.FLAT),
            new Item("doomsday_decoration:wastepaper_2", 6, Size.FLAT),
            new Item("doomsday_decoration:newspaper", 4, Size.FLAT),
            new Item("zcraft_decorations:newspaper_1", 3, Size.FLAT),
            new Item("zcraft_decorations:paper_1", 3, Size.SMALL),
            new Item("doomsday_decoration:bottle", 4, Size.SMALL),
            new Item("doomsday_decoration:bottle_2", 4, Size.SMALL),
            new Item("zcraft_decorations:beer_bottle_1", 3, Size.SMALL),
            new Item("zcraft_decorations:beer_bottle_2", 2, Size.SMALL),
            new Item("doomsday_decoration:cup", 2, Size.SMALL),
            new Item("doomsday_decoration:cup_2", 2, Size.SMALL),
            new Item("zcraft_decorations:coffeecup_1", 2, Size.SMALL),
            new Item("doomsday_decoration:trashbag", 4, Size.SMALL),
            new Item("doomsday_decoration:trashbag_2", 2, Size.LARGE),
            new Item("doomsday_decoration:carton", 2, Size.SMALL));

    /** Left-behind bags and luggage. */
    static final List<Item> BELONGINGS = List.of(
            new Item("doomsday_decoration:luggage", 2, Size.SMALL),
            new Item("doomsday_decoration:redluggage", 1, Size.SMALL),
            new Item("doomsday_decoration:blueluggage", 1, Size.SMALL),
            new Item("doomsday_decoration:greyluggage", 1, Size.SMALL),
            new Item("zcraft_decorations:sports_bag_1", 3, Size.SMALL),
            new Item("zcraft_decorations:sports_bag_2", 3, Size.SMALL),
            new Item("zcraft_decorations:luggage_1", 1, Size.SMALL));

    /** The rare abandoned shopping cart. */
    static final Item SHOPPING_CART = new Item(
            "doomsday_decoration:shopping_cart", 1, Size.LARGE);

    /** Shares of the roll that go to belongings and to the cart; the rest is loose litter. */
    static final double BELONGINGS_SHARE = 0.16;
    /**
     * Roll bands: below 0.03 gives the cart, 0.03 up to 0.19 gives belongings, and the remaining
     * 81% gives loose litter.
     */
    static final double CART_SHARE = 0.03;

    /**
     * Maps an item id to its block; an empty result makes place return false.
     */
    private final Function<Identifier, Optional<Block>> blocks;

    public DtcScatteredLitterFeature() {
        this(DtcScatteredLitterFeature::registeredBlock);
    }

    /**
     * Package-private, so another id-to-block lookup can be supplied instead of the registry.
     */
    DtcScatteredLitterFeature(Function<Identifier, Optional<Block>> blocks) {
        this.blocks = blocks;
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos origin) {
        // Step down onto thin snow so the item replaces it.
        BlockPos pos = origin;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() && DtcRareStumpFeature.isThinSnow(level.getBlockState(pos.below()))) {
            pos = pos.below();
            state = level.getBlockState(pos);
        }
        // The target must be replaceable, free of fluid, have air above, and be writable in the
        // current generation region.
        if (!replaceable(state) || !level.getFluidState(pos).isEmpty()
                || !level.getBlockState(pos.above()).isAir()
                || !level.ensureCanWrite(pos)) {
            return false;
        }
        // The item needs dry, sturdy natural ground below it.
        BlockPos supportPos = pos.below();
        BlockState supportState = level.getBlockState(supportPos);
        if (!isNaturalGround(supportState)
                || !supportState.getFluidState().isEmpty()
                || !supportState.isFaceSturdy(level, supportPos, Direction.UP)) {
            return false;
        }

        // For a biome with no acceptance, place returns before drawing any random number. In the
        // desert (0.83), a draw of 0.9 rejects the attempt.
        double acceptance = acceptance(level.getBiome(pos));
        if (acceptance <= 0.0 || random.nextDouble() >= acceptance) {
            return false;
        }
        // Second draw, e.g. 0.10 falls in the belongings band because it is at least 0.03 but
        // below 0.19.
        double roll = random.nextDouble();
        Item item = roll < CART_SHARE ? SHOPPING_CART
                : roll < CART_SHARE + BELONGINGS_SHARE ? pick(BELONGINGS, random) : pick(LOOSE, random);
        // Large items need level natural ground on all four sides.
        if (item.size() == Size.LARGE && !sameLevelAround(level, pos)) {
            return false;
        }
        // Ids are parsed at placement time, so an id whose mod is absent yields an empty lookup
        // result.
        Optional<Block> block = blocks.apply(Identifier.parse(item.id()));
        // Only clients are updated, and the result reports whether setBlock changed the world.
        return block.isPresent() && level.setBlock(
                pos, orient(block.get().defaultBlockState(), random), Block.UPDATE_CLIENTS);
    }

    /** Chance that a placement attempt in the given biome goes ahead. */
    static double acceptance(Holder<Biome> biome) {
        // The first matching key wins; every biome not listed gets 0.0 and is never decorated.
        return biome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND) ? 0.94
                : biome.is(DtcBiomeKeys.DESERT) ? 0.83
                : biome.is(DtcBiomeKeys.PINE_FOREST) ? 0.75
                : biome.is(DtcBiomeKeys.BURNT_FOREST) ? 0.68
                : biome.is(DtcBiomeKeys.SNOW) ? 0.53 : 0.0;
    }

    /**
     * Air, thin snow and low plants count as free space for the item and for large items'
     * neighbours.
     */
    private static boolean replaceable(BlockState state) {
        if (state.isAir() || DtcRareStumpFeature.isThinSnow(state)) {
            return true;
        }
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN)
                || state.is(Blocks.SHORT_DRY_GRASS) || state.is(Blocks.DEAD_BUSH);
    }

    /** Natural ground blocks an item may stand on. */
    static boolean isNaturalGround(BlockState state) {
        // Extends the stump feature's natural supports with sand, mud, andesite and several
        // terracotta blocks.
        return DtcRareStumpFeature.isNaturalSupport(state)
                || state.is(Blocks.SAND)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.MUD)
                || state.is(Blocks.PACKED_MUD)
                || state.is(Blocks.ANDESITE)
                || state.is(PortBlocks.WHITE_TERRACOTTA)
                || state.is(PortBlocks.LIGHT_GRAY_TERRACOTTA)
                || state.is(PortBlocks.YELLOW_TERRACOTTA)
                || state.is(PortBlocks.RED_TERRACOTTA);
    }

    /** Every horizontal neighbour must be replaceable and stand on natural ground. */
    private static boolean sameLevelAround(WorldGenLevel level, BlockPos pos) {
        // Checks the four horizontal neighbours and stops at the first one that fails.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            if (!replaceable(level.getBlockState(neighbor))
                    || !isNaturalGround(level.getBlockState(neighbor.below()))) {
                return false;
            }
        }
        return true;
    }

    private static Item pick(List<Item> items, RandomSource random) {
        // Weighted choice. For BELONGINGS the total is 12; a point of 4 goes 2, 1, 0, then -1 at
        // greyluggage, which is returned.
        int total = 0;
        for (Item item : items) {
            total += item.weight();
        }
        // nextInt needs a positive total, so every list passed here must have a positive weight
        // sum.
        int point = random.nextInt(total);
        for (Item item : items) {
            point -= item.weight();
            if (point < 0) {
                return item;
            }
        }
        // Returned only if the loop ends without the point dropping below zero.
        return items.getLast();
    }

    private static BlockState orient(BlockState state, RandomSource random) {
        // The facing is drawn even for blocks without a facing property, so the random draw count
        // stays the same.
        Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        } else if (state.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, facing);
        }
        // Forced dry, because place only targets positions with no fluid.
        return state.hasProperty(BlockStateProperties.WATERLOGGED)
                ? state.setValue(BlockStateProperties.WATERLOGGED, false) : state;
    }

    private static Optional<Block> registeredBlock(Identifier id) {
        // containsKey is checked first, so an id not in the registry yields empty.
        return BuiltInRegistries.BLOCK.containsKey(id)
                ? Optional.of(BuiltInRegistries.BLOCK.getValue(id))
                : Optional.empty();
    }
}
