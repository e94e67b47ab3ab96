// Stand-in for the game's enum (see README: stubs/): sky or block light.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
