/*
 * Plain JSON carrier for one confirmation flag and the time it was set. It serves as the per-entry
 * value when insurance confirmations are written as a map.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

/**
 * Ignores the Hibernate proxy properties hibernateLazyInitializer and handler, plus any other
 * unknown JSON property, so extra fields do not fail deserialization.
 */
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class Confirmation {

    public Confirmation() {
    }

    public Confirmation(LocalDateTime confirmedDateTime, boolean confirmed) {
        this.confirmedDateTime = confirmedDateTime;
        this.confirmed = confirmed;
    }

    // The field is read through LocalDateTimeDeserializer, which takes seconds since the epoch and
    // maps 0 to null.
    @JsonProperty(value = "confirmedDateTime")
    @JsonSerialize(converter= LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime confirmedDateTime;

    // The field is a primitive, so when the property is absent from the JSON it stays false.
    @JsonProperty("confirmed")
    private boolean confirmed;

    public LocalDateTime getConfirmedDateTime() {
        return confirmedDateTime;
    }

    public void setConfirmedDateTime(LocalDateTime confirmedDateTime) {
        this.confirmedDateTime = confirmedDateTime;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
