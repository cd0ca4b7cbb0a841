/*
 * Exposes REST endpoints under /api/distinct-policy for one policy, addressed by invoice UID and
 * insurance type. The GET endpoint returns the policy spreadsheet fetched through
 * InsuranceService. The stamped endpoint opens an uploaded or fetched XLSX, adds transport and
 * insurance stamps from the channel's certificates, and returns the result. Signing takes two
 * calls: signedinfo builds the data to sign with a server-chosen time, and sign then accepts the
 * client's fingerprint, signature and signature time. Both calls strip colons from fingerprints
 * and lowercase them before passing them to DistinctPolicyManager.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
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
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.DocumentType;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.SignableDoc;
import ru.mivitix.flex.core.signature.CertificateInfo;
import ru.mivitix.flex.core.signature.Gost;
import ru.mivitix.flex.core.signature.SignatureStampManager;

/**
 * Accepts cross-origin requests from any origin on every endpoint of this controller.
 */
@CrossOrigin(origins = "*")
@RestController
@RequestMapping(path = "/api/distinct-policy")
public class DistinctPolicyController {
    private final static Log log = LogFactory.getLog(DistinctPolicyController.class);

    private final DistinctPolicyRepository distinctPolicyRepository;
    private final DistinctPolicyManager distinctPolicyManager;
    private final SignatureStampManager signatureStampManager;
    private final SignatureService signatureService;
    private final OrganizationService organizationService;
    private final InsuranceService insuranceService;
    private final ChannelRepository channelRepository;

    public DistinctPolicyController(DistinctPolicyRepository distinctPolicyRepository, DistinctPolicyManager distinctPolicyManager, SignatureStampManager signatureStampManager, SignatureService signatureService, OrganizationService organizationService, InsuranceService insuranceService, ChannelRepository channelRepository) {
        this.distinctPolicyRepository = distinctPolicyRepository;
        this.distinctPolicyManager = distinctPolicyManager;
        this.signatureStampManager = signatureStampManager;
        this.signatureService = signatureService;
        this.organizationService = organizationService;
        this.insuranceService = insuranceService;
        this.channelRepository = channelRepository;
    }

