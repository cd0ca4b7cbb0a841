/*
 * Contract for organization and channel management through the membership chaincode. It covers
 * health probing, computing a config update that adds an organization, listing channels, and
 * producing a channel-creation transaction. It also covers reading channel info and broadcasting a
 * channel-created event. MembershipServiceConfiguration picks either the chaincode-backed
 * implementation or the stub that refuses these operations.
 */
package ru.mivitix.flex.core.chaincode.control;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.control.proto.ChannelInfoOuterClass;

@Service
public interface MembershipService {
    boolean healthCheck();
    byte[] computeUpdateForOrgAddition(String msp, byte[] originalConfigBlock) throws ExecutionException, InterruptedException, ChaincodeOperationException;
    Set<String> listChannels() throws ExecutionException, InterruptedException, ChaincodeOperationException;
    byte[] generateNewChannelTX(String channelName) throws ExecutionException, InterruptedException, ChaincodeOperationException;
    ChannelInfoOuterClass.ChannelInfo getChannelInfo(String channelName) throws ExecutionException, InterruptedException, ChaincodeOperationException, InvalidProtocolBufferException;
    void sendEventBroadcast(String transportMspHash, String insuranceMspHash, String newChannelName) throws ExecutionException, InterruptedException, ChaincodeOperationException;
}
