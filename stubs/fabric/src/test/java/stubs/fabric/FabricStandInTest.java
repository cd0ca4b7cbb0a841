/*
 * Test of the stand-in for the Hyperledger Fabric network, driven through fabric-sdk-java's own
 * HFClient and HFCAClient with the network config the stand-in writes.
 */
package stubs.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.json.Json;

import com.google.protobuf.ByteString;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.ChaincodeEvent;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse.Status;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.ChannelConfiguration;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.NetworkConfig;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.TransactionRequest;
import org.hyperledger.fabric.sdk.UpdateChannelConfiguration;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.hyperledger.fabric_ca.sdk.HFCAClient;
import org.hyperledger.fabric_ca.sdk.RegistrationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricStandInTest {

    @Test
    void sdkJoinsQueriesInvokesInstallsCreatesChannelsAndEnrolls(@TempDir File dir) throws Exception {
        try (FabricStandIn standIn = FabricStandIn.start("--dir", dir.getPath(), "--peer-port", "0",
                "--orderer-port", "0", "--http-port", "0")) {
            NetworkConfig config = NetworkConfig.fromJsonFile(standIn.networkConfig());
            String ordererUrl = Json.createReader(new FileReader(standIn.networkConfig())).readObject()
                    .getJsonObject("orderers").getJsonObject("orderer0").getString("url");
            HFClient client = HFClient.createNewInstance();
            client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            client.setUserContext(config.getPeerAdmin());
            Channel channel = client.newChannel("control-channel");
            channel.addOrderer(client.newOrderer("orderer0", ordererUrl));
            Peer peer = client.newPeer("peer0.transport", config.getPeerUrl("peer0.transport"));
            channel.joinPeer(peer);
            BlockingQueue<BlockEvent> blocks = new LinkedBlockingQueue<>();
            BlockingQueue<ChaincodeEvent> events = new LinkedBlockingQueue<>();
            channel.registerBlockListener(blocks::add);
            channel.registerChaincodeEventListener(Pattern.compile("insurance"), Pattern.compile("NewInsurancePolicy"),
                    (handle, block, event) -> events.add(event));
            channel.initialize();

            // seeded replies come back verified; a seeded error status is a failed response
            standIn.seed("control-channel", "membership", "listChannels", new FabricStandIn.Reply().payload("[\"ch1\"]"));
            standIn.seed("control-channel", "membership", "broken", new FabricStandIn.Reply().status(500, "no member"));
            ProposalResponse reply = channel.queryByChaincode(query(client, "listChannels")).iterator().next();
            assertTrue(reply.isVerified());
            assertEquals("[\"ch1\"]", reply.getProposalResponse().getResponse().getPayload().toStringUtf8());
            ProposalResponse error = channel.queryByChaincode(query(client, "broken")).iterator().next();
            assertEquals(Status.FAILURE, error.getStatus());
            assertEquals("no member", error.getMessage());

            // an invoke is committed; its block carries the seeded write and event
            String key = FabricStandIn.compositeKey("invoice", "42");
            standIn.seed("control-channel", "insurance", "putInvoice",
                    new FabricStandIn.Reply().write(key, "{}").event("NewInsurancePolicy", "{\"uid\":\"42\"}"));
            TransactionProposalRequest invoke = client.newTransactionProposalRequest();
            invoke.setChaincodeID(ChaincodeID.newBuilder().setName("insurance").build());
            invoke.setFcn("putInvoice");
            invoke.setArgs("{}");
            BlockEvent.TransactionEvent committed = channel.sendTransaction(channel.sendTransactionProposal(invoke))
                    .get(30, TimeUnit.SECONDS);
            assertTrue(committed.isValid());
            BlockEvent block = blocks.poll(10, TimeUnit.SECONDS);
            while (block.getBlockNumber() < committed.getBlockEvent().getBlockNumber()) {
                block = blocks.poll(10, TimeUnit.SECONDS);
            }
            assertEquals(key, block.getTransactionEvents().iterator().next().getTransactionActionInfo(0)
                    .getTxReadWriteSet().getNsRwsetInfo(0).getRwset().getWrites(0).getKey());
            assertEquals("{\"uid\":\"42\"}", new String(events.poll(10, TimeUnit.SECONDS).getPayload()));
            assertEquals(2, standIn.commit("control-channel", "claims", new FabricStandIn.Reply().delete(key)));

            // install through lscc from the served package, then instantiate on the channel
            InstallProposalRequest install = client.newInstallProposalRequest();
            ChaincodeID insurance = ChaincodeID.newBuilder().setName("insurance").setVersion("1.0").setPath("insurance").build();
            install.setChaincodeID(insurance);
            install.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
            install.setChaincodeInputStream(new URL("http://" + standIn.chaincodeInstallSource() + "/1.0/insurance.tar.gz").openStream());
            assertEquals(Status.SUCCESS, client.sendInstallProposal(install, Collections.singletonList(peer)).iterator().next().getStatus());
            assertEquals("insurance", client.queryInstalledChaincodes(peer).get(0).getName());
            InstantiateProposalRequest instantiate = client.newInstantiationProposalRequest();
            instantiate.setChaincodeID(insurance);
            instantiate.setArgs(new String[0]);
            assertTrue(channel.sendTransaction(channel.sendInstantiationProposal(instantiate)).get(30, TimeUnit.SECONDS).isValid());

            // blocks by number are chained by their header hashes
            long height = channel.queryBlockchainInfo().getHeight();
            assertEquals(4, height);
            BlockInfo previous = channel.queryBlockByNumber(height - 2);
            assertArrayEquals(SDKUtils.calculateBlockHash(client, previous.getBlockNumber(), previous.getPreviousHash(),
                    previous.getDataHash()), channel.queryBlockByNumber(height - 1).getPreviousHash());

            // a channel is created from a channel transaction, joined and updated
            ByteString update = Configtx.ConfigUpdate.newBuilder().setChannelId("ch1").build().toByteString();
            Common.Payload payload = Common.Payload.newBuilder().setHeader(Common.Header.newBuilder().setChannelHeader(
                    Common.ChannelHeader.newBuilder().setType(Common.HeaderType.CONFIG_UPDATE_VALUE).setChannelId("ch1")
                            .build().toByteString()))
                    .setData(Configtx.ConfigUpdateEnvelope.newBuilder().setConfigUpdate(update).build().toByteString()).build();
            ChannelConfiguration channelTx = new ChannelConfiguration(Common.Envelope.newBuilder()
                    .setPayload(payload.toByteString()).build().toByteArray());
            Channel created = client.newChannel("ch1", client.newOrderer("orderer0", ordererUrl), channelTx,
                    client.getChannelConfigurationSignature(channelTx, client.getUserContext()));
            Peer peer1 = client.newPeer("peer0.transport", config.getPeerUrl("peer0.transport"));
            created.joinPeer(peer1).initialize();
            assertTrue(client.queryChannels(peer1).contains("ch1"));
            UpdateChannelConfiguration channelUpdate = new UpdateChannelConfiguration(update.toByteArray());
            created.updateChannelConfiguration(channelUpdate,
                    client.getUpdateChannelConfigurationSignature(channelUpdate, client.getUserContext()));
            assertEquals(2, created.queryBlockchainInfo().getHeight());

            // the CA enrolls the registrar and a user that it registers
            NetworkConfig.CAInfo caInfo = config.getClientOrganization().getCertificateAuthorities().get(0);
            HFCAClient ca = HFCAClient.createNewInstance(caInfo);
            ca.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            NetworkConfig.UserInfo registrar = caInfo.getRegistrars().iterator().next();
            registrar.setEnrollment(ca.enroll(registrar.getName(), registrar.getEnrollSecret()));
            String secret = ca.register(new RegistrationRequest("user1", "org1.department1"), registrar);
            assertTrue(ca.enroll("user1", secret).getCert().contains("BEGIN CERTIFICATE"));
        }
    }

    private static QueryByChaincodeRequest query(HFClient client, String function) {
        QueryByChaincodeRequest request = client.newQueryProposalRequest();
        request.setChaincodeID(ChaincodeID.newBuilder().setName("membership").build());
        request.setFcn(function);
        request.setArgs(new String[0]);
        return request;
    }
}
