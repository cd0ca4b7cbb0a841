/*
 * Talks to the payments chaincode on the control channel to mark bills paid, read a bill with its
 * signatures, fetch stored bill documents, store signatures and change which policies a bill
 * covers. Each call builds a JSON argument and runs it through ChaincodeConnector, as an invoke
 * for writes or a query for reads. It then blocks on the returned future. Chaincode errors surface
 * as ChaincodeOperationException, except in getBillFile, which logs and returns null. The nested
 * request classes are the JSON bodies for the signature and policy-update calls.
 */
package ru.mivitix.flex.core.entities.payment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.chaincode.LogMessageUtils;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.signature.FileSignature;
import ru.mivitix.flex.core.signature.SignedFile;

@Service
public class BillService {
    private static final Log log = LogFactory.getLog(BillService.class);
    /**
     * Every chaincode call in this class targets this channel and the chaincode named below.
     */
    private static final String CHANNEL_NAME = "control-channel";
    private static final String CHAINCODE_NAME = "payments";
    private final ChaincodeConnector chaincodeConnector;
    /**
     * One default mapper, shared for parsing bills and writing request bodies.
     */
    private final ObjectMapper objectMapper;
    private final OrganizationService organizationService;

    public BillService(ChaincodeConnector chaincodeConnector,
                       OrganizationService organizationService) {
        this.chaincodeConnector = chaincodeConnector;
        this.organizationService = organizationService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Sends {"id": uid} as an invoke, so the change goes through the ledger. get() waits for the
     * outcome, and an error reported by the chaincode is rethrown.
     */
    void setBillPaid(@NotNull UUID uid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        String[] args = {String.format("{\"id\":\"%s\"}", uid.toString())};
        ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(CHANNEL_NAME,
                CHAINCODE_NAME, "setBillPaid", args).get();
        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }
    }

    public Bill getBill(@NotNull UUID uid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        String[] args = {String.format("{\"id\":\"%s\"}", uid.toString())};
        ChaincodeOperationResult chainCodeOperationResult = chaincodeConnector.queryChaincodeAsync(CHANNEL_NAME,
                CHAINCODE_NAME, "getBill", args).get();
        if (chainCodeOperationResult.hasError()) {
            throw new ChaincodeOperationException(chainCodeOperationResult.getError());
        }
        // A missing or zero-length payload is treated as no bill, so the method returns null
        // instead of failing to parse.
        if (chainCodeOperationResult.getChaincodePayloadBytes() == null ||
                chainCodeOperationResult.getChaincodePayloadBytes().length == 0) {
            return null;
        }

        String payload = chainCodeOperationResult.getChaincodePayload();
        try {
            JsonNode node = objectMapper.readTree(payload);
            Bill bill = objectMapper.treeToValue(node, Bill.class);
            // The payer's and recipient's organization types are looked up by MSP because the
            // payload keys act and report act signatures by organization type.
            OrganizationType payerOrgType = organizationService.getOrganization(bill.getPayerMSP()).getType();
            OrganizationType recipientOrgType = organizationService.getOrganization(bill.getRecipientMSP()).getType();

            // The bill document has a single signature field. The three types are checked in the
            // order broker, transport, insurance, and each entry present overwrites the previous
            // one. If both BROKER and INSURANCE keys exist, the insurance signature is kept.
            if (node.has("billSignatures")) {
                if (node.get("billSignatures").has(OrganizationType.BROKER.toString())) {
                    bill.setBillSignature(new ObjectMapper().treeToValue(
                            node.get("billSignatures").get(OrganizationType.BROKER.toString()),
                            FileSignature.class));
                }
                if (node.get("billSignatures").has(OrganizationType.TRANSPORT.toString())) {
                    bill.setBillSignature(new ObjectMapper().treeToValue(
                            node.get("billSignatures").get(OrganizationType.TRANSPORT.toString()),
                            FileSignature.class));
                }
                if (node.get("billSignatures").has(OrganizationType.INSURANCE.toString())) {
                    bill.setBillSignature(new ObjectMapper().treeToValue(
                            node.get("billSignatures").get(OrganizationType.INSURANCE.toString()),
                            FileSignature.class));
                }
            }

            // With a BROKER payer and an INSURANCE recipient, actSignatures.BROKER becomes the
            // payer signature and actSignatures.INSURANCE the recipient signature. If both sides
            // share a type, both fields receive the same entry.
            if (node.has("actSignatures")) {
                if (node.get("actSignatures").has(payerOrgType.toString())) {
                    bill.setActPayerSignature(new ObjectMapper().treeToValue(
                            node.get("actSignatures").get(payerOrgType.toString()),
                            FileSignature.class));
                }
                if (node.get("actSignatures").has(recipientOrgType.toString())) {
                    bill.setActRecipientSignature(new ObjectMapper().treeToValue(
                            node.get("actSignatures").get(recipientOrgType.toString()),
                            FileSignature.class));
                }
            }

            // Report act signatures follow the same payer and recipient mapping as act signatures.
            if (node.has("reportactSignatures")) {
                if (node.get("reportactSignatures").has(payerOrgType.toString())) {
                    bill.setReportactPayerSignature(new ObjectMapper().treeToValue(
                            node.get("reportactSignatures").get(payerOrgType.toString()),
                            FileSignature.class));
                }
                if (node.get("reportactSignatures").has(recipientOrgType.toString())) {
                    bill.setReportactRecipientSignature(new ObjectMapper().treeToValue(
                            node.get("reportactSignatures").get(recipientOrgType.toString()),
                            FileSignature.class));
                }
            }
            return bill;
        } catch (IOException e) {
            throw new ChaincodeOperationException(LogMessageUtils.makeUnparsableJsonErrorMessage(payload,
                    Bill.class), e);
        }
    }

