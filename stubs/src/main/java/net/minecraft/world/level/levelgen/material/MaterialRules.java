// Stand-in for the game's class (see README: stubs/): building blocks for surface material rules.
package net.minecraft.world.level.levelgen.material;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class MaterialRules {
    private MaterialRules() {
    }

    /** A test of a position while a chunk is surfaced. */
    @FunctionalInterface
    public interface Condition {
        boolean test(MaterialRuleContext context, int x, int y, int z);
    }

    private abstract static class CodeRule implements MaterialRule {
        @Override
        public MapCodec<? extends MaterialRule> codec() {
            return MapCodec.unit(this);
        }
    }

    public static MaterialRule state(BlockState state) {
        return new CodeRule() {
            @Override
            public RuleEvaluator compile(MaterialRuleContext context) {
                return (x, y, z) -> state;
            }
        };
    }

    /** The first rule that proposes a state wins. */
    public static MaterialRule sequence(MaterialRule... rules) {
        List<MaterialRule> list = List.of(rules);
        return new CodeRule() {
            @Override
            public RuleEvaluator compile(MaterialRuleContext context) {
                List<RuleEvaluator> compiled = list.stream().map(rule -> rule.compile(context)).toList();
                return (x, y, z) -> {
                    for (RuleEvaluator evaluator : compiled) {
                        BlockState state = evaluator.tryApply(x, y, z);
                        if (state != null) return state;
                    }
                    return null;
                };
            }
        };
    }

    public static MaterialRule ifTrue(Condition condition, MaterialRule then) {
        return new CodeRule() {
            @Override
            public RuleEvaluator compile(MaterialRuleContext context) {
                RuleEvaluator inner = then.compile(context);
                return (x, y, z) -> condition.test(context, x, y, z) ? inner.tryApply(x, y, z) : null;
            }
        };
    }

    @SafeVarargs
    public static Condition isBiome(HolderGetter<Biome> biomes, ResourceKey<Biome>... keys) {
        Set<ResourceKey<Biome>> set = Set.of(keys);
        return (context, x, y, z) -> context.biomeAt(x, y, z).is(set::contains);
    }

    /** True at or above the column's surface minus a few blocks (true when the surface is unknown). */
    public static Condition abovePreliminarySurface() {
        return (context, x, y, z) -> {
            int surface = context.surfaceHeight(x, z);
            return surface == Integer.MIN_VALUE || y >= surface - 8;
        };
    }

    /** True when the position is at or above the given water offset (no water table is modelled). */
    public static Condition waterBlockCheck(int offset, int surfaceDepthMultiplier) {
        return (context, x, y, z) -> true;
    }

    public static Condition stoneDepthCheck(int offset, boolean addSurfaceDepth, CaveSurface surfaceType) {
        return stoneDepthCheck(offset, addSurfaceDepth, 0, surfaceType);
    }

    /** Depth below the column's surface within offset (+3 when adding surface depth, + the secondary range). */
    public static Condition stoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange,
            CaveSurface surfaceType) {
        return (context, x, y, z) -> {
            int surface = context.surfaceHeight(x, z);
            if (surface == Integer.MIN_VALUE) return true;
            int depth = surface - y;
            int allowed = offset + (addSurfaceDepth ? 3 : 0) + secondaryDepthRange;
            return depth <= allowed;
        };
    }

    /** Steep slopes are not detected here. */
    public static Condition steep() {
        return (context, x, y, z) -> false;
    }

    public static Condition noiseCondition2d(ResourceKey<NormalNoise.NoiseParameters> noise, double minimum,
            double maximum) {
        return (context, x, y, z) -> {
            double value = context.randomState().getOrCreateNoise(noise).getValue(x, 0.0, z);
            return value >= minimum && value <= maximum;
        };
    }
}
