/*
 * Turns blockchain entries for the "insurance" chaincode and the "insurancePolicy_row" object into
 * InsurancePolicyRow entities and primary keys. It exposes the repository they are saved through.
 * An entry's key is a composite string whose parts are separated by the NUL character. transform
 * parses the entry value as JSON and takes the insurance type from key part 2.
 * getIdFromCompositeKey builds the primary key from parts 4 and 2.
 */
package ru.mivitix.flex.core.entities.policy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class InsurancePolicyRowBlockWriter
        implements PublicDataBlockWriter<InsurancePolicyRow, InsurancePolicyRow.InsurancePolicyRowPK>,
        CompositeKeyBlockWriter<InsurancePolicyRow, InsurancePolicyRow.InsurancePolicyRowPK>{

    private static final String CHAINCODE_NAME = "insurance";
    private static final String OBJECT_NAME = "insurancePolicy_row";
    private static final Log log = LogFactory.getLog(InsurancePolicyRowBlockWriter.class);

    private final InsurancePolicyRowRepository insurancePolicyRowRepository;

    public InsurancePolicyRowBlockWriter(InsurancePolicyRowRepository insurancePolicyRowRepository) {
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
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
    public CrudRepository<InsurancePolicyRow, InsurancePolicyRow.InsurancePolicyRowPK> getRepository() {
        return insurancePolicyRowRepository;
    }

    @Override
    public InsurancePolicyRow transform(String key, ByteString value) throws Exception {
        // After splitting, index 2 holds the insurance type name and index 4 the invoice UUID. A
        // key with fewer than three parts throws ArrayIndexOutOfBoundsException on the check
        // below.
        String[] compositeKey = key.split("\0");
        // A missing value or bytes that are not valid UTF-8 produce null instead of an exception.
        if (value == null || !value.isValidUtf8()) {
            return null;
        } else {
            // The JSON is parsed before the key is checked, so malformed JSON throws even when the
            // type part is empty. A new ObjectMapper is created on every call.
            InsurancePolicyRow row = new ObjectMapper().readValue(value.toStringUtf8(), InsurancePolicyRow.class);
            if (compositeKey[2]  == null || compositeKey[2].isEmpty())
                return null;
            // The type from the key replaces any insuranceType read from the JSON. valueOf throws
            // IllegalArgumentException for a name that is not a constant.
            row.setInsuranceType(InsuranceType.valueOf(compositeKey[2]));
            return row;
        }
    }

    @Override
    public InsurancePolicyRow.InsurancePolicyRowPK getIdFromCompositeKey(String[] compositeKey) {
        // UUID.fromString throws on a malformed part 4. An empty type part yields a key with a
        // null type rather than an exception.
        return new InsurancePolicyRow.InsurancePolicyRowPK(UUID.fromString(compositeKey[4]),
                compositeKey[2]  == null || compositeKey[2].isEmpty() ? null : InsuranceType.valueOf(compositeKey[2]));
    }
}
