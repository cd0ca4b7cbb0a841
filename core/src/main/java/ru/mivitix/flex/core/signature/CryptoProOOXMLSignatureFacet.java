/*
 * Replaces POI's SignatureInfoV1 step in the OOXML signature. It builds the Office details element
 * from the certificate info and the signature configuration, imports it into the signature
 * document and wraps it in a ds:Object. It then adds a reference to that object, so the signed
 * info covers it. The object id and the reference URI must stay equal, or the reference points at
 * nothing.
 */
package ru.mivitix.flex.core.signature;

import com.microsoft.schemas.office.x2006.digsig.CTSignatureInfoV1;
import com.microsoft.schemas.office.x2006.digsig.SignatureInfoV1Document;

import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.poi.poifs.crypt.dsig.facets.OOXMLSignatureFacet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The OOXML facet SignatureInfoWithGost uses in place of POI's OOXMLSignatureFacet. The package
 * manifest and signature time are POI's; the Office details (SignatureInfoV1) also name the
 * signature line that SignatureStampManager drew for the signer, so Office shows the signature in
 * that line.
 */
public class CryptoProOOXMLSignatureFacet extends OOXMLSignatureFacet {
    /**
     * The id of the ds:Object; the reference added at the end points at it with a leading #.
     */
    private static final String OFFICE_OBJECT_ID = "idOfficeObject";
    /**
     * SignatureType of a signature made in a signature line; 1 would be an invisible signature.
     */
    private static final int SIGNATURE_LINE_TYPE = 2;

    /**
     * Supplies signatureUID; a null value produces details that name no signature line.
     */
    private final CertificateInfo info;

    public CryptoProOOXMLSignatureFacet(CertificateInfo info) {
        this.info = info;
    }

    /**
     * Adds the idOfficeObject with the SignatureInfoV1 details and a reference to it. SetupID is
     * the signer's signatureUID in braces, the id of its stamp's signature line; without a
     * signatureUID the details name no line.
     */
    @Override
    protected void addSignatureInfo(Document document, List<Reference> references, List<XMLObject> objects)
            throws XMLSignatureException {
        // A fresh XMLBeans document, built outside the signature DOM and imported further down.
        CTSignatureInfoV1 signatureInfo = SignatureInfoV1Document.Factory.newInstance().addNewSignatureInfoV1();
        if (info.getSignatureUID() != null) {
            signatureInfo.setSetupID("{" + info.getSignatureUID() + "}");
            signatureInfo.setSignatureType(SIGNATURE_LINE_TYPE);
        }
        if (signatureConfig.getSignatureDescription() != null) {
            signatureInfo.setSignatureComments(signatureConfig.getSignatureDescription());
        }
        // The manifest hash uses the same digest URI as the rest of the signature configuration.
        signatureInfo.setManifestHashAlgorithm(signatureConfig.getDigestMethodUri());

        // importNode deep-copies the element into the signature document, because a node from
        // another document cannot be attached directly.
        Element element = (Element) document.importNode(signatureInfo.getDomNode(), true);
        // Declares the digsig namespace on the element itself, so the imported copy stays
        // namespaced on its own.
        element.setAttributeNS(XML_NS, XMLConstants.XMLNS_ATTRIBUTE, MS_DIGSIG_NS);

        // The property targets the package signature's id and is itself identified as
        // idOfficeV1Details.
        SignatureProperty property = getSignatureFactory().newSignatureProperty(
                Collections.singletonList(new DOMStructure(element)),
                "#" + signatureConfig.getPackageSignatureId(), "idOfficeV1Details");
        SignatureProperties properties = getSignatureFactory().newSignatureProperties(
                Collections.singletonList(property), null);
        objects.add(getSignatureFactory().newXMLObject(
                Collections.singletonList(properties), OFFICE_OBJECT_ID, null, null));

        // The Type URI marks the target as a ds:Object, and the reference gives it a digest in the
        // signed info.
        references.add(newReference("#" + OFFICE_OBJECT_ID, null, XML_DIGSIG_NS + "Object", null, null));
    }
}
