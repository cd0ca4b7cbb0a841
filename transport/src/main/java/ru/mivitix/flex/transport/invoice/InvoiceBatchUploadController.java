/*
 * REST endpoints that drive spreadsheet batch uploads of invoices as tasks keyed by a UUID, with
 * the task state held by the batch upload manager. A parsing configuration must be posted first;
 * it is stored as JSON in the shared Configuration, and validation refuses to run without it.
 * Validation reads the first sheet of an uploaded workbook under a new task UID and returns that
 * UID. The caller then polls the task's status and counts, browses or deletes pending entries, and
 * confirms the task to start the upload. Errors become 500 responses, most with a generic
 * ResponseBody.
 */
package ru.mivitix.flex.transport.invoice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.mivitix.flex.core.BatchProcessingTaskDetails;
import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.enums.BatchProcessingStep;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.UploadType;

@RestController
@RequestMapping("/api/invoices/batch")
public class InvoiceBatchUploadController {

    private static final Log log = LogFactory.getLog(InvoiceBatchUploadController.class);

    private final InvoiceBatchUploadManager invoiceBatchUploadManager;

    /**
     * Shared configuration that holds the parsing setup as a JSON string under
     * "sheetParsingConfiguration".
     */
    private final Configuration configuration;

    public InvoiceBatchUploadController(InvoiceBatchUploadManager invoiceBatchUploadManager,
                                        Configuration configuration) {
        this.invoiceBatchUploadManager = invoiceBatchUploadManager;
        this.configuration = configuration;
    }

