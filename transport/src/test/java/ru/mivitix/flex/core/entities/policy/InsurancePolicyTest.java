/*
 * Exercises the policy endpoints against policy_body, policy_row and invoice rows inserted
 * straight into the database, with the fabric fixture seeded to answer insurance chaincode
 * functions by name. The policy and row helpers build that database state. One test covers finding
 * and listing, one covers generated and chaincode-supplied documents and exports, and one walks
 * signing from signed info through signature submission to stamped docx and xlsx copies. Replies
 * are seeded before the request that uses them, so the order of seeding and calling within each
 * test matters.
 */
package ru.mivitix.flex.core.entities.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.bind.DatatypeConverter;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.google.protobuf.ByteString;

import ru.mivitix.flex.core.signature.GostSigner;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Finding and listing policies, their documents, signed info, signing and stamped
 * copies, through REST and GraphQL, with the insurance and signature chaincodes' replies seeded.
 */
class InsurancePolicyTest extends NodeTest {

    /**
     * Inserts one cargo policy_body on DATA_CHANNEL with fixed companies, MSPs and totals, and a
     * start date one day before date. The transport side's signature flag and fingerprint come
     * from the arguments, while the insurance side stays unsigned with fingerprint ins-fp. Returns
     * the new id.
     */
    private UUID policy(String contract, LocalDate date, String entityVersion, boolean signed, String fingerprint) {
        UUID uid = UUID.randomUUID();
        jdbc.update("insert into policy_body (id, entity_version, insurance_type, contract_number, date, start_date, "
                        + "transport_company_name, transport_company_msp, insurance_company_name, insurance_company_msp, "
                        + "total_in_kops, freight, invoices_count, total_insurance_sum, created_date_time, "
                        + "transport_policy_signature_has_signature, transport_policy_signature_cert_fingerprint, "
                        + "insurance_policy_signature_has_signature, insurance_policy_signature_cert_fingerprint, channel_name, block_number) "
                        + "values (?, ?, 'cargo', ?, ?, ?, 'Transport Co', 'TransportMSP', 'Insurance Co', 'InsuranceMSP', "
                        + "300000, 1000, 2, 250000, now(), ?, ?, false, 'ins-fp', ?, 1)",
                uid, entityVersion, contract, date, date.minusDays(1), signed, fingerprint, DATA_CHANNEL);
        return uid;
    }

    /**
     * Adds a policy_row for the policy and an invoice row that share one random uid and the given
     * number, so joins from rows to invoices find both; insuranceSum is in kops.
     */
    private void row(UUID policy, String contract, String invoiceNumber, long insuranceSum) {
        UUID invoice = UUID.randomUUID();
        jdbc.update("insert into policy_row (invoice_uid, insurance_type, insurance_number, insurance_uid, cargo_kind, "
                        + "invoice_date, departure_city_name, arrival_city_name, invoice_number, insurance_sum, "
                        + "total_sum_in_kops, freight, insurance_section, channel_name, block_number) "
                        + "values (?, 'cargo', ?, ?, 'Furniture', '2021-03-01', 'Moscow', 'Kazan', ?, ?, 500000, 100, 2, ?, 1)",
                invoice, contract, policy, invoiceNumber, insuranceSum, DATA_CHANNEL);
        jdbc.update("insert into invoice (uid, number, departure_kladr, arrival_kladr, freight_in_kops, amount, net_volume, net_weight, "
                + "declared_value_in_kops, created_date_time, block_number) values (?, ?, '77', '16', 100, 1, 0, 0, 500000, now(), 1)", invoice, invoiceNumber);
    }

    /**
     * Loads a classpath template as raw bytes, either to seed as a chaincode reply or to build an
     * upload.
     */
    private static byte[] resource(String name) throws Exception {
        return new ClassPathResource(name).getInputStream().readAllBytes();
    }

