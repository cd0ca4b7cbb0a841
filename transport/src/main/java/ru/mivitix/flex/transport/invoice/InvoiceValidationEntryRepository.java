/*
 * Spring Data repository for InvoiceValidationEntry keyed by InvoiceValidationEntryPK, giving
 * standard CRUD plus Specification-based queries.
 */
package ru.mivitix.flex.transport.invoice;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface InvoiceValidationEntryRepository extends JpaRepository<InvoiceValidationEntry, InvoiceValidationEntry.InvoiceValidationEntryPK>,
        JpaSpecificationExecutor<InvoiceValidationEntry> {
}
