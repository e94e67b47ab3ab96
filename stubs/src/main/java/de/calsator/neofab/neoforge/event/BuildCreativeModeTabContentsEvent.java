// Stand-in for the mod loader (see README: stubs/): posted on the mod bus per creative tab; mods add their stacks.
package de.calsator.neofab.neoforge.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        // The tab argument is dropped; NeoForge's event keeps it and returns it from getTab.
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemStack stack) {
        entries.add(stack);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    /** The stack, shown in the tab and/or the search tab as the visibility says (both here). */
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        accept(stack);
    }

    /** What the mods added, in order. */
    public List<ItemStack> getEntries() {
        return List.copyOf(entries);
    }
}
