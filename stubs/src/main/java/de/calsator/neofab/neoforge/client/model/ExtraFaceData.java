// Stand-in for the mod loader (see README: stubs/): the loader's extra data of a model face (colour, light, occlusion).
package de.calsator.neofab.neoforge.client.model;

public record ExtraFaceData(int color, int blockLight, int skyLight, boolean ambientOcclusion) {
    public static final ExtraFaceData DEFAULT = new ExtraFaceData(0xFFFFFFFF, 0, 0, true);
}
