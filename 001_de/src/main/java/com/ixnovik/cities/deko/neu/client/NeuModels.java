package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuData;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.event.ModelEvent;
import de.calsator.neofab.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import de.calsator.neofab.neoforge.client.model.standalone.StandaloneModelKey;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * The Neudeko part models: every part id is registered as its own standalone model with its own
 * {@link StandaloneModelKey}. Part patterns may contain {@code {property}} placeholders that are
 * resolved against the block state, and the resolved key is cached per state and pattern.
 */
public final class NeuModels {

    /**
     * A pre-built key per part id, and a resolved-key cache keyed by block state identity and
     * the original pattern.
     */
    private static final Map<String, StandaloneModelKey<BlockStateModelPart>> KEYS = new HashMap<>();
    /**
     * Keyed by identity because each block state is one shared instance. The cache gets one inner
     * map per state seen and is never cleared.
     */
    private static final Map<BlockState, Map<String, StandaloneModelKey<BlockStateModelPart>>> RESOLVED = new IdentityHashMap<>();

    static {
        for (String id : NeuData.PART_MODELS) {
            // The supplier only names the key; lookups go through the part id in KEYS.
            KEYS.put(id, new StandaloneModelKey<>(() -> "b7_cities neudeko part " + id));
        }
    }

    private NeuModels() {
    }

    static void register(ModelEvent.RegisterStandalone event) {
        for (Map.Entry<String, StandaloneModelKey<BlockStateModelPart>> entry : KEYS.entrySet()) {
            // Every entry of NeuData.PART_MODELS is parsed as an Identifier here, so each must be
            // a valid identifier string or registration throws.
            event.register(entry.getValue(),
                    SimpleUnbakedStandaloneModel.simpleModelWrapper(
                            Identifier.parse(entry.getKey())));
        }
    }

    /**
     * The part for {@code pattern} under {@code state}'s current property values — null when the
     * resolved id has no registered part model.
     */
    static @Nullable BlockStateModelPart get(BlockState state, String pattern) {
        StandaloneModelKey<BlockStateModelPart> key;
        // Both map levels are plain maps; one lock covers the lookup and insert on both.
        synchronized (RESOLVED) {
            // When the resolved id has no key, computeIfAbsent stores nothing, so that pattern is
            // resolved again on every call.
            key = RESOLVED.computeIfAbsent(state, s -> new HashMap<>())
                    .computeIfAbsent(pattern, p -> KEYS.get(resolve(state, p)));
        }
        return key == null ? null
                : Bruecke.standaloneModel(
                        Minecraft.getInstance().getModelManager(), key);
    }

    /**
     * Substitutes every {@code {name}} in the pattern with the value name of the state's property
     * of that name (an unknown property substitutes its own name). An unclosed brace stops the
     * substitution.
     */
    static String resolve(BlockState state, String pattern) {
        String out = pattern;
        // The search restarts at index 0 after each substitution, so text brought in by a value is
        // scanned again. For example, "b7_cities:block/lamp_{facing}" with facing north gives
        // "b7_cities:block/lamp_north".
        for (int open = out.indexOf('{'); open >= 0; open = out.indexOf('{')) {
            int close = out.indexOf('}', open);
            // The brace and everything after it are kept unchanged.
            if (close < 0) {
                break;
            }
            String name = out.substring(open + 1, close);
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            String value = property == null
                    ? name // unknown placeholder: keeps its name in the resulting id
                    : valueName(state, property);
            out = out.substring(0, open) + value + out.substring(close + 1);
        }
        return out;
    }

    /** property.getName(state.getValue(property)) with the property's value type captured. */
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        // This is the value's serialized name, the same text used in blockstate files.
        return property.getName(state.getValue(property));
    }

    /** Every registered part-model id. */
    static List<String> all() {
        // A copy, so callers cannot change KEYS. The order follows the HashMap and is unspecified.
        return List.copyOf(KEYS.keySet());
    }
}
