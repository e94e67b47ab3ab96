// Stand-in for the game's class (see README: stubs/): the /reload command (a stand-in server has no packs to reload).
package net.minecraft.server.commands;

/**
 * No members; the game's class registers /reload and reloads the selected packs.
 */
public class ReloadCommand {
}
