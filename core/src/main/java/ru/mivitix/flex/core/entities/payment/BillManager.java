/*
 * Reads bills from BillRepository and signs bill documents. signBill loads the bill through
 * BillService and builds one FileSignature for each submitted value. Each signature's signed info
 * comes from getSignedInfo, and the whole map then goes to BillService.putBillSignature.
 * getSignedInfo opens the stored document as an OOXML package, stamps it with party certificate
 * info and asks SignatureManager for the signed-info string. Any failure in either path surfaces
 * as a SignatureException.
 */
package ru.mivitix.flex.core.entities.payment;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.DocumentType;
import ru.mivitix.flex.core.enums.SignableDoc;
import ru.mivitix.flex.core.signature.CertificateInfo;
import ru.mivitix.flex.core.signature.FileSignature;
import ru.mivitix.flex.core.signature.SignatureException;
import ru.mivitix.flex.core.signature.SignatureManager;
import ru.mivitix.flex.core.signature.SignatureStampManager;
import ru.mivitix.flex.core.signature.SignatureValue;
import ru.mivitix.flex.core.signature.SignedFile;

@Service
public class BillManager {
    private static final Log log = LogFactory.getLog(BillManager.class);

    private final BillRepository billRepository;
    private final SignatureService signatureService;
    private final BillService billService;
    private final OrganizationService organizationService;
    private final SignatureStampManager signatureStampManager;
    private final SignatureManager signatureManager;

    public BillManager(BillRepository billRepository, SignatureService signatureService, BillService billService, OrganizationService organizationService, SignatureStampManager signatureStampManager, SignatureManager signatureManager) {
        this.billRepository = billRepository;
        this.signatureService = signatureService;
        this.billService = billService;
        this.organizationService = organizationService;
        this.signatureStampManager = signatureStampManager;
        this.signatureManager = signatureManager;
    }

    /**
     * Loads every bill in one call, with no paging.
     */
    public List<Bill> getAllBills() {
        log.debug("getAllBills");

        return this.billRepository.findAll();
    }

    /**
     * Null when no bill has this id.
     */
    public Bill getBill(UUID uid) {
        log.debug("getBill");
        log.debug("uid: " + uid);

        return this.billRepository.findById(uid).orElse(null);
    }

    /**
     * Both the filter and the page request come from params.
     */
    public Page<Bill> find(FindJsonParams params) {
        log.debug("find");
        log.debug("params: " + params);

        return this.billRepository.findAll(params, params.getPageRequest());
    }

    /**
     * Each SignatureValue type must exactly match a BillDocType name; otherwise valueOf throws and
     * the error is wrapped. If a type is repeated, the later value replaces the earlier one in the
     * map. Signed info is rebuilt for every document, and the string's default-charset bytes are
     * Base64-encoded into the FileSignature.
     */
    public void signBill(UUID uid, String certFingerprint, List<SignatureValue> signatureValues, Date signatureTime) throws SignatureException {
        log.debug("signBill");
        try {
            log.debug("certFingerprint: " + certFingerprint);

            final Bill bill = billService.getBill(uid);
            // Thrown as a plain Exception so the catch below turns it into a SignatureException,
            // like every other failure here.
            if (bill == null) throw new Exception(String.format("Bill %s wasn't found", uid));
            final Map<BillDocType, SignedFile> signatures = new HashMap<>();
            for (SignatureValue signatureValue : signatureValues) {
                BillDocType docType = BillDocType.valueOf(signatureValue.getType());
                signatures.put(docType, new SignedFile(
                        new FileSignature(Base64.getEncoder().encodeToString(
                                this.getSignedInfo(uid, docType, certFingerprint, signatureTime).getBytes()),
                                signatureTime, certFingerprint, signatureValue.getValue(),
                                organizationService.getOrganization().getMsp())));
            }
            // Called only after every signature is built, so a failure on any value stores none of
            // them. An empty list passes an empty map.
            billService.putBillSignature(uid, signatures);
        } catch (Exception ex) {
            throw new SignatureException(ex);
        }
    }

    public String getSignedInfo(UUID uid, BillDocType docType, String certFingerprint, Date signatureTime) throws SignatureException {
        try {
            log.debug("signatureTime: " + signatureTime);

            // Bytes that do not form an OOXML package make OPCPackage.open throw, and that error
            // is wrapped below.
            final byte[] doc = billService.getBillFile(uid, docType);
            OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(doc));
            log.debug("opcPackage: " + opcPackage);

            final Bill bill = billRepository.findById(uid).orElse(null);
            if (bill == null) throw new Exception(String.format("Bill %s wasn't found", uid));
            log.debug("bill: " + bill);

            final String payerMsp = bill.getPayerMSP();
            final String recipientMsp = bill.getRecipientMSP();
            // Certificate info for both parties is looked up for SignableDoc.bill, even when an
            // act or report act is being signed.
            final CertificateInfo payer = signatureService.getCertificateInfo(payerMsp, SignableDoc.bill);
            final CertificateInfo recipient = signatureService.getCertificateInfo(recipientMsp, SignableDoc.bill);

            // A bill gets only the recipient stamp and a certificate looked up under the recipient
            // MSP. Acts and report acts get both stamps and a certificate looked up under the
            // organization's own MSP, with the signer role chosen by matching that MSP. Example:
            // an own MSP equal to recipientMsp but not payerMsp yields the recipient's info.
            switch (docType) {
                case bill:
                    opcPackage = signatureStampManager.addStamps(opcPackage, DocumentType.docx, recipient);
                    log.debug("certFingerprint: " + certFingerprint);
                    String cert = signatureService.getCertificate(recipientMsp, certFingerprint);
                    return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, recipient);
                case act:
                case reportact:
                    opcPackage = signatureStampManager.addStamps(opcPackage, DocumentType.docx, payer, recipient);
                    log.debug("certFingerprint: " + certFingerprint);
                    cert = signatureService.getCertificate(organizationService.getOrganization().getMsp(), certFingerprint);
                    // The payer is checked first, so an organization that is both payer and
                    // recipient signs as payer. A null payer MSP throws NullPointerException,
                    // which is wrapped.
                    if (payerMsp.equals(organizationService.getOrganization().getMsp()))
                        return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, payer);
                    else if (recipientMsp.equals(organizationService.getOrganization().getMsp()))
                        return signatureManager.generateSignedInfo(opcPackage, cert, signatureTime, recipient);
                    else
                        throw new Exception("Neither payer nor recipient");
                // salesinvoice reaches this branch, so it cannot be signed through this method.
                default:
                    throw new IllegalArgumentException("Bad doc type: " + docType);
            }

        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }
}
