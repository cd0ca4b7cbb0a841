/*
 * Spring configuration that picks the chaincode source once at startup: HTTP when
 * CHAINCODE_INSTALL_SOURCE is set, classpath resources otherwise.
 */
package ru.mivitix.flex.core.chaincode;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ChaincodeSourceProviderConfiguration {

    @Bean
    public ChaincodeSourceProvider getChaincodeSourceProvider() {
        // Only presence is checked, so an empty value still selects the HTTP provider.
        if(System.getenv("CHAINCODE_INSTALL_SOURCE") != null) {
            return new ChaincodeSourceProviderHttp();
        } else {
            return new ChaincodeSourceProviderResource();
        }
    }

}
