/*
 * Spring configuration that exposes one InsuranceService bean, either a mock or the
 * chaincode-backed implementation, depending on a boolean property.
 */
package ru.mivitix.flex.core.chaincode.data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeManager;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;

@Configuration
public class InsuranceServiceConfiguration {
    /**
     * invoiceRepository is used only by the mock, while chaincodeConnector, chaincodeManager and
     * channelRepository are used only by the real implementation; organizationService goes to
     * both.
     */
    @Autowired
    InvoiceRepository invoiceRepository;

    @Autowired
    ChaincodeConnector chaincodeConnector;

    @Autowired
    ChaincodeManager chaincodeManager;

    @Autowired
    OrganizationService organizationService;

    @Autowired
    ChannelRepository channelRepository;

    /**
     * Read from the property SPO_MODE; when it is not set, the default false selects
     * InsuranceServiceImpl.
     */
    @Value("${SPO_MODE:false}")
    private boolean spoMode;

    @Bean
    InsuranceService insuranceService() {
        // The implementation is chosen once, at context start. The mock receives the invoice
        // repository and the organization service. The real implementation receives the channel,
        // organization and chaincode collaborators.
        if(spoMode) {
            return new InsuranceServiceMock(invoiceRepository, organizationService);
        } else {
            return new InsuranceServiceImpl(channelRepository, organizationService, chaincodeConnector, chaincodeManager);
        }
    }

}
