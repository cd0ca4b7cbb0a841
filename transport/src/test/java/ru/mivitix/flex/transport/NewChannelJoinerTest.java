/*
 * Checks that a channel_created event on control-channel makes the node join only channels that
 * name its own MSP, and mirror blocks committed before it joined. Two fresh channels are created,
 * and two claim comments are committed on one of them. Then channel_created events are committed
 * for both channels, one listing only InsuranceMSP. Waiting until the joined channel reaches its
 * last block shows the catch-up, and the channel list shows which channel was joined.
 */
package ru.mivitix.flex.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.flex.core.db.BlockListenerTest;
import stubs.fabric.FabricStandIn;
import stubs.fabric.FabricStandIn.Reply;

/**
 * A membership "channel_created" event naming this node's MSP makes the node join the channel,
 * start its block counter and catch up the blocks committed before it joined.
 */
class NewChannelJoinerTest extends NodeTest {

    @Autowired
    private ChaincodeConnector connector;

    @Test
    void channelCreatedEventJoinsTheChannelAndCatchesUpItsBlocks() throws Exception {
        String other = "sync-other-" + UUID.randomUUID().toString().substring(0, 8);
        String channel = "sync-" + UUID.randomUUID().toString().substring(0, 8);
        FABRIC.createChannel(other);
        FABRIC.createChannel(channel);
        String[] ids = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        // Ends up holding the block number of the last commit, which the node must reach on the
        // new channel.
        long block = 0;
        for (String id : ids) {
            block = FABRIC.commit(channel, "claims", new Reply().write(
                    FabricStandIn.compositeKey("claimComment", "p", id), "{\"id\":\"" + id + "\",\"text\":\"t\"}"));
        }
        // This event names only InsuranceMSP, so the node must stay out of that channel.
        FABRIC.commit(CONTROL_CHANNEL, "membership", new Reply().event("channel_created",
                "{\"channelName\":\"" + other + "\",\"msp\":[\"InsuranceMSP\"]}"));
        FABRIC.commit(CONTROL_CHANNEL, "membership", new Reply().event("channel_created",
                "{\"channelName\":\"" + channel + "\",\"msp\":[\"InsuranceMSP\",\"TransportMSP\"]}"));

        BlockListenerTest.awaitSynced(jdbc, channel, block);
        assertTrue(connector.getAllChannelNames().contains(channel));
        assertFalse(connector.getAllChannelNames().contains(other));
        for (String id : ids) {
            // Both comments must be stored under the joined channel; the id is bound as text and
            // cast to uuid in the query.
            assertEquals(channel, jdbc.queryForObject("SELECT channel_name FROM claim_comment WHERE uid = ?::uuid",
                    String.class, id));
        }
    }
}
