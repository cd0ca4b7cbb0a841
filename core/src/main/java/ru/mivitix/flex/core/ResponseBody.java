/*
 * Jackson serializes the success flag and the message of a REST answer through their JsonProperty
 * fields, so no getters are needed.
 */
package ru.mivitix.flex.core;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of a REST answer: whether the call succeeded and, mostly on failure, why.
 */
public class ResponseBody {

    @JsonProperty("success")
    private final boolean success;

    @JsonProperty("message")
    private final String message;

    public ResponseBody(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
