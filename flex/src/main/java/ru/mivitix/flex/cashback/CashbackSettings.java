/*
 * Holds loyalty program settings for one transport company and insurance type: how many points an
 * insurance earns, from which date that applies, and the contract behind it. It is mapped to table
 * CASHBACK_SETTINGS through JPA and to chaincode JSON through Jackson. CashbackService parses
 * chaincode payloads into it, and CashbackSettingsBlockWriter stores it through
 * CashbackSettingsRepository.
 */
package ru.mivitix.flex.cashback;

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
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

/**
 * Unknown JSON fields are skipped rather than failing the parse, and the two named properties keep
 * Hibernate proxy internals out of serialized output.
 */
@Entity
@Table(name = "CASHBACK_SETTINGS")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class CashbackSettings extends BlockchainEntity {
    /**
     * Идентификатор (#ID)
     */
    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    /**
     * Дата и время обновления
     */
    @Column(name = "UPDATED_DATE_TIME")
    @JsonProperty("updatedDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime updatedDateTime;

    /**
     * Номер договора (#DU-123456)
     */
    @Column(name = "CONTRACT_NUMBER")
    @JsonProperty("contractNumber")
    private String contractNumber;

    /**
     * Дата договора (#1547251200000)
     */
    @Column(name = "CONTRACT_DATE")
    @JsonProperty("contractDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate contractDate;

    /**
     * Основные настройки программы лояльности: Кол-во очков за страховку (#500)
     */
    @Column(name = "VALUE")
    @JsonProperty("value")
    private long value;

    /**
     * Актуально с... (#1547251200000)
     */
    @Column(name = "ACTUAL_START_DATE")
    @JsonProperty("actualStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate actualStartDate;

    /**
     * MSP-идентификатор организации ТК (#RU001)
     */
    @Column(name = "TRANSPORT_COMPANY_MSP")
    @JsonProperty("transportCompanyMSP")
    private String transportCompanyMSP;

    /**
     * Тип страхования, за которое добавляются очки (#AC)
     *
     * @see InsuranceType
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "INSURANCE_TYPE")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;


    // The @Id has no generator, so uid must be set before saving; another object saved with the
    // same uid overwrites that row.
    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    // This is the only date-time field here, so it uses the LocalDateTime converters while
    // contractDate and actualStartDate use the LocalDate ones.
    public LocalDateTime getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(LocalDateTime updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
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

    // A primitive long, so a payload without "value" yields 0 points rather than null.
    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    // Converted by the same LocalDate converters as contractDate, in both JSON directions.
    public LocalDate getActualStartDate() {
        return actualStartDate;
    }

    public void setActualStartDate(LocalDate actualStartDate) {
        this.actualStartDate = actualStartDate;
    }

    // CashbackSettingsBlockWriter takes this value from index 2 of the composite key when it asks
    // the chaincode for these settings.
    public String getTransportCompanyMSP() {
        return transportCompanyMSP;
    }

    public void setTransportCompanyMSP(String transportCompanyMSP) {
        this.transportCompanyMSP = transportCompanyMSP;
    }

    // Stored by enum name. CashbackSettingsBlockWriter also rebuilds it from key index 3 with
    // valueOf, so constant names must match the text in chaincode keys and payloads exactly.
    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }
}
