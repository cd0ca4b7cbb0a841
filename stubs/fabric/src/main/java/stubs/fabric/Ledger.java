/*
 * Stand-in for the Hyperledger Fabric network: the orderer (Broadcast, Deliver) and the channels'
 * ledgers, which the stand-in's peer shares.
 */
package stubs.fabric;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;
import io.grpc.stub.StreamObserver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockHeader;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;
import org.hyperledger.fabric.protos.msp.MspConfig;
import org.hyperledger.fabric.protos.orderer.Ab;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;

/**
 * One chain of blocks per channel. Block 0 is a config block whose channel group carries the
 * organization's MSP; each broadcast envelope becomes the next block, marked valid, with its hashes
 * and last config index. Open deliver streams get each new block.
 */
final class Ledger {

    private static final Log log = LogFactory.getLog(Ledger.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A deliver stream waiting for the blocks from its start up to its stop. */
    private static final class Subscription {
        long start;
        long stop;
        Consumer<Block> send;
        Consumer<Status> done;
    }

    private static final class Chain {
        final List<Block> blocks = new ArrayList<>();
        final List<Subscription> subscriptions = new ArrayList<>();
        Config config;
        int lastConfig;
    }

    private final Map<String, Chain> chains = new HashMap<>();
    private final Crypto.Identity orderer;
    private final String org;
    private final ConfigGroup orgGroup;

    /** The organization's MSP lists the CA certificate as its root and the admin's certificate. */
    Ledger(Crypto.Identity orderer, String org, String caPem, String adminPem) {
        this.orderer = orderer;
        this.org = org;
        ByteString msp = MspConfig.MSPConfig.newBuilder().setConfig(MspConfig.FabricMSPConfig.newBuilder()
                .setName(orderer.serialized.getMspid()).addRootCerts(ByteString.copyFromUtf8(caPem))
                .addAdmins(ByteString.copyFromUtf8(adminPem)).build().toByteString()).build().toByteString();
        orgGroup = ConfigGroup.newBuilder().setModPolicy("Admins")
                .putValues("MSP", Configtx.ConfigValue.newBuilder().setModPolicy("Admins").setValue(msp).build()).build();
    }

    synchronized boolean exists(String channel) {
        return chains.containsKey(channel);
    }

    synchronized long height(String channel) {
        return chains.containsKey(channel) ? chains.get(channel).blocks.size() : 0;
    }

    /** The block of that number, or with a negative number the last config block; null if none. */
    synchronized Block block(String channel, long number) {
        Chain chain = chains.get(channel);
        return chain == null || number >= chain.blocks.size() ? null
                : chain.blocks.get(number < 0 ? chain.lastConfig : (int) number);
    }

    /** Creates a channel whose config carries this organization's MSP, plus the MSPs the update brings. */
    synchronized void create(String channel, ConfigUpdate update, Envelope lastUpdate) {
        ConfigGroup application = ConfigGroup.newBuilder().setModPolicy("Admins").putGroups(org, orgGroup).build();
        chains.put(channel, new Chain());
        // The channel config holds only an Application group and an empty Orderer group, with no
        // policies or channel values, whereas a Fabric channel config carries policies and values
        // such as the hashing algorithm and the orderer's settings.
        appendConfig(channel, Config.newBuilder().setChannelGroup(ConfigGroup.newBuilder().setModPolicy("Admins")
                .putGroups("Application", merge(application, update))
                .putGroups("Orderer", ConfigGroup.newBuilder().setModPolicy("Admins").build())).build(), lastUpdate);
    }

    /** Orders an envelope: a config update creates or updates its channel, a transaction becomes a block. */
    synchronized Status order(Envelope envelope) throws InvalidProtocolBufferException {
        Payload payload = Payload.parseFrom(envelope.getPayload());
        ChannelHeader header = ChannelHeader.parseFrom(payload.getHeader().getChannelHeader());
        Chain chain = chains.get(header.getChannelId());
        if (header.getType() == HeaderType.CONFIG_UPDATE_VALUE) {
            ConfigUpdate update = ConfigUpdate.parseFrom(
                    Configtx.ConfigUpdateEnvelope.parseFrom(payload.getData()).getConfigUpdate());
            if (chain == null) {
                create(header.getChannelId(), update, envelope);
            } else {
                ConfigGroup group = chain.config.getChannelGroup();
                // The update is applied without checking its read set versions or modification
                // policies, which Fabric's orderer validates; organizations carrying an MSP are
                // only added or replaced, never removed.
                appendConfig(header.getChannelId(), chain.config.toBuilder().setSequence(chain.config.getSequence() + 1)
                        .setChannelGroup(group.toBuilder().putGroups("Application",
                                merge(group.getGroupsOrThrow("Application"), update))).build(), envelope);
            }
        } else if (chain == null) {
            return Status.NOT_FOUND;
        } else if (header.getType() == HeaderType.ENDORSER_TRANSACTION_VALUE) {
            // Every endorser transaction becomes a block of its own, and its signature is not
            // checked against the channel's writers policy, whereas the Fabric orderer checks it
            // and cuts blocks of several transactions by batch size and timeout.
            append(chain, envelope.toByteString(), false);
        } else {
            return Status.BAD_REQUEST;
        }
        return Status.SUCCESS;
    }

    /**
     * Answers a SeekInfo envelope: sends the blocks it asks for, then SUCCESS, or keeps the stream
     * while its stop lies ahead. An unknown or refused channel gets NOT_FOUND.
     */
    private synchronized void deliver(Envelope envelope, Predicate<String> allowed, Consumer<Block> send,
                                      Consumer<Status> done) throws InvalidProtocolBufferException {
        Payload payload = Payload.parseFrom(envelope.getPayload());
        String channel = ChannelHeader.parseFrom(payload.getHeader().getChannelHeader()).getChannelId();
        Ab.SeekInfo seek = Ab.SeekInfo.parseFrom(payload.getData());
        Chain chain = chains.get(channel);
        // No signature or readers policy is checked, and a channel refused by allowed gets
        // NOT_FOUND, whereas Fabric checks the creator against the channel's readers policy and
        // answers FORBIDDEN.
        if (chain == null || !allowed.test(channel)) {
            done.accept(Status.NOT_FOUND);
            return;
        }
        int height = chain.blocks.size();
        long start = position(seek.getStart(), height);
        long stop = position(seek.getStop(), height);
        if (start > stop) {
            done.accept(Status.BAD_REQUEST);
            return;
        }
        for (long n = start; n < height && n <= stop; n++) {
            send.accept(chain.blocks.get((int) n));
        }
        // Every seek waits for blocks not yet written, whatever its behavior field says, while
        // Fabric answers a FAIL_IF_NOT_READY seek whose start lies beyond the height with
        // NOT_FOUND.
        if (stop < height) {
            done.accept(Status.SUCCESS);
        } else {
            Subscription subscription = new Subscription();
            subscription.start = start;
            subscription.stop = stop;
            subscription.send = send;
            subscription.done = done;
            chain.subscriptions.add(subscription);
        }
    }

    private static long position(Ab.SeekPosition position, int height) {
        switch (position.getTypeCase()) {
            case OLDEST:
                return 0;
            case SPECIFIED:
                return position.getSpecified().getNumber();
            default:
                return height - 1;
        }
    }

    /** A Deliver request stream; the answer stream ends with its status, not when the client half-closes. */
    <R> StreamObserver<Envelope> deliverStream(Predicate<String> allowed, StreamObserver<R> out,
                                               Function<Block, R> block, Function<Status, R> status) {
        return new StreamObserver<Envelope>() {
            @Override
            public void onNext(Envelope envelope) {
                try {
                    deliver(envelope, allowed, b -> out.onNext(block.apply(b)), s -> {
                        out.onNext(status.apply(s));
                        // The response stream is completed after the first status, while Fabric's
                        // deliver service keeps reading further seek envelopes on the same stream
                        // until the client closes it.
                        out.onCompleted();
                    });
                } catch (InvalidProtocolBufferException e) {
                    out.onError(io.grpc.Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
                }
            }

            @Override
            public void onError(Throwable t) {
                // a cancelled stream is dropped at its next block
            }

            @Override
            public void onCompleted() {
                // the answer stream stays open until its blocks are sent
            }
        };
    }

    /** The orderer's AtomicBroadcast service over this ledger. */
    AtomicBroadcastGrpc.AtomicBroadcastImplBase orderer() {
        return new AtomicBroadcastGrpc.AtomicBroadcastImplBase() {
            @Override
            public StreamObserver<Envelope> broadcast(StreamObserver<Ab.BroadcastResponse> out) {
                return new StreamObserver<Envelope>() {
                    @Override
                    public void onNext(Envelope envelope) {
                        Status status;
                        try {
                            status = order(envelope);
                        } catch (InvalidProtocolBufferException e) {
                            status = Status.BAD_REQUEST;
                        }
                        out.onNext(Ab.BroadcastResponse.newBuilder().setStatus(status).build());
                    }

                    @Override
                    public void onError(Throwable t) {
                        // nothing to release
                    }

                    @Override
                    public void onCompleted() {
                        out.onCompleted();
                    }
                };
            }

            @Override
            public StreamObserver<Envelope> deliver(StreamObserver<Ab.DeliverResponse> out) {
                return deliverStream(channel -> true, out, b -> Ab.DeliverResponse.newBuilder().setBlock(b).build(),
                        s -> Ab.DeliverResponse.newBuilder().setStatus(s).build());
            }
        };
    }

    /** Adds the update's application organizations that carry an MSP. */
    private static ConfigGroup merge(ConfigGroup application, ConfigUpdate update) {
        ConfigGroup.Builder merged = application.toBuilder();
        update.getWriteSet().getGroupsOrDefault("Application", application).getGroupsMap().forEach((name, group) -> {
            if (group.containsValues("MSP")) {
                merged.putGroups(name, group);
            }
        });
        return merged.build();
    }

    private void appendConfig(String channel, Config config, Envelope lastUpdate) {
        Chain chain = chains.get(channel);
        chain.config = config;
        Configtx.ConfigEnvelope.Builder data = Configtx.ConfigEnvelope.newBuilder().setConfig(config);
        if (lastUpdate != null) {
            data.setLastUpdate(lastUpdate);
        }
        long now = System.currentTimeMillis();
        Payload payload = Payload.newBuilder().setHeader(Common.Header.newBuilder()
                .setChannelHeader(ChannelHeader.newBuilder().setType(HeaderType.CONFIG_VALUE).setChannelId(channel)
                        .setTimestamp(Timestamp.newBuilder().setSeconds(now / 1000)).build().toByteString())
                .setSignatureHeader(signatureHeader(orderer))).setData(data.build().toByteString()).build();
        append(chain, Envelope.newBuilder().setPayload(payload.toByteString())
                .setSignature(orderer.sign(payload.toByteArray())).build().toByteString(), true);
        log.info("Channel " + channel + ": config block " + chain.lastConfig);
    }

    /** Appends a block of one envelope: hashes, metadata with the last config and the transaction marked VALID. */
    private void append(Chain chain, ByteString data, boolean config) {
        int number = chain.blocks.size();
        chain.lastConfig = config ? number : chain.lastConfig;
        BlockHeader header = BlockHeader.newBuilder().setNumber(number).setDataHash(sha256(data))
                .setPreviousHash(number == 0 ? ByteString.EMPTY : hash(chain.blocks.get(number - 1).getHeader())).build();
        // Every transaction is marked VALID and the signatures metadata stays empty, whereas a
        // Fabric peer's validation can mark transactions invalid and the orderer signs each block.
        Block block = Block.newBuilder().setHeader(header).setData(Common.BlockData.newBuilder().addData(data))
                .setMetadata(Common.BlockMetadata.newBuilder().addMetadata(ByteString.EMPTY)   // SIGNATURES
                        .addMetadata(Common.Metadata.newBuilder().setValue(Common.LastConfig.newBuilder()
                                .setIndex(chain.lastConfig).build().toByteString()).build().toByteString())
                        .addMetadata(ByteString.copyFrom(new byte[1]))   // TRANSACTIONS_FILTER, 0 is VALID
                        .addMetadata(ByteString.EMPTY)).build();
        chain.blocks.add(block);
        chain.subscriptions.removeIf(subscription -> {
            if (number < subscription.start) {
                return false;
            }
            try {
                subscription.send.accept(block);
            } catch (RuntimeException e) {
                return true; // cancelled by its client
            }
            if (number >= subscription.stop) {
                subscription.done.accept(Status.SUCCESS);
            }
            return number >= subscription.stop;
        });
    }

    static ByteString signatureHeader(Crypto.Identity signer) {
        byte[] nonce = new byte[24];
        RANDOM.nextBytes(nonce);
        return Common.SignatureHeader.newBuilder().setCreator(signer.serialized.toByteString())
                .setNonce(ByteString.copyFrom(nonce)).build().toByteString();
    }

    /** The hash Fabric chains blocks with: SHA-256 of the header's ASN.1 encoding. */
    static ByteString hash(BlockHeader header) {
        try {
            return sha256(ByteString.copyFrom(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new ASN1Integer(header.getNumber()), new DEROctetString(header.getPreviousHash().toByteArray()),
                new DEROctetString(header.getDataHash().toByteArray())}).getEncoded()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ByteString sha256(ByteString data) {
        try {
            return ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(data.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
