/*
 * REST endpoints under /api/claims for searching, fetching and classifying claims. Search passes
 * the posted FindJsonParams to the repository as the filter specification and, through
 * getPageRequest, as the paging. A single claim is fetched by UID, with a plain-text 404 when it
 * is absent. The insurance-type endpoint goes from the claim to its invoice UID, then to the
 * policy rows for that invoice, and returns their insurance types as a JSON array string.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.db.FindJsonParams;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;

@RestController
@RequestMapping(value = "/api/claims")
public class ClaimsController {

    private static final Log log = LogFactory.getLog(ClaimsController.class);

    private final ClaimRepository claimRepository;
    private final InsurancePolicyRowRepository insurancePolicyRowRepository;
    private final ObjectMapper objectMapper;

    public ClaimsController(
            ClaimRepository claimRepository,
            InsurancePolicyRowRepository insurancePolicyRowRepository
    ) {
        this.claimRepository = claimRepository;
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
        // A default ObjectMapper owned by this controller, used only to turn the insurance-type
        // list into a string.
        this.objectMapper = new ObjectMapper();
    }

    @PostMapping(value = "/find", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<Claim> getAll(@RequestBody FindJsonParams<Claim> findJsonParams) {
        // FindJsonParams serves as the Specification for filtering and supplies its own page
        // request, so both filters and page come from the request body.
        return claimRepository.findAll(findJsonParams, findJsonParams.getPageRequest());
    }

    @GetMapping(value = "/{uid}")
    public ResponseEntity getClaim(@PathVariable String uid) {
        // A malformed uid makes UUID.fromString throw IllegalArgumentException, which leaves this
        // method uncaught, unlike in the insurance-type endpoint.
        Optional<Claim> maybeClaim = claimRepository.findById(UUID.fromString(uid));
        if (maybeClaim.isPresent()) {
            return ResponseEntity.ok().body(maybeClaim.get());
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(String.format("Claim with UID %s not found", uid.toString()));
        }
    }

    @GetMapping(value = "/{uid}/insurance-type", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getInsuranceTypeOfClaim(@PathVariable String uid) {
        try {
            Optional<Claim> maybeClaim = claimRepository.findById(UUID.fromString(uid));
            if (maybeClaim.isPresent()) {
                // One list entry per policy row, in repository order, with duplicates kept; no
                // matching rows yields "[]".
                return
                        ResponseEntity.ok().body(
                                objectMapper.writeValueAsString(
                                        insurancePolicyRowRepository
                                                .findAllByInvoiceUID(maybeClaim.get().getInvoiceUID()).stream()
                                                .map(InsurancePolicyRow::getInsuranceType)
                                                .collect(Collectors.toList())
                                )
                        );
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(String.format("Claim with UID %s not found", uid));
            }
        } catch (Exception e) {
            log.error(String.format("Unable to get insurance type for claim with uid %s", uid), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ResponseBody(false, e.getMessage()));
        }
    }
}
