/*
 * Stand-in for the Hyperledger Fabric network: the peer (Endorser and Deliver services, the
 * system chaincodes cscc, qscc and lscc, and seeded replies of application chaincodes).
 */
package stubs.fabric;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import io.grpc.stub.StreamObserver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Header;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Ledger.BlockchainInfo;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.protos.peer.Chaincode;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeID;
import org.hyperledger.fabric.protos.peer.ChaincodeEventOuterClass.ChaincodeEvent;
import org.hyperledger.fabric.protos.peer.DeliverGrpc;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.FabricProposal;
import org.hyperledger.fabric.protos.peer.FabricProposal.Proposal;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.ProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricTransaction;
import org.hyperledger.fabric.protos.peer.PeerEvents.DeliverResponse;
import org.hyperledger.fabric.protos.peer.Query;

/**
 * Endorses proposals with the peer's own key, answers the system chaincodes from the ledger and
 * streams the blocks of the channels it joined. Application chaincodes are not run: a function
 * answers its seeded reply, or status 200 with an empty payload.
 */
final class PeerNode {

    private static final Log log = LogFactory.getLog(PeerNode.class);

    private final Ledger ledger;
    private final Crypto.Identity peer;
    private final Map<String, Boolean> joined = new ConcurrentHashMap<>();
    private final Map<String, Query.ChaincodeInfo> installed = new ConcurrentSkipListMap<>();
    private final Map<String, FabricStandIn.Reply> replies = new ConcurrentHashMap<>();

    PeerNode(Ledger ledger, Crypto.Identity peer) {
        this.ledger = ledger;
        this.peer = peer;
    }

    void seed(String channel, String chaincode, String function, FabricStandIn.Reply reply) {
        replies.put(channel + "/" + chaincode + "/" + function, reply);
    }

