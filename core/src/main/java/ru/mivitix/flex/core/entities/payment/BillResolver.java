/*
 * Resolves computed fields of a Bill for GraphQL: the data a client needs to sign the bill's
 * documents, and the insurance type held in its extra data. BillManager prepares the content of
 * each document type. That content is Base64-encoded and returned together with a signature time
 * and the GOST flag from this organization's certificate for bills.
 */
package ru.mivitix.flex.core.entities.payment;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRepository;
import ru.mivitix.flex.core.enums.SignableDoc;
import ru.mivitix.flex.core.signature.SignInfo;
import ru.mivitix.flex.core.signature.SignedData;

@Component
public class BillResolver implements GraphQLResolver<Bill> {
    private final static Log log = LogFactory.getLog(BillResolver.class);
    private final SignatureService signatureService;
    private final OrganizationService organizationService;
    private final BillManager billManager;
    private final InsurancePolicyRepository insurancePolicyRepository;
    private final JdbcTemplate jdbcTemplate;

    public BillResolver(SignatureService signatureService, OrganizationService organizationService, BillManager billManager, InsurancePolicyRepository insurancePolicyRepository, JdbcTemplate jdbcTemplate) {
        this.signatureService = signatureService;
        this.organizationService = organizationService;
        this.billManager = billManager;
        this.insurancePolicyRepository = insurancePolicyRepository;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * One timestamp is taken up front and used both for the returned signatureTime and for every
     * getSignedInfo call. The time reported to the client therefore matches the time used to
     * prepare each document.
     */
    public SignInfo getSignInfo(Bill bill, String doc, String fingerprint) {
        log.debug(String.format("getSignInfo(bill: %s, doc: %s, fingerprint: %s)",
                bill.getId(), doc, fingerprint));
        try {
            Date signatureTime = new Date();
            SignInfo result = new SignInfo();
            result.setSignatureTime(
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(signatureTime));
            // If the organization or certificate lookup throws, the outer catch turns the whole
            // result into null.
            result.setGost(signatureService.getCertificateInfo(organizationService.getOrganization().getMsp(), SignableDoc.bill).getGost().toString());

            // With an explicit doc, only that type is prepared. A failure there, including a name
            // that BillDocType.valueOf rejects, is still returned to the client as a SignedData
            // holding the error message.
            if (doc != null && !doc.isEmpty()) {
                try {
                    String billDocx = billManager.getSignedInfo(bill.getId(),
                            BillDocType.valueOf(doc),
                            fingerprint.replace(":", "").toLowerCase(),
                            signatureTime);
                    result.addSignedData(new SignedData(
                            doc,
                            new String(Base64.getEncoder().encode(billDocx.getBytes()))));
                } catch (Exception e) {
                    log.error("Cannot get signed data", e);
                    result.addSignedData(new SignedData(e.getMessage()));
                }
            } else {
                // Without a doc, act and reportact are always prepared, and the bill document only
                // when this organization is the bill's recipient. A type that fails is logged and
                // left out, so the result can hold fewer entries than were attempted.
                ArrayList<BillDocType> docTypes = Lists.newArrayList(BillDocType.act, BillDocType.reportact);
                if(bill.getRecipientMSP().equals(organizationService.getOrganization().getMsp())) docTypes.add(BillDocType.bill);
                for (BillDocType docType : docTypes) {
                    try {
                        String billDocx = billManager.getSignedInfo(bill.getId(),
                                docType,
                                fingerprint.replace(":", "").toLowerCase(),
                                signatureTime);
                        result.addSignedData(new SignedData(
                                docType.toString(),
                                new String(Base64.getEncoder().encode(billDocx.getBytes()))));
                    } catch (Exception e) {
                        log.error("Cannot get signed data", e);
                    }
                }

            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null when the bill or its extra data is missing. Otherwise it returns the
     * insuranceType entry, which must be a String or the cast throws.
     */
    public String getInsuranceType(Bill bill) {
        if (bill!=null && bill.getExtraData()!=null) {
            return (String) bill.getExtraData().get("insuranceType");
        }
        return null;
    }
}
