/*
 * Maps one user certificate record both to the certificate table and to JSON, so the same object
 * can be read from a ledger value with Jackson and saved with JPA. Its identity is the pair msp
 * and fingerprint, declared twice: as the two @Id fields here and as the fields of the nested
 * CertificatePK, which JPA uses as the id class and which repositories take as the key type.
 * Several JSON names differ from the field names, such as "MSP", "userName" and "Certificate".
 * Unknown JSON properties are ignored on reading, and the Hibernate proxy properties are left out
 * of JSON.
 */
package ru.mivitix.flex.core.entities.certificate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.json.serialization.LocalDateDeserializer;
import ru.mivitix.flex.core.json.serialization.LocalDateSerializer;

/**
 * ПК сертификатов пользователей
 */
@Entity
@IdClass(Certificate.CertificatePK.class)
@Table(name = "certificate", indexes = {})
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler" }, ignoreUnknown = true)
public class Certificate extends BlockchainEntity {

    // First half of the key; its name and type must match CertificatePK.msp, as the @IdClass
    // mapping requires.
    @Id
    @Column(name = "msp")
    @JsonProperty("MSP")
    private String msp;

    // Second half of the key, bound by the same naming rule to CertificatePK.fingerprint.
    @Id
    @Column(name = "fingerprint")
    @JsonProperty("fingerprint")
    private String fingerprint;

    @Column(name = "username")
    @JsonProperty("userName")
    private String username; //ФИО пользователя

    // Stored by constant name, so renaming an OrganizationType constant stops rows that hold the
    // old name from mapping.
    @Enumerated(EnumType.STRING)
    @Column(name = "org_role")
    @JsonProperty("orgRole")
    private OrganizationType orgRole;

    @Column(name = "signature_uid")
    @JsonProperty("signatureUID")
    private UUID signatureUID;

    @Column(name = "signature_stamp_signer")
    @JsonProperty("signatureStampSigner")
    private String signatureStampSigner;

    @Column(name = "position")
    @JsonProperty("position")
    private String position;

    // Primitive, so it is false whenever JSON omits it or the six-argument constructor is used.
    @Column(name = "active")
    @JsonProperty("active")
    private boolean active;

    @Column(name = "power_of_attorney_number")
    @JsonProperty("powerOfAttorneyNumber")
    private String powerOfAttorneyNumber;

    // The JSON key is the capitalised "Certificate", unlike most other properties here.
    @Column(name = "certificate")
    @JsonProperty("Certificate")
    private String certificate;

    // Read from and written to JSON through the project's LocalDate converters, so the text format
    // is defined there, not by Jackson defaults.
    @Column(name = "certificate_valid_date")
    @JsonProperty("certificateValidDate")
    @JsonSerialize(converter = LocalDateSerializer.class)
    @JsonDeserialize(converter = LocalDateDeserializer.class)
    private LocalDate certificateValidDate;

    @Column(name = "signature_stampline1")
    @JsonProperty("signatureStampLine1")
    private String signatureStampLine1;

    @Column(name = "signature_stampline2")
    @JsonProperty("signatureStampLine2")
    private String signatureStampLine2;

    @Column(name = "text")
    @JsonProperty("text")
    private String text;

    // Short form: fingerprint comes first and msp fourth, unlike the full constructor. Position,
    // stamp lines, text, the date and the certificate body stay null, and active stays false.
    public Certificate(String fingerprint, String username, OrganizationType orgRole,
                       String msp, UUID signatureUID, String signatureStampSigner) {
        this.fingerprint = fingerprint;
        this.username = username;
        this.orgRole = orgRole;
        this.msp = msp;
        this.signatureUID = signatureUID;
        this.signatureStampSigner = signatureStampSigner;
    }

    // Full form, with the arguments in field declaration order starting with msp.
    public Certificate(String msp, String fingerprint, String username, OrganizationType orgRole, UUID signatureUID, String signatureStampSigner, String position, boolean active, String powerOfAttorneyNumber, String certificate, LocalDate certificateValidDate, String signatureStampLine1, String signatureStampLine2, String text) {
        this.msp = msp;
        this.fingerprint = fingerprint;
        this.username = username;
        this.orgRole = orgRole;
        this.signatureUID = signatureUID;
        this.signatureStampSigner = signatureStampSigner;
        this.position = position;
        this.active = active;
        this.powerOfAttorneyNumber = powerOfAttorneyNumber;
        this.certificate = certificate;
        this.certificateValidDate = certificateValidDate;
        this.signatureStampLine1 = signatureStampLine1;
        this.signatureStampLine2 = signatureStampLine2;
        this.text = text;
    }

    // No-argument form required by JPA and used by Jackson when it reads ledger JSON.
    public Certificate() {}

    public String getMsp() {
        return msp;
    }

    public void setMsp(String msp) {
        this.msp = msp;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public OrganizationType getOrgRole() {
        return orgRole;
    }

    public void setOrgRole(OrganizationType orgRole) {
        this.orgRole = orgRole;
    }

    public UUID getSignatureUID() {
        return signatureUID;
    }

    public void setSignatureUID(UUID signatureUID) {
        this.signatureUID = signatureUID;
    }

    public String getSignatureStampSigner() {
        return signatureStampSigner;
    }

    public void setSignatureStampSigner(String signatureStampSigner) {
        this.signatureStampSigner = signatureStampSigner;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPowerOfAttorneyNumber() {
        return powerOfAttorneyNumber;
    }

    public void setPowerOfAttorneyNumber(String powerOfAttorneyNumber) {
        this.powerOfAttorneyNumber = powerOfAttorneyNumber;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public LocalDate getCertificateValidDate() {
        return certificateValidDate;
    }

    public void setCertificateValidDate(LocalDate certificateValidDate) {
        this.certificateValidDate = certificateValidDate;
    }

    public String getSignatureStampLine1() {
        return signatureStampLine1;
    }

    public void setSignatureStampLine1(String signatureStampLine1) {
        this.signatureStampLine1 = signatureStampLine1;
    }

    public String getSignatureStampLine2() {
        return signatureStampLine2;
    }

    public void setSignatureStampLine2(String signatureStampLine2) {
        this.signatureStampLine2 = signatureStampLine2;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    // Id class for the composite key. JPA needs it Serializable, with fields named and typed like
    // the @Id fields of Certificate, and with value-based equals and hashCode, which here both use
    // fingerprint and msp.
    public static class CertificatePK implements Serializable {
        private String fingerprint;
        private String msp;

        public CertificatePK() {
        }

        /**
         * Order is fingerprint then msp, the reverse of the order in toString.
         */
        public CertificatePK(String fingerprint, String msp) {
            this.fingerprint = fingerprint;
            this.msp = msp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // The getClass check means no subclass instance ever equals a CertificatePK. Each
            // field comparison is null-safe, so two keys whose parts are both null are equal.
            if (o == null || getClass() != o.getClass())
                return false;
            CertificatePK that = (CertificatePK) o;
            if (fingerprint != null ? !fingerprint.equals(that.fingerprint) : that.fingerprint != null)
                return false;
            return msp != null ? msp.equals(that.msp) : that.msp == null;
        }

        @Override
        public int hashCode() {
            // Null parts count as 0. For a null fingerprint and a null msp the hash is 31 * 0 + 0
            // = 0, which agrees with equals treating such keys as equal.
            int result = fingerprint != null ? fingerprint.hashCode() : 0;
            result = 31 * result + (msp != null ? msp.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Joins the two parts with an underscore: msp "m1" and fingerprint "f1" give "m1_f1",
            // and a null part prints as "null".
            return msp + "_" + fingerprint;
        }
    }
}
