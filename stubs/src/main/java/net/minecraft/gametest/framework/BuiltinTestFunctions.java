// Stand-in for the game's class (see README: stubs/): the game's built-in test functions.
package net.minecraft.gametest.framework;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltinTestFunctions {
    public static final ResourceKey<Registry<Consumer<GameTestHelper>>> TEST_FUNCTION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("test_function"));
    /**
     * A private map stands in for the game's test_function registry, so only always_pass is known
     * here, not the game's other built-ins.
     */
    private static final Map<ResourceKey<Consumer<GameTestHelper>>, Consumer<GameTestHelper>> FUNCTIONS = new LinkedHashMap<>();
    public static final ResourceKey<Consumer<GameTestHelper>> ALWAYS_PASS = register("always_pass", GameTestHelper::succeed);

    private BuiltinTestFunctions() {
    }

    private static ResourceKey<Consumer<GameTestHelper>> register(String name, Consumer<GameTestHelper> function) {
        ResourceKey<Consumer<GameTestHelper>> key = ResourceKey.create(TEST_FUNCTION, Identifier.withDefaultNamespace(name));
        FUNCTIONS.put(key, function);
        return key;
    }

    static Consumer<GameTestHelper> get(ResourceKey<Consumer<GameTestHelper>> key) {
        Consumer<GameTestHelper> function = FUNCTIONS.get(key);
        if (function == null) {
            throw new IllegalStateException("Unknown test function " + key);
        }
        return function;
    }
}
