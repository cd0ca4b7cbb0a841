/*
 * Adds visible signature stamps to an Office Open XML package, one for each signer, at placeholder
 * text made of "$Sigline" followed by the signer's msp value. For a Word document it finds each
 * paragraph whose whole text equals a placeholder, empties it, stores the signer's EMF background
 * image as a new part and appends drawing markup rendered from a Jtwig template with certificate
 * details. For a spreadsheet it finds the placeholder through the shared strings and the sheet's
 * cells to get a cell position. It then moves the drawing's existing two-cell anchors in that
 * column to that row, rewrites the drawing part and a new VML drawing part from templates, and
 * links the VML part to the sheet. addStamps saves, closes and reopens the package, so callers
 * must use the returned package instead of the one they passed in.
 */
package ru.mivitix.flex.core.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.mivitix.flex.core.enums.DocumentType;

@Service
public class SignatureStampManager {
    private static  final Log log = LogFactory.getLog(SignatureStampManager.class);;
    /**
     * Placeholder text is this prefix plus the signer's msp, so an msp of "12" is searched for as
     * "$Sigline12".
     */
    private static final String SIGLINE_PREFIX = "$Sigline";

    /**
     * CertificateFactory's X.509 parser reads the UTF-8 bytes whether they hold Base64 between
     * BEGIN/END markers or raw DER, and it throws CertificateException when they hold no
     * certificate.
     */
    private static X509Certificate getCertificateFromPem(String pem) throws java.security.cert.CertificateException {
        InputStream stream = new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(stream);
    }

    /**
     * DocumentType.xlsx goes to the spreadsheet path, and every other type goes to the Word path.
     */
    public OPCPackage addStamps(OPCPackage pkg, DocumentType type, CertificateInfo ... signers) throws Exception {
        if(type.equals(DocumentType.xlsx)){
            addXlsxStamp(pkg, signers);
        }
        else{
            addDocxStamp(pkg, signers);
        }

        // The edited package is written to memory and closed, and a new package is opened from
        // those bytes. The returned object is therefore separate from the closed argument.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        pkg.save(baos);
        pkg.close();

        InputStream isFromFirstData = new ByteArrayInputStream(baos.toByteArray());
        return OPCPackage.open(isFromFirstData);
    }

