/*
 * Spring Data JPA access to ClaimResolution rows keyed by claim UID, with single-row lookups by
 * claim and by resolution file.
 */
package ru.mivitix.flex.core.entities.claim;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimResolutionRepository extends JpaRepository<ClaimResolution, UUID>, JpaSpecificationExecutor<ClaimComment> {
    ClaimResolution findByClaimUid(UUID uid);
    /**
     * Returns null when no row matches; more than one match makes Spring Data throw
     * IncorrectResultSizeDataAccessException.
     */
    ClaimResolution findByResolutionFileUid(UUID uid);
}
