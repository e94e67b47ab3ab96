// Stand-in for the game's class (see README: stubs/): a named draw pipeline; only its name is kept.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
