// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that mods add colour resolvers and block tint sources.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Block;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class ColorResolvers extends RegisterColorHandlersEvent {
        private final List<ColorResolver> resolvers;

        public ColorResolvers(List<ColorResolver> resolvers) {
            this.resolvers = resolvers;
        }

        public void register(ColorResolver resolver) {
            resolvers.add(resolver);
        }
    }

    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public BlockTintSources(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        public BlockColors getBlockColors() {
            return blockColors;
        }

        /** The blocks' tint sources become these, in tint-index order. */
        public void register(List<BlockTintSource> sources, Block... blocks) {
            blockColors.register(sources, blocks);
        }
    }
}
