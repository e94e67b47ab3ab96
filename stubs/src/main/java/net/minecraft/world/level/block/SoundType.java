// Stand-in for the game's class (see README: stubs/): a block's sound set (callers pass the constants on).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType GRASS = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType WOOL = new SoundType();
    public static final SoundType SAND = new SoundType();
    public static final SoundType LANTERN = new SoundType();
    public static final SoundType CHAIN = new SoundType();
    public static final SoundType BAMBOO_WOOD = new SoundType();
    public static final SoundType SOUL_SAND = new SoundType();
    public static final SoundType SCAFFOLDING = new SoundType();

    /**
     * Constants carry no volume, pitch or sounds here, unlike the game's SoundType.
     */
    private SoundType() {
    }
}
