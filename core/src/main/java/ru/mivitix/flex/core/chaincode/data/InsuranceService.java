/*
 * Declares the insurance operations on a ledger channel and the data holders passed through them.
 * Each interface method takes the channel name as its first argument. Invoices are read, stored
 * and deleted by UID. A distinct policy is addressed by an invoice UID together with an insurance
 * type, while a full policy is addressed by its own UID. Policy text, invoice CSV and Word or
 * Excel renderings are offered for signing, and signatures come back through the put methods and
 * the nested request classes.
 */
package ru.mivitix.flex.core.chaincode.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.PolicyPart;
import ru.mivitix.flex.core.entities.policy.SignatureVerificationResult;
import ru.mivitix.flex.core.entities.policy.distinct.DistinctPolicy;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.signature.FileSignature;
import ru.mivitix.flex.core.signature.SignedFile;

/**
 * Spring's component scan does not register interfaces. The bean actually used is the one
 * InsuranceServiceConfiguration builds.
 */
@Service
public interface InsuranceService {

    /**
     * Returns only a boolean, so a caller learns whether the channel answered but not why a check
     * failed.
     */
    boolean healthCheck(String channelName);

    /**
     * Declares IOException on top of the ledger exceptions, so reading an invoice back can fail
     * while turning stored data into an Invoice.
     */
    Invoice getInvoice(String channelName, UUID invoiceUID) throws IOException, ExecutionException, InterruptedException, ChaincodeOperationException;

    /**
     * Declares JsonProcessingException, so the invoice is serialized to JSON before it is written
     * and a serialization error stops the write.
     */
    void putInvoice(String channelName, Invoice invoice) throws JsonProcessingException, ExecutionException, InterruptedException, ChaincodeOperationException;

    void deleteInvoice(String channelName, UUID invoiceUID) throws ExecutionException, InterruptedException, ChaincodeOperationException;

    /**
     * The result is keyed by invoice UID with one string per key. A list holding two invoices with
     * the same UID can produce at most one entry for them.
     */
    Map<UUID, String> batchPutInvoice(String channelName, List<Invoice> invoices) throws IOException, ExecutionException, InterruptedException, ChaincodeOperationException;

    /**
     * Has the same shape as batchPutInvoice but does not declare ChaincodeOperationException.
     */
    Map<UUID, String> batchValidateInvoice(String channelName, List<Invoice> invoices) throws IOException, ExecutionException, InterruptedException;

    /**
     * The distinct policy is identified by the pair of invoice UID and insurance type. The same
     * invoice can have one per type.
     */
    DistinctPolicy getDistinctPolicy(String channelName, UUID invoiceUID, InsuranceType insuranceType);

    /**
     * Returns the same distinct policy as a spreadsheet in raw bytes.
     */
    byte[] getDistinctPolicyXlsx(String channelName, UUID invoiceUID, InsuranceType insuranceType);

    /**
     * This overload takes the certificate fingerprint, the Base64 signed info and the signature
     * value, keyed by invoice UID. The next overload takes raw signature bytes.
     */
    void putDistinctPolicySignature(String channelName, UUID invoiceUID, InsuranceType insuranceType, Date signatureDate, String certFingerprint, String signedData, String signature) throws ChaincodeOperationException;

    /**
     * Takes the whole signature as bytes, with no separate date, fingerprint or signed data.
     */
    void putDistinctPolicySignature(String channelName, UUID invoiceUID, InsuranceType insuranceType, byte[] signature) throws ChaincodeOperationException;

    /**
     * Takes two MSP identifiers as strings, one for the insurer side and one for the partner side.
     */
    void requestDistinctPolicy(String channelName, UUID invoiceUID, InsuranceType insuranceType, String insuranceMsp, String partnerMsp) throws ChaincodeOperationException, ExecutionException, InterruptedException;

    /**
     * Gives the invoice list of a policy as CSV text, the form that is signed as the invoices
     * part.
     */
    String getInvoicesCSVForSignature(String channelName, UUID insurancePolicyUid);

    String getPolicyBodyForSignature(String channelName, UUID insurancePolicyUid);

