/*
 * Implements InsuranceService over the local invoice table alone. Every invoice call goes through
 * findOnChannel, which looks an invoice up by uid and keeps it only when its stored channel name
 * matches. putInvoice stamps the creation and update times, the channel and the own organization's
 * MSP before saving, and the batch calls reuse it and batchValidateInvoice. All policy and
 * distinct-policy calls throw UnsupportedOperationException, healthCheck always answers true, and
 * getInvoicesCooledDates always gives the epoch day.
 */
package ru.mivitix.flex.core.chaincode.data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.PolicyPart;
import ru.mivitix.flex.core.entities.policy.SignatureVerificationResult;
import ru.mivitix.flex.core.entities.policy.distinct.DistinctPolicy;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.signature.SignedFile;

/**
 * The InsuranceService of SPO_MODE, where no insurance chaincode runs. Invoices are written
 * straight into the invoice table, where the ledger mirror would otherwise put them, and an
 * invoice belongs to the channel it was put on, with the own organization as its transport
 * company. Policies, distinct policies and their documents exist only on the ledger, so those
 * calls throw UnsupportedOperationException.
 */
public class InsuranceServiceMock implements InsuranceService {
    private static final Log log = LogFactory.getLog(InsuranceServiceMock.class);

    /**
     * The table that every invoice call reads and writes; no other store is kept.
     */
    private final InvoiceRepository invoiceRepository;
    /**
     * Gives the own organization, whose MSP each put invoice gets as its transport company.
     */
    private final OrganizationService organizationService;

    public InsuranceServiceMock(InvoiceRepository invoiceRepository, OrganizationService organizationService) {
        this.invoiceRepository = invoiceRepository;
        this.organizationService = organizationService;
    }

    /**
     * Always true, since there is no chaincode peer to reach.
     */
    @Override
    public boolean healthCheck(String channelName) { return true; }

    @Override
    public Invoice getInvoice(String channelName, UUID invoiceUID) throws ChaincodeOperationException {
        // An invoice stored under another channel counts as not found here.
        return findOnChannel(channelName, invoiceUID)
                .orElseThrow(() -> new ChaincodeOperationException(String.format("Invoice %s not found on channel %s", invoiceUID, channelName)));
    }

    /**
     * Stores the invoice on the channel, replacing a stored one with the same uid. The creation
     * time of a replaced invoice is kept; the update time is now.
     */
    @Override
    public void putInvoice(String channelName, Invoice invoice) {
        // One timestamp serves both fields, so a new invoice has equal creation and update times.
        LocalDateTime now = LocalDateTime.now();
        // The lookup is by uid alone, not by channel, so an invoice with this uid saved under
        // another channel keeps its creation time and gets this channel on save.
        invoice.setCreatedDateTime(invoiceRepository.findById(invoice.getUid())
                .map(Invoice::getCreatedDateTime).orElse(now));
        invoice.setUpdatedDateTime(now);
        invoice.setChannelName(channelName);
        // Any transport company MSP the caller set is overwritten with the own organization's MSP.
        invoice.setTransportCompanyMSP(organizationService.getOrganization().getMsp());
        // The uid is the key, so the save replaces any stored invoice with the same uid.
        invoiceRepository.save(invoice);
        log.debug(String.format("Invoice %s put on channel %s", invoice.getUid(), channelName));
    }

    /**
     * An invoice that is not on the channel is left alone.
     */
    @Override
    public void deleteInvoice(String channelName, UUID invoiceUID) {
        // An invoice with this uid on another channel is not deleted.
        findOnChannel(channelName, invoiceUID).ifPresent(invoiceRepository::delete);
    }

    /**
     * Puts every invoice and answers, by uid, "true" for one that replaced an invoice on the
     * channel and "false" for a new one, as batchValidateInvoice does.
     */
    @Override
    public Map<UUID, String> batchPutInvoice(String channelName, List<Invoice> invoices) {
        // Validation runs before any put, so each flag tells whether the invoice was on the
        // channel before the batch: with A stored and B new the answer is {A: "true", B: "false"},
        // and a new uid listed twice still reads "false".
        Map<UUID, String> result = batchValidateInvoice(channelName, invoices);
        for (Invoice invoice : invoices) {
            // Invoices are saved one by one in list order, so for a uid listed twice the later
            // invoice is the one kept.
            putInvoice(channelName, invoice);
        }
        return result;
    }

    /**
     * "true" for an invoice already on the channel (an update), "false" for a new one (a create).
     */
    @Override
    public Map<UUID, String> batchValidateInvoice(String channelName, List<Invoice> invoices) {
        // A new HashMap per call, so the answer does not keep the invoices' order.
        Map<UUID, String> result = new HashMap<>();
        for (Invoice invoice : invoices) {
            // The map is keyed by uid, so a duplicate uid gives one entry.
            result.put(invoice.getUid(), String.valueOf(findOnChannel(channelName, invoice.getUid()).isPresent()));
        }
        return result;
    }

    @Override
    public DistinctPolicy getDistinctPolicy(String channelName, UUID invoiceUID, InsuranceType insuranceType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getDistinctPolicyXlsx(String channelName, UUID invoiceUID, InsuranceType insuranceType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putDistinctPolicySignature(String channelName, UUID invoiceUID, InsuranceType insuranceType, Date signatureDate, String certFingerprint, String signedData, String signature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putDistinctPolicySignature(String channelName, UUID invoiceUID, InsuranceType insuranceType, byte[] signature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestDistinctPolicy(String channelName, UUID invoiceUID, InsuranceType insuranceType, String insuranceMsp, String partnerMsp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getInvoicesCSVForSignature(String channelName, UUID insurancePolicyUid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPolicyBodyForSignature(String channelName, UUID insurancePolicyUid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getPolicyDocxByUID(String channelName, UUID insurancePolicyUid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getPolicyDocxByUID(String channelName, UUID insurancePolicyUid, String fingerprint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getPolicyXlsxByUID(String channelName, UUID insurancePolicyUid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SignatureVerificationResult putPolicySignature(String channelName, UUID policyUID, Map<PolicyPart, SignedFile> signature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InsurancePolicy getPolicyByUID(String channelName, UUID insurancePolicyUID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPolicyByUIDData(String channelName, UUID insurancePolicyUID) {
        throw new UnsupportedOperationException();
    }

    /**
     * Without the ledger no policy is formed, so no invoice date cools: the first date not yet
     * cooled is the epoch day, and CoolingPeriodManager's cooled date is the day before it.
     */
    @Override
    public List<LocalDate> getInvoicesCooledDates(String channelName, InsuranceType insuranceType, LocalDate dateTo) {
        // The answer is the same for every channel, insurance type and dateTo.
        return Collections.singletonList(LocalDate.EPOCH);
    }

    @Override
    public InsurancePolicySignatures getPolicySignaturesByUID(String channelName, UUID policyUID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<InsurancePolicyRow> getPolicyRowsForBordereau(String channelName, InsuranceType insuranceType, LocalDate dateTo) {
        throw new UnsupportedOperationException();
    }

    private Optional<Invoice> findOnChannel(String channelName, UUID invoiceUID) {
        // channelName must not be null, since equals is called on it; an invoice stored with a
        // null channel name never matches.
        return invoiceRepository.findById(invoiceUID).filter(invoice -> channelName.equals(invoice.getChannelName()));
    }
}
