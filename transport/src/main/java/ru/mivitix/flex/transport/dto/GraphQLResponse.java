/*
 * Immutable pair, set once in the constructor and read through its two getters; nothing changes it
 * afterwards.
 */
package ru.mivitix.flex.transport.dto;

/**
 * Result of a GraphQL mutation: an HTTP-like status code and a message.
 */
public class GraphQLResponse {
    private final int code;
    private final String message;

    public GraphQLResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
