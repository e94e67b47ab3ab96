// Stand-in for the game's class (see README: stubs/): builds the renderer for one block entity type.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    /** The renderer may use its own subclass of the state, so a provider written with a wildcard state takes it. */
    BlockEntityRenderer<T, ? extends S> create(Context context);

    /** What renderers are built with; the stand-in carries the item renderer. */
    class Context {
        private final ItemRenderer itemRenderer = new ItemRenderer();

        public ItemRenderer getItemRenderer() {
            return itemRenderer;
        }
    }
}
