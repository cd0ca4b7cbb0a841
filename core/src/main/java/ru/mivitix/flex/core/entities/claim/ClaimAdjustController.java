/*
 * Serves the claim adjustment REST endpoints under /api/v1/claim/adjust. The two lookup endpoints
 * pass their path value to ClaimAdjustManager. Any exception those calls throw becomes an HTTP 500
 * whose body is a ResponseBody carrying false and the exception message. The reason and category
 * endpoints return enum constants directly and never call the manager.
 */
package ru.mivitix.flex.core.entities.claim;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.enums.ClaimCategoryType;
import ru.mivitix.flex.core.enums.ClaimReason;

@RestController
@RequestMapping(value = "/api/v1/claim/adjust")
public class ClaimAdjustController {

    private static final Log log = LogFactory.getLog(ClaimAdjustController.class);

    /**
     * The %s receives date.toString(), which for a LocalDate is the same ISO year-month-day form
     * the path parameter is parsed from.
     */
    public static final String LOG_GET_CLAIMS_BY_DATE = "Get claims by date: %s";

    private final ClaimAdjustManager claimAdjustManager;

    /**
     * The manager is supplied by Spring constructor injection and is the only collaborator the
     * lookup endpoints use.
     */
    public ClaimAdjustController(ClaimAdjustManager claimAdjustManager) {
        this.claimAdjustManager = claimAdjustManager;
    }

    @GetMapping(value = "/{uid}", produces = "application/json")
    public ResponseEntity getClaimAdjustment(@PathVariable UUID uid) {
        log.debug("getClaimAdjustment");
        // Spring converts the path text to a UUID before this method runs. A malformed uid
        // therefore fails during binding, and the catch block below never sees it.
        log.debug("uid: " + uid.toString());
        try {
            // A missing claim makes the manager throw "Claim not found", which reaches the client
            // as a 500 with that message rather than a 404.
            ClaimAdjustment claimAdjustment = claimAdjustManager.getClaimAdjustmentByUid(uid);
            return ResponseEntity.ok().body(claimAdjustment);
        } catch (Exception e) {
            log.error("Can't get ClaimAdjustment: " + e.getMessage());
            return ResponseEntity.status(500).body(new ResponseBody(false, e.getMessage()));
        }
    }

    @GetMapping(value = "/getClaimsByDate/{date}", produces = "application/json")
    public ResponseEntity getClaimsByDate(@PathVariable @DateTimeFormat(pattern="yyyy-MM-dd") LocalDate date) {
        try {
            log.debug(String.format(LOG_GET_CLAIMS_BY_DATE, date.toString()));
            List<Claim> claims = claimAdjustManager.findClaimsByUpdateDate(date);
            return ResponseEntity.ok().body(claims);
        } catch (Exception ex) {
            log.error("Claim selection failed", ex);
            return ResponseEntity.status(500).body(new ResponseBody(false, ex.getMessage()));
        }
    }

    @GetMapping(value = "/claimReasons", produces = "application/json")
    public ResponseEntity getClaimReasonList() {
        log.debug("getClaimReasonList");
        // The array is serialized as JSON in enum declaration order, the same order the manager
        // uses to sort categories.
        return ResponseEntity.ok(ClaimReason.values());
    }

    @GetMapping(value = "/claimCategories", produces = "application/json")
    public ResponseEntity getClaimCategoryList() {
        log.debug("getClaimCategoryList");
        return ResponseEntity.ok(ClaimCategoryType.values());
    }
}
