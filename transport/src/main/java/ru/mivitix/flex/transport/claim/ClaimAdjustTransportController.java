/*
 * Exposes claim adjustment operations over HTTP under /api/v1/claim/adjust, with each handler
 * handing its request to the injected ClaimAdjustService and turning the outcome into a response.
 * The write handlers share one pattern: log, call the service inside a try, and on any exception
 * log it and answer 500 with a ResponseBody of false and the exception text; otherwise answer 200
 * with either a ResponseBody of true or a ResponseBodyUid. Download handlers get bytes from the
 * service and wrap them in attachment headers, with the two file endpoints sharing
 * fileResponseBuilder. The controller's only state is the service reference, so its handlers need
 * no call order.
 */
package ru.mivitix.flex.transport.claim;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.javatuples.Pair;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.ResponseBodyUid;
import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.claim.ClaimComment;
import ru.mivitix.flex.core.entities.claim.ClaimFile;

@RestController
@RequestMapping(value = "/api/v1/claim/adjust")
public class ClaimAdjustTransportController {
    /**
     * One logger for the class; the write handlers pass the exception to it, so stack traces are
     * kept.
     */
    private static final Log log = LogFactory.getLog(ClaimAdjustTransportController.class);
    /**
     * The only collaborator, set once in the constructor and shared by every request thread.
     */
    private final ClaimAdjustService claimAdjustService;

    /**
     * A single constructor, so Spring injects the service through it without an explicit
     * annotation.
     */
    public ClaimAdjustTransportController(ClaimAdjustService claimAdjustService) {
        this.claimAdjustService = claimAdjustService;
    }

    //создание нового убытка
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity createNewClaim (@RequestBody Claim claim) {
        log.debug("createNewClaim");
        try {
            claimAdjustService.createNewClaim(claim);
        }
        catch (Exception e) {
            log.error("Claim creation failed", e);
            // The service's exception text goes back to the client; an exception with no message
            // yields the text "Claim creation failed. null".
            return ResponseEntity.status(500).body(new ResponseBody(false, "Claim creation failed. " + e.getMessage()));
        }
        // The uid is read from the same Claim instance after the service call, so the client gets
        // whatever value that object holds once the service returns.
        return ResponseEntity.ok().body(new ResponseBodyUid(claim.getUid()));
    }

