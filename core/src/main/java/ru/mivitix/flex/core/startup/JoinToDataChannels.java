/*
 * Startup step that joins the data channels once a control-channel is known, unless SPO mode is
 * on. It polls the membership service every second until healthy, then joins and initializes each
 * channel it lists. Before each join, lastSyncedBlockNumber.<channel> is seeded with 0 if absent.
 * A channel that fails to join is skipped. A channel that fails to initialize is retried every 30
 * seconds with no limit, which holds back the channels after it. Other exceptions are logged and
 * the step returns; it does not exit the process.
 */
package ru.mivitix.flex.core.startup;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.Channel;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.ChannelManager;
import ru.mivitix.fabric.connector.StartupStep;
import ru.mivitix.flex.core.chaincode.control.MembershipService;

@Component
public class JoinToDataChannels implements StartupStep {
    private static final Log log = LogFactory.getLog(JoinToDataChannels.class);

    private final Configuration configuration;
    private final MembershipService membershipService;
    private final ChannelManager channelManager;

    @Value("${SPO_MODE:false}")
    private boolean spoMode;

    public JoinToDataChannels(Configuration configuration, MembershipService membershipService, ChannelManager channelManager) {
        this.configuration = configuration;
        this.membershipService = membershipService;
        this.channelManager = channelManager;
    }

    @Override
    public int getWeight() {
        // Weight 4, higher than the 1 used by InstallChaincode.
        return 4;
    }

    @Override
    public void run() {
        if (spoMode) {
            log.debug("SPO_MODE on. Skipping join to channels phase...");
        } else {
            join();
        }
    }

    void join() {
        try {
            // Without a channel named control-channel, nothing is joined.
            if (channelManager.getAllChannelNames().contains("control-channel")) {
                boolean done = false;

                // The loop repeats only while the health check fails. After one full listing pass,
                // done is set, so the channel list is read once.
                while (!done) {
                    if (!membershipService.healthCheck()) {
                        log.warn("Control channel still not alive");
                        Thread.sleep(1000);
                        continue;
                    }

                    for (String channelName : membershipService.listChannels()) {
                        // seeded before the join, whose first block event needs it
                        if (!configuration.containsKey("lastSyncedBlockNumber." + channelName)) {
                            configuration.addProperty("lastSyncedBlockNumber." + channelName, 0);
                        }
                        Channel channel;
                        try {
                            channel = channelManager.joinChannel(channelName);
                        } catch (Exception e) {
                            // one channel that cannot be joined does not keep the others out
                            log.error("Cannot join channel " + channelName, e);
                            continue;
                        }

                        // Retries initialization with no limit, both when initialize returns
                        // without effect and when it throws.
                        while (!channel.isInitialized()) {
                            try {
                                log.info("Trying to initialize channel...");
                                channel.initialize();

                                if (!channel.isInitialized()) {
                                    log.error("Channel wasn't initialized, and exception wasn't thrown (coz f*ck you, that's why). Waiting 30 sec before next try...");
                                    Thread.sleep(30000);
                                } else {
                                    log.info("Channel successfully initialized!");
                                }
                            } catch (Throwable e) {
                                log.error("Unable to init channel. Retry in 30 sec...", e);
                                Thread.sleep(30000);
                            }
                        }
                    }

                    done = true;
                }
            }
        } catch (Exception e) {
            log.error("Cannot rejoin channel", e);
        }
    }
}
