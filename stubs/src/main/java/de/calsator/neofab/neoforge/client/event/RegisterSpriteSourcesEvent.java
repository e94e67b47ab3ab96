// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that mods add sprite source types.
package de.calsator.neofab.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Map;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.resources.Identifier;

public class RegisterSpriteSourcesEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpriteSource>> types;

    public RegisterSpriteSourcesEvent(Map<Identifier, MapCodec<? extends SpriteSource>> types) {
        this.types = types;
    }

    public void register(Identifier id, MapCodec<? extends SpriteSource> codec) {
        if (types.putIfAbsent(id, codec) != null) throw new IllegalStateException("Duplicate sprite source type " + id);
    }
}
