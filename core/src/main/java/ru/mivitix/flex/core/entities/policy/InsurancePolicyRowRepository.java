/*
 * Spring Data JPA access to policy rows by their composite key. It adds derived finders by one
 * invoice UID, by a list of invoice UIDs and by policy UID, plus a native count.
 */
package ru.mivitix.flex.core.entities.policy;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface InsurancePolicyRowRepository extends JpaRepository<InsurancePolicyRow, InsurancePolicyRow.InsurancePolicyRowPK>,
        JpaSpecificationExecutor<InsurancePolicyRow> {

    /**
     * Native SQL on policy_row, counting rows with no insurance_uid. It can use
     * insurance_uid_index.
     */
    @Query(nativeQuery = true, value = "select count(*) from policy_row where insurance_uid is null")
    long countRowsForPolicyCreation();

    List<InsurancePolicyRow> findAllByInvoiceUID(UUID invoiceUID);

    List<InsurancePolicyRow> findAllByInvoiceUIDIn(List<UUID> invoiceUIDs);

    List<InsurancePolicyRow> findAllByInsurancePolicyUID(UUID policyUID);

}
