/*
 * Stand-in for the card reader maker's SDK (com.ftsafe.readerScheme), which no registry serves:
 * the error its reader calls throw.
 */
package com.ftsafe.readerScheme;

public class FTException extends Exception {
    public FTException(String message) {
        super(message);
    }
}
