/*
 * Stores the outcome of one claim in CLAIM_RESOLUTION: the resolution document's UID, name and
 * hash, the paid sum, and the payment notice's number, date and method. The claim's UID is the
 * primary key, so a claim has at most one resolution row and the repository's lookup by claim UID
 * returns a single entity. The hash, notice number and notice method pass through
 * StringLengthValidator when read from JSON. The notice date is parsed by the same converter for
 * JSON and for the string setter.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;
import ru.mivitix.flex.core.json.serialization.StringLengthValidator;

@Entity
@Table(name = "CLAIM_RESOLUTION")
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class ClaimResolution extends BlockchainEntity {

    // Reusing the claim UID as the key ties the row to its claim one-to-one; saving a second
    // resolution for the same claim updates the existing row.
    @Id
    @Column(name = "CLAIM_UID")
    @JsonProperty("claimUid")
    private UUID claimUid;

    // Holds only the file's UUID, not a JPA relation, so nothing loads or checks the file itself.
    @Column(name = "FILE_UID")
    @JsonProperty("resolutionFileUid")
    private UUID resolutionFileUid;

    @Column(name = "FILE_NAME")
    @JsonProperty("resolutionFileName")
    private String resolutionFileName;

    // Deserialization runs the string through StringLengthValidator; serialization writes it
    // unchanged.
    @Column(name = "FILE_HASH")
    @JsonProperty("resolutionFileHash")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String resolutionFileHash;

    // Boxed Long, so a missing sum stays null rather than defaulting to 0.
    @Column(name = "PAID_SUM")
    @JsonProperty("paidSum")
    private Long paidSum;

    @Column(name = "NOTICE_NUMBER")
    @JsonProperty("paymentNoticeNumber")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String paymentNoticeNumber;

    // Dates go through LocalDateSerializer and LocalDateDeserializer, so the JSON form is the one
    // those converters define rather than Jackson's default.
    @Column(name = "NOTICE_DATE")
    @JsonProperty("paymentNoticeDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate paymentNoticeDate;

    @Column(name = "NOTICE_METHOD")
    @JsonProperty("paymentNoticeMethod")
    @JsonDeserialize(converter = StringLengthValidator.class)
    private String paymentNoticeMethod;

    public UUID getClaimUid() {
        return claimUid;
    }

    public void setClaimUid(UUID claimUid) {
        this.claimUid = claimUid;
    }

    public UUID getResolutionFileUid() {
        return resolutionFileUid;
    }

    public void setResolutionFileUid(UUID resolutionFileUid) {
        this.resolutionFileUid = resolutionFileUid;
    }

    public String getResolutionFileName() {
        return resolutionFileName;
    }

    public void setResolutionFileName(String resolutionFileName) {
        this.resolutionFileName = resolutionFileName;
    }

    public String getResolutionFileHash() {
        return resolutionFileHash;
    }

    public void setResolutionFileHash(String resolutionFileHash) {
        this.resolutionFileHash = resolutionFileHash;
    }

    public Long getPaidSum() {
        return paidSum;
    }

    public void setPaidSum(Long paidSum) {
        this.paidSum = paidSum;
    }

    public String getPaymentNoticeNumber() {
        return paymentNoticeNumber;
    }

    public void setPaymentNoticeNumber(String paymentNoticeNumber) {
        this.paymentNoticeNumber = paymentNoticeNumber;
    }

    public LocalDate getPaymentNoticeDate() {
        return paymentNoticeDate;
    }

    public void setPaymentNoticeDate(LocalDate paymentNoticeDate) {
        this.paymentNoticeDate = paymentNoticeDate;
    }

    // Parses through the same LocalDateDeserializer used for JSON, so a string accepted here
    // matches the JSON date format, and bad input behaves as it does in that converter.
    public void setPaymentNoticeDateString(String paymentNoticeDate) {
        this.paymentNoticeDate = new LocalDateDeserializer().convert(paymentNoticeDate);
    }

    public String getPaymentNoticeMethod() {
        return paymentNoticeMethod;
    }

    public void setPaymentNoticeMethod(String paymentNoticeMethod) {
        this.paymentNoticeMethod = paymentNoticeMethod;
    }

    @Override
    public String toString() {
        return "ClaimCategory{" +
                "claimUid=" + claimUid +
                ", resolutionFileUid=" + resolutionFileUid +
                ", resolutionFileName='" + resolutionFileName + '\'' +
                ", resolutionFileHash='" + resolutionFileHash + '\'' +
                ", paidSum=" + paidSum +
                ", paymentNoticeNumber='" + paymentNoticeNumber + '\'' +
                ", paymentNoticeDate=" + paymentNoticeDate +
                ", paymentNoticeMethod='" + paymentNoticeMethod + '\'' +
                '}';
    }
}
