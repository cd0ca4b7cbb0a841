/*
 * Carries an invoice across a versioned JSON interface and converts it to and from the Invoice
 * entity. Jackson binds each field to the JSON name given in its @JsonProperty. Data comes in by
 * one of two paths: Jackson fills a blank instance, or a constructor copies an Invoice, which may
 * first be parsed from JSON text. getNewInvoice reverses the copy, rebuilding service rows from
 * the services map and turning epoch-second timestamps back into local date-times, and
 * getNewInvoiceAsJson serializes that result. Both directions read timestamps in the JVM default
 * time zone, so a round trip keeps the same local time only when that zone stays the same.
 */
package ru.mivitix.flex.core.api.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Column;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.Service;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;

/**
 * Unknown JSON properties are skipped rather than failing deserialization, so a payload with extra
 * fields still binds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceV1 {

    private static final Log log = LogFactory.getLog(InvoiceV1.class);

    @JsonProperty("uid")
    private UUID uid;

    @JsonProperty("number")
    private String number;

    /**
     * The date's text form is written and parsed by the LocalDateSerializer and
     * LocalDateDeserializer converters, so a change to its JSON format belongs in those classes,
     * not on this field.
     */
    @JsonProperty("date")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate date;

    /**
     * Clients see this as "dateOfArrival", though the field and its accessors are named
     * arrivalDate.
     */
    @JsonProperty("dateOfArrival")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate arrivalDate;

    @JsonProperty("senderDigest")
    private String senderDigest;

    @JsonProperty("receiverDigest")
    private String receiverDigest;

    @JsonProperty("payerDigest")
    private String payerDigest;

    @JsonProperty("departureKLADR")
    private String departureKLADR;

    @Column(name = "ARRIVAL_KLADR")
    @JsonProperty("arrivalKLADR")
    private String arrivalKLADR;

    @JsonProperty("departureCityUID")
    private UUID departureCityUID;

    @JsonProperty("arrivalCityUID")
    private UUID arrivalCityUID;

    @JsonProperty("departureCityName")
    private String departureCityName;

    @JsonProperty("arrivalCityName")
    private String arrivalCityName;

    /**
     * A primitive, so a payload without "freightInKops" leaves it at 0 rather than null; amount,
     * netVolume and netWeight behave the same way.
     */
    @JsonProperty("freightInKops")
    private long freightInKops;

    @JsonProperty("serviceKind")
    private String serviceKind;

    @JsonProperty("cargoKind")
    private String cargoKind;

    /**
     * Neither the Invoice constructor nor getNewInvoice touches cargoUID, so its value moves only
     * between JSON and this object.
     */
    @JsonProperty("cargoUID")
    private UUID cargoUID;

    @JsonProperty("amount")
    private int amount;

    @JsonProperty("netVolume")
    private float netVolume;

    @JsonProperty("netWeight")
    private float netWeight;

    /**
     * Boxed, unlike freightInKops, so an absent value stays null and is passed to the entity as
     * null.
     */
    @JsonProperty("declaredValueInKops")
    private Long declaredValueInKops;

    /**
     * The Invoice constructor always sets this to an empty string and getNewInvoice does not copy
     * it, so any other value comes only from JSON or the setter.
     */
    @JsonProperty("insuranceNumber")
    private String insuranceNumber;

    /**
     * Keyed by service UID; each inner map carries "totalSumInKops", the only key written and the
     * only key read back. Example: {uid1: {"totalSumInKops": 15000}} becomes one Service with that
     * UID and a total of 15000.
     */
    @JsonProperty("services")
    private Map<UUID, Map<String, Long>> services;

    /**
     * Whole seconds since the epoch, not milliseconds: the constructor stores toEpochSecond and
     * getNewInvoice multiplies by 1000 before Instant.ofEpochMilli. Null means the entity had no
     * creation time, and the entity field is then left unset.
     */
    @JsonProperty("createdAt")
    private Long createdAt;

    @JsonProperty("updatedAt")
    private Long updatedAt;

    /**
     * The JSON name is "senderITN" while the accessors use senderItn; the receiver and payer
     * fields below follow the same pattern.
     */
    @JsonProperty("senderITN")
    private String senderItn;

    @JsonProperty("receiverITN")
    private String receiverItn;

    @JsonProperty("payerITN")
    private String payerItn;

    @JsonProperty("distinctInsurancePolicy")
    private Boolean distinctInsurancePolicy;

    @JsonProperty("insuranceCompanyMSP")
    private String insuranceCompanyMSP;

    @JsonProperty("distinctPolicySpecialTermsKey")
    private String distinctPolicySpecialTermsKey;

    @JsonProperty("insuranceBeneficiary")
    private String insuranceBeneficiary;

    /**
     * Used by Jackson, which then fills the fields from the JSON properties.
     */
    public InvoiceV1() {
    }

    /**
     * The text is parsed with the Invoice entity's own Jackson mapping, not with this class's JSON
     * names, then copied by the Invoice constructor; malformed JSON surfaces as an IOException. A
     * new ObjectMapper is built on each call.
     */
    public InvoiceV1(final String newInvoiceJson) throws IOException {
        this(new ObjectMapper().readValue(newInvoiceJson, Invoice.class));
    }

    /**
     * Copies the entity field by field; invoice and its services collection must be non-null,
     * otherwise a NullPointerException is thrown.
     */
    public InvoiceV1(final Invoice invoice) {
        this.uid = invoice.getUid();
        this.number = invoice.getNumber();
        this.date = invoice.getDate();
        this.arrivalDate = invoice.getArrivalDate();
        this.senderDigest = invoice.getSenderDigest();
        this.receiverDigest = invoice.getReceiverDigest();
        this.payerDigest = invoice.getPayerDigest();
        this.departureKLADR = invoice.getDepartureKLADR();
        this.arrivalKLADR = invoice.getArrivalKLADR();
        this.departureCityUID = invoice.getDepartureCityUID();
        this.arrivalCityUID = invoice.getArrivalCityUID();
        this.departureCityName = invoice.getDepartureCityName();
        this.arrivalCityName = invoice.getArrivalCityName();
        this.freightInKops = invoice.getFreightInKops();
        this.serviceKind = invoice.getServiceKind();
        this.cargoKind = invoice.getCargoKind();
        this.amount = invoice.getAmount();
        this.netVolume = invoice.getNetVolume();
        this.netWeight = invoice.getNetWeight();
        this.declaredValueInKops = invoice.getDeclaredValueInKops();
        this.insuranceNumber = "";
        // Each Service becomes one entry keyed by its UID; two services with the same UID make
        // Collectors.toMap throw IllegalStateException.
        this.services = invoice.getServices().stream()
                .collect(Collectors.toMap(
                        Service::getServiceUid,
                        service -> new HashMap<String, Long>() {
                            {
                                put("totalSumInKops", service.getTotalSumInKops());
                            }
                        }));
        if (invoice.getCreatedDateTime() != null) {
            // The local date-time is read as wall-clock time in the JVM default zone and reduced
            // to whole epoch seconds, dropping any fraction. Example: with the default zone at
            // UTC, a time 90.7 seconds after the epoch gives 90.
            this.createdAt = invoice.getCreatedDateTime().atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        if (invoice.getUpdatedDateTime() != null) {
            this.updatedAt = invoice.getUpdatedDateTime().atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        this.senderItn = invoice.getSenderItn();
        this.receiverItn = invoice.getReceiverItn();
        this.payerItn = invoice.getPayerItn();
        this.distinctInsurancePolicy = invoice.getDistinctInsurancePolicy();
        this.distinctPolicySpecialTermsKey = invoice.getDistinctPolicySpecialTermsKey();
        this.insuranceCompanyMSP = invoice.getInsuranceCompanyMSP();
        this.insuranceBeneficiary = invoice.getInsuranceBeneficiary();
    }


    @JsonIgnore
    public Invoice getNewInvoice() {
        // Builds a fresh entity from the current field values. services must be non-null; when the
        // JSON had no "services" property it is null, and the stream call below throws
        // NullPointerException.
        final Invoice invoice = new Invoice();

        invoice.setUid(uid);
        invoice.setNumber(number);
        invoice.setDate(date);
        invoice.setArrivalDate(arrivalDate);
        invoice.setSenderDigest(senderDigest);
        invoice.setReceiverDigest(receiverDigest);
        invoice.setPayerDigest(payerDigest);
        invoice.setDepartureKLADR(departureKLADR);
        invoice.setArrivalKLADR(arrivalKLADR);
        invoice.setDepartureCityUID(departureCityUID);
        invoice.setArrivalCityUID(arrivalCityUID);
        invoice.setDepartureCityName(departureCityName);
        invoice.setArrivalCityName(arrivalCityName);
        invoice.setFreightInKops(freightInKops);
        invoice.setServiceKind(serviceKind);
        invoice.setCargoKind(cargoKind);
        invoice.setAmount(amount);
        invoice.setNetVolume(netVolume);
        invoice.setNetWeight(netWeight);
        invoice.setDeclaredValueInKops(declaredValueInKops);
        invoice.setServices(
                services.entrySet().stream()
                        .map(stringMapEntry -> {
                            Service service = new Service();
                            // An inner map without "totalSumInKops" yields null from get, so the
                            // service gets a null total; a null inner map throws
                            // NullPointerException.
                            service.setTotalSumInKops(stringMapEntry.getValue().get("totalSumInKops"));
                            // Each service gets a back-reference to the invoice being built, so
                            // both sides of the relation point at each other before the set is
                            // handed over.
                            service.setInvoice(invoice);
                            service.setServiceUid(stringMapEntry.getKey());
                            return service;
                        }).collect(Collectors.toSet()));
        if (createdAt != null) {
            // Seconds are scaled to milliseconds for Instant.ofEpochMilli. Example: createdAt 90
            // gives 90000 ms, an instant 90 s past the epoch, shown as local date-time in the
            // default zone; if that zone differs from the one used when the value was made, the
            // local time shifts by the offset difference.
            invoice.setCreatedDateTime(
                    Instant.ofEpochMilli(createdAt * 1000).atZone(ZoneId.systemDefault()).toLocalDateTime());
        }
        // Same conversion as createdAt; a null value leaves the entity's update time unset.
        if (updatedAt != null) {
            invoice.setUpdatedDateTime(
                    Instant.ofEpochMilli(updatedAt * 1000).atZone(ZoneId.systemDefault()).toLocalDateTime());
        }
        invoice.setSenderItn(senderItn);
        invoice.setReceiverItn(receiverItn);
        invoice.setPayerItn(payerItn);
        invoice.setDistinctInsurancePolicy(distinctInsurancePolicy);
        invoice.setDistinctPolicySpecialTermsKey(distinctPolicySpecialTermsKey);
        invoice.setInsuranceCompanyMSP(insuranceCompanyMSP);
        invoice.setInsuranceBeneficiary(insuranceBeneficiary);

        return invoice;
    }

    /**
     * Also hidden from Jackson. Serializes the entity from getNewInvoice with a new ObjectMapper,
     * so the output follows the Invoice mapping rather than this class's JSON names, and the same
     * non-null services precondition applies.
     */
    @JsonIgnore
    public String getNewInvoiceAsJson() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(this.getNewInvoice());
    }

    public UUID getUid() {
        return uid;
    }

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

    public UUID getCargoUID() {
        return cargoUID;
    }

    public void setCargoUID(UUID cargoUID) {
        this.cargoUID = cargoUID;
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

    public String getInsuranceNumber() {
        return insuranceNumber;
    }

    public void setInsuranceNumber(String insuranceNumber) {
        this.insuranceNumber = insuranceNumber;
    }


    /**
     * Returns the field itself, so changes made through the returned map show up in later
     * getNewInvoice calls.
     */
    public Map<UUID, Map<String, Long>> getServices() {
        return services;
    }

    /**
     * Stores the given map as is; a null here makes getNewInvoice throw.
     */
    public void setServices(Map<UUID, Map<String, Long>> services) {
        this.services = services;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSenderItn() {
        return senderItn;
    }

    public String getReceiverItn() {
        return receiverItn;
    }

    public String getPayerItn() {
        return payerItn;
    }

    public void setSenderItn(String senderItn) {
        this.senderItn = senderItn;
    }

    public void setReceiverItn(String receiverItn) {
        this.receiverItn = receiverItn;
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

    public String getDistinctPolicySpecialTermsKey() {
        return distinctPolicySpecialTermsKey;
    }

    public void setDistinctPolicySpecialTermsKey(String distinctPolicySpecialTermsKey) {
        this.distinctPolicySpecialTermsKey = distinctPolicySpecialTermsKey;
    }

    public String getInsuranceBeneficiary() {
        return insuranceBeneficiary;
    }

    public void setInsuranceBeneficiary(String insuranceBeneficiary) {
        this.insuranceBeneficiary = insuranceBeneficiary;
    }

    @Override
    public String toString() {
        // The text starts with "Invoice{" and lists only some fields: the three ITN fields, the
        // distinct-policy flag, the special-terms key and the beneficiary are left out, and
        // services is printed inside single quotes.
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
                ", cargoUID=" + cargoUID +
                ", amount=" + amount +
                ", netVolume=" + netVolume +
                ", netWeight=" + netWeight +
                ", declaredValueInKops=" + declaredValueInKops +
                ", insuranceNumber='" + insuranceNumber + '\'' +
                ", services='" + services + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", insuranceCompanyMSP=" + insuranceCompanyMSP +
                '}';
    }
}
