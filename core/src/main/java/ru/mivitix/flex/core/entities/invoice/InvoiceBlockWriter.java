/*
 * Adapts invoice records from the chaincode named insurance, object invoice, to the Invoice entity
 * for the shared block-writer interfaces. It supplies those names, InvoiceRepository as the target
 * repository, a transform from JSON bytes to an entity, and the id taken from a composite key.
 */
package ru.mivitix.flex.core.entities.invoice;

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
public class InvoiceBlockWriter implements PublicDataBlockWriter<Invoice, UUID>, CompositeKeyBlockWriter<Invoice, UUID> {

    private static final String CHAINCODE_NAME = "insurance";
    private static final String OBJECT_NAME = "invoice";

    private static final Log log = LogFactory.getLog(InvoiceBlockWriter.class);
    private final InvoiceRepository invoiceRepository;


    public InvoiceBlockWriter(InvoiceRepository invoiceRepository) {
        this.invoiceRepository = invoiceRepository;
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
    public CrudRepository<Invoice, UUID> getRepository() {
        return invoiceRepository;
    }

    @Override
    public Invoice transform(String key, ByteString value) throws Exception {
        // A null value or bytes that are not valid UTF-8 give null instead of an entity.
        if (value == null || !value.isValidUtf8())
            return null;

        // A new ObjectMapper is made on each call; because Invoice sets ignoreUnknown, extra JSON
        // fields pass without error.
        ObjectMapper objectMapper = new ObjectMapper();
        Invoice invoice = objectMapper.readValue(value.toStringUtf8(), Invoice.class);
        // Digests longer than 255 characters are cut to their first 254: a 300-character digest
        // becomes 254 characters, while one of exactly 255 stays unchanged.
        if (invoice.getSenderDigest().length() > 255)
            invoice.setSenderDigest(invoice.getSenderDigest().substring(0,254));
        if (invoice.getReceiverDigest().length() > 255)
            invoice.setReceiverDigest(invoice.getReceiverDigest().substring(0,254));
        if (invoice.getPayerDigest().length() > 255)
            invoice.setPayerDigest(invoice.getPayerDigest().substring(0,254));

        return invoice;
    }

    /**
     * If the last part is not a UUID string, UUID.fromString throws IllegalArgumentException; an
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        // the id is the last part of the composite key
        return UUID.fromString(compositeKey[compositeKey.length-1]);
    }

}
