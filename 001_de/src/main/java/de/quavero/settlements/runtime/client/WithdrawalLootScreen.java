/*
 * A container screen drawn from solid rectangles: a bordered panel, a dark frame behind each menu
 * slot, and title and inventory labels without shadow. Key handling stops key code 43 and the
 * inventory key from reaching the base screen, so neither of them closes it.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/// Withdrawal chest screen drawn with flat color fills instead of a texture.
public final class WithdrawalLootScreen extends AbstractContainerScreen<WithdrawalChestMenu> {
    public WithdrawalLootScreen(WithdrawalChestMenu menu, Inventory inventory, Component title) {
        // Sets the panel to 176 by 132 and moves the player inventory label up to y 38 to fit the
        // shorter panel.
        super(menu, inventory, title, 176, 132);
        inventoryLabelY = 38;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Neither the open-inventory key nor the vanilla inventory key closes this screen.
        if (event.key() == 43) {
            return true;
        }
        // Escape is excluded here, so it still reaches super and closes the screen even when the
        // inventory key is bound to it.
        if (!event.isEscape() && minecraft.options.keyInventory.matches(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tick) {
        // The outer fill is 2 pixels larger on each side than the inner fill drawn over it, which
        // leaves a 2-pixel border.
        graphics.fill(leftPos - 2, topPos - 2, leftPos + imageWidth + 2, topPos + imageHeight + 2,
                0xFF423F3A);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF161513);
        // Each slot gets an 18-pixel frame around a 16-pixel item well, offset by the panel
        // origin.
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF34322E);
            graphics.fill(x, y, x + 16, y + 16, 0xFF0D0C0B);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFFE8E2D6, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFA49E93, false);
    }
}
