package de.quavero.settlements.runtime.worldgen.v10;

import java.util.Objects;

/** V10 worldgen is session-bound; live reloads of its resources are rejected. */
public final class V10LiveReloadRejectedException extends IllegalStateException {
    public static final String DIAGNOSTIC_CODE = "V10_LIVE_RELOAD_REQUIRES_RESTART";

    /** Distinguishes an expected live-reload refusal from an invariant failure in an already accepted session. */
    public enum Reason {
        LIVE_RELOAD_REQUIRES_RESTART,
        SESSION_DRIFT
    }

    private final Reason reason;

    private V10LiveReloadRejectedException(Reason reason, String detail) {
        // The message always starts with the diagnostic code. A null detail throws
        // NullPointerException before the exception is built.
        super(DIAGNOSTIC_CODE + ": " + Objects.requireNonNull(detail, "detail"));
        this.reason = Objects.requireNonNull(reason, "reason");
    }

    public static V10LiveReloadRejectedException restartRequired() {
        return new V10LiveReloadRejectedException(
                Reason.LIVE_RELOAD_REQUIRES_RESTART,
                "V10 worldgen is session-bound; restart the world or server to apply server resources");
    }

    /** Reports that the session identity drifted and new V10 chunks are disabled. */
    public static V10LiveReloadRejectedException sessionDrift(String detail) {
        return new V10LiveReloadRejectedException(
                Reason.SESSION_DRIFT,
                "V10 session identity drifted and new V10 chunks are disabled: "
                        + Objects.requireNonNull(detail, "drift detail"));
    }

    /**
     * Both reasons return the same code, so callers that need to tell a restart requirement from a
     * session drift must use reason().
     */
    public String code() {
        return DIAGNOSTIC_CODE;
    }

    /** Expresses whether this is a restart requirement or a session drift. */
    public Reason reason() {
        return reason;
    }
}
