package de.calsator.stadtbild;

/**
 * Markierung eines Chunks mit seiner Bodenhöhe je Spalte.
 */
public interface Marke
{

    /**
     * Bodenhöhe je Spalte, z-major über das 16×16-Raster ({@code (z << 4) | x});
     * {@link Integer#MIN_VALUE} heißt: keine Bodenhöhe für diese Spalte. {@code null}, solange nichts vermerkt ist.
     */
    int[] b7stadtbild$boden();
}
