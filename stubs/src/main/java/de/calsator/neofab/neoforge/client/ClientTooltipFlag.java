// Stand-in for the mod loader (see README: stubs/): a tooltip flag with the client's modifier keys.
package de.calsator.neofab.neoforge.client;

import net.minecraft.world.item.TooltipFlag;

public record ClientTooltipFlag(boolean isAdvanced, boolean hasShiftDown, boolean hasControlDown, boolean hasAltDown)
        implements TooltipFlag {
    /** The flag as seen on the client; no modifier keys are read here, so none is down. */
    public static TooltipFlag of(TooltipFlag flag) {
        return new ClientTooltipFlag(flag.isAdvanced(), false, false, false);
    }
}
