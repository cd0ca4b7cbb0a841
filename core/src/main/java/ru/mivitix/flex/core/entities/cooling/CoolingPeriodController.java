/*
 * Answers GET /api/cooling with JSON that maps each channel name to a map from every InsuranceType
 * to that pair's cooled date from CoolingPeriodManager. The values come from the manager's cache,
 * so repeated calls within its expiry window trigger no new lookups. A pair whose lookup fails
 * shows up as LocalDate.MAX rather than failing the whole response.
 */
package ru.mivitix.flex.core.entities.cooling;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.enums.InsuranceType;

@RestController
@RequestMapping("/api/cooling")
public class CoolingPeriodController {

    private static final Log log = LogFactory.getLog(CoolingPeriodController.class);

    private final CoolingPeriodManager coolingPeriodManager;
    private final ChannelRepository channelRepository;

    public CoolingPeriodController(CoolingPeriodManager coolingPeriodManager,
                                   ChannelRepository channelRepository) {
        this.coolingPeriodManager = coolingPeriodManager;
        this.channelRepository = channelRepository;
    }

    @GetMapping(produces = "application/json")
    public ResponseEntity getDates() {
        Map<String, Map<InsuranceType, LocalDate>> result = new HashMap<>();
        for (String channelName : channelRepository.getAllChannelNames()) {
            // The inner map is created before the type loop, so the result.get calls below always
            // find it.
            result.put(channelName, new HashMap<>());
            for (InsuranceType insuranceType : InsuranceType.values()) {
                try {
                    result.get(channelName)
                            .put(insuranceType, coolingPeriodManager.getMaxCooledDate(channelName, insuranceType));
                } catch (Exception e) {
                    // Any exception, checked or unchecked, is absorbed for this pair alone, and
                    // the maximum date stands in for it; nothing is logged, so callers only see
                    // the placeholder date.
                    result.get(channelName).put(insuranceType, LocalDate.MAX);
                }
            }
        }
        return ResponseEntity.ok().body(result);
    }
}
