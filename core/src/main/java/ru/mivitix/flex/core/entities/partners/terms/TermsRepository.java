/*
 * Spring Data repository for Terms keyed by TermsPK. It adds Specification support and three
 * native queries that the resolvers use to find the actual terms of a pair and type, and the rows
 * competing with them.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface TermsRepository extends
        JpaRepository<Terms, TermsPK>,
        JpaSpecificationExecutor<Terms>
{

    /**
     * Actual terms are the newest row that has already started, with a start date on or before
     * today, and that all three parties have confirmed. Sorting by start date and then creation
     * time, both descending, with limit 1 picks that row; the Optional is empty when none qualify.
     */
    @Query(
            nativeQuery = true,
            value = "select t.* from terms t where t.actual_start_date <= current_date " +
                    "and t.insurance_type = ?1 " +
                    "and t.transport_msp = ?2 " +
                    "and t.insurance_msp = ?3 " +
                    "and t.confirmed_transport = true " +
                    "and t.confirmed_insurance = true " +
                    "and t.confirmed_zunami = true " +
                    "order by actual_start_date desc, created_date_time desc " +
                    "limit 1"
    )
    Optional<Terms> findActual(
            String insuranceType,
            String transportMsp,
            String insuranceMsp
    );


    /**
     * Candidates are rows missing at least one confirmation that come strictly after the given
     * start date and creation time, compared in the same order the actual query sorts by.
     */
    @Query(
            nativeQuery = true,
            value = "select t.* from terms t where " +
                    "(t.confirmed_insurance = false " +
                    "or t.confirmed_transport = false " +
                    "or t.confirmed_zunami = false) " +
                    "and t.insurance_type = ?1 " +
                    "and t.transport_msp = ?2 " +
                    "and t.insurance_msp = ?3 " +
                    "and (t.actual_start_date > ?4 " +
                    "or (t.actual_start_date = ?4 and t.created_date_time > ?5))"
    )
    List<Terms> findCandidate(
            String insuranceType,
            String transportMsp,
            String insuranceMsp,
            LocalDate actualStartDate,
            LocalDateTime createdDateTime
    );

    /**
     * There is no confirmation or date filter, so this returns every row for the pair and type.
     */
    @Query(
            nativeQuery = true,
            value = "select t.* from terms t where " +
                    "t.insurance_type = ?1 " +
                    "and t.transport_msp = ?2 " +
                    "and t.insurance_msp = ?3 "
    )
    List<Terms> findAnyCandidate(
            String insuranceType,
            String transportMsp,
            String insuranceMsp
    );
}
