/*
 * Checked failure raised when a most-used entry cannot be turned into tile data, optionally
 * wrapping a cause.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

public class TileConversionException extends Exception {

    public TileConversionException(String message) {
        super(message);
    }

    public TileConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
