/*
 * Sends invoice corrections and deletions to the "insurance" chaincode on the channel that holds
 * the invoice, and checks whether an invoice date falls within the cooled period. makeCorrection
 * first fills in a missing uid, then either hands off to deleteInvoice or invokes the correction
 * function. Both paths look up the invoice's channel by uid and block on the asynchronous
 * chaincode call. A result that reports an error becomes an InvalidArgumentException.
 * isInvoiceCooled compares the invoice date with the latest cooled date for delay insurance on the
 * invoice's channel.
 */
package ru.mivitix.flex.transport.service;

import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.fabric.connector.NetworkConfig;
import ru.mivitix.fabric.connector.NetworkConfigManager;
import ru.mivitix.flex.core.entities.cooling.CoolingPeriodManager;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.invoice.correction.dto.UpdateInvoiceInput;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.transport.graphql.InvoiceMutation;

@Service
public class InvoiceCorrectionService {
    private final static Log log = LogFactory.getLog(InvoiceMutation.class);
    private final static String CHAINCODE_NAME = "insurance";

    private final InvoiceRepository invoiceRepository;

    private final ChaincodeConnector chaincodeConnector;
    /**
     * Read once at construction from the client config; its MSP id is the prefix of any derived
     * invoice uid.
     */
    private final NetworkConfig.OrgInfo orgInfo;

    private final CoolingPeriodManager coolingPeriodManager;

    public InvoiceCorrectionService(InvoiceRepository invoiceRepository,
                                    ChaincodeConnector chaincodeConnector,
                                    NetworkConfigManager networkConfigManager,
                                    CoolingPeriodManager coolingPeriodManager) {
        this.invoiceRepository = invoiceRepository;
        this.chaincodeConnector = chaincodeConnector;
        this.orgInfo = networkConfigManager.getClientConfig().getClientOrganization();
        this.coolingPeriodManager = coolingPeriodManager;
    }

    public void makeCorrection(UpdateInvoiceInput invoice) throws InvalidArgumentException, ExecutionException, InterruptedException {
        // Without an explicit uid, derive a stable one from the organization MSP id and the invoice number
        if (invoice.getUid() == null) {
            // nameUUIDFromBytes gives a name-based MD5 (version 3) UUID, so a name such as
            // "Org1MSP:42" always maps to the same uid; getBytes uses the platform default
            // charset. The uid is written back into the input because every later step, the delete
            // branch included, looks the invoice up by it.
            invoice.setUid(UUID.nameUUIDFromBytes((orgInfo.getMspId() + ":" + invoice.getNumber())
                    .getBytes()));
        }

        // Deletion goes to its own chaincode function and skips the correction call entirely.
        if (invoice.delete()) {
            deleteInvoice(invoice);
            return;
        }

        String channelName = invoiceRepository.getOne(invoice.getUid()).getChannelName();

        // get() blocks until the chaincode call completes; a failed or interrupted wait reaches
        // the caller as ExecutionException or InterruptedException.
        ChaincodeOperationResult res =
                chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "makeInvoiceCorrection", new String[]{invoice.json()}).get();

        if (res.hasError()) {
            throw new InvalidArgumentException(res.getError());
        }
    }

    public boolean isInvoiceCooled(UpdateInvoiceInput invoice) {
        // Any failure in this block, such as a missing invoice or a null date, is rethrown wrapped
        // in an unchecked RuntimeException.
        try {
            String channelName = invoiceRepository.getOne(invoice.getUid()).getChannelName();
            LocalDate maxDelayCooledDate = coolingPeriodManager.getMaxCooledDate(channelName, InsuranceType.delay);
            log.info("Invoice date: " + invoice.getDate());
            log.info("maxDelayCooledDate: " + maxDelayCooledDate);
            // The comparison is inclusive: a date equal to the max cooled date counts as cooled,
            // and a date one day later does not.
            return invoice.getDate().isBefore(maxDelayCooledDate) || invoice.getDate().isEqual(maxDelayCooledDate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same flow as the correction branch but calls the delete function. It needs the
     * uid to be set already, which makeCorrection ensures but direct callers must ensure
     * themselves.
     */
    public void deleteInvoice(UpdateInvoiceInput invoice) throws InvalidArgumentException, ExecutionException, InterruptedException {
        String channelName = invoiceRepository.getOne(invoice.getUid()).getChannelName();

        ChaincodeOperationResult res =
                chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "correctionDeleteInvoice", new String[]{invoice.json()}).get();
        if (res.hasError()) {
            throw new InvalidArgumentException(res.getError());
        }
    }
}
