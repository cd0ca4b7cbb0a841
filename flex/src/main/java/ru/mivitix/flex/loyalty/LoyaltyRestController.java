/*
 * Exposes loyalty reads and the signing action under /api/loyalty, each handler delegating to one
 * LoyaltyService method. Every handler catches any exception, logs it and answers HTTP 500 with a
 * ResponseBody carrying false and the exception message; success answers 200 with the service
 * result as JSON.
 */
package ru.mivitix.flex.loyalty;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;

@RestController
@RequestMapping("/api/loyalty")
public class LoyaltyRestController {

    private static final Log log = LogFactory.getLog(LoyaltyRestController.class);

    private final LoyaltyService loyaltyService;

    @Autowired
    public LoyaltyRestController(LoyaltyService loyaltyService) {
        this.loyaltyService = loyaltyService;
    }

    /**
     * Answers 200 even when no row has the id, since getByUid then returns null and the body is
     * empty.
     */
    @GetMapping(value = "/{loyaltyUid}")
    public ResponseEntity getLoyalty(@PathVariable UUID loyaltyUid) {

        log.debug("getLoyalty");

        log.debug("uid: "+loyaltyUid);

        try {

            return ResponseEntity.ok().body(loyaltyService.getByUid(loyaltyUid));

        } catch (Exception e) {
            log.error("Getting loyalty failed", e);
            return ResponseEntity.status(500)
                    .body(new ResponseBody(false, "Getting loyalty failed. " + e.getMessage()));
        }

    }

    /**
     * With no loyalties stored, getLoyalties throws, so this answers 500 rather than an empty
     * body.
     */
    @GetMapping(value = "/last")
    public ResponseEntity getLastLoyalty() {

        log.debug("getLastLoyalty");

        try {

            return ResponseEntity.ok().body(loyaltyService.getLastLoyalty());

        } catch (Exception e) {
            log.error("Getting last loyalty failed", e);
            return ResponseEntity.status(500)
                    .body(new ResponseBody(false, "Getting last loyalty failed. " + e.getMessage()));
        }

    }

    /**
     * Returns every loyalty sorted latest broker signature first, or 500 when none exist.
     */
    @GetMapping(value = "/all")
    public ResponseEntity getAllLoyalties() {

        log.debug("getAllLoyalties");

        try {

            return ResponseEntity.ok().body(loyaltyService.getLoyalties());

        } catch (Exception e) {
            log.error("Getting loyalties failed", e);
            return ResponseEntity.status(500)
                    .body(new ResponseBody(false, "Getting loyalties failed. " + e.getMessage()));
        }

    }

    /**
     * Blocks until the chaincode invoke in acceptLoyalty completes; 200 with no body means the
     * ledger reported no error, and no local row is changed here.
     */
    @PostMapping(value = "/sign/{loyaltyUid}")
    public ResponseEntity updateLoyaltyInfo(@PathVariable UUID loyaltyUid) {

        log.debug("updateLoyaltyInfo");

        log.debug("uid: "+loyaltyUid);

        try {

            loyaltyService.acceptLoyalty(loyaltyUid);

            return ResponseEntity.ok().body(null);

        } catch (Exception e) {
            log.error("Loyalty update failed", e);
            return ResponseEntity.status(500)
                    .body(new ResponseBody(false, "Loyalty update failed. " + e.getMessage()));
        }

    }
}
