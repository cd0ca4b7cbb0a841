/*
 * Spring Data repository for InsurancePolicy keyed by UUID. It also accepts JPA specifications and
 * adds two native SQL queries over the policy_body table.
 */
package ru.mivitix.flex.core.entities.policy;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import ru.mivitix.flex.core.enums.InsuranceType;

@Repository
public interface InsurancePolicyRepository extends JpaRepository<InsurancePolicy, UUID>, JpaSpecificationExecutor<InsurancePolicy> {
    /**
     * Derived query: returns the policies whose insurance type and date both equal the given
     * values.
     */
    List<InsurancePolicy> findAllByInsuranceTypeAndDate(InsuranceType insuranceType, LocalDate date);

    /**
     * Returns whole policies for one insurer and carrier MSP pair, with dates inclusive of both
     * bounds, and only those rows whose four signature columns are all non-null.
     */
    @Query(value = "select * from policy_body p where p.insurance_company_msp = ?1 and p.transport_company_msp = ?2 and p.date >= ?3 and p.date <= ?4 and p.transport_policy_signature is not null and p.insurance_policy_signature is not null and p.transport_bordereau_signature is not null and p.insurance_bordereau_signature is not null ", nativeQuery = true)
    List<InsurancePolicy> findListOfUidsForBill(String insuranceCompanyMsp, String transportCompanyMsp, LocalDate startDate, LocalDate endDate);

    /**
     * Returns the latest policy date, or null when the table has no rows.
     */
    @Query(value= "select max(date) from policy_body", nativeQuery = true)
    LocalDate getMaxDate();
}
