/*
 * Checks what the application does at start against the Fabric network. All seven chaincodes must
 * be installed on the anchor peer, control-channel and the data channel must be joined, and
 * /api/v1/blocks must report a counter for each channel. It shares the running context with the
 * other NodeTest subclasses, so it checks only presence, not values.
 */
package ru.mivitix.flex.transport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.HFClientManager;

/**
 * The start against the Fabric network: chaincodes installed on the own peer, control-channel
 * joined, and the data channels that membership lists joined with their block counters.
 */
class StartTest extends NodeTest {

    @Autowired
    private ChaincodeConnector connector;

    @Autowired
    private HFClientManager clientManager;

    @Test
    void startInstallsChaincodesAndJoinsChannels() throws Exception {
        // Installed chaincode names go into a set, and containsAll allows other chaincodes to be
        // installed as well.
        assertTrue(clientManager.getClient().queryInstalledChaincodes(connector.getAnchorPeer()).stream()
                .map(info -> info.getName()).collect(java.util.stream.Collectors.toSet())
                .containsAll(java.util.Set.of("insurance", "claims", "payments", "conditions", "membership", "settings", "signature")));
        assertTrue(connector.getAllChannelNames().containsAll(java.util.Set.of(CONTROL_CHANNEL, DATA_CHANNEL)));
        Map<?, ?> counters = rest.getForObject("/api/v1/blocks", Map.class);
        // other tests of the same run may already have committed blocks on the channels
        assertTrue(counters.keySet().containsAll(java.util.Set.of(CONTROL_CHANNEL, DATA_CHANNEL)));
    }
}
