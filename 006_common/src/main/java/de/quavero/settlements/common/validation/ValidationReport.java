package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.ValidationStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Immutable report returned by asset validation.
 *
 * @param reportSchemaVersion schema of this report contract
 * @param assetId validated asset identifier, or an empty string when absent
 * @param assetType requested asset type
 * @param status aggregate status, derived from the issues
 * @param issues deterministic ordered findings
 */
public record ValidationReport(
        int reportSchemaVersion,
        String assetId,
        AssetType assetType,
        ValidationStatus status,
        List<ValidationIssue> issues
) {
    /**
     * Severity sorts by enum declaration order, and the remaining keys make the order independent
     * of the order in which issues were collected.
     */
    private static final Comparator<ValidationIssue> ORDER =
            Comparator.comparing(ValidationIssue::severity)
                    .thenComparing(ValidationIssue::code)
                    .thenComparing(ValidationIssue::path)
                    .thenComparing(ValidationIssue::message);

    public ValidationReport {
        assetId = Objects.requireNonNullElse(assetId, "");
        // A null list becomes an empty list, giving status VALID.
        issues = issues == null ? List.of() : issues.stream().sorted(ORDER).toList();
        // Any status argument is discarded and always derived from the issues, which is why of()
        // passes null.
        status = deriveStatus(issues);
    }

    /** Creates a report using schema version 1. */
    public static ValidationReport of(String assetId, AssetType assetType, List<ValidationIssue> issues) {
        return new ValidationReport(1, assetId, assetType, null, issues);
    }

    public boolean valid() {
        // Reports that have warnings but no errors still count as valid.
        return status != ValidationStatus.INVALID;
    }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity() == Severity.ERROR).count();
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity() == Severity.WARNING).count();
    }

    private static ValidationStatus deriveStatus(List<ValidationIssue> issues) {
        if (issues.stream().anyMatch(issue -> issue.severity() == Severity.ERROR)) {
            return ValidationStatus.INVALID;
        }
        if (issues.stream().anyMatch(issue -> issue.severity() == Severity.WARNING)) {
            return ValidationStatus.VALID_WITH_WARNINGS;
        }
        return ValidationStatus.VALID;
    }
}
