/*
 * Checks that the cooled dates served over REST change only when refreshCooling runs, not when the
 * insurance chaincode's reply changes. Each insurance type gets the day before the earliest date
 * in the reply. FABRIC and the manager are shared with other tests, so the finally block puts back
 * the reply and the cached dates they expect.
 */
package ru.mivitix.flex.core.entities.cooling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn.Reply;

/**
 * The cooled dates per channel and insurance type, the day before the earliest date the
 * insurance chaincode names, cached and refreshed on schedule.
 */
class CoolingPeriodTest extends NodeTest {

    @Autowired
    private CoolingPeriodManager manager;

    /**
     * Returns the per-channel entry of the REST answer, a map from insurance type to a date
     * string.
     */
    Object dates() {
        return rest.getForObject("/api/cooling", Map.class).get(DATA_CHANNEL);
    }

    void seedAndRefresh(String dates) {
        FABRIC.seed(DATA_CHANNEL, "insurance", "getInvoicesCooledDates", new Reply().payload(dates));
        // refreshCooling is private, so it is called by reflection instead of waiting for its
        // schedule.
        ReflectionTestUtils.invokeMethod(manager, "refreshCooling");
    }

    @Test
    void cooledDatesPerChannelAndRefresh() {
        try {
            seedAndRefresh("[\"2024-01-10\"]");
            assertEquals(Map.of("cargo", "2024-01-09", "delay", "2024-01-09"), dates());
            // The new dates come unsorted. The refresh must pick the second one, the earliest, and
            // step back one day, rather than take the first.
            FABRIC.seed(DATA_CHANNEL, "insurance", "getInvoicesCooledDates", new Reply().payload("[\"2024-02-01\",\"2024-01-20\"]"));
            // cached until the scheduled refresh
            assertEquals(Map.of("cargo", "2024-01-09", "delay", "2024-01-09"), dates());
            ReflectionTestUtils.invokeMethod(manager, "refreshCooling");
            assertEquals(Map.of("cargo", "2024-01-19", "delay", "2024-01-19"), dates());
        } finally {
            // the cooled date the invoice tests expect
            seedAndRefresh("[\"2024-01-10\"]");
        }
    }
}
