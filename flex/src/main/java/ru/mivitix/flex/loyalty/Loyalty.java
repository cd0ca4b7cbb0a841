/*
 * Maps one loyalty contract to the LOYALTY table through JPA and to JSON through Jackson. The JSON
 * form is what LoyaltyService parses from chaincode payloads and what the REST controller returns.
 * It holds the contract number and dates, two parties' signatures with their timestamps and flags,
 * cashback settings kept as a JSON column, and an owned list of LoyaltyText sections.
 * setLoyaltyText links each section back to this entity so child rows get their foreign key.
 * getLoyaltyText reorders the sections by the number leading their titles every time it is read.
 */
package ru.mivitix.flex.loyalty;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Type;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.signature.FileSignature;

/**
 * hibernateLazyInitializer and handler are the properties Hibernate adds to lazy proxies, such as
 * the reference LoyaltyService gets from getOne, so Jackson skips them when writing; unknown keys
 * are skipped when reading.
 */
@Entity
@Table(name = "LOYALTY")
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class Loyalty extends BlockchainEntity {

    private static final Log log = LogFactory.getLog(Loyalty.class);

    // Primary key with no generator, so the id must already be set, for example from chaincode
    // JSON, before saving.
    @Id
    @Column(name = "ID")
    @JsonProperty("uid")
    private UUID uid;

    @Column(name = "CONTRACT_NUMBER")
    @JsonProperty("contractNumber")
    private String contractNumber;

    @Column(name = "CONTRACT_DATE")
    @JsonProperty("contractDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate contractDate;

    @Column(name = "ACTUAL_START_DATE")
    @JsonProperty("actualStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate actualStartDate;

    @Column(name = "TRANSPORT_COMPANY")
    @JsonProperty("transportCompany")
    private String transportCompany;

    @Column(name = "TRANSPORT_COMPANY_MSP")
    @JsonProperty("transportCompanyMSP")
    private String transportCompanyMSP;

    @Column(name = "SIGNED_BROKER_DATE_TIME")
    @JsonProperty("signedBrokerDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime signedBrokerDateTime;

    @Column(name = "SIGNED_TRANSPORT_DATE_TIME")
    @JsonProperty("signedTransportDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime signedTransportDateTime;

    // Persisted through the Hibernate type registered under the FileSignature class name, which
    // converts the object to the column value and back.
    @Column(name = "TRANSPORT_SIGNATURE")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("transportSignature")
    private FileSignature transportSignature;

    @Column(name = "BROKER_SIGNATURE")
    @Type(type = "ru.mivitix.flex.core.signature.FileSignature")
    @JsonProperty("brokerSignature")
    private FileSignature brokerSignature;

    // Plain flags stored next to the signatures; nothing in this class derives them from the
    // signature fields.
    @Column(name = "TRANSPORT_HAS_SIGNATURE")
    @JsonProperty("transportHasSignature")
    private boolean transportHasSignature;

    @Column(name = "BROKER_HAS_SIGNATURE")
    @JsonProperty("brokerHasSignature")
    private boolean brokerHasSignature;

    // The whole settings object is one JSON column, handled by the Hibernate type registered under
    // LoyaltyCashbackSettings, which extends PGJsonObject.
    @Column(name = "cashback_settings")
    @Type(type = "ru.mivitix.flex.loyalty.LoyaltyCashbackSettings")
    @JsonProperty("cashbackSettings")
    private LoyaltyCashbackSettings cashbackSettings;

    // Eager fetch loads the sections with every Loyalty; cascade ALL saves and deletes them with
    // it, and orphanRemoval deletes a section's row once it leaves this list. LoyaltyText.loyalty
    // owns the join column.
    @OneToMany(fetch = FetchType.EAGER,
            cascade = CascadeType.ALL,
            targetEntity = LoyaltyText.class,
            mappedBy = "loyalty",
            orphanRemoval = true)
    @JsonProperty("loyaltyText")
    private List<LoyaltyText> loyaltyText;

    // Sorts the managed list in place before returning it, so the field itself is reordered on
    // each call and the caller gets that same list, not a copy.
    public List<LoyaltyText> getLoyaltyText() {

        log.debug("getLoyaltyText. items: " + loyaltyText.size());

        // order by the leading number of the title ("1. ...", "2. ...")
        loyaltyText.sort(((o1, o2) -> {
            String title1 = o1.getTitle(), title2 = o2.getTitle();

            String regex = "\\.";
            // The number is the text before the first dot: '2. Terms' gives 2 and '10. Payment'
            // gives 10, so section 2 sorts before 10 where string order would not. A null title
            // throws here, outside the try blocks.
            String rawNum1 = title1.split(regex)[0], rawNum2 = title2.split(regex)[0];

            int num1, num2;

            try {
                num1 = Integer.parseInt(rawNum1);
            } catch (Exception e) {
                // A first title without a leading number is ordered before the other one.
                return Integer.MIN_VALUE;
            }

            try {
                num2 = Integer.parseInt(rawNum2);
            } catch (Exception e) {
                // A second title without a leading number is ordered before the first one.
                return Integer.MAX_VALUE;
            }

            // Difference of the two numbers: 3 and 5 give -2, placing section 3 first.
            return num1 - num2;
        }));

        return loyaltyText;
    }

    // Sets each section's back-reference before keeping the list; the child side owns the
    // non-nullable LOYALTY_ID column, so unlinked sections could not be inserted. The given list
    // becomes the field directly.
    public void setLoyaltyText(List<LoyaltyText> loyaltyTexts) {

        log.debug("setLoyaltyText: " + loyaltyTexts);

        for (LoyaltyText loyaltyText : loyaltyTexts) {
            loyaltyText.setLoyalty(this);
        }

        this.loyaltyText = loyaltyTexts;
    }

    @Override
    public String toString() {
        // Sections print through LoyaltyText.toString, which shows only this entity's uid, so
        // printing does not recurse; signatures and cashback settings are left out.
        return "Loyalty{" +
                "uid=" + uid +
                ", contractNumber=" + contractNumber +
                ", contractDate=" + contractDate +
                ", actualStartDate=" + actualStartDate +
                ", transportCompanyMSP=" + transportCompanyMSP +
                ", transportHasSignature=" + transportHasSignature +
                ", brokerHasSignature=" + brokerHasSignature +
                ", signedBrokerDateTime=" + signedBrokerDateTime +
                ", signedTransportDateTime=" + signedTransportDateTime +
                ", transportCompanyMSP='" + transportCompanyMSP +
                ", loyaltyText=" + loyaltyText +
                '}';
    }

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public LocalDate getContractDate() {
        return contractDate;
    }

    public void setContractDate(LocalDate contractDate) {
        this.contractDate = contractDate;
    }

    public LocalDate getActualStartDate() {
        return actualStartDate;
    }

    public void setActualStartDate(LocalDate actualStartDate) {
        this.actualStartDate = actualStartDate;
    }

    public String getTransportCompany() {
        return transportCompany;
    }

    public void setTransportCompany(String transportCompany) {
        this.transportCompany = transportCompany;
    }

    public String getTransportCompanyMSP() {
        return transportCompanyMSP;
    }

    public void setTransportCompanyMSP(String transportCompanyMSP) {
        this.transportCompanyMSP = transportCompanyMSP;
    }

    public LocalDateTime getSignedBrokerDateTime() {
        return signedBrokerDateTime;
    }

    public void setSignedBrokerDateTime(LocalDateTime signedBrokerDateTime) {
        this.signedBrokerDateTime = signedBrokerDateTime;
    }

    public LocalDateTime getSignedTransportDateTime() {
        return signedTransportDateTime;
    }

    public void setSignedTransportDateTime(LocalDateTime signedTransportDateTime) {
        this.signedTransportDateTime = signedTransportDateTime;
    }

    public FileSignature getTransportSignature() {
        return transportSignature;
    }

    public void setTransportSignature(FileSignature transportSignature) {
        this.transportSignature = transportSignature;
    }

    public FileSignature getBrokerSignature() {
        return brokerSignature;
    }

    public void setBrokerSignature(FileSignature brokerSignature) {
        this.brokerSignature = brokerSignature;
    }

    public boolean isTransportHasSignature() {
        return transportHasSignature;
    }

    public void setTransportHasSignature(boolean transportHasSignature) {
        this.transportHasSignature = transportHasSignature;
    }

    public boolean isBrokerHasSignature() {
        return brokerHasSignature;
    }

    public void setBrokerHasSignature(boolean brokerHasSignature) {
        this.brokerHasSignature = brokerHasSignature;
    }

    public LoyaltyCashbackSettings getCashbackSettings() {
        return cashbackSettings;
    }

    public void setCashbackSettings(LoyaltyCashbackSettings cashbackSettings) {
        this.cashbackSettings = cashbackSettings;
    }
}