    @PostMapping(value = "/configuration", consumes = "application/json")
    public ResponseEntity uploadConfiguration(@RequestBody SheetParsingConfiguration sheetParsingConfiguration) {
        log.debug("uploadConfiguration");
        try {
            // Each post replaces any earlier configuration under the same key.
            configuration.setProperty("sheetParsingConfiguration", new ObjectMapper().writeValueAsString(sheetParsingConfiguration));
            return ResponseEntity.ok().body(null);
        }catch (Exception e){
            log.error("Configuration upload failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Configuration upload failed"));
        }
    }

    @PostMapping(value = "/validate", produces = "application/json")
    public ResponseEntity validateInvoices(@RequestParam("file") MultipartFile file,
                                           @RequestParam("insuranceType")InsuranceType insuranceType) {
        // Checked before any file reading, so a missing configuration fails fast with 500.
        if(!configuration.containsKey("sheetParsingConfiguration")){
            return ResponseEntity.status(500).body(new ResponseBody(false, "Parsing configuration undefined"));
        }
        log.debug("validateInvoices");
        try {
            UUID taskUUID = UUID.randomUUID();
            String fileName = file.getOriginalFilename();
            log.debug("start time: " + new Date().getTime());
            // The file is read as an .xlsx workbook, and only its first sheet is used.
            // getLastRowNum is the zero-based index of the last row, so rows 0 to 10 report a
            // count of 10.
            Workbook workbook = new XSSFWorkbook(file.getInputStream());
            Sheet sheet = workbook.getSheetAt(0);
            int rowCount = sheet.getLastRowNum();
            Iterator<Row> rows = sheet.iterator();
            // The returned details carry the task UID that the status, find and confirm endpoints
            // expect.
            invoiceBatchUploadManager.validateInvoices(rows, rowCount, fileName, taskUUID, insuranceType);
            return ResponseEntity.ok().body(new BatchProcessingTaskDetails(fileName, taskUUID, rowCount));
         }catch (Exception e){
            log.error("Invoice upload failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Invoice upload failed"));
        }
    }

    @PostMapping("/{uid}/confirm")
    public ResponseEntity updateInvoices(@PathVariable("uid") UUID taskUID) {
        log.debug("updateInvoices");
        try {
            log.debug("start time: " + new Date().getTime());
            // Starts the upload of the entries validated under this task UID; success returns an
            // empty 200.
            invoiceBatchUploadManager.updateInvoices(taskUID);
            return ResponseEntity.ok().build();
        }catch (Exception e){
            log.error("Invoice upload failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Invoice upload failed"));
        }
    }

    @GetMapping("/{uid}")
    public ResponseEntity getTaskResult(@PathVariable("uid") UUID uid) {
        // Upload completion is queried only after the upload has started. The step is uploading
        // when validation finished and the upload started, validation while validation has
        // started, and otherwise uploading.
        BatchProcessingTaskDetails res = new BatchProcessingTaskDetails();
        boolean validateStarted = invoiceBatchUploadManager.isValidateStarted(uid);
        boolean validateFinished = false;
        if (validateStarted) {
            validateFinished = invoiceBatchUploadManager.isValidateFinished(uid);
        }
        boolean uploadStarted = invoiceBatchUploadManager.isUploadStarted(uid);
        boolean uploadFinished = false;

        if (uploadStarted) {
            uploadFinished = invoiceBatchUploadManager.isUploadFinished(uid);
        }

        if (validateFinished && uploadStarted) {
            res.setStep(BatchProcessingStep.uploading);
        } else if (validateStarted) {
            res.setStep(BatchProcessingStep.validation);
        } else {
            res.setStep(BatchProcessingStep.uploading);
        }

        // A one-element page is enough here: only its total count and its first entry's file name
        // and task UID are used.
        Page<InvoiceValidationEntry> pTotal =
                invoiceBatchUploadManager.findPendingInvoices(uid, new FindJsonParams(),
                PageRequest.of(0,1));

        Map<UploadType, Long> stats = new HashMap<>();

        // Issues one count query per upload type except total, each filtering entries whose
        // "uploadType" equals that type, built with an anonymous HashMap initializer.
        for(UploadType type: UploadType.values()){
            if(!type.equals(UploadType.total)) {
                Page<InvoiceValidationEntry> pageWithCount =
                        invoiceBatchUploadManager.findPendingInvoices(uid, new FindJsonParams(0, 1,
                                Lists.newArrayList(
                                        new FindJsonParams.Condition("uploadType", FindJsonParams.Operator.EQUALS,
                                                new HashMap<String, Object>() {{
                                                    put("value", type);
                                                }})
                                )),
                        PageRequest.of(0, 1));
                stats.put(type, pageWithCount.getTotalElements());
            }
        }

        stats.put(UploadType.total, pTotal.getTotalElements());

        // A task with no entries returns only its step, without counts or progress.
        if(pTotal.getTotalElements() > 0) {
            res.setFileName(pTotal.iterator().next().getFileName());
            res.setTaskUID(pTotal.iterator().next().getTaskUID());
            if (!uploadStarted) {
                // Before the upload starts, progress is 1.0 once validation has finished and 0.0
                // otherwise; after that the manager's upload progress is used.
                res.setProgress(validateFinished ? 1.0f : 0.0f);
            } else {
                res.setProgress(invoiceBatchUploadManager.getUploadProgress(uid));
            }
            res.setCounts(stats);
            // The result is fetched only after the upload has finished, and a failure to fetch it
            // returns 500 with the exception message.
            if (uploadFinished) {
                try {
                    res.setResult(invoiceBatchUploadManager.getUploadResult(uid));
                } catch (Exception e) {
                    log.error("InvoiceUploadFailed", e);
                    return ResponseEntity.status(500).body(e.getMessage());
                }
            }

        }
        return ResponseEntity.ok().body(res);
    }

    @PostMapping(value = "/{uid}/find", consumes = "application/json")
    public ResponseEntity getInvoices(@PathVariable("uid") UUID uid, @RequestBody FindJsonParams params) {
        // Filters, paging and sorting come entirely from the posted params.
        return ResponseEntity.ok().body(invoiceBatchUploadManager.findPendingInvoices(uid, params));
    }

    @PostMapping(value = "/delete", consumes = "application/json", produces = "application/json")
    public ResponseEntity deleteInvoices(@RequestBody List<Invoice> invoices) {
        log.debug("deleteInvoices");
        try {
            log.debug("start time: " + new Date().getTime());
            // Only the UIDs of the posted invoices are used, and any other fields are ignored.
            invoiceBatchUploadManager.deleteInvoices(invoices.stream().map(Invoice::getUid).collect(Collectors.toList()));
            return ResponseEntity.ok().body(null);
        }catch (Exception e){
            log.error("Invoice upload failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Invoice upload failed"));
        }
    }
}