    @GetMapping("/{uid}/{insuranceType}")
    public ResponseEntity getDistinctPolicy(@PathVariable("uid") UUID uid, @PathVariable("insuranceType") InsuranceType insuranceType){
        // A missing policy yields 404 with a plain-text message. Otherwise the policy's channel
        // name selects where the spreadsheet is fetched from.
        DistinctPolicy policy = distinctPolicyRepository.findById(new DistinctPolicy.DistinctPolicyPK(uid, insuranceType)).orElse(null);
        if (policy == null) {
            return ResponseEntity.status(404).body(String.format("No policy with UID %s", uid.toString()));
        }
        byte[] xlsx = insuranceService.getDistinctPolicyXlsx(policy.getChannelName(), uid, insuranceType);
        HttpHeaders httpHeaders = new HttpHeaders();

        // URLEncoder turns spaces into plus signs, and the next line turns them back. For example,
        // invoice "A 1" becomes "A+1.xlsx" and then "A 1.xlsx". A literal plus sign is encoded as
        // %2B and is left alone, and a null invoice number gives "null.xlsx".
        String URLEncodedFileName = URLEncoder.encode(policy.getInvoiceNumber() + ".xlsx", StandardCharsets.UTF_8);

        String ResultFileName = URLEncodedFileName.replace('+', ' ');
        httpHeaders.add("Content-Disposition","attachment; filename=" + ResultFileName);
        httpHeaders.add("Content-Transfer-Encoding","binary");
        return ResponseEntity.ok().headers(httpHeaders).contentType(
                MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")).body(xlsx);

    }

    @PostMapping("/{uid}/{insuranceType}/stamped")
    public ResponseEntity getStamped(@PathVariable("uid") UUID uid, @PathVariable("insuranceType") InsuranceType insuranceType,
                                     @RequestParam(value = "file", required = false) MultipartFile file) {
        try {
            // getOne returns a lazy reference, so a missing policy only fails when getChannelName
            // is read. That failure lands in the catch below as a 500, not a 404.
            DistinctPolicy entity =  distinctPolicyRepository.getOne(new DistinctPolicy.DistinctPolicyPK(uid, insuranceType));
            String channelName = entity.getChannelName();
            Channel channel = channelRepository.getOne(channelName);
            final MediaType mediaType = MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            byte[] doc;
            // An uploaded file, when present, is stamped in place of the spreadsheet fetched for
            // the channel.
            if (file != null)
                doc = file.getBytes();
            else
                doc = insuranceService.getDistinctPolicyXlsx(channelName, uid, insuranceType);
            OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(doc));
            // Both certificates come from the channel's transport and insurance MSPs, whatever
            // organization is running this node.
            CertificateInfo transport =  signatureService.getCertificateInfo(channel.getTransportMsp(), SignableDoc.distinctPolicy);
            CertificateInfo insurance =  signatureService.getCertificateInfo(channel.getInsuranceMsp(), SignableDoc.distinctPolicy);

            // The returned package is reassigned and saved below, so stamping may hand back a
            // different package than the one passed in.
            opcPackage = signatureStampManager.addStamps(opcPackage,
                    DocumentType.xlsx,
                    transport,
                    insurance);
            ByteArrayOutputStream docba = new ByteArrayOutputStream();
            // Writes the stamped package into memory so it can be returned as the response body.
            opcPackage.save(docba);

            HttpHeaders httpHeaders = new HttpHeaders();

            // Unlike the plain download, this file is named after the policy UID rather than the
            // invoice number.
            String URLEncodedFileName = URLEncoder.encode(uid + ".xlsx", StandardCharsets.UTF_8);

            String ResultFileName = URLEncodedFileName.replace('+', ' ');
            httpHeaders.add("Content-Disposition","attachment; filename=" + ResultFileName);
            httpHeaders.add("Content-Transfer-Encoding","binary");
            return ResponseEntity.ok().headers(httpHeaders).contentType(mediaType).body(docba.toByteArray());
        } catch (Exception e){
            log.error(String.format("Failed to get stamped doc for policy %s", uid), e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    @GetMapping("/{uid}/{insuranceType}/signedinfo")
    public ResponseEntity getSignInfo(@PathVariable("uid") UUID uid, @PathVariable("insuranceType") InsuranceType insuranceType,
                                      @RequestParam("fingerprint") String fingerprint){
        try {
            // The signature time is chosen here. It is passed into getSignedInfo and also returned
            // to the client in the response.
            Date signatureTime = new Date();
            SignInfoExt result = new SignInfoExt();
            result.setSignatureTime(signatureTime);

            // GOST parameters come from this node's own organization certificate, not from the
            // channel's parties.
            result.setGost(signatureService.getCertificateInfo(organizationService.getOrganization().getMsp(), SignableDoc.distinctPolicy).getGost());

            // The fingerprint is normalized before lookup; for example, "AB:CD:EF" becomes
            // "abcdef".
            String signInfoXls = distinctPolicyManager.getSignedInfo(uid, insuranceType, fingerprint.replace(":", "").toLowerCase(), signatureTime);
            // The signed-info text is turned into bytes with the platform default charset and then
            // Base64-encoded for the JSON response.
            result.setSignedInfo(new String(Base64.getEncoder().encode(signInfoXls.getBytes())));

            return ResponseEntity.ok().body(result);
        } catch (Exception e){
            log.error("Error while signing policy", e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * Second signing step: records the client's signature over the data produced by signedinfo.
     */
    @PostMapping("/{uid}/{insuranceType}/sign")
    public ResponseEntity signPolicy(@PathVariable("uid") UUID uid,
                                     @PathVariable("insuranceType") InsuranceType insuranceType,
                                     @RequestBody SignatureRequest signatureRequest){
        try {
            log.debug("signPolicy");
            // Applies the same fingerprint normalization as signedinfo, so both steps see one
            // form. The signature is already Base64 by the time it reaches this call, converted
            // during binding.
            distinctPolicyManager.signPolicy(uid, insuranceType, signatureRequest.getFingerprint().replace(":", "").toLowerCase(), signatureRequest.getSignature(), signatureRequest.getSignatureTime());
            // Success returns 200 with an empty body, and any failure becomes 500 with the
            // exception message.
            return ResponseEntity.ok().body(null);
        } catch (Exception e){
            log.error("Error while signing policy", e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * JSON body for the sign endpoint. Jackson builds it through the no-arg constructor and the
     * setters, so the hex conversion in setSignature runs during request binding.
     */
    static class SignatureRequest {
        private Date signatureTime;
        private String fingerprint;
        private String signature;

        public SignatureRequest() {}

        public Date getSignatureTime() {
            return signatureTime;
        }

        public void setSignatureTime(Date signatureTime) {
            this.signatureTime = signatureTime;
        }

        public String getSignature() {
            return signature;
        }

        // Incoming signature is hex (optionally colon-separated); it is kept as Base64
        public void setSignature(String signature) {
            // Example: "0a:ff" becomes the bytes 0x0A 0xFF and is stored as "Cv8=". A null value
            // throws NullPointerException, and odd-length or non-hex text makes parseHexBinary
            // throw IllegalArgumentException, so binding fails.
            this.signature = Base64.getEncoder().encodeToString(DatatypeConverter.parseHexBinary(signature.replaceAll(":", "")));
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public void setFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
        }

    }

    /**
     * Response body of signedinfo: the chosen signature time, the local certificate's GOST
     * parameters, and the Base64-encoded signed info.
     */
    static class SignInfoExt {
        private Date signatureTime;
        private Gost gost;
        private String signedInfo;

        public SignInfoExt() {}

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

        public String getSignedInfo() {
            return signedInfo;
        }

        public void setSignedInfo(String signedInfo) {
            this.signedInfo = signedInfo;
        }
    }
}
