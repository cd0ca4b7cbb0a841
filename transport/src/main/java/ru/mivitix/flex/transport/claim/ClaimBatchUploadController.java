/*
 * Exposes HTTP endpoints for batch claim uploads from spreadsheets, passing all work to
 * ClaimBatchManager under a per-upload task UUID. A client posts an .xlsx file for validation and
 * gets the UUID back. It then polls the task endpoint for step, progress and per-upload-type
 * counts, confirms the task to apply it, and can page through or delete pending entries. The UUID
 * is the only state linking these calls, and the controller holds nothing besides the manager.
 */
package ru.mivitix.flex.transport.claim;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.MediaType;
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
import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.enums.BatchProcessingStep;
import ru.mivitix.flex.core.enums.UploadType;

@RestController
@RequestMapping("/api/claims/batch")
public class ClaimBatchUploadController {

	private final static Log log = LogFactory.getLog(ClaimBatchUploadController.class);

	private final ClaimBatchManager claimBatchManager;

	public ClaimBatchUploadController(ClaimBatchManager claimBatchManager) {
		this.claimBatchManager = claimBatchManager;
	}

	/**
	 * Reads only the first sheet. An unreadable or non-xlsx upload falls into the catch and
	 * returns a 500 with a generic failure body.
	 */
	@PostMapping(value = "/validate", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity validateClaims(@RequestParam("file") MultipartFile file) {

		log.debug("validateClaims");

		try {
			Workbook workbook = new XSSFWorkbook(file.getInputStream());
			Sheet sheet = workbook.getSheetAt(0);
			// getLastRowNum is the zero-based index of the last row, so a header plus ten data
			// rows gives 10. That value is reported as the task's row count.
			int rowNum = sheet.getLastRowNum();

			// Generated here rather than by the manager and echoed back, so later status, confirm
			// and find requests can address this task.
			UUID taskUUID = UUID.randomUUID();

			String fileName = file.getOriginalFilename();

			log.debug("start time: " + new Date().getTime());
			claimBatchManager.validateClaims(sheet, fileName, taskUUID);

			// The workbook is closed only after validateClaims returns. A close failure is logged
			// but still lets the request succeed.
			try {
				workbook.close();
			} catch (IOException e) {
				log.error("ERROR", e);
			}

			return ResponseEntity.ok().body(new BatchProcessingTaskDetails(fileName, taskUUID, rowNum));
		} catch (Exception e) {
			log.error("Claims upload failed", e);
			return ResponseEntity.status(500).body(new ResponseBody(false, "Claims upload failed"));
		}
	}

	@PostMapping("/{uid}/confirm")
	public ResponseEntity updateClaims(@PathVariable("uid") UUID taskUID) {

		log.debug("updateInvoices");

		try {
			log.debug("start time: " + new Date().getTime());
			claimBatchManager.updateClaims(taskUID);

			return ResponseEntity.ok().build();
		} catch (Exception e) {
			log.error("Invoice upload failed", e);
			return ResponseEntity.status(500).body(new ResponseBody(false, "Invoice upload failed"));
		}
	}

    /**
     * Builds a status snapshot from the manager's flags and pending-entry counts. For a task with
     * no entries it returns only the step, with no file name, progress or counts.
     */
    @GetMapping("/{uid}")
	public ResponseEntity getTaskResult(@PathVariable("uid") UUID uid) {

        BatchProcessingTaskDetails res = new BatchProcessingTaskDetails();


		boolean validateStarted = claimBatchManager.isValidateStarted(uid);
		log.debug("validateStarted: " + validateStarted);

		boolean validateFinished = false;

		if(validateStarted) {
			validateFinished = claimBatchManager.isValidateFinished(uid);
		}
        log.debug("validateFinished: " + validateFinished);

		boolean uploadStarted = claimBatchManager.isUploadStarted(uid);
        log.debug("uploadStarted: " + uploadStarted);

		boolean uploadFinished = false;

        if(uploadStarted) {
            uploadFinished = claimBatchManager.isUploadFinished(uid);
		}

        log.debug("uploadFinished: " + uploadFinished);

        if(validateFinished && uploadStarted) { //TODO определить текущий шаг
            res.setStep(BatchProcessingStep.uploading);
		} else if(validateStarted) {
            res.setStep(BatchProcessingStep.validation);
		} else {
            res.setStep(BatchProcessingStep.uploading);
		}

        log.debug("step: " + res.getStep());

        log.debug("uid: " + uid);

		// A page size of one suffices, since only the total element count and the first entry's
		// file name and task UUID are read.
		Page<ClaimValidationEntry> pTotal = claimBatchManager.findPendingClaims(uid, new FindJsonParams(), PageRequest.of(0, 1));

		log.debug("pTotal: " + pTotal.getSize());
		Map<UploadType, Long> stats = new HashMap<>();

		// One filtered count query runs per upload type. Total comes from the unfiltered query, so
		// it can exceed the sum of the per-type counts when some entries have no upload type.
		for(UploadType type : UploadType.values()) {
			if(!type.equals(UploadType.total)) {
				Page<ClaimValidationEntry> pageWithCount = claimBatchManager.findPendingClaims(uid,
						new FindJsonParams(0, 1, Lists.newArrayList(new FindJsonParams.Condition("uploadType", FindJsonParams.Operator.EQUALS, new HashMap<String, Object>() {{put("value", type);}}))),
						PageRequest.of(0, 1));
				stats.put(type, pageWithCount.getTotalElements());
			}
		}
		stats.put(UploadType.total, pTotal.getTotalElements());

		if(pTotal.getTotalElements() > 0) {
			res.setFileName(pTotal.iterator().next().getFileName());
			res.setTaskUID(pTotal.iterator().next().getTaskUID());

			// Before uploading starts, progress is just 1 once validation has finished and 0
			// otherwise. After that, the manager supplies it.
			if(!uploadStarted) {
                res.setProgress(validateFinished? 1 : 0);
			} else {
                res.setProgress(claimBatchManager.getUploadProgress(uid));
			}

            res.setCounts(stats);

            // The result is fetched only after uploading has finished. If that call throws, the
            // reply becomes a 500 carrying the exception message instead of the snapshot.
            if(uploadFinished) {
				try {
					res.setResult(claimBatchManager.getUploadResult(uid));
				} catch (Exception e) {
					log.error("InvoiceUploadFailed");
					return ResponseEntity.status(500).body(e.getMessage());
				}
			}
        }

        return ResponseEntity.ok().body(res);
	}

	/**
	 * Deletion goes by claim uid alone, and other fields of the posted claims are ignored.
	 */
	@PostMapping(value = "/delete", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity deleteClaims(@RequestBody List<Claim> claims) {

		log.debug("deleteClaims");

		try {
			log.debug("start time: " + new Date().getTime());
			claimBatchManager.deleteClaim(claims.stream().map(Claim::getUid).collect(Collectors.toList()));

			return ResponseEntity.ok().body(null);
		} catch (Exception e) {
			log.error("Invoice upload failed", e);
			return ResponseEntity.status(500).body(new ResponseBody(false, "Invoice upload failed"));
		}
	}

	/**
	 * Not wrapped in try/catch, so failures reach Spring's default error handling instead of a
	 * ResponseBody.
	 */
	@PostMapping(value = "/{uid}/find", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getClaims(@PathVariable("uid") UUID uid, @RequestBody FindJsonParams params) {

		return ResponseEntity.ok().body(claimBatchManager.findPendingClaims(uid, params));
	}
}
