/*
 * Holds the block-state properties shared by the construction blocks, the enums behind them and
 * one rotation helper. Each enum uses its lower-case constant name as its serialized value, and
 * that name becomes the value string in the block state. rotateAxis is what AxisPropBlock's rotate
 * delegates to.
 */
package com.ixnovik.cities.leisure.construction;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** The block-state properties shared by the construction-site blocks. */
public final class ConstructionProperties {
    /**
     * Private because the class has only static members.
     */
    private ConstructionProperties() {
    }

    /** Horizontal run of fences, pipes and beams. */
    public static final EnumProperty<Direction.Axis> AXIS =
            EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    /** Lower or upper half of a two-block object. */
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> PART =
            BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * COVER, FILL, LOAD and MATERIAL accept every constant of their enum, unlike AXIS, which is
     * limited to X and Z.
     */
    public static final EnumProperty<FenceCover> COVER = EnumProperty.create("cover", FenceCover.class);
    public static final EnumProperty<BarrowFill> FILL = EnumProperty.create("fill", BarrowFill.class);
    public static final EnumProperty<PalletLoad> LOAD = EnumProperty.create("load", PalletLoad.class);
    /**
     * LoosePileBlock uses this, with SAND as its default.
     */
    public static final EnumProperty<PileMaterial> MATERIAL = EnumProperty.create("material", PileMaterial.class);

    /** Cover of the construction fence. */
    public enum FenceCover implements StringRepresentable {
        /**
         * Renaming a constant changes its saved name, so blocks stored under the old name would no
         * longer match.
         */
        NONE, GREEN, BANNER;

        @Override
        public String getSerializedName() {
            // Locale.ROOT makes the lower-casing the same on every system locale; for example,
            // NONE always becomes "none".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What the wheelbarrow carries. */
    public enum BarrowFill implements StringRepresentable {
        EMPTY, SAND, BRICKS, RUBBLE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What lies on the material pallet. */
    public enum PalletLoad implements StringRepresentable {
        /**
         * EMPTY selects the bare pallet shape in MaterialPalletBlock; every other load uses the
         * full shape.
         */
        EMPTY, CEMENT, BLOCKS, PIPES, WRAPPED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Material of a loose pile. */
    public enum PileMaterial implements StringRepresentable {
        SAND, GRAVEL, RUBBLE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Quarter turns swap the X and Z axis; half turns keep it. */
    public static BlockState rotateAxis(BlockState state, Rotation rotation) {
        // States of blocks without AXIS pass through unchanged, so any block can call this.
        if (!state.hasProperty(AXIS)) {
            return state;
        }
        return switch (rotation) {
            // For example, X under CLOCKWISE_90 becomes Z, and Z becomes X.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> state.setValue(AXIS,
                    state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            // NONE and CLOCKWISE_180 keep the axis, because a half turn leaves a line on the same
            // axis.
            default -> state;
        };
    }
}
