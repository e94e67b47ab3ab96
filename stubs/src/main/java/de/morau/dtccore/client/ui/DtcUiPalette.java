// Stand-in for the core mod b7_core (see README: stubs/): colour helpers of the core's UI palette.
package de.morau.dtccore.client.ui;

public final class DtcUiPalette {
    private DtcUiPalette() {
    }

    /** Replaces the alpha byte of an ARGB colour; alpha is clamped to 0..255. */
    public static int withAlpha(int argb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }
}
