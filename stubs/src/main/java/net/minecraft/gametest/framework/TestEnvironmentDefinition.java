// Stand-in for the game's interface (see README: stubs/): what a game test sets up in the level before it runs.
package net.minecraft.gametest.framework;

import java.util.List;
import net.minecraft.core.Holder;

/**
 * Has no setup method here, unlike the game's interface.
 */
public interface TestEnvironmentDefinition<SetupData> {
    /** Every listed definition together (none: nothing to set up). */
    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
        @SafeVarargs
        public AllOf(Holder<TestEnvironmentDefinition<?>>... definitions) {
            this(List.of(definitions));
        }
    }
}
