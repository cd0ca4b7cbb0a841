/*
 * Turns ledger records of "signer_cert" objects from the "signature" chaincode into Certificate
 * entities, and supplies CertificateRepository for storing them. The record value is parsed as
 * JSON. The key supplies msp and fingerprint from parts 2 and 3 of the NUL-separated composite
 * key, and getIdFromCompositeKey reads the same positions.
 */
package ru.mivitix.flex.core.entities.certificate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;

@Component
public class CertificateBlockWriter implements
        PublicDataBlockWriter<Certificate, Certificate.CertificatePK>,
        CompositeKeyBlockWriter<Certificate, Certificate.CertificatePK> {

    private static final String CHAINCODE_NAME = "signature";

    private static final String OBJECT_NAME = "signer_cert";

    private static final Log log = LogFactory.getLog(CertificateBlockWriter.class);

    private final CertificateRepository certificateRepository;

    public CertificateBlockWriter(CertificateRepository certificateRepository) {
        this.certificateRepository = certificateRepository;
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
    public CrudRepository<Certificate, Certificate.CertificatePK> getRepository() {
        return certificateRepository;
    }

    @Override
    public Certificate transform(String key, ByteString value) throws Exception {
        // An absent value or one that is not valid UTF-8 yields null rather than an exception.
        if (value == null || !value.isValidUtf8())
            return null;

        final ObjectMapper objectMapper = new ObjectMapper();
        final Certificate certificate = objectMapper.readValue(value.toStringUtf8(), Certificate.class);
        // Key parts overwrite any MSP or fingerprint in the JSON. For example, splitting
        // "\0x\0m1\0f1\0" on NUL gives ["", "x", "m1", "f1"], because split drops trailing
        // empties, so fingerprint becomes "f1". A key with fewer than four parts throws
        // ArrayIndexOutOfBoundsException.
        certificate.setFingerprint(key.split(String.valueOf((char) 0))[3]);
        certificate.setMsp(key.split(String.valueOf((char) 0))[2]);
        return certificate;
    }

    @Override
    public Certificate.CertificatePK getIdFromCompositeKey(String[] compositeKey) {
        // Arguments go fingerprint then msp, matching the CertificatePK constructor.
        return new Certificate.CertificatePK(compositeKey[3], compositeKey[2]);
    }

    @Override
    public void delete(Certificate.CertificatePK pk, String channelName) {

    }
}
