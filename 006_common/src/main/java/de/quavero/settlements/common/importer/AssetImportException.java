/*
 * Checked IOException raised when an asset bundle or its install targets are rejected. It can
 * carry the validation report that caused the failure, so callers can show the individual
 * problems.
 */
package de.quavero.settlements.common.importer;

import de.quavero.settlements.common.validation.ValidationReport;

import java.io.IOException;

public final class AssetImportException extends IOException {
    /**
     * Null unless the exception was built with the report constructor, so callers must check it
     * before use.
     */
    private final ValidationReport validationReport;

    public AssetImportException(String message) { this(message, null, null); }
    public AssetImportException(String message, Throwable cause) { this(message, cause, null); }
    public AssetImportException(String message, ValidationReport validationReport) { this(message, null, validationReport); }
    private AssetImportException(String message, Throwable cause, ValidationReport validationReport) {
        super(message, cause);
        this.validationReport = validationReport;
    }

    public ValidationReport validationReport() { return validationReport; }
}
