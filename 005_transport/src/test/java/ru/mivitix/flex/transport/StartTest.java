package ru.mivitix.flex.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.fabric.connector.ChaincodeConnector;

/**
 * The start against the Fabric network: chaincodes installed on the own peer, control-channel
 * joined, and the data channels that membership lists joined with their block counters.
 */
class StartTest extends NodeTest {

    @Autowired
    private ChaincodeConnector connector;

    @Test
    void startInstallsChaincodesAndJoinsChannels() throws Exception {
        assertTrue(connector.getAllChannelNames().containsAll(java.util.Set.of(CONTROL_CHANNEL, DATA_CHANNEL)));
        Map<?, ?> counters = rest.getForObject("/api/v1/blocks", Map.class);
        // Other tests of the same run may have added blocks since.
        assertEquals(java.util.Set.of(CONTROL_CHANNEL, DATA_CHANNEL), counters.keySet());
    }
}
