// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that mods add overlay layers (in order).
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.client.gui.GuiLayer;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GuiLayer> layers;

    public RegisterGuiLayersEvent(Map<Identifier, GuiLayer> layers) {
        this.layers = layers;
    }

    /** Adds the layer on top of all others. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.containsKey(id)) throw new IllegalArgumentException("Duplicate gui layer " + id);
        layers.put(id, layer);
    }
}
