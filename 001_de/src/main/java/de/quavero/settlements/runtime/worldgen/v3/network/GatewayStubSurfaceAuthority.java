/*
 * A long return leaves room for a sentinel below every possible int height.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

/**
 * A routing grid that can give the surface height of a gateway stub point, which may lie off the
 * grid. Long.MIN_VALUE marks a point that cannot carry a stub.
 */
interface GatewayStubSurfaceAuthority {
    long gatewayStubSurfaceY(int blockX, int blockZ);
}
