package de.calsator.world.port263;

/** Binds a ground-height array to a surface. */
public interface PortSurfaceMark {
    /**
     * This interface enforces no length or layout for groundPlane.
     */
    void b7stadtbild$bindGround(int[] groundPlane);
}
