/*
 * Spring Data JPA repository for Invoice keyed by UUID, with Specification support for dynamic
 * filters and native SQL queries over invoice joined to policy_row and policy_body. findCooled and
 * findWarm take the same created-time window, company and insurance type, and split invoices on a
 * date cut-off. Cooled takes dates on or before the cut-off and warm takes dates after it.
 * findAgreed selects invoices whose policies carry both signatures. Each Page-returning native
 * query has its own count query, written with the same where clause.
 */
package ru.mivitix.flex.core.entities.invoice;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface InvoiceRepository extends JpaRepository<Invoice, UUID>, JpaSpecificationExecutor<Invoice> {

    /**
     * Derived query on the uid property; returns null when nothing matches.
     */
    Invoice findByUid(UUID uid);

    /**
     * Positional parameters follow the method's argument order. ?1 and ?2 form an inclusive
     * created-time window, and ?3 is an inclusive upper bound on date_date. ?4 is the policy-row
     * insurance type and ?5 the transport company MSP. select distinct collapses an invoice that
     * joins to several matching policy rows into one result.
     */
    @Query(nativeQuery = true,
            value = "select distinct i.* from invoice i " +
                    "inner join policy_row r " +
                    "on i.uid = r.invoice_uid " +
                    "where " +
                    "i.created_date_time >= ?1 and " +
                    "i.created_date_time <= ?2 and " +
                    "i.date_date <= ?3 and " +
                    "i.transport_company_msp = ?5 and " +
                    "r.insurance_type = ?4",
            countQuery = "select count(i.*) from invoice i " +
                    "inner join policy_row r " +
                    "on i.uid = r.invoice_uid " +
                    "where " +
                    "i.created_date_time >= ?1 and " +
                    "i.created_date_time <= ?2 and " +
                    "i.date_date <= ?3 and " +
                    "i.transport_company_msp = ?5 and " +
                    "r.insurance_type = ?4"
    )
    Page<Invoice> findCooled(LocalDateTime createdFrom, LocalDateTime createdTo, LocalDate date, String insuranceType, String transportCompanyMsp, Pageable pageable);

    /**
     * Same as findCooled except date_date is strictly after ?3, so for identical arguments the two
     * queries never return the same invoice.
     */
    @Query(nativeQuery = true,
            value = "select distinct i.* from invoice i " +
                    "inner join policy_row r " +
                    "on i.uid = r.invoice_uid " +
                    "where " +
                    "i.created_date_time >= ?1 and " +
                    "i.created_date_time <= ?2 and " +
                    "i.date_date > ?3 and " +
                    "i.transport_company_msp = ?5 and " +
                    "r.insurance_type = ?4",
            countQuery = "select count(i.*) from invoice i " +
                    "inner join policy_row r " +
                    "on i.uid = r.invoice_uid " +
                    "where " +
                    "i.created_date_time >= ?1 and " +
                    "i.created_date_time <= ?2 and " +
                    "i.date_date > ?3 and " +
                    "i.transport_company_msp = ?5 and " +
                    "r.insurance_type = ?4"
    )
    Page<Invoice> findWarm(LocalDateTime createdFrom, LocalDateTime createdTo, LocalDate date, String insuranceType, String transportCompanyMsp, Pageable pageable);

    /**
     * An invoice qualifies only when a linked policy body has both signature columns non-null and
     * non-empty. notnull is PostgreSQL shorthand for IS NOT NULL. Here the insurance type is taken
     * from policy_body, not policy_row. There is no distinct, so an invoice appears once per
     * qualifying row.
     */
    @Query(nativeQuery = true,
            value = "select i.* from invoice i " +
            "inner join policy_row r on r.invoice_uid = i.uid " +
                    "inner join policy_body b on r.insurance_uid = b.id " +
            "where " +
                "  b.insurance_signature_policy notnull and b.insurance_signature_policy <> '' and " +
                "  b.transport_signature_policy notnull and b.transport_signature_policy <> '' and " +
                "  i.created_date_time >= ?1 and " +
                "  i.created_date_time <= ?2 and " +
                "  b.insurance_type = ?3"
            ,
            countQuery = "select count(i.*) from invoice i " +
            "inner join policy_row r on r.invoice_uid = i.uid " +
                    "inner join policy_body b on r.insurance_uid = b.id " +
            "where " +
                "  b.insurance_signature_policy notnull and b.insurance_signature_policy <> '' and " +
                "  b.transport_signature_policy notnull and b.transport_signature_policy <> '' and " +
                "  i.created_date_time >= ?1 and " +
                "  i.created_date_time <= ?2 and " +
                "  b.insurance_type = ?3"
    )
    Page<Invoice> findAgreed(LocalDateTime createdFrom, LocalDateTime createdTo, String insuranceType, Pageable pageable);

    /**
     * Derived query matching both number and date exactly; returns null when none match.
     */
    Invoice findInvoiceByNumberAndDate(String number, LocalDate date);

    /**
     * limit 1 without an order by means that, if several invoices share a number, which one is
     * returned is not fixed.
     */
    @Query(nativeQuery = true,
            value = "select * from invoice where number = ?1 limit 1")
    Optional<Invoice> findInvoiceByNumber(String number);

    /**
     * Returns every invoice linked to the policy through policy_row. Without distinct, an invoice
     * with several rows for that policy appears once per row.
     */
    @Query(nativeQuery = true,
            value = "select i.* from invoice i " +
                    "inner join policy_row r on r.invoice_uid = i.uid where " +
                    "  r.insurance_uid = ?1",
    countQuery = "select count(i.*) from invoice i " +
            "inner join policy_row r on r.invoice_uid = i.uid where " +
            "  r.insurance_uid = ?1")
    List<Invoice> findAllByPolicyUid(UUID policyUid);

    /**
     * Offset paging ordered by date_date with the newest first; InvoiceQueryResolver calls it with
     * limit 25 and offset page times 25.
     */
    @Query(nativeQuery = true,
            value = "select * from invoice order by date_date desc limit ?1 offset ?2")
    List<Invoice> findPage(int limit, int offset);

}
