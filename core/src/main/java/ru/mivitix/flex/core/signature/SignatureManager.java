/*
 * Builds an OOXML package signature in two passes, with the signature value computed outside this
 * process. generateSignedInfo configures a signing run from the PEM certificate and the time. It
 * lets SignatureInfoWithGost lay out the XML signature with an empty value, then returns the
 * canonicalized SignedInfo text for an external signer. signDocument repeats the same preparation,
 * puts the externally produced value into SignatureValue, runs the facets' post-sign hooks and
 * writes the signature parts into the package. Both calls need the same package, certificate, time
 * and CertificateInfo, so that the SignedInfo rebuilt in the second pass is the one the external
 * value was computed over.
 */
package ru.mivitix.flex.core.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcp.xml.dsig.internal.dom.DOMSubTreeData;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.facets.SignatureFacet;
import org.apache.xmlbeans.XmlOptions;
import org.springframework.stereotype.Service;
import org.w3.x2000.x09.xmldsig.SignatureDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Service
public class SignatureManager {
    private static final Log log = LogFactory.getLog(SignatureManager.class);

    /**
     * Reads the string as UTF-8 and parses a single certificate from it. CertificateFactory throws
     * CertificateException when the text is not a certificate, and a null pem fails on getBytes
     * with NullPointerException.
     */
    public static X509Certificate getCertificateFromPem(String pem) throws CertificateException {
        InputStream stream = new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        //получаем x509 сертификат из PEM
        return (X509Certificate) cf.generateCertificate(stream);

    }

