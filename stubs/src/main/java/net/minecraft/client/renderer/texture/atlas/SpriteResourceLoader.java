// Stand-in for the game's class (see README: stubs/): what sprite loaders get to read sprite files with; the parts'
// loaders make their sprites themselves and read nothing through it.
package net.minecraft.client.renderer.texture.atlas;

/**
 * No methods are declared here, unlike the game's interface, which loads sprites.
 */
public interface SpriteResourceLoader {
}
