/*
 * Spring Data JPA access to ClaimFile rows keyed by UUID, with specification queries and a lookup
 * by category.
 */
package ru.mivitix.flex.core.entities.claim;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimFileRepository extends JpaRepository<ClaimFile, UUID>, JpaSpecificationExecutor<ClaimFile> {
    List<ClaimFile> findAllByCategoryUid(UUID uid);
}
