/*
 * Holds one e-mail address of an organization as its own row, linked to the organization by its
 * MSP column. An address read from the ledger message is copied in by the constructor, and the
 * owner is attached afterwards through setOrganization. Jackson writes only the address, never the
 * id or the organization.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One e-mail address of an organization, built from the OrganizationEmail message of the ledger's
 * OrganizationInfo. The organization reference is the owning side of Organization.emails.
 */
@Entity
@Table(name = "organization_email")
public class OrganizationEmail {

    /**
     * The id has no getter and no JsonProperty, so it never reaches JSON.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * The join column is non-null, so setOrganization must be called before the row is flushed.
     */
    @ManyToOne
    @JoinColumn(name = "organization_msp", nullable = false)
    private Organization organization;

    @Column(name = "email")
    @JsonProperty("email")
    private String email;

    // JPA needs the no-argument constructor.
    public OrganizationEmail() {
    }

    /**
     * Copies only the address; the organization stays null until setOrganization.
     */
    public OrganizationEmail(ru.mivitix.flex.core.control.proto.OrganizationEmail email) {
        this.email = email.getEmail();
    }

    // The organization is not serialized with its e-mails.
    @JsonIgnore
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Gives the bare address, which is null for an instance built by the no-argument
        // constructor.
        return email;
    }
}
