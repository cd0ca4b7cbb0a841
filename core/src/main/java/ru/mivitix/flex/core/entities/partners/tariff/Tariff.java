/*
 * Persists and serializes one insurance tariff for a transport party, identified by the triple
 * key, transportMsp and insuranceType, which TariffPK mirrors as its JPA id class. Scalar columns
 * hold dates, confirmation flags and pricing numbers. Three one-to-many child lists (tariff lines,
 * scoring ratios and insurance confirmations) are owned by the child side through each child's
 * tariff field. The child-list setters set that back-reference on every element, then refill the
 * list already held instead of swapping it, so Hibernate keeps tracking one collection for orphan
 * removal. Equality and hashing use only the three key fields.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Type;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.InsuranceConfirmationListDeserializer;
import ru.mivitix.flex.core.json.serialization.InsuranceConfirmationListSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.json.serialization.RegionSetDeserializer;

/**
 * Тарифы и условия страхования (Insurance Tariffs and Conditions).
 * Описывает условия страхования перевозки для экспедитора.
 */
@Entity
@IdClass(Tariff.TariffPK.class)
@Table(name = "TARIFF")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class Tariff extends BlockchainEntity {
    // Static logger, exposed through getLog; setScoringRatios writes its debug line through it.
    static final private Log log = LogFactory.getLog(Tariff.class);

    public static Log getLog() {
        return log;
    }

    // First of three @Id fields. Their names and types must match the fields of TariffPK, which
    // @IdClass uses as the key, so renaming one here means renaming it there too.
    @Id
    @Column(name = "KEY")
    @JsonProperty("key")
    private String key;

    // Mapped to JSON as "TransportMSP", unlike the camel-case names of the other properties, so
    // clients must send that exact spelling.
    @Id
    @Column(name = "TRANSPORT_MSP")
    @JsonProperty("TransportMSP")
    private String transportMsp;

    // Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable;
    // TariffManager parses the same column back with InsuranceType.valueOf.
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "INSURANCE_TYPE")
    @JsonProperty("insuranceType")
    private InsuranceType insuranceType;

    // Goes through the project's own LocalDateTime converters in both directions, so the JSON text
    // format is whatever those converters define.
    @Column(name = "CREATED_DATE_TIME")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    // Date only, with no time part, handled by the separate LocalDate converter pair.
    @Column(name = "ACTUAL_START_DATE")
    @JsonProperty("actualStartDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate actualStartDate;

    // Primitive int, so it can't be null and stays 0 when the incoming JSON omits it.
    @Column(name = "COOLING_OFF_PERIOD")
    @JsonProperty("coolingOffPeriod")
    private int coolingOffPeriod;

    // Timestamp kept beside the confirmedZunami flag below; the two are separate columns, each set
    // through its own setter.
    @Column(name = "CONFIRMED_ZUNAMI_DATE_TIME")
    @JsonProperty("confirmedZunamiDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime confirmedZunamiDateTime;

    @Column(name = "CONFIRMED_ZUNAMI")
    @JsonProperty("confirmedZunami")
    private boolean confirmedZunami;

    @Column(name = "CONFIRMED_TRANSPORT_DATE_TIME")
    @JsonProperty("confirmedTransportDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime confirmedTransportDateTime;

    @Column(name = "CONFIRMED_TRANSPORT")
    @JsonProperty("confirmedTransport")
    private boolean confirmedTransport;

    // A float, while the other ratios in this class are double, so it carries less precision.
    @Column(name = "DANGEROUS_REGION_RATIO")
    @JsonProperty("dangerousRegionRatio")
    private float dangerousRegionRatio;

    // Loaded eagerly with each tariff, and every entity operation cascades to the regions. No
    // @JoinTable is given, so the join table takes the provider's default naming. Incoming JSON is
    // converted by RegionSetDeserializer.
    @ManyToMany(
            fetch = FetchType.EAGER,
            cascade = {CascadeType.ALL}
    )
    @JsonProperty("dangerousRegions")
    @JsonDeserialize(converter = RegionSetDeserializer.class)
    private Set<Region> dangerousRegions;

    // Owned by TariffLine.tariff through mappedBy, so the foreign key is written from each line's
    // own tariff reference. orphanRemoval deletes any line dropped from this list, and by default
    // a @OneToMany is fetched lazily.
    @OneToMany(cascade = CascadeType.ALL, targetEntity = TariffLine.class, mappedBy = "tariff", orphanRemoval = true)
    @JsonProperty("tariffLines")
    private List<TariffLine> tariffLines;

    @Column(name = "USE_DECLARED_VALUE_CALCULATION")
    @JsonProperty("useDeclaredValueCalculation")
    private boolean useDeclaredValueCalculation;

    // Like the other primitive numbers it can't hold null and reads as 0 when JSON omits it.
    @Column(name = "DECLARED_VALUE_RATIO")
    @JsonProperty("declaredValueRatio")
    private double declaredValueRatio;

    @Column(name = "DECLARED_VALUE_LIMIT")
    @JsonProperty("declaredValueLimit")
    private long declaredValueLimit;

    @Column(name = "USE_FIXED_PRICE")
    @JsonProperty("useFixedPrice")
    private boolean useFixedPrice;

    // A whole-number long, like declaredValueLimit, while the ratios are floating point.
    @Column(name = "FIXED_PRICE")
    @JsonProperty("fixedPrice")
    private long fixedPrice;

    @Column(name = "USE_SCORING")
    @JsonProperty("useScoring")
    private boolean useScoring;

    @Column(name = "CORRECTION_RATIO")
    @JsonProperty("correctionRatio")
    private double correctionRatio;

    // Same ownership and orphan removal as tariffLines; setScoringRatios keeps each element's
    // back-reference in step.
    @OneToMany(cascade = CascadeType.ALL, targetEntity = ScoringRatio.class, mappedBy = "tariff", orphanRemoval = true)
    @JsonProperty("scoringRatios")
    private List<ScoringRatio> scoringRatios;

    // Unlike the other two child lists, JSON in and out goes through custom list converters.
    @OneToMany(cascade = CascadeType.ALL, targetEntity = InsuranceConfirmation.class, mappedBy = "tariff", orphanRemoval = true)
    @JsonProperty("insuranceConfirmations")
    @JsonSerialize(converter = InsuranceConfirmationListSerializer.class)
    @JsonDeserialize(converter = InsuranceConfirmationListDeserializer.class)
    private List<InsuranceConfirmation> insuranceConfirmations;

    // A boxed Boolean, unlike the other flags, so null is a third state distinct from false and
    // callers must check it before unboxing.
    @Column(name = "use_insurance_sum_as_provided")
    @JsonProperty("useInsuranceSumAsProvided")
    private Boolean useInsuranceSumAsProvided;  //Использовать сумму цену заказа или сумму страховки в заявке для рассчета премии

    // Free-form map stored in one column through the custom Hibernate type named here; toString
    // leaves it out.
    @Column(name = "EXTRA_DATA")
    @Type(type = "ru.mivitix.flex.core.db.jsonsupport.JsonMapType")
    @JsonProperty("extraData")
    private Map<String, Object> extraData;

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

    public int getCoolingOffPeriod() {
        return coolingOffPeriod;
    }

    public void setCoolingOffPeriod(int coolingOffPeriod) {
        this.coolingOffPeriod = coolingOffPeriod;
    }

    public String getTransportMsp() {
        return transportMsp;
    }

    public void setTransportMsp(String transportMsp) {
        this.transportMsp = transportMsp;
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

    public float getDangerousRegionRatio() {
        return dangerousRegionRatio;
    }

    public void setDangerousRegionRatio(float dangerousRegionRatio) {
        this.dangerousRegionRatio = dangerousRegionRatio;
    }

    // Returns the held set itself, so changes made through it change the entity.
    public Set<Region> getDangerousRegions() {
        return dangerousRegions;
    }

    public void setDangerousRegions(Set<Region> dangerousRegions) {
        this.dangerousRegions = dangerousRegions;
    }

    public List<TariffLine> getTariffLines() {
        return tariffLines;
    }

    public void setTariffLines(List<TariffLine> tariffLines) {
        // The argument must not be null, because the loop dereferences it first. Each line is
        // pointed at this tariff because TariffLine owns the relation and its join columns are
        // non-nullable.
        for (TariffLine tariffLine : tariffLines) {
            tariffLine.setTariff(this);
        }
        // The first assignment adopts the caller's list as the tracked collection.
        if (this.tariffLines == null) {
            this.tariffLines = tariffLines;
        } else if (this.tariffLines != tariffLines) {
            this.tariffLines.clear();
            this.tariffLines.addAll(tariffLines);
        }
    }

    public boolean isUseDeclaredValueCalculation() {
        return useDeclaredValueCalculation;
    }

    public void setUseDeclaredValueCalculation(boolean useDeclaredValueCalculation) {
        this.useDeclaredValueCalculation = useDeclaredValueCalculation;
    }

    public double getDeclaredValueRatio() {
        return declaredValueRatio;
    }

    public void setDeclaredValueRatio(double declaredValueRatio) {
        this.declaredValueRatio = declaredValueRatio;
    }

    public long getDeclaredValueLimit() {
        return declaredValueLimit;
    }

    public void setDeclaredValueLimit(long declaredValueLimit) {
        this.declaredValueLimit = declaredValueLimit;
    }

    public boolean isUseFixedPrice() {
        return useFixedPrice;
    }

    public void setUseFixedPrice(boolean useFixedPrice) {
        this.useFixedPrice = useFixedPrice;
    }

    public long getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(long fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public boolean isUseScoring() {
        return useScoring;
    }

    public void setUseScoring(boolean useScoring) {
        this.useScoring = useScoring;
    }

    public double getCorrectionRatio() {
        return correctionRatio;
    }

    public void setCorrectionRatio(double correctionRatio) {
        this.correctionRatio = correctionRatio;
    }

    public List<ScoringRatio> getScoringRatios() {
        return scoringRatios;
    }

    public void setScoringRatios(List<ScoringRatio> scoringRatios) {
        // Logs the whole list, through its elements' toString, before changing anything.
        getLog().debug("setScoringRatios: " + scoringRatios);
        // Same contract as setTariffLines: a non-null argument, the back-reference set first, and
        // a pass of the held instance left alone.
        for (ScoringRatio scoringRatio : scoringRatios) {
            scoringRatio.setTariff(this);
        }
        if (this.scoringRatios == null) {
            this.scoringRatios = scoringRatios;
        } else if (this.scoringRatios != scoringRatios) {
            this.scoringRatios.clear();
            this.scoringRatios.addAll(scoringRatios);
        }
    }

    public List<InsuranceConfirmation> getInsuranceConfirmations() {
        return insuranceConfirmations;
    }

    public void setInsuranceConfirmations(List<InsuranceConfirmation> insuranceConfirmations) {
        // peek sets each confirmation's owner while collect builds a fresh list, so this local
        // list is never the held object. The argument must not be null.
        insuranceConfirmations = insuranceConfirmations.stream().peek(insuranceConfirmation -> insuranceConfirmation.setTariff(this)).collect(Collectors.toList());
        if (this.insuranceConfirmations == null) {
            this.insuranceConfirmations = insuranceConfirmations;
        } else {
            // Because the local list is always new, clear() never touches it. The held instance is
            // emptied and refilled even when the caller passed that very list, since its elements
            // were already copied out.
            this.insuranceConfirmations.clear();
            if (insuranceConfirmations != null)
                this.insuranceConfirmations.addAll(insuranceConfirmations);
        }
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public Boolean getUseInsuranceSumAsProvided() {
        return useInsuranceSumAsProvided;
    }

    public void setUseInsuranceSumAsProvided(Boolean useInsuranceSumAsProvided) {
        this.useInsuranceSumAsProvided = useInsuranceSumAsProvided;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        // Leaves out extraData and insuranceConfirmations. Printing tariffLines calls
        // TariffLine.toString, which prints only this tariff's key, so the two never recurse into
        // each other.
        return "Tariff{" +
                "key='" + key + '\'' +
                ", createdDateTime=" + createdDateTime +
                ", actualStartDate=" + actualStartDate +
                ", coolingOffPeriod=" + coolingOffPeriod +
                ", transportMsp='" + transportMsp + '\'' +
                ", confirmedZunamiDateTime=" + confirmedZunamiDateTime +
                ", confirmedZunami=" + confirmedZunami +
                ", confirmedTransportDateTime=" + confirmedTransportDateTime +
                ", confirmedTransport=" + confirmedTransport +
                ", dangerousRegionRatio=" + dangerousRegionRatio +
                ", dangerousRegions=" + dangerousRegions +
                ", tariffLines=" + tariffLines +
                ", useDeclaredValueCalculation=" + useDeclaredValueCalculation +
                ", declaredValueRatio=" + declaredValueRatio +
                ", declaredValueLimit=" + declaredValueLimit +
                ", useFixedPrice=" + useFixedPrice +
                ", useInsuranceSumAsProvided=" + useInsuranceSumAsProvided +
                ", fixedPrice=" + fixedPrice +
                ", useScoring=" + useScoring +
                ", correctionRatio=" + correctionRatio +
                ", scoringRatios=" + scoringRatios +
                ", insuranceType=" + insuranceType +
                '}';
    }

    // Composite id class. Its field names and types must match the three @Id fields of Tariff, and
    // JPA needs both the no-arg constructor and Serializable.
    public static class TariffPK implements Serializable {
        protected String key;
        protected String transportMsp;
        protected InsuranceType insuranceType;

        public TariffPK() {
        }

        /**
         * Arguments run insuranceType, transportMsp, key, the reverse of the field order in
         * Tariff, and TariffBlockWriter passes them in that order.
         */
        public TariffPK(InsuranceType insuranceType, String transportMsp, String key) {
            this.insuranceType = insuranceType;
            this.transportMsp = transportMsp;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TariffPK tariffPK = (TariffPK) o;

            // Enum constants are singletons, so == is a full comparison and also handles null.
            if (insuranceType != tariffPK.insuranceType) return false;
            // Null-safe comparison: two null values count as equal.
            if (transportMsp != null ? !transportMsp.equals(tariffPK.transportMsp) : tariffPK.transportMsp != null)
                return false;
            return key != null ? key.equals(tariffPK.key) : tariffPK.key == null;

        }

        @Override
        public int hashCode() {
            // Combines insuranceType, transportMsp and key with factor 31, and a null part adds 0.
            // The order differs from Tariff.hashCode, so the same three values hash differently in
            // the two classes.
            int result = insuranceType != null ? insuranceType.hashCode() : 0;
            result = 31 * result + (transportMsp != null ? transportMsp.hashCode() : 0);
            result = 31 * result + (key != null ? key.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "TariffPK{" +
                    "insuranceType=" + insuranceType +
                    ", transportMsp='" + transportMsp + '\'' +
                    ", key='" + key + '\'' +
                    '}';
        }
    }

    // Equality rests on the composite key alone, so two tariffs with the same key but different
    // lines or prices compare equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tariff tariff = (Tariff) o;

        if (key != null ? !key.equals(tariff.key) : tariff.key != null) return false;
        if (transportMsp != null ? !transportMsp.equals(tariff.transportMsp) : tariff.transportMsp != null)
            return false;
        return insuranceType == tariff.insuranceType;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the two consistent. Example: key "a" (hash
        // 97) with the other two null gives 97, then 31*97 = 3007, then 31*3007 = 93217.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (transportMsp != null ? transportMsp.hashCode() : 0);
        result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
        return result;
    }
}
