/*
 * Package-private issue accumulator used by the validators in this package. issues() returns an
 * unmodifiable snapshot, so callers holding it are not affected by later additions.
 */
package de.quavero.settlements.common.validation;

import java.util.ArrayList;
import java.util.List;

/** Mutable internal collector; public callers receive immutable reports. */
final class ValidationCollector {
    private final List<ValidationIssue> issues = new ArrayList<>();

    void error(String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.ERROR, path, message));
    }

    void warning(String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.WARNING, path, message));
    }

    void info(String code, String path, String message) {
        issues.add(new ValidationIssue(code, Severity.INFO, path, message));
    }

    List<ValidationIssue> issues() {
        // List.copyOf makes an unmodifiable copy, so later error, warning or info calls do not
        // change a list already handed out.
        return List.copyOf(issues);
    }
}
