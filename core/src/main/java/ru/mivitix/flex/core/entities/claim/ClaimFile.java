/*
 * Maps CLAIM_FILE rows recording a file's name, hash and creation time together with the claim and
 * category it belongs to. No file content is held here. ClaimAdjustManager looks up files by
 * categoryUid and attaches them to the matching ClaimCategory. When Jackson reads this class,
 * fileName and fileHash pass through the project's StringLengthValidator converter and
 * createdDateTime through the LocalDateTime converters.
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
import ru.mivitix.flex.core.json.serialization.StringLengthValidator;

@Entity
@Table(name = "CLAIM_FILE")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer","handler"}, ignoreUnknown = true)
public class ClaimFile extends BlockchainEntity {

    @Id
    @Column(name = "UID")
    @JsonProperty("id")
    private UUID uid;

    // Refers to the claim directly, alongside categoryUid, so a file can be related to its claim
    // without going through the category.
    @Column(name = "CLAIM_UID")
    @JsonProperty("claimId")
    private UUID claimUid;

    // Must equal a ClaimCategory uid for the file to appear in that category's claimFiles list.
    @Column(name = "CATEGORY_UID")
    @JsonProperty("categoryUid")
    private UUID categoryUid;

    @Column(name = "FILE_NAME")
    @JsonProperty("fileName")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String fileName;

    @Column(name = "FILE_HASH")
    @JsonProperty("fileHash")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String fileHash;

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

    public UUID getClaimUid() {
        return claimUid;
    }

    public void setClaimUid(UUID claimUid) {
        this.claimUid = claimUid;
    }

    public UUID getCategoryUid() {
        return categoryUid;
    }

    public void setCategoryUid(UUID categoryUid) {
        this.categoryUid = categoryUid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public LocalDateTime getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(LocalDateTime createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    @Override
    public String toString() {
        // Prints every field, including the file name and hash.
        return "ClaimCategory{" +
                "uid=" + uid +
                ", claimUid=" + claimUid +
                ", categoryUid=" + categoryUid +
                ", fileName='" + fileName + '\'' +
                ", fileHash='" + fileHash + '\'' +
                ", createdDateTime=" + createdDateTime +
                '}';
    }
}
