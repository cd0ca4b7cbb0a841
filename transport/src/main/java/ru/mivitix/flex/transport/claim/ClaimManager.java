/*
 * Spring service that receives the claims service and the claim repository through its constructor
 * and keeps them in final fields. It declares no further methods.
 */
package ru.mivitix.flex.transport.claim;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.data.ClaimsService;
import ru.mivitix.flex.core.entities.claim.ClaimRepository;

@Service
public class ClaimManager {

	private final static Log log = LogFactory.getLog(ClaimManager.class);

	private final ClaimsService claimsService;
	private final ClaimRepository claimRepository;

	public ClaimManager(ClaimsService claimsService, ClaimRepository claimRepository) {
		this.claimsService = claimsService;
		this.claimRepository = claimRepository;
	}
}
