/*
 * Spring Data repository for Loyalty keyed by UUID, adding specification queries and two finders.
 */
package ru.mivitix.flex.loyalty;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface LoyaltyRepository extends JpaRepository<Loyalty, UUID>, JpaSpecificationExecutor<Loyalty> {
    /**
     * Derived query returning rows whose MSP equals the argument exactly.
     */
    List<Loyalty> findAllByTransportCompanyMSP(String transportCompanyMSP);

    /**
     * Native SQL sorted by broker signing time, latest first; countQuery is only used by paged
     * calls.
     */
    @Query(value = "select * from loyalty order by signed_broker_date_time desc",
            nativeQuery = true,
            countQuery = "select count(*) from loyalty")
    List<Loyalty> findAllOrderBySignedBrokerDateTimeDesc();
}
