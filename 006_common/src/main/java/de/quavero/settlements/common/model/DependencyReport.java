/*
 * Records the result of comparing declared dependencies with available ones. It normalizes the
 * three name lists and derives a status when none is supplied.
 */
package de.quavero.settlements.common.model;

import java.util.List;

/** Dependency check result; the status defaults from the missing dependencies. */
public record DependencyReport(int reportSchemaVersion, List<String> declaredDependencies,
        List<String> availableDependencies, List<String> missingDependencies, ValidationStatus status) {
    public DependencyReport {
        declaredDependencies = ModelSupport.sortedStrings(declaredDependencies);
        availableDependencies = ModelSupport.sortedStrings(availableDependencies);
        missingDependencies = ModelSupport.sortedStrings(missingDependencies);
        // A null status becomes VALID when the normalized missing list is empty and INVALID
        // otherwise; an explicit status is kept even if it disagrees with that list.
        status = status == null
                ? missingDependencies.isEmpty() ? ValidationStatus.VALID : ValidationStatus.INVALID
                : status;
    }
}
