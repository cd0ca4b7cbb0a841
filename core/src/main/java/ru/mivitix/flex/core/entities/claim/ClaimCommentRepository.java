/*
 * Spring Data repository for ClaimComment keyed by UUID.
 * findAllByParentUidOrderByCreatedDateTimeAsc returns one parent's comments from oldest to newest,
 * and ClaimAdjustManager calls it once per question.
 */
package ru.mivitix.flex.core.entities.claim;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClaimCommentRepository extends JpaRepository<ClaimComment, UUID>, JpaSpecificationExecutor<ClaimComment> {

    List<ClaimComment> findAllByParentUidOrderByCreatedDateTimeAsc(UUID parentUid);
}