    /**
     * Returns the canonical form of the SignedInfo element: the exact bytes a verifier recomputes,
     * and so the bytes the external signer must sign. Nothing is written to the package by this
     * method.
     */
    public String generateSignedInfo(OPCPackage opcDocument,
                                     String certPem,
                                     Date signatureTime,
                                     final CertificateInfo info) throws CertificateException, XMLSignatureException, MarshalException {

        SignatureConfig signatureConfig = createSignatureConfig(opcDocument, certPem, signatureTime);

        SignatureInfo si = new SignatureInfoWithGost(info);
        si.setSignatureConfig(signatureConfig);

        // A fresh, empty DOM receives the signature skeleton. It is separate from the package,
        // which is only read while digests are computed.
        Document document = DocumentHelper.createDocument();
        //DOMSignContext приготавливает дерево хеширования, точно так же, как это делает XMLDSIG, и помещает его рядом с тегом Signature в XML-файле.
        DOMSignContext xmlSignContext = si.createXMLSignContext(document);

        //preSign добавляет пустые элементы в приготовленный document и в ds:SignedInfo-хеш-значения и для ds:раскрытие SingatureValue. В дополнение, метод также обрабатывает расчет дайджеста для элементов Object.
        // Returns: the SignedInfo element in case it is needed for external authorization (i.e. outside of a SignatureProvider).
        SignedInfo signedInfo = si.preSign(xmlSignContext);

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The sign context's parent is the DOM created above, now holding the ds:Signature
            // tree that preSign filled in.
            Document parentDocument = (Document) xmlSignContext.getParent();
            NodeList sigValNl = parentDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
            // Exactly one SignedInfo is required. Zero, or several, means the layout is not the
            // expected single signature, and the method fails rather than pick one.
            if (sigValNl.getLength() != 1) {
                throw new XMLSignatureException("Can't find 'signedInfo' node in xmlSignatureDocument");
            }


            Element el = (Element) sigValNl.item(0);

            // Wraps the SignedInfo element and its descendants as the node-set input for the
            // canonicalization transform.
            DOMSubTreeData subTree = new DOMSubTreeData(el, true);

            // Applies the canonicalization algorithm declared in SignedInfo itself, so that
            // generation and verification canonicalize the same way.
            signedInfo.getCanonicalizationMethod().transform(subTree, xmlSignContext, out);

            log.debug("getSignedInfo");
            // ByteArrayOutputStream.toString() decodes the canonical bytes with the platform
            // default charset.
            return out.toString();
        } catch (TransformException e) {
            log.error(e);
            throw new XMLSignatureException("Unable to canonicalize 'signedInfo' node", e);
        }
    }

    /**
     * Returns the same package instance it was given, now holding the new signature parts.
     * signatureBase64 is stored as text without decoding. Every failure, including a mismatched Id
     * or a missing SignatureValue, is wrapped in EncryptedDocumentException.
     */
    public OPCPackage signDocument(OPCPackage opcDocument,
                                   String certPem,
                                   Date signatureTime,
                                   String signatureBase64,
                                   final CertificateInfo info) {

        try {
            log.debug("postSign signature with external signature: " + signatureBase64);

            // Builds the config exactly as generateSignedInfo does, so that preSign reproduces the
            // same digests and SignedInfo the external value was computed over.
            SignatureConfig signatureConfig = createSignatureConfig(opcDocument, certPem, signatureTime);

            SignatureInfo si = new SignatureInfoWithGost(info);
            si.setSignatureConfig(signatureConfig);

            Document document = DocumentHelper.createDocument();
            //DOMSignContext приготавливает дерево хеширования, точно так же, как это делает XMLDSIG, и помещает его рядом с тегом Signature в XML-файле.
            DOMSignContext xmlSignContext = si.createXMLSignContext(document);
            //preSign добавляет пустые элементы в приготовленный document и в ds:SignedInfo-хеш-значения и для ds:раскрытие SingatureValue. В дополнение, метод также обрабатывает расчет дайджеста для элементов Object.
            si.preSign(xmlSignContext);

            // заверншить процедуру создания подписи
            postSign(signatureConfig, xmlSignContext, signatureBase64);


            return opcDocument;
        } catch (Exception e) {
            throw new EncryptedDocumentException(e);
        }
    }

    private SignatureConfig createSignatureConfig(OPCPackage pkg,
                                                  String pemCert,
                                                  Date executionTime) throws CertificateException {
        X509Certificate certificate = getCertificateFromPem(pemCert);
        //конфигурация определения общих параметров процесса подписания
        SignatureConfig signatureConfig = new SignatureConfig();
        // preSign reads the parts to digest from this package, and writeDocument later takes the
        // same package back from the config to add the signature parts.
        signatureConfig.setOpcPackage(pkg);

        //выставляем мок приватный ключ, так как значение подписи передаётся извне
        signatureConfig.setKey(new PrivateKey() {
            @Override
            public String getAlgorithm() {
                return "GOST3410";
            }

            @Override
            public String getFormat() {
                return "PKCS#8";
            }

            @Override
            public byte[] getEncoded() {
                return new byte[0];
            }
        });
        //точное время, использовавшееся при преобразовании для вычисления времени, используемого в подписи
        signatureConfig.setExecutionTime(executionTime);

        //выбираем алгоритм подписи
        signatureConfig.setSignatureMethodFromUri("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        // Sets both the reference digests and the XAdES digests to SHA-1. Changing either changes
        // the SignedInfo produced in both passes.
        signatureConfig.setDigestAlgo(HashAlgorithm.sha1);
        signatureConfig.setXadesDigestAlgo(HashAlgorithm.sha1);
        //Устанавливает цепочку сертификатов подписывания, которые будут интегрированы в XML-подпись.
        signatureConfig.setSigningCertificateChain(Collections.singletonList(certificate));

        return signatureConfig;
    }

    /**
     * Completes the signature inside the DOM that preSign built, then persists it. It must run
     * after preSign on the same context, because it reads that context's parent document.
     */
    private void postSign(SignatureConfig signatureConfig, DOMSignContext xmlSignContext, String signatureValue) throws MarshalException {
        Document document = (Document) xmlSignContext.getParent();

        // verify produced xml signature document
        String signatureId = signatureConfig.getPackageSignatureId();

        // The root element of the DOM must be the ds:Signature whose Id the config assigned. Any
        // other root means the context was not prepared with this config.
        if (!signatureId.equals(document.getDocumentElement().getAttribute("Id"))) {
            throw new RuntimeException("ds:Signature not found for @Id: " + signatureId);
        }

        //заполняем
        Element signatureNode = getSignatureValueElement(document);
        if (null == signatureNode) {
            throw new RuntimeException("preSign has to be called before postSign");
        }


        // The value is stored verbatim as the SignatureValue text. It is not checked against
        // SignedInfo here.
        signatureNode.setTextContent(signatureValue);
        // Facets run after the value is filled in, so each post-sign hook sees the complete
        // signature. They run in the order the config returns them.
        for (SignatureFacet signatureFacet : signatureConfig.getSignatureFacets()) {
            signatureFacet.postSign(document);
        }

        writeDocument(signatureConfig, document);
    }

    /**
     * Serializes the signature DOM into a new package part and links it through the
     * origin-signatures part, creating that part on first use.
     */
    private void writeDocument(SignatureConfig signatureConfig, Document document) throws MarshalException {
        XmlOptions xo = new XmlOptions();
        Map<String, String> namespaceMap = new HashMap<>();
        // Swaps keys and values of the config's prefix map before passing it to XmlOptions. If two
        // keys share a value, the later entry in iteration order wins.
        for (Map.Entry<String, String> entry : signatureConfig.getNamespacePrefixes().entrySet()) {
            namespaceMap.put(entry.getValue(), entry.getKey());
        }
        xo.setSaveSuggestedPrefixes(namespaceMap);
        xo.setUseDefaultNamespace();
        OPCPackage pkg = signatureConfig.getOpcPackage();

        try {
            // The origin part is created only once per package and is linked from the package
            // root. Later signatures reuse it.
            PackagePartName originSigsPartName = PackagingURIHelper.createPartName("/_xmlsignatures/origin.sigs");
            PackagePart originSigsPart = pkg.getPart(originSigsPartName);
            if (null == originSigsPart) {
                originSigsPart = pkg.createPart(originSigsPartName, "application/vnd.openxmlformats-package.digital-signature-origin");
                pkg.addRelationship(originSigsPartName, TargetMode.INTERNAL
                        , "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin");
            }

            // POI replaces '#' with the lowest index not yet used. For example, with sig1.xml
            // present the new part becomes sig2.xml, so existing signatures are never overwritten.
            int signatureIndex = pkg.getUnusedPartIndex("/_xmlsignatures/sig#.xml");
            PackagePartName sigPartName = PackagingURIHelper.createPartName("/_xmlsignatures/sig" + signatureIndex + ".xml");
            PackagePart sigPart = pkg.createPart(sigPartName, "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml");

            try {
                OutputStream os = sigPart.getOutputStream();
                // Re-parses the DOM into an XMLBeans SignatureDocument, so that it can be saved
                // with the suggested prefixes.
                SignatureDocument sigDoc = SignatureDocument.Factory.parse(document, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
                sigDoc.save(os, xo);
                os.close();
            } catch (Exception e) {
                throw new MarshalException("Unable to write signature document", e);
            }

            // Relating the new part to the origin part is what makes the signature discoverable
            // within the package.
            originSigsPart.addRelationship(sigPartName, TargetMode.INTERNAL
                    , "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
        } catch (InvalidFormatException e) {
            throw new MarshalException(e);
        }
    }

    /**
     * Returns the SignatureValue element only when exactly one exists. Otherwise it returns null,
     * which postSign reports as preSign not having run.
     */
    private Element getSignatureValueElement(Document document) {
        NodeList sigValNl = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

        if (sigValNl.getLength() == 1) {
            return (Element) sigValNl.item(0);
        }
        return null;
    }
}
