// Stand-in for the game's class (see README: stubs/): a block that falls when unsupported (falling not modelled).
package net.minecraft.world.level.block;

public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties properties) {
        super(properties);
    }
}
