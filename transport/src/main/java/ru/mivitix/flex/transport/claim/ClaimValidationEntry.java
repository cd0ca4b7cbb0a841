/*
 * Maps one row of the batch_claim_uploading table, holding a whole claim in claim_value through a
 * custom Hibernate type next to its status, delete flag, channel, file name and upload type. Rows
 * are identified by the pair of file index and task UUID, so an index may repeat across tasks but
 * not within one. The nested key class mirrors those two @Id fields for the repository.
 */
package ru.mivitix.flex.transport.claim;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.enums.UploadType;

@Entity
@Table(name = "batch_claim_uploading")
@IdClass(ClaimValidationEntry.ClaimValidationEntryPK.class)
public class ClaimValidationEntry {

    /**
     * Position of the entry in its uploaded file, unique only together with taskUID.
     */
    @Id
    @Column(name = "file_index")
    private long index;

    @Column(name = "claim_uid")
    private UUID uid;

    @Column(name = "claim_value")
    @Type(type="ru.mivitix.flex.core.entities.claim.JsonClaimType")
    private Claim claim;

    @Column(name = "is_delete")
    private boolean isDelete;

    @Column(name = "status")
    private String status;

    @Id
    @Column(name = "task_uid")
    private UUID taskUID;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "channel_name")
    private String channelName;

    /**
     * Stored as the enum constant's name. No constructor sets it, so it stays null until
     * setUploadType is called.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "upload_type")
    private UploadType uploadType;

    public ClaimValidationEntry() {
    }

    /**
     * Convenience form that gives the entry the status "valid".
     */
    public ClaimValidationEntry(long index, UUID uid, String channelName, Claim claim, boolean isDelete, UUID taskUID, String fileName) {
        this(index, uid, channelName, claim, isDelete, taskUID, fileName, "valid");
    }

    public ClaimValidationEntry(long index, UUID uid, String channelName, Claim claim, boolean isDelete, UUID taskUID, String fileName, String status) {
        this.index = index;
        this.uid = uid;
        this.channelName = channelName;
        this.claim =  claim;
        this.isDelete = isDelete;
        this.status = status;
        this.fileName = fileName;
        this.taskUID = taskUID;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public Claim getClaim() {
        return claim;
    }

    public void setClaim(Claim claim) {
        this.claim = claim;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }

    public UUID getTaskUID() {
        return taskUID;
    }

    public void setTaskUID(UUID taskUID) {
        this.taskUID = taskUID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * Lists only index, uid, delete flag and status, leaving out the claim payload, channel, file
     * and task.
     */
    @Override
    public String toString() {
        return "ClaimValidationEntry{" +
                "index=" + index +
                ", uid=" + uid +
                ", isDelete=" + isDelete +
                ", status='" + status + '\'' +
                '}';
    }

    public static class ClaimValidationEntryPK implements Serializable {
        protected long index;
        protected UUID taskUID;

        public ClaimValidationEntryPK() {
        }

        public ClaimValidationEntryPK(long index, UUID taskUID) {
            this.index = index;
            this.taskUID = taskUID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ClaimValidationEntryPK that = (ClaimValidationEntryPK) o;

            if (index != that.index) return false;
            // taskUID must be non-null here and in hashCode, since both call methods on it
            // directly.
            return taskUID.equals(that.taskUID);
        }

        @Override
        public int hashCode() {
            // Folds the long into an int by xoring its high and low halves, so index 5 gives 5. It
            // then combines that with the UUID hash as 31 * 5 + taskUID.hashCode().
            int result = (int) (index ^ (index >>> 32));
            result = 31 * result + (int) (taskUID.hashCode());
            return result;
        }
    }
}
