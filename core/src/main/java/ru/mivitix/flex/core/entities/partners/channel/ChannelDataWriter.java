/*
 * Ties Channel to the membership chaincode under the object name "channel". Entities are rebuilt
 * by asking MembershipService rather than parsing stored bytes. queryData splits a composite key,
 * takes its third part as the channel name, fetches that channel's info and converts it into a
 * Channel. save writes through ChannelRepository.
 */
package ru.mivitix.flex.core.entities.partners.channel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.MembershipService;
import ru.mivitix.flex.core.control.proto.ChannelInfoOuterClass;
import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;

@Component
public class ChannelDataWriter
        implements PrivateDataBlockWriter<Channel, String>, CompositeKeyBlockWriter<Channel, String> {

    private static final Log log = LogFactory.getLog(ChannelDataWriter.class);

    private static final String CHAINCODE_NAME = "membership";
    private static final String OBJECT_NAME = "channel";

    private final ChannelRepository channelRepository;

    private final MembershipService membershipService;

    public ChannelDataWriter(ChannelRepository channelRepository,
                             MembershipService membershipService) {
        this.channelRepository = channelRepository;
        this.membershipService = membershipService;
    }

    @Override
    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public String getIdFromCompositeKey(String[] compositeKey) {
        // Takes the third segment of the split key. A key with fewer than three segments throws
        // ArrayIndexOutOfBoundsException.
        return compositeKey[2];
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public CrudRepository<Channel, String> getRepository() {
        return channelRepository;
    }

    @Override
    public void save(Channel entity) {
        channelRepository.save(entity);
    }

    @Override
    public Channel queryData(String key) throws Exception {
        // Key parts are separated by the NUL character. For example, NUL + "channel" + NUL + "ch1"
        // + NUL splits into "", "channel", "ch1", because split drops trailing empties. So "ch1"
        // is sent to the membership service.
        ChannelInfoOuterClass.ChannelInfo channelInfo =
          membershipService.getChannelInfo(
            getIdFromCompositeKey(key.split(String.valueOf((char) 0))));
        // A null answer from the service yields null instead of an entity.
        if (channelInfo == null) {
            return null;
        }
        return new Channel(channelInfo);
    }
}
