/*
 * Adds the last synced block number of each channel known to ChannelRepository, plus
 * control-channel, to the actuator info output under blockNumbers.
 */
package ru.mivitix.flex.core.db;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;

@Component
public class BlockNumberContributor implements InfoContributor {
    private static final String STORAGE_KEY = "lastSyncedBlockNumber";

    @Autowired
    Configuration configuration;
    @Autowired
    ChannelRepository channelRepository;

    @Override
    public void contribute(Info.Builder builder) {
        Map<String, Long> blockNumbers = new HashMap<>();
        // getLong without a default throws NoSuchElementException for a channel that has no stored
        // number yet, and the whole contribution then fails.
        for (String channelName : channelRepository.getAllChannelNames())
            blockNumbers.put(channelName, configuration.getLong(STORAGE_KEY + "." + channelName));
        blockNumbers.put("control-channel", configuration.getLong(STORAGE_KEY + "." + "control-channel"));
        builder.withDetail("blockNumbers", blockNumbers);
    }

}
