/*
 * Carries the name of the user a request is for, fixed at construction, and Jackson writes it as
 * name.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user a request is made for, named by the X-User header.
 */
public class User {

    @JsonProperty("name")
    private final String name;

    public User(String name) {
        this.name = name;
    }
}
