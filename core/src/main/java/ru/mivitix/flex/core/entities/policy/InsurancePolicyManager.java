/*
 * Builds the data a client signs for an insurance policy and records the signatures it sends back.
 * getSignedInfo loads the policy and its channel and checks the caller's certificate fingerprint
 * against the one stored for its side. It then fetches the policy's docx or xlsx through
 * insuranceService and, while the policy is unsigned, stamps both parties' certificate info into
 * it. Finally it asks signatureManager for the signed info. signPolicy runs the same checks,
 * rebuilds the signed info for each received policy or bordereau value through getSignedInfo, and
 * submits them through putPolicySignature. Any failure in either method is rethrown as
 * SignatureException.
 */
package ru.mivitix.flex.core.entities.policy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.DocumentType;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.signature.CertificateInfo;
import ru.mivitix.flex.core.signature.FileSignature;
import ru.mivitix.flex.core.signature.SignatureException;
import ru.mivitix.flex.core.signature.SignatureManager;
import ru.mivitix.flex.core.signature.SignatureStampManager;
import ru.mivitix.flex.core.signature.SignatureValue;
import ru.mivitix.flex.core.signature.SignedFile;

/**
 * Spring service whose collaborators all come in through the constructor; the manager keeps no
 * state of its own between calls.
 */
@Service
public class InsurancePolicyManager {
    private static final Log log = LogFactory.getLog(InsurancePolicyManager.class);
    private final InsuranceService insuranceService;
    private final SignatureManager signatureManager;
    private final SignatureService signatureService;
    private final SignatureStampManager signatureStampManager;
    private final OrganizationService organizationService;
    private final InsurancePolicyRepository insurancePolicyRepository;
    private final ChannelRepository channelRepository;

    public InsurancePolicyManager(InsuranceService insuranceService, SignatureManager signatureManager, SignatureService signatureService, SignatureStampManager signatureStampManager, OrganizationService organizationService, InsurancePolicyRepository insurancePolicyRepository, ChannelRepository channelRepository) {
        this.insuranceService = insuranceService;
        this.signatureManager = signatureManager;
        this.signatureService = signatureService;
        this.signatureStampManager = signatureStampManager;
        this.organizationService = organizationService;
        this.insurancePolicyRepository = insurancePolicyRepository;
        this.channelRepository = channelRepository;
    }

    /**
     * Passes the params object both as the query criteria and as the source of its own page
     * request, so paging and filtering come from the same input.
     */
    public Page<InsurancePolicy> find(FindJsonParams<InsurancePolicy> params) {
        log.debug("finding insurance policies with params: " + params);
        return this.insurancePolicyRepository.findAll(params, params.getPageRequest());
    }
    