    /**
     * The two docx overloads differ only by the fingerprint string, which lets the caller choose a
     * certificate for the rendering.
     */
    byte[] getPolicyDocxByUID(String channelName, UUID insurancePolicyUid);

    byte[] getPolicyDocxByUID(String channelName, UUID insurancePolicyUid, String fingerprint);

    byte[] getPolicyXlsxByUID(String channelName, UUID insurancePolicyUid);

    /**
     * The map has the same shape as InsurancePolicySignatureRequest.signatures. The result is a
     * verification outcome, not an exception, and no checked exception is declared.
     */
    SignatureVerificationResult putPolicySignature(String channelName, UUID policyUID, Map<PolicyPart, SignedFile> signature);

    InsurancePolicy getPolicyByUID(String channelName, UUID insurancePolicyUID) throws ChaincodeOperationException, ExecutionException, InterruptedException;

    /**
     * Same lookup as getPolicyByUID, but returns the policy as a string instead of a parsed
     * object.
     */
    String getPolicyByUIDData(String channelName, UUID insurancePolicyUID) throws ChaincodeOperationException, ExecutionException, InterruptedException;

    List<LocalDate> getInvoicesCooledDates(String channelName, InsuranceType insuranceType, LocalDate dateTo) throws ChaincodeOperationException, ExecutionException, InterruptedException;

    InsurancePolicySignatures getPolicySignaturesByUID(String channelName, UUID policyUID) throws ChaincodeOperationException, ExecutionException, InterruptedException;

    /**
     * Rows come back as a Set, so rows that are equal under InsurancePolicyRow.equals appear once.
     */
    Set<InsurancePolicyRow> getPolicyRowsForBordereau(String channelName, InsuranceType insuranceType, LocalDate dateTo) throws ChaincodeOperationException, ExecutionException, InterruptedException;

    /**
     * Request body for putPolicySignature. The no-argument constructor starts with an empty
     * HashMap, so puSignedFile works straight away. The other constructor and setSignatures keep
     * the caller's map as given, and puSignedFile then writes into that map.
     */
    class InsurancePolicySignatureRequest {
        private UUID policyUID;
        /**
         * Starts non-null only on the no-argument path. The two-argument constructor or
         * setSignatures can replace it with null, and puSignedFile then throws
         * NullPointerException.
         */
        private Map<PolicyPart, SignedFile> signatures = new HashMap<>();

        public InsurancePolicySignatureRequest() { }

        public InsurancePolicySignatureRequest(UUID policyUID, Map<PolicyPart, SignedFile> signatures) {
            this.policyUID = policyUID;
            this.signatures = signatures;
        }

        /**
         * Returns the live map rather than a copy, so changes made through it show in this
         * request.
         */
        public Map<PolicyPart, SignedFile> getSignatures() {
            return signatures;
        }

        public void setSignatures(Map<PolicyPart, SignedFile> signatures) {
            this.signatures = signatures;
        }

        /**
         * A second call with the same PolicyPart replaces the earlier SignedFile, because the map
         * holds one file per part.
         */
        public void puSignedFile(PolicyPart policyPart, SignedFile signedFile) {
            this.signatures.put(policyPart, signedFile);
        }

        public UUID getPolicyUID() {
            return this.policyUID;
        }

        public void setPolicyUID(UUID policyUID) {
            this.policyUID = policyUID;
        }
    }

    /**
     * Holds one signature set per side of a policy: insurance and transport.
     */
    class InsurancePolicySignatures {
        /**
         * Both sides start null, and isPolicySigned dereferences both, so each setter must run
         * before that check.
         */
        private InsurancePolicyFilesSignature insuranceSignature;
        private InsurancePolicyFilesSignature transportSignature;

        public InsurancePolicyFilesSignature getInsuranceSignature() {
            return insuranceSignature;
        }

        public void setInsuranceSignature(InsurancePolicyFilesSignature insuranceSignature) {
            this.insuranceSignature = insuranceSignature;
        }

        public InsurancePolicyFilesSignature getTransportSignature() {
            return transportSignature;
        }

