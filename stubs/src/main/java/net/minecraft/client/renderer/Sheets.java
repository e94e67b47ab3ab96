// Stand-in for the game's class (see README: stubs/): the render types of the block and item sheets.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_ITEM = new RenderType("cutout_block_item_sheet");
    private static final RenderType CUTOUT_BLOCK_ITEM_GLINT = new RenderType("cutout_block_item_glint_sheet");
    private static final RenderType CUTOUT_ITEM_GLINT_SPECIAL = new RenderType("cutout_item_glint_special_sheet");

    private Sheets() {
    }

    public static RenderType cutoutBlockItemSheet() {
        return CUTOUT_BLOCK_ITEM;
    }

    public static RenderType cutoutBlockItemGlintSheet() {
        return CUTOUT_BLOCK_ITEM_GLINT;
    }

    public static RenderType cutoutItemGlintSpecialSheet() {
        return CUTOUT_ITEM_GLINT_SPECIAL;
    }
}
