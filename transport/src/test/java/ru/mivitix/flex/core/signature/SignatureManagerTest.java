/*
 * Checks, for both GOST versions, that the signed info SignatureManager hands out for a docx is
 * exactly what the signature written into the signed document covers. The test signs the
 * handed-out signed info with GostSigner and passes the Base64 value back to signDocument with the
 * same certificate and time. It then saves the package and reads the signature part back. Finally
 * it verifies the written SignatureValue against the signed info and matches the signed info's
 * digest values against the written XML.
 */
package ru.mivitix.flex.core.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * The rule the signing jobs rest on: the signed info handed out for a document is what the
 * signature put into that document signs, and its method follows the certificate's GOST version.
 */
class SignatureManagerTest {

    @Test
    void signatureOverHandedOutSignedInfoGoesIntoDocument() throws Exception {
        byte[] docx = new ClassPathResource("printing/TransportMSP_InsuranceMSP_cargo.docx").getInputStream().readAllBytes();
        // One timestamp is shared by generateSignedInfo and signDocument, so both are built from
        // the same inputs.
        Date time = new Date();
        // true runs the 2001 path first and false the 2012 path, each with a freshly generated
        // signer.
        for (boolean gost2001 : new boolean[]{true, false}) {
            GostSigner signer = new GostSigner("TransportMSP", gost2001);
            CertificateInfo info = new CertificateInfo();
            info.setCertificate(signer.pem);
            // CertificateInfo must derive the GOST version from the PEM alone.
            assertEquals(gost2001 ? Gost.g2001 : Gost.g2012, info.getGost());
            SignatureManager manager = new SignatureManager();
            // Each call gets its own package opened from the same bytes, so signDocument starts
            // from the document the signed info was computed for.
            String signedInfo = manager.generateSignedInfo(OPCPackage.open(new ByteArrayInputStream(docx)), signer.pem, time, info);
            assertTrue(signedInfo.contains(gost2001 ? "gostr34102001-gostr3411" : "gostr34102012-gostr34112012-256"));
            byte[] value = signer.sign(signedInfo.getBytes(StandardCharsets.UTF_8));

            OPCPackage signed = manager.signDocument(OPCPackage.open(new ByteArrayInputStream(docx)), signer.pem, time,
                    Base64.getEncoder().encodeToString(value), info);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            signed.save(out);
            String signature = new String(OPCPackage.open(new ByteArrayInputStream(out.toByteArray()))
                    .getPart(PackagingURIHelper.createPartName("/_xmlsignatures/sig1.xml")).getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            // (?s) lets .* cross newlines, and the capture keeps the text between the
            // SignatureValue tags. If the tag were absent, replaceAll would return the whole XML
            // and the Base64 decode below would throw.
            String written = signature.replaceAll("(?s).*<SignatureValue[^>]*>([^<]*)</SignatureValue>.*", "$1");
            // Verifying over the handed-out bytes proves the written value signs exactly that
            // signed info.
            assertTrue(signer.verify(signedInfo.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(written)));
            java.util.regex.Matcher digests = java.util.regex.Pattern.compile("<DigestValue>([^<]+)</DigestValue>").matcher(signedInfo);
            for (int count = 0; count < 3; count++) {
                // The first three DigestValue elements of the signed info must each appear
                // verbatim in the written signature. With fewer than three, find() returns false
                // and the assertion fails, reporting the signed info.
                assertTrue(digests.find() && signature.contains(digests.group()), signedInfo);
            }
        }
    }
}
