/*
 * Holds one stored signature over some data: the signed data, signing time, certificate
 * fingerprint, signature value and MSP, bound to JSON with unknown properties ignored. Fingerprint
 * and MSP together identify the certificate, which FileSignatureResolver looks up. The
 * hasSignature flag is either stored explicitly or derived from the signature value.
 */
package ru.mivitix.flex.core.signature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import ru.mivitix.flex.core.db.jsonsupport.PGJsonObject;
import ru.mivitix.flex.core.json.serialization.DateDeserializer;
import ru.mivitix.flex.core.json.serialization.DateSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileSignature extends PGJsonObject {

    @JsonProperty("signedData")
    private String signedData;
    /**
     * The DateSerializer and DateDeserializer converters handle this field, so its JSON date
     * format is whatever they define.
     */
    @JsonProperty("signDateTime")
    @JsonSerialize(converter = DateSerializer.class)
    @JsonDeserialize(converter = DateDeserializer.class)
    private Date signDateTime;
    @JsonProperty("certFingerprint")
    private String certFingerprint;
    @JsonProperty("signature")
    private String signature;
    @JsonProperty("MSP")
    private String msp;
    @JsonProperty("hasSignature")
    private Boolean hasSignature;

    public FileSignature() {
    }

    /**
     * Leaves hasSignature null, so getHasSignature derives it from the signature argument.
     */
    public FileSignature(String signedData, Date signDateTime, String certFingerprint, String signature, String msp) {
        this.signedData = signedData;
        this.signDateTime = signDateTime;
        this.certFingerprint = certFingerprint;
        this.signature = signature;
        this.msp = msp;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    public Date getSignDateTime() {
        return signDateTime;
    }

    public void setSignDateTime(Date signDateTime) {
        this.signDateTime = signDateTime;
    }

    public String getCertFingerprint() {
        return certFingerprint;
    }

    public void setCertFingerprint(String certFingerprint) {
        this.certFingerprint = certFingerprint;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMsp() {
        return msp;
    }

    public void setMsp(String msp) {
        this.msp = msp;
    }

    public Boolean getHasSignature() {
        // An explicit value always wins. With hasSignature null, signature "abc" gives true and
        // null or "" gives false, but an explicit false returns false even when a signature is
        // present.
        if(this.hasSignature == null) {
            return getSignature() != null && !getSignature().isEmpty();
        } else
            return this.hasSignature;
    }

    public void setHasSignature(Boolean hasSignature) {
        this.hasSignature = hasSignature;
    }
}
