/*
 * Checked exception for failed chaincode calls; it carries the ledger's error text, a wrapped
 * cause, or both.
 */
package ru.mivitix.flex.core.chaincode;

public class ChaincodeOperationException extends Exception {
    public ChaincodeOperationException(String message) {
        super(message);
    }
    public ChaincodeOperationException(String message, Throwable cause) {
        super(message, cause);
    }
    public ChaincodeOperationException(Throwable cause) {
        super(cause);
    }
}
