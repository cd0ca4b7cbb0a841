/*
 * Talks to the membership chaincode on control-channel. Each method builds a JSON argument string,
 * calls the manager, blocks on the returned future, and rethrows a flagged error as
 * ChaincodeOperationException. Results come back as raw payload bytes, as a set of names read from
 * a JSON array, or as a ChannelInfo protobuf parsed from JSON. Only sendEventBroadcast goes
 * through invokeChaincode; every other method is a query.
 */
package ru.mivitix.flex.core.chaincode.control;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeManager;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.control.proto.ChannelInfoOuterClass;

@Service
public class MembershipServiceImpl implements MembershipService {
    private static final Log log = LogFactory.getLog(MembershipServiceImpl.class);
    private static final String CHAINCODE_NAME = "membership";

    private final ChaincodeManager chaincodeManager;

    private final ObjectMapper objectMapper;

    public MembershipServiceImpl(ChaincodeManager chaincodeManager) {
        this.chaincodeManager = chaincodeManager;
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public boolean healthCheck() {
        try {
            final ChaincodeOperationResult response = chaincodeManager.queryChaincode(
                    "control-channel",
                    CHAINCODE_NAME,
                    "healthCheck",
                    "{}"
            ).get();
            // Throwing here only routes a chaincode-reported error into the catch below, where its
            // message is discarded.
            if (response.hasError()) throw new ChaincodeOperationException(response.getError());
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] computeUpdateForOrgAddition(String msp, byte[] originalConfigBlock) throws ExecutionException, InterruptedException, ChaincodeOperationException {
        final ChaincodeOperationResult result = chaincodeManager.queryChaincode(
            "control-channel",
            CHAINCODE_NAME,
            "computeUpdateForOrgAddition",
            String.format(
                "{\"MSP\":\"%s\",\"channelConfiguration\":\"%s\"}", msp,
                new String(Base64.getEncoder().encode(originalConfigBlock))
            )
        ).get();

        if(result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        // The payload bytes are returned unchanged and may be null or empty; no check is made
        // here.
        return result.getChaincodePayloadBytes();
    }

    @Override
    public Set<String> listChannels() throws ExecutionException, InterruptedException, ChaincodeOperationException {
        try {
            final ChaincodeOperationResult result = chaincodeManager.queryChaincode(
                    "control-channel",
                    CHAINCODE_NAME,
                    "listChannels",
                    "{}"
            ).get();

            if (result.hasError()) throw new ChaincodeOperationException(result.getError());

            final Set<String> channelNames = new HashSet<>();
            final JsonNode array = objectMapper.readTree(result.getChaincodePayload());
            for (JsonNode orgInfoNode : array) {
                // A missing channelName makes get return null, and this line then throws a
                // NullPointerException that the IOException handler does not catch. A channelName
                // that is not a string adds null to the set.
                channelNames.add(orgInfoNode.get("channelName").textValue());
            }
            return channelNames;
        }
        catch (IOException e) {
            throw new ChaincodeOperationException(e.getMessage());
        }
    }

    @Override
    public byte[] generateNewChannelTX(String channelName) throws ExecutionException, InterruptedException, ChaincodeOperationException {
        final ChaincodeOperationResult result = chaincodeManager.queryChaincode(
                "control-channel",
                CHAINCODE_NAME,
                "generateNewChannelTX",
                String.format(
                        "{\"channelName\":\"%s\"}", channelName
                )
        ).get();

        if(result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        return result.getChaincodePayloadBytes();
    }

    @Override
    public ChannelInfoOuterClass.ChannelInfo getChannelInfo(String channelName) throws ExecutionException, InterruptedException, ChaincodeOperationException, InvalidProtocolBufferException {
        final ChaincodeOperationResult result = chaincodeManager.queryChaincode(
                "control-channel",
                CHAINCODE_NAME,
                "getChannelInfo",
                String.format(
                        "{\"channelName\":\"%s\"}", channelName
                        )
        ).get();

        if(result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }

        if(result.getChaincodePayloadBytes() == null || result.getChaincodePayloadBytes().length == 0) {
            return null;
        }

        ChannelInfoOuterClass.ChannelInfo.Builder builder = ChannelInfoOuterClass.ChannelInfo.newBuilder();
        // ignoringUnknownFields lets the payload contain fields that ChannelInfo does not declare
        // without failing the parse. Malformed JSON still raises InvalidProtocolBufferException.
        JsonFormat.parser().ignoringUnknownFields().merge(result.getChaincodePayload(), builder);
        return builder.build();
    }

    @Override
    public void sendEventBroadcast(String transportMspHash, String insuranceMspHash, String newChannelName) throws ExecutionException, InterruptedException, ChaincodeOperationException {

        final ChaincodeOperationResult result = chaincodeManager.invokeChaincode(
                "control-channel",
                CHAINCODE_NAME,
                "sendEventBroadcast",
                String.format(
                        "{\"eventName\":\"channel_created\",\"payload\":{\"msp\":[\"%s\",\"%s\"],\"channelName\":\"%s\"}}",
                        transportMspHash,
                        insuranceMspHash,
                        newChannelName
                )
        ).get();

        if(result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }
    }
}
