/*
 * An immutable value for the city side of a gateway. Its compact constructor requires the ids and
 * exit and checks the width and the plan root's format. The coordinates are not checked.
 */
package com.ixnovik.cities.city.gateway;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Version 1 of the city side of a road gateway: where the city hands over to the road (the
 * centre of the threshold at blockX, surfaceY, blockZ), how wide the opening is, the direction the
 * road leaves the city in, and the root of the city plan that promised it.
 */
public record CityRoadGatewayContractV1(
        String cityId,
        String gatewayId,
        int blockX,
        int surfaceY,
        int blockZ,
        int widthBlocks,
        Exit exit,
        String planRootSha256
) {
    /**
     * Matches exactly 64 lowercase hex characters, so uppercase digests fail.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /** The compass side of the city the road leaves from. */
    public enum Exit {
        NORTH, EAST, SOUTH, WEST
    }

    public CityRoadGatewayContractV1 {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(gatewayId, "gatewayId");
        Objects.requireNonNull(exit, "exit");
        // The accepted width is 1 to 32 inclusive, so 0 and 33 both throw.
        if (widthBlocks < 1 || widthBlocks > 32) {
            throw new IllegalArgumentException("GATEWAY_WIDTH_OUT_OF_RANGE");
        }
        // A null root is reported with the same message as a malformed one.
        if (planRootSha256 == null || !SHA256.matcher(planRootSha256).matches()) {
            throw new IllegalArgumentException("GATEWAY_PLAN_ROOT_NOT_SHA256");
        }
    }

    /** Whether this contract is the one for the named gateway of the named city. */
    public boolean isFor(String city, String gateway) {
        // Compares with equals on the stored ids, so a null argument gives false rather than
        // throwing.
        return cityId.equals(city) && gatewayId.equals(gateway);
    }
}
