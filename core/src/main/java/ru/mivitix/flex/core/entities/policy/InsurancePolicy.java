/*
 * Maps an insurance policy to the policy_body table through JPA and to and from JSON through
 * Jackson, with one set of annotated fields serving both. InsurancePolicyBlockWriter parses ledger
 * records into this class. A "contract" record is read as a whole policy, and its fields are
 * copied onto the stored row when one exists. A "signature" record fills one pair of the four
 * embedded FileSignature values. Before the first insert, a @PrePersist hook fills in the id and
 * entity version if the caller left them empty. The getters for claimsForecast,
 * additionalAgreement and revoked turn null into 0 or false.
 */
package ru.mivitix.flex.core.entities.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.entities.payment.Bill;
import ru.mivitix.flex.core.enums.InsuranceSigner;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.signature.FileSignature;

/**
 * Each index covers one queried column, and contract_number has one index per sort direction. The
 * JSON settings skip the hibernateLazyInitializer and handler properties that a Hibernate proxy
 * exposes. ignoreUnknown lets ledger JSON carry keys this class lacks without failing readValue.
 * NON_NULL leaves null fields out of written JSON, but the primitive long fields are always
 * written because they cannot be null.
 */
@Entity
@Table(name = "policy_body",
  indexes = {
    @Index(name = "insurance_type_index",  columnList="insurance_type"),
		@Index(name = "policy_body_date_asc_index",  columnList="date"),
		@Index(name = "policy_body_start_date_index",  columnList="start_date"),
		@Index(name = "policy_body_contract_number_asc_index",  columnList="contract_number asc"),
		@Index(name = "policy_body_contract_number_desc_index",  columnList="contract_number desc")
  })
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InsurancePolicy extends BlockchainEntity {

  // JPA runs this only before an entity is first persisted, not on later updates. For example, new
  // InsurancePolicy() saved as is gets a random UUID and "insurance:v2". A policy built with
  // InsurancePolicy(someId) keeps that id.
  @PrePersist
  private void initializeUuid() {
    if (id == null) {
      id = UUID.randomUUID();
    }
    // An empty string counts as missing, just like null, so a blank version is also replaced by
    // the default.
    if(entityVersion == null || entityVersion.isEmpty()) {
      entityVersion = "insurance:v2";
    }
  }

  // JPA needs a no-argument constructor, and so does ObjectMapper.readValue in the block writer.
  public InsurancePolicy() {

  }

  // Sets only the id; every other field keeps its Java default until set.
  public InsurancePolicy(UUID id) {
    this.id = id;
  }

  // There is no @GeneratedValue, so the key comes from the caller, from the JSON "id" key, or from
  // initializeUuid. Because @Id sits on a field, JPA uses field access for every column. Loading
  // and saving therefore bypass the setters, including the null handling in setClaimsForecast.
  @Id
  @Column(name = "ID")
  @JsonProperty("id")
  private UUID id;

  // The block writer also sets "insurance:v2" on every parsed contract record, so stored rows end
  // up with the same value either way.
  @Column(name = "entity_version")
  @JsonProperty("entityVersion")
  private String entityVersion;

  @Column(name = "CREATED_DATE_TIME")
  @JsonProperty("createdDateTime")
  @JsonSerialize(converter = LocalDateTimeSerializer.class)
  @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
  private LocalDateTime createdDateTime;

  // Stored as the constant's name, so reordering the InsuranceType constants is harmless, but
  // renaming one leaves existing rows unreadable as that constant.
  @Enumerated(EnumType.STRING)
  @Column(name = "INSURANCE_TYPE")
  @JsonProperty("insuranceType")
  private InsuranceType insuranceType;


  @Column(name = "SERVICE_KIND")
  @JsonProperty("serviceKind")
  private String serviceKind;

  @Column(name = "contract_number")
  @JsonProperty("contractNumber")
  private String contractNumber;

  // Primitive long, so a row or JSON document without this value yields 0 rather than null. The
  // same holds for freight, invoicesCount and totalInsuranceSum.
  @Column(name = "TOTAL_IN_KOPS")
  @JsonProperty("totalInKops")
  private long totalInKops;

  @JsonSerialize(converter = LocalDateSerializer.class)
  @JsonDeserialize(converter = LocalDateDeserializer.class)
  @Column(name = "DATE")
  @JsonProperty("date")
  private LocalDate date;

  @Column(name = "START_DATE")
  @JsonProperty("startDate")
  @JsonSerialize(converter = LocalDateSerializer.class)
  @JsonDeserialize(converter = LocalDateDeserializer.class)
  private LocalDate startDate;

  // Has no @JsonProperty and goes into a TEXT column. Its getter carries @JsonIgnore, which keeps
  // it out of written JSON.
  @Column(name = "INSURANCE_TERMS", columnDefinition = "TEXT")
  private String insuranceTerms;

  @Column(name = "FREIGHT")
  @JsonProperty("freight")
  private long freight;

  @Column(name = "INVOICES_COUNT")
  @JsonProperty("invoicesCount")
  private long invoicesCount;

  @Column(name = "TRANSPORT_COMPANY_NAME")
  @JsonProperty("transportCompanyName")
  private String transportCompanyName;

  @Column(name = "TRANSPORT_COMPANY_MSP")
  @JsonProperty("transportCompanyMSP")
  private String transportCompanyMSP;

  // The JSON key is "insuranceCompany", not the field name, so JSON written or read elsewhere must
  // use that key.
  @Column(name = "INSURANCE_COMPANY_NAME")
  @JsonProperty("insuranceCompany")
  private String insuranceCompanyName;

  @Column(name = "INSURANCE_COMPANY_MSP")
  @JsonProperty("insuranceCompanyMSP")
  private String insuranceCompanyMSP;

  @Column(name = "TOTAL_INSURANCE_SUM")
  @JsonProperty("totalInsuranceSum")
  private long totalInsuranceSum;

  @Enumerated(EnumType.STRING)
  @Column(name = "INSURANCE_SIGNER")
  @JsonProperty("insuranceSigner")
  private InsuranceSigner insuranceSigner;

  @Column(name = "FORMAT_VERSION")
  @JsonProperty("formatVersion")
  private String formatVersion;

  // Declared as a wrapper so the column can hold null; the accessors below map null to 0.
  @Column(name = "claims_forecast")
  @JsonProperty("claimsForecast")
  private Long claimsForecast;

  // No join settings are given, so JPA uses its default join table and, for a many-to-many, lazy
  // loading. The contract merge in the block writer does not copy bills, so links already stored
  // survive a contract update.
  @ManyToMany
  private Set<Bill> bills;

  // The four FileSignature values share one embeddable type. Each override block renames its six
  // attributes with a distinct prefix so they can all live in policy_body as separate columns. The
  // block writer fills this one from the "docxPolicyBodySignature" node of a signature record
  // whose creator part is "insurance".
  @Column(name = "INSURANCE_SIGNATURE")
  @JsonProperty("insurancePolicySignature")
  @Embedded
  @AttributeOverrides({
    @AttributeOverride(name = "signedData", column = @Column(name = "insurance_policy_signed_data", columnDefinition = "text")),
    @AttributeOverride(name = "signDateTime", column = @Column(name = "insurance_policy_sign_date_time", columnDefinition = "timestamp")),
    @AttributeOverride(name = "certFingerprint", column = @Column(name = "insurance_policy_signature_cert_fingerprint", columnDefinition = "text")),
    @AttributeOverride(name = "signature", column = @Column(name = "insurance_policy_signature", columnDefinition = "text")),
    @AttributeOverride(name = "msp", column = @Column(name = "insurance_policy_signature_msp", columnDefinition = "text")),
    @AttributeOverride(name = "hasSignature", column = @Column(name = "insurance_policy_signature_has_signature", columnDefinition = "boolean")) })
  private FileSignature insurancePolicySignature;

  // Filled from "docxPolicyBodySignature" when the signature record's creator part is "transport".
  @Column(name = "TRANSPORT_SIGNATURE")
  @JsonProperty("transportPolicySignature")
  @Embedded
  @AttributeOverrides({
    @AttributeOverride(name = "signedData", column = @Column(name = "transport_policy_signed_data", columnDefinition = "text")),
    @AttributeOverride(name = "signDateTime", column = @Column(name = "transport_policy_sign_date_time", columnDefinition = "timestamp")),
    @AttributeOverride(name = "certFingerprint", column = @Column(name = "transport_policy_signature_cert_fingerprint", columnDefinition = "text")),
    @AttributeOverride(name = "signature", column = @Column(name = "transport_policy_signature", columnDefinition = "text")),
    @AttributeOverride(name = "msp", column = @Column(name = "transport_policy_signature_msp", columnDefinition = "text")),
    @AttributeOverride(name = "hasSignature", column = @Column(name = "transport_policy_signature_has_signature", columnDefinition = "boolean")) })
  private FileSignature transportPolicySignature;

  // Filled from "xlsxBordereauSignature" when the signature record's creator part is "insurance".
  // The contract merge leaves all four signatures as stored.
  @Column(name = "INSURANCE_SIGNATURE")
  @JsonProperty("insuranceBordereauSignature")
  @Embedded
  @AttributeOverrides({
    @AttributeOverride(name = "signedData", column = @Column(name = "insurance_bordereau_signed_data", columnDefinition = "text")),
    @AttributeOverride(name = "signDateTime", column = @Column(name = "insurance_bordereau_sign_date_time", columnDefinition = "text")),
    @AttributeOverride(name = "certFingerprint", column = @Column(name = "insurance_bordereau_signature_cert_fingerprint", columnDefinition = "text")),
    @AttributeOverride(name = "signature", column = @Column(name = "insurance_bordereau_signature", columnDefinition = "text")),
    @AttributeOverride(name = "msp", column = @Column(name = "insurance_bordereau_signature_msp", columnDefinition = "text")),
    @AttributeOverride(name = "hasSignature", column = @Column(name = "insurance_bordereau_signature_has_signature", columnDefinition = "boolean")) })
  private FileSignature insuranceBordereauSignature;

  // Filled from "xlsxBordereauSignature" when the signature record's creator part is "transport".
  @Column(name = "TRANSPORT_SIGNATURE")
  @JsonProperty("transportBordereauSignature")
  @Embedded
  @AttributeOverrides({
    @AttributeOverride(name = "signedData", column = @Column(name = "transport_bordereau_signed_data", columnDefinition = "text")),
    @AttributeOverride(name = "signDateTime", column = @Column(name = "transport_bordereau_sign_date_time", columnDefinition = "text")),
    @AttributeOverride(name = "certFingerprint", column = @Column(name = "transport_bordereau_signature_cert_fingerprint", columnDefinition = "text")),
    @AttributeOverride(name = "signature", column = @Column(name = "transport_bordereau_signature", columnDefinition = "text")),
    @AttributeOverride(name = "msp", column = @Column(name = "transport_bordereau_signature_msp", columnDefinition = "text")),
    @AttributeOverride(name = "hasSignature", column = @Column(name = "transport_bordereau_signature_has_signature", columnDefinition = "boolean")) })
  private FileSignature transportBordereauSignature;

   @Column(name = "additional_agreement")
	@JsonProperty("additionalAgreement")
  private Boolean additionalAgreement;

  // May be null in the row or the JSON, and isRevoked reads null as false.
  @Column(name = "revoked")
  @JsonProperty("revoked")
  private Boolean revoked;

  // Both linked policy ids are plain UUID columns rather than mapped associations, so loading a
  // policy does not load the policies they name.
  @Column(name = "original_insurance_policy_uid")
  @JsonProperty("originalInsurancePolicyUID")
  private UUID originalInsurancePolicyUID;

  @Column(name = "actual_insurance_policy_uid")
  @JsonProperty("actualInsurancePolicyUID")
  private UUID actualInsurancePolicyUID;


    public long getInvoicesCount() {
        return invoicesCount;
    }

    public void setInvoicesCount(long invoicesCount) {
        this.invoicesCount = invoicesCount;
    }

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public FileSignature getInsurancePolicySignature() {
		return insurancePolicySignature;
	}

	public void setInsurancePolicySignature(FileSignature insurancePolicySignature) {
		this.insurancePolicySignature = insurancePolicySignature;
	}

	public FileSignature getTransportPolicySignature() {
		return transportPolicySignature;
	}

	public void setTransportPolicySignature(FileSignature transportPolicySignature) {
		this.transportPolicySignature = transportPolicySignature;
	}

	public FileSignature getInsuranceBordereauSignature() {
		return insuranceBordereauSignature;
	}

	public void setInsuranceBordereauSignature(FileSignature insuranceBordereauSignature) {
		this.insuranceBordereauSignature = insuranceBordereauSignature;
	}

	public FileSignature getTransportBordereauSignature() {
		return transportBordereauSignature;
	}

	public void setTransportBordereauSignature(FileSignature transportBordereauSignature) {
		this.transportBordereauSignature = transportBordereauSignature;
	}

	public LocalDateTime getCreatedDateTime() {
    return createdDateTime;
  }

  public void setCreatedDateTime(LocalDateTime createdDateTime) {
    this.createdDateTime = createdDateTime;
  }

  public InsuranceType getInsuranceType() {
    return insuranceType;
  }

  public void setInsuranceType(InsuranceType insuranceType) {
    this.insuranceType = insuranceType;
  }

  public String getServiceKind() {
    return serviceKind;
  }

  public void setServiceKind(String serviceKind) {
    this.serviceKind = serviceKind;
  }

  public String getContractNumber() {
    return contractNumber;
  }

  public void setContractNumber(String contractNumber) {
    this.contractNumber = contractNumber;
  }

  public long getTotalInKops() {
    return totalInKops;
  }

  public void setTotalInKops(long totalInKops) {
    this.totalInKops = totalInKops;
  }

  public LocalDate getDate() {
    return date;
  }

  public void setDate(LocalDate date) {
    this.date = date;
  }

  public LocalDate getStartDate() {
    return startDate;
  }

  public void setStartDate(LocalDate startDate) {
    this.startDate = startDate;
  }

  // With @JsonIgnore on this getter, Jackson leaves insuranceTerms out when writing JSON.
  @JsonIgnore
  public String getInsuranceTerms() {
    return insuranceTerms;
  }

  public void setInsuranceTerms(String insuranceTerms) {
    this.insuranceTerms = insuranceTerms;
  }

  public long getFreight() {
    return freight;
  }

  public void setFreight(long freight) {
    this.freight = freight;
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

  public long getTotalInsuranceSum() {
    return totalInsuranceSum;
  }

  public void setTotalInsuranceSum(long totalInsuranceSum) {
    this.totalInsuranceSum = totalInsuranceSum;
  }

  public InsuranceSigner getInsuranceSigner() {
    return insuranceSigner;
  }

  public void setInsuranceSigner(InsuranceSigner insuranceSigner) {
    this.insuranceSigner = insuranceSigner;
  }

  public String getFormatVersion() {
    return formatVersion;
  }

  public void setFormatVersion(String formatVersion) {
    this.formatVersion = formatVersion;
  }

  public String getEntityVersion() {
    return entityVersion;
  }

  public void setEntityVersion(String entityVersion) {
    this.entityVersion = entityVersion;
  }

  // Returns the stored value, or 0L when it is null. For example, a row loaded with a null
  // claims_forecast reports 0 here while the field itself stays null.
  public Long getClaimsForecast() {
    return (claimsForecast != null? claimsForecast:0L);
  }

  // Stores 0L instead of null, so after a call through this setter the field is never null.
  public void setClaimsForecast(Long claimsForecast) {
    this.claimsForecast = (claimsForecast != null? claimsForecast:0L);
  }

  // Ignored for JSON, so serializing a policy does not touch the lazy bill collection.
  @JsonIgnore
  public Set<Bill> getBills() {
    return bills;
  }

  public void setBills(Set<Bill> bills) {
    this.bills = bills;
  }

  // Returns false when the field is null. The block writer copies this value onto the stored
  // policy, so a contract record without the key stores false rather than null.
  public Boolean isAdditionalAgreement() {
   if(additionalAgreement == null){
     return false;
   }
   return additionalAgreement;
 }

 public void setAdditionalAgreement(Boolean additionalAgreement) {
   this.additionalAgreement = additionalAgreement;
 }

 // Same null-to-false rule as isAdditionalAgreement. A merged contract record without "revoked"
 // therefore leaves the stored policy marked false.
 public Boolean isRevoked() {
   if(revoked == null){
     return false;
   }
   return revoked;
 }

 public void setRevoked(Boolean revoked) {
   this.revoked = revoked;
 }

 public UUID getOriginalInsurancePolicyUID() {
   return originalInsurancePolicyUID;
 }

 public void setOriginalInsurancePolicyUID(UUID originalInsurancePolicyUID) {
   this.originalInsurancePolicyUID = originalInsurancePolicyUID;
 }

 public UUID getActualInsurancePolicyUID() {
   return actualInsurancePolicyUID;
 }

 public void setActualInsurancePolicyUID(UUID actualInsurancePolicyUID) {
   this.actualInsurancePolicyUID = actualInsurancePolicyUID;
 }

// Prints the id and the scalar contract fields only. It leaves out entityVersion, insuranceTerms,
// claimsForecast, bills, the four signatures, the two flags and the linked policy ids.
@Override
  public String toString() {
    return "InsurancePolicy{" +
      "id=" + id +
      ", createdDateTime=" + createdDateTime +
      ", insuranceType=" + insuranceType +
      ", serviceKind='" + serviceKind + '\'' +
      ", contractNumber='" + contractNumber + '\'' +
      ", totalInKops=" + totalInKops +
      ", date=" + date +
      ", startDate=" + startDate +
      ", freight=" + freight +
      ", invoicesCount=" + invoicesCount +
      ", transportCompanyName='" + transportCompanyName + '\'' +
      ", transportCompanyMSP='" + transportCompanyMSP + '\'' +
      ", insuranceCompanyName='" + insuranceCompanyName + '\'' +
      ", insuranceCompanyMSP='" + insuranceCompanyMSP + '\'' +
      ", totalInsuranceSum=" + totalInsuranceSum +
      ", insuranceSigner=" + insuranceSigner +
      ", formatVersion='" + formatVersion + '\'' +
      '}';
  }
}