    @Test
    void findsAndListsPolicies() {
        // A random date in the 3000 days from 2090 onward makes it unlikely that the date filter
        // meets any other policy, so the list should hold exactly the two inserted here.
        LocalDate date = LocalDate.of(2090, 1, 1).plusDays(new java.util.Random().nextInt(3000));
        String contract = "F-" + UUID.randomUUID();
        UUID first = policy(contract, date, null, false, null);
        policy(contract + "-2", date, null, false, null);

        assertEquals(2, rest.getForObject("/api/policy?insuranceType=cargo&date=" + date, List.class).size());
        assertEquals(2, rest.getForObject("/api/v1/policy?insuranceType=cargo&date=" + date, List.class).size());
        // With no policy on the date, the endpoint answers 500 with a body beginning Policy not
        // found rather than an empty list.
        ResponseEntity<String> none = rest.getForEntity("/api/policy?insuranceType=cargo&date=1999-01-01", String.class);
        assertEquals(500, none.getStatusCodeValue());
        assertTrue(none.getBody().startsWith("Policy not found"));
        assertEquals(contract, rest.getForObject("/api/policy/" + first, Map.class).get("contractNumber"));

        // An EQUALS condition on the unique contract number narrows the search to the first policy
        // alone.
        Map<?, ?> found = rest.postForObject("/api/policy/find", Map.of("findConditions", List.of(Map.of("field", "contractNumber",
                "operator", "EQUALS", "compareTo", Map.of("value", contract)))), Map.class);
        assertEquals(1, ((List<?>) found.get("content")).size());
        // The maximum date must lie after the seeded date, and cool-date must be exactly three
        // days before it.
        LocalDate max = LocalDate.parse(rest.getForObject("/api/policy/max-date", String.class));
        assertTrue(max.isAfter(date));
        assertEquals(max.minusDays(3), LocalDate.parse(rest.getForObject("/api/policy/cool-date", String.class)));

        // One GraphQL request runs both the paged search and the single read; the search's id and
        // the read's date must both match the first policy.
        Map<?, ?> data = graphql("{ findInsurancePolicy(page: 0, contractNumber: \"" + contract + "\") { totalElements "
                + "content { ... on InsurancePolicy { id contractNumber } } } getInsurancePolicy(uid: \"" + first + "\") { date } }");
        List<?> content = (List<?>) ((Map<?, ?>) data.get("findInsurancePolicy")).get("content");
        assertEquals(first.toString(), ((Map<?, ?>) content.get(0)).get("id"));
        assertEquals(date.toString(), ((Map<?, ?>) data.get("getInsurancePolicy")).get("date"));
    }

