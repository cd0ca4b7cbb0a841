/*
 * Serves insurance policies over HTTP: lists by insurance type and date from the repository,
 * returns one policy's data from InsuranceService, and downloads a policy part as JSON or as a
 * generated file. getPolicyPart first loads the policy to learn its entity version, channel and
 * contract number, then picks the source by part and format: repository rows for JSON, the local
 * print manager for unversioned or insurance:v1 policies, and InsuranceService on the policy's
 * channel otherwise. File responses are sent as attachments named after the contract number.
 */
package ru.mivitix.flex.core.api.v1;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRepository;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;
import ru.mivitix.flex.core.entities.policy.PolicyPart;
import ru.mivitix.flex.core.entities.policy.printing.InsurancePolicyPrintManager;
import ru.mivitix.flex.core.enums.InsuranceType;

@RestController
@RequestMapping("/api/v1/policy")
public class InsurancePolicyApiV1Controller {

    private static final Log log = LogFactory.getLog(InsurancePolicyApiV1Controller.class);

    private final InsurancePolicyRepository insurancePolicyRepository;

    private final InsuranceService insuranceService;

    private final InsurancePolicyPrintManager insurancePolicyPrintManager;

    private final InsurancePolicyRowRepository insurancePolicyRowRepository;

    public InsurancePolicyApiV1Controller(InsurancePolicyRepository insurancePolicyRepository, InsuranceService insuranceService, InsurancePolicyPrintManager insurancePolicyPrintManager, InsurancePolicyRowRepository insurancePolicyRowRepository) {
        this.insurancePolicyRepository = insurancePolicyRepository;
        this.insuranceService = insuranceService;
        this.insurancePolicyPrintManager = insurancePolicyPrintManager;
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getPolicy(@RequestParam("insuranceType") InsuranceType insuranceType, @RequestParam("date") String date) {
        // The date must match yyyy-MM-dd; LocalDate.parse throws otherwise, and this method does
        // not catch that exception.
        List<InsurancePolicy> insurancePolices = insurancePolicyRepository.findAllByInsuranceTypeAndDate(insuranceType, LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        // An empty result is answered with status 500 and a message echoing the type and date.
        if (insurancePolices.isEmpty()) {
            return ResponseEntity.status(500).body(String.format("Policy not found. %s %s", insuranceType, date));
        }
        return ResponseEntity.ok().body(insurancePolices);
    }

    @GetMapping(value = "/{uid}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getPolicyByUid(@PathVariable("uid") UUID uid) {
        try {
            // The repository record only supplies the channel name; the returned policy text comes
            // from InsuranceService for that channel and uid. A uid with no record makes this
            // lookup throw, which ends in the catch as a 500.
            String channelName = insurancePolicyRepository.getOne(uid).getChannelName();
            String policy = insuranceService.getPolicyByUIDData(channelName, uid);
            return ResponseEntity.ok().body(policy);
        } catch (Exception e) {
            log.error("Error while reading policy with uid " + uid, e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    @GetMapping("/{uid}/{part}")
    public ResponseEntity getPolicyPart(@PathVariable("uid") UUID uid, @PathVariable("part") PolicyPart part, @RequestParam(value = "format", required = false) String format) {
        try {
            InsurancePolicy policy = insurancePolicyRepository.findById(uid).orElse(null);
            // An unknown uid is answered with 400 here, while getPolicyByUid answers the same case
            // with 500.
            if (policy == null) {
                return ResponseEntity.status(400).body(String.format("No policy with UID %s", uid.toString()));
            }

            // Every inner case returns, so control never falls through from one part's case into
            // the next.
            switch (part) {
                case policy:
                    // format is optional, but switching on a null String throws
                    // NullPointerException, which the catch below returns as a 500.
                    switch (format) {
                        case "json":
                            return ResponseEntity.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .body(insurancePolicyRepository.getOne(uid));
                        case "docx":
                            byte[] docx;
                            if (policy.getEntityVersion() == null || "insurance:v1".equals(policy.getEntityVersion())) { //полисы без версии или версии insurance:v1 печатаются локально
                                docx = insurancePolicyPrintManager.getPolicyBodyPrintFormData(policy);
                            } else {
                                // Any other entity version is fetched as bytes from
                                // InsuranceService on the policy's own channel.
                                docx = insuranceService.getPolicyDocxByUID(policy.getChannelName(), uid);
                            }
                            HttpHeaders httpHeaders = new HttpHeaders();
                            // URLEncoder uses form encoding, turning spaces into '+', and the next
                            // line turns them back into spaces: contract A 12/3 gives
                            // A+12%2F3.docx, sent as A 12%2F3.docx. A literal '+' in the number is
                            // encoded as %2B first, so it is not affected.
                            String URLEncodedFileName = URLEncoder.encode(policy.getContractNumber() + ".docx", StandardCharsets.UTF_8);
                            String ResultFileName = URLEncodedFileName.replace('+', ' ');
                            httpHeaders.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + ResultFileName);
                            httpHeaders.add("Content-Transfer-Encoding", "binary");
                            return ResponseEntity.ok()
                                    .headers(httpHeaders)
                                    .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                                    .body(docx);
                        // Only json and docx are accepted for the policy part.
                        default:
                            return ResponseEntity.badRequest().body("Bad policy part");
                    }
                case bordereau:
                    switch (format) {
                        case "json":
                            return ResponseEntity.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .body(insurancePolicyRowRepository.findAllByInsurancePolicyUID(uid));
                        case "xlsx":
                            byte[] xlsx;
                            if (policy.getEntityVersion() == null || "insurance:v1".equals(policy.getEntityVersion())) { //полисы без версии или версии insurance:v1 печатаются локально
                                xlsx = insurancePolicyPrintManager.getPolicyAppendixPrintFormData(policy);
                            } else {
                                xlsx = insuranceService.getPolicyXlsxByUID(policy.getChannelName(), uid);
                            }
                            // httpHeaders, URLEncodedFileName and ResultFileName are declared here
                            // and, sharing the switch block's scope, are reassigned in the csv
                            // case; moving or removing this case breaks compilation of the csv
                            // case.
                            HttpHeaders httpHeaders = new HttpHeaders();
                            String URLEncodedFileName = URLEncoder.encode(policy.getContractNumber() + ".xlsx", StandardCharsets.UTF_8);
                            String ResultFileName = URLEncodedFileName.replace('+', ' ');
                            httpHeaders.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + ResultFileName);
                            httpHeaders.add("Content-Transfer-Encoding", "binary");
                            return ResponseEntity.ok()
                                    .headers(httpHeaders)
                                    .contentType(MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                                    .body(xlsx);
                        case "csv":
                            // The CSV is fetched as text from InsuranceService and encoded as
                            // windows-1251 bytes, so characters outside that charset are replaced
                            // by the charset's replacement byte.
                            String csv = insuranceService.getInvoicesCSVForSignature(policy.getChannelName(), uid);
                            InputStream is = new ByteArrayInputStream(csv.getBytes(Charset.forName("windows-1251")));
                            InputStreamResource resource = new InputStreamResource(is);
                            httpHeaders = new HttpHeaders();
                            URLEncodedFileName = URLEncoder.encode(policy.getContractNumber() + ".csv", StandardCharsets.UTF_8);
                            ResultFileName = URLEncodedFileName.replace('+', ' ');
                            httpHeaders.add(HttpHeaders.CONTENT_DISPOSITION,
                                    "attachment; filename=" + ResultFileName);
                            httpHeaders.add("Content-Transfer-Encoding", "binary");

                            return ResponseEntity.ok()
                                    .headers(httpHeaders)
                                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                                    .body(resource);
                        // Only json, xlsx and csv are accepted for the bordereau part.
                        default:
                            return ResponseEntity.badRequest().body("Bad format");
                    }
                // Reached for any other PolicyPart value.
                default:
                    return ResponseEntity.badRequest().body("Bad policy part");
            }
        } catch (Exception e) {
            // Any failure from the repositories, InsuranceService or the print manager, including
            // a null format, is logged with the uid and returned as a 500 with the exception
            // message.
            log.error("Error while reading policy with uid " + uid, e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

}
