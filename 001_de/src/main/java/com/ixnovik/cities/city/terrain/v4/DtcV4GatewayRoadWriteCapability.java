/*
 * A token handed to the road network for one capital gateway. It holds the gateway requirement,
 * the plan root it was issued under and a revalidation callback. Only create builds one, rejecting
 * nulls and passing the root through MandatoryCapitalRegionsV4.requireSha256.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Objects;

/**
 * Permission for the road network to write the road into one capital gateway. It names the
 * gateway requirement and the regional plan root it was issued under, and is checked against the
 * bound plan again before every use.
 */
public final class DtcV4GatewayRoadWriteCapability {
    private final MandatoryCapitalRegionsV4.GatewayRequirement requirement;
    private final String planRootSha256;
    /**
     * Supplied by the issuer and run on every requireCurrent call.
     */
    private final Runnable revalidation;

    private DtcV4GatewayRoadWriteCapability(
        MandatoryCapitalRegionsV4.GatewayRequirement requirement,
        String planRootSha256,
        Runnable revalidation
    ) {
        this.requirement = requirement;
        this.planRootSha256 = planRootSha256;
        this.revalidation = revalidation;
    }

    public static DtcV4GatewayRoadWriteCapability create(
        MandatoryCapitalRegionsV4.GatewayRequirement requirement,
        String planRootSha256,
        Runnable revalidation
    ) {
        return new DtcV4GatewayRoadWriteCapability(
            Objects.requireNonNull(requirement, "gateway requirement"),
            MandatoryCapitalRegionsV4.requireSha256(planRootSha256, "plan root"),
            Objects.requireNonNull(revalidation, "revalidation")
        );
    }

    public MandatoryCapitalRegionsV4.GatewayRequirement requirement() {
        return requirement;
    }

    public String planRootSha256() {
        return planRootSha256;
    }

    /** Throws IllegalStateException once the capability no longer matches the bound plan. */
    public void requireCurrent() {
        // This class compares nothing itself; whether the capability is still current is decided
        // entirely by the callback given to create.
        revalidation.run();
    }
}