    @Test
    void downloadsPolicyDocuments() throws Exception {
        String contract = "D-" + UUID.randomUUID().toString().substring(0, 8);
        UUID local = policy(contract, LocalDate.of(2021, 3, 2), null, false, null);
        row(local, contract, "INV-1", 150000);
        row(local, contract, "INV-2", 50000);
        // This policy carries entity version insurance:v2 and the test expects its docx to be the
        // zip seeded as the getPolicyDocxByUID reply, while local has no version and is rendered
        // from its database rows.
        UUID remote = policy(contract + "-v2", LocalDate.of(2021, 3, 2), "insurance:v2", false, null);
        FabricStandIn.Reply docx = new FabricStandIn.Reply();
        docx.payload = ByteString.copyFrom(resource("printing/TransportMSP_InsuranceMSP_cargo.docx"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicyDocxByUID", docx);
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicyBodyByUID", new FabricStandIn.Reply().payload("{\"contractNumber\":\"body\"}"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicyInvoicesByUID", new FabricStandIn.Reply().payload("number;sum\nINV-1;1500"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicyByUID", new FabricStandIn.Reply().payload("{\"id\":\"" + remote + "\"}"));

        String text = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(
                rest.getForObject("/api/policy/" + local + "/docx", byte[].class)))).getText();
        // The local docx must contain the contract number followed by the date in dd.MM.yyyy form,
        // taken from the policy_body row.
        assertTrue(text.contains(contract + " от 02.03.2021"), text);
        // The SUM(H8:H9) formula in zero-based row 9 shows that the data rows are Excel rows 8 and
        // 9 (indexes 7 and 8), with sums in column H (index 7); INV-2's 50000 kops appears there
        // as 500.0.
        XSSFSheet sheet = new XSSFWorkbook(new ByteArrayInputStream(
                rest.getForObject("/api/v1/policy/" + local + "/bordereau?format=xlsx", byte[].class))).getSheetAt(0);
        assertTrue(sheet.getRow(0).getCell(7).getStringCellValue().contains(contract));
        assertEquals(contract + "-2", sheet.getRow(8).getCell(0).getStringCellValue());
        assertEquals(500.0, sheet.getRow(8).getCell(7).getNumericCellValue());
        assertEquals("sum(h8:h9)", sheet.getRow(9).getCell(7).getCellFormula().toLowerCase());
        assertTrue(new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(rest.getForObject(
                "/api/v1/policy/" + local + "/policy?format=docx", byte[].class)))).getText().contains(contract));
        // ISO-8859-1 maps each byte to one char, so the check sees the raw PK header of the zip
        // returned for the remote policy.
        assertTrue(new String(rest.getForObject("/api/policy/" + remote + "/docx", byte[].class), StandardCharsets.ISO_8859_1)
                .startsWith("PK"));
        assertTrue(rest.getForObject("/api/policy/" + local + "/xlsx", byte[].class).length > 0);

        // Both invoice list endpoints return one entry per policy_row, so two for local.
        assertEquals(2, rest.getForObject("/api/policy/" + local + "/invoices?format=json", List.class).size());
        assertEquals(2, rest.getForObject("/api/v1/policy/" + local + "/bordereau?format=json", List.class).size());
        // The CSV and body endpoints return the seeded chaincode payloads unchanged, even for the
        // local policy.
        assertEquals("number;sum\nINV-1;1500", rest.getForObject("/api/policy/" + local + "/invoices/csv", String.class));
        assertEquals("{\"contractNumber\":\"body\"}", rest.getForObject("/api/policy/" + local + "/body", String.class));
        assertEquals(remote.toString(), rest.getForObject("/api/v1/policy/" + remote, Map.class).get("id"));

        // An unknown uid gives 404 on the docx download but 400 on the v1 document endpoint.
        assertEquals(404, rest.getForEntity("/api/policy/" + UUID.randomUUID() + "/docx", String.class).getStatusCodeValue());
        assertEquals(400, rest.getForEntity("/api/v1/policy/" + UUID.randomUUID() + "/policy?format=docx", String.class).getStatusCodeValue());
    }

    @Test
    void signsPolicyAndStampsCopies() throws Exception {
        // Each signer is seeded into the fabric fixture; transport signs below, and the insurance
        // MSP name is later expected on the stamped signature line.
        GostSigner transport = new GostSigner("TransportMSP", false).seed(FABRIC);
        GostSigner insurance = new GostSigner("InsuranceMSP", false).seed(FABRIC);
        FabricStandIn.Reply docx = new FabricStandIn.Reply();
        docx.payload = ByteString.copyFrom(resource("printing/TransportMSP_InsuranceMSP_cargo.docx"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicyDocxByUID", docx);
        FabricStandIn.Reply xlsx = new FabricStandIn.Reply();
        xlsx.payload = ByteString.copyFrom(resource("printing/dellin-renins-channel.xlsx"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicyXlsxByUID", xlsx);
        // Both sides' stored policy signatures start empty, so the policy is still unsigned when
        // signed info is requested.
        FABRIC.seed(DATA_CHANNEL, "insurance", "getPolicySignaturesByUID", new FabricStandIn.Reply()
                .payload("{\"transportSignature\":{\"policySignature\":\"\"},\"insuranceSignature\":{\"policySignature\":\"\"}}"));
        String contract = "S-" + UUID.randomUUID();
        UUID uid = policy(contract, LocalDate.of(2021, 4, 1), "insurance:v2", false, null);

        // Signed info for the transport fingerprint returns the gost value g2012, a signatureTime,
        // and base64 blobs for the policy and the bordereau.
        Map<?, ?> info = rest.getForObject("/api/policy/" + uid + "/signedinfo?fingerprint=" + transport.fingerprint, Map.class);
        assertEquals("g2012", info.get("gost"));
        Map<?, ?> signedInfo = (Map<?, ?>) info.get("signedInfo");
        byte[] policyInfo = Base64.getDecoder().decode((String) signedInfo.get("policy"));
        assertTrue(new String(policyInfo).contains("gostr34102012-gostr34112012-256"));
        // The sign endpoint receives hex signatures, while the chaincode reply keys below use
        // base64 of the same bytes.
        String policySignature = DatatypeConverter.printHexBinary(transport.sign(policyInfo));
        String bordereauSignature = DatatypeConverter.printHexBinary(
                transport.sign(Base64.getDecoder().decode((String) signedInfo.get("bordereau"))));
        // the chaincode accepts only the request that carries the policy signature made above
        FABRIC.seed(DATA_CHANNEL, "insurance", "putPolicySignature", new FabricStandIn.Reply()
                .payload("{\"success\":false,\"error\":\"signature does not verify\"}"));
        // The key suffix is the base64 of the raw signature bytes, recovered by parsing the hex
        // string; the matching reply reports TransportMSP as signer.
        FABRIC.seed(DATA_CHANNEL, "insurance", "putPolicySignature/" + Base64.getEncoder().encodeToString(
                DatatypeConverter.parseHexBinary(policySignature)), new FabricStandIn.Reply().payload("{\"success\":true,\"signers\":[\"TransportMSP\"]}"));
        ResponseEntity<Map> signed = rest.postForEntity("/api/policy/" + uid + "/sign", Map.of("signatureTime", info.get("signatureTime"),
                "fingerprint", transport.fingerprint, "signature", Map.of("policy", policySignature, "bordereau", bordereauSignature)), Map.class);
        // The response body is included in the failure message, so an error from the sign endpoint
        // is visible in the test output.
        assertEquals(200, signed.getStatusCodeValue(), String.valueOf(signed.getBody()));
        assertEquals(true, signed.getBody().get("success"));

        // The first signedData entry must be the policy; its data is signed again and seeded as
        // another accepted signature.
        Map<?, ?> gql = (Map<?, ?>) graphql("{ getInsurancePolicy(uid: \"" + uid + "\") { signInfo(fingerprint: \"" + transport.fingerprint
                + "\") { gost signatureTime signedData { type data error } } } }").get("getInsurancePolicy");
        Map<?, ?> gqlInfo = (Map<?, ?>) gql.get("signInfo");
        List<?> gqlData = (List<?>) gqlInfo.get("signedData");
        assertEquals("policy", ((Map<?, ?>) gqlData.get(0)).get("type"), String.valueOf(gqlData));
        String gqlSignature = DatatypeConverter.printHexBinary(transport.sign(
                Base64.getDecoder().decode((String) ((Map<?, ?>) gqlData.get(0)).get("data"))));
        FABRIC.seed(DATA_CHANNEL, "insurance", "putPolicySignature/" + Base64.getEncoder().encodeToString(
                DatatypeConverter.parseHexBinary(gqlSignature)), new FabricStandIn.Reply().payload("{\"success\":true}"));
        // The mutation submits one policy signature and returns an empty string on success,
        // otherwise the chaincode's error text.
        Function<String, Object> signInsurancePolicy = signature -> graphql("mutation { signInsurancePolicy(uid: \"" + uid
                + "\", fingerprint: \"" + transport.fingerprint + "\", signatureTime: \"" + gqlInfo.get("signatureTime")
                + "\", signatureValue: [{type: \"policy\", value: \"" + signature + "\"}]) }").get("signInsurancePolicy");
        assertEquals("", signInsurancePolicy.apply(gqlSignature));
        // The bordereau signature matches no seeded key, so the generic failure reply applies and
        // its error text comes back.
        assertEquals("signature does not verify", signInsurancePolicy.apply(bordereauSignature));

        // Without an upload, stamping uses the seeded docx; the result must hold a signature line
        // naming the insurance MSP's signer and no leftover $Sigline placeholder.
        OPCPackage stampedDocx = OPCPackage.open(new ByteArrayInputStream(
                rest.postForObject("/api/policy/" + uid + "/stamped?type=docx", null, byte[].class)));
        String document = new String(stampedDocx.getPart(PackagingURIHelper.createPartName("/word/document.xml"))
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(document.contains("issignatureline=\"t\"") && document.contains(insurance.msp + " signer") && !document.contains("$Sigline"));
        OPCPackage stampedXlsx = OPCPackage.open(new ByteArrayInputStream(
                rest.postForObject("/api/policy/" + uid + "/stamped?type=xlsx", null, byte[].class)));
        // The stamped xlsx built from the seeded workbook must contain a VML drawing part.
        assertNotNull(stampedXlsx.getPart(PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing1.vml")));
        // an uploaded sheet that ends in an extension list gets its legacyDrawing in front of it, where the schema puts it
        OPCPackage withExtLst = OPCPackage.open(new ByteArrayInputStream(resource("printing/dellin-renins-channel.xlsx")));
        PackagePart sheetPart = withExtLst.getPart(PackagingURIHelper.createPartName("/xl/worksheets/sheet1.xml"));
        String sheetXml = new String(sheetPart.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Closing the part's stream writes the edited XML into the package before it is saved.
        try (OutputStream out = sheetPart.getOutputStream()) {
            out.write(sheetXml.replace("</worksheet>", "<extLst/></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        withExtLst.save(upload);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The edited workbook is posted as a multipart file, so stamping works on it instead of
        // the seeded xlsx.
        form.add("file", file("policy.xlsx", upload.toByteArray()));
        String stampedSheet = new String(OPCPackage.open(new ByteArrayInputStream(rest.postForObject("/api/policy/" + uid
                + "/stamped?type=xlsx", form, byte[].class))).getPart(PackagingURIHelper.createPartName("/xl/worksheets/sheet1.xml"))
                .getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The regex requires a self-closing legacyDrawing element directly before the empty extLst
        // and the closing worksheet tag.
        assertTrue(stampedSheet.matches("(?s).*<legacyDrawing [^>]*/><extLst/></worksheet>"), stampedSheet);

        // This policy's transport signature was made with other-fp, so signed info for the
        // transport fingerprint is refused with 500 and a Fingerprint mismatch message.
        UUID signedByOther = policy(contract + "-signed", LocalDate.of(2021, 4, 1), "insurance:v2", true, "other-fp");
        ResponseEntity<String> mismatch = rest.getForEntity("/api/policy/" + signedByOther + "/signedinfo?fingerprint="
                + transport.fingerprint, String.class);
        assertEquals(500, mismatch.getStatusCodeValue());
        assertTrue(mismatch.getBody().startsWith("Fingerprint mismatch"));

        // the own side's fingerprint in its colon-separated form matches the one stored without colons
        UUID signedByUs = policy(contract + "-own", LocalDate.of(2021, 4, 1), "insurance:v2", true, transport.fingerprint);
        // Uppercases the fingerprint and adds a colon after each pair of characters except the
        // last, so ab12cd becomes AB:12:CD.
        String colons = transport.fingerprint.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        ResponseEntity<String> own = rest.getForEntity("/api/policy/" + signedByUs + "/signedinfo?fingerprint=" + colons, String.class);
        assertEquals(200, own.getStatusCodeValue(), own.getBody());
        // The GraphQL signInfo field also accepts the colon form for this policy.
        assertNotNull(((Map<?, ?>) graphql("{ getInsurancePolicy(uid: \"" + signedByUs + "\") { signInfo(fingerprint: \"" + colons
                + "\") { gost } } }").get("getInsurancePolicy")).get("signInfo"));
    }
}
