/*
 * Holds the outcome of a chaincode call: either an error text or a transaction id with the
 * payload, which is kept both as raw bytes and as UTF-8 text.
 */
package ru.mivitix.fabric.connector;

import com.google.protobuf.ByteString;

public class ChaincodeOperationResult {

    private String chaincodePayload;

    private byte[] chaincodePayloadBytes;

    /**
     * Gives an error-only result; txId and both payload forms stay null. Passing null yields a
     * result whose hasError is false.
     */
    public ChaincodeOperationResult(String error) {
        this.error = error;
    }

    /**
     * Decodes the payload once into both forms; a null ByteString throws NullPointerException
     * here.
     */
    public ChaincodeOperationResult(String txId, ByteString chaincodePayload) {
        this.txId = txId;
        this.chaincodePayloadBytes = chaincodePayload.toByteArray();
        this.chaincodePayload = chaincodePayload.toStringUtf8();
    }

    public String getChaincodePayload() {
        return chaincodePayload;
    }

    public byte[] getChaincodePayloadBytes() {
        return chaincodePayloadBytes;
    }

    private String txId;

    private String error;


    public String getTxId() {
        return txId;
    }

    public String getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

}
