// Stand-in for the game's enum (see README: stubs/): a player's game mode.
package net.minecraft.world.level;

/**
 * No ADVENTURE mode here, unlike the game.
 */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
