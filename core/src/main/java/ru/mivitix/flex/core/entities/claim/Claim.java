/*
 * Maps one insurance claim to the CLAIMS table and to JSON, with an index on the DATE column. Each
 * persisted field carries both a column name and a JSON property name, so renaming one side
 * changes only that mapping. The key is the UUID uid, exposed in JSON as "id". Many string fields
 * pass through StringLengthValidator when read from JSON, dates and timestamps go through the
 * project's converter pairs, and enums are stored by constant name. The link to a Bill exists only
 * in the database and is kept out of JSON.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.entities.payment.Bill;
import ru.mivitix.flex.core.enums.ClaimStatus;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.json.serialization.StringLengthValidator;

@Entity
@Table(name = "CLAIMS",
        indexes = {
                @Index(name = "DATE_INDEX", columnList = "DATE"),
        })
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class Claim extends BlockchainEntity {

    // Primary key. Because @Id sits on a field, JPA reads and writes every column through the
    // fields, not through the setters below.
    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    // Checked by StringLengthValidator only on JSON input. Values set through the setter or loaded
    // from the database bypass that converter.
    @Column(name = "NUMBER")
    @JsonProperty("number")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String number;

    // Covered by DATE_INDEX. Jackson uses the project converters for this LocalDate in both
    // directions, so the JSON date format is set there.
    @JsonProperty("date")
    @Column(name = "DATE")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate date;

    // Company names and MSP identifiers are plain strings, not relations to other entities.
    @Column(name = "TRANSPORT_COMPANY_NAME")
    @JsonProperty("transportCompanyName")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String transportCompanyName;

    @Column(name = "TRANSPORT_COMPANY_MSP")
    @JsonProperty("transportCompanyMSP")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String transportCompanyMSP;

    @Column(name = "INSURANCE_COMPANY_NAME")
    @JsonProperty("insuranceCompanyName")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String insuranceCompanyName;

    @Column(name = "INSURANCE_COMPANY_MSP")
    @JsonProperty("insuranceCompanyMSP")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String insuranceCompanyMSP;

    @Column(name = "APPLICANT")
    @JsonProperty("applicant")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String applicant;

    // A plain column, not a foreign key: the invoice is referenced only by UUID, number and date,
    // with no mapped relation.
    @Column(name = "INVOICE_UID")
    @JsonProperty("invoiceUID")
    private UUID invoiceUID;

    @Column(name = "INVOICE_NUMBER")
    @JsonProperty("invoiceNumber")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String invoiceNumber;

    @Column(name = "INVOICE_DATE")
    @JsonProperty("invoiceDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate invoiceDate;

    // Stored by constant name, so renaming an InsuranceType constant stops rows that hold the old
    // name from mapping.
    @Enumerated(EnumType.STRING)
    @Column(name = "INSURANCE_TYPE")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;

    @Column(name = "INSURANCE_POLICY_NUMBER")
    @JsonProperty("insurancePolicyNumber")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String insurancePolicyNumber;

    @Column(name = "INSURANCE_POLICY_UID")
    @JsonProperty("insurancePolicyUID")
    private UUID insurancePolicyUID;

    // Declared as a TEXT column and, unlike the neighbouring strings, not run through
    // StringLengthValidator on JSON input.
    @Column(name = "TEXT", columnDefinition="TEXT")
    @JsonProperty("text")
    private String text;

    // Boxed Long, so a missing sum stays null instead of 0.
    @Column(name = "REQUESTED_SUM")
    @JsonProperty("requestedSum")
    private Long requestedSum;

    @Column(name = "PAID_SUM")
    @JsonProperty("paidSum")
    private Long paidSum;

    @Column(name = "PAID_DATE")
    @JsonProperty("paidDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate paidDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "CLAIM_STATUS")
    @JsonProperty("status")
    private ClaimStatus status;

    // Timestamps use the project's LocalDateTime converters; nothing in this class fills them
    // automatically.
    @Column(name = "STATUS_CHANGED_DATE_TIME")
    @JsonProperty("statusChangedDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime statusChangedDateTime;

    @Column(name = "CREATED_DATE_TIME")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    @Column(name = "UPDATED_DATE_TIME")
    @JsonProperty("updatedDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime updatedDateTime;

    // Owning side of a many-to-one link through the nullable BILL_ID column. JPA loads a
    // many-to-one eagerly by default, and @JsonIgnore keeps the Bill out of JSON in both
    // directions.
    @ManyToOne
    @JoinColumn(name = "BILL_ID", nullable = true, updatable = true, insertable = true)
    @JsonIgnore
    private Bill bill;

    // Separate from number; both are free strings checked by the same validator.
    @Column(name = "CLAIM_NUMBER")
    @JsonProperty("claimNumber")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String claimNumber;

    @Column(name = "CONTACT")
    @JsonProperty("contact")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String contact;

    // Boxed, so an absent flag stays distinct from false.
    @Column(name = "VIP_STATUS")
    @JsonProperty("vipStatus")
    private Boolean vipStatus;

    // The only constructor. JPA and Jackson both need it, and every field is then filled through
    // setters or field access.
    public Claim() {
    }

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getTransportCompanyName() {
        return transportCompanyName;
    }

    public void setTransportCompanyName(String transportCompanyName) {
        this.transportCompanyName = transportCompanyName;
    }

    public String getTransportCompanyMSP() {
        return transportCompanyMSP;
    }

    public void setTransportCompanyMSP(String transportCompanyMSP) {
        this.transportCompanyMSP = transportCompanyMSP;
    }

    public String getInsuranceCompanyName() {
        return insuranceCompanyName;
    }

    public void setInsuranceCompanyName(String insuranceCompanyName) {
        this.insuranceCompanyName = insuranceCompanyName;
    }

    public String getInsuranceCompanyMSP() {
        return insuranceCompanyMSP;
    }

    public void setInsuranceCompanyMSP(String insuranceCompanyMSP) {
        this.insuranceCompanyMSP = insuranceCompanyMSP;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public UUID getInvoiceUID() {
        return invoiceUID;
    }

    public void setInvoiceUID(UUID invoiceUID) {
        this.invoiceUID = invoiceUID;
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

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    // Takes the constant name as a String although the getter returns the enum. Null or empty
    // clears the field. Any other text must match a constant name exactly, including case, or
    // valueOf throws IllegalArgumentException, so "abc" throws and "" gives null. JPA never calls
    // this, since it uses field access.
    public void setInsuranceType(String insuranceType) {
        if (insuranceType != null && !insuranceType.isEmpty())
            this.insuranceType = InsuranceType.valueOf(insuranceType);
        else
            this.insuranceType = null;
    }

    public String getInsurancePolicyNumber() {
        return insurancePolicyNumber;
    }

    public void setInsurancePolicyNumber(String insurancePolicyNumber) {
        this.insurancePolicyNumber = insurancePolicyNumber;
    }

    public UUID getInsurancePolicyUID() {
        return insurancePolicyUID;
    }

    public void setInsurancePolicyUID(UUID insurancePolicyUID) {
        this.insurancePolicyUID = insurancePolicyUID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getRequestedSum() {
        return requestedSum;
    }

    public void setRequestedSum(Long requestedSum) {
        this.requestedSum = requestedSum;
    }

    public Long getPaidSum() {
        return paidSum;
    }

    public void setPaidSum(Long paidSum) {
        this.paidSum = paidSum;
    }

    public LocalDate getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(LocalDate paidDate) {
        this.paidDate = paidDate;
    }

    public ClaimStatus getStatus() {
        return status;
    }

    // Assigns only the status; statusChangedDateTime and updatedDateTime are left for callers to
    // set.
    public void setStatus(ClaimStatus status) {
        this.status = status;
    }

    public LocalDateTime getStatusChangedDateTime() {
        return statusChangedDateTime;
    }

    public void setStatusChangedDateTime(LocalDateTime statusChangedDateTime) {
        this.statusChangedDateTime = statusChangedDateTime;
    }

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(LocalDateTime createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public LocalDateTime getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(LocalDateTime updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }

    public Bill getBill() {
        return bill;
    }

    public void setBill(Bill bill) {
        this.bill = bill;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Boolean getVipStatus() {
        return vipStatus;
    }

    public void setVipStatus(Boolean vipStatus) {
        this.vipStatus = vipStatus;
    }

    // Lists every field except bill, so printing never touches the related Bill. String fields are
    // quoted, so a null number prints as number='null' and "N1" prints as number='N1'.
    @Override
    public String toString() {
        return "Claim{" +
                "uid=" + uid +
                ", number='" + number + '\'' +
                ", date=" + date +
                ", transportCompanyName='" + transportCompanyName + '\'' +
                ", transportCompanyMSP='" + transportCompanyMSP + '\'' +
                ", insuranceCompanyName='" + insuranceCompanyName + '\'' +
                ", insuranceCompanyMSP='" + insuranceCompanyMSP + '\'' +
                ", applicant='" + applicant + '\'' +
                ", invoiceUID=" + invoiceUID +
                ", invoiceNumber='" + invoiceNumber + '\'' +
                ", invoiceDate=" + invoiceDate +
                ", insuranceType=" + insuranceType +
                ", insurancePolicyNumber='" + insurancePolicyNumber + '\'' +
                ", insurancePolicyUID=" + insurancePolicyUID +
                ", text='" + text + '\'' +
                ", requestedSum=" + requestedSum +
                ", paidSum=" + paidSum +
                ", paidDate=" + paidDate +
                ", status=" + status +
                ", statusChangedDateTime=" + statusChangedDateTime +
                ", createdDateTime=" + createdDateTime +
                ", updatedDateTime=" + updatedDateTime +
                ", claimNumber='" + claimNumber + '\'' +
                ", contact='" + contact + '\'' +
                ", vipStatus=" + vipStatus +
                '}';
    }
}