    /**
     * Returns the string the caller's certificate must sign for one document of the policy. The
     * same arguments must be used later by signPolicy, which calls this method again to rebuild
     * the signed info with the same fingerprint and signatureTime. Any exception, including the
     * fingerprint checks below, is wrapped as SignatureException.
     */
    public String getSignedInfo(
            UUID policyUid,
            String certFingerprint,
            Date signatureTime,
            DocumentType documentType,
            OrganizationType organizationType) throws SignatureException {
        try{
            byte[] doc;
            log.debug("GET_SIGNED_INFO");
            InsurancePolicy policy = insurancePolicyRepository.getOne(policyUid);
            // The fingerprint check applies only once either side has signed. The stored
            // fingerprint of the caller's side, chosen by organizationType, must then equal
            // certFingerprint exactly; if none is stored the check passes. For example, a
            // TRANSPORT caller with stored "ab12" sending "cd34" after the insurer signed gets
            // "Invalid fingerprint". Because equals is case-sensitive, the resolvers strip colons
            // and lowercase before calling.
            if(policy.getTransportPolicySignature().getHasSignature() || policy.getInsurancePolicySignature().getHasSignature())
                if((organizationType == OrganizationType.TRANSPORT && policy.getTransportPolicySignature() != null && policy.getTransportPolicySignature().getCertFingerprint() != null && !policy.getTransportPolicySignature().getCertFingerprint().equals(certFingerprint)) ||
                   (organizationType == OrganizationType.INSURANCE && policy.getInsurancePolicySignature() != null && policy.getInsurancePolicySignature().getCertFingerprint() != null && !policy.getInsurancePolicySignature().getCertFingerprint().equals(certFingerprint)))
                    throw new Exception("Invalid fingerprint");
            // The channel's name routes every insuranceService call below, and its two MSP values
            // choose where each party's certificate is looked up.
            Channel channel = channelRepository.getOne(policy.getChannelName());
            log.debug("signatureTime: " + signatureTime);
            // Only docx and xlsx produce a document; any other type ends in an exception that the
            // catch below wraps.
            switch (documentType) {
                case docx:
                    log.debug("organizationType: " + organizationType);
                    log.debug("policy.getTransportPolicySignature(): " + policy.getInsurancePolicySignature());
                    log.debug("policy.getInsurancePolicySignature().getCertFingerprint(): " + policy.getInsurancePolicySignature().getCertFingerprint());
                    log.debug("certFingerprint: " + certFingerprint);
                    // unsigned policy whose stored fingerprint differs: request the fingerprint-specific version
                    if(!policy.getTransportPolicySignature().getHasSignature() && !policy.getInsurancePolicySignature().getHasSignature() &&
                        ((organizationType == OrganizationType.TRANSPORT && policy.getTransportPolicySignature() != null && policy.getTransportPolicySignature().getCertFingerprint() != null && !policy.getTransportPolicySignature().getCertFingerprint().equals(certFingerprint)) ||
                        (organizationType == OrganizationType.INSURANCE && policy.getInsurancePolicySignature() != null && policy.getInsurancePolicySignature().getCertFingerprint() != null && !policy.getInsurancePolicySignature().getCertFingerprint().equals(certFingerprint))))
                    {
                        // The fingerprint-specific docx is requested only when neither side has
                        // signed yet and the caller's stored fingerprint exists and differs from
                        // certFingerprint; every other docx case uses the plain version.
                        doc = (insuranceService.getPolicyDocxByUID(channel.getName(), policyUid, certFingerprint));
                        log.debug("fgrprntvrsn");
                    } else {
                        doc = (insuranceService.getPolicyDocxByUID(channel.getName(), policyUid));
                        log.debug("ntfgrprntvrsn");
                    }
                    break;
                case xlsx:
                    // The bordereau xlsx has no fingerprint-specific variant.
                    doc = (insuranceService.getPolicyXlsxByUID(channel.getName(), policyUid));
                    break;
                default:
                    throw new Exception("Unknown or null document type: " + documentType);
            }
            // Logs an upper-case MD5 hex digest of the fetched bytes, so the exact document used
            // can be matched across calls in the log.
            log.debug("doc: " + DigestUtils.md5Hex(doc).toUpperCase());
            // Parses the bytes as an OPC package so that stamps and signature data can work on its
            // parts.
            OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(doc));
            // The signature state read here decides below whether stamps are still added.
            InsuranceService.InsurancePolicySignatures insurancePolicySignatures = insuranceService.getPolicySignaturesByUID(channel.getName(), policyUid);
            log.debug("msp: " + channel.getTransportMsp() + ", fingerprint: " + policy.getTransportPolicySignature().getCertFingerprint());
            CertificateInfo transport;
            // The caller's own side is looked up by certFingerprint, since its stored fingerprint
            // may be absent or differ before signing; the other side always uses the fingerprint
            // stored in the policy.
            if(organizationType == OrganizationType.TRANSPORT) {
                transport = signatureService.getCertificateInfo(channel.getTransportMsp(), certFingerprint);
            } else {
                transport = signatureService.getCertificateInfo(channel.getTransportMsp(), policy.getTransportPolicySignature().getCertFingerprint());
            }
            log.debug("transport: " + transport.toString());
            log.debug("msp: " + channel.getInsuranceMsp() + ", fingerprint: " + policy.getInsurancePolicySignature().getCertFingerprint());
            CertificateInfo insurance;
            if(organizationType == OrganizationType.INSURANCE) {
                insurance = signatureService.getCertificateInfo(channel.getInsuranceMsp(), certFingerprint);
            } else {
                insurance = signatureService.getCertificateInfo(channel.getInsuranceMsp(), policy.getInsurancePolicySignature().getCertFingerprint());
            }
            log.debug("insurance: " + insurance.toString());
            // Stamps carrying both parties' certificate info are added only while the policy
            // reports itself unsigned; after that the fetched package is used as is.
            if(!insurancePolicySignatures.isPolicySigned())
                opcPackage = signatureStampManager.addStamps(opcPackage, documentType, transport, insurance);
            // The certificate text comes from the local organization's MSP, not from either
            // channel MSP, and is chosen by certFingerprint.
            String cert = signatureService.getCertificate(organizationService.getOrganization().getMsp(), certFingerprint);
            // Pairs the package with the certificate info of the caller's side, so an insurer
            // signs with its insurance info and a carrier with its transport info.
            switch (organizationType) {
                case INSURANCE:
                    return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, insurance);
                case TRANSPORT:
                    return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, transport);
                default:
                    throw new Exception("Invalid org: " + organizationType);
            }
        } catch (Exception e){
            throw new SignatureException(e);
        }
    }

    /**
     * Records the caller's signatures for the policy docx and the bordereau xlsx. The signing side
     * comes from the local organization's type, not from a parameter. signatureTime must be the
     * same time used when the client received the signed info, because that info is regenerated
     * here and stored with each signature.
     */
    public SignatureVerificationResult signPolicy(UUID policyUid,
                                                  String certFingerprint,
                                                  List<SignatureValue> signatureValues,
                                                  Date signatureTime
    ) throws SignatureException {
        log.debug("SIGN_POLICY");
        try {
            Organization organization = organizationService.getOrganization();
            InsurancePolicy policy = insurancePolicyRepository.getOne(policyUid);
            // Repeats getSignedInfo's fingerprint check, with the side chosen by the local
            // organization type.
            if(policy.getTransportPolicySignature().getHasSignature() || policy.getInsurancePolicySignature().getHasSignature())
                if((organization.getType() == OrganizationType.TRANSPORT && policy.getTransportPolicySignature() != null && policy.getTransportPolicySignature().getCertFingerprint() != null && !policy.getTransportPolicySignature().getCertFingerprint().equals(certFingerprint)) ||
                        (organization.getType() == OrganizationType.INSURANCE && policy.getInsurancePolicySignature() != null && policy.getInsurancePolicySignature().getCertFingerprint() != null && !policy.getInsurancePolicySignature().getCertFingerprint().equals(certFingerprint)))
                    throw new Exception("Invalid fingerprint");
            Channel channel = channelRepository.getOne(policy.getChannelName());
            log.debug("certFingerprint: " + certFingerprint);
            String cert = signatureService.getCertificate(organizationService.getOrganization().getMsp(), certFingerprint);
            InsuranceService.InsurancePolicySignatures insurancePolicySignatures = insuranceService.getPolicySignaturesByUID(channel.getName(), policyUid);
            log.debug("msp: " + channel.getTransportMsp() + ", fingerprint: " + policy.getTransportPolicySignature().getCertFingerprint());
            // Unlike getSignedInfo, both certificate infos here come from the fingerprints stored
            // in the policy, whichever side is signing.
            CertificateInfo transport = signatureService.getCertificateInfo(channel.getTransportMsp(), policy.getTransportPolicySignature().getCertFingerprint());
            log.debug("transport: " + transport.toString());
            log.debug("msp: " + channel.getInsuranceMsp() + ", fingerprint: " + policy.getInsurancePolicySignature().getCertFingerprint());
            CertificateInfo insurance = signatureService.getCertificateInfo(channel.getInsuranceMsp(), policy.getInsurancePolicySignature().getCertFingerprint());
            log.debug("insurance: " + insurance.toString());
            // Holds at most one entry per part; a part with no received value gets no entry.
            Map<PolicyPart, SignedFile> signatures = new HashMap<PolicyPart, SignedFile>();
            // Takes the first value whose type equals "policy"; later values of the same type are
            // ignored.
            Optional<String> policySignature = signatureValues.stream()
                    .filter(signatureValue -> PolicyPart.policy.toString().equals(signatureValue.getType())).map(SignatureValue::getValue).findFirst();
            // The stored FileSignature pairs the client's signature value with the Base64 of the
            // docx signed info, rebuilt through getSignedInfo with the same fingerprint and time,
            // plus the signer's MSP.
            if(policySignature.isPresent())
                signatures.put(PolicyPart.policy, new SignedFile(new FileSignature(
                        Base64.getEncoder().encodeToString(getSignedInfo(policyUid, certFingerprint, signatureTime, DocumentType.docx, organization.getType()).getBytes()),
                        signatureTime,
                        certFingerprint,
                        policySignature.get(),
                        organization.getMsp()
                )));
            // The bordereau value is picked in the same way: the first value of type "bordereau".
            Optional<String> bordereauSignature = signatureValues.stream()
                    .filter(signatureValue -> PolicyPart.bordereau.toString().equals(signatureValue.getType())).map(SignatureValue::getValue).findFirst();
            if(bordereauSignature.isPresent()){
                // The xlsx is stamped under the same unsigned-policy rule as in getSignedInfo,
                // then signed with the received value and the certificate info of the local side.
                byte[] xlsx = insuranceService.getPolicyXlsxByUID(channel.getName(), policyUid);
                OPCPackage xlsPackage = OPCPackage.open(new ByteArrayInputStream(xlsx));
                if(!insurancePolicySignatures.isPolicySigned())
                    xlsPackage = signatureStampManager.addStamps(xlsPackage, DocumentType.xlsx, transport, insurance);
                OPCPackage signedXlsx;
                switch (organization.getType()) {
                    case INSURANCE:
                        signedXlsx = signatureManager.signDocument(xlsPackage, cert, signatureTime, bordereauSignature.get(), insurance);
                        break;
                    case TRANSPORT:
                        signedXlsx = signatureManager.signDocument(xlsPackage, cert, signatureTime, bordereauSignature.get(), transport);
                        break;
                    default:
                        throw new Exception("Invalid org: " + organization);
                }
                ByteArrayOutputStream xlsxOs = new ByteArrayOutputStream();
                signedXlsx.save(xlsxOs);
                // The bordereau entry mirrors the policy entry but carries the xlsx signed info
                // from getSignedInfo.
                signatures.put(PolicyPart.bordereau, new SignedFile(new FileSignature(
                        Base64.getEncoder().encodeToString(getSignedInfo(policyUid, certFingerprint, signatureTime, DocumentType.xlsx, organization.getType()).getBytes()),
                        signatureTime,
                        certFingerprint,
                        bordereauSignature.get(),
                        organization.getMsp()
                )));
            }
            // Submits whatever entries were collected, possibly none if no value matched either
            // part, and returns the verification result from insuranceService.
            return insuranceService.putPolicySignature(channel.getName(), policyUid, signatures);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }
}
