/*
 * Maps a region row whose only column is its KLADR code, used both as the primary key and as the
 * JSON value kladr.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A region named by its KLADR code, e.g. one of a tariff's dangerous regions. The code is the
 * key, so tariffs naming the same code share one row.
 */
@Entity
@Table(name = "REGION")
public class Region {

    /**
     * No generator is declared, so the key always comes from the constructor and the same code
     * always maps to the same row.
     */
    @Id
    @Column(name = "KLADR")
    @JsonProperty("kladr")
    private String kladr;

    // JPA needs the no-argument constructor.
    public Region() {
    }

    public Region(String kladr) {
        this.kladr = kladr;
    }

    public String getKladr() {
        return kladr;
    }
}
