/*
 * Holds one insurance row per invoice and insurance type as a JPA entity that is also read from
 * and written to JSON. The pair of invoice UID and insurance type is the primary key. It is
 * modelled twice: as the two @Id fields here and as the nested InsurancePolicyRowPK class, which
 * must keep the same field names and types. Several optional fields are boxed so the database and
 * JSON can hold null, while their getters turn null into 0 or false. Equality and hashing use only
 * the key pair.
 */
package ru.mivitix.flex.core.entities.policy;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Index;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;

/**
 * The two indexes serve the repository lookups by insurance UID and by invoice UID. Jackson
 * ignores getters here (getterVisibility NONE), so JSON is built from the annotated fields, and
 * the getters' null-to-zero defaults never reach serialized output. Unknown JSON properties are
 * skipped rather than failing the read.
 */
@Entity
@IdClass(InsurancePolicyRow.InsurancePolicyRowPK.class)
@Table(name = "POLICY_ROW",
        indexes = {
                @Index(name = "insurance_uid_index", columnList = "insurance_uid"),
        @Index(name = "policy_row_invoice_uid_index", columnList = "invoice_uid")
        })
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class InsurancePolicyRow extends BlockchainEntity {

    // First half of the composite key. @IdClass requires this field to match
    // InsurancePolicyRowPK.invoiceUID by name and type.
    @Id
    @Column(name = "INVOICE_UID")
    @JsonProperty("invoiceUID")
    UUID invoiceUID;

    // Second half of the key, stored as the constant's name. Reordering enum constants is
    // harmless, but renaming one leaves existing rows and keys unreadable through valueOf.
    @Id
    @Enumerated(EnumType.STRING)
    @Column(name = "INSURANCE_TYPE")
    @JsonProperty("insuranceType")
    InsuranceType insuranceType;

    // The JSON name insuranceNumber differs from the field name, so both the column and the JSON
    // property must be renamed if this field is.
    @Column(name = "INSURANCE_NUMBER")
    @JsonProperty("insuranceNumber")
    private String insurancePolicyNumber;

    // Rows whose column is null are the ones
    // InsurancePolicyRowRepository.countRowsForPolicyCreation counts.
    @Column(name = "INSURANCE_UID")
    @JsonProperty("insuranceUID")
    UUID insurancePolicyUID;

    @Column(name = "CARGO_KIND")
    @JsonProperty("cargoKind")
    private String cargoKind;

    // Dates pass through the project's own converters in both directions instead of Jackson's
    // default LocalDate handling.
    @Column(name = "INVOICE_DATE")
    @JsonProperty("invoiceDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate invoiceDate;

    @Column(name = "ARRIVAL_PLANNED_DATE")
    @JsonProperty("arrivalPlannedDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate arrivalPlannedDate;

    @Column(name = "DEPARTURE_KLADR")
    @JsonProperty("departureKLADR")
    private String departureKLADR;

    @Column(name = "DEPARTURE_CITY_NAME")
    @JsonProperty("departureCityName")
    private String departureCityName;

    @Column(name = "ARRIVAL_KLADR")
    @JsonProperty("arrivalKLADR")
    private String arrivalKLADR;

    @Column(name = "ARRIVAL_CITY_NAME")
    @JsonProperty("arrivalCityName")
    private String arrivalCityName;

    // Primitive long, so it is 0 rather than null when never set, unlike declaredValueInKops and
    // insuranceSum.
    @Column(name = "TOTAL_SUM_IN_KOPS")
    @JsonProperty("totalSumInKops")
    private long totalSumInKops;

    // Boxed so the column and JSON can be null. getDeclaredValueInKops reports null as 0.
    @Column(name = "DECLARED_VALUE_IN_KOPS")
    @JsonProperty("declaredValueInKops")
    private Long declaredValueInKops;

    @Column(name = "INSURANCE_SUM")
    @JsonProperty("insuranceSum")
    private Long insuranceSum;

    @Column(name = "FREIGHT")
    @JsonProperty("freight")
    private long freight;

    @Column(name = "INVOICE_NUMBER")
    @JsonProperty("invoiceNumber")
    private String invoiceNumber;

    @Column(name = "EXTRA_VEHICLE")
    @JsonProperty("extraVehicle")
    private String extraVehicle;

    @Column(name = "FORWARDING_AGENT")
    @JsonProperty("forwardingAgent")
    private String forwardingAgent;

    @Column(name = "DRIVER")
    @JsonProperty("driver")
    private String driver;

    @Column(name = "VEHICLE_INFO")
    @JsonProperty("vehicleInfo")
    private String vehicleInfo;

    // Boxed and nullable. getInsuranceSection returns 0 for null, so callers cannot tell a missing
    // section from section 0.
    @Column(name = "INSURANCE_SECTION")
    @JsonProperty("insuranceSection")
    private Integer insuranceSection;

    @Column(name = "individual_number")
    @JsonProperty("individualNumber")
    private String individualPolicyNumber;

    // Nullable. isHasCorrection treats null as false.
    @Column(name = "has_correction")
    @JsonProperty("hasCorrection")
    private Boolean hasCorrection;

    @Column(name = "insurance_beneficiary")
    @JsonProperty("insuranceBeneficiary")
    private String insuranceBeneficiary;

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

    public String getCargoKind() {
        return cargoKind;
    }

    public void setCargoKind(String cargoKind) {
        this.cargoKind = cargoKind;
    }

    public LocalDate getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(LocalDate invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public LocalDate getArrivalPlannedDate() {
        return arrivalPlannedDate;
    }

    public void setArrivalPlannedDate(LocalDate arrivalPlannedDate) {
        this.arrivalPlannedDate = arrivalPlannedDate;
    }

    public String getDepartureKLADR() {
        return departureKLADR;
    }

    public void setDepartureKLADR(String departureKLADR) {
        this.departureKLADR = departureKLADR;
    }

    public String getDepartureCityName() {
        return departureCityName;
    }

    public void setDepartureCityName(String departureCityName) {
        this.departureCityName = departureCityName;
    }

    public String getArrivalKLADR() {
        return arrivalKLADR;
    }

    public void setArrivalKLADR(String arrivalKLADR) {
        this.arrivalKLADR = arrivalKLADR;
    }

    public String getArrivalCityName() {
        return arrivalCityName;
    }

    public void setArrivalCityName(String arrivalCityName) {
        this.arrivalCityName = arrivalCityName;
    }

    public long getTotalSumInKops() {
        return totalSumInKops;
    }

    public void setTotalSumInKops(long totalSumInKops) {
        this.totalSumInKops = totalSumInKops;
    }

    // A stored null comes back as 0L. For example, a row loaded with DECLARED_VALUE_IN_KOPS null
    // returns 0, while toString still prints null.
    public long getDeclaredValueInKops() {
        return declaredValueInKops == null ? 0L : declaredValueInKops;
    }

    // The parameter is a primitive that is autoboxed, so this setter can never store null. Only
    // loading or JSON can leave the field null.
    public void setDeclaredValueInKops(long declaredValueInKops) {
        this.declaredValueInKops = declaredValueInKops;
    }

    // A null insuranceSum is reported as 0L, the same way as declaredValueInKops.
    public long getInsuranceSum() {
        return insuranceSum == null ? 0L : insuranceSum;
    }

    public void setInsuranceSum(long insuranceSum) {
        this.insuranceSum = insuranceSum;
    }

    public long getFreight() {
        return freight;
    }

    public void setFreight(long freight) {
        this.freight = freight;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getExtraVehicle() {
        return extraVehicle;
    }

    public void setExtraVehicle(String extraVehicle) {
        this.extraVehicle = extraVehicle;
    }

    public String getForwardingAgent() {
        return forwardingAgent;
    }

    public void setForwardingAgent(String forwardingAgent) {
        this.forwardingAgent = forwardingAgent;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public UUID getInvoiceUID() {
        return invoiceUID;
    }

    public void setInvoiceUID(UUID invoiceUID) {
        this.invoiceUID = invoiceUID;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public int getInsuranceSection() {
        return insuranceSection == null ? 0 : insuranceSection;
    }

    public void setInsuranceSection(int insuranceSection) {
        this.insuranceSection = insuranceSection;
    }

    public String getIndividualPolicyNumber() {
        return individualPolicyNumber;
    }

    public void setIndividualPolicyNumber(String individualPolicyNumber) {
        this.individualPolicyNumber = individualPolicyNumber;
    }

    // The declared type is Boolean, but this method never returns null: a null field yields false.
    public  Boolean isHasCorrection() {
        if (hasCorrection == null) {
            return false;
        }
        return hasCorrection;
    }

    public void setHasCorrection(Boolean hasCorrection) {
        this.hasCorrection = hasCorrection;
    }

    public String getInsuranceBeneficiary() {
        return insuranceBeneficiary;
    }

    public void setInsuranceBeneficiary(String insuranceBeneficiary) {
        this.insuranceBeneficiary = insuranceBeneficiary;
    }

    // Prints the raw fields, so nullable sums and the section appear as null rather than the 0 the
    // getters give. insuranceBeneficiary is not included.
    @Override
    public String toString() {
        return "InsurancePolicyRow{" +
                "invoiceUID=" + invoiceUID +
                ", insuranceType=" + insuranceType +
                ", insurancePolicyNumber='" + insurancePolicyNumber + '\'' +
                ", insurancePolicyUID=" + insurancePolicyUID +
                ", cargoKind='" + cargoKind + '\'' +
                ", invoiceDate=" + invoiceDate +
                ", arrivalPlannedDate=" + arrivalPlannedDate +
                ", departureKLADR='" + departureKLADR + '\'' +
                ", departureCityName='" + departureCityName + '\'' +
                ", arrivalKLADR='" + arrivalKLADR + '\'' +
                ", arrivalCityName='" + arrivalCityName + '\'' +
                ", totalSumInKops=" + totalSumInKops +
                ", declaredValueInKops=" + declaredValueInKops +
                ", insuranceSum=" + insuranceSum +
                ", freight=" + freight +
                ", invoiceNumber='" + invoiceNumber + '\'' +
                ", extraVehicle='" + extraVehicle + '\'' +
                ", forwardingAgent='" + forwardingAgent + '\'' +
                ", driver='" + driver + '\'' +
                ", vehicleInfo='" + vehicleInfo + '\'' +
                ", insuranceSection=" + insuranceSection +
                ", individualPolicyNumber='" + individualPolicyNumber + '\'' +
                ", hasCorrection=" + hasCorrection +
                '}';
    }

    // Two rows are equal when invoiceUID and insuranceType match, whatever their other fields
    // hold. Dereferencing this row's invoiceUID throws NullPointerException if it is null. The ==
    // check on the enum is null-safe.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InsurancePolicyRow that = (InsurancePolicyRow) o;

        if (!invoiceUID.equals(that.invoiceUID)) return false;
        return insuranceType == that.insuranceType;
    }

    @Override
    public int hashCode() {
        // Combines the two key hashes as 31 * hash(invoiceUID) + hash(insuranceType), consistent
        // with equals. It throws NullPointerException if either key field is null.
        int result = invoiceUID.hashCode();
        result = 31 * result + insuranceType.hashCode();
        return result;
    }

    // The @IdClass key that JPA and the repository use for lookups. It is Serializable as JPA
    // requires for id classes. Unlike the entity, its equals and hashCode accept null fields, so a
    // key with a null type (as InsurancePolicyRowBlockWriter can build) still compares and hashes.
    public static class InsurancePolicyRowPK implements Serializable {
        protected UUID invoiceUID;
        protected InsuranceType insuranceType;

        public InsurancePolicyRowPK() {
        }

        /**
         * The parameters are the invoice UID first, then the type.
         */
        public InsurancePolicyRowPK(UUID invoiceUID, InsuranceType it) {
            this.insuranceType = it;
            this.invoiceUID = invoiceUID;
        }



        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InsurancePolicyRowPK that = (InsurancePolicyRowPK) o;

            if (invoiceUID != null ? !invoiceUID.equals(that.invoiceUID) : that.invoiceUID != null) return false;
            return insuranceType == that.insuranceType;
        }

        @Override
        public int hashCode() {
            // With a null invoiceUID and a null insuranceType the hash is 31 * 0 + 0 = 0.
            int result = invoiceUID != null ? invoiceUID.hashCode() : 0;
            result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Renders as the UUID, an underscore, then the enum name. A null part prints as
            // "null".
            return invoiceUID + "_" + insuranceType;
        }
    }
}
