// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that mods add key mappings and their categories.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Duplicate key category " + category);
        categories.add(category);
    }

    /**
     * Only collected here, unlike NeoForge, which adds it to the game options' keys.
     */
    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    public List<KeyMapping> getMappings() {
        return List.copyOf(mappings);
    }
}
