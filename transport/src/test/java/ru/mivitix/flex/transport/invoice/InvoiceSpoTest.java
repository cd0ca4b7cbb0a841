/*
 * Runs the invoice API in SPO_MODE without the network. It puts two invoices, reads one back and
 * checks the transport company name through REST and GraphQL. It then deletes one invoice and
 * checks the table and the cooling dates. The property source gives the class its own context on a
 * random port, and @DirtiesContext closes that context after the class.
 */
package ru.mivitix.flex.transport.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.mivitix.flex.transport.invoice.InvoiceApiControllerTest.CARGO;
import static ru.mivitix.flex.transport.invoice.InvoiceApiControllerTest.cargo;
import static ru.mivitix.flex.transport.invoice.InvoiceApiControllerTest.invoice;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

import ru.mivitix.flex.transport.NodeTest;

/**
 * Invoices put, read and searched, and their cooled dates, in SPO_MODE, where InsuranceServiceMock
 * keeps invoices in the invoice table and no invoice date is cooled.
 */
@TestPropertySource(properties = {"SPO_MODE=true", "server.port=0"})
@DirtiesContext
class InvoiceSpoTest extends NodeTest {

    @Test
    void putReadAndDeleteInvoicesWithoutNetwork() {
        // Random uids keep these rows apart from every other test's invoices.
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        for (UUID uid : new UUID[]{first, second}) {
            assertEquals(200, rest.exchange("/api/v1/invoices", HttpMethod.PUT,
                    json(invoice(uid, "SPO-" + uid, "2000-01-01", "InsuranceMSP", cargo(700))), String.class).getStatusCodeValue());
        }
        Map<?, ?> read = rest.getForObject("/api/v1/invoices/" + first, Map.class);
        // The cargo(700) service comes back keyed by CARGO with its sum in kopecks.
        assertEquals(Map.of(CARGO, Map.of("totalSumInKops", 700)), read.get("services"));
        // The own organization is the transport company, as on an invoice the ledger mirror writes.
        assertEquals("transport", rest.getForObject("/api/invoices/" + second, Map.class).get("transportCompany"));
        assertEquals(Map.of("transportCompanyName", "transport"),
                graphql("{ getInvoice(uid: \"" + second + "\") { transportCompanyName } }").get("getInvoice"));
        rest.delete("/api/v1/invoices/" + first);
        // One of the two rows is left, so the delete removes the row from the invoice table
        // directly.
        assertEquals(1, jdbc.queryForObject("select count(*) from invoice where uid in (?, ?)", Integer.class, first, second));
        // Both insurance types report the same cooling date under DATA_CHANNEL, which matches no
        // invoice date being cooled.
        assertEquals(Map.of("cargo", "1969-12-31", "delay", "1969-12-31"),
                rest.getForObject("/api/cooling", Map.class).get(DATA_CHANNEL));
    }
}
