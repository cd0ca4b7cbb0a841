/*
 * A thin read service over InvoiceRepository that fetches one invoice by uid or searches with
 * FindJsonParams, either one page at a time or all matches at once.
 */
package ru.mivitix.flex.core.entities.invoice;

import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;

import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.db.FindJsonParams;

@org.springframework.stereotype.Service
public class InvoiceManager {

    private static final Log log = LogFactory.getLog(InvoiceManager.class);

    private final InvoiceRepository invoiceRepository;
    private final InsuranceService insuranceService;

    public InvoiceManager(InvoiceRepository invoiceRepository, InsuranceService insuranceService) {
        this.invoiceRepository = invoiceRepository;
        this.insuranceService = insuranceService;

    }

    public Invoice getInvoice(UUID uid) {
        log.debug("getInvoice");
        log.debug("uid: " + uid);

        // getOne returns a lazy JPA reference; a uid with no matching row surfaces only when the
        // reference is first used, as EntityNotFoundException.
        return invoiceRepository.getOne(uid);
    }

    public Page<Invoice> find(FindJsonParams params) {
        log.debug("find");
        log.debug("params: " + params);

        // params acts both as the query filter and, through getPageRequest, as the page request.
        return invoiceRepository.findAll(params, params.getPageRequest());
    }

    public List<Invoice> findAll(FindJsonParams params) {
        log.debug("find");
        log.debug("params: " + params);

        // The same filter without paging, so every matching invoice is loaded at once, each with
        // its services fetched eagerly.
        return invoiceRepository.findAll(params);
    }
}
