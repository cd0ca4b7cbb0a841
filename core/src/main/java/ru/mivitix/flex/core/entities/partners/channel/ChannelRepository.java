/*
 * Spring Data repository for Channel rows keyed by name. It adds two native SQL queries: one finds
 * the channel joining a given transport and insurance MSP pair, and the other lists every channel
 * name.
 */
package ru.mivitix.flex.core.entities.partners.channel;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ChannelRepository extends JpaRepository<Channel, String>, JpaSpecificationExecutor<Channel> {

    /**
     * Returns null when no row matches. If several rows match the pair, Spring Data throws instead
     * of choosing one.
     */
    @Query(nativeQuery = true, value = "select * from channel where transport_msp = ?1 and insurance_msp = ?2",
        countQuery = "select count(*) from channel where transport_msp = ?1 and insurance_msp = ?2")
    Channel findByParticipants(String transportMsp, String insuranceMsp);

    @Query(nativeQuery = true, value = "select name from channel")
    List<String> getAllChannelNames();
}
