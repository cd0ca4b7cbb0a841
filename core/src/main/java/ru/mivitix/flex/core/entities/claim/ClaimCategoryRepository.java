/*
 * Spring Data repository for ClaimCategory keyed by UUID. findAllByClaimUid returns every category
 * of one claim in no stated order, which is why ClaimAdjustManager sorts the result itself.
 */
package ru.mivitix.flex.core.entities.claim;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimCategoryRepository extends JpaRepository<ClaimCategory, UUID>, JpaSpecificationExecutor<ClaimCategory> {

    List<ClaimCategory> findAllByClaimUid(UUID claimUid);
}
