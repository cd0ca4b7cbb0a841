/*
 * Prepares and applies signatures on the xlsx document of a distinct policy. Both public methods
 * look up the policy's channel in the local repository, fetch the xlsx bytes through
 * InsuranceService and open them as an in-memory OPC package. They then stamp the package with the
 * certificate info of both the transport and the insurance side, and pick one side's info from the
 * current organization's type. getSignedInfo returns the data a client must sign. signPolicy
 * applies the client's signature and stores it along with Base64 of the signed info, which it
 * rebuilds by calling getSignedInfo with the same fingerprint and time. Any exception raised
 * inside either method reaches the caller as a SignatureException.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.DocumentType;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.SignableDoc;
import ru.mivitix.flex.core.signature.CertificateInfo;
import ru.mivitix.flex.core.signature.SignatureException;
import ru.mivitix.flex.core.signature.SignatureManager;
import ru.mivitix.flex.core.signature.SignatureStampManager;

@Service
public class DistinctPolicyManager {
    private static final Log log = LogFactory.getLog(DistinctPolicyManager.class);
    /**
     * Supplies the policy document and data, and receives the finished signature in signPolicy.
     */
    private final InsuranceService insuranceService;
    private final SignatureManager signatureManager;
    private final SignatureService signatureService;
    private final SignatureStampManager signatureStampManager;
    private final OrganizationService organizationService;
    private final DistinctPolicyRepository distinctPolicyRepository;
    private final ChannelRepository channelRepository;

    public DistinctPolicyManager(InsuranceService insuranceService,
        SignatureManager signatureManager,
        SignatureService signatureService,
        SignatureStampManager signatureStampManager,
        OrganizationService organizationService,
        DistinctPolicyRepository distinctPolicyRepository,
        ChannelRepository channelRepository) {
        this.insuranceService = insuranceService;
        this.signatureManager = signatureManager;
        this.signatureService = signatureService;
        this.signatureStampManager = signatureStampManager;
        this.organizationService = organizationService;
        this.distinctPolicyRepository = distinctPolicyRepository;
        this.channelRepository = channelRepository;
    }

    /**
     * Builds the signed info for the current organization from the stamped document, the
     * organization's own certificate chosen by fingerprint, and signatureTime. signPolicy passes
     * the same signatureTime to this method and to signDocument, so both work from one moment.
     */
    public String getSignedInfo(UUID invoiceUid, InsuranceType insuranceType, String certFingerprint, Date signatureTime) throws SignatureException {
        try {
            DistinctPolicy.DistinctPolicyPK pk = new DistinctPolicy.DistinctPolicyPK(invoiceUid, insuranceType);
            // getOne returns a lazy reference, so a missing policy only fails when getChannelName
            // touches it, and the catch below wraps that failure.
            DistinctPolicy distinctPolicy = distinctPolicyRepository.getOne(pk);
            String channelName = distinctPolicy.getChannelName();
            // The channel holds the MSP ids of the two parties, which are used to fetch their
            // certificate info.
            Channel channel = channelRepository.getOne(channelName);

            log.debug("signatureTime: " + signatureTime);

            byte[] doc = insuranceService.getDistinctPolicyXlsx(channelName, invoiceUid, insuranceType);
            log.debug("doc: " + doc);

            OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(doc));
            log.debug("opcPackage: " + opcPackage);

            DistinctPolicy dp = insuranceService.getDistinctPolicy(channelName, invoiceUid, insuranceType);
            log.debug("distinctPolicy: " + dp);

            // Both parties' info is needed even though only one side signs: addStamps marks the
            // document with both, and the switch below hands one of them to the signer.
            CertificateInfo transport = signatureService.getCertificateInfo(channel.getTransportMsp(), SignableDoc.distinctPolicy);
            CertificateInfo insurance = signatureService.getCertificateInfo(channel.getInsuranceMsp(), SignableDoc.distinctPolicy);

            // Наложим отметку на документ
            opcPackage = signatureStampManager.addStamps(opcPackage, DocumentType.xlsx, transport, insurance);

            log.debug("certFingerprint: " + certFingerprint);
            // Callers pass the fingerprint already stripped of colons and lowercased, and it is
            // matched within this organization's own MSP.
            String cert = signatureService.getCertificate(organizationService.getOrganization().getMsp(), certFingerprint);

            // An insurance organization signs with the insurance info and a transport organization
            // with the transport info. Any other type throws, and the catch turns that into a
            // SignatureException.
            switch (organizationService.getOrganization().getType()) {
                case INSURANCE:
                    return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, insurance);
                case TRANSPORT:
                    return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, transport);
                default:
                    throw new Exception("Invalid org: " + organizationService.getOrganization());
            }

        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    /**
     * xlsxSignature is the Base64 signature value built by the mutation resolver. The document has
     * to be stamped the same way as in getSignedInfo before signDocument runs, so the signature
     * covers the same stamped content that the client signed.
     */
    public void signPolicy(UUID invoiceUid, InsuranceType insuranceType, String certFingerprint, String xlsxSignature, Date signatureTime) throws SignatureException {
        log.debug("signPolicy");

        try {
            DistinctPolicy.DistinctPolicyPK pk = new DistinctPolicy.DistinctPolicyPK(invoiceUid, insuranceType);
            DistinctPolicy distinctPolicy = distinctPolicyRepository.getOne(pk);
            String channelName = distinctPolicy.getChannelName();
            Channel channel = channelRepository.getOne(channelName);

            log.debug("certFingerprint: " + certFingerprint);
            // The certificate of the signer, resolved within the current organization's MSP by the
            // normalized fingerprint.
            String commonCert = signatureService.getCertificate(organizationService.getOrganization().getMsp(), certFingerprint);

            insuranceService.getDistinctPolicy(channelName, invoiceUid, insuranceType);

            // Получаем оба сертификата
            CertificateInfo transport = signatureService.getCertificateInfo(channel.getTransportMsp(), SignableDoc.distinctPolicy);
            CertificateInfo insurance = signatureService.getCertificateInfo(channel.getInsuranceMsp(), SignableDoc.distinctPolicy);

            byte[] docx = insuranceService.getDistinctPolicyXlsx(channelName, invoiceUid, insuranceType);
            OPCPackage docPackage = OPCPackage.open(new ByteArrayInputStream(docx));

            // Наложим отметку на документ
            docPackage = signatureStampManager.addStamps(docPackage, DocumentType.xlsx, transport, insurance);
            OPCPackage signedDocx;
            switch (organizationService.getOrganization().getType()) {
                case INSURANCE:
                    signedDocx = signatureManager.signDocument(docPackage, commonCert, signatureTime, xlsxSignature, insurance);
                    break;
                case TRANSPORT:
                    signedDocx = signatureManager.signDocument(docPackage, commonCert, signatureTime, xlsxSignature, transport);
                    break;
                default:
                    throw new Exception("Invalid org: " + organizationService.getOrganization());
            }
            ByteArrayOutputStream docxOs = new ByteArrayOutputStream();
            signedDocx.save(docxOs);

            // Stores the time, fingerprint, raw signature and Base64 signed info. The signed info
            // comes from a fresh getSignedInfo call with the same arguments. If that call fails,
            // its SignatureException is caught below and wrapped again.
            insuranceService.putDistinctPolicySignature(
                channelName,
                invoiceUid,
                insuranceType,
                signatureTime,
                certFingerprint,
                Base64.getEncoder().encodeToString(getSignedInfo(invoiceUid, insuranceType, certFingerprint, signatureTime).getBytes()),
                xlsxSignature);
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }
}