        public void setTransportSignature(InsurancePolicyFilesSignature transportSignature) {
            this.transportSignature = transportSignature;
        }

        /**
         * The policy counts as signed when either side has a non-empty policy signature. Transport
         * is checked first. Both fields must be set before calling, because a null side throws
         * NullPointerException instead of counting as unsigned.
         */
        public boolean isPolicySigned() {
            // Example: transport "" and insurance "abc" make the first operand false because the
            // string is empty and the second true, so the result is signed. If both strings are
            // null the result is false. If transport holds "x", the insurance side is never read.
            return (transportSignature.getPolicySignature() != null && !transportSignature.getPolicySignature().isEmpty()) ||
                    (insuranceSignature.getPolicySignature() != null && !insuranceSignature.getPolicySignature().isEmpty());
        }
    }

    /**
     * The JSON keys come from the annotations, not the field names. Renaming a field here does not
     * change the stored format, but changing an annotation does.
     */
    class InsurancePolicyFilesSignature {
        @JsonProperty("policySignature")
        private String policySignatureData;

        /**
         * The getter and setter for this field are named SignatureInvoices, but the JSON key stays
         * policyInvoicesSignature.
         */
        @JsonProperty("policyInvoicesSignature")
        private String policyInvoicesSignatureData;

        @JsonProperty("certFingerprint")
        private String certFingerprint;

        /**
         * Unlike the two string signatures, this one and the next hold FileSignature objects, one
         * per rendered file.
         */
        @JsonProperty("xlsxBordereauSignature")
        private FileSignature xlsxBordereauSignature;

        @JsonProperty("docxPolicyBodySignature")
        private FileSignature docxPolicyBodySignature;

        public String getPolicySignature() {
            return policySignatureData;
        }

        public void setPolicySignature(String policySignatureData) {
            this.policySignatureData = policySignatureData;
        }

        public String getSignatureInvoices() {
            return policyInvoicesSignatureData;
        }

        public void setSignatureInvoices(String policyInvoicesSignatureData) {
            this.policyInvoicesSignatureData = policyInvoicesSignatureData;
        }

        public String getCertFingerprint() {
            return certFingerprint;
        }

        public void setCertFingerprint(String certFingerprint) {
            this.certFingerprint = certFingerprint;
        }

        public FileSignature getXlsxBordereauSignature() {
            return xlsxBordereauSignature;
        }

        public void setXlsxBordereauSignature(FileSignature xlsxBordereauSignature) {
            this.xlsxBordereauSignature = xlsxBordereauSignature;
        }

        public FileSignature getDocxPolicyBodySignature() {
            return docxPolicyBodySignature;
        }

        public void setDocxPolicyBodySignature(FileSignature docxPolicyBodySignature) {
            this.docxPolicyBodySignature = docxPolicyBodySignature;
        }
    }

    /**
     * Carries one signed file together with the invoice and insurance type that identify the
     * distinct policy it belongs to.
     */
    class DistinctPolicySignatureRequest {
        /**
         * The signed file, invoice UID and insurance type together name one distinct policy and
         * the signature to attach to it.
         */
        private SignedFile signedFile;
        private UUID invoiceUID;

        private InsuranceType insuranceType;

        /**
         * Leaves every field null, so the setters must fill them before the request is used.
         */
        public DistinctPolicySignatureRequest() {
        }

        public DistinctPolicySignatureRequest(SignedFile signedFile, UUID invoiceUID, InsuranceType insuranceType) {
            this.signedFile = signedFile;
            this.invoiceUID = invoiceUID;
            this.insuranceType = insuranceType;
        }

        public SignedFile getSignedFile() {
            return signedFile;
        }

        public void setSignedFile(SignedFile signedFile) {
            this.signedFile = signedFile;
        }

        public UUID getInvoiceUID() {
            return invoiceUID;
        }

        public void setInvoiceUID(UUID invoiceUID) {
            this.invoiceUID = invoiceUID;
        }

        public InsuranceType getInsuranceType() {
            return insuranceType;
        }

        public void setInsuranceType(InsuranceType insuranceType) {
            this.insuranceType = insuranceType;
        }
    }
}
