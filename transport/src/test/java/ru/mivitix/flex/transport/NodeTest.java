package ru.mivitix.flex.transport;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import stubs.fabric.FabricStandIn;

/**
 * Base of the tests that run the program as its start joins it: on server.port, against the
 * database DB_NAME, laid anew with the schema and the db.test seed data once per test run, and
 * against the Fabric network stand-in, started once in the test's own process on the ports that
 * the surefire settings (it.*.port, FABRIC_NETWORK_CONFIG, FABRIC_CA_URL, CHAINCODE_INSTALL_SOURCE,
 * CALCULATOR_URL and the callback URLs) name. The data channel of the seed data exists on the
 * stand-in, and membership.listChannels names it, so the start joins it.
 */
@SpringBootTest(classes = TransportApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class NodeTest {

    /**
     * The data channel the seed data refers to; Network creates it and lists it in
     * membership.listChannels.
     */
    public static final String DATA_CHANNEL = "transport-insurance-channel";
    public static final String CONTROL_CHANNEL = "control-channel";

    /**
     * Reading Network.FABRIC here forces the one-time setup as soon as NodeTest is initialized.
     */
    protected static final FabricStandIn FABRIC = Network.FABRIC;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /** A JSON request body. */
    public static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    /** A file part of a multipart request, under the file name. */
    public static ByteArrayResource file(String fileName, byte[] content) {
        // ByteArrayResource has no file name of its own; returning one makes the part go out as a
        // named file.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        };
    }

    /** Posts a GraphQL query and returns the whole answer (data and errors). */
    public static JsonNode graphql(TestRestTemplate rest, String query) {
        // Returns the whole body as a tree, errors included, unlike the instance variant below.
        return rest.postForObject("/graphql", Map.of("query", query), JsonNode.class);
    }

    /** Posts a GraphQL query and returns its data. */
    protected Map<?, ?> graphql(String query) {
        // Only the data entry is kept, so errors in the answer are dropped and a missing data
        // entry gives null.
        return (Map<?, ?>) rest.postForObject("/graphql", Map.of("query", query), Map.class).get("data");
    }

    /**
     * Started once per test JVM, before the first Spring context reads the network config.
     */
    private static final class Network {
        static final FabricStandIn FABRIC = start();

        private static FabricStandIn start() {
            // Connects as postgres with an empty password to the local database named by DB_NAME.
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:postgresql://127.0.0.1:5432/" + System.getenv("DB_NAME"), "postgres", "");
                 Statement statement = connection.createStatement()) {
                // Dropping the schema with CASCADE removes every table of a previous run, so each
                // run begins from the seed data alone.
                statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
                // schema.sql runs first because the seed scripts insert into the tables it
                // creates.
                for (String script : new String[]{"schema.sql", "db.test/organization.sql", "db.test/channel.sql",
                        "db.test/tariff.sql", "db.test/insurance_tariff_confirmation.sql",
                        "db.test/distribution_settings.sql", "db.test/application_settings.sql"}) {
                    ScriptUtils.executeSqlScript(connection, new ClassPathResource(script));
                }
                File dir = new File(System.getenv("FABRIC_NETWORK_CONFIG")).getParentFile();
                // Ports come from the it.* system properties.
                FabricStandIn fabric = FabricStandIn.start("--dir", dir.getPath(),
                        "--peer-port", System.getProperty("it.peer.port"),
                        "--orderer-port", System.getProperty("it.orderer.port"),
                        "--http-port", System.getProperty("it.http.port"), "--admin-secret", "<ADMIN_PASSWORD>");
                // Creating the data channel and listing it in listChannels is what makes the
                // application join it on start.
                fabric.createChannel(DATA_CHANNEL);
                fabric.seed(CONTROL_CHANNEL, "membership", "listChannels",
                        new FabricStandIn.Reply().payload("[{\"channelName\":\"" + DATA_CHANNEL + "\"}]"));
                return fabric;
            } catch (Exception e) {
                // Any failure aborts class initialization, so every test that touches NodeTest
                // fails on it.
                throw new IllegalStateException("Cannot lay out the test database and the Fabric stand-in", e);
            }
        }
    }
}
