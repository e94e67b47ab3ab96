// Stand-in for the game's enum (see README: stubs/): a mirroring across the x or z axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    /** LEFT_RIGHT flips north/south, FRONT_BACK flips east/west. */
    public Direction mirror(Direction direction) {
        return switch (this) {
            case FRONT_BACK -> direction.getAxis() == Direction.Axis.X ? direction.getOpposite() : direction;
            case LEFT_RIGHT -> direction.getAxis() == Direction.Axis.Z ? direction.getOpposite() : direction;
            case NONE -> direction;
        };
    }

    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public int mirror(int value, int count) {
        int half = count / 2;
        int shifted = value > half ? value - count : value;
        return switch (this) {
            case LEFT_RIGHT -> (half - shifted + count) % count;
            case FRONT_BACK -> (count - shifted) % count;
            case NONE -> value;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
