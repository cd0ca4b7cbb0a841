package ru.mivitix.flex.transport.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import stubs.fabric.FabricStandIn;

/**
 * A claim batch read from an xlsx, validated by the claims chaincode, confirmed, its claims
 * deleted, and the task cache dropped; and the rules by which batch rows are read.
 */
class ClaimBatchTest extends ClaimNodeTest {

    private static final LocalDate CLAIM_DATE = LocalDate.of(2021, 3, 10);

    @Autowired
    private ClaimBatchManager claimBatchManager;

    /** Uploads rows of (number, date, applicant, invoice number, invoice date, reason, sum, delete mark). */
    private UUID validate(Object[]... rows) throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            // The header row pushes data down to sheet row 1, and the entries' index values count
            // data rows from 1 in upload order.
            sheet.createRow(0).createCell(0).setCellValue("№");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    Object value = rows[r][c];
                    // A LocalDate is stored as an Excel date at local midnight, so the reader gets
                    // the same calendar day. Any Number, including a Long invoice number, becomes
                    // a double, and a null leaves no cell.
                    if (value instanceof LocalDate) {
                        row.createCell(c).setCellValue(Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant()));
                    } else if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue((String) value);
                    }
                }
            }
            workbook.write(xlsx);
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file("claims.xlsx", xlsx.toByteArray()));
        // The reply carries only the task's uid, and the task counts as finished once progress
        // equals 1.0.
        UUID task = UUID.fromString((String) rest.postForObject("/api/claims/batch/validate", form, Map.class).get("taskUID"));
        await(task, status -> Double.valueOf(1).equals(((Number) status.get("progress")).doubleValue()));
        return task;
    }

    /**
     * Reads the status every 100 ms, at most 200 times after the first read (about 20 seconds),
     * and returns the last status whether or not done held.
     */
    private Map<?, ?> await(UUID task, Predicate<Map<?, ?>> done) throws InterruptedException {
        Map<?, ?> status = rest.getForObject("/api/claims/batch/" + task, Map.class);
        for (int i = 0; i < 200 && !done.test(status); i++) {
            Thread.sleep(100);
            status = rest.getForObject("/api/claims/batch/" + task, Map.class);
        }
        return status;
    }

    private Map<String, Map<?, ?>> entriesByNumber(UUID task) {
        List<Map<?, ?>> content = (List<Map<?, ?>>) rest.postForObject("/api/claims/batch/" + task + "/find",
                Map.of("pageSize", 100), Map.class).get("content");
        // Keys are each entry's index as text, so the first uploaded row is "1"; a repeated index
        // would make toMap throw.
        return content.stream().collect(Collectors.toMap(e -> e.get("index").toString(), e -> e));
    }

    private static UUID uid(String number) {
        // A name-based UUID of "number:2021-03-10". Seeded replies and expected results are keyed
        // by it, so the test relies on the program deriving the same id for the row's claim.
        return UUID.nameUUIDFromBytes((number + ":" + CLAIM_DATE).getBytes());
    }

    private static Object[] row(String number, Object invoiceNumber, LocalDate invoiceDate, Object sum, String delete) {
        // Applicant and reason are fixed, and any non-null delete mark turns the row into a
        // deletion.
        return new Object[]{number, CLAIM_DATE, "Петров", invoiceNumber, invoiceDate, "loss", sum, delete};
    }

    @Test
    void claimBatchIsValidatedConfirmedAndDropped() throws Exception {
        // A fresh prefix keeps these numbers and uids apart from claims left by earlier runs.
        String prefix = "BT-" + UUID.randomUUID();
        LocalDate invoiceDate = LocalDate.of(2021, 3, 1);
        invoice(prefix, invoiceDate);
        // Row 3's claim must already be synced so that its delete mark has a claim to delete.
        commit("claim", "claims", "uid", uid(prefix + "-3"), "{\"id\":\"" + uid(prefix + "-3") + "\"}");
        // Verdicts per claim id: "false" is counted as a create and "true" as an update, as the
        // counts below show. Row 4 gets no verdict and fails on its unknown invoice.
        FABRIC.seed(DATA_CHANNEL, "claims", "validateClaimBatch", new FabricStandIn.Reply().payload(
                "{\"" + uid(prefix + "-1") + "\":\"false\",\"" + uid(prefix + "-2") + "\":\"true\"}"));
        UUID task = validate(row(prefix + "-1", prefix, invoiceDate, 100, null), row(prefix + "-2", prefix, invoiceDate, 200, null),
                row(prefix + "-3", prefix, invoiceDate, 300, "x"), row(prefix + "-4", "unknown", invoiceDate, 400, null));

        assertEquals(Map.of("create", 1, "update", 1, "delete", 1, "fail", 1, "total", 4),
                rest.getForObject("/api/claims/batch/" + task, Map.class).get("counts"));
        assertEquals("Invoice does not exist", entriesByNumber(task).get("4").get("status"));

        FABRIC.seed(DATA_CHANNEL, "claims", "putClaimBatch", new FabricStandIn.Reply().payload(
                "{\"" + uid(prefix + "-1") + "\":\"created\",\"" + uid(prefix + "-2") + "\":\"updated\"}"));
        // Confirming sends row 3's id to deleteClaim and only the created and updated claims to
        // putClaimBatch, which is why its argument has two entries.
        rest.postForObject("/api/claims/batch/" + task + "/confirm", null, Void.class);
        assertEquals("{\"id\":\"" + uid(prefix + "-3") + "\"}", lastArgument("deleteClaim"));
        // The put result is set later, so the status is polled until result appears; it echoes the
        // seeded reply.
        Map<?, ?> result = (Map<?, ?>) await(task, status -> status.get("result") != null).get("result");
        assertEquals(Map.of(uid(prefix + "-1").toString(), "created", uid(prefix + "-2").toString(), "updated"), result);
        assertEquals(2, new ObjectMapper().readValue(lastArgument("putClaimBatch"), List.class).size());

        // Claim 1 is synced first, and the delete endpoint's deleteClaim argument is just its id
        // object.
        commit("claim", "claims", "uid", uid(prefix + "-1"), "{\"id\":\"" + uid(prefix + "-1") + "\"}");
        rest.postForObject("/api/claims/batch/delete", List.of(Map.of("id", uid(prefix + "-1"))), Void.class);
        assertEquals("{\"id\":\"" + uid(prefix + "-1") + "\"}", lastArgument("deleteClaim"));

        // Once the cache is cleared the task is unknown, and its status carries no taskUID.
        claimBatchManager.clearCache();
        assertNull(rest.getForObject("/api/claims/batch/" + task, Map.class).get("taskUID"));
    }

    @Test
    void batchRowsAreReadByTheirColumns() throws Exception {
        // An eight-digit number (10,000,000 to 99,999,999) written as a numeric cell. The reader
        // must turn the double back into these digits with no fraction or exponent.
        String number = String.valueOf(10_000_000 + (int) (Math.random() * 89_999_999));
        LocalDate invoiceDate = LocalDate.of(2021, 4, 2);
        String shortNumber = String.valueOf(10_000 + (int) (Math.random() * 89_999));
        invoice(number, invoiceDate);
        invoice(shortNumber, invoiceDate);
        // Only the two rows that pass reading get verdicts, and both are creates.
        FABRIC.seed(DATA_CHANNEL, "claims", "validateClaimBatch", new FabricStandIn.Reply().payload(
                "{\"" + uid(number) + "\":\"false\",\"" + uid(number + "-s") + "\":\"false\"}"));
        // Row 2 holds only a number and a date typed as text, which is reported as "Bad date".
        // Rows 3 and 4 share a number, so both are marked as duplicates.
        UUID task = validate(row(number, Long.valueOf(number), invoiceDate, 150.5, null),
                new Object[]{number + "-d", "10.03.2021"}, row(number + "-t", number, invoiceDate, 1, null),
                row(number + "-t", number, invoiceDate, 2, null), row(number + "-s", Long.valueOf(shortNumber), invoiceDate, 1.15, null));

        Map<String, Map<?, ?>> entries = entriesByNumber(task);
        Map<?, ?> claim = (Map<?, ?>) entries.get("1").get("claim");
        // The sum is read in roubles and kept in kopecks (150.5 × 100 = 15050). The program fills
        // in both MSPs, because the row carries neither.
        assertEquals(List.of(number, 15050, "InsuranceMSP", "TransportMSP"), List.of(claim.get("invoiceNumber"),
                claim.get("requestedSum"), claim.get("insuranceCompanyMSP"), claim.get("transportCompanyMSP")));
        assertEquals(List.of("valid", "Bad date", "duplicate", "duplicate"), List.of(entries.get("1").get("status"),
                entries.get("2").get("status"), entries.get("3").get("status"), entries.get("4").get("status")));
        // a numeric invoice number of ordinary size, and a sum whose double product falls just below 115
        Map<?, ?> small = (Map<?, ?>) entries.get("5").get("claim");
        // Getting 115 and not 114 shows that the kopeck sum is rounded, not truncated.
        assertEquals(List.of("valid", shortNumber, 115), List.of(entries.get("5").get("status"), small.get("invoiceNumber"), small.get("requestedSum")));
    }
}
