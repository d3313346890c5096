/*
 * Checked exception thrown when shared storage is unmounted or a folder cannot be created.
 */
package com.quadanor.api;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
