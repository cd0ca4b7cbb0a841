/*
 * Adapts "claimQuestion" objects from the "claims" chaincode into ClaimQuestion entities saved
 * through ClaimQuestionRepository. The id is the last composite-key segment parsed as a UUID. The
 * value is UTF-8 JSON bound by Jackson, whose annotations on ClaimQuestion rename fields and drop
 * unknown ones.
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
public class ClaimQuestionBlockWriter implements PublicDataBlockWriter<ClaimQuestion, UUID>, CompositeKeyBlockWriter<ClaimQuestion, UUID> {
    private static final String CHAINCODE_NAME = "claims";
    private static final String OBJECT_NAME = "claimQuestion";
    private static final Log log = LogFactory.getLog(ClaimQuestionBlockWriter.class);

    private final ClaimQuestionRepository claimQuestionRepository;

    public ClaimQuestionBlockWriter(ClaimQuestionRepository claimQuestionRepository) {
        this.claimQuestionRepository = claimQuestionRepository;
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
    public CrudRepository<ClaimQuestion, UUID> getRepository() {
        return claimQuestionRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // A last segment that is not a UUID throws IllegalArgumentException, and an empty key
        // array throws ArrayIndexOutOfBoundsException.
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }

    @Override
    public ClaimQuestion transform(String key, ByteString value) {
        try {
            if (value == null) return null;
            // Each call builds a default ObjectMapper, so only the annotation-driven settings on
            // ClaimQuestion shape the result.
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(value.toStringUtf8(), ClaimQuestion.class);
        } catch (IOException e) {
            // Malformed JSON is logged and returned as null, the same result as an absent value.
            log.error("ERROR", e);
            return null;
        }
    }
}
