/*
 * Maps CLAIM_CATEGORY rows, each tying one claim to one category type. Jackson also reads this
 * class when ClaimCategoryBlockWriter parses ledger values. The file and question lists are
 * transient: they are not stored in this table, stay null after a plain load, and are filled by
 * ClaimAdjustManager before the category is serialized. JSON names differ from the field names, so
 * uid appears as "id" and claimUid as "claimId".
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.ClaimCategoryType;

@Entity
@Table(name = "CLAIM_CATEGORY")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer","handler"}, ignoreUnknown = true)
public class ClaimCategory extends BlockchainEntity {
    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    // The owning claim. ClaimCategoryRepository.findAllByClaimUid selects categories by this
    // column.
    @Column(name = "CLAIM_UID")
    @JsonProperty("claimId")
    private UUID claimUid;

    // Stored as the constant's name, so reordering the enum leaves stored rows readable. It does
    // change the ordinal that ClaimAdjustManager sorts on, and with it the display order.
    @Enumerated(EnumType.STRING)
    @Column(name = "CATEGORY_TYPE")
    @JsonProperty("categoryType")
    private ClaimCategoryType categoryType;

    // Filled from ClaimFile rows whose categoryUid equals this uid.
    @Transient
    @JsonProperty("claimFiles")
    private List<ClaimFile> claimFiles;

    // Filled in creation order, and each question then receives its own comments.
    @Transient
    @JsonProperty("claimQuestions")
    private List<ClaimQuestion> claimQuestions;

    // A wrapper Boolean, so it can be null when the column or the JSON field is absent.
    @Column(name = "IS_CONFIRMED")
    @JsonProperty("isConfirmed")
    private Boolean isConfirmed;

    public ClaimCategory() {
    }

    // Leaves uid and isConfirmed null, so the caller must assign an id before the row can be
    // persisted under its @Id.
    public ClaimCategory(UUID claimUid, ClaimCategoryType categoryType) {
        this.claimUid = claimUid;
        this.categoryType = categoryType;
    }

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public ClaimCategoryType getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(ClaimCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public UUID getClaimUid() {
        return claimUid;
    }

    public void setClaimUid(UUID claimUid) {
        this.claimUid = claimUid;
    }

    public List<ClaimFile> getClaimFiles() {
        return claimFiles;
    }

    public void setClaimFiles(List<ClaimFile> claimFiles) {
        this.claimFiles = claimFiles;
    }

    public List<ClaimQuestion> getClaimQuestions() {
        return claimQuestions;
    }

    public void setClaimQuestions(List<ClaimQuestion> claimQuestions) {
        this.claimQuestions = claimQuestions;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean confirmed) {
        isConfirmed = confirmed;
    }

    @Override
    public String toString() {
        // Leaves out the transient lists, so printing a category never walks its files or
        // questions.
        return "ClaimCategory{" +
                "uid=" + uid +
                ", claimUid=" + claimUid +
                ", categoryType=" + categoryType +
                ", isConfirmed=" + isConfirmed +
                '}';
    }
}
