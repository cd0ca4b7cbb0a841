/*
 * Persists one invoice parsed from an uploaded file as a row of batch_invoice_uploading. Each row
 * is identified by its position in the file together with the upload task it belongs to. The
 * invoice body is stored through a custom Hibernate JSON type. The nested key class carries the
 * same two identifier fields so JPA can build and compare composite keys. Entries made with the
 * full constructor start with status "valid".
 */
package ru.mivitix.flex.transport.invoice;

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

import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.enums.UploadType;

@Entity
@Table(name = "batch_invoice_uploading")
@IdClass(InvoiceValidationEntry.InvoiceValidationEntryPK.class)
public class InvoiceValidationEntry {
    /**
     * Forms the composite key together with taskUID, so the same index may appear once in each
     * task.
     */
    @Id
    @Column(name = "file_index")
    private long index;
    @Column(name = "invoice_uid")
    private UUID uid;
    @Column(name = "invoice_value")
    @Type(type="ru.mivitix.flex.core.entities.invoice.JsonInvoiceType")
    private Invoice invoice;
    @Column(name = "is_delete")
    private boolean isDelete;
    @Column(name = "status")
    private String status;
    @Id
    @Column(name = "task_uid")
    private UUID taskUID;
    @Column(name = "file_name")
    private String fileName;
    @Column(name = "insurance_msp")
    private String insuranceMsp;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks rows already written. No
     * constructor sets it, so it stays null until setUploadType is called.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "upload_type")
    private UploadType uploadType;

    /**
     * JPA needs this no-argument constructor to instantiate rows loaded from the database.
     */
    public InvoiceValidationEntry() {
    }

    public InvoiceValidationEntry(long index, UUID uid, Invoice invoice, boolean isDelete, UUID taskUID,
                                  String fileName, String insuranceMsp) {
        this.index = index;
        this.uid = uid;
        this.invoice = invoice;
        this.isDelete = isDelete;
        // Every entry built here starts as "valid"; callers change it later with setStatus.
        this.status = "valid";
        this.fileName = fileName;
        this.taskUID = taskUID;
        this.insuranceMsp = insuranceMsp;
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

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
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

    public String getInsuranceMsp() {
        return insuranceMsp;
    }

    public void setInsuranceMsp(String insuranceMsp) {
        this.insuranceMsp = insuranceMsp;
    }

    @Override
    public String toString() {
        // Prints only index, uid, isDelete and status, leaving out the invoice body and the file
        // details.
        return "InvoiceValidationEntry{" +
                "index=" + index +
                ", uid=" + uid +
                ", isDelete=" + isDelete +
                ", status='" + status + '\'' +
                '}';
    }

    public static class InvoiceValidationEntryPK implements Serializable {
        protected long index;
        protected UUID taskUID;

        public InvoiceValidationEntryPK() {
        }

        public InvoiceValidationEntryPK(long index, UUID taskUID) {
            this.index = index;
            this.taskUID = taskUID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InvoiceValidationEntryPK that = (InvoiceValidationEntryPK) o;

            if (index != that.index) return false;
            // Both equals and hashCode dereference taskUID, so a key must have it set before it is
            // compared or hashed.
            return taskUID.equals(that.taskUID);
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit index into an int by XOR-ing its high and low halves. For example,
            // index 5 gives 5, and taskUID is then mixed in as 31 * 5 + taskUID.hashCode().
            int result = (int) (index ^ (index >>> 32));
            result = 31 * result + taskUID.hashCode();
            return result;
        }
    }
}
