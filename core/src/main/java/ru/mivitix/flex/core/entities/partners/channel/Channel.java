/*
 * Persists a channel row keyed by its name, together with its transport and insurance MSP values.
 * It can be built from plain values or from a ChannelInfo protobuf message. Rows are second-level
 * cached with read-write concurrency. Jackson skips the Hibernate proxy properties, so lazily
 * loaded instances can be serialized.
 */
package ru.mivitix.flex.core.entities.partners.channel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import ru.mivitix.flex.core.control.proto.ChannelInfoOuterClass;
import ru.mivitix.flex.core.db.BlockchainEntity;

@Entity
@Table(name = "channel")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class Channel extends BlockchainEntity {

    // The name is the primary key, so saving a channel whose name already exists overwrites that
    // row.
    @Id
    @Column(name="name")
    private String name;

    @Column(name="transport_msp")
    private String transportMsp;

    @Column(name="insurance_msp")
    private String insuranceMsp;

    // No-argument constructor used by JPA when it loads rows.
    public Channel() { }

    public Channel(String name, String transportMsp, String insuranceMsp) {
        this.name = name;
        this.transportMsp = transportMsp;
        this.insuranceMsp = insuranceMsp;
    }

    // Reads the organizations map at keys 1 and 2 for the transport and insurance MSPs. A missing
    // key leaves that field null.
    public Channel(ChannelInfoOuterClass.ChannelInfo channelInfo) {
        this.name = channelInfo.getChannelName();
        this.transportMsp = channelInfo.getOrganizationsMap().get(1);
        this.insuranceMsp = channelInfo.getOrganizationsMap().get(2);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTransportMsp() {
        return transportMsp;
    }

    public void setTransportMsp(String transportMsp) {
        this.transportMsp = transportMsp;
    }

    public String getInsuranceMsp() {
        return insuranceMsp;
    }

    public void setInsuranceMsp(String insuranceMsp) {
        this.insuranceMsp = insuranceMsp;
    }
}
