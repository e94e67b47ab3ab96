// Stand-in for the game's class (see README: stubs/): saves player data files (nothing is written here; the
// host keeps players in memory).
package net.minecraft.world.level.storage;

import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    /**
     * Writes nothing, unlike the game, which saves a player data file.
     */
    public void save(Player player) {
    }
}
