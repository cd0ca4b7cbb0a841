/*
 * Reads loyalty records from the local database and talks to the payments chaincode on
 * control-channel for signing and ledger lookups. Both chaincode calls build their single argument
 * from the ARGS template with the loyalty id and transport company MSP. They block on the returned
 * future and turn a reported error into ChaincodeOperationException. getLoyalties sorts by broker
 * signing time and getLastLoyalty takes its head, while queryLoyalty parses the chaincode payload
 * back into a Loyalty.
 */
package ru.mivitix.flex.loyalty;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.HFClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.fabric.connector.HFClientManager;
import ru.mivitix.fabric.connector.NetworkConfig;
import ru.mivitix.fabric.connector.NetworkConfigManager;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.chaincode.LogMessageUtils;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;

@Service
public class LoyaltyService {

    private static final Log log = LogFactory.getLog(LoyaltyService.class);

    private static final String CHAINCODE_NAME = "payments";

    private static final String FCN_ACCEPT_LOYALTY = "acceptLoyalty";
    private static final String FCN_GET_LOYALTY = "getLoyalty";

    /**
     * Single JSON object argument, filled by String.format in the order id, then MSP.
     */
    public static final String ARGS = "{\"id\":\"%s\",\"transportCompanyMSP\":\"%s\"}";

    private final OrganizationService organizationService;
    private final LoyaltyRepository loyaltyRepository;
    private final ChaincodeConnector chaincodeConnector;
    private final HFClient hfClient;
    private final NetworkConfig.OrgInfo orgInfo;
    private final ObjectMapper objectMapper;

    @Autowired
    public LoyaltyService(OrganizationService organizationService,
                          LoyaltyRepository loyaltyRepository,
                          ChaincodeConnector chaincodeConnector,
                          HFClientManager hfClientManager,
                          NetworkConfigManager networkConfigManager) {
        this.organizationService = organizationService;
        this.loyaltyRepository = loyaltyRepository;
        this.chaincodeConnector = chaincodeConnector;
        // The Fabric client and own organization are resolved once at construction and reused for
        // every call.
        this.hfClient = hfClientManager.getClient();
        this.orgInfo = networkConfigManager.getClientConfig().getClientOrganization();
        // Plain ObjectMapper; the date converters on Loyalty's fields still apply because they
        // come from annotations.
        this.objectMapper = new ObjectMapper();
    }

    public Loyalty getByUid(UUID uid) {
        // Null when no row has the uid.
        return loyaltyRepository.findById(uid).orElse(null);
    }

    public void acceptLoyalty(UUID loyaltyUid) throws Exception {

        if (loyaltyUid == null)
            throw new Exception("Loyalty uid required");

        // getOne yields a lazy reference without querying; the row loads when
        // getTransportCompanyMSP is called below, and a missing id fails there with an exception.
        Loyalty loyalty = loyaltyRepository.getOne(loyaltyUid);

        String[] args = {String.format(ARGS, loyaltyUid.toString(), loyalty.getTransportCompanyMSP())};

        // The invoke goes to this organization's anchor peer, and get() blocks until the future
        // completes.
        ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(
                hfClient, "control-channel", CHAINCODE_NAME, orgInfo.getAnchorPeerName(), FCN_ACCEPT_LOYALTY, args)
                .get();
        if (result.hasError())
            throw new ChaincodeOperationException(result.getError());

    }

    public Loyalty getLastLoyalty() throws Exception {
        // Head of the sorted list: the latest broker-signed loyalty, or an unsigned one if none is
        // signed; empty storage throws from getLoyalties.
        return getLoyalties().get(0);
    }

    public List<Loyalty> getLoyalties() throws Exception {

        List<Loyalty> loyaltyList = loyaltyRepository.findAll();

        if (loyaltyList.isEmpty())
            throw new Exception("Loyalties not found");

        if (loyaltyList.size() > 1) {

            // newest signed first, unsigned last
            loyaltyList.sort(((o1, o2) -> {
                // Null signing times go last: with times t1 earlier than t2 and one unsigned
                // record, the order is t2, t1, unsigned.
                if (o1.getSignedBrokerDateTime() == null) return o2.getSignedBrokerDateTime() == null ? 0 : 1;
                if (o2.getSignedBrokerDateTime() == null) return -1;
                return o2.getSignedBrokerDateTime().compareTo(o1.getSignedBrokerDateTime());
            }));
        }

        return loyaltyList;
    }

    public Loyalty queryLoyalty(UUID id, String transportCompanyMSP) throws ExecutionException, InterruptedException, ChaincodeOperationException {

        String[] args = {String.format(ARGS, id.toString(), transportCompanyMSP)};

        ChaincodeOperationResult result =
                chaincodeConnector.queryChaincodeAsync("control-channel", CHAINCODE_NAME, FCN_GET_LOYALTY, args)
                        .get();

        if (result.hasError())
            throw new ChaincodeOperationException(result.getError());

        String payload = result.getChaincodePayload();

        // An absent or empty payload means the ledger has no such loyalty and yields null instead
        // of a parse error.
        if (result.getChaincodePayloadBytes() == null || result.getChaincodePayloadBytes().length == 0)
            return null; // not found

        try {

            return objectMapper.readValue(payload, Loyalty.class);

        } catch (IOException e) {
            // Parse failures are logged with the raw payload and rethrown wrapped, so callers see
            // the same exception type as for chaincode errors.
            log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload, Loyalty.class), e);
            throw new ChaincodeOperationException(e);
        }
    }
}
