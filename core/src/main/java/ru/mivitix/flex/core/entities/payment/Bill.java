/*
 * JPA entity for the bill table, also read and written as JSON through Jackson with custom
 * converters for dates and collections. It holds the payer and recipient of a bill, its payment
 * state and sums, links to insurance policies, per-type summaries and claims, five document
 * signatures and a free-form JSON map. The setters for summaries and claims also set each child's
 * back-reference, because the children own those relations.
 */
package ru.mivitix.flex.core.entities.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Type;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.enums.BillStatus;
import ru.mivitix.flex.core.enums.BillType;
import ru.mivitix.flex.core.json.serialization.BillSummarySetDeserializer;
import ru.mivitix.flex.core.json.serialization.BillSummarySetSerializer;
import ru.mivitix.flex.core.json.serialization.ClaimSetDeserializer;
import ru.mivitix.flex.core.json.serialization.ClaimSetSerializer;
import ru.mivitix.flex.core.json.serialization.InsurancePolicySetDeserializer;
import ru.mivitix.flex.core.json.serialization.InsurancePolicySetSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.signature.FileSignature;

/**
 * The ignored Hibernate proxy properties keep Jackson from failing on lazily loaded instances, and
 * ignoreUnknown lets JSON with extra fields still deserialize.
 */
