/*
 * Ties Organization to the membership chaincode under the object name "orgInfo" as public block
 * data. Each stored value is turned into an Organization by parsing it as an OrganizationInfo
 * protobuf message. The third segment of the composite key is the id, and save writes through
 * OrganizationRepository.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.google.protobuf.ByteString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.control.proto.OrganizationInfo;
import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;

@Component
public class OrganizationDataWriter
        implements PublicDataBlockWriter<Organization, String>, CompositeKeyBlockWriter<Organization, String> {

    private static final Log log = LogFactory.getLog(OrganizationDataWriter.class);

    private static final String CHAINCODE_NAME = "membership";
    private static final String OBJECT_NAME = "orgInfo";

    private final OrganizationRepository organizationRepository;

    public OrganizationDataWriter(OrganizationRepository organizationRepository) {
        this.organizationRepository = organizationRepository;
    }

    @Override
    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public String getIdFromCompositeKey(String[] compositeKey) {
        // Third segment of the already split composite key. Fewer than three segments throws
        // ArrayIndexOutOfBoundsException.
        return compositeKey[2];
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public CrudRepository<Organization, String> getRepository() {
        return organizationRepository;
    }

    @Override
    public void save(Organization entity) {
        organizationRepository.save(entity);
    }

    @Override
    public Organization transform(String key, ByteString value) throws Exception {
        // The key is not consulted. Malformed bytes make parseFrom throw
        // InvalidProtocolBufferException, which propagates to the caller.
        OrganizationInfo organizationInfo = OrganizationInfo.parseFrom(value);
        return new Organization(organizationInfo);
    }

}
