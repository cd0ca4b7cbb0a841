/*
 * JPA entity for the invoice table, read from and written to JSON by Jackson, mostly under
 * property names set on each field. Indexes cover the date, the creation and update timestamps,
 * the number and the three digest columns. Dates go through custom LocalDate and LocalDateTime
 * converters, and the service set goes through its own converters. On input, unknown JSON
 * properties and Hibernate proxy fields are ignored. Identity rests on uid alone: equals and
 * hashCode compare nothing else.
 */
package ru.mivitix.flex.core.entities.invoice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.BatchSize;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;
import ru.mivitix.flex.core.json.serialization.ServiceSetDeserializer;
import ru.mivitix.flex.core.json.serialization.ServiceSetSerializer;

/**
 * Накладная
 */
@Entity
@Table(name = "invoice", indexes = {
        @Index(name = "date_index", columnList = "date_date"),
        @Index(name = "updated_date_time_index", columnList = "updated_date_time"),
        @Index(name = "created_date_time_index", columnList = "created_date_time"),
        @Index(name = "invoice_number_asc_index", columnList = "number"),
        @Index(name = "invoice_sender_digest_asc_index", columnList = "sender_digest"),
        @Index(name = "invoice_receiver_digest_asc_index", columnList = "receiver_digest"),
        @Index(name = "invoice_payer_digest_asc_index", columnList = "payer_digest")
})
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class Invoice extends BlockchainEntity {

    private static final Log log = LogFactory.getLog(Invoice.class);

    // Primary key with no generation annotation, so the caller or the parsed JSON must supply it;
    // equals and hashCode use only this value.
    @Id
    @Column(name = "uid")
    @JsonProperty("uid")
    private UUID uid;

    // Kept as text, not a number, and covered by invoice_number_asc_index.
    @Column(name = "number")
    @JsonProperty("number")
    private String number;

    // Column date_date, covered by date_index. The field has no @JsonProperty; its JSON name
    // "date" comes from getDate and from the annotated setter.
    @Column(name = "date_date")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate date;

    // The JSON name is dateOfArrival, not arrivalDate; it uses the same LocalDate converters as
    // date.
    @Column(name = "arrival_date")
    @JsonProperty("dateOfArrival")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate arrivalDate;

    // Indexed; InvoiceBlockWriter.transform cuts any value longer than 255 characters to its first
    // 254 before it returns the entity.
    @Column(name = "sender_digest")
    @JsonProperty("senderDigest")
    private String senderDigest;

    // Same indexing and the same trimming in InvoiceBlockWriter as senderDigest.
    @Column(name = "receiver_digest")
    @JsonProperty("receiverDigest")
    private String receiverDigest;

    // Same indexing and the same trimming in InvoiceBlockWriter as senderDigest.
    @Column(name = "payer_digest")
    @JsonProperty("payerDigest")
    private String payerDigest;

    // The JSON keys keep the upper-case KLADR spelling, and Jackson matches names by case, so
    // input must use departureKLADR and arrivalKLADR exactly.
    @Column(name = "departure_kladr")
    @JsonProperty("departureKLADR")
    private String departureKLADR;

    @Column(name = "arrival_kladr")
    @JsonProperty("arrivalKLADR")
    private String arrivalKLADR;

    // A value that is not a valid UUID string makes Jackson fail to parse the whole invoice.
    @Column(name = "departure_city_uid")
    @JsonProperty("departureCityUID")
    private UUID departureCityUID;

    @Column(name = "arrival_city_uid")
    @JsonProperty("arrivalCityUID")
    private UUID arrivalCityUID;

    // Plain city names kept next to the city UUIDs; nothing in this class checks that a name
    // matches its UUID.
    @Column(name = "departure_city_name")
    @JsonProperty("departureCityName")
    private String departureCityName;

    @Column(name = "arrival_city_name")
    @JsonProperty("arrivalCityName")
    private String arrivalCityName;

    // A primitive long, so an absent JSON value leaves 0 and the column never holds null, unlike
    // declaredValueInKops.
    @Column(name = "freight_in_kops")
    @JsonProperty("freightInKops")
    private long freightInKops;

    @Column(name = "service_kind")
    @JsonProperty("serviceKind")
    private String serviceKind;

    // Free text; this field has no link to the CargoKind entity or its repository.
    @Column(name = "cargo_kind")
    @JsonProperty("cargoKind")
    private String cargoKind;

    // A primitive int, so like the two float measures below it stays 0 when the JSON omits it.
    @Column(name = "amount")
    @JsonProperty("amount")
    private int amount;

    // A float keeps only about seven significant digits, so large or finely divided volumes and
    // weights are rounded.
    @Column(name = "net_volume")
    @JsonProperty("netVolume")
    private float netVolume;

    @Column(name = "net_weight")
    @JsonProperty("netWeight")
    private float netWeight;

    // A boxed Long, so null marks a missing declared value, kept apart from a declared value of 0.
    @Column(name = "declared_value_in_kops")
    @JsonProperty("declaredValueInKops")
    private Long declaredValueInKops;

    // Loaded eagerly with each invoice, in batches of up to 25 collections. The Service type from
    // this package owns the link through its invoice field, so each element must point back to
    // this invoice. CascadeType.ALL saves and deletes the services with the invoice, and
    // orphanRemoval deletes a service row once it is taken out of this set.
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, targetEntity = Service.class,
            mappedBy = "invoice", orphanRemoval = true)
    @BatchSize(size = 25)
    @JsonProperty("services")
    @JsonSerialize(converter = ServiceSetSerializer.class)
    @JsonDeserialize(converter = ServiceSetDeserializer.class)
    private Set<Service> services;

    // @Transient keeps this field out of the invoice table, but Jackson still reads and writes it
    // as policyRows.
    @Transient
    @JsonProperty("policyRows")
    private List<InsurancePolicyRow> policyRows;

    // Indexed by created_date_time_index; converted by the LocalDateTime converters.
    @Column(name = "created_date_time")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    // Indexed by updated_date_time_index; converted the same way as createdDateTime.
    @Column(name = "updated_date_time")
    @JsonProperty("updatedDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime updatedDateTime;

    @Column(name = "transport_company_msp")
    @JsonProperty("transportCompanyMSP")
    private String transportCompanyMSP;

    // Has no @Column and no @Transient, so JPA still stores it, under the column name that the
    // naming strategy gives by default; insuranceCompany below is mapped the same way.
    @JsonProperty("transportCompany")
    private String transportCompany;

    @JsonProperty("insuranceCompany")
    private String insuranceCompany;

    // The JSON keys use upper-case ITN while the Java names use Itn; the same holds for the
    // receiver and payer fields.
    @Column(name = "sender_itn")
    @JsonProperty("senderITN")
    private String senderItn;

    @Column(name = "receiver_itn")
    @JsonProperty("receiverITN")
    private String receiverItn;

    @Column(name = "payer_itn")
    @JsonProperty("payerITN")
    private String payerItn;

    // A boxed Boolean, so null, true and false are three separate stored states.
    @Column(name = "distinct_insurance_policy")
    @JsonProperty("distinctInsurancePolicy")
    private Boolean distinctInsurancePolicy;

    @Column(name = "insurance_company_msp")
    @JsonProperty("insuranceCompanyMSP")
    private String insuranceCompanyMSP;

    @Column(name = "distinct_policy_special_terms_key")
    @JsonProperty("distinctPolicySpecialTermsKey")
    private String distinctPolicySpecialTermsKey;

    @Column(name = "insurance_beneficiary")
    @JsonProperty("insuranceBeneficiary")
    private String insuranceBeneficiary;

    public UUID getUid() {
        return uid;
    }

    // Changing uid changes equals and hashCode, so it must not change while the invoice is held in
    // a hash-based set or used as a map key.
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

    // This setter carries the JSON name "date" for input, since the field itself has no
    // @JsonProperty.
    @JsonProperty("date")
    public void setDate(LocalDate date) {
        this.date = date;
    }

    public LocalDate getArrivalDate() {
        return arrivalDate;
    }

    public void setArrivalDate(LocalDate arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public String getSenderDigest() {
        return senderDigest;
    }

    public void setSenderDigest(String senderDigest) {
        this.senderDigest = senderDigest;
    }

    public String getReceiverDigest() {
        return receiverDigest;
    }

    public void setReceiverDigest(String receiverDigest) {
        this.receiverDigest = receiverDigest;
    }

    public String getPayerDigest() {
        return payerDigest;
    }

    public void setPayerDigest(String payerDigest) {
        this.payerDigest = payerDigest;
    }

    public String getDepartureKLADR() {
        return departureKLADR;
    }

    public void setDepartureKLADR(String departureKLADR) {
        this.departureKLADR = departureKLADR;
    }

    public String getArrivalKLADR() {
        return arrivalKLADR;
    }

    public void setArrivalKLADR(String arrivalKLADR) {
        this.arrivalKLADR = arrivalKLADR;
    }

    public UUID getDepartureCityUID() {
        return departureCityUID;
    }

    public void setDepartureCityUID(UUID departureCityUID) {
        this.departureCityUID = departureCityUID;
    }

    public UUID getArrivalCityUID() {
        return arrivalCityUID;
    }

    public void setArrivalCityUID(UUID arrivalCityUID) {
        this.arrivalCityUID = arrivalCityUID;
    }

    public String getDepartureCityName() {
        return departureCityName;
    }

    public void setDepartureCityName(String departureCityName) {
        this.departureCityName = departureCityName;
    }

    public String getArrivalCityName() {
        return arrivalCityName;
    }

    public void setArrivalCityName(String arrivalCityName) {
        this.arrivalCityName = arrivalCityName;
    }

    public long getFreightInKops() {
        return freightInKops;
    }

    public void setFreightInKops(long freightInKops) {
        this.freightInKops = freightInKops;
    }

    public String getServiceKind() {
        return serviceKind;
    }

    public void setServiceKind(String serviceKind) {
        this.serviceKind = serviceKind;
    }

    public String getCargoKind() {
        return cargoKind;
    }

    public void setCargoKind(String cargoKind) {
        this.cargoKind = cargoKind;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public float getNetVolume() {
        return netVolume;
    }

    public void setNetVolume(float netVolume) {
        this.netVolume = netVolume;
    }

    public float getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(float netWeight) {
        this.netWeight = netWeight;
    }

    public Long getDeclaredValueInKops() {
        return declaredValueInKops;
    }

    public void setDeclaredValueInKops(Long declaredValueInKops) {
        this.declaredValueInKops = declaredValueInKops;
    }

    // Returns the live set, so a Service added through it skips setServices and keeps whatever
    // invoice link it already had.
    public Set<Service> getServices() {
        return services;
    }

    // A null argument is ignored and the current set stays. Each service gets its back-reference
    // before the set is stored; without it, the owning side would have no invoice, and the rows
    // would be saved without the link.
    public void setServices(Set<Service> services) {
        if (services == null) {
            return;
        }
        for (Service service : services) {
            service.setInvoice(this);
        }
        this.services = services;
    }

    public List<InsurancePolicyRow> getPolicyRows() {
        return policyRows;
    }

    // Held in memory only: the list is not persisted and is absent after the invoice is reloaded
    // from the database.
    public void setPolicyRows(List<InsurancePolicyRow> policyRows) {
        this.policyRows = policyRows;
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

    public String getTransportCompanyMSP() {
        return transportCompanyMSP;
    }

    public void setTransportCompanyMSP(String transportCompanyMSP) {
        this.transportCompanyMSP = transportCompanyMSP;
    }

    public String getTransportCompany() {
        return transportCompany;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setTransportCompany(String transportCompany) {
        this.transportCompany = transportCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getSenderItn() {
        return senderItn;
    }

    public void setSenderItn(String senderItn) {
        this.senderItn = senderItn;
    }

    public String getReceiverItn() {
        return receiverItn;
    }

    public void setReceiverItn(String receiverItn) {
        this.receiverItn = receiverItn;
    }

    public String getPayerItn() {
        return payerItn;
    }

    public void setPayerItn(String payerItn) {
        this.payerItn = payerItn;
    }

    public Boolean getDistinctInsurancePolicy() {
        return distinctInsurancePolicy;
    }

    public void setDistinctInsurancePolicy(Boolean distinctInsurancePolicy) {
        this.distinctInsurancePolicy = distinctInsurancePolicy;
    }

    public String getInsuranceCompanyMSP() {
        return insuranceCompanyMSP;
    }

    public void setInsuranceCompanyMSP(String insuranceCompanyMSP) {
        this.insuranceCompanyMSP = insuranceCompanyMSP;
    }

    public String getInsuranceBeneficiary() {
        return insuranceBeneficiary;
    }

    public void setInsuranceBeneficiary(String insuranceBeneficiary) {
        this.insuranceBeneficiary = insuranceBeneficiary;
    }

    // Includes the services, so each Service's own toString runs. It leaves out policyRows, the
    // ITN fields, distinctInsurancePolicy, insuranceCompanyMSP, the special terms key and
    // insuranceBeneficiary.
    @Override
    public String toString() {
        return "Invoice{" +
                "uid=" + uid +
                ", number='" + number + '\'' +
                ", date=" + date +
                ", arrivalDate=" + arrivalDate +
                ", senderDigest='" + senderDigest + '\'' +
                ", receiverDigest='" + receiverDigest + '\'' +
                ", payerDigest='" + payerDigest + '\'' +
                ", departureKLADR='" + departureKLADR + '\'' +
                ", arrivalKLADR='" + arrivalKLADR + '\'' +
                ", departureCityUID=" + departureCityUID +
                ", arrivalCityUID=" + arrivalCityUID +
                ", departureCityName='" + departureCityName + '\'' +
                ", arrivalCityName='" + arrivalCityName + '\'' +
                ", freightInKops=" + freightInKops +
                ", serviceKind='" + serviceKind + '\'' +
                ", cargoKind='" + cargoKind + '\'' +
                ", amount=" + amount +
                ", netVolume=" + netVolume +
                ", netWeight=" + netWeight +
                ", declaredValueInKops=" + declaredValueInKops +
                ", services=" + services +
                ", createdDateTime=" + createdDateTime +
                ", updatedDateTime=" + updatedDateTime +
                ", transportCompanyMSP='" + transportCompanyMSP + '\'' +
                ", transportCompany='" + transportCompany + '\'' +
                ", insuranceCompany='" + insuranceCompany + '\'' +
                '}';
    }

    public String getDistinctPolicySpecialTermsKey() {
        return distinctPolicySpecialTermsKey;
    }

    public void setDistinctPolicySpecialTermsKey(String distinctPolicySpecialTermsKey) {
        this.distinctPolicySpecialTermsKey = distinctPolicySpecialTermsKey;
    }

    // The getClass comparison makes an invoice equal only to one of exactly the same runtime
    // class. Two unsaved invoices whose uid is null are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Invoice invoice = (Invoice) o;

        return uid != null ? uid.equals(invoice.uid) : invoice.uid == null;
    }

    // Matches equals: equal uids give equal hashes, and every invoice with a null uid hashes to 0.
    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
    }
}
