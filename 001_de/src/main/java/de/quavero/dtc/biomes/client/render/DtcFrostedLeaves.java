/*
 * Frosts leaf tints on the client. It registers the `COLD` resolver, and at lowest priority it
 * replaces every leaves block's tint sources with `Frosted` wrappers. When drawn in a world, a
 * wrapper takes the base tint, reads the cold value at the position through `level.getBlockTint`
 * with `COLD`, and blends the tint toward `FROST` via `frosted`. A per-thread depth counter lets
 * nested lookups return the raw tint.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.RegisterColorHandlersEvent;
import de.quavero.dtc.biomes.DtcCanopySnow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Blends the tint of every leaf block toward a frost color in cold biomes.
 */
@EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT)
public final class DtcFrostedLeaves {
    /** The frost color leaf tints are blended toward. */
    static final int FROST = 0xFFEEF3F5;

    /** Blend strength at full cold. */
    static final float STRENGTH = 0.72f;

    static final float COLD_BELOW = 0.15f;

    /** Resolves to white in cold biomes and to zero elsewhere. */
    static final ColorResolver COLD =
            (biome, x, z) -> cold(biome) ? 0xffffff : 0;

    /** Whether foliage in the biome frosts, as decided by {@link DtcCanopySnow#cold}. */
    static boolean cold(Biome biome) {
        return DtcCanopySnow.cold(biome);
    }

    /** Per-thread nesting depth, so nested tint lookups are not frosted twice. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private DtcFrostedLeaves() {}

    @SubscribeEvent
    public static void registerResolver(RegisterColorHandlersEvent.ColorResolvers event) {
        event.register(COLD);
    }

    /**
     * Lowest priority means it runs after the same event's higher-priority handlers, so it wraps
     * whatever sources those handlers set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void frostLeaves(RegisterColorHandlersEvent.BlockTintSources event) {
        BlockColors colors = event.getBlockColors();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof LeavesBlock)) continue;
            List<BlockTintSource> sources = colors.getTintSources(block.defaultBlockState());
            // Blocks without tint sources are left untinted. A block whose first source is already
            // `Frosted` is skipped, so it is not wrapped twice.
            if (sources.isEmpty() || sources.getFirst() instanceof Frosted) continue;
            List<BlockTintSource> replacement = new ArrayList<>(sources.size());
            for (BlockTintSource source : sources) replacement.add(new Frosted(source));
            event.register(replacement, block);
        }
    }

    /** Blends a base tint toward {@link #FROST} by the resolved cold value (0 to 255). */
    static int frosted(int base, int coldValue) {
        // The lerp factor is cold/255 × 0.72. For example, 255 gives 0.72, 128 gives about 0.36,
        // and 0 returns the base unchanged.
        if (coldValue <= 0) return base;
        float cold = Math.min(255.0f, coldValue) / 255.0f;
        float strength = STRENGTH;
        return ARGB.srgbLerp(cold * strength, base, FROST);
    }

    record Frosted(BlockTintSource base) implements BlockTintSource {
        @Override
        public int color(BlockState state) {
            return base.color(state);
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            int[] depth = DEPTH.get();
            if (depth[0] > 0) {
                return base.colorInWorld(state, level, pos);
            }

            depth[0]++;
            int tint;
            try {
                tint = base.colorInWorld(state, level, pos);
            } finally {
                depth[0]--;
            }
            // The mask keeps the lowest channel (0–255). The resolver itself yields only 255 or 0
            // for it.
            return frosted(tint, level.getBlockTint(pos, COLD) & 0xff);
        }

        @Override
        public Set<Property<?>> relevantProperties() {
            return base.relevantProperties();
        }
    }
}
