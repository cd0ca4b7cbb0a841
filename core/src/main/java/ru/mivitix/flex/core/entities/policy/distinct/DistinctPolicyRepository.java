/*
 * Spring Data JPA repository for DistinctPolicy keyed by DistinctPolicyPK. It supports
 * Specification queries for the paged search and has a derived lookup of all policies of one
 * invoice.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface DistinctPolicyRepository extends JpaRepository<DistinctPolicy, DistinctPolicy.DistinctPolicyPK>, JpaSpecificationExecutor<DistinctPolicy> {
    List<DistinctPolicy> findAllByInvoiceUID(UUID invoiceUID);
}
