/*
 * Wraps calls to the "insurance" chaincode on a named channel. Each method builds its arguments,
 * either as JSON put together with String.format or as a Jackson-serialized object, and sends them
 * as a query or invoke through the connector or the manager. It then blocks on the returned future
 * with get() and turns the payload into a domain object, a string or raw bytes. Chaincode errors
 * come back in three ways: invoice, lookup and request methods throw ChaincodeOperationException,
 * document getters log and return null, and putPolicySignature folds the error into a
 * SignatureVerificationResult. The class keeps no per-call state beyond its injected clients and
 * one shared ObjectMapper.
 */
package ru.mivitix.flex.core.chaincode.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeManager;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.DateTimeUtils;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.chaincode.LogMessageUtils;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.PolicyPart;
import ru.mivitix.flex.core.entities.policy.SignatureVerificationResult;
import ru.mivitix.flex.core.entities.policy.distinct.DistinctPolicy;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.signature.FileSignature;
import ru.mivitix.flex.core.signature.SignedFile;

@Service
public class InsuranceServiceImpl extends DataChannelChaincodeService implements InsuranceService {

    private final static Log log = LogFactory.getLog(InsuranceServiceImpl.class);

    /**
     * Chaincode name passed on every call below, so all methods target one chaincode and differ
     * only by function name and arguments.
     */
    private final static String CHAINCODE_NAME = "insurance";

    /**
     * Calls are split between the connector's queryChaincodeAsync/invokeChaincodeAsync and the
     * manager's queryChaincode/invokeChaincode; every call site waits on the returned future with
     * get(), so each method blocks until the chaincode answers.
     */
    private final ChaincodeConnector chaincodeConnector;
    private final ChaincodeManager chaincodeManager;

    /**
     * Created once in the constructor with default settings and reused for most (de)serialization;
     * getDistinctPolicy and putPolicySignature build fresh default mappers instead.
     */
    private final ObjectMapper objectMapper;
    private final OrganizationService organizationService;

    public InsuranceServiceImpl(
            ChannelRepository channelRepository,
            OrganizationService organizationService,
            ChaincodeConnector chaincodeConnector,
            ChaincodeManager chaincodeManager
    ) {
        super(channelRepository, organizationService);
        this.chaincodeConnector = chaincodeConnector;
        this.chaincodeManager = chaincodeManager;
        this.objectMapper = new ObjectMapper();
        // Kept here as well as handed to the base class because putInvoice and the signing request
        // read the current organization's MSP directly.
        this.organizationService = organizationService;
    }

