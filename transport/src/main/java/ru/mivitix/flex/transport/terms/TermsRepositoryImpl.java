/*
 * Declares Spring Data JPA native queries over the terms table. Two of them pick one terms row for
 * an insurance type and insurer MSP: the newest fully confirmed row already in force, or the
 * newest row not yet fully confirmed. The third lists the row ids for one insurance type.
 */
package ru.mivitix.flex.transport.terms;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import ru.mivitix.flex.core.entities.partners.terms.Terms;
import ru.mivitix.flex.core.entities.partners.terms.TermsRepository;

@Repository
public interface TermsRepositoryImpl extends TermsRepository {
    /**
     * A row counts only if all three confirmed flags are true and it starts on or before the given
     * date. The latest start date wins, and a tie goes to the latest creation time. If no row
     * matches, the single-entity result is null.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM terms t WHERE t.actual_start_date <= ?1 AND t.insurance_type = ?2 AND t.insurance_msp = ?3 AND t.confirmed_insurance = true AND t.confirmed_transport = true AND t.confirmed_zunami = true ORDER BY actual_start_date desc, created_date_time desc limit 1")
    Terms getActualTerms(LocalDate dateTime, String insuranceType, String insuranceCompanyMsp);

    /**
     * One false flag is enough to make a row a candidate. There is no date filter, so a candidate
     * that starts in the future still qualifies.
     */
    @Query(nativeQuery = true, value = "SELECT * FROM terms t WHERE (t.confirmed_insurance = false OR t.confirmed_transport = false OR t.confirmed_zunami = false) AND t.insurance_type = ?1 AND t.insurance_msp = ?2 ORDER BY actual_start_date desc, created_date_time desc limit 1")
    Terms getCandidateTerms(String insuranceType, String insuranceCompanyMsp);

    /**
     * The native query returns ids as BigInteger, which TransportTermsManager converts to long.
     */
    @Query(nativeQuery = true, value = "SELECT id FROM terms t WHERE t.insurance_type = ?1 ")
    List<BigInteger> getAllTermsIds(String insuranceType);
}
