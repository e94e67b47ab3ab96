// Stand-in for the game's interface (see README: stubs/): how detailed an item tooltip is.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();

    /**
     * The game's record also has a creative flag and an ADVANCED constant.
     */
    record Default(boolean advanced) implements TooltipFlag {
        public static final Default NORMAL = new Default(false);

        @Override
        public boolean isAdvanced() {
            return advanced;
        }
    }
}
