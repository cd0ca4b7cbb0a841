package ru.mivitix.fabric.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Fabric administration through the connector's REST endpoints, under /bc and at the root (where
 * the header "authorization" names the organization whose client is used): channels, chaincode
 * lifecycle, invoke and query, CA users and their tokens.
 */
class FabricAdminApiTest extends NodeTest {

    /**
     * YAML endorsement policy that requires one signature by a member of TransportMSP; chaincode
     * sends it as the endpolicy part whenever no package bytes are given.
     */
    private static final String ENDORSEMENT_POLICY = "identities:\n"
            + "    member: {\"role\": {\"name\": \"member\", \"mspId\": \"TransportMSP\"}}\n"
            + "policy:\n    1-of:\n      - signed-by: \"member\"\n";

    @Autowired
    private HFClientManager clientManager;

    @Autowired
    private PeerManager peerManager;

    @Test
    void channelsAreCreatedReadUpdatedSignedAndJoined() {
        // through ChannelManagerImpl
        assertEquals("channel job1-bc created successfully", send(HttpMethod.POST, "/bc/channels/job1-bc", form("channelTx", channelTx("job1-bc"))));
        assertTrue(send(HttpMethod.POST, "/bc/channels/job1-bc/peers", null).contains("joined channel job1-bc"));
        assertEquals("channel job1-bc updated successfully", send(HttpMethod.PUT, "/bc/channels/job1-bc", form("channelTx", channelTx("job1-bc"))));
        assertTrue(rest.getForObject("/bc/channels/job1-bc", byte[].class).length > 0);
        // A channel that was never created gives 404 rather than an empty body.
        assertEquals(404, rest.getForEntity("/bc/channels/job1-none", String.class).getStatusCodeValue());

        // through FabricSDKChaincodeConnector, with the client of the organization "transport"
        assertEquals("channel job1-root created successfully", send(HttpMethod.POST, "/channels/job1-root", form("channelTx", channelTx("job1-root"))));
        assertTrue(send(HttpMethod.POST, "/channels/job1-root/peers", "{}").contains("joined channel job1-root"));
        // The signature arrives as Base64 text and is decoded back to raw bytes before it is
        // attached as the otherCompanySignature file part of the update.
        String signature = send(HttpMethod.POST, "/channels/job1-root/updateSignature", form("channelTx", channelTx("job1-root")));
        MultiValueMap<String, Object> update = form("channelTx", channelTx("job1-root"));
        update.add("otherCompanySignature", file("file", Base64.getDecoder().decode(signature)));
        assertEquals("channel job1-root updated successfully", send(HttpMethod.POST, "/channels/job1-root/update", update));
        assertTrue(exchange(HttpMethod.GET, "/channels/job1-root", null, byte[].class).getBody().length > 0);
    }

