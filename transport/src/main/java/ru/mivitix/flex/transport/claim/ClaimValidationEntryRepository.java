/*
 * Spring Data JPA repository for ClaimValidationEntry, addressed by the composite key, that also
 * accepts Specification-based queries.
 */
package ru.mivitix.flex.transport.claim;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimValidationEntryRepository extends JpaRepository<ClaimValidationEntry, ClaimValidationEntry.ClaimValidationEntryPK>
        , JpaSpecificationExecutor<ClaimValidationEntry> {
}
