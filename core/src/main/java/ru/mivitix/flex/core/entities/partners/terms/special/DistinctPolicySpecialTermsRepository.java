/*
 * Declares Spring Data access to distinct policy special terms, adding paging by Specification and
 * three native queries keyed by insurance type name and both MSP values.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

import ru.mivitix.flex.core.entities.partners.terms.TermsPK;

public interface DistinctPolicySpecialTermsRepository extends JpaRepository<DistinctPolicySpecialTerms, TermsPK>,
        JpaSpecificationExecutor<DistinctPolicySpecialTerms> {
    /**
     * Returns fully confirmed rows whose start date is not after the database's current date,
     * newest start first and then newest creation; given confirmed rows starting yesterday, last
     * month and tomorrow, it returns yesterday's row.
     */
    @Query(nativeQuery = true, value = "select t.* from distinct_policy_special_terms t where t.actual_start_date <= current_date and t.insurance_type = ?1 and t.transport_msp = ?2 and " +
            "t.insurance_msp = ?3 and t.confirmed_transport = true and t.confirmed_insurance = true and t.confirmed_zunami = true order by actual_start_date desc, created_date_time desc limit 1")
    Optional<DistinctPolicySpecialTerms> findActual(String insuranceType, String transportMsp, String insuranceMsp);

    /**
     * Rows missing at least one confirmation that start on or after the given date, the date
     * itself included.
     */
    @Query(nativeQuery = true, value = "select t.* from distinct_policy_special_terms t where (t.confirmed_insurance = false or t.confirmed_transport = false or t.confirmed_zunami = false) and " +
            "t.insurance_type = ?1 and t.transport_msp = ?2 and t.insurance_msp = ?3 and t.actual_start_date >= ?4")
    List<DistinctPolicySpecialTerms> findCandidate(String insuranceType, String transportMsp, String insuranceMsp, LocalDate actualStartDate);

    /**
     * Every row for the type and pair, with no condition on confirmation or date.
     */
    @Query(nativeQuery = true, value = "select t.* from distinct_policy_special_terms t where t.insurance_type = ?1 and t.transport_msp = ?2 and t.insurance_msp = ?3 ")
    List<DistinctPolicySpecialTerms> findAnyCandidate(String insuranceType, String transportMsp, String insuranceMsp);
}
