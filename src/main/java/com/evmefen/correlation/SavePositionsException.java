/*
 * Checked exception that savePositions throws when its correlations span several left objects or
 * changed since loading.
 */
package com.evmefen.correlation;

public class SavePositionsException extends Exception {
    public SavePositionsException(String message) {
        super(message);
    }
}
