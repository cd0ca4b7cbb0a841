package ru.mivitix.flex.core.entities.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PublicDataBlockWriter;
import ru.mivitix.flex.core.signature.FileSignature;

@Component
public class InsurancePolicyBlockWriter implements PublicDataBlockWriter<InsurancePolicy, UUID>,
	CompositeKeyBlockWriter<InsurancePolicy, UUID> {

	private static final String CHAINCODE_NAME = "insurance";
	private static final String OBJECT_NAME = "insurancePolicy";
	private static final Log log = LogFactory.getLog(InsurancePolicyBlockWriter.class);

	private final InsurancePolicyRepository insurancePolicyRepository;

	public InsurancePolicyBlockWriter(InsurancePolicyRepository insurancePolicyRepository) {
		this.insurancePolicyRepository = insurancePolicyRepository;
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
	public CrudRepository<InsurancePolicy, UUID> getRepository() {
		return this.insurancePolicyRepository;
	}

	@Override
	public InsurancePolicy transform(String key, ByteString value) throws Exception {
		if (value != null && value.isValidUtf8()) {
			String[] compositeKey = key.split("\u0000");
			if (!"by_uid".equals(compositeKey[2])) {
				return null;
			}
			String policyPart = compositeKey[4];
			UUID policyKey = UUID.fromString(compositeKey[3]);
			if ("contract".equalsIgnoreCase(policyPart)) {
				InsurancePolicy newPolicy = new ObjectMapper().readValue(value.toStringUtf8(), InsurancePolicy.class);
				newPolicy.setEntityVersion("insurance:v2");
				// here we must get existing policy information and merge new info in it
				Optional<InsurancePolicy> oldPolicyOpt = this.getRepository().findById(newPolicy.getId());
				if(oldPolicyOpt.isPresent()) {
					InsurancePolicy oldPolicy = oldPolicyOpt.get();
					oldPolicy.setCreatedDateTime(newPolicy.getCreatedDateTime());
					oldPolicy.setInsuranceType(newPolicy.getInsuranceType());
					oldPolicy.setServiceKind(newPolicy.getServiceKind());
					oldPolicy.setContractNumber(newPolicy.getContractNumber());
					oldPolicy.setTotalInKops(newPolicy.getTotalInKops());
					oldPolicy.setDate(newPolicy.getDate());
					oldPolicy.setStartDate(newPolicy.getStartDate());
					oldPolicy.setInsuranceTerms(newPolicy.getInsuranceTerms());
					oldPolicy.setFreight(newPolicy.getFreight());
					oldPolicy.setTotalInsuranceSum(newPolicy.getTotalInsuranceSum());
					oldPolicy.setTransportCompanyName(newPolicy.getTransportCompanyName());
					oldPolicy.setTransportCompanyMSP(newPolicy.getTransportCompanyMSP());
					oldPolicy.setInsuranceCompanyMSP(newPolicy.getInsuranceCompanyMSP());
					oldPolicy.setInsuranceCompanyName(newPolicy.getInsuranceCompanyName());
					oldPolicy.setInsuranceSigner(newPolicy.getInsuranceSigner());
					oldPolicy.setInvoicesCount(newPolicy.getInvoicesCount());
					oldPolicy.setFormatVersion(newPolicy.getFormatVersion());
					oldPolicy.setRevoked(newPolicy.isRevoked());
					oldPolicy.setAdditionalAgreement(newPolicy.isAdditionalAgreement());
					oldPolicy.setOriginalInsurancePolicyUID(newPolicy.getOriginalInsurancePolicyUID());
					oldPolicy.setActualInsurancePolicyUID(newPolicy.getActualInsurancePolicyUID());
					return oldPolicy;
				} else {
					return newPolicy;
				}
      } else if ("signature".equalsIgnoreCase(policyPart)) {
        Optional<InsurancePolicy> policyOpt = insurancePolicyRepository.findById(policyKey);
        log.debug("Policy for putting signature " + policyOpt.isPresent());
        if(policyOpt.isPresent()) {
          String signatureCreator = compositeKey[5];
          InsurancePolicy policy = policyOpt.get();
          JsonNode node = new ObjectMapper().readTree(value.toStringUtf8());
          FileSignature policySignatureData = new ObjectMapper().treeToValue(node.get("docxPolicyBodySignature"), FileSignature.class);
          FileSignature bordereauSignatureData = new ObjectMapper().treeToValue(node.get("xlsxBordereauSignature"), FileSignature.class);
          if("transport".equalsIgnoreCase(signatureCreator)) {
            policy.setTransportPolicySignature(policySignatureData);
            policy.setTransportBordereauSignature(bordereauSignatureData);
            log.debug("TRANSPORT SIGNATURE");
          } else if("insurance".equalsIgnoreCase(signatureCreator)) {
            policy.setInsurancePolicySignature(policySignatureData);
            policy.setInsuranceBordereauSignature(bordereauSignatureData);
            log.debug("INSURANCE SIGNATURE");
          }
          return policy;
        }
			} else {
				return null;
			}
		} else {
			return null;
		}
		return null;
	}

	@Override
	public UUID getIdFromCompositeKey(String[] compositeKey) {
		UUID policyKey;
		try {
			policyKey = UUID.fromString(compositeKey[3]);
		} catch (IllegalArgumentException e) {
			return null;
		}
		return policyKey;
	}
}
