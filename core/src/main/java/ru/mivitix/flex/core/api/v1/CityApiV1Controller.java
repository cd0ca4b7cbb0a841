/*
 * Accepts a City as JSON on PUT /api/v1/cityPoints and hands it to CityService for one named
 * channel or, when no channel parameter is given, for every channel in the repository.
 */
package ru.mivitix.flex.core.api.v1;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.entities.city.City;
import ru.mivitix.flex.core.entities.city.CityService;
import ru.mivitix.flex.core.entities.partners.channel.Channel;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;

@RestController
@RequestMapping("/api/v1")
public class CityApiV1Controller {

    private static final Log log = LogFactory.getLog(CityApiV1Controller.class);

    private final CityService cityService;
    private final ChannelRepository channelRepository;

    public CityApiV1Controller(CityService cityService, ChannelRepository channelRepository) {
        this.cityService = cityService;
        this.channelRepository = channelRepository;
    }

    @PutMapping(value = "/cityPoints", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity putCityPoints(@RequestParam(value = "channel", required = false) String channelName, @RequestBody City city) {
        try {
            if (channelName != null) {
                cityService.putCityPoint(channelName, city);
            } else {
                // Channels are processed one by one; if a call throws, the loop stops, channels
                // already handled keep the point and later ones are skipped.
                for (Channel channel: channelRepository.findAll()) {
                    cityService.putCityPoint(channel.getName(), city);
                }
            }
            // Success returns 200 with an empty body.
            return ResponseEntity.ok().body(null);
        } catch (Exception e) {
            // Any failure, including one partway through the loop, becomes a 500 whose body is the
            // exception message; the City is logged through its toString.
            log.error("Error while creating city point: " + city, e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }
}
