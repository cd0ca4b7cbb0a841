/*
 * Maps one row of the invoice_correction table to a JPA entity that Jackson can also read from and
 * write to JSON. Each field carries both a column name and a JSON property name, so
 * InvoiceCorrectionDataWriter can parse stored JSON straight into this type, and the repository
 * can then persist it without a separate mapping step. The two date fields go through the
 * project's own LocalDate and LocalDateTime converters rather than Jackson's default handling.
 */
package ru.mivitix.flex.core.entities.invoice.correction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

@Entity
@Table(name = "invoice_correction")
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceCorrection extends BlockchainEntity {

    /**
     * Primary key, and nothing here generates it, so a value has to be set, from JSON or through
     * setId, before the entity is saved.
     */
    @Id
    @JsonProperty("id")
    @Column(name = "id")
    private UUID id;

    @JsonProperty("invoiceUID")
    @Column(name = "invoice_uid")
    private UUID invoiceUID;

    /**
     * Converted in both directions by the project's LocalDate converters, so the JSON form of this
     * date is whatever those converters produce and accept.
     */
    @JsonProperty("invoiceDate")
    @Column(name = "invoice_date")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate invoiceDate;

    @JsonProperty("invoiceNumber")
    @Column(name = "invoice_number")
    private String invoiceNumber;

    /**
     * A boxed Boolean, so a missing JSON value leaves it null rather than false; its accessors are
     * getDeleted and setDeleted, not named after the field.
     */
    @JsonProperty("isDeleted")
    @Column(name = "is_deleted")
    private Boolean isDeleted;

    @JsonProperty("modificationDateTime")
    @Column(name = "modification_date_time")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime modificationDateTime;

    @JsonProperty("modificationTX")
    @Column(name = "modification_tx")
    private String modificationTX;

    @JsonProperty("oldPolicyNumber")
    @Column(name = "old_policy_number")
    private String oldPolicyNumber;

    @JsonProperty("oldPolicyUID")
    @Column(name = "old_policy_uid")
    private UUID oldPolicyUID;

    /**
     * The value that findByCorrectionPolicyUID filters on, and so the key that the GraphQL
     * correctionsByPolicy query uses to look records up.
     */
    @JsonProperty("correctionPolicyUID")
    @Column(name = "correction_policy_uid")
    private UUID correctionPolicyUID;

    @JsonProperty("insuranceType")
    @Column(name = "insurance_type")
    private String insuranceType;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getInvoiceUID() {
        return invoiceUID;
    }

    public void setInvoiceUID(UUID invoiceUID) {
        this.invoiceUID = invoiceUID;
    }

    public LocalDate getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(LocalDate invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }

    public void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public LocalDateTime getModificationDateTime() {
        return modificationDateTime;
    }

    public void setModificationDateTime(LocalDateTime modificationDateTime) {
        this.modificationDateTime = modificationDateTime;
    }

    public String getModificationTX() {
        return modificationTX;
    }

    public void setModificationTX(String modificationTX) {
        this.modificationTX = modificationTX;
    }

    public String getOldPolicyNumber() {
        return oldPolicyNumber;
    }

    public void setOldPolicyNumber(String oldPolicyNumber) {
        this.oldPolicyNumber = oldPolicyNumber;
    }

    public UUID getOldPolicyUID() {
        return oldPolicyUID;
    }

    public void setOldPolicyUID(UUID oldPolicyUID) {
        this.oldPolicyUID = oldPolicyUID;
    }

    public UUID getCorrectionPolicyUID() {
        return correctionPolicyUID;
    }

    public void setCorrectionPolicyUID(UUID correctionPolicyUID) {
        this.correctionPolicyUID = correctionPolicyUID;
    }

    public String getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(String insuranceType) {
        this.insuranceType = insuranceType;
    }

    /**
     * String fields are wrapped in single quotes and other fields are printed bare, so a null
     * string shows as 'null' and a null UUID as null; InvoiceCorrectionDataWriter logs this text
     * for every record it parses.
     */
    @Override
    public String toString() {
        return "InvoiceCorrection{" +
                "id=" + id +
                ", invoiceUID=" + invoiceUID +
                ", invoiceDate=" + invoiceDate +
                ", invoiceNumber='" + invoiceNumber + '\'' +
                ", isDeleted=" + isDeleted +
                ", modificationDateTime=" + modificationDateTime +
                ", modificationTX='" + modificationTX + '\'' +
                ", oldPolicyNumber='" + oldPolicyNumber + '\'' +
                ", oldPolicyUID=" + oldPolicyUID +
                ", correctionPolicyUID=" + correctionPolicyUID +
                ", insuranceType='" + insuranceType + '\'' +
                '}';
    }
}
