package ru.mivitix.flex.transport.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.mivitix.flex.transport.invoice.InvoiceApiControllerTest.cargo;
import static ru.mivitix.flex.transport.invoice.InvoiceApiControllerTest.invoice;
import static ru.mivitix.flex.transport.invoice.InvoiceApiControllerTest.key;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn.Reply;

/**
 * An invoice batch from an xlsx sheet, validated by the insurance chaincode, confirmed,
 * deleted, and dropped with the scheduled cache drop; and the row checks of the validation.
 */
class InvoiceBatchUploadTest extends NodeTest {

    @Autowired
    private InvoiceBatchUploadManager manager;

    @BeforeEach
    void configure() {
        // skipRows 1 matches the header row that validate writes at index 0. The column indexes
        // match the positions of the entries in each Object[] row: number, date, declared value,
        // price, insurer, delete mark.
        rest.postForObject("/api/invoices/batch/configuration", json("{\"skipRows\":1,\"columnsMapping\":{\"number\":0,"
                + "\"date\":1,\"declaredValueInKops\":2,\"insurancePrice\":3,\"insuranceCompanyMSP\":4,\"isDelete\":5}}"), String.class);
    }

    /**
     * A name-based UUID built from "TransportMSP:" + number + ":" + the date in yyyy-MM-dd form.
     * It predicts the uid an uploaded row gets, so the seeded chaincode payloads and the database
     * checks can be keyed by it. Row "J17-1" with its dd.MM.yyyy date becomes uid("J17-1", the
     * same day as yyyy-MM-dd).
     */
    static UUID uid(String number, String date) {
        return UUID.nameUUIDFromBytes(("TransportMSP:" + number + ":" + date).getBytes());
    }

