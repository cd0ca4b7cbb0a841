/*
 * Runs at startup and either seeds the database from bundled SQL scripts or joins the node to the
 * control channel. run picks the branch from the SPO_MODE property. In that mode only the scripts
 * run and the channel is never joined. Otherwise join blocks, retrying every 30 seconds, until the
 * channel reports itself initialized. The seeding scripts share one connection with auto-commit
 * off, so they are committed together.
 */
package ru.mivitix.flex.transport.startup;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.Channel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

import ru.mivitix.fabric.connector.ChannelManager;
import ru.mivitix.fabric.connector.StartupStep;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationRepository;

@Component
public class JoinToControlChannel implements StartupStep {
    private static final Log log = LogFactory.getLog(JoinToControlChannel.class);
    private final ChannelManager channelManager;
    @Autowired
    OrganizationRepository organizationRepository;
    @Value("${SPO_MODE:false}")
    private boolean spoMode;
    @Autowired
    private DataSource datasource;

    @Autowired
    WebApplicationContext webApplicationContext;

    public JoinToControlChannel(ChannelManager channelManager) {
        this.channelManager = channelManager;
    }

    /**
     * Ordering weight of this step among the startup steps; how weights are compared is up to the
     * caller that runs the steps.
     */
    public int getWeight() {
        return 3;
    }


    /**
     * Runs six classpath scripts in the listed order on one connection, and commit is reached only
     * after all of them succeed. SQL and read failures are logged rather than rethrown, so startup
     * continues even when seeding did not complete.
     */
    void loadInitDataFromSql() {
        try (Connection connection = datasource.getConnection()) {
            // With auto-commit off, the statements from every script stay in one transaction until
            // the commit below.
            connection.setAutoCommit(false);

            InputStream organizationsStream = getClass().getClassLoader().getResourceAsStream("db.test/organization.sql");
            InputStream channelsStream = getClass().getClassLoader().getResourceAsStream("db.test/channel.sql");
            InputStream tariffStream = getClass().getClassLoader().getResourceAsStream("db.test/tariff.sql");
            InputStream insuranceTariffConfirmationStream = getClass().getClassLoader()
                    .getResourceAsStream("db.test/insurance_tariff_confirmation.sql");
            InputStream distributionSettingsStream = getClass().getClassLoader().getResourceAsStream("db.test/distribution_settings.sql");
            InputStream applicationSettingsStream = getClass().getClassLoader().getResourceAsStream("db.test/application_settings.sql");

            ScriptUtils.executeSqlScript(connection, new ByteArrayResource(organizationsStream.readAllBytes()));
            ScriptUtils.executeSqlScript(connection, new ByteArrayResource(channelsStream.readAllBytes()));
            ScriptUtils.executeSqlScript(connection, new ByteArrayResource(tariffStream.readAllBytes()));
            ScriptUtils.executeSqlScript(connection, new ByteArrayResource(insuranceTariffConfirmationStream.readAllBytes()));
            ScriptUtils.executeSqlScript(connection, new ByteArrayResource(distributionSettingsStream.readAllBytes()));
            ScriptUtils.executeSqlScript(connection, new ByteArrayResource(applicationSettingsStream.readAllBytes()));
            connection.commit();
        } catch (SQLException | IOException e) {
            log.error("Unable to load init data", e);
        }
    }

    public void run() {
        // Defaults to false when SPO_MODE is not set, through the @Value default.
        if (spoMode) {
            log.debug("SPO_MODE on. Trying to initialize DB...");
            loadInitDataFromSql();
            log.debug("SPO_MODE on. Initializing DB completed.");
            return;
        }

        join();
    }

    void join() {
        try {
            // If joining itself throws, the outer catch logs it and the method returns without
            // retrying.
            Channel controlChannel = channelManager.joinChannel("control-channel");

            // Keep retrying every 30 seconds until the channel reports itself initialized
            while (!controlChannel.isInitialized()) {
                try {
                    log.info("Trying to initialize control channel...");
                    // initialize() can return without throwing and still leave the channel
                    // uninitialized, which is why the state is checked again right after.
                    controlChannel.initialize();

                    if (!controlChannel.isInitialized()) {
                        log.error("Control channel wasn't initialized, and exception wasn't thrown (coz f*ck you, that's why). " +
                                "Waiting 30 sec before next try...");
                        Thread.sleep(30000);
                        continue;
                    }
                    log.info("Control channel successfully initialized!");
                } catch (Throwable e) {
                    log.error("Unable to init control channel. Retry in 30 sec...", e);
                    Thread.sleep(30000);
                }
            }
        } catch (Exception e) {
            log.error("Cannot rejoin control channel", e);
        }
    }
}
