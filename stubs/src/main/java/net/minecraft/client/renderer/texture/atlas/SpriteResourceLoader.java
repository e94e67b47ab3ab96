// Stand-in for the game's class (see README: stubs/): what sprite loaders get to read sprite files with.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface SpriteResourceLoader {
    /** Reads the sprite's image from its file; null when it cannot be read. */
    @Nullable SpriteContents loadSprite(Identifier name, Resource resource);

    SpriteResourceLoader DEFAULT = (name, resource) -> {
        try (InputStream stream = resource.open()) {
            NativeImage image = NativeImage.read(stream);
            return new SpriteContents(name, new FrameSize(image.getWidth(), image.getHeight()), image);
        } catch (IOException exception) {
            return null;
        }
    };
}
