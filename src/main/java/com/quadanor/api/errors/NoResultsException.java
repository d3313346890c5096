/*
 * Checked exception carrying a fixed "No Results" message for callers to catch.
 */
package com.quadanor.api.errors;

public class NoResultsException extends Exception {
    public NoResultsException() {
        super("Error: No Results");
    }
}
