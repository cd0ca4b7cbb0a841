/*
 * Builds the full view of one claim and lists the claims updated on a given day, using six
 * injected repositories. getClaimAdjustmentByUid loads the claim, lets fetchClaimCategories fill
 * each category's transient files and questions and each question's comments, then attaches the
 * resolution. Queries grow with the data: a claim with 3 categories of 2 questions each takes 1
 * claim, 1 category, 3 file, 3 question, 6 comment and 1 resolution query, 15 in all.
 */
package ru.mivitix.flex.core.entities.claim;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClaimAdjustManager {

    private final ClaimRepository claimRepository;
    private final ClaimFileRepository claimFileRepository;
    private final ClaimQuestionRepository claimQuestionRepository;
    private final ClaimCommentRepository claimCommentRepository;
    private final ClaimCategoryRepository claimCategoryRepository;
    private final ClaimResolutionRepository claimResolutionRepository;

    @Autowired
    public ClaimAdjustManager(ClaimRepository claimRepository, ClaimFileRepository claimFileRepository,
                              ClaimQuestionRepository claimQuestionRepository, ClaimCommentRepository claimCommentRepository,
                              ClaimCategoryRepository claimCategoryRepository, ClaimResolutionRepository claimResolutionRepository) {
        this.claimRepository = claimRepository;
        this.claimFileRepository = claimFileRepository;
        this.claimQuestionRepository = claimQuestionRepository;
        this.claimCommentRepository = claimCommentRepository;
        this.claimCategoryRepository = claimCategoryRepository;
        this.claimResolutionRepository = claimResolutionRepository;
    }

    /**
     * Returns a freshly built ClaimAdjustment on each call and throws a plain Exception when no
     * claim has the given uid. The controller turns that exception into a 500 response.
     */
    public ClaimAdjustment getClaimAdjustmentByUid(UUID claimUid) throws Exception {
        ClaimAdjustment claimAdjustment = new ClaimAdjustment();

        // The Optional is unwrapped to null so the missing case can raise the checked exception
        // below.
        Claim claim = claimRepository.findById(claimUid).orElse(null);
        if (null == claim) {
            throw new Exception("Claim not found");
        }

        claimAdjustment.setClaim(claim);
        List<ClaimCategory> claimCategories = fetchClaimCategories(claimUid);
        claimAdjustment.setClaimCategories(claimCategories);
        // The resolution is looked up by the claim uid, not by any category.
        claimAdjustment.setClaimResolution(claimResolutionRepository.findByClaimUid(claimUid));
        return claimAdjustment;
    }

    public List<Claim> findClaimsByUpdateDate(LocalDate date) {
        // The window runs from this day's midnight to the next day's midnight. Spring Data's
        // Between keyword includes both bounds, so an update stamped exactly at the next midnight
        // also falls in the following day's query.
        return claimRepository.findAllByUpdatedDateTimeIsBetween(date.atStartOfDay(), date.atStartOfDay().plusDays(1));
    }

    /**
     * Sorts the claim's categories in place by enum ordinal, then fills the transient lists that
     * JPA does not load with the entity. A category with a null type would make the comparator
     * throw.
     */
    private List<ClaimCategory> fetchClaimCategories(UUID uid) {
        List<ClaimCategory> claimCategories = claimCategoryRepository.findAllByClaimUid(uid);
        // Sort by enumeration order
        claimCategories.sort(Comparator.comparingInt(o -> o.getCategoryType().ordinal()));
        for (ClaimCategory claimCategory : claimCategories) {
            // Files are matched by category uid, so files are grouped per category rather than per
            // claim.
            claimCategory.setClaimFiles(claimFileRepository.findAllByCategoryUid(claimCategory.getUid()));
            // Questions arrive in ascending creation order, and this list is the one iterated just
            // below for comments.
            claimCategory.setClaimQuestions(claimQuestionRepository.findAllByCategoryUidOrderByCreatedDateTimeAsc(claimCategory.getUid()));
            for (ClaimQuestion claimQuestion : claimCategory.getClaimQuestions()) {
                // Comments are found by parentUid equal to the question's uid and are also ordered
                // by creation time ascending.
                claimQuestion.setClaimComments(claimCommentRepository.findAllByParentUidOrderByCreatedDateTimeAsc(claimQuestion.getUid()));
            }
        }
        return claimCategories;
    }
}
