/*
 * Checked exception raised for an invalid user session, with a fixed message.
 */
package com.quadanor.api.errors;

public class InvalidSessionException extends Exception {
    public InvalidSessionException() {
        super("Error: User session invalid");
    }
}
