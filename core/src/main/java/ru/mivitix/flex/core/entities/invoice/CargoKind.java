/*
 * Maps one row of the cargo_kind table to an entity keyed by a UUID that is never generated, and
 * Jackson writes both fields under their column names.
 */
package ru.mivitix.flex.core.entities.invoice;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A kind of cargo, kept by CargoKindRepository.
 */
@Entity
@Table(name = "cargo_kind")
public class CargoKind {

    @Id
    @Column(name = "id")
    @JsonProperty("id")
    private UUID id;

    @Column(name = "name")
    @JsonProperty("name")
    private String name;
}
