/*
 * Writes a one-organization connection profile, with a freshly generated admin key and
 * certificate, to a temporary directory and loads it through NetworkConfig.fromJsonFile. It then
 * checks the values the connector reads: the MSP id, the anchor peer and its URL, the orderer URL,
 * the channel's orderers and peer roles, an unknown channel, and the peer admin's key, certificate
 * and affiliation.
 */
package ru.mivitix.fabric.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.Peer.PeerRole;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads a connection profile the way the connector does when it builds clients and joins channels.
 */
class NetworkConfigTest {

    @Test
    void readsPeersOrderersChannelAndAdmin(@TempDir Path dir) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name subject = new X500Name("CN=Admin@org1");
        // A self-signed certificate for the generated EC key, valid from now for one day (86400000
        // ms = 24 hours).
        byte[] cert = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                subject, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
        String certPem = pem("CERTIFICATE", cert);
        File file = dir.resolve("org1.json").toFile();
        // The profile is written with single quotes, which are then turned into double quotes; the
        // PEM line breaks are escaped as \n so that they stay inside JSON strings.
        Files.write(file.toPath(), ("{'name':'net','version':'1.0','client':{'organization':'Org1'},"
                + "'channels':{'control-channel':{'orderers':['orderer0'],'peers':{"
                + "'peer0':{'endorsingPeer':true,'chaincodeQuery':true,'ledgerQuery':true,'eventSource':true},"
                + "'peer1':{'endorsingPeer':false,'ledgerQuery':true}}}},"
                + "'organizations':{'Org1':{'mspid':'Org1MSP','peers':['peer1','peer0'],"
                + "'adminPrivateKey':{'pem':'" + pem("PRIVATE KEY", keys.getPrivate().getEncoded()) + "'},"
                + "'signedCert':{'pem':'" + certPem + "'}}},"
                + "'orderers':{'orderer0':{'url':'grpc://127.0.0.1:7050'}},"
                + "'peers':{'peer0':{'url':'grpc://127.0.0.1:7051'},'peer1':{'url':'grpc://127.0.0.1:8051'}}}")
                .replace('\'', '"').replace("\n", "\\n").getBytes(StandardCharsets.UTF_8));

        NetworkConfig config = NetworkConfig.fromJsonFile(file);

        NetworkConfig.OrgInfo org = config.getClientOrganization();
        assertEquals("Org1MSP", org.getMspId());
        // Org1 lists its peers as ['peer1','peer0'], so the first entry, peer1, is the anchor, not
        // peer0.
        assertEquals("peer1", org.getAnchorPeerName());
        assertEquals("grpc://127.0.0.1:8051", config.getPeerLocation(org.getAnchorPeerName()));
        assertEquals("grpc://127.0.0.1:7050", config.getOrdererUrl("orderer0"));
        NetworkConfig.ChannelInfo channel = config.getChannelInfo("control-channel");
        assertEquals(Arrays.asList("orderer0"), channel.getOrderersNames());
        // peer0 sets four flags true and so gets exactly those four roles; peer1 has endorsingPeer
        // false and only ledgerQuery true, so it gets LEDGER_QUERY alone.
        assertEquals(EnumSet.of(PeerRole.ENDORSING_PEER, PeerRole.CHAINCODE_QUERY, PeerRole.LEDGER_QUERY, PeerRole.EVENT_SOURCE),
                channel.getPeersWithOptions().get("peer0").getPeerRoles());
        assertEquals(EnumSet.of(PeerRole.LEDGER_QUERY), channel.getPeersWithOptions().get("peer1").getPeerRoles());
        assertNull(config.getChannelInfo("other-channel"));
        Enrollment enrollment = org.getPeerAdmin().getEnrollment();
        // The admin enrollment carries the same private key bytes and certificate PEM that were
        // written into the profile.
        assertArrayEquals(keys.getPrivate().getEncoded(), enrollment.getKey().getEncoded());
        assertEquals(certPem, enrollment.getCert());
        // The connector finds a client's config by the affiliation of its user context.
        assertEquals("Org1", org.getPeerAdmin().getAffiliation());
    }

    private static String pem(String type, byte[] der) {
        // The Base64 text is wrapped in 64-character lines separated by a bare newline, between
        // BEGIN and END lines of the given type.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
