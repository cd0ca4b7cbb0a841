/*
 * JPA entity and JSON model for one distribution settings record, keyed by uid and tied to a
 * transport company MSP. Each field carries both a column mapping and a JSON property name, so the
 * same object serves as the chaincode payload parsed by DistributionService and as a row of the
 * distribution_settings table. Entities are kept in the Hibernate second-level cache with
 * read-write concurrency.
 */
package ru.mivitix.flex.distribution;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

/**
 * Ignoring hibernateLazyInitializer and handler keeps Hibernate proxy internals out of the JSON.
 * ignoreUnknown lets chaincode payloads carry extra properties without breaking parsing.
 */
@Entity
@Table(name = "distribution_settings", indexes= {})
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class DistributionSettings extends BlockchainEntity {
    private static final Log log = LogFactory.getLog(DistributionSettings.class);

    @Id
    @Column(name = "uid")
    @JsonProperty("uid")
    private UUID uid;

    // The JSON name transportCompanyMSP differs from the Java field name. It is the same key
    // DistributionService sends in its query arguments.
    @Column(name = "transport_msp")
    @JsonProperty("transportCompanyMSP")
    private String transportMsp;

    // The whole map is stored in one column as JSON text by the converter. Each arbitrary string
    // key maps to a pair of ratios.
    @Column(name = "distribution")
    @Convert(converter = DistributionSettingsValueConverter.class)
    @JsonProperty("distribution")
    private Map<String, DistributionSettingsValue> distribution;

    // Only JSON goes through the custom serializer and deserializer. The column itself has no
    // @Convert and uses JPA's default LocalDateTime mapping.
    @Column(name = "created_date_time")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    @Column(name = "updated_date_time")
    @JsonProperty("updatedDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime updatedDateTime;

    // This date decides which record is in force. The repository picks the latest start date that
    // is not after now, so a record with a future date stays inactive until that date arrives.
    @Column(name = "actual_start_date")
    @JsonProperty("actualStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate actualStartDate;

    // Returns the class logger. It is static and is not part of the entity's persisted or JSON
    // state.
    public static Log getLog() {
        return log;
    }

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public String getTransportMsp() {
        return transportMsp;
    }

    public void setTransportMsp(String transportMsp) {
        this.transportMsp = transportMsp;
    }

    public Map<String, DistributionSettingsValue> getDistribution() {
        return distribution;
    }

    public void setDistribution(Map<String, DistributionSettingsValue> distribution) {
        this.distribution = distribution;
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

    public LocalDate getActualStartDate() {
        return actualStartDate;
    }

    public void setActualStartDate(LocalDate actualStartDate) {
        this.actualStartDate = actualStartDate;
    }
}