    /** Uploads a sheet of rows (number, dd.MM.yyyy date, declared value, price, insurer, delete mark) and waits for validation. */
    UUID validate(Object[]... rows) throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("header");
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i + 1);
            for (int j = 0; j < rows[i].length; j++) {
                // Doubles become numeric cells and strings become text cells; any other type fails
                // the String cast. Null entries and entries past the end of a short row create no
                // cell, so the four-entry row leaves the insurer column empty.
                if (rows[i][j] instanceof Double) {
                    row.createCell(j).setCellValue((Double) rows[i][j]);
                } else if (rows[i][j] != null) {
                    row.createCell(j).setCellValue((String) rows[i][j]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", file("invoices.xlsx", out.toByteArray()));
        form.add("insuranceType", "cargo");
        UUID task = UUID.fromString((String) rest.postForObject("/api/invoices/batch/validate", form, Map.class).get("taskUID"));
        // Polls at most 100 times, 100 ms apart, and stops once progress equals Double 1.0. If
        // validation never finishes it returns anyway, and the caller's assertions fail.
        for (int i = 0; i < 100 && !Double.valueOf(1.0).equals(status(task).get("progress")); i++) {
            Thread.sleep(100);
        }
        return task;
    }

    Map<?, ?> status(UUID task) {
        return rest.getForObject("/api/invoices/batch/" + task, Map.class);
    }

    Map<Object, Object> statuses(UUID task) {
        // Reads one page of up to 100 entries and maps each entry's index to its status. The index
        // equals the sheet row number, with the header as 0, so the first data row is 1.
        // Collectors.toMap throws on a repeated index or a null status.
        List<?> entries = (List<?>) rest.postForObject("/api/invoices/batch/" + task + "/find", json("{\"pageSize\":100}"), Map.class).get("content");
        return entries.stream().map(Map.class::cast).collect(Collectors.toMap(e -> e.get("index"), e -> e.get("status")));
    }

    int rows(UUID a, UUID b) {
        // Gives 0, 1 or 2: how many of the two uids are in the invoice table.
        return jdbc.queryForObject("select count(*) from invoice where uid in (?, ?)", Integer.class, a, b);
    }

    @Test
    void uploadConfirmDeleteAndDropBatch() throws Exception {
        UUID first = uid("J17-1", "2025-03-01");
        UUID second = uid("J17-2", "2025-03-02");
        FABRIC.seed(DATA_CHANNEL, "insurance", "batchValidateInvoice", new Reply().payload("{\"" + first + "\":\"false\",\"" + second + "\":\"false\"}"));
        // the second row's insurer comes from the calculator, the third row's date is bad
        UUID task = validate(new Object[]{"J17-1", "01.03.2025", 500.0, 7.0, "InsuranceMSP"},
                new Object[]{"J17-2", "02.03.2025", 600.0, 8.0},
                new Object[]{"J17-3", "32.13.2025", 700.0, 9.0, "InsuranceMSP"});
        // Only the two rows with valid dates count as creates; the row dated 32.13.2025 is the one
        // failure.
        assertEquals(Map.of("total", 3, "create", 2, "update", 0, "delete", 0, "fail", 1), status(task).get("counts"));
        // The failed row's status names the date field.
        assertTrue(((String) statuses(task).get(3)).contains("\"date\""));

        // The put reply also writes both invoices to their ledger keys, which is what puts the
        // rows into the invoice table.
        FABRIC.seed(DATA_CHANNEL, "insurance", "batchPutInvoice", new Reply()
                .payload("{\"" + first + "\":\"false\",\"" + second + "\":\"false\"}")
                .write(key(first), invoice(first, "J17-1", "2025-03-01", "InsuranceMSP", cargo(700)))
                .write(key(second), invoice(second, "J17-2", "2025-03-02", "InsuranceMSP", cargo(800))));
        rest.postForObject("/api/invoices/batch/" + task + "/confirm", null, String.class);
        // Waits for both the task result and the two mirrored rows, since they arrive separately.
        ControlChannel.await(() -> status(task).get("result") != null && rows(first, second) == 2);
        assertEquals(Map.of(first.toString(), "false", second.toString(), "false"), status(task).get("result"));
        assertEquals(2, rows(first, second));

        FABRIC.seed(DATA_CHANNEL, "insurance", "deleteInvoice", new Reply().delete(key(first)).delete(key(second)));
        rest.postForObject("/api/invoices/batch/delete", json("[{\"uid\":\"" + first + "\"},{\"uid\":\"" + second + "\"}]"), String.class);
        ControlChannel.await(() -> rows(first, second) == 0);
        assertEquals(0, rows(first, second));

        // Drops the cache now instead of waiting for the schedule. After the drop, the task no
        // longer reports a file name.
        manager.clearCache();
        assertNull(status(task).get("fileName"));
    }

    @Test
    void badRowsFailValidation() throws Exception {
        UUID cooled = uid("J17-6", "2020-01-06");
        FABRIC.seed(DATA_CHANNEL, "insurance", "batchValidateInvoice", new Reply().payload("{\"" + cooled + "\":\"Invoice is cooled\"}"));
        // Rows 1 and 2 share number and date, so both are duplicates. Row 3 carries a delete mark
        // for an invoice that does not exist. Row 4's uid is the one the chaincode reports as
        // cooled. Row 5 names an insurer MSP the node does not know. All five fail.
        UUID task = validate(new Object[]{"J17-4", "04.03.2025", 1.0, 1.0, "InsuranceMSP"},
                new Object[]{"J17-4", "04.03.2025", 1.0, 1.0, "InsuranceMSP"},
                new Object[]{"J17-5", "05.03.2025", 1.0, 1.0, "InsuranceMSP", "x"},
                new Object[]{"J17-6", "06.01.2020", 1.0, 1.0, "InsuranceMSP"},
                new Object[]{"J17-7", "07.03.2025", 1.0, 1.0, "NoSuchMSP"});
        assertEquals(Map.of(1, "duplicate", 2, "duplicate", 3, "Invoice marked for removing doesn't exists",
                4, "Invoice is cooled", 5, "Unknown insurance MSP: NoSuchMSP"), statuses(task));
        assertEquals(5, ((Map<?, ?>) status(task).get("counts")).get("fail"));
    }

    @Test
    void refusedValidationFailsTheRows() throws Exception {
        // rows already saved while the sheet is read (every 100 rows) are not left "valid" when the
        // chaincode refuses to validate them, as the confirmation would upload them unvalidated
        FABRIC.seed(DATA_CHANNEL, "insurance", "batchValidateInvoice", new Reply().status(500, "validation refused"));
        // Exactly 100 rows, so they are saved during reading before the chaincode refuses them.
        Object[][] rows = new Object[100][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[]{"J17-8-" + i, "08.03.2025", 1.0, 1.0, "InsuranceMSP"};
        }
        UUID task = validate(rows);
        // Set.copyOf collapses the 100 statuses; a single element proves that every row got the
        // same failure.
        assertEquals(Set.of("Invoice validation failed"), Set.copyOf(statuses(task).values()));
        assertEquals(100, ((Map<?, ?>) status(task).get("counts")).get("fail"));
    }
}
