// Stand-in for the game's class (see README: stubs/): an image read from its resource on first use and closed when
// the last of its users releases it.
package net.minecraft.client.renderer.texture.atlas.sources;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import org.jspecify.annotations.Nullable;

public class LazyLoadedImage {
    private final Identifier id;
    private final Resource resource;
    private int references;
    private @Nullable NativeImage image;

    public LazyLoadedImage(Identifier id, Resource resource, int references) {
        this.id = id;
        this.resource = resource;
        this.references = references;
    }

    public synchronized NativeImage get() throws IOException {
        if (image == null) {
            try (InputStream stream = resource.open()) {
                image = NativeImage.read(stream);
            } catch (IOException exception) {
                throw new IOException("Failed to load image " + id, exception);
            }
        }
        return image;
    }

    public synchronized void release() {
        if (--references <= 0 && image != null) {
            image.close();
            image = null;
        }
    }
}
