/*
 * Turns stored JSON values for the invoice_correction object of the insurance chaincode into
 * InvoiceCorrection entities. The name getters and getRepository tell the block-writing interfaces
 * where records come from and where to save them. transform does the parsing, and
 * getIdFromCompositeKey recovers the primary key.
 */
package ru.mivitix.flex.core.entities.invoice.correction;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;

@Component
public class InvoiceCorrectionDataWriter implements PublicDataBlockWriter<InvoiceCorrection, UUID>, CompositeKeyBlockWriter<InvoiceCorrection, UUID> {

    private static final String CHAINCODE_NAME = "insurance";
    private static final String OBJECT_NAME = "invoice_correction";
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Log log = LogFactory.getLog(InvoiceCorrectionDataWriter.class);

    @Autowired
    private InvoiceCorrectionRepository invoiceCorrectionRepository;

    @Override
    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // Only the last key part is used: for parts {a, b, u} it returns UUID.fromString(u), which
        // throws IllegalArgumentException when u is not UUID text; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return UUID.fromString(compositeKey[compositeKey.length - 1]);
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public CrudRepository<InvoiceCorrection, UUID> getRepository() {
        return invoiceCorrectionRepository;
    }

    @Override
    public InvoiceCorrection transform(String key, ByteString value) throws Exception {
        // A null value, or bytes that are not valid UTF-8, yield null instead of an exception; the
        // key argument is not read.
        if (value != null && value.isValidUtf8()) {
            InvoiceCorrection result = mapper.readValue(value.toStringUtf8(), InvoiceCorrection.class);
            log.info("Transform: " + result.toString());
            return result;
        } else
            return null;
    }


}
