// Stand-in for the game's class (see README: stubs/): a model part's quads, unculled and per cull face.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

public final class QuadCollection {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> all;

    /**
     * Nothing here calls this constructor, while the game fills a collection through its Builder.
     */
    private QuadCollection(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled) {
        this.unculled = List.copyOf(unculled);
        this.culled = new EnumMap<>(Direction.class);
        List<BakedQuad> everything = new ArrayList<>(this.unculled);
        for (Map.Entry<Direction, List<BakedQuad>> entry : culled.entrySet()) {
            this.culled.put(entry.getKey(), List.copyOf(entry.getValue()));
            everything.addAll(entry.getValue());
        }
        this.all = List.copyOf(everything);
    }

    public List<BakedQuad> getQuads(@Nullable Direction direction) {
        return direction == null ? unculled : culled.getOrDefault(direction, List.of());
    }

    public List<BakedQuad> getAll() {
        return all;
    }

    public int materialFlags() {
        int flags = 0;
        for (BakedQuad quad : all) flags |= quad.materialInfo().flags();
        return flags;
    }
}
