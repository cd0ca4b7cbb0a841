/*
 * Chooses the MembershipService bean from the SPO_MODE property: the stub when true, the
 * chaincode-backed implementation otherwise.
 */
package ru.mivitix.flex.core.chaincode.control;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.mivitix.fabric.connector.ChaincodeManager;

@Configuration
public class MembershipServiceConfiguration {

    /**
     * Defaults to false when SPO_MODE is absent, so the chaincode-backed implementation is used
     * unless the flag is enabled.
     */
    @Value("${SPO_MODE:false}")
    private boolean spoMode;

    @Autowired
    ChaincodeManager chaincodeManager;

    @Bean
    MembershipService membershipService() {
        if(spoMode) {
            return new MembershipServiceMock();
        } else {
            return new MembershipServiceImpl(chaincodeManager);
        }
    }
}
