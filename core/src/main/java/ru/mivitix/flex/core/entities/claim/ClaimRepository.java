/*
 * Spring Data JPA access to Claim rows keyed by UUID, with the specification queries used by the
 * claims search endpoint.
 */
package ru.mivitix.flex.core.entities.claim;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimRepository extends JpaRepository<Claim, UUID>, JpaSpecificationExecutor<Claim> {

    /**
     * Derived BETWEEN query on updatedDateTime, so both bounds are included.
     */
    List<Claim> findAllByUpdatedDateTimeIsBetween(LocalDateTime startDate, LocalDateTime endDate);
}
