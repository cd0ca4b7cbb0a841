/*
 * A checked exception that carries only a cause, whose toString becomes the message, so callers
 * must catch or declare it.
 */
package ru.mivitix.flex.core.signature;

/**
 * Wraps any failure while building signed info or signing a document.
 */
public class SignatureException extends Exception {

    public SignatureException(Throwable cause) {
        super(cause);
    }
}
