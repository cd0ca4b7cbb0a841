/*
 * Spring Data repository for Bill keyed by UUID, adding the Specification queries that the paged
 * bill search relies on.
 */
package ru.mivitix.flex.core.entities.payment;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface BillRepository extends JpaRepository<Bill, UUID>, JpaSpecificationExecutor<Bill> {
}
