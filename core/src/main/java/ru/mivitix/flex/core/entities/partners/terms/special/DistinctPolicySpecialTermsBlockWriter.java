/*
 * Reads distinct policy special terms from the conditions chaincode by ledger key and hands out
 * the JPA repository that stores them, as the PrivateDataBlockWriter and CompositeKeyBlockWriter
 * contracts require. queryData splits a NUL-separated composite key, fetches the terms through
 * ConditionsService and stamps the key segment onto the result.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.ConditionsService;
import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;
import ru.mivitix.flex.core.entities.partners.terms.TermsPK;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class DistinctPolicySpecialTermsBlockWriter implements PrivateDataBlockWriter<DistinctPolicySpecialTerms, TermsPK>,
        CompositeKeyBlockWriter<DistinctPolicySpecialTerms, TermsPK> {

    private static final String CHAINCODE_NAME = "conditions";

    private static final Log log = LogFactory.getLog(DistinctPolicySpecialTermsBlockWriter.class);

    private final DistinctPolicySpecialTermsRepository distinctPolicySpecialTermsRepository;

    private final ConditionsService conditionsService;

    public DistinctPolicySpecialTermsBlockWriter(DistinctPolicySpecialTermsRepository distinctPolicySpecialTermsRepository, ConditionsService conditionsService) {
        this.distinctPolicySpecialTermsRepository = distinctPolicySpecialTermsRepository;
        this.conditionsService = conditionsService;
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public CrudRepository<DistinctPolicySpecialTerms, TermsPK> getRepository() {
        return distinctPolicySpecialTermsRepository;
    }

    @Override
    public String getObjectName() {
        return "distinctPolicySpecialTerms";
    }

    @Override
    public TermsPK getIdFromCompositeKey(String[] compositeKey) {
        return new TermsPK();
    }

    @Override
    public DistinctPolicySpecialTerms queryData(String key) throws Exception {
        // Composite key parts are separated by the NUL character; at least seven parts are needed,
        // or the indexing below throws ArrayIndexOutOfBoundsException.
        String[] compositeKey = key.split("\0");

        // Part 6 is the terms key and parts 3 and 4 go to the next two parameters in that order;
        // part 5 must be an exact InsuranceType constant name, or valueOf throws
        // IllegalArgumentException.
        DistinctPolicySpecialTerms distinctPolicySpecialTerms =
                conditionsService.getDistinctPolicySpecialTermsWithHash(compositeKey[6],
                        compositeKey[3], compositeKey[4], InsuranceType.valueOf(compositeKey[5]));

        // A null from the service passes through unchanged; otherwise the key field is set from
        // part 6, so the returned entity carries the terms key used in the lookup.
        if (distinctPolicySpecialTerms != null) {
            distinctPolicySpecialTerms.setKey(compositeKey[6]);

        }

        return distinctPolicySpecialTerms;
    }
}
