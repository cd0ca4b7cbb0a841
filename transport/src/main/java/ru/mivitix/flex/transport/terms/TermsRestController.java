/*
 * REST endpoints under /api/terms for reading and confirming insurance terms. Read handlers turn
 * an insurer MSP into an organization through OrganizationService and pass it to
 * TransportTermsManager. Confirmation is passed to ConditionsService instead. Every handler
 * catches any exception, logs it, and answers 500 with a ResponseBody failure message.
 */
package ru.mivitix.flex.transport.terms;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.chaincode.control.ConditionsService;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.partners.terms.Terms;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.Status;

@RestController
@RequestMapping("/api/terms")
public class TermsRestController {
    private static final Log log = LogFactory.getLog(TermsRestController.class);

    private final TransportTermsManager transportTermsManager;

    private final OrganizationService organizationService;

    private final ConditionsService conditionsService;

    public TermsRestController(TransportTermsManager transportTermsManager, OrganizationService organizationService, ConditionsService conditionsService) {
        this.transportTermsManager = transportTermsManager;
        this.organizationService = organizationService;
        this.conditionsService = conditionsService;
    }

    /**
     * Always returns the actual terms, the same as the query-parameter endpoint with
     * status=actual. An insuranceType that cannot be converted fails during Spring's argument
     * binding, before the try block, so this catch never sees it.
     */
    @GetMapping(value = "/{insuranceType}/{msp}", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity readActualTerms(@PathVariable InsuranceType insuranceType,
                                          @PathVariable String msp) {
        log.debug("readActualTerms");
        try {
            // When no terms match, the body is null but the status is still 200.
            return ResponseEntity.status(HttpStatus.OK).body(transportTermsManager.getActualTerms(
                    insuranceType,
                    organizationService.getOrganization(msp)
            ));
        } catch (Exception ex) {
            log.error("Terms read failed", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ResponseBody(false, "Terms read failed"));
        }
    }

    /**
     * status is optional and defaults to latest, so a caller that sends only insuranceType and
     * insurance gets the candidate-or-actual behaviour below.
     */
    @GetMapping(produces = APPLICATION_JSON_VALUE)
    public ResponseEntity readActualTerms(@RequestParam(value = "status", required = false, defaultValue = "latest") Status status,
                                          @RequestParam(value = "insuranceType") InsuranceType insuranceType,
                                          @RequestParam(value = "insurance") String insuranceMsp) {
        log.debug("readActualTerms");
        try {
            switch (status) {
                case actual:
                    return ResponseEntity.status(HttpStatus.OK).body(transportTermsManager.getActualTerms(
                            insuranceType,
                            organizationService.getOrganization(insuranceMsp)
                    ));

                case candidate:
                    return ResponseEntity.status(HttpStatus.OK).body(transportTermsManager.getCandidateTerms(
                            insuranceType,
                            organizationService.getOrganization(insuranceMsp)
                    ));

                case latest:
                // Any Status other than actual and candidate is treated the same as latest.
                default:
                    // Prefer unconfirmed candidate terms, fall back to the actual ones
                    Terms result = transportTermsManager.getCandidateTerms(
                            insuranceType,
                            organizationService.getOrganization(insuranceMsp)
                    );
                    // Candidate terms are returned only when they exist. Otherwise the
                    // organization is looked up a second time for the fallback query.
                    if (result != null) return ResponseEntity.status(HttpStatus.OK).body(result);
                    // If neither candidate nor actual terms exist, the body is null and the status
                    // is 200.
                    return ResponseEntity.status(HttpStatus.OK).body(transportTermsManager.getActualTerms(
                            insuranceType,
                            organizationService.getOrganization(insuranceMsp)
                    ));
            }
        } catch (Exception ex) {
            log.error("Terms read failed", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ResponseBody(false, "Terms read failed"));
        }
    }

    /**
     * Spring binds path variables by name, so the parameters do not need to follow the URL segment
     * order.
     */
    @PutMapping(value = "/{transportCompanyMSP}/{insuranceCompanyMSP}/{insuranceType}/{key}/confirm", produces = APPLICATION_JSON_VALUE)
    public ResponseEntity confirmTerms(@PathVariable String key,
                                       @PathVariable String transportCompanyMSP,
                                       @PathVariable String insuranceCompanyMSP,
                                       @PathVariable InsuranceType insuranceType) {
        log.debug("confirmTerms");
        log.debug("id: " + key);
        try {
            // The terms key and both MSPs are passed through unchanged. Checking that the terms
            // exist and that the caller may confirm them is left to ConditionsService.
            conditionsService.confirmInsuranceTerms(transportCompanyMSP, insuranceCompanyMSP, insuranceType, key);
            // A successful confirmation answers 200 with an empty body. Only a failure produces a
            // ResponseBody.
            return ResponseEntity.status(HttpStatus.OK).body(null);
        } catch (Exception ex) {
            log.error("Terms confirm failed", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ResponseBody(false, "Terms confirm failed"));
        }
    }
}
