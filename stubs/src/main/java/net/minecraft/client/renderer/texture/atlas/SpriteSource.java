// Stand-in for the game's class (see README: stubs/): a source of sprites for an atlas, written in the atlas JSON
// by its codec. run() adds one loader per sprite to the output.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jspecify.annotations.Nullable;

public interface SpriteSource {
    FileToIdConverter TEXTURE_ID_CONVERTER = new FileToIdConverter("textures", ".png");

    void run(ResourceManager resourceManager, Output output);

    MapCodec<? extends SpriteSource> codec();

    @FunctionalInterface
    interface Loader {
        @Nullable SpriteContents get(SpriteResourceLoader loader);
    }

    /** A loader that must release what it holds when the atlas does not use it. */
    interface DiscardableLoader extends Loader {
        default void discard() {
        }
    }

    interface Output {
        /**
         * Only this add is declared here, while the game's output can also add from a resource and
         * remove ids.
         */
        void add(Identifier id, DiscardableLoader loader);
    }
}
