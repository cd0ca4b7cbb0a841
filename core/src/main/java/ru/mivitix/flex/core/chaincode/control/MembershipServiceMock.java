/*
 * Stub MembershipService used when SPO_MODE is on. The health check always passes, every channel
 * or organization operation throws UnsupportedOperationException, and no chaincode is ever
 * contacted.
 */
package ru.mivitix.flex.core.chaincode.control;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.control.proto.ChannelInfoOuterClass;

@Service
public class MembershipServiceMock implements MembershipService {
    private static final Log log = LogFactory.getLog(MembershipServiceMock.class);

    @Override
    public boolean healthCheck() { return true; }

    @Override
    public byte[] computeUpdateForOrgAddition(String msp, byte[] originalConfigBlock) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> listChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] generateNewChannelTX(String channelName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ChannelInfoOuterClass.ChannelInfo getChannelInfo(String channelName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendEventBroadcast(String transportMspHash, String insuranceMspHash, String newChannelName) {
        throw new UnsupportedOperationException();
    }
}
