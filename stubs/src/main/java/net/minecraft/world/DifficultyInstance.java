// Stand-in for the game's class (see README: stubs/): how hard the world is at a place (not modelled;
// handed to mob spawn finalizing).
package net.minecraft.world;

public class DifficultyInstance {
}
