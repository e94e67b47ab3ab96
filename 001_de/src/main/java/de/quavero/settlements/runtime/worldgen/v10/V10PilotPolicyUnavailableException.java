/*
 * Thrown when V10 worldgen cannot use its pilot region policy. It holds one Reason constant and a
 * message built from the fixed diagnostic code, the reason name and a detail text.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import java.util.Objects;

/** V10 worldgen refuses to run without a valid, level-bound pilot region policy. */
public final class V10PilotPolicyUnavailableException extends IllegalStateException {
    public static final String DIAGNOSTIC_CODE = "V10_PILOT_POLICY_UNAVAILABLE";

    /** Why the policy could not be used. */
    public enum Reason {
        MISSING_POLICY,
        MALFORMED_SOURCE,
        SOURCE_REGION_MISMATCH,
        CENTER_MISMATCH,
        WRONG_GENERATOR,
        WRONG_DIMENSION,
        SEED_MISMATCH,
        SESSION_DRIFT,
        GENERATION_STALE
    }

    private final Reason reason;

    /**
     * Both arguments are required; a null throws NullPointerException while the message is being
     * built.
     */
    public V10PilotPolicyUnavailableException(Reason reason, String detail) {
        // The message always starts with the diagnostic code and the reason.
        super(DIAGNOSTIC_CODE + "/" + Objects.requireNonNull(reason, "reason") + ": "
                + Objects.requireNonNull(detail, "detail"));
        this.reason = reason;
    }
}
