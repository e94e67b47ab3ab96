// Stand-in for the game's interface (see README: stubs/): a surface material rule, compiled per chunk context.
package net.minecraft.world.level.levelgen.material.rule;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

public interface MaterialRule {
    MapCodec<? extends MaterialRule> codec();

    RuleEvaluator compile(MaterialRuleContext context);
}
