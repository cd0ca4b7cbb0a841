/*
 * Persists, in insurance_tariff_confirmation, whether the insurance organization named by
 * insuranceMsp has confirmed a Tariff, and when. The link to Tariff uses a three-column composite
 * key. The JSON form exposes only insuranceMsp, confirmedDateTime and confirmed.
 * InsuranceConfirmationResolver adds the company name for GraphQL.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "insurance_tariff_confirmation")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class InsuranceConfirmation {
    // The id is generated on persist, so it reads 0 on a new, unsaved instance.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    // All three join columns are non-null, so a confirmation cannot be saved without a tariff.
    // They must match Tariff's KEY, TRANSPORT_MSP and INSURANCE_TYPE columns.
    @ManyToOne
    @JoinColumns({
            @JoinColumn(name = "TARIFFS_KEY", referencedColumnName = "KEY", nullable = false),
            @JoinColumn(name = "TARIFFS_TRANSPORT_MSP", referencedColumnName = "TRANSPORT_MSP", nullable = false),
            @JoinColumn(name = "TARIFFS_INSURANCE_TYPE", referencedColumnName = "INSURANCE_TYPE", nullable = false)
    })
    private Tariff tariff;

    @Column(name = "INSURANCE_MSP")
    @JsonProperty("insuranceMsp")
    private String insuranceMsp;

    @Column(name = "CONFIRMED_DATE_TIME")
    @JsonProperty("confirmedDateTime")
    private LocalDateTime confirmedDateTime;

    @Column(name = "CONFIRMED")
    @JsonProperty("confirmed")
    private boolean confirmed;

    @JsonIgnore
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Kept out of JSON so the tariff is not serialized along with each confirmation.
    @JsonIgnore
    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    public String getInsuranceMsp() {
        return insuranceMsp;
    }

    public void setInsuranceMsp(String insuranceMsp) {
        this.insuranceMsp = insuranceMsp;
    }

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

    // Prints only the tariff key instead of the whole tariff, which keeps the output short, and
    // prints null when no tariff is set.
    @Override
    public String toString() {
        return "InsuranceConfirmation{" +
                "id=" + id +
                ", tariff=" + (tariff == null ? null : tariff.getKey().toString()) +
                ", insuranceMsp=" + insuranceMsp +
                ", confirmedDateTime=" + confirmedDateTime +
                ", confirmed=" + confirmed +
                '}';
    }
}
