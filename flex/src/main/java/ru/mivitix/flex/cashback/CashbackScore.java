/*
 * Holds one entry of loyalty points for a transport company over a date period. It is mapped to
 * table CASHBACK_SCORE through JPA and to the chaincode JSON through Jackson. CashbackService
 * parses chaincode payloads into it, and CashbackScoreBlockWriter stores it through
 * CashbackScoreRepository. Both period dates pass through the LocalDate converters in each
 * direction. The bill link is read from a nested bill object but kept only as its UUID.
 */
package ru.mivitix.flex.cashback;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.mivitix.flex.cashback.enums.CashbackChangingReason;
import ru.mivitix.flex.cashback.enums.CashbackDirection;
import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;

/**
 * ignoreUnknown lets chaincode JSON carry extra fields without failing the parse, and the two
 * listed names keep Hibernate proxy internals out of serialized output.
 */
@Entity
@Table(name = "CASHBACK_SCORE")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class CashbackScore extends BlockchainEntity {
    /**
     * Идентификатор (#ID)
     */
    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    /**
     * MSP-идентификатор организации ТК (#RU001)
     */
    @Column(name = "TRANSPORT_COMPANY_MSP")
    @JsonProperty("transportCompanyMSP")
    private String transportCompanyMSP;

    /**
     * Наименование организации ТК (#RU001TK)
     */
    @Column(name = "TRANSPORT_COMPANY_NAME")
    @JsonProperty("transportCompanyName")
    private String transportCompanyName;

    /**
     * Дата начала периода сбора очков (#1547251200000)
     */
    @Column(name = "PERIOD_START_DATE")
    @JsonProperty("periodStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate periodStartDate;

    /**
     * Дата конца периода сбора очков (#1547251200000)
     */
    @Column(name = "PERIOD_END_DATE")
    @JsonProperty("periodEndDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate periodEndDate;

    /**
     * Причина, по которой обновляются очки
     *
     * @see CashbackChangingReason
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "REASON")
    @JsonProperty("reason")
    private CashbackChangingReason reason;

    /**
     * Кол-во добавляемых или списываемых очков (#1243)
     */
    @Column(name = "COUNT")
    @JsonProperty("count")
    private long count;

    /**
     * Тип страхования, за которое добавляются очки (#AC)
     *
     * @see InsuranceType
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "INSURANCE_TYPE")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;

    /**
     * Направление курсирования очков
     *
     * @see CashbackDirection
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DIRECTION")
    @JsonProperty("direction")
    private CashbackDirection direction;

    /**
     * Uid документа оплаты, если очки добавлены за оплату
     */
    @Column(name = "BILL_UID")
    @JsonProperty("bill")
    @JsonDeserialize(converter = BillUidDeserializer.class)
    private UUID billUid;


    // The uid is the @Id with no generator, so it must be set before saving; saving another object
    // with the same uid overwrites that row.
    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public String getTransportCompanyMSP() {
        return transportCompanyMSP;
    }

    public void setTransportCompanyMSP(String transportCompanyMSP) {
        this.transportCompanyMSP = transportCompanyMSP;
    }

    public String getTransportCompanyName() {
        return transportCompanyName;
    }

    public void setTransportCompanyName(String transportCompanyName) {
        this.transportCompanyName = transportCompanyName;
    }

    // Converted by LocalDateSerializer and LocalDateDeserializer in both JSON directions;
    // periodEndDate uses the same pair, so both ends share one format.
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

    // Stored by enum name (EnumType.STRING), so renaming a constant leaves old rows unreadable; a
    // JSON name that matches no constant makes Jackson throw, and CashbackService turns that into
    // ChaincodeOperationException.
    public CashbackChangingReason getReason() {
        return reason;
    }

    public void setReason(CashbackChangingReason reason) {
        this.reason = reason;
    }

    // A primitive long: a payload without "count" leaves it at 0, and it can never be null.
    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    // Stored by enum name as well, so the same renaming and unknown-name rules as for reason
    // apply.
    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    // Also stored by name, so the column holds the constant's text rather than its ordinal.
    public CashbackDirection getDirection() {
        return direction;
    }

    public void setDirection(CashbackDirection direction) {
        this.direction = direction;
    }

    // Filled on reading from the "bill" JSON property, which must be a Bill object that
    // BillUidDeserializer reduces to its id. On writing, Jackson emits "bill" as the plain UUID,
    // since no serialize converter is set. It stays null when the payload has no bill.
    public UUID getBillUid() {
        return billUid;
    }

    public void setBillUid(UUID billUid) {
        this.billUid = billUid;
    }
}