@Entity
@Table(name = "bill")
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class Bill extends BlockchainEntity {
    // No generation strategy is declared, so the id must be set before the entity is saved.
    @Id
    @Column(name = "id")
    @JsonProperty("id")
    private UUID id;

    // Each party is kept as an MSP identifier plus an organization name in its own column; the
    // entity does not tie the two together.
    @Column(name = "payer_msp")
    @JsonProperty("payerMSP")
    private String payerMSP;
    @Column(name = "payer_org_name")
    @JsonProperty("payerOrgName")
    private String payerOrgName;

    @Column(name = "recipient_msp")
    @JsonProperty("recipientMSP")
    private String recipientMSP;
    @Column(name = "recipient_org_name")
    @JsonProperty("recipientOrgName")
    private String recipientOrgName;

    @JsonProperty("insuranceCompanyMSP")
    @Column(name = "insurance_company_msp")
    private String insuranceCompanyMSP;
    @JsonProperty("insuranceCompanyName")
    @Column(name = "insurance_company_name")
    private String insuranceCompanyName;

    // Stored as the enum constant name, so renaming a BillStatus constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "pay_status")
    @JsonProperty("payStatus")
    private BillStatus payStatus;

    // Dates and times pass through the listed converter classes in JSON and are stored in their
    // own columns.
    @Column(name = "paid_date_time")
    @JsonProperty("paidDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime paidDateTime;

    @Column(name = "period_start_date")
    @JsonProperty("periodStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate periodStartDate;

    @Column(name = "period_end_date")
    @JsonProperty("periodEndDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate periodEndDate;

    // The amounts are boxed Long values and may be null; the entity applies no defaults or checks
    // between sum, debt, count and agentFee.
    @Column(name = "sum")
    @JsonProperty("sum")
    private Long sum;

    @Column(name = "debt")
    @JsonProperty("debt")
    private Long debt;

    @Column(name = "count")
    @JsonProperty("count")
    private Long count;

    // Stored as the enum constant name, like payStatus.
    @Enumerated(EnumType.STRING)
    @Column(name = "bill_type")
    @JsonProperty("billType")
    private BillType billType;

    @Column(name = "created_date_time")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    // This side owns the many-to-many link, with no mappedBy, so the join table follows JPA
    // default naming. BatchSize 25 lets Hibernate load the lazy sets of up to 25 bills in one
    // query.
    @ManyToMany(fetch = FetchType.LAZY)
    @BatchSize(size = 25)
    @JsonProperty("insurancePolicies")
    @JsonSerialize(converter = InsurancePolicySetSerializer.class)
    @JsonDeserialize(converter = InsurancePolicySetDeserializer.class)
    private Set<InsurancePolicy> insurancePolicies;

    // The relation is owned by BillSummary.bill, and its JSON name is sumByType. Cascade ALL saves
    // and deletes summaries with the bill, and orphanRemoval deletes a summary once it is removed
    // from this set.
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = BillSummary.class, mappedBy = "bill", orphanRemoval = true)
    @BatchSize(size = 25)
    @JsonProperty("sumByType")
    @JsonSerialize(converter = BillSummarySetSerializer.class)
    @JsonDeserialize(converter = BillSummarySetDeserializer.class)
    private Set<BillSummary> summary;

    // The relation is owned by Claim.bill and has no cascade, so claims are persisted on their own
    // and only linked here.
    @OneToMany(fetch = FetchType.LAZY, targetEntity = Claim.class, mappedBy = "bill")
    @BatchSize(size = 25)
    @JsonProperty("claims")
    @JsonSerialize(converter = ClaimSetSerializer.class)
    @JsonDeserialize(converter = ClaimSetDeserializer.class)
    private Set<Claim> claims;

    @Column(name = "agent_fee")
    @JsonProperty("agentFee")
    private Long agentFee;

    @Column(name = "bill_number")
    @JsonProperty("billNumber")
    private String billNumber;

    // Five signature columns use the custom FileSignature Hibernate type: one for the bill, and
    // one each for the payer and recipient of the act and the report act.
    @Column(name = "bill_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("billSignature")
    private FileSignature billSignature;
    @Column(name = "act_payer_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("actPayerSignature")
    private FileSignature actPayerSignature;
    @Column(name = "act_recipient_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("actRecipientSignature")
    private FileSignature actRecipientSignature;
    @Column(name = "reportact_payer_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("reportactPayerSignature")
    private FileSignature reportactPayerSignature;
    @Column(name = "reportact_recipient_signature")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("reportactRecipientSignature")
    private FileSignature reportactRecipientSignature;

    // Arbitrary JSON object stored through JsonMapType; the keys and values are not checked by
    // this entity.
    @Column(name = "extra_data")
    @Type(type = "ru.mivitix.flex.core.db.jsonsupport.JsonMapType")
    @JsonProperty("extraData")
    private Map<String, Object> extraData;

    // JPA and Jackson both need a public no-argument constructor.
    public Bill() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getPayerMSP() {
        return payerMSP;
    }

    public void setPayerMSP(String payerMSP) {
        this.payerMSP = payerMSP;
    }

    public String getPayerOrgName() {
        return payerOrgName;
    }

    public void setPayerOrgName(String payerOrgName) {
        this.payerOrgName = payerOrgName;
    }

    public String getRecipientMSP() {
        return recipientMSP;
    }

    public void setRecipientMSP(String recipientMSP) {
        this.recipientMSP = recipientMSP;
    }

    public String getRecipientOrgName() {
        return recipientOrgName;
    }

    public void setRecipientOrgName(String recipientOrgName) {
        this.recipientOrgName = recipientOrgName;
    }

    public BillStatus getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(BillStatus payStatus) {
        this.payStatus = payStatus;
    }

    public LocalDateTime getPaidDateTime() {
        return paidDateTime;
    }

    public void setPaidDateTime(LocalDateTime paidDateTime) {
        this.paidDateTime = paidDateTime;
    }

    public LocalDate getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(LocalDate periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public LocalDate getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(LocalDate periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public Long getSum() {
        return sum;
    }

    public void setSum(Long sum) {
        this.sum = sum;
    }

    public Long getDebt() {
        return debt;
    }

    public void setDebt(Long debt) {
        this.debt = debt;
    }

    public BillType getBillType() {
        return billType;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(LocalDateTime createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public Set<BillSummary> getSummary() {
        return summary;
    }

    // Points every summary back at this bill before storing the set, because BillSummary.bill is
    // the owning side and without it the saved rows would lack the bill reference. A null set is
    // stored as null.
    public void setSummary(Set<BillSummary> summary) {
        if (summary != null) {
            for (BillSummary billSummary : summary) {
                billSummary.setBill(this);
            }
        }
        this.summary = summary;
    }

    public Set<InsurancePolicy> getInsurancePolicies() {
        return insurancePolicies;
    }

    // Stored as given, with no back-reference, because this side owns the policy link.
    public void setInsurancePolicies(Set<InsurancePolicy> insurancePolicies) {
        this.insurancePolicies = insurancePolicies;
    }

    public Set<Claim> getClaims() {
        return claims;
    }

    // Same back-reference step as setSummary, for Claim.bill.
    public void setClaims(Set<Claim> claims) {
        if (claims != null) {
            for (Claim claim : claims) {
                claim.setBill(this);
            }
        }
        this.claims = claims;
    }


    public String getInsuranceCompanyMSP() {
        return insuranceCompanyMSP;
    }

    public void setInsuranceCompanyMSP(String insuranceCompanyMSP) {
        this.insuranceCompanyMSP = insuranceCompanyMSP;
    }

    public String getInsuranceCompanyName() {
        return insuranceCompanyName;
    }

    public void setInsuranceCompanyName(String insuranceCompanyName) {
        this.insuranceCompanyName = insuranceCompanyName;
    }

    public Long getAgentFee() {
        return agentFee;
    }

    public void setAgentFee(Long agentFee) {
        this.agentFee = agentFee;
    }

    public FileSignature getBillSignature() {
        return billSignature;
    }

    public void setBillSignature(FileSignature billSignature) {
        this.billSignature = billSignature;
    }

    public FileSignature getActPayerSignature() {
        return actPayerSignature;
    }

    public void setActPayerSignature(FileSignature actPayerSignature) {
        this.actPayerSignature = actPayerSignature;
    }

    public FileSignature getActRecipientSignature() {
        return actRecipientSignature;
    }

    public void setActRecipientSignature(FileSignature actRecipientSignature) {
        this.actRecipientSignature = actRecipientSignature;
    }

    public FileSignature getReportactPayerSignature() {
        return reportactPayerSignature;
    }

    public void setReportactPayerSignature(FileSignature reportactPayerSignature) {
        this.reportactPayerSignature = reportactPayerSignature;
    }

    public FileSignature getReportactRecipientSignature() {
        return reportactRecipientSignature;
    }

    public void setReportactRecipientSignature(FileSignature reportactRecipientSignature) {
        this.reportactRecipientSignature = reportactRecipientSignature;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    // Returns the stored map itself, so changes to it change the entity.
    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

}
