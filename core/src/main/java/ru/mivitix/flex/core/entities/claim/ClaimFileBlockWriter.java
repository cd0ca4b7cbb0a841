/*
 * Adapts "claimFile" objects from the "claims" chaincode into ClaimFile entities persisted through
 * ClaimFileRepository. A record's id comes from the last segment of its composite key. Its value
 * bytes are read as UTF-8 JSON and bound to ClaimFile by Jackson. transform yields null both for a
 * missing value and for JSON that fails to parse, so callers must handle null.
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
public class ClaimFileBlockWriter implements PublicDataBlockWriter<ClaimFile, UUID>, CompositeKeyBlockWriter<ClaimFile, UUID> {
    private static final String CHAINCODE_NAME = "claims";
    private static final String OBJECT_NAME = "claimFile";
    private static final Log log = LogFactory.getLog(ClaimFileBlockWriter.class);

    private final ClaimFileRepository claimFileRepository;

    public ClaimFileBlockWriter(ClaimFileRepository claimFileRepository) {
        this.claimFileRepository = claimFileRepository;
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
    public CrudRepository<ClaimFile, UUID> getRepository() {
        return claimFileRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // Only the final segment is read, so a key split as ["claimFile", "x", "<uuid>"] yields
        // that UUID; a non-UUID last segment throws IllegalArgumentException and an empty array
        // throws ArrayIndexOutOfBoundsException.
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }

    @Override
    public ClaimFile transform(String key, ByteString value) {
        try {
            if (value == null) return null;
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(value.toStringUtf8(), ClaimFile.class);
        } catch (IOException e) {
            // Parse failures are logged and swallowed, so the caller sees the same null as for an
            // absent value.
            log.error("ERROR", e);
            return null;
        }
    }
}
