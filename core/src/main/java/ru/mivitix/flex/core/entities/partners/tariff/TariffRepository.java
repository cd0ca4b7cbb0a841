/*
 * Spring Data repository for tariffs keyed by Tariff.TariffPK, with criteria queries from
 * JpaSpecificationExecutor and three native queries. Each native query orders the tariffs of one
 * insurance type and transport MSP by actual_start_date, then created_date_time.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface TariffRepository extends JpaRepository<Tariff, Tariff.TariffPK>, JpaSpecificationExecutor<Tariff> {

  /**
   * Picks the latest tariff that has started by today, is confirmed by transport and zunami, and
   * has a confirmed insurance_tariff_confirmation row. The limit 1 keeps a single row even when
   * several confirmations join.
   */
  @Query(nativeQuery = true, value = "select t.* from tariff t " +
      "inner join insurance_tariff_confirmation c on t.key = c.tariffs_key and t.insurance_type = c.tariffs_insurance_type and t.transport_msp = c.tariffs_transport_msp " +
      "where t.actual_start_date <= current_date and t.insurance_type = ?1 and t.transport_msp = ?2 and t.confirmed_transport = true and t.confirmed_zunami = true and c.confirmed = true " +
      "order by actual_start_date desc, created_date_time desc limit 1")
  Optional<Tariff> findActual(String insuranceType, String transportMsp);

  /**
   * Lists the tariffs strictly after the given point, in ascending order. A tariff with the same
   * start date counts only if it was created later, and the given key is left out.
   */
  @Query(nativeQuery = true, value = "select * from tariff where insurance_type = ?1 and transport_msp = ?2 and (actual_start_date > ?3 or (actual_start_date = ?3 and created_date_time > ?4))" +
      "and key <> ?5 order by actual_start_date asc, created_date_time asc")
  List<Tariff> findCandidate(String insuranceType, String transportMsp, LocalDate actualStartDate, LocalDateTime createdDateTime, String key);

  /**
   * Earliest tariff for the pair, whatever its confirmation or start date.
   */
  @Query(nativeQuery = true, value = "select * from tariff where insurance_type = ?1 and transport_msp = ?2 order by actual_start_date asc, created_date_time asc limit 1")
  Optional<Tariff> findAnyCandidate(String insuranceType, String transportMsp);
}
