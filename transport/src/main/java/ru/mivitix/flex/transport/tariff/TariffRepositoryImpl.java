/*
 * Spring Data repository with two native queries, each picking at most one tariff for an insurance
 * type. Both require a matching confirmation row on key, insurance type and transport MSP.
 */
package ru.mivitix.flex.transport.tariff;

import java.time.LocalDate;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import ru.mivitix.flex.core.entities.partners.tariff.Tariff;
import ru.mivitix.flex.core.entities.partners.tariff.TariffRepository;

@Repository
public interface TariffRepositoryImpl extends TariffRepository {

    /**
     * Picks the tariff in force on the given date that both sides have confirmed. The start date
     * must be on or before the date, ties go to the newest start and then the newest creation, and
     * limit 1 keeps one row. No match yields null.
     */
    @Query(nativeQuery = true, value = "SELECT t.* FROM TARIFF t inner join insurance_tariff_confirmation c on t.key = c.tariffs_key and t" +
        ".insurance_type = c.tariffs_insurance_type and t.transport_msp = c.tariffs_transport_msp WHERE t.actual_start_date <= ?1 AND t" +
        ".insurance_type = ?2 AND t.confirmed_transport = true AND t.confirmed_zunami = true" +
        " ORDER BY actual_start_date desc, created_date_time desc limit 1")
    Tariff getActual(LocalDate date, String insuranceType);

    /**
     * Picks the newest tariff that still lacks at least one confirmation and has a transport MSP,
     * using the same tie-break order. Unlike getActual, no date filter applies.
     */
    @Query(nativeQuery = true, value = "SELECT t.* FROM TARIFF t inner join insurance_tariff_confirmation c on t.key = c.tariffs_key and t" +
        ".insurance_type = c.tariffs_insurance_type and t.transport_msp = c.tariffs_transport_msp WHERE " +
        "(t.confirmed_transport = false OR t" +
        ".confirmed_zunami = false)  AND t.insurance_type = ?1 AND t.transport_msp is not null" +
        " ORDER BY actual_start_date desc, created_date_time desc limit 1")
    Tariff getCandidate(String insuranceType);
}
