// Stand-in for the game's class (see README: stubs/): the size of one sprite frame.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
