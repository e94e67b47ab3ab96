// Stand-in for the game's class (see README: stubs/): what a player may do (creative building, flying, invulnerability).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
