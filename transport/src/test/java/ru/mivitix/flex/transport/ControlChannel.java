package ru.mivitix.flex.transport;

import java.util.function.BooleanSupplier;

import org.springframework.jdbc.core.JdbcTemplate;

import ru.mivitix.flex.core.db.BlockListenerTest;
import stubs.fabric.FabricStandIn;

/**
 * Test helper: puts objects on control-channel as the chaincodes' transactions do, waits until the
 * node has mirrored them into the database.
 */
public final class ControlChannel {

    /**
     * No instances; only static helpers.
     */
    private ControlChannel() {
    }

    /** Commits the reply's writes as a transaction of the chaincode, and waits until the node has written that block. */
    public static void commit(JdbcTemplate jdbc, String chaincode, FabricStandIn.Reply reply) throws Exception {
        BlockListenerTest.awaitSynced(jdbc, NodeTest.CONTROL_CHANNEL, NodeTest.FABRIC.commit(NodeTest.CONTROL_CHANNEL, chaincode, reply));
    }

    /**
     * A conditions object, which a private writer mirrors: seeds the answer of the writer's query
     * function, then commits a write of the object's key.
     */
    public static void conditions(JdbcTemplate jdbc, String function, String payload, String object, String... keyParts)
            throws Exception {
        NodeTest.FABRIC.seed(NodeTest.CONTROL_CHANNEL, "conditions", function, new FabricStandIn.Reply().payload(payload));
        // The written value is only "{}"; the object's contents travel in the payload seeded just
        // before.
        commit(jdbc, "conditions", new FabricStandIn.Reply().write(FabricStandIn.compositeKey(object, keyParts), "{}"));
    }

    /** Waits up to 30 seconds for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 polls of 100 ms give the 30 seconds, and the loop stops as soon as the condition
        // holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // One more check after the last sleep, so a condition that turns true during it still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Not mirrored into the database in time");
        }
    }
}
