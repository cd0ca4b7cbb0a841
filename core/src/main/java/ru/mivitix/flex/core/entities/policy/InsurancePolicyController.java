/*
 * Serves insurance policies over REST under /api/policy: paged search, lookup by insurance type
 * and date or by uid, two date helpers, invoice listings, print forms, stamped documents and a
 * two-step signing flow. Policy rows come from the repository, while policy bodies, invoice CSVs
 * and newer-version documents come from InsuranceService keyed by the policy's channel name, so
 * most handlers load the policy first just to learn its channel. Signing runs in order: a client
 * calls signedinfo to get base64 signed-info for the policy and bordereau parts with a
 * server-chosen time, signs them, then posts to sign with that same time and fingerprint. Stamping
 * resolves each party's certificate through the channel's MSP ids and hands both to
 * SignatureStampManager.
 */
package ru.mivitix.flex.core.entities.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.policy.printing.InsurancePolicyPrintManager;
import ru.mivitix.flex.core.enums.DataFormat;
import ru.mivitix.flex.core.enums.DocumentType;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.json.serialization.LocalDateTimeISOSerializer;
import ru.mivitix.flex.core.signature.CertificateInfo;
import ru.mivitix.flex.core.signature.Gost;
import ru.mivitix.flex.core.signature.SignatureStampManager;
import ru.mivitix.flex.core.signature.SignatureValue;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/policy")
public class InsurancePolicyController {
    private static final Log log = LogFactory.getLog(InsurancePolicyController.class);

    /**
     * Supplies ledger-side content per channel: policy body text, invoice CSV and the docx/xlsx of
     * policies that are not on the first entity version.
     */
    private final InsuranceService insuranceService;
    private final InsurancePolicyRepository insurancePolicyRepository;
    private final InsurancePolicyManager insurancePolicyManager;
    private final InsurancePolicyPrintManager insurancePolicyPrintManager;
    private final SignatureStampManager signatureStampManager;
    private final SignatureService signatureService;
    private final OrganizationService organizationService;
    /**
     * Used only by the JSON invoice listing, which reads invoice rows straight from SQL instead of
     * going through a repository.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Looked up by channel name in the stamping handler to get the transport and insurance MSP ids
     * that certificate lookups need.
     */
    private final ChannelRepository channelRepository;

    public InsurancePolicyController(InsuranceService insuranceService, InsurancePolicyRepository insurancePolicyRepository, InsurancePolicyManager insurancePolicyManager, InsurancePolicyPrintManager insurancePolicyPrintManager, SignatureStampManager signatureStampManager, SignatureService signatureService, OrganizationService organizationService, JdbcTemplate jdbcTemplate, ChannelRepository channelRepository) {
        this.insuranceService = insuranceService;
        this.insurancePolicyRepository = insurancePolicyRepository;
        this.insurancePolicyManager = insurancePolicyManager;
        this.insurancePolicyPrintManager = insurancePolicyPrintManager;
        this.signatureStampManager = signatureStampManager;
        this.signatureService = signatureService;
        this.organizationService = organizationService;
        this.jdbcTemplate = jdbcTemplate;
        this.channelRepository = channelRepository;
    }

