/*
 * REST endpoints under /api/tariff that read the actual or candidate tariff of an insurance type
 * and confirm a tariff. Reads go through TransportTariffManager, and confirmation goes through
 * TariffService. Every handler follows the same pattern. A result, possibly null, is returned with
 * status 200. Any exception is logged and turned into a 500 whose ResponseBody carries false and a
 * short message. The three readActualTariff overloads differ only in mapping and parameters.
 */
package ru.mivitix.flex.transport.tariff;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.partners.tariff.Tariff;
import ru.mivitix.flex.core.entities.partners.tariff.TariffService;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.Status;

@RestController
@RequestMapping("/api/tariff")
public class TariffRestController {

    private static final Log log = LogFactory.getLog(TariffRestController.class);

    private final TransportTariffManager transportTariffManager;
    private final TariffService tariffService;
    private final OrganizationService organizationService;

    public TariffRestController(TransportTariffManager transportTariffManager, TariffService tariffService, OrganizationService organizationService) {
        this.transportTariffManager = transportTariffManager;
        this.tariffService = tariffService;
        this.organizationService = organizationService;
    }

    @GetMapping(value = "/actual", produces = "application/json")
    public ResponseEntity readActualTariff() {
        log.debug("readActualTariff");

        try {
            return ResponseEntity.ok().body(transportTariffManager.getActualTariff(InsuranceType.cargo));
        } catch (Exception e) {
            log.error("Tariff read failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Tariff read failed"));
        }
    }

    @GetMapping(value = "/{insuranceType}", produces = "application/json")
    public ResponseEntity readActualTariff(@PathVariable InsuranceType insuranceType) {
        log.debug("readActualTariff");

        try {
            // A missing actual tariff gives 200 with an empty body rather than an error status.
            return ResponseEntity.ok().body(transportTariffManager.getActualTariff(insuranceType));
        } catch (Exception e) {
            log.error("Tariff read failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Tariff read failed"));
        }
    }

    @GetMapping(value = "/{insuranceType}/candidate", produces = "application/json")
    public ResponseEntity readCandidateTariff(@PathVariable InsuranceType insuranceType) {
        log.debug("readCandidateTariff");

        try {
            // The result is null when there is no candidate or when it starts before the actual
            // tariff, and that is still returned with status 200.
            return ResponseEntity.ok().body(transportTariffManager.getCandidateTariff(insuranceType));
        } catch (Exception e) {
            log.error("Tariff read failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Tariff read failed"));
        }
    }

    @GetMapping(produces = "application/json")
    public ResponseEntity readActualTariff(@RequestParam(value = "status", required = false, defaultValue = "latest") Status status,
                                             @RequestParam("insuranceType") InsuranceType insuranceType) {
        log.debug("readActualTariff");

        try {
            switch (status) {
                case actual:
                    return ResponseEntity.ok().body(transportTariffManager.getActualTariff(insuranceType));
                case candidate:
                    return ResponseEntity.ok().body(transportTariffManager.getCandidateTariff(insuranceType));
                // Handles latest and any other Status value not listed above.
                default:
                    // Latest: prefer the pending candidate, fall back to the actual tariff
                    Tariff candidate = transportTariffManager.getCandidateTariff(insuranceType);
                    // A pending candidate wins when there is one. Otherwise the actual tariff is
                    // read, which repeats the actual query that getCandidateTariff already ran.
                    return candidate != null ? ResponseEntity.ok().body(candidate)
                            : ResponseEntity.ok().body(transportTariffManager.getActualTariff(insuranceType));
            }
        } catch (Exception e) {
            log.error("Tariff read failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Tariff read failed"));
        }
    }

    @PutMapping(value = "/{transportCompanyMSP}/{insuranceType}/{tariffKey}/confirm", produces = "application/json")
    public ResponseEntity confirmTariff(@PathVariable String tariffKey, @PathVariable InsuranceType insuranceType, @PathVariable String transportCompanyMSP) {
        log.debug("confirmTariff");
        log.debug("tariffName: " + tariffKey);

        try {
            tariffService.confirmTariff(tariffKey, insuranceType, transportCompanyMSP);

            // Success returns 200 with no body.
            return ResponseEntity.ok().body(null);
        } catch (Exception e) {
            log.error("Tariff confirm failed", e);
            return ResponseEntity.status(500).body(new ResponseBody(false, "Tariff confirm failed"));
        }
    }
}
