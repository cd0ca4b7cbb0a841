/*
 * Holds one city as Jackson reads it from the insurance chaincode's JSON: its uid, name and KLADR
 * code, with unknown fields ignored. It offers only toString and has no getters.
 */
package ru.mivitix.flex.core.entities.city;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * A city point put into the insurance chaincode: the city uid, name and KLADR code that invoices
 * carry as their departure and arrival city.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class City {

    @JsonProperty("uid")
    private UUID uid;

    @JsonProperty("name")
    private String name;

    @JsonProperty("kladr")
    private String kladr;

    @Override
    public String toString() {
        return "City{" +
                "uid=" + uid +
                ", name='" + name + '\'' +
                ", kladr='" + kladr + '\'' +
                '}';
    }
}