    private void addDocxStamp(OPCPackage pkg, CertificateInfo [] signersInfo) throws Exception {
        // Collectors.toMap throws IllegalStateException when two signers share an msp, because
        // their placeholder keys would collide.
        Map<String, CertificateInfo> signers = Arrays.stream((signersInfo))
                .collect(Collectors.toMap(info -> SIGLINE_PREFIX + info.getMsp(), info -> info));
        log.debug(signers.keySet());
        PackagePart documentPart = pkg.getPart(PackagingURIHelper.createPartName("/word/document.xml"));
        Document doc = DocumentHelper.readDocument(documentPart.getInputStream());
        // Keys are namespace URIs and values are the xmlns attribute names. Any URI not already
        // declared on the root element gets declared there, so prefixed names in the stamp markup
        // still resolve once the DOM is written back.
        Map<String, String> requiredSchemasDefaults = new HashMap<String, String>();
        requiredSchemasDefaults.put("urn:schemas-microsoft-com:vml",                                       "xmlns:v");
        requiredSchemasDefaults.put( "urn:schemas-microsoft-com:office:office",                            "xmlns:o");
        requiredSchemasDefaults.put("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "xmlns:r");
        requiredSchemasDefaults.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing",    "xmlns:wp");
        requiredSchemasDefaults.put("http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing",    "xmlns:wp14");
        requiredSchemasDefaults.put("http://schemas.microsoft.com/office/word/2010/wordprocessingShape",    "xmlns:wps");
        addRequeredNamespaces(doc.getDocumentElement(), requiredSchemasDefaults);
        addDocxStampInternal(pkg, documentPart, doc, signers);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Source input = new DOMSource(doc);
        // The part is cleared first so the serialized DOM replaces the old content instead of
        // being added after it.
        documentPart.clear();
        transformer.transform(input, new StreamResult(documentPart.getOutputStream()));
    }


    /**
     * Signers are taken out of the map as they are placed, so each signer is stamped at most once,
     * at the last matching paragraph in document order. A signer whose placeholder is never found
     * is skipped without an error.
     */
    private void addDocxStampInternal(OPCPackage pkg, PackagePart documentPart, Document doc, Map<String, CertificateInfo> signers) throws Exception {
        NodeList pList = doc.getElementsByTagName("w:p");
        // SimpleDateFormat has mutable state and a Spring service is shared by default, so each
        // call formats with its own copy.
        DateFormat dateFormat = (DateFormat) this.dateFormat.clone();
        // Each stamp gets the next number as the template's "id", so two stamps get 2 and 3.
        int imageId = 2;
        // The loop runs backwards over a live list. Any w:p inside the appended drawing comes
        // after index i in document order, so the indices still to be visited stay put.
        for (int i=pList.getLength()-1; i>=0;i-- ){
            Element paragraph = (Element) pList.item(i);
            StringBuilder builder = new StringBuilder();
            NodeList textList = paragraph.getElementsByTagName("w:t");
            for(int t=0; t<textList.getLength(); t++){
                builder.append(textList.item(t).getTextContent());
            }
            String pText = builder.toString();
            // The match is exact: a paragraph holding the placeholder plus any other text is not
            // stamped.
            if(signers.containsKey(pText)){
                CertificateInfo signer = signers.remove(pText);
                log.debug("found anchor for " + signer.getMsp() );
                NodeList runs = paragraph.getElementsByTagName("w:r");
                // The list is live, so each pass removes the current first w:r until the paragraph
                // has none left.
                while(runs.getLength() > 0){
                    runs = paragraph.getElementsByTagName("w:r");
                    paragraph.removeChild(runs.item(0));
                }
                PackagePartName emfPartName = createEmf(pkg, "/word", signer.getSignatureStampEMFBackgroundImage()).getPartName();
                PackagePartName mediaPartName = PackagingURIHelper.createPartName(emfPartName.getURI(), documentPart);
                // The image relationship from the document part gives the id that the template
                // uses to point at the EMF background.
                PackageRelationship rel  = documentPart.addRelationship(mediaPartName, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
                log.debug("created emf rel: " + rel.getId());

                // Walks up to the enclosing table row. For a paragraph outside any table the walk
                // reaches the Document node, which is not an Element, and ends with null.
                Node parentTr = paragraph.getParentNode();
                while(parentTr != null && !((Element)parentTr).getTagName().equals("w:tr") ){
                    parentTr = parentTr.getParentNode();
                    if(!(parentTr instanceof  Element)){
                        parentTr = null;
                    }
                }
                if(parentTr != null){
                    // Removing the row's first w:trHeight drops its explicit height, so the row
                    // sizes to its content and can hold the stamp.
                    NodeList nl = ((Element)parentTr).getElementsByTagName("w:trHeight");
                    if(nl.getLength() > 0){
                        Element trh = (Element)nl.item(0);
                        trh.getParentNode().removeChild(trh);
                    }
                }

                JtwigTemplate template = JtwigTemplate.classpathTemplate("templates/stamps/docx.twig");
                JtwigModel model = JtwigModel.newModel().with("id", imageId);
                imageId++;
                model.with("relId", rel.getId());
                model.with("sigline1", signer.getSignatureStampLine1());
                model.with("sigline2", signer.getSignatureStampLine2());
                model.with("signatureUID", signer.getSignatureUID().toString());
                X509Certificate cert = getCertificateFromPem(signer.getCertificate());
                List<String> textFields = new ArrayList<>();
                X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
                X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();

                // The thumbprint is SHA-1 over the DER encoding, shown as 40 uppercase hex digits.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] der = cert.getEncoded();
                md.update(der);
                byte[] digest = md.digest();
                String digestHex = DatatypeConverter.printHexBinary(digest); // Handy class from javax.xml.bind
                textFields.add("Сертификат: " + digestHex.toUpperCase());
                textFields.add("Владелец: "+ getCertField(subject, BCStyle.SURNAME) + " " + getCertField(subject, BCStyle.GIVENNAME));
                // IETFUtils escapes quotes with a backslash. This regex matches a backslash
                // followed by a quote and puts the plain quote back, so A \"B\" becomes A "B".
                textFields.add("Кем выдан: "+ getCertField(issuer, BCStyle.CN).replaceAll("\\\\\"", "\""));
                textFields.add("Кому выдан: "+ getCertField(subject, BCStyle.CN).replaceAll("\\\\\"", "\""));
                // Validity dates are formatted with the cloned dd.MM.yyyy pattern, for example
                // 01.02.2024 по 01.02.2025.
                textFields.add("Срок действия сертификата: " + dateFormat.format(cert.getNotBefore()) + " по " + dateFormat.format(cert.getNotAfter()));
                model.with("textFields", textFields);

                // The rendered template is parsed as a standalone document, and its root is
                // imported into the Word DOM before it is appended to the now empty paragraph.
                Element drawing = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(template.render(model).getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement();

                paragraph.appendChild(doc.importNode(drawing, true));
                // Once every signer is placed, the remaining paragraphs are not scanned.
                if(signers.isEmpty()) break;
            }
        }
    }

    /**
     * Only a pattern holder: both stamp paths clone it before formatting.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The sheet, shared strings and drawing parts are read from fixed names and must exist. The
     * VML part takes the first free vmlDrawingN.vml name.
     */
    public void addXlsxStamp(OPCPackage pkg, CertificateInfo [] signers) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DateFormat dateFormat = (DateFormat) this.dateFormat.clone();
        PackagePart sheetPart = pkg.getPart(PackagingURIHelper.createPartName("/xl/worksheets/sheet1.xml"));
        Document sheet = DocumentHelper.readDocument(sheetPart.getInputStream());
        PackagePart sharedStringsPart = pkg.getPart(PackagingURIHelper.createPartName("/xl/sharedStrings.xml"));
        Document sharedStrings = DocumentHelper.readDocument(sharedStringsPart.getInputStream());
        PackagePartName drawingPartName = PackagingURIHelper.createPartName("/xl/drawings/drawing1.xml");
        PackagePart drawingPart = pkg.getPart(drawingPartName);
        PackagePartName vmlDrawingPartName = createNewPartName(pkg, "/xl/drawings/vmlDrawing", ".vml");
        log.debug(vmlDrawingPartName);
        PackagePart vmlDrawingPart = pkg.createPart(vmlDrawingPartName, "application/vnd.openxmlformats-officedocument.vmlDrawing");
        pkg.createPart(PackagingURIHelper.createPartName("/xl/drawings/_rels/vmlDrawing1.vml.rels"), "application/vnd.openxmlformats-package.relationships+xml");
        JtwigModel drawingModel = new JtwigModel();
        List<SignerModel> signerModels = new ArrayList<>();
        // Both counters increase once per signer, so two signers get shape ids _x0000_s1025 and
        // _x0000_s1026 and cnId values "2" and "3".
        int shapeId = 1025;
        int cnId = 2;
        for(CertificateInfo signer : signers){
            SignerModel model = new SignerModel();
            model.setSignatureUID(signer.getSignatureUID().toString());
            // A missing placeholder throws here, so unlike the Word path one absent anchor stops
            // the whole stamping.
            String mspAnchor = getAndRemoveAnchorFromStrings(sheet, sharedStrings, SIGLINE_PREFIX + signer.getMsp());
            X509Certificate cert = getCertificateFromPem(signer.getCertificate());
            // Both indexes are zero-based, so cell reference "C5" gives column 2 and row 4.
            int column = getColumnIndexFromString(mspAnchor);
            int row = getRowIndexFromString(mspAnchor);
            model.getFrom().setCol(column);
            model.getFrom().setRow(row);
            List<String> textFields = new ArrayList<>();
            X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
            X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            String digestHex = DatatypeConverter.printHexBinary(digest); // Handy class from javax.xml.bind
            textFields.add("Сертификат: " + digestHex.toUpperCase());
            textFields.add("Владелец: "+ getCertField(subject, BCStyle.SURNAME) + " " + getCertField(subject, BCStyle.GIVENNAME));
            textFields.add("Кем выдан: "+ getCertField(issuer, BCStyle.CN).replaceAll("\\\\\"", "\""));
            textFields.add("Кому выдан: "+ getCertField(subject, BCStyle.CN).replaceAll("\\\\\"", "\""));
            textFields.add("Срок действия сертификата: " + dateFormat.format(cert.getNotBefore()) + " по " + dateFormat.format(cert.getNotAfter()));
            model.setTxFields(textFields);
            model.sigline1 = signer.getSignatureStampLine1();
            model.sigline2 = signer.getSignatureStampLine2();
            // Each signer's EMF goes into a new /xl/media part, and the VML part holds the image
            // relationship whose id the template uses.
            PackagePartName emfPartName = createEmf(pkg, "/xl", signer.getSignatureStampEMFBackgroundImage()).getPartName();
            PackagePartName mediaPartName = PackagingURIHelper.createPartName(emfPartName.getURI(), vmlDrawingPart);
            PackageRelationship mediaPartNameRel  = vmlDrawingPart.addRelationship(mediaPartName, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
            model.shapeId = String.format("_x0000_s%d", shapeId);
            shapeId++;
            model.cnId = String.valueOf(cnId);
            cnId++;
            model.setEmfRelId(mediaPartNameRel.getId());
            signerModels.add(model);
        }
        drawingModel.with("signers", signerModels);
        Document drawingDocument = DocumentHelper.readDocument(drawingPart.getInputStream());

        // Each signer collects the drawing's two-cell anchors whose top-left column equals the
        // signer's column. That column needs at least two such anchors, because moveAnchors uses
        // both the frame anchor and the sigline anchor.
        NodeList anchorsEls = drawingDocument.getElementsByTagName("xdr:twoCellAnchor");
        log.debug("found anchors: " + anchorsEls.getLength());
        for(SignerModel model : signerModels){
            for(int i=0; i<anchorsEls.getLength(); i++){
                // TwoCellsAnchor copies numbers out of the DOM, so later shifts change only the
                // model that the templates read, not the drawing markup.
                TwoCellsAnchor anchor = new TwoCellsAnchor((Element) anchorsEls.item(i));
                if(model.from.getCol() == anchor.from.getCol()){
                    model.addAnchor(anchor);
                }
            }
            model.moveAnchors();
        }
        // The drawing part is regenerated from the template below, so its old relationships, and
        // the image1.png part if present, are dropped.
        drawingPart.clearRelationships();

        PackagePart pngPart = pkg.getPart(PackagingURIHelper.createPartName("/xl/media/image1.png"));
        if(pngPart != null) pkg.removePart(pngPart);

        fillPartWithTemplate(drawingPart, "templates/stamps/xlsxDrawing.twig", drawingModel);
        PackageRelationship vmlRel  = sheetPart.addRelationship(vmlDrawingPartName, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing");
        // The worksheet links to the new VML part through this element. Its r:id must be the
        // relationship id just added to the sheet part. The schema puts it before the elements
        // listed here, so it goes in front of the first of them that the sheet has.
        Element  legacyDrawing = sheet.createElement("legacyDrawing");
        legacyDrawing.setAttribute("r:id", vmlRel.getId());
        // If the sheet has none of the listed elements, next ends as null and insertBefore appends
        // the element as the last child.
        Node next = sheet.getDocumentElement().getFirstChild();
        while (next != null && !Arrays.asList("legacyDrawingHF", "drawingHF", "picture", "oleObjects", "controls",
                "webPublishItems", "tableParts", "extLst", "AlternateContent").contains(next.getLocalName())) {
            next = next.getNextSibling();
        }
        sheet.getDocumentElement().insertBefore(legacyDrawing, next);
        // The VML part is rendered from the same signer list as the drawing part.
        fillPartWithTemplate(vmlDrawingPart, "templates/stamps/xlsxVmlDrawing.twig", drawingModel);

        Source input = new DOMSource(sheet);
        sheetPart.clear();
        transformer.transform(input, new StreamResult(sheetPart.getOutputStream()));
    }

    /**
     * Tries index 1, 2, 3 and so on until no part has that name. With image1.emf and image2.emf
     * present, the result is image3.emf. When relativePart is given, the name is resolved against
     * that part.
     */
    private PackagePartName createNewPartName(OPCPackage pkg, String prefix, String suffix, PackagePart relativePart) throws InvalidFormatException {
        int  index = 0;
        PackagePartName partName;
        do{
            index++;
            if(relativePart != null){
                partName = PackagingURIHelper.createPartName(prefix+ index  +  suffix, relativePart);
            }
            else{
                partName = PackagingURIHelper.createPartName(prefix+ index +  suffix);
            }
        }
        while( pkg.getPart(partName) != null);
        return partName;
    }
    private PackagePartName createNewPartName(OPCPackage pkg, String prefix, String suffix) throws InvalidFormatException {
        return createNewPartName(pkg, prefix, suffix, null);
    }

    /**
     * Looks up the placeholder's shared-string index, then scans the sheet's v elements from the
     * end for a value equal to that index. It removes that value and the cell's r attribute,
     * returns the former reference such as "B7", and throws when either lookup fails.
     */
    private String getAndRemoveAnchorFromStrings(Document sheet, Document sharedStringsDoc, String anchorName) throws Exception {
        int anchorIndex = findAnchorIndex(sharedStringsDoc, anchorName);
        if(anchorIndex != -1){
            String indexStr = String.valueOf(anchorIndex);
            NodeList  values = sheet.getElementsByTagNameNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "v");
            for(int k=values.getLength()-1; k>=0; k--){
                Node valueNode = values.item(k);
                if(valueNode.getTextContent().equals(indexStr)){
                    Element cell =(Element) valueNode.getParentNode();
                    cell.removeChild(valueNode);
                    String anchor = cell.getAttributes().getNamedItem("r").getTextContent();
                    cell.removeAttribute("r");
                    return anchor;
                }
            }
        }
        throw  new Exception("Required anchor \"" + anchorName + "\" not found in document");
    }

    private int findAnchorIndex(Document sharedStringsDoc, String anchorText) {
        // The position counts every t element in the part, so it equals the shared-string index
        // when each string entry has a single t.
        NodeList strings = sharedStringsDoc.getElementsByTagNameNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "t");
        for(int i=strings.getLength()-1; i >= 0; i--){
            Node sharedString = strings.item(i);
            if(sharedString.getTextContent().equals(anchorText)){
                // The matched entry's text is blanked in the shared-strings DOM as it is found.
                sharedString.setTextContent("");
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first value for the attribute type. When the name has no such attribute, getRDNs
     * returns an empty array, and the index error is turned into a fixed placeholder text.
     */
    private String getCertField(X500Name holder, ASN1ObjectIdentifier identifier) {
        try {
            RDN rdn = holder.getRDNs(identifier)[0];
            return IETFUtils.valueToString(rdn.getFirst().getValue());
        }
        catch (ArrayIndexOutOfBoundsException ex){
            return  "Неопределено";
        }
    }

    private Element addRequeredNamespaces(Element el, Map<String, String> namespaces){
        // Works on a copy so the caller's map is unchanged. A URI counts as present when it equals
        // the value of any attribute on the element.
        Map<String, String> requiredSchemas = new HashMap<String, String>(namespaces);
        NamedNodeMap schemas = el.getAttributes();
        for(int i=0; i<schemas.getLength(); i++){
            Node schema = schemas.item(i);
            requiredSchemas.remove(schema.getNodeValue());
        }

        for(String key : requiredSchemas.keySet()){
            el.setAttribute(requiredSchemas.get(key), key);
        }
        return el;
    }


    private PackagePart createEmf(OPCPackage pkg, String prefix, byte[] emfBytes) throws InvalidFormatException, IOException {
        // The EMF is stored under prefix/media with the first free imageN.emf name and the
        // image/x-emf content type.
        PackagePartName partName = createNewPartName(pkg, prefix + "/media/image", ".emf");
        ByteArrayOutputStream bos  = new ByteArrayOutputStream();
        bos.write(emfBytes);
        return pkg.createPart(partName, "image/x-emf", bos);
    }




    /**
     * The letters at the start of a reference become a zero-based column. For example, "AB12"
     * gives 26 * (0 + 1) + 1 = 27, and a reference with no letters gives 0.
     */
    private int getColumnIndexFromString(String colId) {
        int position = 0;
        Pattern p = Pattern.compile("([A-z]+)");
        Matcher m = p.matcher(colId);
        if (m.find() ) {
            char [] mathedChars = m.group().toCharArray();
            if(mathedChars.length == 1) {
                return getLetterIndex(mathedChars[0]);
            }
            else {
                // two-letter columns: "AA" follows "Z"
                return 26 * (getLetterIndex(mathedChars[0]) + 1) + getLetterIndex(mathedChars[1]);
            }
        }
        return position;
    }

    /**
     * The digits after the letters, minus one, give a zero-based row, so "AB12" gives 11. When
     * nothing matches the result is -1.
     */
    private int getRowIndexFromString(String colId) {
        Pattern p = Pattern.compile("[A-z]+(\\d+)");
        Matcher m = p.matcher(colId);
        if (m.find() ) {
            log.debug(m.group(1));
            return Integer.parseInt(m.group(1)) - 1;
        }
        return -1;
    }

    /**
     * Letters map to 0..25 without regard to case, so 'c' and 'C' both give 2. Any other character
     * gives 0.
     */
    private int getLetterIndex(char letter){
        int temp = letter;
        if((temp <= 'Z') & (temp >= 'A')){
            return temp - 'A';
        }
        else if((temp <= 'z') & (temp >= 'a')){
            return temp - 'a';
        }
        return 0;
    }

    /**
     * Renders the template, parses it, copies its root into a new POI document with XML version
     * 1.0, and replaces the part's whole content with that document.
     */
    private void fillPartWithTemplate(PackagePart part, String template, JtwigModel model) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        JtwigTemplate twigTemplate = JtwigTemplate.classpathTemplate(template);
            Element adoptedNode = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(twigTemplate.render(model).getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        Document doc = DocumentHelper.createDocument();
        doc.setXmlVersion("1.0");
        Node adaptedRoot = doc.importNode(adoptedNode, true);
        doc.appendChild(adaptedRoot);
        Source input = new DOMSource(doc);
        part.clear();
        transformer.transform(input, new StreamResult(part.getOutputStream()));
    }

    /**
     * Holds copies of an xdr:twoCellAnchor's top-left (xdr:from) and bottom-right (xdr:to)
     * corners.
     */
    private class TwoCellsAnchor{
        Anchor from, to;
        public TwoCellsAnchor(Element anchor) {
            from = new Anchor((Element) anchor.getElementsByTagName("xdr:from").item(0));
            to = new Anchor((Element) anchor.getElementsByTagName("xdr:to").item(0));
            log.debug(from);
            log.debug(to);
        }
        public Anchor getFrom() {
            return from;
        }

        public Anchor getTo() {
            return to;
        }

        /**
         * Both rows move up by dif while columns and offsets stay the same. For dif 26, rows 30
         * and 34 become 4 and 8.
         */
        void moveAnchors(int dif){
            to.setRow(to.row - dif);
            from.setRow(from.row - dif);
        }
    }

    private class Anchor{
        int col, colOff, row, rowOff;
        Anchor(){}
        /**
         * An empty colOff or rowOff counts as 0. Any other text that is not an integer throws
         * NumberFormatException.
         */
        Anchor(Element anchorEl){
            setCol(Integer.parseInt(anchorEl.getElementsByTagName("xdr:col").item(0).getTextContent()));
            setRow(Integer.parseInt(anchorEl.getElementsByTagName("xdr:row").item(0).getTextContent()));
            String colOffStr = anchorEl.getElementsByTagName("xdr:colOff").item(0).getTextContent();
            if(colOffStr.isEmpty())
                setColOff(0);
            else
                setColOff(Integer.parseInt(colOffStr));
            String rowOffStr = anchorEl.getElementsByTagName("xdr:rowOff").item(0).getTextContent();
            if(rowOffStr.isEmpty())
                setRowOff(0);
            else
                setRowOff(Integer.parseInt(rowOffStr));

        }

        public int getCol() {
            return col;
        }

        public void setCol(int col) {
            this.col = col;
        }

        public int getColOff() {
            return colOff;
        }

        public void setColOff(int colOff) {
            this.colOff = colOff;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public int getRowOff() {
            return rowOff;
        }

        public void setRowOff(int rowOff) {
            this.rowOff = rowOff;
        }

        @Override
        public String toString() {
            return "Anchor{" +
                    "col=" + col +
                    ", colOff=" + colOff +
                    ", row=" + row +
                    ", rowOff=" + rowOff +
                    '}';
        }
    }

    /**
     * Per-signer data passed to the spreadsheet stamp templates as the "signers" list.
     */
    private class SignerModel{
        Anchor from, to, xfrm;
        List<String> txFields;
        String emfRelId, sigline1, sigline2, cnId, shapeId, signatureUID;
        TwoCellsAnchor frameAnchor, siglineAnchor;
        double topOffset, leftOffset;

        SignerModel(){
            from = new Anchor();
            to  = new Anchor();
            xfrm = new Anchor();
        }

        public String getSigline1() {
            return sigline1;
        }

        public String getSigline2() {
            return sigline2;
        }

        public String getCnId() {
            return cnId;
        }

        public String getShapeId() {
            return shapeId;
        }

        public String getSignatureUID() {
            return signatureUID;
        }

        public void setSignatureUID(String signatureUID) {
            this.signatureUID = signatureUID;
        }

        public TwoCellsAnchor getFrameAnchor() {
            return frameAnchor;
        }

        public TwoCellsAnchor getSiglineAnchor() {
            return siglineAnchor;
        }

        /**
         * The shift is the frame's top row minus the placeholder's row. A frame starting at row 30
         * for a placeholder on row 4 gives 26, which moves both anchors up so the frame starts on
         * the placeholder's row.
         */
        public void moveAnchors(){
            int dif = from.getRow();
            dif = frameAnchor.from.getRow() - from.getRow();
            frameAnchor.moveAnchors(dif);
            siglineAnchor.moveAnchors(dif);

        }

        /**
         * Of the anchors seen, the one reaching lowest becomes the frame and the other becomes the
         * sigline. Anchors are compared by bottom row, then by bottom row offset. On a full tie
         * the new anchor becomes the frame.
         */
        public void addAnchor(TwoCellsAnchor anchor){
            if(frameAnchor == null)
                frameAnchor = anchor;
            else
            if(anchor.to.getRow() > frameAnchor.to.getRow()){
                siglineAnchor = frameAnchor;
                frameAnchor = anchor;

            }
            else
            if(anchor.to.getRow() < frameAnchor.to.getRow()) {
                siglineAnchor = anchor;
            }
            else
            if(anchor.to.getRowOff() < frameAnchor.to.getRowOff()){
                siglineAnchor = anchor;
            }
            else{
                siglineAnchor = frameAnchor;
                frameAnchor = anchor;
            }

        }

        public Anchor getFrom() {
            return from;
        }

        public Anchor getTo() {
            return to;
        }

        public String getAnchorLine() {
            log.debug("getAnchorLine");
            log.debug(siglineAnchor.from);
            log.debug(siglineAnchor.to);
            // Eight comma-separated values for the sigline anchor: column, column offset, row and
            // row offset of the top-left corner, then the same for the bottom-right corner. Each
            // offset is integer-divided by 10000, so 190500 becomes 19.
            String anchorLine = String.format("%s, %s, %s, %s, %s, %s, %s, %s", siglineAnchor.getFrom().getCol(),
                    siglineAnchor.getFrom().getColOff()/10000,
                    siglineAnchor.getFrom().getRow(),
                    siglineAnchor.getFrom().getRowOff()/10000,
                    siglineAnchor.getTo().getCol(),
                    siglineAnchor.getTo().getColOff()/10000,
                    siglineAnchor.getTo().getRow(),
                    siglineAnchor.getTo().getRowOff()/10000
            );
            log.debug(anchorLine);
            return anchorLine;
        }
        public List<String> getTxFields() {
            return txFields;
        }

        public void setTxFields(List<String> txFields) {
            this.txFields = txFields;
        }

        public String getEmfRelId() {
            return emfRelId;
        }

        public void setEmfRelId(String emfRelId) {
            this.emfRelId = emfRelId;
        }

        public double getTopOffset() {
            return topOffset;
        }

        public void setTopOffset(double topOffset) {
            this.topOffset = topOffset;
        }

        public double getLeftOffset() {
            return leftOffset;
        }

        public void setLeftOffset(double leftOffset) {
            this.leftOffset = leftOffset;
        }
    }
}
