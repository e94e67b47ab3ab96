// Stand-in for the core mod b7_core (see README: stubs/): while the core's ground-package picker is
// open it owns the keyboard, so other key handlers must not act on the key; the picker never opens here.
package de.morau.dtccore.client;

import net.minecraft.client.input.KeyEvent;

public final class GroundPackageControls {
    private GroundPackageControls() {
    }

    public static boolean blocksKeyboardDispatch(KeyEvent event) {
        return false;
    }
}
