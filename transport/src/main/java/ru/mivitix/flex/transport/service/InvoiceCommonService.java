/*
 * Answers whether any bill exists for an invoice by walking the invoice's insurance policy rows
 * and asking the bill DAO about each row's policy. findPolicyRows and billExists each hand one
 * call to a repository or DAO. billExistsForInvoice combines them and stops at the first policy
 * that has a bill.
 */
package ru.mivitix.flex.transport.service;

import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.entities.policy.InsurancePolicyRepository;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;
import ru.mivitix.flex.transport.dao.BillDAO;

@Service
public class InvoiceCommonService {

    /**
     * Repositories and the DAO are injected through the constructor and never reassigned.
     */
    private final InsurancePolicyRepository policyRepository;
    private final InsurancePolicyRowRepository policyRowRepository;
    private final BillDAO billDAO;

    private static final Log log = LogFactory.getLog(InvoiceCommonService.class);

    public InvoiceCommonService(InsurancePolicyRepository policyRepository,
                                InsurancePolicyRowRepository policyRowRepository,
                                BillDAO billDAO) {
        this.policyRepository = policyRepository;
        this.policyRowRepository = policyRowRepository;
        this.billDAO = billDAO;
    }

    public List<InsurancePolicyRow> findPolicyRows(UUID invoiceUID) {
        return policyRowRepository.findAllByInvoiceUID(invoiceUID);
    }

    public boolean billExists(UUID policyUID) {
        return billDAO.billExistsForPolicy(policyUID);
    }

    /**
     * Returns true as soon as one row's policy has a bill, so later rows are never checked. An
     * invoice with no rows returns false. Each visited row is logged before its check.
     */
    public boolean billExistsForInvoice(UUID invoiceUID) {
        List<InsurancePolicyRow> policyRows = findPolicyRows(invoiceUID);
        for (InsurancePolicyRow policyRow: policyRows) {
            log.info(policyRow);
            log.info("Для PolicyRow найден PolicyBody:");
            if (billExists(policyRow.getInsurancePolicyUID())) {
                log.info("Bill exists");
                return true;
            }
        }
        return false;
    }
}
