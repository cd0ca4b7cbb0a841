/*
 * Holds one organization's name, MSP id, admin and users, and on demand creates the Fabric CA
 * client through which its users are registered and enrolled.
 */
package ru.mivitix.fabric.connector.samples;

import java.util.HashMap;
import java.util.Map;

import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.hyperledger.fabric_ca.sdk.HFCAClient;

/**
 * An organization as seen by its Fabric CA: its admin and the users enrolled through it. The CA
 * address is the FABRIC_CA_URL environment variable, by default the CA on this machine.
 */
public class SampleOrg {

    private static final String DEFAULT_CA_URL = "http://127.0.0.1:7054";

    private final String name;
    private final String mspid;
    /**
     * Users are keyed by name, so adding a second user with the same name replaces the first.
     */
    private final Map<String, SampleUser> users = new HashMap<>();
    private SampleUser admin;
    private HFCAClient caClient;

    public SampleOrg(String name, String mspid) {
        this.name = name;
        this.mspid = mspid;
    }

    /**
     * The CA client is created on first use and then reused.
     */
    public HFCAClient getCAClient() throws Exception {
        if (caClient == null) {
            // FABRIC_CA_URL is read only when the client is first built; a later change does not
            // reach an org that already has a client. An unset or empty value falls back to
            // DEFAULT_CA_URL.
            String caUrl = System.getenv("FABRIC_CA_URL");
            caClient = HFCAClient.createNewInstance(caUrl == null || caUrl.isEmpty() ? DEFAULT_CA_URL : caUrl, null);
            caClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
        }
        return caClient;
    }

    public SampleUser getAdmin() {
        return admin;
    }

    public void setAdmin(SampleUser admin) {
        this.admin = admin;
    }

    public void addUser(SampleUser user) {
        users.put(user.getName(), user);
    }

    public String getMSPID() {
        return mspid;
    }

    public String getName() {
        return name;
    }
}