    @Test
    void chaincodesAreInstalledInstantiatedAndUpgraded() throws Exception {
        byte[] tarGz;
        try (InputStream in = new URL("http://" + FABRIC.chaincodeInstallSource() + "/1.0/insurance.tar.gz").openStream()) {
            tarGz = in.readAllBytes();
        }
        // Both versions are installed under each route, so the upgrades to 2.0 below find that
        // version already on the peer.
        for (String version : new String[]{"1.0", "2.0"}) {
            MultiValueMap<String, Object> root = chaincode("job2-root", version, tarGz);
            root.add("peers", peerManager.getAnchorPeerName());
            assertTrue(send(HttpMethod.POST, "/chaincodes/fromtargz", root).startsWith("Chaincode job2-root successfully install"));
            assertTrue(send(HttpMethod.POST, "/bc/chaincodes", chaincode("job2-bc", version, tarGz)).startsWith("Chaincode job2-bc successfully installed"));
        }
        // without a file, from the chaincode's sources under GOPATH
        Path source = Files.createDirectories(Paths.get(System.getenv("GOPATH"), "src", "job2-gopath"));
        Files.writeString(source.resolve("main.go"), "package main\n");
        assertTrue(send(HttpMethod.POST, "/bc/chaincodes", chaincode("job2-gopath", "1.0", null)).startsWith("Chaincode job2-gopath successfully installed"));
        // Five installs carry the job2- prefix: job2-root and job2-bc at 1.0 and 2.0 make four,
        // and job2-gopath at 1.0 is the fifth, so the peer lists each version on its own.
        assertEquals(5, clientManager.getClient().queryInstalledChaincodes(peerManager.getAnchorPeer()).stream()
                .filter(info -> info.getName().startsWith("job2-")).count());

        // Instantiation answers OK, while an upgrade answers a 64-character lowercase hex string,
        // the form of a Fabric transaction id.
        assertEquals("OK", send(HttpMethod.POST, "/channels/" + DATA_CHANNEL + "/chaincodes", lifecycle("job2-root", "1.0")));
        assertTrue(send(HttpMethod.POST, "/channels/" + DATA_CHANNEL + "/chaincodes/update", lifecycle("job2-root", "2.0")).matches("[0-9a-f]{64}"));
        assertEquals("OK", send(HttpMethod.POST, "/bc/channels/" + DATA_CHANNEL + "/chaincodes", lifecycle("job2-bc", "1.0")));
        assertTrue(send(HttpMethod.PUT, "/bc/channels/" + DATA_CHANNEL + "/chaincodes", lifecycle("job2-bc", "2.0")).matches("[0-9a-f]{64}"));
    }

    @Test
    void anyFunctionIsInvokedAndQueriedWithItsReplyOrError() {
        FABRIC.seed(DATA_CHANNEL, "job3", "getState", new FabricStandIn.Reply().payload("{\"state\":1}"));
        FABRIC.seed(DATA_CHANNEL, "job3", "broken", new FabricStandIn.Reply().status(500, "no such state"));
        String bc = "/bc/channels/" + DATA_CHANNEL + "/chaincodes/job3/";
        // PUT and GET on the same path both return the seeded payload.
        assertEquals("{\"state\":1}", send(HttpMethod.PUT, bc + "getState?args=a", null));
        assertEquals("{\"state\":1}", send(HttpMethod.GET, bc + "getState?args=a", null));
        // A seeded failure comes back as status 500, with the seeded message as the whole body.
        assertEquals("no such state", exchange(HttpMethod.PUT, bc + "broken", null, String.class).getBody());
        assertEquals(500, exchange(HttpMethod.GET, bc + "broken", null, String.class).getStatusCodeValue());

        String root = "/channels/" + DATA_CHANNEL + "/chaincodes/job3";
        assertEquals("{\"state\":1}", call(root + "/invoke", "getState"));
        assertEquals("{\"state\":1}", call(root + "/query", "getState"));
        ResponseEntity<String> refused = exchange(HttpMethod.POST, root + "/invoke", invocation("broken"), String.class);
        assertEquals(500, refused.getStatusCodeValue());
        assertEquals("no such state", refused.getBody());
        // The root GET names the peer and the function in the query string, not in headers, and
        // its error body is formatted text that contains the message among other lines, so only
        // containment is checked.
        ResponseEntity<String> error = exchange(HttpMethod.GET, root + "?peer=peer0.transport&fcn=broken", null, String.class);
        assertEquals(500, error.getStatusCodeValue());
        assertTrue(error.getBody().contains("message:    no such state"));
    }

