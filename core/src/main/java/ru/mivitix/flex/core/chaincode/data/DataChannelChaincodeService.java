/*
 * Base for services that must find the channel shared with a partner organization. The own
 * organization is read once at construction, and its type decides how the participant MSP ids are
 * ordered in the repository lookup.
 */
package ru.mivitix.flex.core.chaincode.data;

import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.OrganizationType;

public abstract class DataChannelChaincodeService {
    private final ChannelRepository channelRepository;
    private final Organization me;

    protected DataChannelChaincodeService(ChannelRepository channelRepository, OrganizationService organizationService) {
        this.channelRepository = channelRepository;
        me = organizationService.getOrganization();
    }

    /**
     * Insurance looks up (partner, self), transport (self, partner), and broker the first two
     * given ids without its own. Broker therefore needs two arguments and the others one, and any
     * other type throws IllegalArgumentException.
     */
    protected String findPartnerChannelName(String... msp) {
        if (me.getType().equals(OrganizationType.INSURANCE)) {
            return channelRepository.findByParticipants(msp[0], me.getMsp()).getName();
        } else if (me.getType().equals(OrganizationType.TRANSPORT)) {
            return channelRepository.findByParticipants(me.getMsp(), msp[0]).getName();
        } else if (me.getType().equals(OrganizationType.BROKER)) {
            return channelRepository.findByParticipants(msp[0], msp[1]).getName();
        } else {
            throw new IllegalArgumentException("Unable to extract self organization type");
        }
    }

}
