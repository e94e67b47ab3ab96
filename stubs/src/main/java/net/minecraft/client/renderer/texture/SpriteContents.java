// Stand-in for the game's class (see README: stubs/): the pixels of one sprite with its name and frame size.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class SpriteContents implements AutoCloseable {
    private final Identifier name;
    private final FrameSize frameSize;
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
        this.name = name;
        this.frameSize = frameSize;
        this.originalImage = image;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return frameSize.width();
    }

    public int height() {
        return frameSize.height();
    }

    /** The stand-in keeps single-frame sprites only. */
    public boolean isAnimated() {
        return false;
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