    /**
     * Asks the chaincode for the stored file of one document type, for example {"id": ...,
     * "docType":"act"}, where docType is the enum's toString. Returns the raw payload bytes, or
     * null on a chaincode error or any exception, so callers must handle null.
     */
    public byte[] getBillFile(UUID id, BillDocType billDocType) {
        String[] args = {String.format("{\"id\":\"%s\", \"docType\":\"%s\"}", id, billDocType)};
        try {
            ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync(CHANNEL_NAME,
                    CHAINCODE_NAME, "getBillFile", args).get();
            if (result.hasError()) {
                log.error("Error while getting policy body: " + result.getError());
                return null;
            }
            return result.getChaincodePayloadBytes();
        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            return null;
        }
    }

    /**
     * Serializes the id and the signed files per document type into one JSON argument and invokes
     * putBillSignature. Every failure is rethrown as the cause of a new
     * ChaincodeOperationException, including the chaincode's own error.
     */
    public void putBillSignature(UUID uid, Map<BillDocType, SignedFile> signatures) throws ChaincodeOperationException {
        try {
            SignatureRequest signatureRequest = new SignatureRequest(uid, signatures);
            log.debug("json: " + objectMapper.writeValueAsString(signatureRequest));
            String[] args = {objectMapper.writeValueAsString(signatureRequest)};
            ChaincodeOperationResult res = chaincodeConnector.invokeChaincodeAsync(CHANNEL_NAME,
                    CHAINCODE_NAME, "putBillSignature", args).get();
            if (res.hasError()) throw new ChaincodeOperationException(res.getError());

        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * Sends the bill id with the policy ids to attach and to detach in a single invoke. A null
     * list is written as JSON null. Errors are wrapped the same way as in putBillSignature.
     */
    public void updateBillWithPolicies(UUID uid, List<UUID> policyUIDsToAdd, List<UUID> policyUIDsToRemove) throws ChaincodeOperationException {
        try {
            BillUpdateRequest billUpdateRequest = new BillUpdateRequest(uid, policyUIDsToAdd, policyUIDsToRemove);
            String[] args = {objectMapper.writeValueAsString(billUpdateRequest)};
            log.debug("args: " + Arrays.asList(args));
            ChaincodeOperationResult res = chaincodeConnector.invokeChaincodeAsync(CHANNEL_NAME,
                    CHAINCODE_NAME, "updateBillWithPolicies", args).get();
            if (res.hasError()) throw new ChaincodeOperationException(res.getError());

        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * JSON body for putBillSignature: the bill id plus signed files keyed by document type. The
     * no-argument constructor and setters let Jackson rebuild it from JSON.
     */
    static class SignatureRequest {
        private UUID id;
        /**
         * Starts as an empty map so puSignedFile works on an instance made by the no-argument
         * constructor.
         */
        private Map<BillDocType, SignedFile> signatures = new HashMap<>();

        public SignatureRequest() {
        }

        public SignatureRequest(UUID id, Map<BillDocType, SignedFile> signatures) {
            this.id = id;
            this.signatures = signatures;
        }

        public Map<BillDocType, SignedFile> getSignatures() {
            return signatures;
        }

        public void setSignatures(Map<BillDocType, SignedFile> signatures) {
            this.signatures = signatures;
        }

        /**
         * Adds or replaces the file for one document type. After the two-argument constructor the
         * map is the caller's own, so this changes it in place.
         */
        public void puSignedFile(BillDocType docType, SignedFile signedFile) {
            this.signatures.put(docType, signedFile);
        }

        public UUID getId() {
            return id;
        }

        public void setId(UUID id) {
            this.id = id;
        }
    }

    /**
     * Класс-репрезентация запроса на привязку/отвязку полиса
     */
    static class BillUpdateRequest {
        /**
         * Pins the JSON key to billUID, whatever Jackson would otherwise derive from the
         * accessors.
         */
        @JsonProperty("billUID")
        private UUID billUID;
        private List<UUID> policyUIDsToAdd;
        private List<UUID> policyUIDsToRemove;

        public BillUpdateRequest() {
        }

        public BillUpdateRequest(UUID billUID, List<UUID> policyUIDsToAdd, List<UUID> policyUIDsToRemove) {
            this.billUID = billUID;
            this.policyUIDsToAdd = policyUIDsToAdd;
            this.policyUIDsToRemove = policyUIDsToRemove;
        }

        public UUID getBillUID() {
            return billUID;
        }

        public void setBillUID(UUID billUID) {
            this.billUID = billUID;
        }

        public List<UUID> getPolicyUIDsToAdd() {
            return policyUIDsToAdd;
        }

        public void setPolicyUIDsToAdd(List<UUID> policyUIDsToAdd) {
            this.policyUIDsToAdd = policyUIDsToAdd;
        }

        public List<UUID> getPolicyUIDsToRemove() {
            return policyUIDsToRemove;
        }

        public void setPolicyUIDsToRemove(List<UUID> policyUIDsToRemove) {
            this.policyUIDsToRemove = policyUIDsToRemove;
        }
    }
}