    EndorserGrpc.EndorserImplBase endorser() {
        return new EndorserGrpc.EndorserImplBase() {
            @Override
            public void processProposal(FabricProposal.SignedProposal request, StreamObserver<ProposalResponse> out) {
                try {
                    // Only the proposal bytes are read: the signed proposal's signature and
                    // creator are not checked, while a Fabric peer verifies them against the
                    // channel's MSPs and access policies.
                    out.onNext(process(Proposal.parseFrom(request.getProposalBytes())));
                    out.onCompleted();
                } catch (Exception e) {
                    log.error("Proposal failed", e);
                    out.onError(io.grpc.Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
                }
            }
        };
    }

    /** The peer's Deliver service: full blocks of the channels it joined. */
    DeliverGrpc.DeliverImplBase deliver() {
        return new DeliverGrpc.DeliverImplBase() {
            @Override
            public StreamObserver<Envelope> deliver(StreamObserver<DeliverResponse> out) {
                return ledger.deliverStream(joined::containsKey, out, b -> DeliverResponse.newBuilder().setBlock(b).build(),
                        s -> DeliverResponse.newBuilder().setStatus(s).build());
            }
        };
    }

    private ProposalResponse process(Proposal proposal) throws InvalidProtocolBufferException {
        ChannelHeader header = ChannelHeader.parseFrom(Header.parseFrom(proposal.getHeader()).getChannelHeader());
        Chaincode.ChaincodeSpec spec = Chaincode.ChaincodeInvocationSpec.parseFrom(
                FabricProposal.ChaincodeProposalPayload.parseFrom(proposal.getPayload()).getInput()).getChaincodeSpec();
        String channel = header.getChannelId();
        ChaincodeID id = spec.getChaincodeId();
        List<ByteString> args = spec.getInput().getArgsList();
        String function = args.isEmpty() ? "" : args.get(0).toStringUtf8();
        String target = args.size() > 1 ? args.get(1).toStringUtf8() : "";
        if (!channel.isEmpty() && !joined.containsKey(channel)
                || function.matches("GetConfigBlock|GetChainInfo|GetBlockByNumber") && !joined.containsKey(target)) {
            return failure("access denied: channel [" + channel + target + "] not found on this peer");
        }
        switch (id.getName() + "." + function) {
            case "cscc.JoinChain":
                Block genesis = Block.parseFrom(args.get(1));
                String name = ChannelHeader.parseFrom(Payload.parseFrom(Envelope.parseFrom(genesis.getData().getData(0))
                        .getPayload()).getHeader().getChannelHeader()).getChannelId();
                // Joining requires the channel to already exist in the shared ledger, unlike a
                // Fabric peer, which builds its own ledger from the genesis block it is given.
                if (!ledger.exists(name) || joined.putIfAbsent(name, true) != null) {
                    return failure("cannot create ledger from genesis block: LedgerID " + name + " already exists or unknown");
                }
                log.info("Peer joined channel " + name);
                return ok(proposal, id, ByteString.EMPTY);
            case "cscc.GetChannels":
                Query.ChannelQueryResponse.Builder channels = Query.ChannelQueryResponse.newBuilder();
                joined.keySet().forEach(c -> channels.addChannels(Query.ChannelInfo.newBuilder().setChannelId(c)));
                return ok(proposal, id, channels.build().toByteString());
            case "cscc.GetConfigBlock":
                return ok(proposal, id, ledger.block(target, -1).toByteString());
            case "qscc.GetChainInfo":
                Block last = ledger.block(target, ledger.height(target) - 1);
                return ok(proposal, id, BlockchainInfo.newBuilder().setHeight(ledger.height(target))
                        .setCurrentBlockHash(Ledger.hash(last.getHeader()))
                        .setPreviousBlockHash(last.getHeader().getPreviousHash()).build().toByteString());
            case "qscc.GetBlockByNumber":
                // A negative number yields the channel's last config block through Ledger.block,
                // where Fabric's qscc refuses a number that does not parse as an unsigned integer.
                Block block = ledger.block(target, Long.parseLong(args.get(2).toStringUtf8()));
                return block == null ? failure("Entry not found in index") : ok(proposal, id, block.toByteString());
            case "lscc.install":
                ChaincodeID cc = Chaincode.ChaincodeDeploymentSpec.parseFrom(args.get(1)).getChaincodeSpec().getChaincodeId();
                if (installed.putIfAbsent(cc.getName() + ":" + cc.getVersion(), Query.ChaincodeInfo.newBuilder()
                        .setName(cc.getName()).setVersion(cc.getVersion()).setPath(cc.getPath()).build()) != null) {
                    return failure("chaincode " + cc.getName() + ":" + cc.getVersion() + " already exists");
                }
                log.info("Installed chaincode " + cc.getName() + ":" + cc.getVersion());
                return ok(proposal, id, ByteString.copyFromUtf8("OK"));
            case "lscc.getinstalledchaincodes":
                return ok(proposal, id, Query.ChaincodeQueryResponse.newBuilder().addAllChaincodes(installed.values())
                        .build().toByteString());
            case "lscc.deploy":
            case "lscc.upgrade":
                ChaincodeID deployed = Chaincode.ChaincodeDeploymentSpec.parseFrom(args.get(2)).getChaincodeSpec()
                        .getChaincodeId();
                Query.ChaincodeInfo info = installed.get(deployed.getName() + ":" + deployed.getVersion());
                // No instantiation policy is checked and no Init is invoked; the reply writes the
                // stored ChaincodeInfo under the chaincode's name in the lscc namespace, where
                // Fabric's lscc stores ChaincodeData.
                return info == null ? failure("cannot get package for chaincode (" + deployed.getName() + ":"
                        + deployed.getVersion() + ")") : respond(proposal, id, new FabricStandIn.Reply()
                        .write(info.getName(), info.toByteString()), "", "lscc");
            default:
                if (id.getName().matches("[cql]scc")) {
                    return failure("Requested function " + function + " not found.");
                }
                // A seed named "function/text" answers only the calls whose first argument holds text;
                // of several such seeds, the longest text wins.
                String key = channel + "/" + id.getName() + "/" + function;
                return respond(proposal, id, replies.entrySet().stream()
                        .filter(e -> e.getKey().startsWith(key + "/") && target.contains(e.getKey().substring(key.length() + 1)))
                        .max(Comparator.comparingInt(e -> e.getKey().length()))
                        .map(Map.Entry::getValue).orElse(replies.getOrDefault(key, new FabricStandIn.Reply())),
                        header.getTxId(), id.getName());
        }
    }

    /** A system chaincode's answer, endorsed, with an empty read/write set. */
    private ProposalResponse ok(Proposal proposal, ChaincodeID id, ByteString payload) {
        FabricStandIn.Reply reply = new FabricStandIn.Reply();
        reply.payload = payload;
        return respond(proposal, id, reply, "", id.getName());
    }

    private static ProposalResponse failure(String message) {
        return ProposalResponse.newBuilder().setVersion(1).setResponse(FabricProposalResponse.Response.newBuilder()
                .setStatus(500).setMessage(message)).build();
    }

    /**
     * Endorses a reply: its writes and deletes as the namespace's read/write set, and its event, signed
     * by the peer over payload and endorser. A status of 400 and more is not endorsed, as in Fabric.
     */
    private ProposalResponse respond(Proposal proposal, ChaincodeID id, FabricStandIn.Reply reply, String txId,
                                     String namespace) {
        FabricProposalResponse.Response response = FabricProposalResponse.Response.newBuilder()
                .setStatus(reply.status).setMessage(reply.message).setPayload(reply.payload).build();
        if (reply.status >= 400) {
            return ProposalResponse.newBuilder().setVersion(1).setResponse(response).build();
        }
        // The read/write set holds only writes and deletes, never reads, so the version checks a
        // Fabric committer runs on reads have nothing to compare.
        KvRwset.KVRWSet.Builder kv = KvRwset.KVRWSet.newBuilder();
        reply.writes.forEach((key, value) -> kv.addWrites(KvRwset.KVWrite.newBuilder().setKey(key).setValue(value)));
        reply.deletes.forEach(key -> kv.addWrites(KvRwset.KVWrite.newBuilder().setKey(key).setIsDelete(true)));
        FabricProposal.ChaincodeAction.Builder action = FabricProposal.ChaincodeAction.newBuilder()
                .setResults(Rwset.TxReadWriteSet.newBuilder().setDataModel(Rwset.TxReadWriteSet.DataModel.KV)
                        .addNsRwset(Rwset.NsReadWriteSet.newBuilder().setNamespace(namespace)
                                .setRwset(kv.build().toByteString())).build().toByteString())
                .setResponse(response).setChaincodeId(id);
        if (reply.eventName != null) {
            action.setEvents(ChaincodeEvent.newBuilder().setChaincodeId(id.getName()).setTxId(txId)
                    .setEventName(reply.eventName).setPayload(reply.eventPayload).build().toByteString());
        }
        ByteString payload = FabricProposalResponse.ProposalResponsePayload.newBuilder()
                .setProposalHash(Ledger.sha256(proposal.getHeader().concat(proposal.getPayload())))
                .setExtension(action.build().toByteString()).build().toByteString();
        ByteString endorser = peer.serialized.toByteString();
        return ProposalResponse.newBuilder().setVersion(1).setResponse(response).setPayload(payload)
                .setEndorsement(FabricProposalResponse.Endorsement.newBuilder().setEndorser(endorser)
                        .setSignature(peer.sign(payload.concat(endorser).toByteArray()))).build();
    }

    /**
     * Endorses and orders a transaction of the chaincode with the reply's writes, deletes and event, as
     * another member's transaction would arrive. Returns the number of its block.
     */
    long commit(String channel, String chaincode, FabricStandIn.Reply reply) throws InvalidProtocolBufferException {
        // The transaction ID hashes a random UUID, whereas Fabric derives it as the SHA-256 of the
        // signature header's nonce and creator and rejects any other at validation; Ledger.order
        // does not check it.
        String txId = String.format("%064x", new BigInteger(1, Ledger.sha256(ByteString.copyFromUtf8(
                UUID.randomUUID().toString())).toByteArray()));
        ChaincodeID id = ChaincodeID.newBuilder().setName(chaincode).build();
        ByteString signatureHeader = Ledger.signatureHeader(peer);
        Header header = Header.newBuilder().setSignatureHeader(signatureHeader).setChannelHeader(ChannelHeader.newBuilder()
                .setType(HeaderType.ENDORSER_TRANSACTION_VALUE).setChannelId(channel).setTxId(txId)
                .setExtension(FabricProposal.ChaincodeHeaderExtension.newBuilder().setChaincodeId(id).build().toByteString())
                .build().toByteString()).build();
        ByteString input = FabricProposal.ChaincodeProposalPayload.newBuilder().setInput(Chaincode.ChaincodeInvocationSpec
                .newBuilder().setChaincodeSpec(Chaincode.ChaincodeSpec.newBuilder().setChaincodeId(id)
                        .setInput(Chaincode.ChaincodeInput.newBuilder().addArgs(ByteString.copyFromUtf8("commit"))))
                .build().toByteString()).build().toByteString();
        ProposalResponse endorsed = respond(Proposal.newBuilder().setHeader(header.toByteString()).setPayload(input)
                .build(), id, reply, txId, chaincode);
        ByteString payload = Payload.newBuilder().setHeader(header).setData(FabricTransaction.Transaction.newBuilder()
                .addActions(FabricTransaction.TransactionAction.newBuilder().setHeader(signatureHeader)
                        .setPayload(FabricTransaction.ChaincodeActionPayload.newBuilder().setChaincodeProposalPayload(input)
                                .setAction(FabricTransaction.ChaincodeEndorsedAction.newBuilder()
                                        .setProposalResponsePayload(endorsed.getPayload())
                                        .addEndorsements(endorsed.getEndorsement())).build().toByteString()))
                .build().toByteString()).build().toByteString();
        synchronized (ledger) {
            Status status = ledger.order(Envelope.newBuilder().setPayload(payload)
                    .setSignature(peer.sign(payload.toByteArray())).build());
            if (status != Status.SUCCESS) {
                throw new IllegalArgumentException("Channel " + channel + ": " + status);
            }
            return ledger.height(channel) - 1;
        }
    }
}
