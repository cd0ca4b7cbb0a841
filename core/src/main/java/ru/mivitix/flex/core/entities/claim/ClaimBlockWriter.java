/*
 * Connects the Claim entity to the block-writer contracts. It names the chaincode "claims" and the
 * object "claim", supplies ClaimRepository as the storage target, parses ledger values as JSON
 * into Claim, and takes the entity id from the final part of a composite key. The category and
 * comment writers share this chaincode name and differ only in object name, repository and error
 * handling.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;

@Component
public class ClaimBlockWriter implements PublicDataBlockWriter<Claim, UUID>, CompositeKeyBlockWriter<Claim, UUID> {

    private static final String CHAINCODE_NAME = "claims";

    private static final String OBJECT_NAME = "claim";

    private static final Log log = LogFactory.getLog(ClaimBlockWriter.class);


    private final ClaimRepository claimRepository;

    public ClaimBlockWriter(ClaimRepository claimRepository) {
        this.claimRepository = claimRepository;
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public CrudRepository<Claim, UUID> getRepository() {
        return claimRepository;
    }

    @Override
    public Claim transform(String key, ByteString value) throws Exception {
        if (value == null || !value.isValidUtf8()) {
            return null;
        }
        return new ObjectMapper().readValue(value.toStringUtf8(), Claim.class);
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // The last element must be UUID text; for a key split as ["claim", "<uuid>"] the uuid is
        // returned. An empty array throws an index error, and text that is not a UUID throws
        // IllegalArgumentException.
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }
}
