/*
 * Maps one distinct policy per invoice and insurance type to the distinct_policy table and to
 * JSON. The two @Id fields together form the primary key. The nested DistinctPolicyPK mirrors that
 * key: repositories use it as the ID type, and DistinctPolicyBlockWriter builds it from ledger key
 * parts. Dates pass through the project's LocalDate and LocalDateTime converters, and both
 * signatures are stored through the FileSignature Hibernate type. JSON output omits null fields,
 * and unknown properties are ignored on read.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.signature.FileSignature;

/**
 * The index on invoice_date backs queries by invoice date. hibernateLazyInitializer and handler
 * are ignored so that Hibernate proxies serialize without their proxy internals.
 */
@Entity
@IdClass(DistinctPolicy.DistinctPolicyPK.class)
@Table(name = "distinct_policy", indexes = @Index(name = "distinct_policy_invoice_date_desc_index", columnList = "invoice_date"))
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DistinctPolicy extends BlockchainEntity {

    // First half of the composite key. @IdClass requires its name and type to match
    // DistinctPolicyPK.invoiceUID exactly.
    @Id
    @Column(name = "invoice_uid")
    @JsonProperty("invoiceUID")
    private UUID invoiceUID;

    // Second half of the key, stored by constant name. Renaming an InsuranceType constant orphans
    // existing rows, while reordering the constants does not affect them.
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "insurance_type")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;

    @Column(name = "invoice_number")
    @JsonProperty("invoiceNumber")
    private String invoiceNumber;

    // Indexed column. Its JSON text form is produced and parsed only by the LocalDate converters,
    // so any format change belongs there.
    @Column(name = "invoice_date")
    @JsonProperty("invoiceDate")
    @JsonSerialize(converter=LocalDateSerializer.class)
    @JsonDeserialize(converter=LocalDateDeserializer.class)
    private LocalDate invoiceDate;

    @Column(name = "requested_date_time")
    @JsonProperty("requestedDateTime")
    @JsonSerialize(converter= LocalDateTimeSerializer.class)
    @JsonDeserialize(converter=LocalDateTimeDeserializer.class)
    private LocalDateTime requestedDateTime;

    @Column(name = "policy_created_date_time")
    @JsonProperty("policyCreatedDateTime")
    @JsonSerialize(converter= LocalDateTimeSerializer.class)
    @JsonDeserialize(converter=LocalDateTimeDeserializer.class)
    private LocalDateTime policyCreatedDateTime;

    // Ledger JSON may carry this value inside a signatures object rather than as a top-level
    // property; the block writer copies it in from there.
    @Column(name = "transport_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("transportSignature")
    private FileSignature transportSignature;

    @Column(name = "insurance_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("insuranceSignature")
    private FileSignature insuranceSignature;

    @Column(name = "special_terms_key")
    @JsonProperty("specialTermsKey")
    private String specialTermsKey;

    @Column(name = "key")
    @JsonProperty("key")
    private String key;


    public UUID getInvoiceUID() {
        return invoiceUID;
    }

    public void setInvoiceUID(UUID invoiceUID) {
        this.invoiceUID = invoiceUID;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public LocalDate getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(LocalDate invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public LocalDateTime getRequestedDateTime() {
        return requestedDateTime;
    }

    public void setRequestedDateTime(LocalDateTime requestedDateTime) {
        this.requestedDateTime = requestedDateTime;
    }

    public LocalDateTime getPolicyCreatedDateTime() {
        return policyCreatedDateTime;
    }

    public void setPolicyCreatedDateTime(LocalDateTime policyCreatedDateTime) {
        this.policyCreatedDateTime = policyCreatedDateTime;
    }

    public FileSignature getTransportSignature() {
        return transportSignature;
    }

    public void setTransportSignature(FileSignature transportSignature) {
        this.transportSignature = transportSignature;
    }

    public FileSignature getInsuranceSignature() {
        return insuranceSignature;
    }

    public void setInsuranceSignature(FileSignature insuranceSignature) {
        this.insuranceSignature = insuranceSignature;
    }

    public String getSpecialTermsKey() {
        return specialTermsKey;
    }

    public void setSpecialTermsKey(String specialTermsKey) {
        this.specialTermsKey = specialTermsKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // Identifier class required by @IdClass: it is Serializable, has a public no-arg constructor,
    // and defines equals and hashCode over both key fields. The two-argument constructor takes the
    // UUID first and the type second.
    public static class DistinctPolicyPK implements Serializable {
        protected UUID invoiceUID;
        protected InsuranceType insuranceType;

        public DistinctPolicyPK() {
        }

        public DistinctPolicyPK(UUID invoiceUID, InsuranceType it) {
            this.insuranceType = it;
            this.invoiceUID = invoiceUID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DistinctPolicyPK that = (DistinctPolicyPK) o;

            // Null-safe UUID comparison, so two keys with null UUIDs compare equal. The enum is
            // compared by reference, which is exact for enum constants.
            if (invoiceUID != null ? !invoiceUID.equals(that.invoiceUID) : that.invoiceUID != null) return false;
            return insuranceType == that.insuranceType;

        }

        @Override
        public int hashCode() {
            // Combines both parts with the usual 31 multiplier, and a null part contributes 0, so
            // a key with both parts null hashes to 0. Enum hash codes are identity-based, so the
            // value is stable only within one JVM run.
            int result = invoiceUID != null ? invoiceUID.hashCode() : 0;
            result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Renders the UUID, an underscore and the enum name, for example a UUID followed by _
            // and the constant; null parts print as null.
            return invoiceUID + "_" + insuranceType;
        }
    }
}
