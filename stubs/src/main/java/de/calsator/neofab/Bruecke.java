// Stand-in for the mod loader (see README: stubs/): bridges for calls that the loader adds to the
// bus and to game classes (listeners with an explicit event class, creative tabs, key mappings,
// baked-model data).
package de.calsator.neofab;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.model.standalone.StandaloneModelKey;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class Bruecke {
    private Bruecke() {
    }

    public static <T extends Event> void addListener(IEventBus bus, Consumer<T> listener, Class<T> eventType) {
        bus.addListener(eventType, listener);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority priority, Consumer<T> listener, Class<T> eventType) {
        bus.addListener(priority, false, eventType, listener);
    }

    public static CreativeModeTab.Builder creativeTabBuilder() {
        return CreativeModeTab.builder();
    }

    public static InputConstants.Key keyMappingKey(KeyMapping mapping) {
        return mapping.getKey();
    }

    /** The parts a block-state model yields at a position, appended to {@code output}. */
    public static void collectParts(BlockStateModel model, BlockAndTintGetter level, BlockPos pos, BlockState state,
                                    RandomSource random, List<BlockStateModelPart> output) {
        model.collectParts(level, pos, state, random, output);
    }

    /** A part's ambient-occlusion wish: FALSE when it turns occlusion off, else DEFAULT. */
    public static TriState ambientOcclusion(BlockStateModelPart part) {
        return part.useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }

    /** The baked standalone model registered under the key, or null. */
    public static <T> T standaloneModel(ModelManager models, StandaloneModelKey<T> key) {
        return key.baked(models);
    }

    /** The per-vertex normals of a quad, packed as x, y, z bytes: its own, else all four the face normal. */
    public static BakedNormals bakedNormals(BakedQuad quad) {
        if (quad.bakedNormals() != null) return quad.bakedNormals();
        Vector3fc p0 = quad.position(0);
        Vector3f normal = new Vector3f(quad.position(2)).sub(p0).cross(new Vector3f(quad.position(1)).sub(p0).negate());
        if (normal.lengthSquared() == 0.0F) {
            Direction direction = quad.direction();
            normal.set(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        }
        normal.normalize();
        int packed = (Math.round(normal.x() * 127.0F) & 0xFF) | (Math.round(normal.y() * 127.0F) & 0xFF) << 8
                | (Math.round(normal.z() * 127.0F) & 0xFF) << 16;
        return new BakedNormals(packed, packed, packed, packed);
    }

    /** The per-vertex colours of a quad: its own, else every vertex opaque white. */
    public static BakedColors bakedColors(BakedQuad quad) {
        return quad.bakedColors() != null ? quad.bakedColors() : BakedColors.WHITE;
    }

    public record BakedNormals(int n0, int n1, int n2, int n3) {
        public int normal(int vertex) {
            return switch (vertex) {
                case 0 -> n0;
                case 1 -> n1;
                case 2 -> n2;
                case 3 -> n3;
                default -> throw new IndexOutOfBoundsException(vertex);
            };
        }
    }

    public record BakedColors(int c0, int c1, int c2, int c3) {
        public static final BakedColors WHITE = new BakedColors(-1, -1, -1, -1);

        public int color(int vertex) {
            return switch (vertex) {
                case 0 -> c0;
                case 1 -> c1;
                case 2 -> c2;
                case 3 -> c3;
                default -> throw new IndexOutOfBoundsException(vertex);
            };
        }
    }
}
