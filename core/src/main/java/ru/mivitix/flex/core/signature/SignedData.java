/*
 * Holds either the signed info of one document or an error, in fields that never change after
 * construction.
 */
package ru.mivitix.flex.core.signature;

/**
 * The Base64 signed info of one document in a SignInfo, or the error that kept it from being
 * built.
 */
public class SignedData {
    private String type;
    private String data;
    private String error;

    public SignedData(String type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Leaves type and data null, so a reader can tell the two outcomes apart by whether error is
     * non-null.
     */
    public SignedData(String error) {
        this.error = error;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
