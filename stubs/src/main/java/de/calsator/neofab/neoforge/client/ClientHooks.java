// Stand-in for the mod loader (see README: stubs/): the loader's client hooks (tooltips).
package de.calsator.neofab.neoforge.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ClientHooks {
    private ClientHooks() {
    }

    /** The font for the stack's tooltip: the item names none, so the given font. */
    public static Font getTooltipFont(ItemStack stack, Font fallback) {
        return fallback;
    }

    /** The tooltip's lines as components, then the item's image component if it has one. */
    public static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack, List<Component> lines,
            Optional<TooltipComponent> image, int mouseX, int screenWidth, int screenHeight, Font font) {
        // Unlike NeoForge, no GatherComponents event is posted and lines are not wrapped, so mouse
        // and screen values go unused.
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Component line : lines) components.add(ClientTooltipComponent.create(line.getVisualOrderText()));
        image.ifPresent(component -> components.add(ClientTooltipComponent.create(component)));
        return components;
    }
}
