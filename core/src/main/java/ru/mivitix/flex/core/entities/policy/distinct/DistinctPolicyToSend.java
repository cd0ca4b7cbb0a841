/*
 * JPA entity for the DISTINCT_POLICIES_TO_SEND table, with one row per invoice UID and insurance
 * type pair, plus the invoice number. The pair forms a composite key declared through IdClass, and
 * each key column has its own index. The nested key class supplies the equality and hashing JPA
 * needs to identify rows.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Index;
import javax.persistence.Table;

import ru.mivitix.flex.core.enums.InsuranceType;

/**
 * JsonIgnoreProperties drops the hibernateLazyInitializer and handler properties that Hibernate
 * proxies add, and ignores unknown JSON fields when reading.
 */
@Entity
@IdClass(DistinctPolicyToSend.DistinctPolicyToSendPK.class)
@Table(name = "DISTINCT_POLICIES_TO_SEND",
    indexes = {@Index(name = "invoice_uid_index", columnList = "invoice_uid"),
    @Index(name = "insurance_type_index", columnList = "insurance_type")})
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class DistinctPolicyToSend {
    @Id
    @Column(name = "INVOICE_UID")
    @JsonProperty("invoiceUid")
    private UUID invoiceUid;
    @Column(name = "INVOICE_NUMBER")
    @JsonProperty("invoiceNumber")
    private String invoiceNumber;
    // Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable,
    // while reordering constants does not.
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "INSURANCE_TYPE")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;

    // JPA and Jackson need this no-argument constructor to create instances.
    public DistinctPolicyToSend() {
    }

    public DistinctPolicyToSend(UUID invoiceUid, String invoiceNumber, InsuranceType insuranceType) {
        this.invoiceUid = invoiceUid;
        this.invoiceNumber = invoiceNumber;
        this.insuranceType = insuranceType;
    }

    public UUID getInvoiceUid() {
        return invoiceUid;
    }

    public void setInvoiceUid(UUID invoiceUid) {
        this.invoiceUid = invoiceUid;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    // Its field names and types must match the two @Id fields for IdClass to work. It must be
    // Serializable and define equals and hashCode by value.
    public static class DistinctPolicyToSendPK implements Serializable {
        protected UUID invoiceUid;
        protected InsuranceType insuranceType;

        public DistinctPolicyToSendPK() {
        }

        public DistinctPolicyToSendPK(UUID invoiceUid, InsuranceType it) {
            this.insuranceType = it;
            this.invoiceUid = invoiceUid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DistinctPolicyToSendPK that = (DistinctPolicyToSendPK) o;

            // A null-safe comparison, so two keys that both have a null UID count as equal.
            if (invoiceUid != null ? !invoiceUid.equals(that.invoiceUid) : that.invoiceUid != null) return false;
            return insuranceType == that.insuranceType;
        }

        @Override
        public int hashCode() {
            // Null fields contribute 0, so this stays consistent with equals.
            int result = invoiceUid != null ? invoiceUid.hashCode() : 0;
            result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Renders as the UID, an underscore and the enum name. A key with both fields null
            // gives "null_null".
            return invoiceUid + "_" + insuranceType;
        }
    }
}
