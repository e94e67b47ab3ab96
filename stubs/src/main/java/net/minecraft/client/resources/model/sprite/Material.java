// Stand-in for the game's class (see README: stubs/): a texture in an atlas; Baked is the sprite it resolved to.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier atlasLocation, Identifier texture) {
    public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
    }
}
