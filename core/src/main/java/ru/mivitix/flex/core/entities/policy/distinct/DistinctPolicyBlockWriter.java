/*
 * Turns ledger entries for the insurance chaincode's distinctPolicy objects into DistinctPolicy
 * rows. transform parses the UTF-8 JSON value into an entity and lifts any per-organization
 * signatures into the two signature fields. getIdFromCompositeKey rebuilds the primary key from a
 * composite key already split into parts. save writes through the repository and then passes the
 * entity to the save post-processor.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import com.fasterxml.jackson.databind.JsonNode;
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
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.signature.FileSignature;

@Component
public class DistinctPolicyBlockWriter implements PublicDataBlockWriter<DistinctPolicy, DistinctPolicy.DistinctPolicyPK>, CompositeKeyBlockWriter<DistinctPolicy, DistinctPolicy.DistinctPolicyPK> {
    private static final Log log = LogFactory.getLog(DistinctPolicyBlockWriter.class);
    private static final String CHAINCODE_NAME = "insurance";
    private static final String OBJECT_NAME = "distinctPolicy";

    private final DistinctPolicyRepository distinctPolicyRepository;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final DistinctPolicySavePostProcessor distinctPolicySavePostProcessor;

    @Autowired
    public DistinctPolicyBlockWriter(DistinctPolicyRepository distinctPolicyRepository, DistinctPolicySavePostProcessor distinctPolicySavePostProcessor){
        this.distinctPolicyRepository = distinctPolicyRepository;
        this.distinctPolicySavePostProcessor = distinctPolicySavePostProcessor;
    }

    @Override
    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public DistinctPolicy.DistinctPolicyPK getIdFromCompositeKey(String[] keyParts) {
        // Expects the invoice UUID at index 4 and the InsuranceType constant name at index 5. A
        // malformed UUID or an unknown name throws IllegalArgumentException, and an array of fewer
        // than six parts throws ArrayIndexOutOfBoundsException.
        return new DistinctPolicy.DistinctPolicyPK(UUID.fromString(keyParts[4]), InsuranceType.valueOf(keyParts[5]));
    }

    @Override
    public DistinctPolicy transform(String key, ByteString value) throws Exception {
        // A null or non-UTF-8 value yields null instead of an entity, without throwing.
        if (value == null || !value.isValidUtf8())
            return null;

        JsonNode policyNode = objectMapper.readTree(value.toStringUtf8());
        DistinctPolicy policy = objectMapper.treeToValue(policyNode, DistinctPolicy.class);
        // The first pass ignores signatures because DistinctPolicy ignores unknown properties.
        // Here signatures are looked up under the INSURANCE and TRANSPORT string forms of
        // OrganizationType, and an absent entry leaves that field as the first pass set it.
        if (policyNode.has("signatures")) {
            if (policyNode.get("signatures").has(OrganizationType.INSURANCE.toString()))
                policy.setInsuranceSignature(objectMapper.treeToValue(policyNode.get("signatures").get(OrganizationType.INSURANCE.toString()), FileSignature.class));
            if (policyNode.get("signatures").has(OrganizationType.TRANSPORT.toString()))
                policy.setTransportSignature(objectMapper.treeToValue(policyNode.get("signatures").get(OrganizationType.TRANSPORT.toString()), FileSignature.class));
        }
        return policy;
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public CrudRepository<DistinctPolicy, DistinctPolicy.DistinctPolicyPK> getRepository() {
        return distinctPolicyRepository;
    }

    @Override
    public void save(DistinctPolicy entity) {
        // The repository write comes first, so the post-processor always receives an entity that
        // has already been saved.
        getRepository().save(entity);
        distinctPolicySavePostProcessor.saveIfSigned(entity);
    }
}
