package de.quavero.settlements.common.validation;

import java.util.Objects;

/**
 * One deterministic validation finding.
 *
 * @param code stable machine-readable code
 * @param severity ordinal severity
 * @param path JSON-like path to the failing value
 * @param message practical explanation
 */
public record ValidationIssue(
        String code,
        Severity severity,
        String path,
        String message
) {
    /**
     * Defaults replace a null code, path or message so the report comparator never meets null;
     * only a null severity throws.
     */
    public ValidationIssue {
        code = Objects.requireNonNullElse(code, "UNKNOWN");
        severity = Objects.requireNonNull(severity, "severity");
        path = Objects.requireNonNullElse(path, "$");
        message = Objects.requireNonNullElse(message, "");
    }
}
