/*
 * Spring Data repository over channel rows adding a native lookup by insurance_msp; the single
 * Channel return means more than one matching row raises an exception instead of picking one.
 */
package ru.mivitix.flex.transport.channel;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;

@Repository
public interface TransportChannelRepository extends ChannelRepository {

	@Query(
			nativeQuery = true,
			value = "select * from channel where insurance_msp = ?1",
			countQuery = "select count(*) from channel where insurance_msp = ?1")
	Channel findByInsurance(String insuranceMsp);

}
