/*
 * Persists and serializes one set of special terms for a distinct policy. Each row is identified
 * by a four-part key: terms key, insurance type, transport MSP and insurance MSP, with TermsPK as
 * the id class. The parties named Zunami, insurance and transport each have their own confirmation
 * flag and timestamp. The repository treats a row as actual only when all three flags are true and
 * its start date has come. The named terms sit in a string map stored in one column through
 * DistinctPolicySpecialTermsConverter. Identity in equals and hashCode rests on the four key
 * fields alone, so rows that differ only in dates, flags or map still count as equal.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.entities.partners.terms.TermsPK;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

/**
 * Jackson skips the hibernateLazyInitializer and handler properties that a Hibernate proxy
 * carries, and it ignores any unknown JSON property instead of failing on it.
 */
@Entity
@IdClass(TermsPK.class)
@Table(name = "distinct_policy_special_terms")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class DistinctPolicySpecialTerms extends BlockchainEntity {
    // First part of the composite id; for the @IdClass mapping to work, TermsPK must declare
    // fields with the same names and types as the four @Id fields here.
    @Id
    @Column(name = "key")
    @JsonProperty("key")
    private String key;

    // Stored by constant name, so renaming an InsuranceType constant leaves existing rows
    // unreadable, and the repository's native queries compare this column with a plain string.
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "insurance_type")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;

    // The JSON names of the two MSP fields differ from the Java names: transportCompanyMSP here
    // and insuranceCompanyMSP below, and clients must use those.
    @Id
    @Column(name = "transport_msp")
    @JsonProperty("transportCompanyMSP")
    private String transportMsp;

    @Id
    @Column(name = "insurance_msp")
    @JsonProperty("insuranceCompanyMSP")
    private String insuranceMsp;

    // Confirmation timestamp paired with the flag below; both are set independently through their
    // own setters, so a true flag does not by itself imply a timestamp.
    @Column(name = "confirmed_zunami_date_time")
    @JsonProperty("confirmedZunamiDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime confirmedZunamiDateTime;

    // Primitive boolean, so a JSON body without this property leaves it false; findActual requires
    // this flag and the other two to be true.
    @Column(name = "confirmed_zunami")
    @JsonProperty("confirmedZunami")
    private boolean confirmedZunami;

    @Column(name = "confirmed_insurance_date_time")
    @JsonProperty("confirmedInsuranceDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime confirmedInsuranceDateTime;

    @Column(name = "confirmed_insurance")
    @JsonProperty("confirmedInsurance")
    private boolean confirmedInsurance;

    @Column(name = "confirmed_transport_date_time")
    @JsonProperty("confirmedTransportDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime confirmedTransportDateTime;

    @Column(name = "confirmed_transport")
    @JsonProperty("confirmedTransport")
    private boolean confirmedTransport;

    // Tie-breaker in findActual: among confirmed rows with the same start date, the one with the
    // latest creation time wins.
    @Column(name = "created_date_time")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    // Date from which the terms apply; findActual picks the latest one not after the database's
    // current date, and findCandidate returns unconfirmed rows starting on or after the actual
    // row's date.
    @Column(name = "actual_start_date")
    @JsonProperty("actualStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate actualStartDate;

    // The whole map is converted to and from a single column value by
    // DistinctPolicySpecialTermsConverter; the query resolver returns its keys as the names of the
    // terms.
    @Column(name = "distinct_policy_special_terms")
    @Convert(converter = DistinctPolicySpecialTermsConverter.class)
    @JsonProperty("distinctPolicySpecialTerms")
    private Map<String, String> distinctPolicySpecialTerms;

    // No-argument constructor that JPA uses to instantiate loaded rows and Jackson uses before
    // filling fields.
    public DistinctPolicySpecialTerms() {
    }

    // Takes every persisted field in declaration order; the map reference is stored as passed, so
    // later changes to the caller's map show through this entity.
    public DistinctPolicySpecialTerms(String key, InsuranceType insuranceType, String transportMsp, String insuranceMsp,
                                      LocalDateTime confirmedZunamiDateTime, boolean confirmedZunami, LocalDateTime confirmedInsuranceDateTime,
                                      boolean confirmedInsurance, LocalDateTime confirmedTransportDateTime, boolean confirmedTransport,
                                      LocalDateTime createdDateTime, LocalDate actualStartDate, Map<String, String> distinctPolicySpecialTerms) {
        this.key = key;
        this.insuranceType = insuranceType;
        this.transportMsp = transportMsp;
        this.insuranceMsp = insuranceMsp;
        this.confirmedZunamiDateTime = confirmedZunamiDateTime;
        this.confirmedZunami = confirmedZunami;
        this.confirmedInsuranceDateTime = confirmedInsuranceDateTime;
        this.confirmedInsurance = confirmedInsurance;
        this.confirmedTransportDateTime = confirmedTransportDateTime;
        this.confirmedTransport = confirmedTransport;
        this.createdDateTime = createdDateTime;
        this.actualStartDate = actualStartDate;
        this.distinctPolicySpecialTerms = distinctPolicySpecialTerms;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public String getTransportMsp() {
        return transportMsp;
    }

    public void setTransportMsp(String transportMsp) {
        this.transportMsp = transportMsp;
    }

    public String getInsuranceMsp() {
        return insuranceMsp;
    }

    public void setInsuranceMsp(String insuranceMsp) {
        this.insuranceMsp = insuranceMsp;
    }

    public LocalDateTime getConfirmedZunamiDateTime() {
        return confirmedZunamiDateTime;
    }

    public void setConfirmedZunamiDateTime(LocalDateTime confirmedZunamiDateTime) {
        this.confirmedZunamiDateTime = confirmedZunamiDateTime;
    }

    public boolean isConfirmedZunami() {
        return confirmedZunami;
    }

    public void setConfirmedZunami(boolean confirmedZunami) {
        this.confirmedZunami = confirmedZunami;
    }

    public LocalDateTime getConfirmedInsuranceDateTime() {
        return confirmedInsuranceDateTime;
    }

    public void setConfirmedInsuranceDateTime(LocalDateTime confirmedInsuranceDateTime) {
        this.confirmedInsuranceDateTime = confirmedInsuranceDateTime;
    }

    public boolean isConfirmedInsurance() {
        return confirmedInsurance;
    }

    public void setConfirmedInsurance(boolean confirmedInsurance) {
        this.confirmedInsurance = confirmedInsurance;
    }

    public LocalDateTime getConfirmedTransportDateTime() {
        return confirmedTransportDateTime;
    }

    public void setConfirmedTransportDateTime(LocalDateTime confirmedTransportDateTime) {
        this.confirmedTransportDateTime = confirmedTransportDateTime;
    }

    public boolean isConfirmedTransport() {
        return confirmedTransport;
    }

    public void setConfirmedTransport(boolean confirmedTransport) {
        this.confirmedTransport = confirmedTransport;
    }

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(LocalDateTime createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public LocalDate getActualStartDate() {
        return actualStartDate;
    }

    public void setActualStartDate(LocalDate actualStartDate) {
        this.actualStartDate = actualStartDate;
    }

    public Map<String, String> getDistinctPolicySpecialTerms() {
        return distinctPolicySpecialTerms;
    }

    public void setDistinctPolicySpecialTerms(Map<String, String> distinctPolicySpecialTerms) {
        this.distinctPolicySpecialTerms = distinctPolicySpecialTerms;
    }

    // Requires the exact same runtime class and compares only the four id fields, so a HashSet of
    // these entities keeps one element per id.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DistinctPolicySpecialTerms that = (DistinctPolicySpecialTerms) o;

        // Null-safe comparison: two null keys count as equal, but a null and a non-null key do
        // not.
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        // Enum constants are singletons, so reference comparison is enough and also covers null.
        if (insuranceType != that.insuranceType) return false;
        if (transportMsp != null ? !transportMsp.equals(that.transportMsp) : that.transportMsp != null) return false;
        return insuranceMsp != null ? insuranceMsp.equals(that.insuranceMsp) : that.insuranceMsp == null;
    }

    // Mixes the same four fields as equals with the usual 31 multiplier, null contributing 0; all
    // four null gives 0, and a key with hash h and the rest null gives 31*31*31*h, wrapping on int
    // overflow.
    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
        result = 31 * result + (transportMsp != null ? transportMsp.hashCode() : 0);
        result = 31 * result + (insuranceMsp != null ? insuranceMsp.hashCode() : 0);
        return result;
    }

    // Includes the id fields, the three flags, their timestamps, the creation time and the start
    // date, but leaves out the terms map.
    @Override
    public String toString() {
        return "DistinctPolicySpecialTerms{" +
                "key='" + key + '\'' +
                ", insuranceType=" + insuranceType +
                ", transportMsp='" + transportMsp + '\'' +
                ", insuranceMsp='" + insuranceMsp + '\'' +
                ", confirmedZunamiDateTime=" + confirmedZunamiDateTime +
                ", confirmedZunami=" + confirmedZunami +
                ", confirmedInsuranceDateTime=" + confirmedInsuranceDateTime +
                ", confirmedInsurance=" + confirmedInsurance +
                ", confirmedTransportDateTime=" + confirmedTransportDateTime +
                ", confirmedTransport=" + confirmedTransport +
                ", createdDateTime=" + createdDateTime +
                ", actualStartDate=" + actualStartDate +
                '}';
    }
}
