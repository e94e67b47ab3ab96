// Stand-in for the game's interface (see README: stubs/): data shared by a group spawned together.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
