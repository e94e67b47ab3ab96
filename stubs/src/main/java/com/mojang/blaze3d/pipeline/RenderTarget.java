// Stand-in for the game's class (see README: stubs/): the frame buffer a client draws into; nothing is drawn here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
