/*
 * Exercises the claim file endpoints against a real directory. A category committed under a claim
 * ties uploads to that claim's insurer, so files land under /tk_ext/InsuranceMSP/{today}/{uid} and
 * are registered through claimFile. The photo's registration is committed back before it is
 * downloaded and deleted. The same claim then supplies the resolution file and the statement form,
 * and the last call checks the error for an unknown category.
 */
package ru.mivitix.flex.transport.claim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Claim files uploaded under /tk_ext/{insurer}/{date}, registered in the claims chaincode,
 * downloaded and deleted; the insurer's resolution file downloaded; the claim statement form
 * filled from the claim and its invoice.
 */
class ClaimFilesTest extends ClaimNodeTest {

    /**
     * Posts one multipart file to a category and returns the JSON reply, which holds either the
     * new file's uid or a message.
     */
    private Map<?, ?> upload(UUID categoryUid, String name, byte[] content) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file(name, content));
        return rest.postForObject("/api/v1/claim/adjust/file/" + categoryUid, form, Map.class);
    }

    @Test
    void claimFilesAndFormsAreKeptAndDownloaded() throws Exception {
        // The claim below names InsuranceMSP, and uploads for it are written under this folder.
        Path insurerRoot = Files.createDirectories(Paths.get("/tk_ext/InsuranceMSP"));
        UUID invoiceUid = invoice("A-3", LocalDate.of(2021, 1, 15));
        UUID claimUid = UUID.randomUUID();
        UUID resolutionFile = UUID.randomUUID();
        // The invoice fields, names, policy and sum of this claim feed the statement form that is
        // checked at the end.
        commit("claim", "claims", "uid", claimUid, "{\"id\":\"" + claimUid + "\",\"invoiceUID\":\"" + invoiceUid
                + "\",\"invoiceNumber\":\"A-3\",\"invoiceDate\":\"2021-01-15\",\"insuranceCompanyName\":\"insurance\","
                + "\"insuranceCompanyMSP\":\"InsuranceMSP\",\"transportCompanyName\":\"transport\",\"applicant\":\"Иванов\","
                + "\"insurancePolicyNumber\":\"POL-3\",\"text\":\"damage\",\"requestedSum\":150050,\"status\":\"created\"}");
        UUID categoryUid = UUID.randomUUID();
        // Uploads name a category, not a claim; the category's claimId leads to the claim and its
        // insurer.
        commit("claimCategory", "claim_category", "uid", categoryUid,
                "{\"id\":\"" + categoryUid + "\",\"claimId\":\"" + claimUid + "\",\"categoryType\":\"photo\"}");

        UUID photo = UUID.fromString((String) upload(categoryUid, "фото 1.jpg", new byte[]{1, 2, 3}).get("uid"));
        // The JSON sent to claimFile is committed back unchanged, so the photo has a claim_file
        // row. act.pdf is never committed and is only checked on disk.
        String registered = lastArgument("claimFile");
        assertEquals(photo.toString(), new ObjectMapper().readValue(registered, Map.class).get("id"));
        commit("claimFile", "claim_file", "uid", photo, registered);
        UUID act = UUID.fromString((String) upload(categoryUid, "act.pdf", new byte[]{4, 5}).get("uid"));
        // Stored bytes sit under today's date folder, named by the returned uid alone.
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(insurerRoot.resolve(LocalDate.now() + "/" + act)));

        ResponseEntity<byte[]> download = rest.getForEntity("/api/v1/claim/adjust/file/" + photo, byte[].class);
        assertArrayEquals(new byte[]{1, 2, 3}, download.getBody());
        // The non-ASCII bytes of the name are percent-encoded, while the space and ".jpg" stay
        // literal.
        assertEquals("attachment; filename=%D1%84%D0%BE%D1%82%D0%BE 1.jpg",
                download.getHeaders().getFirst("Content-Disposition"));
        rest.exchange("/api/v1/claim/adjust/file/" + photo, HttpMethod.DELETE, HttpEntity.EMPTY, Map.class);
        assertEquals("{\"id\":\"" + photo + "\"}", lastArgument("deleteClaimFile"));

        // The resolution file goes in the insurer's resolution folder under its uid, and the
        // claim_resolution row ties that uid to the claim.
        Files.write(Files.createDirectories(insurerRoot.resolve("resolution")).resolve(resolutionFile.toString()),
                "решение".getBytes(StandardCharsets.UTF_8));
        commit("claimResolution", "claim_resolution", "claim_uid", claimUid, "{\"claimUid\":\"" + claimUid
                + "\",\"resolutionFileUid\":\"" + resolutionFile + "\",\"resolutionFileName\":\"r.txt\"}");
        assertEquals("решение", new String(rest.getForObject("/api/v1/claim/adjust/resolutionFile/" + resolutionFile,
                byte[].class), StandardCharsets.UTF_8));

        StringBuilder form = new StringBuilder();
        // getStringCellValue fails on numeric cells, so every cell must be text. Cells are joined
        // with '|', so each value below must fill a whole cell.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(
                rest.getForObject("/api/v1/claim/adjust/claimStatementForm/" + claimUid, byte[].class)))) {
            for (Row row : workbook.getSheetAt(0)) {
                for (Cell cell : row) {
                    form.append(cell.getStringCellValue()).append('|');
                }
            }
        }
        // The invoice date appears as dd.MM.yyyy. Cities and cargo come from the invoice, 1000
        // руб. 0 коп. from its 100000 kopecks of freight, and 1500 руб. 50 коп. from the claim's
        // 150050.
        for (String value : new String[]{"|insurance|", "|transport|", "|POL-3|", "|№ A-3 от 15.01.2021|", "|Иванов|",
                "|Москва|", "|Казань|", "|Мебель|", "|1000 руб. 0 коп.|", "|Повреждение|", "|1500 руб. 50 коп.|"}) {
            assertTrue(form.indexOf(value) >= 0, value + " in " + form);
        }
        assertTrue(form.indexOf("<") < 0, form.toString());

        // An unknown category is reported in the reply's message, and no uid is returned.
        assertEquals("File upload failed: Category not found", upload(UUID.randomUUID(), "x.jpg", new byte[]{1}).get("message"));
    }
}
