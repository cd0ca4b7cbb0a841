/*
 * Carries the invoice data sent to update an invoice and its insurance services, and can be read
 * from and written to JSON through Jackson. Identity rests on uid alone, so equals and hashCode
 * let a set or map treat two inputs for the same invoice as one. json() renders the object with a
 * fresh ObjectMapper, and delete() reports whether the update carries no services at all.
 */
package ru.mivitix.flex.core.entities.invoice.correction.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.mivitix.flex.core.entities.invoice.correction.dto.serialization.ServiceListSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;

public class UpdateInvoiceInput {

    private static final Log log = LogFactory.getLog(UpdateInvoiceInput.class);

    /**
     * uid is the only field that equals and hashCode read, so changing it after the object is
     * placed in a HashSet or used as a map key hides it from lookups.
     */
    @JsonProperty("uid")
    private UUID uid;

    @JsonProperty("number")
    private String number;

    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate date;

    @JsonProperty("dateOfArrival")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate dateOfArrival;

    @JsonProperty("departureKLADR")
    private String departureKLADR;

    @JsonProperty("arrivalKLADR")
    private String arrivalKLADR;

    @JsonProperty("departureCityName")
    private String departureCityName;

    @JsonProperty("arrivalCityName")
    private String arrivalCityName;

    /**
     * Primitive, so a JSON payload that omits it leaves 0 here; amount, netVolume and netWeight
     * below behave the same way, while the boxed declaredValueInKops stays null.
     */
    @JsonProperty("freightInKops")
    private long freightInKops;

    @JsonProperty("cargoKind")
    private String cargoKind;

    @JsonProperty("amount")
    private int amount;

    @JsonProperty("netVolume")
    private float netVolume;

    @JsonProperty("netWeight")
    private float netWeight;

    @JsonProperty("declaredValueInKops")
    private Long declaredValueInKops;

    /**
     * Written out through ServiceListSerializer, while reading uses Jackson's default handling of
     * a list of Service objects.
     */
    @JsonProperty("services")
    @JsonSerialize(converter = ServiceListSerializer.class)
    private List<Service> services;

    @JsonProperty("deleteDelay")
    @JsonIgnore
    private Boolean deleteDelay;

    @JsonProperty("deleteFull")
    @JsonIgnore
    private Boolean deleteFull;

    /**
     * Static, so Jackson does not treat it as a property when serializing this object.
     */
    public static Log getLog() {
        return log;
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

    public LocalDate getDateOfArrival() {
        return dateOfArrival;
    }

    public void setDateOfArrival(LocalDate dateOfArrival) {
        this.dateOfArrival = dateOfArrival;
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

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public Boolean getDeleteDelay() {
        return deleteDelay;
    }

    public void setDeleteDelay(Boolean deleteDelay) {
        this.deleteDelay = deleteDelay;
    }

    public Boolean getDeleteFull() {
        return deleteFull;
    }

    public void setDeleteFull(Boolean deleteFull) {
        this.deleteFull = deleteFull;
    }

    /**
     * True only for an empty services list, for example an input whose services is []; a null list
     * throws NullPointerException because size() is called on it. Jackson does not pick this
     * method up as a property, since its name has no get or is prefix.
     */
    public boolean delete() {
        return services.size() == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpdateInvoiceInput invoice = (UpdateInvoiceInput) o;

        // Two inputs are equal when their uid values are equal or both null; every other field,
        // services included, is ignored.
        return uid != null ? uid.equals(invoice.uid) : invoice.uid == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null uid hashes to 0, so all inputs without a uid fall in one bucket.
        return uid != null ? uid.hashCode() : 0;
    }

    /**
     * Builds a new ObjectMapper on each call and returns null when serialization fails, so callers
     * have to allow for a null result instead of catching an exception.
     */
    public String json() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // services is printed with List.toString, which delegates to each Service's toString.
        return "UpdateInvoiceInput{" +
                "uid=" + uid +
                ", number='" + number + '\'' +
                ", date=" + date +
                ", dateOfArrival=" + dateOfArrival +
                ", departureKLADR='" + departureKLADR + '\'' +
                ", arrivalKLADR='" + arrivalKLADR + '\'' +
                ", departureCityName='" + departureCityName + '\'' +
                ", arrivalCityName='" + arrivalCityName + '\'' +
                ", freightInKops=" + freightInKops +
                ", cargoKind='" + cargoKind + '\'' +
                ", amount=" + amount +
                ", netVolume=" + netVolume +
                ", netWeight=" + netWeight +
                ", declaredValueInKops=" + declaredValueInKops +
                ", services=" + services +
                ", deleteDelay=" + deleteDelay +
                ", deleteFull=" + deleteFull +
                '}';
    }
}