    @Override
    public boolean healthCheck(String channelName) {
        // Any exception maps to false, including the chaincode error thrown inside the try, a
        // failed future and an interrupted wait; that throw exists only to reach this catch.
        try {
            ChaincodeOperationResult response = chaincodeManager
                    .queryChaincode(channelName, CHAINCODE_NAME, "healthCheck", "{}")
                    .get();

            if (response.hasError()) {
                throw new ChaincodeOperationException(response.getError());
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public Invoice getInvoice(String channelName, UUID uid) throws IOException, ExecutionException, InterruptedException, ChaincodeOperationException {
        // The uid goes over as its plain string form, not wrapped in JSON, unlike the policy
        // lookups that send {"uid":...}.
        ChaincodeOperationResult response = chaincodeConnector
                .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getInvoice", uid.toString())
                .get();

        if (response.hasError()) {
            throw new ChaincodeOperationException(response.getError());
        }

        // A payload that does not parse as Invoice surfaces as the IOException declared on the
        // method.
        return objectMapper.readValue(response.getChaincodePayload(), Invoice.class);
    }

    @Override
    public void putInvoice(String channelName, Invoice invoice) throws JsonProcessingException, ExecutionException, InterruptedException, ChaincodeOperationException {
        // Deterministic UID derived from the organization MSP and the invoice number
        if (invoice.getUid() == null)
            invoice.setUid(UUID.nameUUIDFromBytes((organizationService.getOrganization().getMsp() + ":" + invoice.getNumber()).getBytes()));

        // An invoke rather than a query, so the invoice is written through a transaction; the
        // result payload is not read, and only the error flag matters.
        ChaincodeOperationResult res = chaincodeConnector
                .invokeChaincodeAsync(channelName, CHAINCODE_NAME, "putInvoice", objectMapper.writeValueAsString(invoice))
                .get();

        if (res.hasError()) {
            throw new ChaincodeOperationException(res.getError());
        }
    }

    @Override
    public void deleteInvoice(String channelName, UUID invoiceUid) throws ExecutionException, InterruptedException, ChaincodeOperationException {
        ChaincodeOperationResult res = chaincodeConnector
                .invokeChaincodeAsync(channelName, CHAINCODE_NAME, "deleteInvoice", invoiceUid.toString())
                .get();

        if (res.hasError()) {
            throw new ChaincodeOperationException(res.getError());
        }
    }

    @Override
    public Map<UUID, String> batchPutInvoice(String channelName, List<Invoice> invoices) throws IOException, ExecutionException, InterruptedException, ChaincodeOperationException {
        // The whole list goes over as one JSON array in a single transaction. Unlike putInvoice,
        // no uid is filled in here, so invoices keep whatever uid they carry, null included.
        ChaincodeOperationResult result = chaincodeConnector
                .invokeChaincodeAsync(channelName, CHAINCODE_NAME, "batchPutInvoice", objectMapper.writeValueAsString(invoices))
                .get();

        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        // The payload is read as a map keyed by invoice UUID with string values; the meaning of
        // those strings comes from the chaincode.
        return objectMapper.readValue(result.getChaincodePayload(), new TypeReference<Map<UUID, String>>() {
        });
    }

    @Override
    public Map<UUID, String> batchValidateInvoice(String channelName, List<Invoice> invoices) throws IOException, ExecutionException, InterruptedException {
        // Sent as a query through the manager, so validation does not submit a transaction.
        ChaincodeOperationResult result = chaincodeManager
                .queryChaincode(channelName, CHAINCODE_NAME, "batchValidateInvoice", objectMapper.writeValueAsString(invoices))
                .get();

        if (result.hasError()) {
            // This method does not declare ChaincodeOperationException, so a chaincode error is
            // wrapped in an IOException, leaving the original error as its cause.
            throw new IOException(new ChaincodeOperationException(result.getError()));
        }

        return objectMapper.readValue(result.getChaincodePayload(), new TypeReference<Map<UUID, String>>() {
        });

    }

    @Override
    public DistinctPolicy getDistinctPolicy(String channelName, UUID invoiceUid, InsuranceType insuranceType) {
        // Values are placed into the JSON text unescaped, with the enum written through its
        // toString(); a null uid becomes the text "null" inside quotes.
        String[] args = {String.format("{\"invoiceUID\":\"%s\", \"insuranceType\":\"%s\"}", invoiceUid, insuranceType)};
        try {
            ChaincodeOperationResult result = chaincodeConnector
                    .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getDistinctPolicy", args)
                    .get();

            if (result.hasError()) {
                log.error("Error while getting policy body: " + result.getError());
                return null;
            }
            log.debug("DistinctPolicy: " + result.getChaincodePayload());
            // The payload is read once as a tree and bound from that tree, so the nested
            // signatures object can be picked apart separately afterwards.
            JsonNode data = new ObjectMapper().readTree(result.getChaincodePayload());
            DistinctPolicy distinctPolicy = new ObjectMapper().treeToValue(data, DistinctPolicy.class);
            // The signatures object is keyed by OrganizationType names. Only the INSURANCE and
            // TRANSPORT entries are copied, each into a FileSignature; missing keys leave the
            // matching field untouched, and other keys are ignored.
            if (data.has("signatures")) {
                if (data.get("signatures").has(OrganizationType.INSURANCE.toString()))
                    distinctPolicy.setInsuranceSignature(
                            new ObjectMapper().treeToValue(data.get("signatures").get(OrganizationType.INSURANCE.toString()), FileSignature.class));
                if (data.get("signatures").has(OrganizationType.TRANSPORT.toString()))
                    distinctPolicy.setTransportSignature(
                            new ObjectMapper().treeToValue(data.get("signatures").get(OrganizationType.TRANSPORT.toString()), FileSignature.class));
            }
            return distinctPolicy;
        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            return null;
        }
    }

    @Override
    public byte[] getDistinctPolicyXlsx(String channelName, UUID invoiceUid, InsuranceType insuranceType) {
        String[] args = {String.format("{\"invoiceUID\":\"%s\", \"insuranceType\":\"%s\"}", invoiceUid, insuranceType)};
        try {
            ChaincodeOperationResult result = chaincodeConnector
                    .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getDistinctPolicyXlsx", args)
                    .get();

            if (result.hasError()) {
                log.error("Error while getting policy body: " + result.getError());
                return null;
            }

            // The payload is returned as raw bytes with no decoding, and a query on the connector
            // never writes to the ledger.
            return result.getChaincodePayloadBytes();
        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            return null;
        }
    }

    @Override
    public void putDistinctPolicySignature(String channelName, UUID insurancePolicyUID, InsuranceType insuranceType, Date signedTime, String fingerprint, String xlsxSignedData, String xlsxSignature) throws ChaincodeOperationException {
        try {
            // Builds a signature entry from the caller's signed data, time, fingerprint and
            // signature value, and tags it with this node's own MSP as the signer organization.
            DistinctPolicySignatureRequest signatureRequest = new DistinctPolicySignatureRequest(
                    new SignedFile(
                            new FileSignature(
                                    xlsxSignedData,
                                    signedTime,
                                    fingerprint,
                                    xlsxSignature,
                                    organizationService.getOrganization().getMsp()
                            )
                    ),
                    insurancePolicyUID,
                    insuranceType
            );

            // The request is serialized twice, once for the debug log and once for the argument,
            // which gives the same JSON both times.
            log.debug("json: " + objectMapper.writeValueAsString(signatureRequest));

            String[] args = {objectMapper.writeValueAsString(signatureRequest)};

            ChaincodeOperationResult res = chaincodeConnector
                    .invokeChaincodeAsync(channelName, CHAINCODE_NAME, "putDistinctPolicySignature", args)
                    .get();
            if (res.hasError()) {
                throw new ChaincodeOperationException(res.getError());
            }
        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * Overload that sends an unsigned file: the xlsx bytes are Base64-encoded into a SignedFile
     * with no signature fields and passed to the same chaincode function as the signed variant.
     */
    @Override
    public void putDistinctPolicySignature(String channelName, UUID insurancePolicyUID, InsuranceType insuranceType, byte[] xlsx) throws ChaincodeOperationException {
        try {
            DistinctPolicySignatureRequest signatureRequest = new DistinctPolicySignatureRequest(
                    new SignedFile(Base64.getEncoder().encodeToString(xlsx)),
                    insurancePolicyUID,
                    insuranceType
            );

            log.debug("json: " + objectMapper.writeValueAsString(signatureRequest));

            String[] args = {objectMapper.writeValueAsString(signatureRequest)};

            ChaincodeOperationResult res = chaincodeConnector
                    .invokeChaincodeAsync(channelName, CHAINCODE_NAME, "putDistinctPolicySignature", args)
                    .get();
            if (res.hasError()) {
                throw new ChaincodeOperationException(res.getError());
            }

        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            throw new ChaincodeOperationException(e);
        }
    }

    @Override
    public void requestDistinctPolicy(String channelName, UUID invoiceUid, InsuranceType insuranceType, String specialTermsKey, String distinctPolicyKey) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // A null key is sent as an empty string, so the JSON always carries all four fields and
        // never the text "null" for them.
        String args = String.format("{\"invoiceUID\":\"%s\", \"insuranceType\":\"%s\", \"specialTermsKey\":\"%s\", \"distinctPolicyKey\":\"%s\"}",
                invoiceUid,
                insuranceType,
                specialTermsKey == null ? "" : specialTermsKey,
                distinctPolicyKey == null ? "" : distinctPolicyKey
        );

        // Goes through the manager's invoke, so the request is submitted as a transaction, and the
        // wait on get() covers that submission.
        ChaincodeOperationResult result = chaincodeManager
                .invokeChaincode(channelName, CHAINCODE_NAME, "requestDistinctPolicy", args)
                .get();
        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }
    }

    @Override
    public String getInvoicesCSVForSignature(String channelName, UUID insurancePolicyUID) {
        // The uid is sent as a plain string, and the payload is returned as is; only exceptions
        // turn into null here.
        String[] args = {insurancePolicyUID.toString()};

        try {
            ChaincodeOperationResult result = chaincodeConnector
                    .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getPolicyInvoicesByUID", args)
                    .get();

            return result.getChaincodePayload();
        } catch (Exception e) {
            log.error("Error while getting policy invoices CSV: ", e);
            return null;
        }
    }

    @Override
    public String getPolicyBodyForSignature(String channelName, UUID insurancePolicyUID) {
        String[] args = {insurancePolicyUID.toString()};

        try {
            ChaincodeOperationResult result = chaincodeConnector
                    .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getPolicyBodyByUID", args)
                    .get();
            // A chaincode error gives null rather than an exception, matching the other document
            // getters.
            if (result.hasError()) {
                log.error("Error while getting policy body: " + result.getError());
                return null;
            }
            // At debug level, logs the MD5 hex digest of the body and then the body itself, so the
            // exact text handed out can be matched against a digest later.
            log.debug("MD5:" + DigestUtils.md5Hex(result.getChaincodePayload()));
            log.debug(result.getChaincodePayload());
            return result.getChaincodePayload();
        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            return null;
        }
    }

    @Override
    public byte[] getPolicyDocxByUID(String channelName, UUID insurancePolicyUID) {

        // Without a fingerprint, the document is fetched by a query through the manager.
        String args = String.format("{\"uid\":\"%s\"}", insurancePolicyUID);

        try {
            ChaincodeOperationResult result = chaincodeManager
                    .queryChaincode(channelName, CHAINCODE_NAME, "getPolicyDocxByUID", args)
                    .get();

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

    @Override
    public byte[] getPolicyDocxByUID(String channelName, UUID insurancePolicyUID, String fingerprint) {
        // With a fingerprint, the same chaincode function is called as an invoke, so this request
        // goes through a transaction instead of a read-only query.
        String args = String.format("{\"uid\":\"%s\",\"fingerprint\":\"%s\"}", insurancePolicyUID, fingerprint);

        try {
            ChaincodeOperationResult result = chaincodeManager
                    .invokeChaincode(channelName, CHAINCODE_NAME, "getPolicyDocxByUID", args)
                    .get();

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

    @Override
    public byte[] getPolicyXlsxByUID(String channelName, UUID insurancePolicyUID) {

        // Unlike getPolicyBodyForSignature, this method wraps the uid in a JSON object, and its
        // bytes come back undecoded.
        String[] args = {String.format("{\"uid\":\"%s\"}", insurancePolicyUID)};

        try {
            ChaincodeOperationResult result = chaincodeConnector
                    .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getPolicyXlsxByUID", args)
                    .get();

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

    @Override
    public SignatureVerificationResult putPolicySignature(String channelName, UUID insurancePolicyUID, Map<PolicyPart, SignedFile> signatures) {
        try {
            InsurancePolicySignatureRequest signatureRequest = new InsurancePolicySignatureRequest(insurancePolicyUID, signatures);
            log.debug("json: " + objectMapper.writeValueAsString(signatureRequest));

            String[] args = {objectMapper.writeValueAsString(signatureRequest)};

            ChaincodeOperationResult res = chaincodeConnector
                    .invokeChaincodeAsync(channelName, CHAINCODE_NAME, "putPolicySignature", args)
                    .get();
            if (res.hasError()) {
                // A chaincode error becomes a failed result with an empty signer list and the
                // chaincode's error text.
                SignatureVerificationResult result = new SignatureVerificationResult();
                result.setSigners(new ArrayList<>());
                result.setSuccess(false);
                result.setError(res.getError());
                return result;
            } else
                try {
                    // On success the chaincode's own verification result is read from the payload;
                    // if that payload cannot be parsed, a result is built from the exception
                    // instead.
                    SignatureVerificationResult result = new ObjectMapper().readValue(res.getChaincodePayload(), SignatureVerificationResult.class);
                    return result;
                } catch (IOException e) {
                    log.error("ERROR", e);
                    return new SignatureVerificationResult(e);
                }
        } catch (Exception e) {
            log.error("Error while getting policy body: ", e);
            return new SignatureVerificationResult(e);
        }
    }

    @Override
    public InsurancePolicy getPolicyByUID(String channelName, UUID uid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            String data = getPolicyByUIDData(channelName, uid);
            // Null from the data call means no policy was found, and it is passed on as null
            // rather than as an error.
            if (data == null) {
                return null;
            }
            return objectMapper.readValue(data, InsurancePolicy.class);
        } catch (IOException e) {
            // The message is built by calling getPolicyByUIDData again, so the chaincode is
            // queried a second time and its answer is embedded as the unparsable text.
            throw new ChaincodeOperationException(
                    LogMessageUtils.makeUnparsableJsonErrorMessage(
                            getPolicyByUIDData(channelName, uid),
                            InsurancePolicy.class
                    ),
                    e
            );
        }
    }

    @Override
    public String getPolicyByUIDData(String channelName, UUID uid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        String[] args = {uid.toString()};
        ChaincodeOperationResult result = chaincodeConnector
                .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getPolicyByUID", args)
                .get();

        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        String payload = result.getChaincodePayload();

        // Both a missing payload and the JSON literal "null" are treated as no policy, so callers
        // only need to check for null.
        if (payload == null || "null".equals(payload)) {
            return null;
        }

        return payload;
    }

    @Override
    public List<LocalDate> getInvoicesCooledDates(String channelName, InsuranceType insuranceType, LocalDate date) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // The date is serialized with DateTimeUtils, and the returned strings are parsed back with
        // DateTimeUtils.parseDate, so both directions use one format.
        String args[] = {
                String.format("{\"insuranceType\":\"%s\",\"date\":\"%s\"}", insuranceType, DateTimeUtils.serializeDate(date))
        };
        ChaincodeOperationResult result = chaincodeConnector
                .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getInvoicesCooledDates", args)
                .get();

        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        String payload = result.getChaincodePayload();

        try {
            List<String> rawDates = objectMapper.readValue(payload, new TypeReference<List<String>>() {
            });

            // The list keeps the order the chaincode returned; a string that fails parseDate is
            // not caught by the IOException handler below.
            return rawDates.stream().map(DateTimeUtils::parseDate).collect(Collectors.toList());
        } catch (IOException e) {
            throw new ChaincodeOperationException("Unparsable list of cooled dates", e);
        }
    }

    @Override
    public InsurancePolicySignatures getPolicySignaturesByUID(String channelName, UUID policyUid) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        String[] args = {
                String.format("{\"uid\":\"%s\"}", policyUid)
        };

        ChaincodeOperationResult result = chaincodeConnector
                .queryChaincodeAsync(channelName, CHAINCODE_NAME, "getPolicySignaturesByUID", args)
                .get();

        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        String payload = result.getChaincodePayload();

        try {
            return objectMapper.readValue(payload, InsurancePolicySignatures.class);
        } catch (IOException e) {
            throw new ChaincodeOperationException("Unparsable policy signatures", e);
        }
    }

    @Override
    public Set<InsurancePolicyRow> getPolicyRowsForBordereau(String channelName, InsuranceType insuranceType, LocalDate cooledDate) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // Sent through the manager as a single JSON string; insuranceType uses its toString()
        // form, like the other request builders.
        String arg = String.format("{\"insuranceType\":\"%s\",\"cooledDate\":\"%s\"}", insuranceType.toString(), DateTimeUtils.serializeDate(cooledDate));
        ChaincodeOperationResult result = chaincodeManager
                .queryChaincode(channelName, CHAINCODE_NAME, "getPolicyRowsForBordereau", arg)
                .get();

        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        String payload = result.getChaincodePayload();
        log.debug("payload:\n" + payload);

        try {
            // The rows are read as a list, and each is stamped with the requested insuranceType
            // through peek, which runs for every element because collect is terminal. They are
            // then gathered into a set, so duplicates collapse according to InsurancePolicyRow's
            // equality and the original order is lost.
            return objectMapper
                    .readValue(payload, new TypeReference<List<InsurancePolicyRow>>() {
                    })
                    .stream()
                    .peek(row -> row.setInsuranceType(insuranceType))
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new ChaincodeOperationException("Unparsable policy rows", e);
        }
    }

}
