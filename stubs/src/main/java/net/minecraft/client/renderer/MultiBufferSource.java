// Stand-in for the game's class (see README: stubs/): what renderers draw into. The game's fills vertex buffers; here
// the drawing calls (Font.drawInBatch, ItemRenderer.renderStatic, BlockRenderDispatcher.renderSingleBlock,
// ModelBlockRenderer.renderModel) hand it what they are asked to draw with the pose matrix at the time, kept in order.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class MultiBufferSource {
    private final List<Drawn> drawn = new ArrayList<>();

    /** Keeps a text line, an item stack, a block state or a model, with a copy of the pose. */
    public void draw(Object what, Matrix4f pose) {
        drawn.add(new Drawn(what, new Matrix4f(pose)));
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public record Drawn(Object what, Matrix4f pose) {
    }
}
