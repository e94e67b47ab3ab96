// Stand-in for the game's record (see README: stubs/): a game test's environment, structure, tick limits and whether
// it must pass.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks,
                                        boolean required) {
}
