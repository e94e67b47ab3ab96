// Stand-in for the game's class (see README: stubs/): the server-side data loaded on each reload (held per reload).
package net.minecraft.server;

/**
 * Holds nothing; the game's class carries the reloaded recipe, advancement, function and other
 * managers.
 */
public class ReloadableServerResources {
}
