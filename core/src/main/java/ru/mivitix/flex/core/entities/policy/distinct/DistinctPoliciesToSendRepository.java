/*
 * Spring Data repository for DistinctPolicyToSend rows keyed by UUID, with specification-based
 * queries available through JpaSpecificationExecutor.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

import ru.mivitix.flex.core.enums.InsuranceType;

@Repository
public interface DistinctPoliciesToSendRepository extends JpaRepository<DistinctPolicyToSend, UUID>, JpaSpecificationExecutor<DistinctPolicyToSend>{

    /**
     * Derived delete that removes every row matching both the invoice UID and the insurance type;
     * when nothing matches, nothing is deleted.
     */
    void deleteByInvoiceUidAndInsuranceType(UUID invoiceUid, InsuranceType insuranceType);
}
