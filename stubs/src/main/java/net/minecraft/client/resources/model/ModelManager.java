// Stand-in for the game's class (see README: stubs/): the client's baked models; standalone models are found by
// their keys through it.
package net.minecraft.client.resources.model;

/**
 * No members here, while the game's manager holds the baked models.
 */
public class ModelManager {
}
