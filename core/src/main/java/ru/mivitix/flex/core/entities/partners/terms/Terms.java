/*
 * JPA entity and Jackson model for insurance terms, identified by key, insurance type, transport
 * MSP and insurance MSP together through TermsPK. Besides dates and a contract number template, it
 * keeps a confirmed flag and its timestamp for each of three parties, and owns an eagerly loaded
 * list of TermsText children. setTermsText links each child back to this object, and getTermsText
 * returns the list re-sorted by the number at the start of each title. equals and hashCode use
 * only the four key fields.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.InsuranceSigner;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

/**
 * The ignored properties drop the hibernateLazyInitializer and handler fields that a Hibernate
 * proxy adds, and ignoreUnknown lets JSON with extra fields still deserialize.
 */
@Entity
@IdClass(TermsPK.class)
@Table(name = "TERMS")
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class Terms extends BlockchainEntity {
  private static final Log log = LogFactory.getLog(Terms.class);

  // First of four @Id fields; for @IdClass to work, together they must match the fields of
  // TermsPK.
  @Id
  @Column(name = "KEY")
  @JsonProperty("key")
  private String key;

  // Stored as the enum constant's name, so renaming a constant breaks lookups of existing rows.
  @Id
  @Enumerated(EnumType.STRING)
  @Column(name = "INSURANCE_TYPE")
  @JsonProperty("insuranceType")
  private InsuranceType insuranceType;

  // Named transportCompanyMSP in JSON but TRANSPORT_MSP in the table; the same split applies to
  // insuranceMsp.
  @Id
  @Column(name = "TRANSPORT_MSP")
  @JsonProperty("transportCompanyMSP")
  private String transportMsp;

  @Id
  @Column(name = "INSURANCE_MSP")
  @JsonProperty("insuranceCompanyMSP")
  private String insuranceMsp;

  // Converted to and from JSON by the project's LocalDateTime converters instead of Jackson's
  // default handling.
  @Column(name = "CREATED_DATE_TIME")
  @JsonProperty("createdDateTime")
  @JsonSerialize(converter = LocalDateTimeSerializer.class)
  @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
  private LocalDateTime createdDateTime;

  @Column(name = "ACTUAL_START_DATE")
  @JsonProperty("actualStartDate")
  @JsonSerialize(converter = LocalDateSerializer.class)
  @JsonDeserialize(converter = LocalDateDeserializer.class)
  private LocalDate actualStartDate;

  @Column(name = "CONTRACT_NUMBER_TEMPLATE")
  @JsonProperty("contractNumberTemplate")
  private String contractNumberTemplate;

  // Its JSON name starts with a capital letter, unlike every other property here, so payloads must
  // use InsuranceSigner exactly. The value is stored as the enum name.
  @Enumerated(EnumType.STRING)
  @Column(name = "INSURANCE_SIGNER")
  @JsonProperty("InsuranceSigner")
  private InsuranceSigner insuranceSigner;

  // Each of the three parties has a boolean flag and a matching timestamp column. The entity never
  // sets one from the other, so whoever writes them must keep them consistent.
  @Column(name = "CONFIRMED_ZUNAMI_DATE_TIME")
  @JsonProperty("confirmedZunamiDateTime")
  @JsonSerialize(converter = LocalDateTimeSerializer.class)
  @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
  private LocalDateTime confirmedZunamiDateTime;

  @Column(name = "CONFIRMED_ZUNAMI")
  @JsonProperty("confirmedZunami")
  private boolean confirmedZunami;

  @Column(name = "CONFIRMED_INSURANCE_DATE_TIME")
  @JsonProperty("confirmedInsuranceDateTime")
  @JsonSerialize(converter = LocalDateTimeSerializer.class)
  @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
  private LocalDateTime confirmedInsuranceDateTime;

  @Column(name = "CONFIRMED_INSURANCE")
  @JsonProperty("confirmedInsurance")
  private boolean confirmedInsurance;

  @Column(name = "CONFIRMED_TRANSPORT_DATE_TIME")
  @JsonProperty("confirmedTransportDateTime")
  @JsonSerialize(converter = LocalDateTimeSerializer.class)
  @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
  private LocalDateTime confirmedTransportDateTime;

  @Column(name = "CONFIRMED_TRANSPORT")
  @JsonProperty("confirmedTransport")
  private boolean confirmedTransport;

  // mappedBy terms puts the foreign key on TermsText. CascadeType.ALL saves and deletes the texts
  // along with the terms, and orphanRemoval deletes a text that is removed from the list. EAGER
  // loads them with every Terms row.
  @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, targetEntity = TermsText.class, mappedBy = "terms", orphanRemoval = true)
  @JsonProperty("termsText")
  private List<TermsText> termsText;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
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

  public String getContractNumberTemplate() {
    return contractNumberTemplate;
  }

  public void setContractNumberTemplate(String contractNumberTemplate) {
    this.contractNumberTemplate = contractNumberTemplate;
  }

  public InsuranceSigner getInsuranceSigner() {
    return insuranceSigner;
  }

  public void setInsuranceSigner(InsuranceSigner insuranceSigner) {
    this.insuranceSigner = insuranceSigner;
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

  public InsuranceType getInsuranceType() {
    return insuranceType;
  }

  public void setInsuranceType(InsuranceType insuranceType) {
    this.insuranceType = insuranceType;
  }

  // Sorts the stored list itself on each call, so the new order is also seen by anyone else
  // holding the list. A title whose text before the first dot is not an integer goes first,
  // because a failed parse of title1 makes the comparator return a negative number. For "10. Fees"
  // and "2. Scope" it returns 10 - 2 = 8, putting "2. Scope" first, which plain string order would
  // not do.
  public List<TermsText> getTermsText() {
    log.debug("getTermsText: " + termsText);

    // Sort by the leading number of the title ("1. ...", "2. ...")
    termsText.sort((o1, o2) -> {
      String title1 = o1.getTitle();
      String title2 = o2.getTitle();

      // The regex escapes the dot. A title without a dot yields the whole title, so "3" parses as
      // 3 while "Intro" fails.
      String rawNum1 = title1.split("\\.")[0];
      String rawNum2 = title2.split("\\.")[0];

      int num1;
      int num2;

      try {
        num1 = Integer.parseInt(rawNum1);
      } catch (Exception e) {
        return Integer.MIN_VALUE;
      }

      try {
        num2 = Integer.parseInt(rawNum2);
      } catch (Exception e) {
        return Integer.MAX_VALUE;
      }

      return num1 - num2;
    });

    return termsText;
  }

  // Sets each child's terms reference before storing the list, because TermsText owns the relation
  // through mappedBy and a child without it would be saved without its parent key.
  public void setTermsText(List<TermsText> termsTexts) {
    log.debug("setTermsText: " + termsTexts);
    for(TermsText termsText: termsTexts) {
      termsText.setTerms(this);
    }
    this.termsText = termsTexts;
  }

  @Override
  public String toString() {
    // Includes termsText, so each child's own toString is printed as well.
    return "Terms{" +
        "key=" + key +
        ", createdDateTime=" + createdDateTime +
        ", actualStartDate=" + actualStartDate +
        ", transportMsp='" + transportMsp + '\'' +
        ", insuranceMsp='" + insuranceMsp + '\'' +
        ", contractNumberTemplate='" + contractNumberTemplate + '\'' +
        ", insuranceSigner='" + insuranceSigner + '\'' +
        ", confirmedZunamiDateTime=" + confirmedZunamiDateTime +
        ", confirmedZunami=" + confirmedZunami +
        ", confirmedInsuranceDateTime=" + confirmedInsuranceDateTime +
        ", confirmedInsurance=" + confirmedInsurance +
        ", confirmedTransportDateTime=" + confirmedTransportDateTime +
        ", confirmedTransport=" + confirmedTransport +
        ", insuranceType=" + insuranceType +
        ", termsText=" + termsText +
        '}';
  }

  // Equality uses the exact runtime class and only the four key fields, matching the composite id.
  // Two Terms with the same key fields but different confirmations are therefore equal.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Terms terms = (Terms) o;
    if (key != null ? !key.equals(terms.key) : terms.key != null) return false;
    if (insuranceType != terms.insuranceType) return false;
    if (transportMsp != null ? !transportMsp.equals(terms.transportMsp) : terms.transportMsp != null) return false;
    return insuranceMsp != null ? insuranceMsp.equals(terms.insuranceMsp) : terms.insuranceMsp == null;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields as equals with the multiplier 31, a null field adding 0, so
    // equal objects get equal hashes.
    int result = key != null ? key.hashCode() : 0;
    result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
    result = 31 * result + (transportMsp != null ? transportMsp.hashCode() : 0);
    result = 31 * result + (insuranceMsp != null ? insuranceMsp.hashCode() : 0);
    return result;
  }
}
