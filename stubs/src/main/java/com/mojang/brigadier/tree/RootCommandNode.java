// Stand-in for Mojang's brigadier (not served by any registry; see README: stubs/): the root of the command tree; its children are the commands.
package com.mojang.brigadier.tree;

/**
 * No <root> toString override.
 */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
