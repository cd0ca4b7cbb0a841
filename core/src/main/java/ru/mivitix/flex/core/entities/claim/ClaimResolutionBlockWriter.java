/*
 * Adapts "claimResolution" objects from the "claims" chaincode into ClaimResolution entities
 * persisted through ClaimResolutionRepository. The entity id is the last composite-key segment
 * parsed as a UUID, which for this entity is the claim UID primary key. The value is UTF-8 JSON
 * bound by Jackson.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;

@Component
public class ClaimResolutionBlockWriter implements PublicDataBlockWriter<ClaimResolution, UUID>, CompositeKeyBlockWriter<ClaimResolution, UUID> {
    private static final String CHAINCODE_NAME = "claims";
    private static final String OBJECT_NAME = "claimResolution";
    private static final Log log = LogFactory.getLog(ClaimResolutionBlockWriter.class);

    private final ClaimResolutionRepository claimResolutionRepository;

    public ClaimResolutionBlockWriter(ClaimResolutionRepository claimResolutionRepository) {
        this.claimResolutionRepository = claimResolutionRepository;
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
    public CrudRepository<ClaimResolution, UUID> getRepository() {
        return claimResolutionRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // For ["claimResolution", "<uuid>"] the result is that UUID; a non-UUID last segment
        // throws IllegalArgumentException.
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }

    @Override
    public ClaimResolution transform(String key, ByteString value) {
        try {
            if (value == null) return null;
            ObjectMapper objectMapper = new ObjectMapper();
            // A new default ObjectMapper is made per call; the entity's own annotations supply the
            // date converters and the string validation.
            return objectMapper.readValue(value.toStringUtf8(), ClaimResolution.class);
        } catch (IOException e) {
            // Parse errors are logged and return null, which cannot be told apart from an absent
            // value.
            log.error("ERROR", e);
            return null;
        }
    }
}
