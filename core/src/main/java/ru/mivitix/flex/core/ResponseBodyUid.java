/*
 * Adds a uid field to ResponseBody; the constructor always sets success with a null message and
 * takes only the uid.
 */
package ru.mivitix.flex.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * A successful ResponseBody that also carries the uid of the object the call created.
 */
public class ResponseBodyUid extends ResponseBody {

    @JsonProperty("uid")
    private final UUID uid;

    public ResponseBodyUid(UUID uid) {
        super(true, null);
        this.uid = uid;
    }
}
