/*
 * Plugs Terms into the project's private-data and composite-key block writers. It supplies the
 * conditions chaincode name, the insuranceTerms object name and the repository, and queryData
 * reloads a Terms from ConditionsService using parts of a NUL-separated composite key.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.ConditionsService;
import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class TermsBlockWriter implements PrivateDataBlockWriter<Terms, TermsPK>, CompositeKeyBlockWriter<Terms, TermsPK> {
	private static final String CHAINCODE_NAME = "conditions";
	private static final Log log = LogFactory.getLog(TermsBlockWriter.class);
	
	private final TermsRepository termsRepository;
	private final ConditionsService conditionsService;
	
	public TermsBlockWriter(TermsRepository termsRepository, ConditionsService conditionsService) {
		this.termsRepository = termsRepository;
		this.conditionsService = conditionsService;
	}
	
	@Override
	public String getChaincodeName() {
		return CHAINCODE_NAME;
	}

	@Override
	public CrudRepository<Terms, TermsPK> getRepository() {
		return termsRepository;
	}

	@Override
	public String getObjectName() {
		return "insuranceTerms";
	}

	@Override
	public TermsPK getIdFromCompositeKey(String[] compositeKey) {
		return new TermsPK();
	}

	@Override
	public Terms queryData(String key) throws Exception {
		// Splitting on the NUL character must give at least seven parts, or the indexing throws
		// ArrayIndexOutOfBoundsException. Part 6 is passed first and also becomes the key, parts 3
		// and 4 follow, and part 5 must be an exact InsuranceType name.
		String[] compositeKey = key.split("\0");
		Terms terms = conditionsService.getInsuranceTermsWithHash(compositeKey[6], compositeKey[3], compositeKey[4], InsuranceType.valueOf(compositeKey[5]));
		if(terms != null)
		    terms.setKey(compositeKey[6]);
		return terms;
	}

	
}
