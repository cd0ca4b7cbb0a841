/*
 * Serves a POST endpoint under /api/fake-calc that answers in the same {"insurer_msp": ...} JSON
 * shape that DistributionManager reads, picking the insurer at random. The request body is
 * ignored. The weights come from the distribution settings currently active for this
 * organization's transport MSP, so each insurer gets a share of draws in proportion to its ratio.
 */
package ru.mivitix.flex.transport.invoice.distribution;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.distribution.DistributionSettings;
import ru.mivitix.flex.distribution.DistributionSettingsRepository;
import ru.mivitix.flex.distribution.DistributionSettingsValue;

@RestController
@RequestMapping("/api/fake-calc")
public class FakeCalculatorController {

    private static final Log log = LogFactory.getLog(FakeCalculatorController.class);

    private final DistributionSettingsRepository distributionSettingsRepository;
    private final OrganizationService organizationService;


    public FakeCalculatorController(DistributionSettingsRepository distributionSettingsRepository, OrganizationService organizationService) {
        this.distributionSettingsRepository = distributionSettingsRepository;
        this.organizationService = organizationService;
    }

    @PostMapping(consumes = "application/json")
    public ResponseEntity newPolicy(@RequestBody String body) {
        // Draws again until the random value falls into some insurer's ratio range
        while (true) {
            double rand = Math.random();
            // Settings are re-read on every draw, so each retry sees the current ratios.
            DistributionSettings settings = distributionSettingsRepository.findActualByTransport(organizationService.getOrganization().getMsp());

            Map<String, DistributionSettingsValue> distributionSettings = settings.getDistribution();
            double sum = 0;
            for (Map.Entry<String, DistributionSettingsValue> entry : distributionSettings.entrySet()) {
                // Insurers occupy consecutive ranges starting at 0. With ratios A 0.3 and B 0.7, a
                // draw of 0.45 misses A's [0, 0.3] and lands in B's [0.3, 1.0]. Map iteration
                // order decides which insurer gets which range, and a draw exactly on a boundary
                // goes to the earlier entry.
                if (rand >= sum && rand <= sum + entry.getValue().getDistributionRatio()) {
                    return ResponseEntity.ok().body(String.format("{\"insurer_msp\": \"%s\"}", entry.getKey()));
                }
                sum += entry.getValue().getDistributionRatio();
            }
            // If nothing matched and the ratios total zero or less, no draw can ever match, so the
            // endpoint answers 404 instead of looping. When the total is positive but below 1,
            // draws above it simply repeat.
            if (sum <= 0) {
                log.warn("No insurer with a positive distribution ratio in the current settings");
                return ResponseEntity.notFound().build();
            }
        }
    }


}
