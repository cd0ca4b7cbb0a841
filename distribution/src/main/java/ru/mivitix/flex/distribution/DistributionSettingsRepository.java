/*
 * Spring Data JPA repository for DistributionSettings keyed by uid. It adds a native query that
 * finds the settings currently in force for a transport company.
 */
package ru.mivitix.flex.distribution;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DistributionSettingsRepository extends JpaRepository<DistributionSettings, UUID>, JpaSpecificationExecutor<DistributionSettings> {

    /**
     * Keeps only the MSP's rows whose start date has arrived. It orders them by newest start first
     * and, on equal start dates, by latest creation, then takes one row or null. For example, a
     * row starting yesterday wins over one from last month.
     */
    @Query(nativeQuery = true , value = "select * from distribution_settings where transport_msp = ?1 and actual_start_date <= now() " +
            "order by actual_start_date desc, created_date_time desc limit 1")
    DistributionSettings findActualByTransport(String transport);
}
