/*
 * Loads Fabric network configs at construction, driven by environment variables, and maps them by
 * client organization name. FABRIC_NETWORK_CONFIG selects single-client mode with one file.
 * Otherwise every file in DEV_NETWORK_CONFIG_PATH, or in the classpath folder networkConfigs, is
 * parsed, and DEV_DEFAULT_ORG picks the client config. ORDERER_NETWORK_CONFIG, in either mode,
 * adds one more config to the map without adding it to the org names. HFClientManager and the
 * channel and peer managers read the result through the getters.
 */
package ru.mivitix.fabric.connector;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.NetworkConfigurationException;
import org.springframework.stereotype.Component;

@Component
public class NetworkConfigManager {

    private static final Log logger = LogFactory.getLog(NetworkConfigManager.class);

    /**
     * All parsed configs keyed by client organization name; a later file with the same name
     * replaces an earlier one.
     */
    private Map<String, NetworkConfig> configs;
    /**
     * Null when parsing failed in single mode, or when DEV_DEFAULT_ORG was unset or unmatched in
     * multi mode.
     */
    private NetworkConfig clientConfig;
    private String clientOrgName;
    private boolean singleClientMode;
    /**
     * Names HFClientManager builds one client each for; the orderer config is never added here.
     */
    private Set<String> orgNames;

    private static File[] getConfigsFromResources() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        logger.debug("loader: " + loader);
        URL url = loader.getResource("networkConfigs");
        logger.debug("url: " + url);
        logger.debug("path: " + url.getPath());
        // File(URI) rejects non-file URIs with IllegalArgumentException, and toURI can throw
        // URISyntaxException; either failure falls back to the raw URL path.
        try {
            return new File(url.toURI()).listFiles();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(url.getPath()).listFiles();
        }
    }

    private static File[] getConfigsFromPath(String configPath) {
        // listFiles returns null when the path is not a directory.
        return new File(configPath).listFiles();
    }

    public NetworkConfigManager() {
        this.orgNames = new HashSet<>();
        configs = new HashMap<>();
        String defaultOrg = System.getenv("DEV_DEFAULT_ORG");
        String devConfigPath = System.getenv("DEV_NETWORK_CONFIG_PATH");
        String configFromProperty = System.getenv("FABRIC_NETWORK_CONFIG");
        String ordererConfig = System.getenv("ORDERER_NETWORK_CONFIG");
        if (configFromProperty != null && !configFromProperty.isEmpty()) {
            // The mode is set before parsing, so a bad file still leaves single-client mode on
            // with no client config.
            singleClientMode = true;
            try {
                clientConfig = NetworkConfig.fromJsonFile(
                        new File(configFromProperty)
                );
                clientOrgName = clientConfig.getClientOrganization().getName();
                orgNames.add(clientConfig.getClientOrganization().getName());
                configs.put(clientConfig.getClientOrganization().getName(), clientConfig);
            } catch (InvalidArgumentException | NetworkConfigurationException | IOException e) {
                logger.error("Can't create fabric network config: ", e);
            }
        } else {
            singleClientMode = false;
            logger.debug("'FABRIC_NETWORK_CONFIG' not setted.");
            File[] confFiles;
            if(devConfigPath != null && !devConfigPath.isEmpty()){
                logger.debug("Looking for config files in " + devConfigPath);
                confFiles = getConfigsFromPath(devConfigPath);
            }
            else{
                logger.debug(" Looking for configs file in class path in folder 'networkConfigs'");
                confFiles = getConfigsFromResources();
            }

            logger.debug("Found config files:" + confFiles.length);
            // A file that fails to parse is logged and skipped; the others still load.
            for (File configFile : confFiles) {
                try {
                    NetworkConfig config = NetworkConfig.fromJsonFile(configFile);
                    orgNames.add(config.getClientOrganization().getName());
                    configs.put(config.getClientOrganization().getName(), config);
                    logger.info("created NetworkConfig for org:" + config.getClientOrganization().getName());
                    logger.info("peers info");
                    for (String peerName : config.getClientOrganization().getPeerNames()) {
                        logger.info(peerName + ", url: " + config.getPeerLocation(peerName) + ", properties: " + config.getPeerProperties(peerName));
                    }
                } catch (InvalidArgumentException | NetworkConfigurationException | IOException e) {
                    logger.error("Can't create fabric network config from file: " + configFile.getName(), e);
                }
            }
            // Without DEV_DEFAULT_ORG no client org is chosen, so getClientConfig returns null and
            // HFClientManager has no default client.
            if (defaultOrg != null && !defaultOrg.isEmpty()) {
                logger.debug("'DEV_DEFAULT_ORG' is setted as " + defaultOrg);
                clientOrgName = defaultOrg;
                clientConfig = configs.get(defaultOrg);
            }
        }
        // Processed in both modes; its config is stored under its own client organization name and
        // may replace a peer config of the same name.
        if (ordererConfig != null && !ordererConfig.isEmpty()) {
            try {
                NetworkConfig ordererNetworkConfig = NetworkConfig.fromJsonFile(
                        new File(ordererConfig)
                );
                configs.put(ordererNetworkConfig.getClientOrganization().getName(), ordererNetworkConfig);
            } catch (InvalidArgumentException | NetworkConfigurationException | IOException e) {
                logger.error("Can't create fabric network config for orderer: ", e);
            }
        }
    }

    public boolean isSingleClientMode() {
        return singleClientMode;
    }

    public NetworkConfig getClientConfig() {
        return clientConfig;
    }

    public NetworkConfig getClientConfig(String orgName) {
        return configs.get(orgName);
    }

    public Set<String> getOrgNames() {
        return orgNames;
    }

    public String getClientOrgName() {
        return clientOrgName;
    }
}
