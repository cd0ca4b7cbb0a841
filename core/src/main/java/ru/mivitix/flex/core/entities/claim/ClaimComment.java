/*
 * Maps CLAIM_COMMENT rows holding an author, the text and a creation time. Each row points at its
 * owner through parentUid, and ClaimAdjustManager fills it with a question's uid when collecting
 * comments. Jackson reads this class when ClaimCommentBlockWriter parses ledger values, and
 * createdDateTime passes through the project's LocalDateTime converters in both directions.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeSerializer;

@Entity
@Table(name = "CLAIM_COMMENT")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer","handler"}, ignoreUnknown = true)
public class ClaimComment extends BlockchainEntity {

    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    // ClaimCommentRepository selects and orders comments by this column, matching it against
    // ClaimQuestion uids.
    @Column(name = "PARENT_UID")
    @JsonProperty("parentUid")
    private UUID parentUid;

    @Column(name = "AUTHOR")
    @JsonProperty("author")
    private String author;

    @Column(name = "TEXT")
    @JsonProperty("text")
    private String text;

    // The converters control the JSON text form in both directions. The repository sorts comments
    // ascending on this value.
    @Column(name = "CREATED_DATE_TIME")
    @JsonProperty("createdDateTime")
    @JsonSerialize(converter = LocalDateTimeSerializer.class)
    @JsonDeserialize(converter = LocalDateTimeDeserializer.class)
    private LocalDateTime createdDateTime;


    public ClaimComment() {
    }

    // Sets only the parent, leaving uid, author, text and time null for the caller to fill.
    public ClaimComment(UUID parentUid) {
        this.parentUid = parentUid;
    }

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public UUID getParentUid() {
        return parentUid;
    }

    public void setParentUid(UUID parentUid) {
        this.parentUid = parentUid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(LocalDateTime createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    @Override
    public String toString() {
        // Includes the full author and text values, so logging a comment writes its content.
        return "ClaimCategory{" +
                "uid=" + uid +
                ", parentUid=" + parentUid +
                ", author='" + author + '\'' +
                ", text='" + text + '\'' +
                ", createdDateTime=" + createdDateTime +
                '}';
    }
}
