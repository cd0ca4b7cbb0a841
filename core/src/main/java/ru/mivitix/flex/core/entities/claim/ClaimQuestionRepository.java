/*
 * Spring Data JPA access to ClaimQuestion rows keyed by UUID, with specification queries and a
 * per-category listing.
 */
package ru.mivitix.flex.core.entities.claim;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimQuestionRepository extends JpaRepository<ClaimQuestion, UUID>, JpaSpecificationExecutor<ClaimQuestion> {
    /**
     * Questions of one category with the oldest createdDateTime first; an empty list when none
     * match.
     */
    List<ClaimQuestion> findAllByCategoryUidOrderByCreatedDateTimeAsc(UUID uid);
}
