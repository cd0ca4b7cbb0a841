/*
 * Persists, in SCORING_RATIO, a multiplier tied to one Tariff for a band of insurance-chance
 * values bounded by insuranceChanceFrom and insuranceChanceTo. The tariff link is the same
 * three-column composite key that InsuranceConfirmation uses. The JSON form shows only the band
 * bounds and the ratio.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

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
@Table(name = "SCORING_RATIO")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class ScoringRatio {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    // The three non-null join columns must match Tariff's KEY, TRANSPORT_MSP and INSURANCE_TYPE,
    // so a ratio cannot be saved without its tariff.
    @ManyToOne
    @JoinColumns({
            @JoinColumn(name = "TARIFFS_KEY", referencedColumnName = "KEY", nullable = false),
            @JoinColumn(name = "TARIFFS_TRANSPORT_MSP", referencedColumnName = "TRANSPORT_MSP", nullable = false),
            @JoinColumn(name = "TARIFFS_INSURANCE_TYPE", referencedColumnName = "INSURANCE_TYPE", nullable = false)
    })
    private Tariff tariff;

    // The bounds are stored as given by the setters. Nothing in this class requires from to be at
    // most to, or keeps bands of the same tariff from overlapping.
    @Column(name = "INSURANCE_CHANCE_FROM")
    @JsonProperty("insuranceChanceFrom")
    private double insuranceChanceFrom;

    @Column(name = "INSURANCE_CHANCE_TO")
    @JsonProperty("insuranceChanceTo")
    private double insuranceChanceTo;

    @Column(name = "RATIO")
    @JsonProperty("ratio")
    private double ratio;

    @JsonIgnore
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Hidden from JSON so that serializing a ratio does not pull in its tariff.
    @JsonIgnore
    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    public double getInsuranceChanceFrom() {
        return insuranceChanceFrom;
    }

    public void setInsuranceChanceFrom(double insuranceChanceFrom) {
        this.insuranceChanceFrom = insuranceChanceFrom;
    }

    public double getInsuranceChanceTo() {
        return insuranceChanceTo;
    }

    public void setInsuranceChanceTo(double insuranceChanceTo) {
        this.insuranceChanceTo = insuranceChanceTo;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    // Shows the tariff only by its key, with null when unset, so logging a ratio does not print
    // the whole tariff.
    @Override
    public String toString() {
        return "ScoringRatio{" +
                "id=" + id +
                ", tariff=" + (tariff == null ? null : tariff.getKey().toString()) +
                ", insuranceChanceFrom=" + insuranceChanceFrom +
                ", insuranceChanceTo=" + insuranceChanceTo +
                ", ratio=" + ratio +
                '}';
    }
}
