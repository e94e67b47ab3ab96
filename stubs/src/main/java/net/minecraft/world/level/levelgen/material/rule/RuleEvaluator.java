// Stand-in for the game's interface (see README: stubs/): a compiled surface rule; null means "no opinion".
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface RuleEvaluator {
    BlockState tryApply(int x, int y, int z);
}
