/*
 * Connects ClaimCategory to the block-writer contracts, using the shared "claims" chaincode, the
 * object name "claimCategory" and ClaimCategoryRepository for storage. The id comes from the last
 * element of the composite key, exactly as in ClaimBlockWriter. Unlike that writer, transform does
 * not reject non-UTF-8 bytes, and it turns parse failures into a logged null instead of throwing.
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
public class ClaimCategoryBlockWriter implements PublicDataBlockWriter<ClaimCategory, UUID>, CompositeKeyBlockWriter<ClaimCategory, UUID> {
    private static final String CHAINCODE_NAME = "claims";

    private static final String OBJECT_NAME = "claimCategory";

    private static final Log log = LogFactory.getLog(ClaimCategoryBlockWriter.class);

    private final ClaimCategoryRepository claimCategoryRepository;

    public ClaimCategoryBlockWriter(ClaimCategoryRepository claimCategoryRepository) {
        this.claimCategoryRepository = claimCategoryRepository;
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
    public CrudRepository<ClaimCategory, UUID> getRepository() {
        return claimCategoryRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // The last key element must be UUID text; for example ["claimCategory", "<uuid>"] yields
        // that uuid. An empty array or text that is not a UUID throws.
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }

    @Override
    public ClaimCategory transform(String key, ByteString value) {
        try {
            if (value == null) return null;
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(value.toStringUtf8(), ClaimCategory.class);
        } catch (IOException e) {
            log.error("ERROR",  e);
            return null;
        }
    }
}
