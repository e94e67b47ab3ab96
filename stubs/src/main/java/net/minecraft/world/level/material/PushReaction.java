// Stand-in for the game's enum (see README: stubs/): how a block reacts to a piston.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY,
    /**
     * Not in the game's enum, which stops at PUSH_ONLY.
     */
    PUSH_PULL,
    POPPED,
    IMMOVEABLE
}
