/*
 * Holds one signature value as two mutable strings, type and value. GraphQL fills them through the
 * no-argument constructor and setters, and code builds them with the two-argument constructor.
 */
package ru.mivitix.flex.core.signature;

/**
 * One signature value from the client, for the document part or type named by type. Also a
 * GraphQL input, so it keeps a no-argument constructor and setters.
 */
public class SignatureValue {
    private String type;
    private String value;

    public SignatureValue() {
    }

    public SignatureValue(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
