/*
 * Carries a signer's certificate and the text and image of a visible signature stamp, bound to
 * JSON by Jackson with unknown properties ignored. Setting the PEM certificate parses it and
 * derives the GOST variant from its signature-algorithm OID, so gost follows the certificate
 * unless it is set afterwards. SignatureInfoWithGost reads gost to pick the algorithm URI written
 * into the signature.
 */
package ru.mivitix.flex.core.signature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import ru.mivitix.flex.core.json.serialization.ByteArrayDeserializer;
import ru.mivitix.flex.core.json.serialization.ByteArraySerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateInfo {
    private static final Log log = LogFactory.getLog(CertificateInfo.class);

    @JsonProperty(value = "certificate")
    private String certificate;
    @JsonProperty(value = "userName")
    private String userName;
    @JsonProperty(value = "orgRole")
    private String orgRole;
    @JsonProperty(value = "MSP")
    private String msp;
    @JsonProperty(value = "signatureUID")
    private UUID signatureUID;
    @JsonProperty(value = "signatureStampSigner")
    private String signatureStampSigner;
    @JsonProperty(value = "signatureStampLine1")
    private String signatureStampLine1;
    @JsonProperty(value = "signatureStampLine2")
    private String signatureStampLine2;
    /**
     * The ByteArraySerializer and ByteArrayDeserializer converters turn this value to and from its
     * JSON form instead of Jackson's default byte-array handling.
     */
    @JsonProperty(value = "signatureStampEMFBackgroundImage")
    @JsonSerialize(converter = ByteArraySerializer.class)
    @JsonDeserialize(converter = ByteArrayDeserializer.class)
    private byte[] signatureStampEMFBackgroundImage;
    /**
     * Jackson binds this through the field alone, because it has no accessor, so only JSON binding
     * and toString touch it.
     */
    @JsonProperty(value = "text")
    private String text;

    /**
     * Jackson still binds this as "gost" through the public getter and setter, even without an
     * annotation. When JSON supplies both certificate and gost, the setter Jackson calls last
     * decides the value.
     */
    private Gost gost;

    public CertificateInfo() {
    }

    public String getCertificate() {
        return certificate;
    }

    /**
     * The field is assigned before parsing, so if parsing throws CertificateException the new PEM
     * is kept while gost keeps its earlier value. The one OID compared here selects g2001, and
     * every other signature algorithm, including unrecognized ones, selects g2012.
     */
    public void setCertificate(String certificate) throws CertificateException {
        this.certificate = certificate;

        X509Certificate x509Certificate = SignatureManager.getCertificateFromPem(certificate);
        this.gost = "1.2.643.2.2.3".equals(x509Certificate.getSigAlgOID()) ? Gost.g2001 : Gost.g2012;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrgRole() {
        return orgRole;
    }

    public void setOrgRole(String orgRole) {
        this.orgRole = orgRole;
    }

    public String getMsp() {
        return msp;
    }

    public void setMsp(String msp) {
        this.msp = msp;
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

    public byte[] getSignatureStampEMFBackgroundImage() {
        return signatureStampEMFBackgroundImage;
    }

    public void setSignatureStampEMFBackgroundImage(byte[] signatureStampEMFBackgroundImage) {
        this.signatureStampEMFBackgroundImage = signatureStampEMFBackgroundImage;
    }

    public Gost getGost() {
        return gost;
    }

    /**
     * The value set here overrides the one derived by setCertificate until the certificate is set
     * again.
     */
    public void setGost(Gost gost) {
        this.gost = gost;
    }

    @Override
    public String toString() {
        // Prints the whole certificate and every byte of the stamp image; a null array prints as
        // null.
        return "CertificateInfo{" +
                "certificate='" + certificate + '\'' +
                ", userName='" + userName + '\'' +
                ", orgRole='" + orgRole + '\'' +
                ", msp='" + msp + '\'' +
                ", signatureUID=" + signatureUID +
                ", signatureStampSigner='" + signatureStampSigner + '\'' +
                ", signatureStampLine1='" + signatureStampLine1 + '\'' +
                ", signatureStampLine2='" + signatureStampLine2 + '\'' +
                ", signatureStampEMFBackgroundImage=" + Arrays.toString(signatureStampEMFBackgroundImage) +
                ", text='" + text + '\'' +
                ", gost=" + gost +
                '}';
    }
}
