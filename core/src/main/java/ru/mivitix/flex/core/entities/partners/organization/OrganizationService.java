/*
 * Reads and updates organization data. Lookups go through OrganizationRepository, keyed by MSP id,
 * while updates are sent as a chaincode invocation through ChaincodeConnector. The node's own
 * organization is found through the MSP id in the client network config, which is read once in the
 * constructor. getAllOrganizations narrows the full list to the counterpart types the current
 * organization deals with.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.fabric.connector.NetworkConfig;
import ru.mivitix.fabric.connector.NetworkConfigManager;
import ru.mivitix.flex.core.enums.OrganizationType;

@Service
public class OrganizationService {
    private static final Log log = LogFactory.getLog(OrganizationService.class);

    private final NetworkConfig networkConfig;
    private final ChaincodeConnector chaincodeConnector;
    private final OrganizationRepository organizationRepository;

    @Autowired
    public OrganizationService(NetworkConfigManager networkConfigManager, @Lazy ChaincodeConnector chaincodeConnector, OrganizationRepository organizationRepository) {
        this.networkConfig = networkConfigManager.getClientConfig();
        this.chaincodeConnector = chaincodeConnector;
        this.organizationRepository = organizationRepository;
    }

    public Organization getOrganization() {
        return getOrganization(networkConfig.getClientOrganization().getMspId());
    }

    public Organization getOrganization(String msp) {
        return organizationRepository.getOne(msp);
    }

    /**
     * Rules by the current organization's type: BROKER sees TRANSPORT and INSURANCE, TRANSPORT
     * sees INSURANCE, INSURANCE sees TRANSPORT, and any other type sees everything. For example, a
     * TRANSPORT node with {A:INSURANCE, B:TRANSPORT, C:BROKER} gets {A}. getOrganization() runs
     * inside the lambda, so there is one extra lookup per listed organization.
     */
    public Set<Organization> getAllOrganizations() {

        return organizationRepository.findAll().stream().filter(organization -> {
            switch (getOrganization().getType()) {
                case BROKER:
                    return organization.getType().equals(OrganizationType.TRANSPORT) || organization.getType().equals(OrganizationType.INSURANCE);
                case TRANSPORT:
                    return organization.getType().equals(OrganizationType.INSURANCE);
                case INSURANCE:
                    return organization.getType().equals(OrganizationType.TRANSPORT);
                default:
                    return true;
            }
        }).collect(Collectors.toSet());
    }

    /**
     * The role argument is the enum's toString() text, which is then matched by the repository.
     */
    public Set<Organization> getByRole(OrganizationType organizationType) {
       return organizationRepository.findAllByRole(organizationType.toString());
    }

    public void updateOrganizationInfo(OrganizationInput organizationInput) {
        final String CHANNEL_NAME = "control-channel";
        final String CHAINCODE_NAME = "membership";
        try {
            // Blocks on get() until the async invoke completes. A result carrying an error is
            // thrown here and then wrapped by the catch below, together with any other failure.
            ChaincodeOperationResult res = chaincodeConnector.invokeChaincodeAsync("control-channel", "membership", "putOrganizationInfo", new String[]{organizationInput.toJson()}).get();
            if (res.hasError()) {
                throw new InvalidArgumentException(res.getError());
            }
        } catch (Exception e) {
            // errors are reported to the caller
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that get() cleared, so code further up the call
                // chain can still see the interruption.
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Failed to update organization info", e);
        }
    }
}
