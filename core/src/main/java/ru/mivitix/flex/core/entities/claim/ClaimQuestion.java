/*
 * Persists a question raised within a claim category to CLAIM_QUESTION and exposes it as JSON
 * under renamed properties such as id and categoryId. Attached files live in a join table linking
 * question and file UIDs. Both the file set and the creation time pass through custom converters
 * on their way to and from JSON. Comments travel in JSON only and are not stored with the row.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.json.serialization.ClaimQuestionFileSetDeserializer;
import ru.mivitix.flex.core.json.serialization.ClaimQuestionFileSetSerializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

/**
 * Hibernate proxy fields are excluded so a lazily loaded instance serializes without them, and
 * unknown JSON fields are dropped rather than failing deserialization.
 */
@Entity
@Table(name = "CLAIM_QUESTION")
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class ClaimQuestion extends BlockchainEntity {
    // The primary key appears in JSON as "id", not "uid".
    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    @Column(name = "CATEGORY_UID")
    @JsonProperty("categoryId")
    private UUID categoryUid;

    // A one-to-many through CLAIM_QUESTION_CLAIM_FILE: QUESTION_UID holds this question's key and
    // FILE_UID each file's key, so no column on the file table points back here.
    @OneToMany
    @JoinTable(name = "CLAIM_QUESTION_CLAIM_FILE",
            joinColumns = @JoinColumn(name = "QUESTION_UID"),
            inverseJoinColumns = @JoinColumn(name = "FILE_UID")
    )
    @JsonProperty("questionFiles")
    @JsonSerialize(converter = ClaimQuestionFileSetSerializer.class)
    @JsonDeserialize(converter = ClaimQuestionFileSetDeserializer.class)
    private Set<ClaimFile> claimQuestionFiles;

    @Column(name = "TEXT")
    @JsonProperty("text")
    private String text;

    // Transient, so JPA neither reads nor writes it; after loading it stays null unless set in
    // code.
    @Transient
    @JsonProperty("claimComments")
    private List<ClaimComment> claimComments;

    // Boxed Boolean, so null (unset) stays distinct from false.
    @Column(name = "IS_CONFIRMED")
    @JsonProperty("isConfirmed")
    private Boolean isConfirmed;

    @Column(name = "CREATED_DATE_TIME")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public UUID getCategoryUid() {
        return categoryUid;
    }

    public void setCategoryUid(UUID categoryUid) {
        this.categoryUid = categoryUid;
    }

    public Set<ClaimFile> getClaimQuestionFiles() {
        return claimQuestionFiles;
    }

    public void setClaimQuestionFiles(Set<ClaimFile> claimQuestionFiles) {
        this.claimQuestionFiles = claimQuestionFiles;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<ClaimComment> getClaimComments() {
        return claimComments;
    }

    public void setClaimComments(List<ClaimComment> claimComments) {
        this.claimComments = claimComments;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(LocalDateTime createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    @Override
    public String toString() {
        // claimComments is not printed, so the output does not depend on whether comments were
        // set.
        return "ClaimCategory{" +
                "uid=" + uid +
                ", categoryUid=" + categoryUid +
                ", claimQuestionFiles=" + claimQuestionFiles +
                ", text='" + text + '\'' +
                ", isConfirmed=" + isConfirmed +
                ", createdDateTime=" + createdDateTime +
                '}';
    }
}
