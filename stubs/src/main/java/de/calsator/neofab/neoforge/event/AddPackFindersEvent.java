// Stand-in for the mod loader (see README: stubs/): posted on the mod bus when packs of one type are searched; mods add their pack sources.
package de.calsator.neofab.neoforge.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }
}
