/*
 * Runs the mock insurance service against a real invoice repository to check that invoices are
 * scoped by channel. One invoice is validated, put, read, measured against the cooling date and
 * deleted, with every step checked on its own channel and on another. The transport MSP comes from
 * a mocked organization service instead of from the invoice.
 */
package ru.mivitix.flex.core.chaincode.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.entities.cooling.CoolingPeriodManager;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceJpaTest;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.invoice.Service;
import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.InsuranceType;

/**
 * In SPO_MODE the invoices of the v1 API and of batch uploads live in the invoice table, each on
 * the channel it was put on, with the own organization as transport company.
 */
@InvoiceJpaTest
class InsuranceServiceMockTest {

    @Autowired
    InvoiceRepository invoiceRepository;

    @Test
    void invoicesArePutValidatedReadAndDeletedOnTheirChannel() throws Exception {
        OrganizationService organizationService = mock(OrganizationService.class);
        // The mocked organization supplies the MSP that is later expected as the invoice's
        // transport company.
        when(organizationService.getOrganization()).thenReturn(new Organization("TransportMSP", "transport", null, null));
        InsuranceService service = new InsuranceServiceMock(invoiceRepository, organizationService);
        UUID uid = UUID.randomUUID();
        Invoice invoice = new Invoice();
        invoice.setUid(uid);
        invoice.setDate(LocalDate.now());
        invoice.setServices(Collections.singleton(new Service(UUID.randomUUID(), 5000)));
        List<Invoice> batch = Collections.singletonList(invoice);

        // Validation returns one string flag per uid; before the put, the invoice is unknown on
        // every channel.
        assertEquals("false", service.batchValidateInvoice("ch1", batch).get(uid));
        service.putInvoice("ch1", invoice);
        assertEquals("true", service.batchValidateInvoice("ch1", batch).get(uid));
        // After the put, the invoice is known only on ch1, so ch2 still reports "false".
        assertEquals("false", service.batchValidateInvoice("ch2", batch).get(uid));
        // The 5000 kopecks given to the service read back unchanged through the repository.
        assertEquals(5000, service.getInvoice("ch1", uid).getServices().iterator().next().getTotalSumInKops());
        assertEquals("TransportMSP", service.getInvoice("ch1", uid).getTransportCompanyMSP());
        // Reading on a channel other than the one the invoice was put on throws instead of
        // returning null.
        assertThrows(ChaincodeOperationException.class, () -> service.getInvoice("ch2", uid));
        // Nothing cools without the ledger, so a put invoice's date is never past the cooled date.
        assertTrue(new CoolingPeriodManager(service, null).getMaxCooledDate("ch1", InsuranceType.cargo).isBefore(invoice.getDate()));

        // Deleting on the wrong channel must leave the row in place; only the ch1 delete removes
        // it.
        service.deleteInvoice("ch2", uid);
        assertTrue(invoiceRepository.existsById(uid));
        service.deleteInvoice("ch1", uid);
        assertFalse(invoiceRepository.existsById(uid));
    }
}
