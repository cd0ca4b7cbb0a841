/*
 * Spring Data JPA repository for InvoiceCorrection rows keyed by UUID, adding one native query and
 * one derived finder.
 */
package ru.mivitix.flex.core.entities.invoice.correction;

import java.sql.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface InvoiceCorrectionRepository extends JpaRepository<InvoiceCorrection, UUID>, JpaSpecificationExecutor<InvoiceCorrection> {

    /**
     * Plain SQL on the table, so the results come back as java.sql.Date values, one per distinct
     * invoice_date.
     */
    @Query(value = "select distinct invoice_date from invoice_correction", nativeQuery = true)
    List<Date> findDistinctInvoiceDates();

    List<InvoiceCorrection> findByCorrectionPolicyUID(UUID uid);

}
