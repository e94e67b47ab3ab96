// Stand-in for the game's class (see README: stubs/): the "animation" section of a texture's .mcmeta file.
package net.minecraft.client.resources.metadata.animation;

import com.mojang.serialization.Codec;
import net.minecraft.server.packs.metadata.MetadataSectionType;

public record AnimationMetadataSection(int defaultFrameTime) {
    /**
     * Only frametime is read here, while the game also reads frames, frame size and interpolation.
     */
    public static final Codec<AnimationMetadataSection> CODEC = Codec.INT.optionalFieldOf("frametime", 1)
            .xmap(AnimationMetadataSection::new, AnimationMetadataSection::defaultFrameTime).codec();
    public static final MetadataSectionType<AnimationMetadataSection> TYPE = new MetadataSectionType<>("animation", CODEC);
}
