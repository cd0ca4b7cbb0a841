/*
 * Writes an empty one-sheet XLSX into memory and opens it as the OPC package of a POI
 * SignatureConfig. It then runs the facet's preSign on an empty DOM document and inspects the
 * references and XML objects that preSign appends. The first property of the idOfficeObject object
 * holds the Office details. The signed info must reference both that object and idPackageObject.
 */
package ru.mivitix.flex.core.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.XMLObject;

import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The Office details of a signature name the signature line that SignatureStampManager drew for
 * the signer, and are covered by a reference of the signed info.
 */
class CryptoProOOXMLSignatureFacetTest {

    @Test
    void officeDetailsNameTheSignersSignatureLine() throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The workbook is closed only after writing, so the buffer holds the complete file before
        // it is reopened as a package.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            workbook.createSheet("bordereau");
            workbook.write(xlsx);
        }
        SignatureConfig config = new SignatureConfig();
        config.setOpcPackage(OPCPackage.open(new ByteArrayInputStream(xlsx.toByteArray())));
        CertificateInfo info = new CertificateInfo();
        // A random UID; with a UID such as 1b4e…, the SetupID check below expects the text {1b4e…}
        // in braces.
        info.setSignatureUID(UUID.randomUUID());
        // Sets up POI's XML signing provider, as every signing does.
        new SignatureInfoWithGost(info);
        CryptoProOOXMLSignatureFacet facet = new CryptoProOOXMLSignatureFacet(info);
        // The config carries the package that preSign works on, so it is set before preSign is
        // called.
        facet.setSignatureConfig(config);

        // Both lists start empty, so afterwards they hold only what preSign added.
        List<Reference> references = new ArrayList<>();
        List<XMLObject> objects = new ArrayList<>();
        facet.preSign(DocumentHelper.createDocument(), references, objects);

        // get() throws if preSign made no object with this id, which fails the test.
        XMLObject office = objects.stream().filter(o -> "idOfficeObject".equals(o.getId())).findFirst().get();
        SignatureProperty property = (SignatureProperty) ((SignatureProperties) office.getContent().get(0)).getProperties().get(0);
        Element details = (Element) ((DOMStructure) property.getContent().get(0)).getNode();
        // The "*" namespace matches any namespace URI, so only local element names are checked. A
        // SignatureType of "2" is required.
        assertEquals("{" + info.getSignatureUID() + "}", details.getElementsByTagNameNS("*", "SetupID").item(0).getTextContent());
        assertEquals("2", details.getElementsByTagNameNS("*", "SignatureType").item(0).getTextContent());
        assertTrue(references.stream().anyMatch(r -> "#idOfficeObject".equals(r.getURI())));
        assertTrue(references.stream().anyMatch(r -> "#idPackageObject".equals(r.getURI())));
    }
}
