/*
 * Stand-in for the Hyperledger Fabric network: one organization with a peer, an orderer, a Fabric CA
 * and chaincode packages on 127.0.0.1, speaking the protocols fabric-sdk-java 1.4 uses.
 */
package stubs.fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;

/**
 * Starts the stand-in: gRPC peer (Endorser, Deliver) and orderer (AtomicBroadcast) in plain text,
 * and one HTTP port for the Fabric CA REST API, the chaincode packages and the admin API that seeds
 * chaincode replies and commits transactions. Writes the network-config JSON for the node.
 * Settings come from "--name value" arguments or system properties "fabric.standin.name".
 */
public final class FabricStandIn implements AutoCloseable {

    private static final Log log = LogFactory.getLog(FabricStandIn.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String HOST = "127.0.0.1";

    /** A chaincode function's reply: status, message, payload, written keys and an optional event. */
    public static final class Reply {
        public int status = 200;
        public String message = "";
        public ByteString payload = ByteString.EMPTY;
        public final Map<String, ByteString> writes = new LinkedHashMap<>();
        public final List<String> deletes = new ArrayList<>();
        public String eventName;
        public ByteString eventPayload = ByteString.EMPTY;

        public Reply status(int status, String message) {
            this.status = status;
            this.message = message;
            return this;
        }

        public Reply payload(String text) {
            payload = ByteString.copyFromUtf8(text);
            return this;
        }

        public Reply write(String key, String value) {
            return write(key, ByteString.copyFromUtf8(value));
        }

        public Reply write(String key, ByteString value) {
            writes.put(key, value);
            return this;
        }

        public Reply delete(String key) {
            deletes.add(key);
            return this;
        }

        public Reply event(String name, String payload) {
            eventName = name;
            eventPayload = ByteString.copyFromUtf8(payload);
            return this;
        }
    }

    /** A key as Fabric composes it: U+0000, the object type, then each part followed by U+0000. */
    public static String compositeKey(String object, String... parts) {
        StringBuilder key = new StringBuilder("\u0000").append(object).append('\u0000');
        for (String part : parts) {
            key.append(part).append('\u0000');
        }
        return key.toString();
    }

    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Crypto crypto;
    private final Crypto.Identity admin;
    private final Ledger ledger;
    private final PeerNode peer;
    private final Server peerServer;
    private final Server ordererServer;
    private final HttpServer http;
    private final File networkConfig;

    private FabricStandIn(String[] args) throws Exception {
        setting(args, "dir", new File(System.getProperty("java.io.tmpdir"), "fabric-standin").getPath());
        setting(args, "peer-port", "7051");
        setting(args, "orderer-port", "7050");
        setting(args, "http-port", "7054");
        setting(args, "org", "transport");
        setting(args, "msp", "TransportMSP");
        setting(args, "admin-secret", "adminpw");
        setting(args, "chaincodes", "insurance,claims,payments,conditions,membership,settings,signature");
        setting(args, "chaincode-version", "1.0");
        File dir = new File(settings.get("dir"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String org = settings.get("org");
        String msp = settings.get("msp");
        crypto = new Crypto(dir, org);
        admin = crypto.issue("Admin@" + org, msp);
        secrets.put("admin", settings.get("admin-secret"));
        ledger = new Ledger(crypto.issue("orderer0." + org, msp), org, Crypto.pem(crypto.caCert),
                Crypto.pem(admin.cert));
        ledger.create("control-channel", ConfigUpdate.getDefaultInstance(), null);
        peer = new PeerNode(ledger, crypto.issue("peer0." + org, msp));
        peerServer = NettyServerBuilder.forAddress(new InetSocketAddress(HOST, port("peer-port")))
                .maxInboundMessageSize(100 << 20).addService(peer.endorser()).addService(peer.deliver()).build().start();
        ordererServer = NettyServerBuilder.forAddress(new InetSocketAddress(HOST, port("orderer-port")))
                .maxInboundMessageSize(100 << 20).addService(ledger.orderer()).build().start();
        http = HttpServer.create(new InetSocketAddress(HOST, port("http-port")), 0);
        http.createContext("/", this::handle);
        http.start();
        networkConfig = new File(dir, "network-config.json");
        writeNetworkConfig();
        log.info(this);
    }

    @Override
    public String toString() {
        return "Fabric stand-in: peer grpc://" + HOST + ":" + peerServer.getPort() + ", orderer grpc://" + HOST + ":"
                + ordererServer.getPort() + ", CA/admin http://" + HOST + ":" + httpPort() + ", MSP " + settings.get("msp")
                + "\n  FABRIC_NETWORK_CONFIG=" + networkConfig.getAbsolutePath()
                + "\n  CHAINCODE_INSTALL_SOURCE=" + chaincodeInstallSource();
    }

    /** Starts a stand-in; the arguments are "--name value" pairs (ports 0 pick free ports). */
    public static FabricStandIn start(String... args) throws Exception {
        return new FabricStandIn(args);
    }

    public static void main(String[] args) throws Exception {
        FabricStandIn standIn = start(args);
        System.out.println(standIn);
        standIn.peerServer.awaitTermination();
    }

    /** The network-config JSON written for FABRIC_NETWORK_CONFIG. */
    public File networkConfig() {
        return networkConfig;
    }

    /** HOST:port/chaincodes, the value of CHAINCODE_INSTALL_SOURCE. */
    public String chaincodeInstallSource() {
        return HOST + ":" + httpPort() + "/chaincodes";
    }

    /** Seeds the reply of a chaincode function on a channel; it replaces an earlier one. */
    public void seed(String channel, String chaincode, String function, Reply reply) {
        peer.seed(channel, chaincode, function, reply);
    }

    /** Creates a channel on the orderer, as another member's channel transaction would; the peer has not joined it. */
    public void createChannel(String channel) {
        ledger.create(channel, ConfigUpdate.getDefaultInstance(), null);
    }

    /** Commits a transaction of the chaincode with the reply's writes, deletes and event; returns its block number. */
    public long commit(String channel, String chaincode, Reply reply) throws Exception {
        return peer.commit(channel, chaincode, reply);
    }

    @Override
    public void close() throws InterruptedException {
        http.stop(0);
        peerServer.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        ordererServer.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    private void setting(String[] args, String name, String defaultValue) {
        int i = Arrays.asList(args).indexOf("--" + name);
        settings.put(name, i >= 0 && i + 1 < args.length ? args[i + 1]
                : System.getProperty("fabric.standin." + name, defaultValue));
    }

    private int port(String name) {
        return Integer.parseInt(settings.get(name));
    }

    private int httpPort() {
        return http.getAddress().getPort();
    }

    private void writeNetworkConfig() throws IOException {
        String org = settings.get("org");
        String peerName = "peer0." + org;
        String caName = "ca." + org;
        JsonObject config = Json.createObjectBuilder()
                .add("name", "fabric-standin").add("version", "1.0.0")
                .add("client", Json.createObjectBuilder().add("organization", org))
                .add("channels", Json.createObjectBuilder().add("control-channel", Json.createObjectBuilder()
                        .add("orderers", Json.createArrayBuilder().add("orderer0"))
                        .add("peers", Json.createObjectBuilder().add(peerName, Json.createObjectBuilder()
                                .add("endorsingPeer", true).add("chaincodeQuery", true).add("ledgerQuery", true)
                                .add("eventSource", true)))))
                .add("organizations", Json.createObjectBuilder().add(org, Json.createObjectBuilder()
                        .add("mspid", settings.get("msp"))
                        .add("peers", Json.createArrayBuilder().add(peerName))
                        .add("certificateAuthorities", Json.createArrayBuilder().add(caName))
                        .add("adminPrivateKey", Json.createObjectBuilder().add("pem", Crypto.pem(admin.key)))
                        .add("signedCert", Json.createObjectBuilder().add("pem", Crypto.pem(admin.cert)))))
                .add("orderers", Json.createObjectBuilder().add("orderer0", Json.createObjectBuilder()
                        .add("url", "grpc://" + HOST + ":" + ordererServer.getPort())))
                .add("peers", Json.createObjectBuilder().add(peerName, Json.createObjectBuilder()
                        .add("url", "grpc://" + HOST + ":" + peerServer.getPort())))
                .add("certificateAuthorities", Json.createObjectBuilder().add(caName, Json.createObjectBuilder()
                        .add("url", "http://" + HOST + ":" + httpPort()).add("caName", caName)
                        .add("registrar", Json.createArrayBuilder().add(Json.createObjectBuilder()
                                .add("enrollId", "admin").add("enrollSecret", settings.get("admin-secret"))))))
                .build();
        try (Writer out = new FileWriter(networkConfig, StandardCharsets.UTF_8)) {
            Json.createWriterFactory(Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true))
                    .createWriter(out).write(config);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            JsonObject request = body.length == 0 ? JsonValue.EMPTY_JSON_OBJECT
                    : Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject json;
            if (path.equals("/api/v1/enroll")) {
                String[] user = authorization == null || !authorization.startsWith("Basic ") ? new String[] {"", ""}
                        : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                        .split(":", 2);
                json = user.length == 2 && user[1].equals(secrets.get(user[0])) ? enroll(user[0], request) : null;
            } else if (path.equals("/api/v1/register")) {
                json = registrarKnown(String.valueOf(authorization)) ? register(request) : null;
            } else if (path.equals("/api/v1/cainfo")) {
                json = caAnswer(caInfo(), null);
            } else if (path.equals("/seed")) {
                seed(request.getString("channel"), request.getString("chaincode"), request.getString("function"),
                        reply(request));
                json = Json.createObjectBuilder().add("seeded", request.getString("channel") + "/"
                        + request.getString("chaincode") + "/" + request.getString("function")).build();
            } else if (path.equals("/channel")) {
                if (ledger.exists(request.getString("channel"))) {
                    throw new IllegalArgumentException("Channel " + request.getString("channel") + " exists");
                }
                createChannel(request.getString("channel"));
                json = Json.createObjectBuilder().add("created", request.getString("channel")).build();
            } else if (path.equals("/commit")) {
                json = Json.createObjectBuilder().add("block", commit(request.getString("channel"),
                        request.getString("chaincode"), reply(request))).build();
            } else if (path.equals("/chaincodes/chaincode-versions.json")) {
                JsonArrayBuilder list = Json.createArrayBuilder();
                for (String name : settings.get("chaincodes").split(",")) {
                    list.add(Json.createObjectBuilder().add("chaincodeName", name.trim()));
                }
                json = Json.createObjectBuilder().add(settings.get("chaincode-version"), list).build();
            } else if (path.startsWith("/chaincodes/") && path.endsWith(".tar.gz")) {
                String[] parts = path.substring("/chaincodes/".length(), path.length() - ".tar.gz".length()).split("/");
                send(exchange, 200, "application/gzip", placeholderPackage(parts[parts.length - 1], parts[0]));
                return;
            } else {
                status = 404;
                json = Json.createObjectBuilder().add("error", "not found: " + path).build();
            }
            if (json == null) {
                status = 401;
                json = caAnswer(null, "Authentication failure");
            }
            answer = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("HTTP request failed", e);
            status = 400;
            answer = caAnswer(null, String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, "application/json", answer);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The Fabric CA answer format: success, result, errors and messages. */
    private static JsonObject caAnswer(JsonObjectBuilder result, String error) {
        JsonObjectBuilder answer = Json.createObjectBuilder().add("success", result != null)
                .add("messages", Json.createArrayBuilder());
        if (result != null) {
            return answer.add("result", result).add("errors", Json.createArrayBuilder()).build();
        }
        return answer.addNull("result").add("errors", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("code", 0).add("message", error))).build();
    }

    private JsonObject enroll(String id, JsonObject request) throws Exception {
        X509Certificate cert = crypto.signCsr(request.getString("certificate_request"), id);
        return caAnswer(Json.createObjectBuilder().add("Cert", base64(Crypto.pem(cert))).add("ServerInfo", caInfo()), null);
    }

    private JsonObjectBuilder caInfo() {
        return Json.createObjectBuilder().add("CAName", "ca." + settings.get("org"))
                .add("CAChain", base64(Crypto.pem(crypto.caCert))).add("Version", "1.4.9");
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The token "base64(certificate).base64(signature)" must carry a certificate this CA issued. */
    private boolean registrarKnown(String authorization) {
        try {
            return crypto.issued((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(authorization.split("\\.")[0]))));
        } catch (Exception e) {
            return false;
        }
    }

    private JsonObject register(JsonObject request) {
        String id = request.getString("id");
        String secret = request.getString("secret", String.format("%016x", RANDOM.nextLong()));
        if (secrets.putIfAbsent(id, secret) != null) {
            return caAnswer(null, "Identity '" + id + "' is already registered");
        }
        log.info("Registered " + id);
        return caAnswer(Json.createObjectBuilder().add("secret", secret), null);
    }

    /** A reply from admin JSON: status, message, payload (text or JSON), writes, deletes, event. */
    private static Reply reply(JsonObject request) {
        Reply reply = new Reply().status(request.getInt("status", 200), request.getString("message", ""));
        if (request.containsKey("payload")) {
            reply.payload(text(request.get("payload")));
        }
        if (request.containsKey("payloadBase64")) {
            reply.payload = ByteString.copyFrom(Base64.getDecoder().decode(request.getString("payloadBase64")));
        }
        request.getOrDefault("writes", JsonValue.EMPTY_JSON_OBJECT).asJsonObject()
                .forEach((key, value) -> reply.write(key, text(value)));
        request.getOrDefault("deletes", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()
                .forEach(key -> reply.delete(text(key)));
        if (request.containsKey("event")) {
            JsonObject event = request.getJsonObject("event");
            reply.event(event.getString("name"), event.containsKey("payload") ? text(event.get("payload")) : "");
        }
        return reply;
    }

    private static String text(JsonValue value) {
        return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
    }

    /** A small tar.gz that stands for the chaincode's source package. */
    private static byte[] placeholderPackage(String name, String version) throws IOException {
        byte[] source = ("// Placeholder source of chaincode " + name + " " + version
                + ", served by the Fabric network stand-in.\npackage main\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry("src/" + name + "/" + name + ".go");
            entry.setSize(source.length);
            tar.putArchiveEntry(entry);
            tar.write(source);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }
}
