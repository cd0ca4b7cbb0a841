/*
 * Builds and holds HFClient instances, each signing as the peer admin of one organization's
 * NetworkConfig from NetworkConfigManager. In single-client mode only the client organization gets
 * a client. Otherwise one client is built per known org name, and the default is picked by the
 * configured client org name. The orderer client is built lazily on first request and cached.
 * Construction failures are logged and leave the affected client absent, so getters can return
 * null.
 */
package ru.mivitix.fabric.connector;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.springframework.stereotype.Component;

@Component
public class HFClientManager {

    private static final Log logger = LogFactory.getLog(HFClientManager.class);

    /**
     * Default client; null when creation failed or, in multi-org mode, no client org name is set.
     */
    private HFClient client;
    private Map<String, HFClient> clientMap;
    private final NetworkConfigManager networkConfigManager;
    /**
     * Cached after the first successful getOrdererClient call; a failed build leaves it null, so
     * the next call retries.
     */
    private HFClient ordererClient = null;

    public HFClientManager(NetworkConfigManager networkConfigManager) {
        clientMap = new HashMap<>();
        this.networkConfigManager = networkConfigManager;
        if (networkConfigManager.isSingleClientMode()) {
            try {
                client = createClientFromConfig(networkConfigManager.getClientConfig());
                clientMap.put(networkConfigManager.getClientConfig().getClientOrganization().getName(), client);
            } catch (Exception e) {
                logger.error("Creation of HF Client failed.", e);
            }
        } else {
            for (String orgName : networkConfigManager.getOrgNames()) {
                NetworkConfig config = networkConfigManager.getClientConfig(orgName);
                try {
                    HFClient client = createClientFromConfig(config);
                    clientMap.put(orgName, client);
                } catch (Exception e) {
                    logger.error("Creation of HF Client for org " + orgName + " failed", e);
                }
            }
            if (networkConfigManager.getClientOrgName() != null && !networkConfigManager.getClientOrgName().isEmpty()) {
                client = clientMap.get(networkConfigManager.getClientOrgName());
            }
        }
    }

    public HFClient getClient() {
        return client;
    }

    public HFClient getClient(String orgName) {
        return clientMap.get(orgName);
    }

    /**
     * Looks up the config stored under the org name ORDERER, present when a loaded config's client
     * organization has that name, as with ORDERER_NETWORK_CONFIG.
     */
    public HFClient getOrdererClient() throws Exception {
        if (ordererClient != null) {
            return ordererClient;
        }
        NetworkConfig config = networkConfigManager.getClientConfig("ORDERER");
        if (config == null) {
            // ChannelManagerImpl catches this exception type to skip the orderer signature.
            throw new IllegalArgumentException("Trying to get orderer HFClient but ORDERER_NETWORK_CONFIG not set");
        }
        ordererClient = createClientFromConfig(config);
        return ordererClient;
    }

    private HFClient createClientFromConfig(NetworkConfig config) throws Exception {
        NetworkConfig.OrgInfo orgInfo = config.getClientOrganization();

        // The peer admin's enrollment cert and key, converted to PEM bytes, are given to the
        // crypto suite factory as TLS client properties.
        Enrollment enrollment = orgInfo.getPeerAdmin().getEnrollment();
        String tlsCertPEM = enrollment.getCert();
        String tlsKeyPEM = getPEMStringFromPrivateKey(enrollment.getKey());

        Properties tlsProperties = new Properties();
        tlsProperties.put("clientKeyBytes", tlsKeyPEM.getBytes(StandardCharsets.UTF_8));
        tlsProperties.put("clientCertBytes", tlsCertPEM.getBytes(StandardCharsets.UTF_8));

        HFClient client = HFClient.createNewInstance();
        client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite(tlsProperties));

        // Requests made through this client are signed as the peer admin.
        client.setUserContext(orgInfo.getPeerAdmin());
        return client;
    }

    private static String getPEMStringFromPrivateKey(PrivateKey privateKey) throws IOException {
        StringWriter pemStrWriter = new StringWriter();
        JcaPEMWriter pemWriter = new org.bouncycastle.openssl.jcajce.JcaPEMWriter(pemStrWriter);

        pemWriter.writeObject(privateKey);
        // Closing flushes the PEM writer, so the StringWriter holds the full PEM before it is
        // read.
        pemWriter.close();

        return pemStrWriter.toString();
    }
}
