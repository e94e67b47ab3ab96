/*
 * A floor block with a material property that sets its map colour. When an entity that is not
 * sneaking steps on it on the server, stepOn schedules a block tick COLLAPSE_DELAY ticks later,
 * and that tick removes the block. The stairs block reuses the same delay constant, so changing it
 * changes both.
 */
package com.ixnovik.cities.deko.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;

/**
 * A floor block that looks like ordinary floor and gives way shortly after something heavier
 * than a sneaking player steps on it.
 */
public class BrittleFloorBlock extends Block {
    /** Ticks between the first step and the collapse. */
    static final int COLLAPSE_DELAY = 10;

    public enum Material implements StringRepresentable {
        /**
         * Serialized names are the lower-case constant names, such as oak and tiles, and these are
         * the values block-state data uses for material.
         */
        OAK(MapColor.WOOD), SPRUCE(MapColor.COLOR_BROWN), CONCRETE(MapColor.STONE), TILES(MapColor.QUARTZ);

        private final MapColor color;

        Material(MapColor color) {
            this.color = color;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Material> MATERIAL = EnumProperty.create("material", Material.class);

    public BrittleFloorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Oak is the default, so a floor placed without a material set shows as oak.
        registerDefaultState(defaultBlockState().setValue(MATERIAL, Material.OAK));
    }

    /** The map colour follows the floor material. */
    public static MapColor mapColor(BlockState state) {
        // Reads the material of the given state, so each material shows its own colour on maps.
        return state.getValue(MATERIAL).color;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MATERIAL);
    }

    /** Called by the game when an entity walks on the block; sneaking spreads the weight. */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only the server schedules the collapse. Because it is a scheduled tick rather than an
        // immediate removal, the entity has COLLAPSE_DELAY ticks, 10 or half a second at 20 ticks
        // per second, before the floor goes.
        if (!level.isClientSide() && !entity.isShiftKeyDown()) {
            level.scheduleTick(pos, this, COLLAPSE_DELAY);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Gives way without a drop: the floor is gone, not harvested.
        level.destroyBlock(pos, false);
    }
}
