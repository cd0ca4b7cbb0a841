/*
 * Holds one band of a tariff: a freight range from freightFromInKops to freightToInKops with a
 * whole-number ratio. Each row belongs to exactly one Tariff through a three-column foreign key
 * that matches Tariff's composite id. Tariff.setTariffLines sets that owner before the row is
 * persisted.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TARIFF_LINE")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class TariffLine {

    // Generated with the provider's AUTO strategy and kept out of JSON by the getter's
    // @JsonIgnore.
    @Id
    @GeneratedValue(
            strategy = GenerationType.AUTO
    )
    private long id;

    // Owning side of Tariff.tariffLines. Each join column maps to one part of Tariff's key, and
    // none may be null, so a line without a tariff can't be inserted.
    @ManyToOne
    @JoinColumns({
            @JoinColumn(name = "TARIFFS_KEY", referencedColumnName = "KEY", nullable = false),
            @JoinColumn(name = "TARIFFS_TRANSPORT_MSP", referencedColumnName = "TRANSPORT_MSP", nullable = false),
            @JoinColumn(name = "TARIFFS_INSURANCE_TYPE", referencedColumnName = "INSURANCE_TYPE", nullable = false)
    })
    private Tariff tariff;

    @Column(name = "FREIGHT_FROM_IN_KOPS")
    @JsonProperty("freightFromInKops")
    private long freightFromInKops;

    @Column(name = "FREIGHT_TO_IN_KOPS")
    @JsonProperty("freightToInKops")
    private long freightToInKops;

    // Stored as a long, so a fractional ratio can't be represented here.
    @Column(name = "RATIO")
    @JsonProperty("ratio")
    private long ratio;

    @JsonIgnore
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // Kept out of JSON so that serializing a tariff doesn't loop back through each line to the
    // tariff.
    @JsonIgnore
    public Tariff getTariff() {
        return tariff;
    }

    public void setTariff(Tariff tariff) {
        this.tariff = tariff;
    }

    public long getFreightFromInKops() {
        return freightFromInKops;
    }

    public void setFreightFromInKops(long freightFromInKops) {
        this.freightFromInKops = freightFromInKops;
    }

    public long getFreightToInKops() {
        return freightToInKops;
    }

    public void setFreightToInKops(long freightToInKops) {
        this.freightToInKops = freightToInKops;
    }

    public long getRatio() {
        return ratio;
    }

    public void setRatio(long ratio) {
        this.ratio = ratio;
    }

    @Override
    public String toString() {
        // Prints only the owner's key, not the owner's toString, because that method prints these
        // lines.
        return "TariffLine{" +
                "id=" + id +
                ", tariff=" + (tariff == null ? null : tariff.getKey().toString()) +
                ", freightFromInKops=" + freightFromInKops +
                ", freightToInKops=" + freightToInKops +
                ", ratio=" + ratio +
                '}';
    }
}