    @Test
    void newCaUserGetsTokenThatValidates() {
        // The UUID suffix makes the user name new on every run.
        String user = "job4-" + UUID.randomUUID();
        Map<?, ?> enrolled = rest.getForObject("/users?username={user}&orgName=transport", Map.class, user);
        assertEquals(true, enrolled.get("success"));
        HttpHeaders headers = new HttpHeaders();
        headers.set("authorization", "Bearer " + enrolled.get("token"));
        // A Bearer token validates to the user name and the organization, joined by a slash.
        assertEquals(user + "/transport", rest.exchange("/validate", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        // The same token without the Bearer prefix is refused with an explanatory text, while no
        // header at all gives 400.
        headers.set("authorization", enrolled.get("token").toString());
        assertEquals("You should use bearer token", rest.exchange("/validate", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        assertEquals(400, rest.getForEntity("/validate", String.class).getStatusCodeValue());
    }

    /** A channel creation (or update) transaction: an envelope of a config update for the channel. */
    private static byte[] channelTx(String channel) {
        // The channel id is written twice, in the channel header of type CONFIG_UPDATE and in the
        // config update itself, which is otherwise left empty.
        Common.Payload payload = Common.Payload.newBuilder()
                .setHeader(Common.Header.newBuilder().setChannelHeader(Common.ChannelHeader.newBuilder()
                        .setType(Common.HeaderType.CONFIG_UPDATE_VALUE).setChannelId(channel).build().toByteString()))
                .setData(Configtx.ConfigUpdateEnvelope.newBuilder().setConfigUpdate(
                        Configtx.ConfigUpdate.newBuilder().setChannelId(channel).build().toByteString()).build().toByteString())
                .build();
        return Common.Envelope.newBuilder().setPayload(payload.toByteString()).build().toByteArray();
    }

    private static MultiValueMap<String, Object> chaincode(String name, String version, byte[] tarGz) {
        // With no package, the single part is the endorsement policy, named endpolicy; with
        // package bytes, it is the archive, named file.
        MultiValueMap<String, Object> form = form(tarGz == null ? "endpolicy" : "file", tarGz == null ? ENDORSEMENT_POLICY.getBytes() : tarGz);
        form.add("chaincodeName", name);
        // The path repeats the name, which is the folder under GOPATH/src for an install from
        // sources.
        form.add("chaincodePath", name);
        form.add("chaincodeVersion", version);
        return form;
    }

    private static MultiValueMap<String, Object> lifecycle(String name, String version) {
        // Instantiate and upgrade forms reuse the install form without a package, so they carry
        // the endorsement policy plus the init function and the one argument a.
        MultiValueMap<String, Object> form = chaincode(name, version, null);
        form.add("functionName", "init");
        form.add("args", "a");
        return form;
    }

    private static MultiValueMap<String, Object> form(String fileName, byte[] bytes) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add(fileName, file("file", bytes));
        return form;
    }

    /** A root invoke or query: headers name the organization, the peer and the function; the body is the argument. */
    private String call(String path, String function) {
        return send(HttpMethod.POST, path, invocation(function));
    }

    private HttpEntity<String> invocation(String function) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("peer", peerManager.getAnchorPeerName());
        headers.set("fcn", function);
        // The body is the JSON string literal "a", which matches the application/json content
        // type.
        return new HttpEntity<>("\"a\"", headers);
    }

    private String send(HttpMethod method, String path, Object body) {
        ResponseEntity<String> response = exchange(method, path, body, String.class);
        // The reply body is the assertion message, so a failing status shows the server's own
        // text.
        assertEquals(200, response.getStatusCodeValue(), response.getBody());
        return response.getBody();
    }

    /** Sends with the header "authorization" naming the organization "transport". */
    private <T> ResponseEntity<T> exchange(HttpMethod method, String path, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        // This is set before the entity's headers are merged in, so a body entity that carried its
        // own authorization would replace it; invocation sets none.
        headers.set("authorization", "transport");
        if (body instanceof HttpEntity) {
            headers.putAll(((HttpEntity<?>) body).getHeaders());
            body = ((HttpEntity<?>) body).getBody();
        } else if (body instanceof String) {
            // Other bodies, such as multipart maps or null, are left to RestTemplate, which picks
            // their content type.
            headers.setContentType(MediaType.TEXT_PLAIN);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }
}
