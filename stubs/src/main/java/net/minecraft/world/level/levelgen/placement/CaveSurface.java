// Stand-in for the game's enum (see README: stubs/): whether a surface check looks at floors or ceilings.
package net.minecraft.world.level.levelgen.placement;

public enum CaveSurface {
    CEILING,
    FLOOR
}