    /**
     * Filtering, sorting and paging are all decided by the manager from the posted parameters; the
     * controller only passes them through.
     */
    @PostMapping(value = "/find", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<InsurancePolicy> getAll(@RequestBody FindJsonParams<InsurancePolicy> findJsonParams ) {
        return insurancePolicyManager.find(findJsonParams);
    }

    /**
     * The date must match yyyy-MM-dd exactly, so a single-digit month makes LocalDate.parse throw
     * before the repository is queried. One type and date can match several policies, so a list is
     * returned; an empty list yields status 500 with a plain text message, not an empty array.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getPolicy(@RequestParam("insuranceType") InsuranceType insuranceType,
                                    @RequestParam("date") String date) {
        List<InsurancePolicy> insurancePolices = insurancePolicyRepository.findAllByInsuranceTypeAndDate(insuranceType, LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        if (insurancePolices.isEmpty()) {
            return ResponseEntity.status(500).body(String.format("Policy not found. %s %s", insuranceType, date));
        }
        return ResponseEntity.ok().body(insurancePolices);
    }

    @GetMapping("/{uid}")
    public ResponseEntity getPolicy(@PathVariable("uid") UUID uid) {
        log.debug("uid: " + uid);
        // getOne gives a JPA reference that is loaded on first access, so an unknown uid surfaces
        // when the body is logged or serialized, not on this line.
        InsurancePolicy body = insurancePolicyRepository.getOne(uid);
        log.debug("body: " + body);
        return ResponseEntity.ok().body(body);
    }

    @GetMapping("/{uid}/body")
    public ResponseEntity getPolicyBody(@PathVariable("uid") UUID uid) {
        // The body lives per channel, so the channel name read from the stored policy decides
        // where InsuranceService looks for it.
        String channelName = insurancePolicyRepository.getOne(uid).getChannelName();
        String body = insuranceService.getPolicyBodyForSignature(channelName, uid);
        return ResponseEntity.ok().body(body);
    }

    @GetMapping("/max-date")
    public ResponseEntity getLatestDate() {
        // Returns the day after the latest stored policy date as yyyy-MM-dd, so a latest date on
        // the 10th of a month yields the 11th.
        return ResponseEntity.ok().body(insurancePolicyRepository.getMaxDate().plusDays(1).format(DateTimeFormatter.ISO_DATE));
    }

    /**
     * Moves backwards from the same stored maximum that max-date uses, so a latest date on the
     * 10th yields the 8th.
     */
    @GetMapping("/cool-date")
    public ResponseEntity getCoolDate() {
        // два дня назад
        return ResponseEntity.ok().body(insurancePolicyRepository.getMaxDate().minusDays(2).format(DateTimeFormatter.ISO_DATE));
    }

    /**
     * The format defaults to csv when absent; a value that is not a DataFormat constant fails
     * request binding before this method runs. Both branches need the channel name even though
     * only csv uses it.
     */
    @GetMapping("/{uid}/invoices")
    public ResponseEntity getPolicyInvoices(@PathVariable("uid") UUID uid, @RequestParam(value = "format", required = false, defaultValue = "csv") DataFormat format) throws IOException {
        String channelName = insurancePolicyRepository.getOne(uid).getChannelName();
        switch (format) {
            case json:
                // The JSON branch builds rows from SQL and serializes them with a fresh
                // ObjectMapper, so the output keys and date format come from the annotations on
                // InvoiceForCalc.
                return ResponseEntity.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(
                                new ObjectMapper().writeValueAsString(
                                        jdbcTemplate.query(
                                                (connection) -> {
                                                    // Invoices belong to a policy through policy_row, so
                                                    // the inner join keeps only invoices whose row
                                                    // points at this policy's uid.
                                                    PreparedStatement statement = connection.prepareStatement(
                                                            "select " +
                                                                    "i.number, " +
                                                                    "i.departure_kladr, " +
                                                                    "i.arrival_kladr, " +
                                                                    "i.freight_in_kops, " +
                                                                    "i.service_kind, " +
                                                                    "i.cargo_kind, " +
                                                                    "i.amount, " +
                                                                    "i.net_volume, " +
                                                                    "i.net_weight, " +
                                                                    "i.declared_value_in_kops, " +
                                                                    "i.created_date_time " +
                                                                    "from invoice i " +
                                                                    "inner join policy_row r on r.invoice_uid = i.uid " +
                                                                    "where r.insurance_uid = cast(? as uuid)"
                                                    );
                                                    // The uid is bound as text and the SQL cast turns it
                                                    // into a uuid for the comparison with insurance_uid.
                                                    statement.setString(1, uid.toString());
                                                    return statement;
                                                },
                                                (rs, rowNum) -> new InvoiceForCalc(
                                                        rs.getString("number"),
                                                        rs.getString("departure_kladr"),
                                                        rs.getString("arrival_kladr"),
                                                        rs.getLong("freight_in_kops"),
                                                        rs.getString("service_kind"),
                                                        rs.getString("cargo_kind"),
                                                        rs.getInt("amount"),
                                                        rs.getFloat("net_volume"),
                                                        rs.getFloat("net_weight"),
                                                        rs.getLong("declared_value_in_kops"),
                                                        rs.getTimestamp("created_date_time").toLocalDateTime()
                                                )
                                        )
                                )
                        );
            // Any format other than json, including csv, returns the channel's CSV as a plain
            // string body.
            case csv:
            default:
                return ResponseEntity.ok().body(insuranceService.getInvoicesCSVForSignature(channelName, uid));
        }
    }

    /**
     * Row shape for the JSON invoice listing; each JsonProperty pins the output key, e.g. the
     * departure_kladr column comes out as departureKLADR. It is an inner, non-static class, so
     * instances are only created from controller code such as the row mapper above.
     */
    public class InvoiceForCalc {
        @JsonProperty("number")
        private String number;
        @JsonProperty("departureKLADR")
        private String departureKLADR;
        @JsonProperty("arrivalKLADR")
        private String arrivalKLADR;
        @JsonProperty("freightInKops")
        private long freightInKops;
        @JsonProperty("serviceKind")
        private String serviceKind;
        @JsonProperty("cargoKind")
        private String cargoKind;
        @JsonProperty("amount")
        private int amount;
        @JsonProperty("netVolume")
        private float netVolume;
        @JsonProperty("netWeight")
        private float netWeight;
        @JsonProperty("declaredValueInKops")
        private Long declaredValueInKops;
        /**
         * Written through LocalDateTimeISOSerializer rather than Jackson's default LocalDateTime
         * handling.
         */
        @JsonProperty("createdDateTime")
        @JsonSerialize(converter = LocalDateTimeISOSerializer.class)
        private LocalDateTime createdDateTime;


        /**
         * No-arg constructor for frameworks that build the bean and fill it through the setters.
         */
        public InvoiceForCalc() {}

        public InvoiceForCalc(String number, String departureKLADR, String arrivalKLADR, long freightInKops, String serviceKind, String cargoKind, int amount, float netVolume, float netWeight, Long declaredValueInKops, LocalDateTime createdDateTime) {
            this.number = number;
            this.departureKLADR = departureKLADR;
            this.arrivalKLADR = arrivalKLADR;
            this.freightInKops = freightInKops;
            this.serviceKind = serviceKind;
            this.cargoKind = cargoKind;
            this.amount = amount;
            this.netVolume = netVolume;
            this.netWeight = netWeight;
            this.declaredValueInKops = declaredValueInKops;
            this.createdDateTime = createdDateTime;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getDepartureKLADR() {
            return departureKLADR;
        }

        public void setDepartureKLADR(String departureKLADR) {
            this.departureKLADR = departureKLADR;
        }

        public String getArrivalKLADR() {
            return arrivalKLADR;
        }

        public void setArrivalKLADR(String arrivalKLADR) {
            this.arrivalKLADR = arrivalKLADR;
        }

        public long getFreightInKops() {
            return freightInKops;
        }

        public void setFreightInKops(long freightInKops) {
            this.freightInKops = freightInKops;
        }

        public String getServiceKind() {
            return serviceKind;
        }

        public void setServiceKind(String serviceKind) {
            this.serviceKind = serviceKind;
        }

        public String getCargoKind() {
            return cargoKind;
        }

        public void setCargoKind(String cargoKind) {
            this.cargoKind = cargoKind;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public float getNetVolume() {
            return netVolume;
        }

        public void setNetVolume(float netVolume) {
            this.netVolume = netVolume;
        }

        public float getNetWeight() {
            return netWeight;
        }

        public void setNetWeight(float netWeight) {
            this.netWeight = netWeight;
        }

        public Long getDeclaredValueInKops() {
            return declaredValueInKops;
        }

        public void setDeclaredValueInKops(Long declaredValueInKops) {
            this.declaredValueInKops = declaredValueInKops;
        }

        public LocalDateTime getCreatedDateTime() {
            return createdDateTime;
        }

        public void setCreatedDateTime(LocalDateTime createdDateTime) {
            this.createdDateTime = createdDateTime;
        }

    }

    /**
     * Unlike the docx and xlsx downloads, a missing policy here gives status 500, not 404. The CSV
     * text is the same one the invoices endpoint returns, but it is sent as an octet-stream
     * attachment.
     */
    @GetMapping("/{uid}/invoices/csv")
    public ResponseEntity getPolicyInvoicesCSVAsFile(@PathVariable("uid") UUID uid) throws IOException {
        InsurancePolicy policy = insurancePolicyRepository.findById(uid).orElse(null);
        if (policy == null) {
            return ResponseEntity.status(500).body(String.format("No policy with UID %s", uid.toString()));
        }
        String csv = insuranceService.getInvoicesCSVForSignature(policy.getChannelName(), uid);
        // Encoded as windows-1251 bytes, and String.getBytes replaces any character that charset
        // cannot represent with its replacement byte instead of failing.
        InputStream is = new ByteArrayInputStream(csv.getBytes(
                java.nio.charset.Charset.forName("windows-1251")
        ));
        InputStreamResource resource = new InputStreamResource(is);
        HttpHeaders httpHeaders = new HttpHeaders();
        // This URLEncoder overload takes the charset by name and can throw
        // UnsupportedEncodingException, an IOException, which this method declares.
        String URLEncodedFileName = URLEncoder.encode(policy.getContractNumber() + ".csv", "UTF-8");
        // URLEncoder writes spaces as plus signs, so a contract number "A 1" encodes to "A+1.csv"
        // and is turned back into "A 1.csv"; a literal plus in the contract number is encoded as
        // %2B and is left as it is.
        String ResultFileName = URLEncodedFileName.replace('+', ' ');
        httpHeaders.add("Content-Disposition", "attachment; filename=" + ResultFileName);
        httpHeaders.add("Content-Transfer-Encoding", "binary");
        return ResponseEntity.ok()
                .headers(httpHeaders)
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .body(resource);
    }

    /**
     * A missing policy returns 404 with a text body. The entity version decides where the bytes
     * come from: null or insurance:v1 are rendered locally by the print manager, and any other
     * version is fetched ready-made from the ledger service.
     */
    @GetMapping("/{uid}/docx")
    public ResponseEntity getPolicyBodyForPrint(@PathVariable("uid") UUID uid) throws IOException {
        InsurancePolicy policy = insurancePolicyRepository.findById(uid).orElse(null);
        if (policy == null) {
            return ResponseEntity.status(404).body(String.format("No policy with UID %s", uid.toString()));
        }
        byte[] docx;
        // A null version counts as the first version, so policies stored before versions were
        // recorded still take the local rendering path.
        if (policy.getEntityVersion() == null || "insurance:v1".equals(policy.getEntityVersion())) {
            docx = insurancePolicyPrintManager.getPolicyBodyPrintFormData(policy);
        } else {
            docx = insuranceService.getPolicyDocxByUID(policy.getChannelName(), uid);
        }
        HttpHeaders httpHeaders = new HttpHeaders();
        String URLEncodedFileName = URLEncoder.encode(policy.getContractNumber() + ".docx", StandardCharsets.UTF_8);
        String ResultFileName = URLEncodedFileName.replace('+', ' ');
        httpHeaders.add("Content-Disposition", "attachment; filename=" + ResultFileName);
        httpHeaders.add("Content-Transfer-Encoding", "binary");
        return ResponseEntity.ok()
                .headers(httpHeaders)
                .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                .body(docx);
    }

    /**
     * Mirrors the docx download for the appendix spreadsheet: same 404 rule, the same version
     * split between local rendering and the ledger service, and the same file-name encoding with
     * the contract number.
     */
    @GetMapping("/{uid}/xlsx")
    public ResponseEntity getPolicyAppendixForPrint(@PathVariable("uid") UUID uid) throws IOException {
        InsurancePolicy policy = insurancePolicyRepository.findById(uid).orElse(null);
        if (policy == null) {
            return ResponseEntity.status(404).body(String.format("No policy with UID %s", uid.toString()));
        }
        byte[] xlsx;
        if (policy.getEntityVersion() == null || "insurance:v1".equals(policy.getEntityVersion())) {
            xlsx = insurancePolicyPrintManager.getPolicyAppendixPrintFormData(policy);
        } else {
            xlsx = insuranceService.getPolicyXlsxByUID(policy.getChannelName(), uid);
        }
        HttpHeaders httpHeaders = new HttpHeaders();
        String URLEncodedFileName = URLEncoder.encode(policy.getContractNumber() + ".xlsx", StandardCharsets.UTF_8);
        String ResultFileName = URLEncodedFileName.replace('+', ' ');
        httpHeaders.add("Content-Disposition", "attachment; filename=" + ResultFileName);
        httpHeaders.add("Content-Transfer-Encoding", "binary");
        return ResponseEntity.ok()
                .headers(httpHeaders)
                .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                .body(xlsx);
    }

    /**
     * Returns a docx or xlsx with both parties' signature stamps added. An uploaded file replaces
     * the stored document as the base, but the certificates still come from the signatures
     * recorded on this policy. Every failure, including a missing policy or a bad type, is logged
     * and returned as status 500 carrying the exception message.
     */
    @PostMapping("/{uid}/stamped")
    public ResponseEntity getStamped(
            @PathVariable("uid") UUID uid,
            @RequestParam("type") DocumentType type,
            @RequestParam(value = "file", required = false) MultipartFile file
    ) {
        try {
            InsurancePolicy policy = insurancePolicyRepository.getOne(uid);
            String channelName = policy.getChannelName();
            Channel channel = channelRepository.getOne(channelName);
            byte[] doc;
            MediaType mediaType;
            // Only docx and xlsx are supported; any other DocumentType throws, and the catch below
            // turns that into a 500 response.
            switch (type) {
                case docx:
                    mediaType = MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    if (file != null) {
                        doc = file.getBytes();
                    } else {
                        doc = insuranceService.getPolicyDocxByUID(channelName, uid);
                    }
                    break;
                case xlsx:
                    mediaType = MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    if (file != null) {
                        doc = file.getBytes();
                    } else {
                        doc = insuranceService.getPolicyXlsxByUID(channelName, uid);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Invalid document type: " + type);
            }
            // The bytes must form a valid OPC (Office Open XML) package, otherwise open throws and
            // the request ends in the catch block.
            OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(doc));
            // Both signature records must exist on the policy, because their fingerprints select
            // the certificates from the transport and insurance MSPs of the policy's channel.
            CertificateInfo transport = signatureService.getCertificateInfo(channel.getTransportMsp(), policy.getTransportPolicySignature().getCertFingerprint());
            CertificateInfo insurance = signatureService.getCertificateInfo(channel.getInsuranceMsp(), policy.getInsurancePolicySignature().getCertFingerprint());
            // The stamp manager may return a different package instance, so the result is
            // reassigned before saving.
            opcPackage = signatureStampManager.addStamps(opcPackage, type, transport, insurance);
            ByteArrayOutputStream docba = new ByteArrayOutputStream();
            opcPackage.save(docba);
            HttpHeaders httpHeaders = new HttpHeaders();
            // The file name is the policy uid with the type's string form as extension, not the
            // contract number used by the other downloads.
            String URLEncodedFileName = URLEncoder.encode(uid + "." + type, StandardCharsets.UTF_8);
            String ResultFileName = URLEncodedFileName.replace('+', ' ');
            httpHeaders.add("Content-Disposition", "attachment; filename=" + ResultFileName);
            httpHeaders.add("Content-Transfer-Encoding", "binary");
            return ResponseEntity.ok()
                    .headers(httpHeaders)
                    .contentType(mediaType)
                    .body(docba.toByteArray());
        } catch (Exception e) {
            log.error(String.format("Failed to get stamped doc for policy %s", uid), e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * First step of signing: picks the signature time on the server, checks the caller's
     * certificate against the policy, and returns signed-info for both document parts. The client
     * must send this same time and fingerprint back to the sign endpoint.
     */
    @GetMapping("/{uid}/signedinfo")
    public ResponseEntity getSignInfo(@PathVariable("uid") UUID uid, @RequestParam("fingerprint") String fingerprint) {
        try {
            InsurancePolicy policy = insurancePolicyRepository.getOne(uid);
            Date signatureTime = new Date();
            log.debug("signatureTimez: " + signatureTime.getTime());
            SignInfoExt result = new SignInfoExt();
            result.setSignatureTime(signatureTime);
            Organization organization = organizationService.getOrganization();
            // The organization type decides whose stored fingerprint is compared: insurance
            // organizations compare against the insurance signature and all others against the
            // transport signature.
            String policyFingerprint = organization.getType() == OrganizationType.INSURANCE
                    ? policy.getInsurancePolicySignature().getCertFingerprint()
                    : policy.getTransportPolicySignature().getCertFingerprint();
            // The fingerprint check applies only once either party has signed; before that any
            // fingerprint passes. Colons are stripped and case is ignored, so "AB:CD" matches a
            // stored "abcd".
            if ((policy.getTransportPolicySignature().getHasSignature() || policy.getInsurancePolicySignature().getHasSignature()) && !fingerprint.replace(":", "").equalsIgnoreCase(policyFingerprint)) {
                throw new Exception(String.format("Fingerprint mismatch! Received: %s, found in policy %s", fingerprint, policyFingerprint));
            }
            // The certificate is looked up under this organization's own MSP, and only its GOST
            // parameters go into the response.
            result.setGost(signatureService.getCertificateInfo(organizationService.getOrganization().getMsp(), fingerprint).getGost());
            // The fingerprint is normalized to lowercase without colons, the same form signPolicy
            // uses, so both steps refer to the same certificate.
            String signInfoDoc = insurancePolicyManager.getSignedInfo(uid, fingerprint.replace(":", "").toLowerCase(), signatureTime, DocumentType.docx, organizationService.getOrganization().getType());
            // The signed-info string is turned into bytes with the platform default charset before
            // base64 encoding; the policy part carries the docx signed-info and the bordereau part
            // the xlsx one.
            result.putSignInfo(PolicyPart.policy, new String(Base64.getEncoder().encode(signInfoDoc.getBytes())));
            String signInfoXls = insurancePolicyManager.getSignedInfo(uid, fingerprint.replace(":", "").toLowerCase(), signatureTime, DocumentType.xlsx, organizationService.getOrganization().getType());
            result.putSignInfo(PolicyPart.bordereau, new String(Base64.getEncoder().encode(signInfoXls.getBytes())));
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            log.error("Error while signing policy", e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * Response of the signedinfo step: the chosen signature time, the certificate's GOST
     * parameters and base64 signed-info per policy part.
     */
    static class SignInfoExt {
        private Date signatureTime;
        private Gost gost;
        private Map<PolicyPart, String> signedInfo;

        public SignInfoExt() {
            // Starts with an empty map so putSignInfo can add parts without a null check.
            this.signedInfo = new HashMap<>();
        }

        public Gost getGost() {
            return gost;
        }

        public void setGost(Gost gost) {
            this.gost = gost;
        }

        public Date getSignatureTime() {
            return signatureTime;
        }

        public void setSignatureTime(Date signatureTime) {
            this.signatureTime = signatureTime;
        }

        public Map<PolicyPart, String> getSignedInfo() {
            return signedInfo;
        }

        public void setSignedInfo(Map<PolicyPart, String> signedInfo) {
            this.signedInfo = signedInfo;
        }

        public void putSignInfo(PolicyPart policyPart, String signInfo) {
            this.signedInfo.put(policyPart, signInfo);
        }
    }

    /**
     * Second step of signing: each map entry becomes a SignatureValue named by the part's string
     * form, together with the normalized fingerprint and the client-supplied time. A verification
     * result that is not a success is still returned as the body, but with status 500; exceptions
     * give 500 with their message.
     */
    @PostMapping("/{uid}/sign")
    public ResponseEntity signPolicy(@PathVariable("uid") UUID uid, @RequestBody SignatureRequest signatureRequest) {
        try {
            log.debug("signPolicy");
            // The signature map is a HashMap, so the order of the SignatureValue list is not fixed
            // and depends on the map.
            SignatureVerificationResult success = insurancePolicyManager.signPolicy(uid, signatureRequest.getFingerprint().replace(":", "").toLowerCase(), signatureRequest.getSignature().entrySet().stream().map((entry) -> new SignatureValue(entry.getKey().toString(), entry.getValue())).collect(Collectors.toList()), signatureRequest.getSignatureTime());
            if (success.isSuccess()) {
                return ResponseEntity.ok().body(success);
            } else {
                return ResponseEntity.status(500).body(success);
            }
        } catch (Exception e) {
            log.error("Error while signing policy", e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * Request body of the sign step. Signatures arrive as hex, optionally colon-separated, and are
     * stored as base64, so getSignature returns base64 and not the text the client sent.
     */
    static class SignatureRequest {
        private Date signatureTime;
        private String fingerprint;
        private Map<PolicyPart, String> signature;

        public SignatureRequest() {
            // A request without a signature field leaves this empty map in place, so the sign step
            // then gets an empty list.
            this.signature = new HashMap<>();
        }

        public Date getSignatureTime() {
            return signatureTime;
        }

        public void setSignatureTime(Date signatureTime) {
            this.signatureTime = signatureTime;
        }

        public Map<PolicyPart, String> getSignature() {
            return signature;
        }

        public void setSignature(Map<PolicyPart, String> signature) {
            // Jackson calls this setter during binding, so conversion happens at deserialization:
            // "0A:FF" becomes bytes 0x0A 0xFF and then "Cv8=". Hex of odd length or with non-hex
            // characters makes parseHexBinary throw, and the request body fails to bind.
            this.signature = signature.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> Base64.getEncoder().encodeToString(DatatypeConverter.parseHexBinary(entry.getValue().replaceAll(":", "")))));
        }

        public void putSignature(PolicyPart policyPart, String signature) {
            // Same hex-to-base64 conversion as setSignature, applied to one part and overwriting
            // any earlier value for that part.
            this.signature.put(policyPart, java.util.Base64.getEncoder().encodeToString(DatatypeConverter.parseHexBinary(signature.replaceAll(":", ""))));
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
        }
    }
}
