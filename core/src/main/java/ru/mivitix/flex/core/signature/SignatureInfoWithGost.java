/*
 * Extends POI's OOXML SignatureInfo so that preSign builds an XML-DSig SignedInfo for GOST
 * signing. It initializes the signature config and passes the marshal listener, URI dereferencer
 * and namespace prefixes to the sign context. It swaps the OOXML facet for a CryptoPro facet built
 * from the CertificateInfo and lets every facet add references and objects. It then marshals the
 * signature, fills any digest still missing, and rewrites the SignatureMethod algorithm attribute
 * to a GOST URI chosen by the certificate's Gost value.
 */
package ru.mivitix.flex.core.signature;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcp.xml.dsig.internal.dom.DOMReference;
import org.apache.jcp.xml.dsig.internal.dom.DOMSignedInfo;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignatureMarshalListener;
import org.apache.poi.poifs.crypt.dsig.facets.OOXMLSignatureFacet;
import org.apache.poi.poifs.crypt.dsig.facets.SignatureFacet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class SignatureInfoWithGost extends SignatureInfo {
    private final Log log = LogFactory.getLog(SignatureInfoWithGost.class);

    /**
     * Must be non-null by the time preSign runs, because it feeds the CryptoPro facet and its gost
     * picks the algorithm URI.
     */
    private CertificateInfo info;

    public SignatureInfoWithGost(CertificateInfo info) {
        super();
        this.info = info;
    }

    @Override
    public DOMSignedInfo preSign(DOMSignContext xmlSignContext) throws XMLSignatureException, MarshalException {
        SignatureConfig signatureConfig = getSignatureConfig();

        try {
            // Calls the config's non-public init(false) by reflection; any failure, including a
            // missing method, surfaces as XMLSignatureException.
            Method method = signatureConfig.getClass().getDeclaredMethod("init", boolean.class);
            method.setAccessible(true);
            method.invoke(signatureConfig, false);
        } catch (Exception e) {
            throw new XMLSignatureException("Can't initialize signatureConfig");
        }
        // The context's parent must be a DOM Document that also implements EventTarget, or the
        // casts throw ClassCastException.
        final Document document = (Document) xmlSignContext.getParent();
        EventTarget eventTarget = (EventTarget) document;
        EventListener eventListener = getSignatureConfig().getSignatureMarshalListener();
        if (null != eventListener) {
            // Only a SignatureMarshalListener receives the event target, but the document
            // registers any listener.
            if (eventListener instanceof SignatureMarshalListener) {
                ((SignatureMarshalListener) eventListener).setEventTarget(eventTarget);
            }
            SignatureMarshalListener.setListener(eventTarget, eventListener, true);
        }

        URIDereferencer uriDereferencer = getSignatureConfig().getUriDereferencer();
        if (null != uriDereferencer) {
            xmlSignContext.setURIDereferencer(uriDereferencer);
        }

        for (Map.Entry<String, String> entry : getSignatureConfig().getNamespacePrefixes().entrySet()) {
            xmlSignContext.putNamespacePrefix(entry.getKey(), entry.getValue());
        }

        xmlSignContext.setDefaultNamespacePrefix("");

        XMLSignatureFactory signatureFactory = getSignatureConfig().getSignatureFactory();
        List<Reference> references = new ArrayList<>();
        List<XMLObject> objects = new ArrayList<>();

        // replace the OOXML facet with the CryptoPro one
        List<SignatureFacet> facets = new ArrayList<>();
        // Every OOXMLSignatureFacet is replaced, each by a new CryptoPro facet sharing this
        // config, and the list keeps its order so the facets run in the same sequence.
        for(SignatureFacet sf : signatureConfig.getSignatureFacets()) {
            if( sf instanceof OOXMLSignatureFacet ) {
                SignatureFacet ssf = new CryptoProOOXMLSignatureFacet(info);
                ssf.setSignatureConfig(signatureConfig);
                facets.add(ssf);
                continue;
            }
            facets.add(sf);
        }
        signatureConfig.setSignatureFacets(facets);

        // Facets run in list order and append to the shared lists, so references end up in facet
        // order.
        for (SignatureFacet signatureFacet : getSignatureConfig().getSignatureFacets()) {
            signatureFacet.preSign(document, references, objects);
        }
        // The references to "#idSignedProperties" and the like resolve only through attributes
        // registered as IDs. POI marks them from DOM mutation events, which reach only the parent
        // of an inserted subtree, never the Id inside the XAdES QualifyingProperties: register
        // every Id attribute of the facets' object content here.
        for (XMLObject object : objects) {
            for (Object content : object.getContent()) {
                if (content instanceof javax.xml.crypto.dom.DOMStructure
                        && ((javax.xml.crypto.dom.DOMStructure) content).getNode() instanceof Element) {
                    Element root = (Element) ((javax.xml.crypto.dom.DOMStructure) content).getNode();
                    NodeList descendants = root.getElementsByTagName("*");
                    // Starting at -1 checks the root itself, which getElementsByTagName does not
                    // include among its descendants.
                    for (int i = -1; i < descendants.getLength(); i++) {
                        Element element = i < 0 ? root : (Element) descendants.item(i);
                        if (element.hasAttribute("Id")) {
                            // A null namespace matches the unqualified Id attribute.
                            xmlSignContext.setIdAttributeNS(element, null, "Id");
                        }
                    }
                }
            }
        }
        SignedInfo signedInfo;

        try {
            // Null parameter specs use the algorithms' defaults, and a GeneralSecurityException
            // from the factory is rethrown wrapped.
            SignatureMethod signatureMethod = signatureFactory
                    .newSignatureMethod(getSignatureConfig().getSignatureMethodUri(), (SignatureMethodParameterSpec) null);
            CanonicalizationMethod canonicalizationMethod = signatureFactory.newCanonicalizationMethod(
                    getSignatureConfig().getCanonicalizationMethod(), (C14NMethodParameterSpec) null);
            signedInfo = signatureFactory.newSignedInfo(canonicalizationMethod, signatureMethod, references);
        } catch (GeneralSecurityException e) {
            throw new XMLSignatureException(e);
        }

        // For a package signature id of sig1 this gives sig1-signature-value.
        String signatureValueId = getSignatureConfig().getPackageSignatureId() + "-signature-value";

        // This signature gets no KeyInfo element.
        XMLSignature xmlSignature =
                signatureFactory.newXMLSignature(signedInfo, (KeyInfo) null, objects,
                        getSignatureConfig().getPackageSignatureId(), signatureValueId);
        // a failed sign is ignored; missing digests are computed below
        try{xmlSignature.sign(xmlSignContext);
        } catch (XMLSignatureException e){
        }

        // The sign attempt above marshals the signature into the document. Each manifest reference
        // that still lacks a digest is digested now, and the cast assumes the Apache JCP reference
        // class.
        for( XMLObject o : objects) {
            List<XMLStructure> l = o.getContent();
            for(XMLStructure s : l) {
                if( s instanceof Manifest ) {
                    Manifest m = (Manifest)s;
                    List<Reference> lr = m.getReferences();
                    Iterator it = lr.iterator();
                    while (it.hasNext()) {
                        Reference reference = (Reference) it.next();
                        if( reference.getDigestValue() == null ) {
                            DOMReference dref = (DOMReference)reference;
                            dref.digest(xmlSignContext);
                        }
                    }
                }
            }
        }

        // Manifest digests are filled first, so any SignedInfo reference that covers one of these
        // objects digests the completed manifest. References that already carry a digest are left
        // alone.
        List<Reference> lr = signedInfo.getReferences();
        Iterator it = lr.iterator();
        while (it.hasNext()) {
            Reference reference = (Reference) it.next();
            DOMReference dref = (DOMReference)reference;
            if( dref.getDigestValue() == null )
                dref.digest(xmlSignContext);
        }

        // put the GOST algorithm URI into the SignatureMethod element
        Node value = document.getElementsByTagName("SignatureMethod")
                .item(0)
                .getAttributes()
                .item(0);

        // Only g2001 selects the 2001 URI. Both g2012 and a null gost, as when no certificate was
        // set, select the 2012-256 URI.
        if(info.getGost() == Gost.g2001){
            value.setNodeValue("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102001-gostr3411");
        } else {
            value.setNodeValue("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256");
        }

        // The cast holds because the factory built an Apache JCP DOM SignedInfo. The returned
        // object still carries the config's method URI, and only the DOM attribute was rewritten.
        return (DOMSignedInfo)signedInfo;
    }

}
