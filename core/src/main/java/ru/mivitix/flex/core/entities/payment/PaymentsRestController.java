/*
 * REST endpoints under /api/payments for listing, reading, searching and downloading bills, and
 * for marking a bill paid. Reads and searches go to BillManager, while the paid flag and the
 * document bytes go through BillService to the chaincode. Download first checks through
 * BillManager that the bill exists. It then returns the stored file for the requested type as a
 * Word document.
 */
package ru.mivitix.flex.core.entities.payment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.db.FindJsonParams;

@RestController
@RequestMapping("/api/payments")
public class PaymentsRestController {
    private static final Log log = LogFactory.getLog(PaymentsRestController.class);
    private final BillManager billManager;
    private final BillService billService;

    public PaymentsRestController(BillManager billManager, BillService billService) {
        this.billManager = billManager;
        this.billService = billService;
    }

    /**
     * Returns every bill from BillManager as a JSON list, with no paging.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity readAllBills() {
        log.debug("readBill");
        List<Bill> bills = billManager.getAllBills();
        return ResponseEntity.ok().body(bills);
    }

    @GetMapping(value = "/{uid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Bill> readBill(@PathVariable String uid) {
        log.debug("readBill");
        log.debug("uid: " + uid);
        // UUID.fromString rejects a malformed id with IllegalArgumentException before BillManager
        // is called.
        Bill bill = billManager.getBill(UUID.fromString(uid));
        return ResponseEntity.ok().body(bill);
    }

    @PutMapping(value = "/{uid}/paid", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity changeStatus(@PathVariable String uid) {
        // Any failure, including a malformed id, yields 500 with a ResponseBody flagged false and
        // the exception message. Success yields 200, flagged true with no message.
        try {
            billService.setBillPaid(UUID.fromString(uid));
        } catch (Exception e) {
            log.error("Bill status update failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    @PostMapping(value = "/find", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getAll(@RequestBody FindJsonParams<Bill> findJsonParams) {
        // The search criteria and paging arrive in the JSON body and go to BillManager unchanged.
        // The resulting Spring Data page is returned as JSON.
        Page<Bill> page = billManager.find(findJsonParams);
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(page);
    }

    @GetMapping("/{uid}/download")
    public ResponseEntity getPolicyBodyForPrint(@PathVariable("uid") UUID uid, @RequestParam("doc") BillDocType docType) {
        // Spring binds the doc parameter to a BillDocType constant by name. A missing bill gives
        // 404 with a plain text message.
        Bill bill = billManager.getBill(uid);
        if (bill==null) return ResponseEntity.status(404).body(String.format("No bill with UID %s", uid.toString()));
        // getBillFile returns null on any chaincode error, and that null becomes the body of a 200
        // response with no content.
        byte[] docx = billService.getBillFile(uid, docType);
        HttpHeaders httpHeaders = new HttpHeaders();
        String URLEncodedFileName = URLEncoder.encode(bill.getId()+".docx", StandardCharsets.UTF_8);
        URLEncodedFileName.replace('+', ' ');
        // The response is marked as an attachment and sent as binary with the Word document media
        // type.
        httpHeaders.add("Content-Disposition", "attachment");
        httpHeaders.add("Content-Transfer-Encoding", "binary");
        return ResponseEntity.ok()
                .headers(httpHeaders)
                .contentType(MediaType.parseMediaType(
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                .body(docx);
    }

}