    //обновление нового убытка
    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity updateClaim (@RequestBody Claim claim) {
        log.debug("updateClaim");
        // Logged before the try, so a failed update still leaves the requested uid in the debug
        // log.
        log.debug("uid: " + claim.getUid());
        try {
            claimAdjustService.updateClaim(claim);
        }
        catch (Exception e) {
            log.error("Claim update failed", e);
            // Same failure shape as creation, but with a colon separator instead of a period.
            return ResponseEntity.status(500).body(new ResponseBody(false, "Claim update failed: " + e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    //удаление нового убытка
    @DeleteMapping(value = "/{uid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public  ResponseEntity deleteNewClaim (@PathVariable UUID uid) {
        log.debug("deleteNewClaim");
        log.debug("uid: " + uid);
        try {
            claimAdjustService.deleteNewClaim(uid);
        }
        catch (Exception e) {
            log.error("Claim deletion failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Claim deletion failed: " + e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    //отзыв заявления
    @PostMapping(value = "/recall/{uid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity recall(@PathVariable UUID uid) {
        log.debug("recall");
        log.debug("uid: " + uid);
        try {
            claimAdjustService.recallClaim(uid);
        }
        catch (Exception e) {
            log.error("Claim recall failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Claim recall failed: " + e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    //сохранение файла заявления
    @PostMapping(value = "/file/{categoryUid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity putClaimFile(@PathVariable UUID categoryUid, @RequestParam("file") MultipartFile file) {
        log.debug("putClaimFile");
        try {
            ClaimFile claimFile = claimAdjustService.storeFile(categoryUid, file);
            // Returned inside the try because claimFile exists only there; the client gets the uid
            // of the newly stored file record.
            return ResponseEntity.ok().body(new ResponseBodyUid(claimFile.getUid()));
        }
        catch (Exception e) {
            log.error("File upload failed: ", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "File upload failed: " + e.getMessage()));
        }
    }

    //удаление файла заявления
    @DeleteMapping(value = "/file/{uid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteClaimFile(@PathVariable UUID uid) {
        log.debug("deleteClaimFile");
        try {
            claimAdjustService.deleteFile(uid);
        }
        catch (Exception e) {
            log.error("File deletion failed: ", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "File deletion failed: " + e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    //отправка убытка в страховую компанию
    @PostMapping(value = "/sendToInsurance/{uid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity sendToInsurance(@PathVariable UUID uid) {
        log.debug("sendToInsurance");
        log.debug("uid: " + uid);
        try {
            claimAdjustService.sendToInsurance(uid);
        }
        catch (Exception e) {
            log.error("Claim send failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Send to insurance failed: " + e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    //добавление коментария
    @PostMapping(value = "/comment", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity comment(@RequestBody ClaimComment claimComment) {
        log.debug("comment");
        // Only the parent uid is logged, which ties the comment to its target in the debug log.
        log.debug("parentUid: " + claimComment.getParentUid());
        try {
            claimAdjustService.comment(claimComment);
        }
        catch (Exception e) {
            log.error("Comment failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Comment failed: " + e.getMessage()));
        }
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    //получение бланка заявления
    @GetMapping(value = "/claimStatementForm/{claimUid}")
    public ResponseEntity getClaimStatement(@PathVariable UUID claimUid) {
        // Declared before the try but used only inside it, since both the success and the failure
        // paths return from within the try statement.
        byte[] xlsx;
        try {
            xlsx = claimAdjustService.getClaimStatementForm(claimUid);
            HttpHeaders httpHeaders = new HttpHeaders();
            // URLEncoder does form encoding, so Cyrillic letters become percent-escaped UTF-8
            // bytes and each space becomes '+'.
            String urlEncodedFileName = URLEncoder.encode("Заявление о страховом случае.xlsx", StandardCharsets.UTF_8);
            // Turns the '+' signs back into spaces, for example "a b.xlsx" encodes to "a+b.xlsx"
            // and comes back as "a b.xlsx"; a real '+' was already encoded as %2B, so it is
            // untouched.
            String resultFileName = urlEncodedFileName.replace('+', ' ');
            httpHeaders.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + resultFileName);
            httpHeaders.add("Content-Transfer-Encoding", "binary");
            // Unlike the shared builder, this sets the spreadsheet media type, so clients can open
            // the body as an xlsx workbook.
            return ResponseEntity.ok()
                    .headers(httpHeaders)
                    .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                    .body(xlsx);
        } catch (Exception e) {
            log.error("Claim statement form download failed", e);
            // Unlike the other handlers, the error body leaves out the exception text.
            return ResponseEntity.status(500).body(new ResponseBody(false, "Claim statement form download failed"));
        }
    }

    @GetMapping(value = "/file/{uid}")
    public ResponseEntity getClaimFile(@PathVariable UUID uid, HttpServletResponse response) {
        log.debug("getClaimFile");
        log.debug("uid: " + uid.toString());
        try {
            // value0 is the file name used for the download header, and value1 is the file
            // content.
            Pair<String, byte[]> fileNameBytes = claimAdjustService.getClaimFileBytes(uid);
            return fileResponseBuilder(fileNameBytes);
        }
        catch (Exception e) {
            // Only the message is logged here, without the stack trace, and that message is also
            // the whole error text sent to the client.
            log.error("File download failed: " + e.getMessage());
            return ResponseEntity.status(500).body(new ResponseBody(false, e.getMessage()));
        }

    }

    @GetMapping(value = "/resolutionFile/{uid}")
    public ResponseEntity getResolutionFile(@PathVariable UUID uid, HttpServletResponse response) {
        log.debug("getClaimFile");
        log.debug("uid: " + uid.toString());
        try {
            // Same flow as getClaimFile, but the name and bytes come from the resolution file
            // lookup.
            Pair<String, byte[]> fileNameBytes = claimAdjustService.getResolutionFileBytes(uid);
            return fileResponseBuilder(fileNameBytes);
        }
        catch (Exception e) {
            log.error("Resolution file download failed: " + e.getMessage());
            return ResponseEntity.status(500).body(new ResponseBody(false, e.getMessage()));
        }
    }

    /**
     * Builds a 200 attachment response from a (name, bytes) pair; any exception thrown here, such
     * as one from encoding a null name, reaches the caller's catch and becomes a 500.
     */
    private ResponseEntity fileResponseBuilder(Pair<String, byte[]> fileNameBytes) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Same encoding as the statement form: UTF-8 percent escapes, with '+' turned back into
        // spaces below; the filename is sent unquoted.
        String urlEncodedFileName = URLEncoder.encode(fileNameBytes.getValue0(), StandardCharsets.UTF_8);
        String resultFileName = urlEncodedFileName.replace('+', ' ');
        httpHeaders.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + resultFileName);
        httpHeaders.add("Content-Transfer-Encoding", "binary");
        // The content type is the generic octet stream because the stored file's real type is not
        // known here.
        return ResponseEntity.ok()
                .headers(httpHeaders)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(fileNameBytes.getValue1());
    }
}
